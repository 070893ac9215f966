package com.rensaza.taskplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.ConfigureUtil;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.HttpUtil.AccountImage;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TeamEditActivity extends Activity {
	Team team;
	LinearLayout teamTaskCountll;
	TextView teamTaskCount,teamId,teamCreateTime,teamMembers,teamNameText,teamDescription,teamCreateMemberName;
	LinearLayout teamImagell,teamNamell,teamDescriptionll;
	ImageView teamImage,Image1, Image2, Image3,Image5;
	SimpleDateFormat alarmDateFormat = new SimpleDateFormat("yyyy/M/d", Locale.getDefault());
	// 启动到相机的请求码
	public static final int REQUEST_CAMERA = 100;
	// 启动到相册的请求码
	public static final int REQUEST_GALLERY = 101;
	// 切完图，返回的请求码
	public static final int REQUEST_PHOTO = 102;
	
	@SuppressLint("CutPasteId")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_edit);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.teamEdit_detail));
		Image1 = (ImageView) findViewById(R.id.team_edit_image_jiantou);
		Image2 = (ImageView) findViewById(R.id.team_edit_name_jiantou);
		Image3 = (ImageView) findViewById(R.id.team_edit_members_jiantou);
		Image5 = (ImageView) findViewById(R.id.team_edit_description_jiantou);
		teamImage=(ImageView) findViewById(R.id.team_edit_image); 
		teamId=(TextView) findViewById(R.id.team_edit_id); 
		teamNameText=(TextView) findViewById(R.id.team_edit_name);
		teamDescription=(TextView) findViewById(R.id.team_edit_description); 
		teamCreateMemberName=(TextView) findViewById(R.id.team_edit_create_member_name); 
		teamCreateTime=(TextView) findViewById(R.id.team_edit_create_time);
		teamMembers=(TextView) findViewById(R.id.team_edit_members); 
		teamTaskCount=(TextView) findViewById(R.id.team_edit_taskcount);
		teamNamell=(LinearLayout) findViewById(R.id.team_edit_name_ll);
		teamImagell=(LinearLayout) findViewById(R.id.team_edit_ll);
		teamDescriptionll=(LinearLayout) findViewById(R.id.team_edit_description_ll);
		teamTaskCountll = (LinearLayout) findViewById(R.id.team_taskcount_ll);
		try {
			// With no "teamId" extra the lookup uses id 0.
			team = DataHelper.get(getApplicationContext()).getTeamDao().queryForId(getIntent().getIntExtra("teamId", 0));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Only the team creator sees the arrow icons. Every click handler below repeats the
		// creator check, so hiding the icons alone does not decide access.
		if(team.CreatorId!=DataHelper.get(getApplicationContext()).getAccount().getAccountId()){
			Image1.setVisibility(View.GONE);
			Image2.setVisibility(View.GONE);
			Image3.setVisibility(View.GONE);
			Image5.setVisibility(View.GONE);
		}
		BitmapDrawable addPerson = new BitmapDrawable(ConfigureUtil.toRoundCorner(
				AvatarUtil.getTeamAvatar(this, "team" + team.TeamId), 15));
		teamImage.setBackgroundDrawable(addPerson);
		teamTaskCountll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The upgrade screen opens only for the creator and only with a network
				// connection. Everyone else gets a toast.
				if(team.CreatorId==DataHelper.get(getApplicationContext()).getAccount().getAccountId()){
					if (HttpUtil.isNetWork(getApplicationContext())) {
						Intent upgradeIntent = new Intent(TeamEditActivity.this, TeamNewUpgradeActivity.class);
			        	upgradeIntent.putExtra("teamId", team.TeamId);
			        	upgradeIntent.putExtra("isUpgrade","Upgrade");
			        	startActivity(upgradeIntent);
					}else{
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.subtask),Toast.LENGTH_SHORT).show();
				}
			}
		});
		teamId.setText("" + team.TeamId);
		// Shown as current/max plus a suffix, e.g. 3 of 10 members gives "3/10" followed by the
		// member string.
		teamMembers.setText(team.CurrentMembers+"/"+team.MaxMembers+getResources().getString(R.string.createteam_member));
		teamTaskCount.setText(team.CurrentTasks+"/"+team.MaxTasks+getResources().getString(R.string.createteam_number));
		teamNameText.setText(team.TeamName);
		teamDescription.setText(team.Description);
		teamCreateMemberName.setText(getIntent().getStringExtra("teamCreateName"));
		// The pattern "yyyy/M/d" prints month and day without leading zeros.
		teamCreateTime.setText(alarmDateFormat.format(team.CreateTime));

		teamImagell.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(team.CreatorId==DataHelper.get(getApplicationContext()).getAccount().getAccountId()){
					if(HttpUtil.isNetWork(TeamEditActivity.this)){
						String[] items = new String[] {
							getResources().getString(R.string.ProfileDetail_Photograph),
							getResources().getString(R.string.ProfileDetail_Photo) };

							// 创建对话框构建器
							AlertDialog.Builder builder = new AlertDialog.Builder(TeamEditActivity.this)
							.setTitle(getResources().getString(R.string.ProfileDetail_setimage))
							.setItems(items, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 手动创建头像文件夹
									AvatarUtil.createPath();
									// The avatar folder was created just above, so the camera and
									// crop can write into it.
									Intent intent;
									switch (which) {
									case 0:
										Log.i("TAG", "选择相机");
										intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										// The camera saves the full image to temp.png, which the
										// REQUEST_CAMERA branch of onActivityResult reads back.
										intent.putExtra(MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(new File(AvatarUtil.AVATAR_PATH
														+ "/temp.png")));
										startActivityForResult(intent, REQUEST_CAMERA);
										break;
									case 1:
										Log.i("TAG", "选择相册");
										intent = new Intent(Intent.ACTION_PICK);
										// The picker lists the images of the shared
										// (external) media store, where the user's photos are.
										intent.setDataAndType(
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
										startActivityForResult(intent, REQUEST_GALLERY);
										break;
									default:
										break;
									}
								}
							}).setNegativeButton(getResources().getString(R.string.String_Cancel), null);
							// 显示对话框
							builder.create().show();
					}else{
						Toast.makeText(TeamEditActivity.this, getResources().getString(R.string.String_network),Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.subtask),Toast.LENGTH_SHORT).show();
				}				
				
			}
		});
		teamNamell.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(team.CreatorId==DataHelper.get(getApplicationContext()).getAccount().getAccountId()){
					if(HttpUtil.isNetWork(TeamEditActivity.this)){
						final EditText fullnameText = new EditText(
								TeamEditActivity.this);
						fullnameText.setText(team.TeamName);
						AlertDialog dialog = new AlertDialog.Builder(TeamEditActivity.this)
								.setTitle(getResources().getString(R.string.TeamUpgrade_teamname))
								.setView(fullnameText)
								.setPositiveButton(getResources().getString(R.string.String_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												// An empty name is refused with a toast. A name
												// equal to the current one sends no request.
												if(!fullnameText.getText().toString().equals("")){
													if (!fullnameText
															.getText().toString()
															.equals(team.TeamName)) {
														new Thread(new Runnable() {
															public void run() {
																if (team != null) {
																	// The field is assigned before the server call, so
																	// the request sends the new name together with the
																	// current description.
																	team.TeamName = fullnameText.getText().toString();
																	AccountImage code = HttpUtil
																			.setModifyTeam(getApplicationContext(),
																					team.TeamId + "", team.TeamName,team.Description);
																	// A null result sends no message, so the user gets
																	// no toast either way.
																	if (code != null) {
																		Message message = new Message();
																		message.obj = code;
																		message.what = 1;
																		handler.sendMessage(message);
																	}																	
																}
															}
														}).start();
													}
												}else{
													Toast.makeText(getApplicationContext(),getResources().getString(R.string.teamEdit_teamnoname), Toast.LENGTH_SHORT).show();
												}
											}
										})
								.setNegativeButton(getResources().getString(R.string.String_Cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												// Forcing the dialog superclass's "mShowing" field
												// to true makes the following dismiss() close the
												// dialog whatever that flag held before. Any
												// reflection failure is swallowed, so Cancel then
												// does nothing further.
												try {
													Field field = dialog
															.getClass()
															.getSuperclass()
															.getDeclaredField(
																	"mShowing");
													field.setAccessible(true);
													field.set(dialog, true);
													dialog.dismiss();
												} catch (Exception e) {
												}
											}
										}).create();
						dialog.show();
					}else{
						Toast.makeText(TeamEditActivity.this, getResources().getString(R.string.String_network),Toast.LENGTH_SHORT).show();
					}					
				}else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.subtask),Toast.LENGTH_SHORT).show();
				}	
				
			}
		});
		
		teamDescriptionll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(team.CreatorId==DataHelper.get(getApplicationContext()).getAccount().getAccountId()){
					if(HttpUtil.isNetWork(TeamEditActivity.this)){
						final EditText DescriptionText = new EditText(
								TeamEditActivity.this);
						DescriptionText.setText(team.Description);
						AlertDialog dialog = new AlertDialog.Builder(TeamEditActivity.this)
								.setTitle(getResources().getString(R.string.teamEdit_description))
								.setView(DescriptionText)
								.setPositiveButton(getResources().getString(R.string.String_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												// Unlike the name, an empty description is accepted.
												// Only an unchanged value is skipped.
												if (!DescriptionText
														.getText().toString()
														.equals(team.Description)) {
													new Thread(new Runnable() {
														public void run() {
															if (team != null) {
																// Only the description changes here; the name is
																// resent as it stands.
																team.Description = DescriptionText.getText().toString();
																AccountImage code = HttpUtil
																		.setModifyTeam(getApplicationContext(),
																				team.TeamId + "", team.TeamName,team.Description);
																if (code != null) {
																	Message message = new Message();
																	message.obj = code;
																	message.what = 1;
																	handler.sendMessage(message);
																}																	
															}
														}
													}).start();
												}
												
											}
										})
										.setNegativeButton(getResources().getString(R.string.String_Cancel),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
															int which) {
														// Same reflection step as the name dialog: set
														// "mShowing" to true so dismiss() closes the dialog,
														// and ignore any exception.
														try {
															Field field = dialog
																	.getClass()
																	.getSuperclass()
																	.getDeclaredField(
																			"mShowing");
															field.setAccessible(true);
															field.set(dialog, true);
															dialog.dismiss();
														} catch (Exception e) {
														}
													}
												}).create();
								dialog.show();
					}else{
						Toast.makeText(TeamEditActivity.this, getResources().getString(R.string.String_network),Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.subtask),Toast.LENGTH_SHORT).show();
				}					
			}
		});
	}	
	/**
	 * Created on the UI thread, so handleMessage runs there. The upload and edit threads post
	 * results here because views may only be touched on that thread. what=1 carries an
	 * AccountImage in obj; what=2 carries an upload code in arg1.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AccountImage code = (AccountImage) msg.obj;
				// Code 0 is success. Only then are the views refreshed and the team written to the
				// local database. Otherwise the in-memory team keeps the edited text, but the
				// views and the database are left as they were.
				if (code.Code == 0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.teamEdit_editok),
							Toast.LENGTH_SHORT).show();
					teamNameText.setText(team.TeamName);
					teamDescription.setText(team.Description);
					try {
						DataHelper.get(getApplicationContext()).getTeamDao().update(team);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.teamEdit_editnook),
							Toast.LENGTH_SHORT).show();
				}
		break;
		case 2:// 头像上传完成的msg
			int imageCode = msg.arg1;
			if (imageCode == 0) {
				AvatarUtil.saveBitmap("team" + team.TeamId, AvatarUtil.getTeamAvatar(getApplicationContext(), "teamcreate"));
				Toast.makeText(TeamEditActivity.this, getResources().getString(R.string.teamEdit_imageok), Toast.LENGTH_SHORT)
				.show();
			} else {
				Toast.makeText(TeamEditActivity.this, getResources().getString(R.string.teamEdit_imagenook), Toast.LENGTH_SHORT)
						.show();
			}
			break;
		}
		}
	};
	@Override
	protected void onStart() {
		try {
			// Reloaded from the database every time the screen becomes visible, so counts changed
			// on the upgrade screen show on return. In-memory edits that were never saved are
			// discarded.
			team = DataHelper.get(getApplicationContext()).getTeamDao().queryForId(getIntent().getIntExtra("teamId", 0));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		teamId.setText("" + team.TeamId);
		teamMembers.setText(team.CurrentMembers+"/"+team.MaxMembers+getResources().getString(R.string.createteam_member));
		teamTaskCount.setText(team.CurrentTasks+"/"+team.MaxTasks+getResources().getString(R.string.createteam_number));
		teamNameText.setText(team.TeamName);
		teamDescription.setText(team.Description);
		teamCreateMemberName.setText(getIntent().getStringExtra("teamCreateName"));
		teamCreateTime.setText(alarmDateFormat.format(team.CreateTime));
		super.onStart();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			try {
				// Re-read from the database so the caller gets the stored name and description
				// rather than unsaved in-memory values.
				team = DataHelper.get(getApplicationContext()).getTeamDao().queryForId(getIntent().getIntExtra("teamId", 0));
			} catch (SQLException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();    
			intent.putExtra("teamName", team.TeamName); 
			// A null description is returned as "" so the receiver always gets a non-null string.
			if(team.Description == null){
				intent.putExtra("teamDescription", "");
			}else{
			    intent.putExtra("teamDescription", team.Description); 
			}
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
		return true;
	}
	/*
	 * 处理相机、相册和切图返回的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 从相机获取图片成功
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			Log.i("Profile", "相机切图");
			// The camera wrote its full-size image to this file through EXTRA_OUTPUT, so the file
			// is cropped rather than the result intent.
			File file = new File(AvatarUtil.AVATAR_PATH + "/" + "temp.png");
			cropPhoto(Uri.fromFile(file));
			// 从相册选择图片成功
		} else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
			// A gallery result without a URI is ignored and no crop is started.
			if (data.getData() != null) {
				Log.i("Profile", "相册切图");
				cropPhoto(data.getData());
				// 正常返回切完图后的图片
			}
		} else if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
			// 开启线程上传图片到服务器
			new Thread(new Runnable() {

				// The upload runs off the UI thread. Its result code goes to the handler as
				// what=2, where 0 means success.
				@Override
				public void run() {
					Log.i("Profile", "把获得的图片上传到服务器");
					int code = HttpUtil.uploadTeamFile(team.TeamId + "",
							getApplicationContext());
					Message msg = new Message();
					msg.arg1 = code;
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}).start();
			// 显示图片
			BitmapDrawable addPerson = new BitmapDrawable(ConfigureUtil.toRoundCorner(
					AvatarUtil.getTeamAvatar(getApplicationContext(), "teamcreate"), 15));
			teamImage.setBackgroundDrawable(addPerson);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down counts, so holding Back does not finish the activity again on
		// each repeat.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			try {
				// Same as the Up button: reload the team, return its name and description, then
				// finish.
				team = DataHelper.get(getApplicationContext()).getTeamDao().queryForId(getIntent().getIntExtra("teamId", 0));
			} catch (SQLException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();    
			intent.putExtra("teamName", team.TeamName); 
			if(team.Description == null){
				intent.putExtra("teamDescription", "");
			}else{
			    intent.putExtra("teamDescription", team.Description); 
			}
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 调用系统的切图功能来切图
	 * 
	 * @param uri
	 */
	public void cropPhoto(Uri uri) {
		Log.i("Profile", uri.toString());
		// The crop output goes to the "output" file, not into the returned intent. This is why the
		// REQUEST_PHOTO branch never reads data.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", true);
		// aspectX aspectY 是宽高的比例（XY比例）
		intent.putExtra("aspectX", 1);
		// An aspect of 1:1 with a 200 by 200 output gives a square avatar.
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("noFaceDetection", true);// 不返回人脸数据
		// 直接保存图片
		intent.putExtra("output", Uri.parse("file:///" + AvatarUtil.AVATAR_PATH + "/" + "teamcreate.jpg"));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 设置图片的输出格式为jpeg
		startActivityForResult(intent, REQUEST_PHOTO);
	}
}
