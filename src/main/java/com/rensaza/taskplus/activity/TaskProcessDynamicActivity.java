/*
 * Shows the activity log of one sent task, named by the "SentTaskId" intent extra, as a list, and
 * lets the user add a text comment, a camera or gallery photo, or the current location. Each
 * network call runs on its own background thread and reports back by posting a numbered message to
 * handler, which is the only code here that changes views. Handler codes 1 and 10 refill the
 * shared attachments list and build a new DynamicAdapter over it. After each successful post,
 * LoadTaskLogs reloads the newest page. Pull-to-refresh fetches the page given by a counter that
 * LoadTaskLogs resets to 0.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.adapter.DynamicAdapter;
import com.rensaza.taskplus.model.Attachment;
import com.rensaza.taskplus.ui.DynamicRefreshView;
import com.rensaza.taskplus.util.AudioRecorder2Mp3Util;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.CommonUtil;
import com.rensaza.taskplus.util.FileUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the header-refresh callback so that a pull on the DynamicRefreshView header calls
 * onHeaderRefresh.
 */
public class TaskProcessDynamicActivity extends Activity implements DynamicRefreshView.OnHeaderRefreshListener{
	
	
	/**
	 * Request codes that onActivityResult matches to pick the camera or gallery branch.
	 */
	public static final int REQUEST_CAMERA = 100;
	public static final int REQUEST_GALLERY = 101;
	
	private ProgressDialog progressDialog;
	private boolean canClean = false;
	ListView listView;
	
	/**
	 * These fields are static, so all instances of the activity share one copy. The touch and
	 * click listeners reset isKeyboard and isLuyin to 1 and set iscode to 2.
	 */
	static long isTime = 0;
	static int iscode = 1;
	static int isKeyboard = 1;
	static int isLuyin = 1;
	static int position = 0 ;
	
	AudioRecorder2Mp3Util util = null;
	
	DynamicRefreshView ptrLayout;
	
	LinearLayout addview;
	LinearLayout addPhotograph;
	LinearLayout addAlbum;
	
	DynamicAdapter adapter;
	
	EditText editText;
	
	ImageView luyinIamge;
	
	TextView luyinText;
	
	LinearLayout luyinll;
	ImageView add;
	
	TextView luyinview;
	ImageView positionImage;
	
	LinearLayout dynamicLL;
	
	LinearLayout noDateLL;
	
	float moveY = -1;
	boolean isshow = true;
	
	/**
	 * Rows the list shows. It is changed only inside handler, on the UI thread, and is passed to
	 * each new DynamicAdapter.
	 */
	List<Attachment> attachments;
	
	/**
	 * Read from the intent in onCreate before the first load. It is sent with every comment,
	 * upload, position and log request.
	 */
	String sentId;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dynamic);

		// The dialog cannot be cancelled, so it stays up until handler code 1, 6, 7, 8 or 12
		// dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.setCancelable(false);
	    progressDialog.setCanceledOnTouchOutside(false);
	    
	    progressDialog.setMessage(getResources().getString(R.string.changeaffirm_Wait));
	    progressDialog.show();
	    
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.Dynamic));
		
		
		ptrLayout = (DynamicRefreshView) findViewById(R.id.dynamic_DynamicRefreshView);
		ptrLayout.setOnHeaderRefreshListener(this);
		
		attachments = new ArrayList<Attachment>();
		
		listView = (ListView) findViewById(R.id.dynamic_listView);
		editText = (EditText) findViewById(R.id.dynamic_EditText);
		add = (ImageView) findViewById(R.id.dynamic_add);
		positionImage = (ImageView) findViewById(R.id.dynamic_luyin);
		
		luyinIamge = (ImageView) findViewById(R.id.dynamic_yy_image);
		luyinText = (TextView) findViewById(R.id.dynamic_yy_text);
		luyinll = (LinearLayout) findViewById(R.id.dynamic_yy_ll);
		
		noDateLL = (LinearLayout) findViewById(R.id.dynamic_no_date_ll);
		
		// The recording panel, the attachment panel and the recording view start hidden, and the
		// text field starts visible.
		luyinll.setVisibility(View.GONE);
		
		dynamicLL = (LinearLayout) findViewById(R.id.dynamic_ll);
		
		luyinview = (TextView) findViewById(R.id.dynamic_TextView);
		
		addview = (LinearLayout) findViewById(R.id.dynamic_view);
		addPhotograph = (LinearLayout) findViewById(R.id.add_photograph_ll);
		addAlbum = (LinearLayout) findViewById(R.id.add_album_ll);
		
		addview.setVisibility(View.GONE);
		
		luyinview.setVisibility(View.GONE);
		editText.setVisibility(View.VISIBLE);
		
		// Toggles the location client. A running client is stopped; otherwise it is started and
		// asked for a fix at once. Each fix is posted by the listener registered at the end of
		// onCreate.
		positionImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.setSelection(adapter.getCount());
				if (locationClient != null) {
					if (locationClient.isStarted()) {
						locationClient.stop();
					}else {
						locationClient.start();
						locationClient.requestLocation();
					}
				}
			}
		});
		
		// The camera writes the full-size photo to the fixed file dynamictemp.jpg under
		// AVATAR_PATH. The REQUEST_CAMERA branch of onActivityResult reads it back from there.
		addPhotograph.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.setSelection(adapter.getCount());
				
				Intent openCameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
						.fromFile(new File(AvatarUtil.AVATAR_PATH
								+ "/dynamictemp.jpg")));
				startActivityForResult(openCameraIntent, REQUEST_CAMERA);
			}
		});
		
		// Asks for an image from external media storage. onActivityResult turns the returned
		// content URI into a file path.
		addAlbum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.setSelection(adapter.getCount());
			     Intent intent = new Intent(Intent.ACTION_PICK,
                         android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			
			     intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			                "image/*");
			     startActivityForResult(intent, REQUEST_GALLERY);

			}
		});
		
		// Touching the list closes the attachment panel and the soft keyboard. It returns false so
		// the list still receives the touch and can scroll.
		listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				addview.setVisibility(View.GONE);
				editText.setVisibility(View.VISIBLE);
				
				isKeyboard = 1;
				isLuyin = 1;
				
				View view = getWindow().peekDecorView();
		         if (view != null) {
		             InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		             inputmanger.hideSoftInputFromWindow(editText.getWindowToken(),0);           
		         }
				return false;
			}	
		});
		
		// Returns false so the EditText still handles the touch itself and takes focus and the
		// cursor.
		editText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				addview.setVisibility(View.GONE);
				adapter.refresh();
				listView.setSelection(adapter.getCount());
				isKeyboard = 1;
				isLuyin = 1;
				iscode = 2;
				return false;
			}
		});
		editText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addview.setVisibility(View.GONE);
				editText.setVisibility(View.VISIBLE);
				adapter.refresh();
				listView.setSelection(adapter.getCount());
				isKeyboard = 1;
				isLuyin = 1;
				iscode = 2;
			}
		});
		
		// Sends the typed text as a comment when the keyboard action fires. isFastDoubleClick
		// skips repeated triggers, and blank text is ignored. The field is cleared before the
		// request, so the text is gone even when the server returns -1 and code 13 shows a failure
		// toast. On success the newest page is reloaded.
		editText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (!CommonUtil.isFastDoubleClick()) {
					if (editText.getText().toString().trim().equals("")) {
						return false;
					}else {
						final String str = editText.getText().toString();
						editText.setText("");
						new Thread(new Runnable() {
							@Override
							public void run() {
								int userComments = HttpUtil.userComments(TaskProcessDynamicActivity.this, sentId, str);
								if (-1 != userComments) {
										LoadTaskLogs();
								}
								else {
									Message message = new Message();
									message.what = 13;
									handler.sendMessage(message);
								}
							}
						}).start();
					}
				}
				return false;
			}
		});
		
		// Same send path as the keyboard action, started from the add button.
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CommonUtil.isFastDoubleClick()) {
					if (editText.getText().toString().trim().equals("")) {
						return;
					}else {
						final String str = editText.getText().toString();
						editText.setText("");
						new Thread(new Runnable() {
							@Override
							public void run() {
								int userComments = HttpUtil.userComments(TaskProcessDynamicActivity.this, sentId, str);
								if (-1 != userComments) {
										LoadTaskLogs();
								}
								else {
									Message message = new Message();
									message.what = 13;
									handler.sendMessage(message);
								}
							}
						}).start();
					}
				}
			}
		});
		
		sentId = getIntent().getStringExtra("SentTaskId");
		LoadTaskLogs();
		
	    // GPS is on and coordinates use the bd09ll type. setScanSpan takes UPDATE_TIME, 50000 ms,
	    // as the interval between fixes while the client runs.
	    locationClient = new LocationClient(this);  
	    
	    LocationClientOption option = new LocationClientOption();  
	    option.setOpenGps(true);
	    option.setCoorType("bd09ll");
	    option.setPriority(2);
	    option.setProdName("LocationDemo");
	    option.setScanSpan(UPDATE_TIME);
	    locationClient.setLocOption(option);
	    // Each non-null fix is posted with its address, longitude and latitude on a new thread. On
	    // success the client is stopped, so updates end after one position is stored, and the log
	    // is reloaded. A -1 result posts code 13.
	    locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(final BDLocation location) {
				if (location != null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							int userComments = HttpUtil.userPosition(getApplicationContext(), sentId, location.getAddrStr(), location.getLongitude(), location.getLatitude());
							if (-1 != userComments) {
								// onDestroy stops the client and drops it when the screen has closed.
								LocationClient client = locationClient;
								// The field is read once into client, so the null check and the
								// stop call use the same value even if onDestroy clears the field
								// in between.
								if (client != null) {
									client.stop();
								}
								LoadTaskLogs();
							}
							else {
								Message message = new Message();
								message.what = 13;
								handler.sendMessage(message);
							}
						}
					}).start();
					
					Log.i("11111111", "当期位置"+location.getAddrStr());
				}
				
			}
			@Override
			public void onReceivePoi(BDLocation location) {
				
			}
		});
	}

	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * The location client field is cleared only when the client was still running. The player is
	 * released whatever state it is in.
	 */
	@Override
	protected void onDestroy() {
		if (null != locationClient) {
			if (locationClient.isStarted()) {
				locationClient.stop();
				locationClient = null;
			}
		}
		
		if (mPlayer != null) {
			mPlayer.release();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return super.onCreateOptionsMenu(menu);
	}
	
    /**
     * The Up button hides the keyboard before finishing. The method returns false for every item,
     * including home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
        case android.R.id.home:
        	 
        	View view = getWindow().peekDecorView();
	         if (view != null) {
	             InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	             inputmanger.hideSoftInputFromWindow(editText.getWindowToken(),0);           
	         }
        	
            finish();
            break;
        }
        return false;
    }
    
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The photo is scaled and recompressed on the UI thread, saved as dynamictemp2 and then
		// uploaded with type 1. The progress dialog stays up until LoadTaskLogs, which runs
		// whether or not the upload worked, posts code 1 or 12.
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			
			AvatarUtil.saveBitmap("dynamictemp2", getimage(AvatarUtil.AVATAR_PATH + "/dynamictemp.jpg"));
			
		    progressDialog.setMessage(getResources().getString(R.string.changeaffirm_Wait));
		    progressDialog.show();
		    
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpUtil.uploadImageOrMP3(sentId, getApplicationContext(), 1, AvatarUtil.AVATAR_PATH + "/dynamictemp2.jpg");
					LoadTaskLogs();
				}
			}).start();
		}else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
			// Resolves the picked content URI to a file path by reading the DATA column of the
			// first row of the query.
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(data.getData(), proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String path = cursor.getString(column_index);
			
			// Gallery images go through the same scaling and saving as camera photos, but are
			// uploaded with type 2 and without showing the progress dialog.
			AvatarUtil.saveBitmap("dynamictemp2", getimage(path));
			
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpUtil.uploadImageOrMP3(sentId, getApplicationContext(), 2, AvatarUtil.AVATAR_PATH + "/dynamictemp2.jpg");
					LoadTaskLogs();
				}
			}).start();
		}
	}
	
	/**
	 * Asks for the newest page (page 0, even if a pull-to-refresh under way moves page on) with 20 rows,
	 * and sets the pull-to-refresh page back to 0. The result reaches the handler as code 1, or as
	 * code 12 when there is no network or the load failed.
	 */
	private void LoadTaskLogs(){
		// Because page goes back to 0 here, the next pull-to-refresh fetches page 0 again, and
		// case 10 clears the list before adding it.
		page = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (HttpUtil.isNetWorkService()) {
					List<Attachment> attachments = HttpUtil.getTaskLogs(getApplicationContext(), sentId,0,20);
					Message message = new Message();
					message.obj = attachments;
					// A null list counts as failure, so case 1 never receives null.
					message.what = attachments == null ? 12 : 1;
					handler.sendMessage(message);
				}else {
					Message message = new Message();
					message.what = 12;
					handler.sendMessage(message);
				}
			}
		}).start();
	}
	
	
	/**
	 * callback.dynamicImage runs on the worker thread, not the UI thread, and only when a bitmap was
	 * obtained. The bitmap is saved under id before the callback runs.
	 */
	public static void getDynamicImage(final Context context,final String path,final String id,final  setDynamicImage callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = AvatarUtil.getDynamicBitmap(context, path, id+"");
				Log.i("Dynamic", "从网上获取到照片了");
				if (bitmap != null) {
					AvatarUtil.saveBitmap(id, bitmap);
					callback.dynamicImage(bitmap,id);
				}
			}
		}).start();
	}

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there. Background threads
	 * post numbered codes, and only this code touches the views for them.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Replaces all rows with the loaded page and scrolls to the last row. The no-data
			// panel shows only when the page has no rows.
			case 1:
				List<Attachment> logs  = (List<Attachment>) msg.obj;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (logs.size()>0) {
					noDateLL.setVisibility(View.GONE);
				}else{
					noDateLL.setVisibility(View.VISIBLE);
				}
				
				attachments.clear();
				attachments.addAll(logs);
				adapter = new DynamicAdapter(getApplicationContext(), attachments);
				listView.setAdapter(adapter);
				listView.setSelection(adapter.getCount());
				break;
			// Hides the attachment panel.
			case 2:
				addview.setVisibility(View.GONE);
				break;
			// Swaps the text field for the recording view.
			case 3:
				editText.setVisibility(View.GONE);
				luyinview.setVisibility(View.VISIBLE);
				break;
			// Redraws the list without reloading it. Code 5 does the same and also shows the
			// network toast.
			case 4:
				adapter.refresh();
				break;
			case 5:
				adapter.refresh();
				 Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				break;
			// msg.obj holds a file path that FileUtil.openFile turns into an intent, which is
			// started after the dialog closes.
			case 6:
				progressDialog.dismiss();
				
				String url = (String) msg.obj;
				
				Log.i("Taskpro", "文件的路径"+url);
				
				startActivity(FileUtil.openFile(url));
				break;
			case 7:
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				break;
			// Codes 7 and 8 close the dialog and show the network toast or the no-file toast.
			case 8:
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.Dynamic_nofile), Toast.LENGTH_SHORT).show();
				break;
			// Ends the refresh animation when a pulled page came back null or empty. The list and
			// page stay as they were.
			case 9:
				ptrLayout.onHeaderRefreshComplete();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.Dynamic_nodate), Toast.LENGTH_SHORT).show();
				break;
			// Pull-to-refresh page: page 0 replaces the list and later pages are appended. Then page
			// advances. With 20 rows shown and 20 added, the selection is 40 - 20 - 1 = 19.
			case 10:
				ptrLayout.onHeaderRefreshComplete();
				List<Attachment> logs2  = (List<Attachment>) msg.obj;
				int oldCount = attachments.size();
				if (page == 0) {
					attachments.clear();
				}
				attachments.addAll(logs2);
				adapter = new DynamicAdapter(getApplicationContext(), attachments);
				listView.setAdapter(adapter);
				adapter.refresh();
				listView.setSelection(adapter.getCount() - oldCount - 1);
				page++;
				break;
			// Posted when voice playback completes, so the list can redraw.
			case 11:
				adapter.refresh();
				break;
			// Code 12 means no network was found before loading, or the load failed. Code 13 means
			// the server call returned -1.
			case 12:
				progressDialog.dismiss();
				// Without a first load the list still needs the adapter that the field and buttons use.
				if (adapter == null) {
					adapter = new DynamicAdapter(getApplicationContext(), attachments);
					listView.setAdapter(adapter);
				}
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				break;
			// Falls through into default, which only breaks.
			case 13:
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.Dynamic_shibai), Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		};
		
	};
	
	/**
	 * Plays the audio at src through the single shared player. A player that is currently playing
	 * is stopped, released and replaced. The new source is prepared asynchronously and starts in
	 * onPrepared. When playback completes, the player releases itself and code 11 is posted.
	 */
	private void doPlayVoice(String src) {
		boolean isStart = false;
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
		}
		try {
			// A player released by the completion listener throws IllegalStateException from
			// isPlaying, and the catch replaces it with a new player.
			isStart = mPlayer.isPlaying();
		} catch (IllegalStateException e) {
			mPlayer = null;
			mPlayer = new MediaPlayer();
		}
		if (isStart == true) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			mPlayer = new MediaPlayer();
		}
		try {
			mPlayer.setDataSource(src);
			mPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();

				}
			});
			// prepareAsync keeps the UI thread free. An exception from setDataSource is only
			// printed, and the player stays unprepared and silent.
			mPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				Message message = new Message();
				message.what = 11;
				handler.sendMessage(message);
			}
		});
	}
	
	
	
	/**
	 * Callback for getDynamicImage. It receives the fetched bitmap and the id it was saved under.
	 */
	public interface setDynamicImage{
		void dynamicImage(Bitmap bitmap,String id);
	}

    /**
     * Scales the image with one factor for both axes, chosen from its longer side. For example,
     * 3000x2000 gives bew = 960/3000 = 0.32 and beh = 2000/(3000/960)/2000 = 0.32, so the result
     * is 960x640. Images whose longer side is at most 960, and square images, keep their size. The
     * result then goes through compressImage.
     */
    private Bitmap getimage(String srcPath) {
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
        
        Matrix matrix = new Matrix();
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float hh = 960f;//这里设置高度为960f
        float ww = 960f;//这里设置宽度为960f
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        
        float bew = 1; //be=1表示不缩放
        float beh = 1; //be=1表示不缩放
        if (w > h && w > ww) {//如果宽度大的话根据宽度固定大小缩放
        	bew = ww / w;
        	beh = h / (w / ww) / h;
        } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放
        	beh = hh / h;
        	bew = w / (h / hh) / w;
        }
        matrix.postScale(bew, beh);
        Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true);
        
        return compressImage(bitmap2);//压缩好比例大小后再进行质量压缩
    }
    
    /**
     * First encodes at quality 60. While the output is over 100 KB, it re-encodes starting at
     * quality 100 and drops by 10 each round. For example, if quality 60 gives 150 KB, the loop
     * tries 100, 90, 80 and so on. Integer division means 103,000 bytes counts as 100 KB and ends
     * the loop. The bitmap returned is decoded from the final JPEG bytes, so it carries that
     * quality loss.
     */
    private Bitmap compressImage(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 60, baos);//质量压缩方法，这里60表示压缩质量，把压缩后的数据存放到baos中
        int options = 100;
        while ( baos.toByteArray().length / 1024>100) {//循环判断如果压缩后图片是否大于100kb,大于继续压缩      
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩 options%，把压缩后的数据存放到baos中
            options -= 10;//每次质量都减少10
        }
        
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
        
        return bitmap;
    }
    
    
    
	/**
	 * Waits 500 ms before fetching page (pageSize rows). An empty or null result posts code 9, which
	 * only ends the refresh and shows a toast.
	 */
	@Override
	public void onHeaderRefresh(final DynamicRefreshView view) {
		// postDelayed runs the runnable on the UI thread after the delay. The runnable then starts
		// a new thread for the network fetch.
		ptrLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<Attachment> Logs = HttpUtil.getTaskLogs(getApplicationContext(), sentId,page,pageSize);
						if (!(Logs == null) && (Logs.size() > 0)) {
							Message ms = new Message();
							ms.obj = Logs;
							ms.what = 10;
							handler.sendMessage(ms);
						}else {
							Message ms = new Message();
							ms.what = 9;
							handler.sendMessage(ms);
						}
					}
				}).start();
			}
		}, 500);
	}
	/**
	 * Next page for pull-to-refresh. Case 10 increments it after each page, and LoadTaskLogs
	 * resets it to 0.
	 */
	int page = 0;
	int pageSize = 20;
	/**
	 * 下拉刷新任务
	 * 
	 */
	class RefreshTask extends AsyncTask<Void, Void, Void> {


		/**
		 * Does no work, so onPostExecute follows straight after execute, on the UI thread.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			return null;
		}

		/**
		 * With page pages of pageSize rows loaded, the selection goes to row page*pageSize from the end. For
		 * example, 60 rows with page = 2 and pageSize = 20 gives row 20.
		 */
		@Override
		protected void onPostExecute(Void result) {
			adapter.refresh();
			listView.setSelection(adapter.getCount() - page*pageSize);
			ptrLayout.onHeaderRefreshComplete();
			
		}
	}

	/**
	 * One player shared by doPlayVoice calls and released in onDestroy.
	 */
	MediaPlayer mPlayer;
	
	/**
	 * Created in onCreate and set to null in onDestroy once stopped. The location callback reads
	 * it from a worker thread.
	 */
	private LocationClient locationClient = null;
	/**
	 * Interval in milliseconds passed to setScanSpan.
	 */
	private static final int UPDATE_TIME = 50000;
	private static int LOCATION_COUTNS = 0; 
	
}
