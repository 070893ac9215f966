/*
 * Shows the signed-in account's profile screen and keeps the locally stored account in step with
 * the server. onCreate loads the stored account and builds the static handler. onStart finds the
 * views, wires the click listeners, fills the ID, name and email from the database, and starts
 * worker threads that sync the profile and fetch the avatar. Those threads post Message objects to
 * the handler, which updates the views on the main thread and writes results back through the
 * account DAO. ResetPasswordTask posts a new password for an account and rewrites the stored
 * record when the server answers with Code 0.
 */
package com.rensaza.taskplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.AccountResult;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.ConfigureUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * getAccount and the handler branches re-read the stored account from DataHelper on each use
 * instead of relying on the account field.
 */
public class ProfileActivity extends Activity {
	TextView emailView;
	TextView fullnameView;
	TextView accountView;
	/**
	 * These keep their zero defaults; they are only read when the completion rate is computed in
	 * onStart.
	 */
	double finishedTasks = 0;
	double unfinishedTasks = 0;
	double dailyTasks = 0;
	LinearLayout chagePassword;
	LinearLayout orderLayout;
	LinearLayout performanceLayout;
	LinearLayout profileDetailLl;
	LinearLayout settingLayout;
	public ImageView avatarBadge;
	public ImageView avatarBadgeDown;
	Account account;
	String VIPtime;//开通VIP的时间

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		getActionBar().setTitle(getResources().getString(R.string.Profile));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// A snapshot taken once per creation; the case 9 handler branch replaces it.
		account = DataHelper.get(getApplicationContext()).getAccount();
		Log.i("TAG","onCreate");
		// Runs on the main thread, so worker threads in onStart hand their results here to touch
		// views. It is assigned to the static field, so each new instance's onCreate replaces the
		// handler that later threads post to.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Sent by the profile sync thread in onStart, carrying an AccountResult whose Code
				// was 0.
				case 10:
					AccountResult accountResult = (AccountResult) msg.obj;
					Account account = new Account();
					try {
						// Starts from the stored row so fields the server result does not set are
						// kept. If the query throws, the blank Account created above is saved with
						// only its id set below.
						account = DataHelper.get(getApplicationContext()).getAccountDao().queryForId(DataHelper.get(getApplicationContext()).getAccount().getAccountId());
						account.setFullName(accountResult.Data.getFullName());
						account.setPhone(accountResult.Data.getPhone());
						account.setEmail(accountResult.Data.getEmail());
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					// Set again after the query so the id is present even when the blank fallback
					// Account is used.
					account.setAccountId(DataHelper.get(ProfileActivity.this
							.getApplicationContext()).getAccount()
							.getAccountId());
					fullnameView.setText(accountResult.Data.getFullName());
					emailView.setText(accountResult.Data.getEmail());
					try {
						// Inserts when no account is stored yet; update then runs in both
						// branches, so the row is written even right after create.
						if (getAccount() == null) {
							DataHelper.get(getApplicationContext())
									.getAccountDao().create(account);
						}
						DataHelper.get(getApplicationContext()).getAccountDao()
								.update(account);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				// Sent by the avatar thread; obj is null when AvatarUtil.getBitmap returned
				// nothing, and then the avatar set in onStart stays on screen.
				case 6:
					if (msg.obj != null) {
						Log.i("TAG","从网上获得了新的图片数据");
						avatarBadge.setImageBitmap((Bitmap) msg.obj);
						
						// Saves under the account id string, the same string onStart passes to
						// AvatarUtil.getAvatar.
						AvatarUtil
								.saveBitmap(
										DataHelper
												.get(getApplicationContext())
												.getAccount().getAccountId()
												+ "",
										(Bitmap) msg.obj);
					}
					break;
				// Expects the new email as a String in obj. It reloads the stored row, sets the
				// email, shows it and saves the row, replacing the activity's account field.
				case 9: {
					account = new Account();
					account.setAccountId(DataHelper.get(
							getApplicationContext()).getAccount()
							.getAccountId());
					try {
						account = DataHelper
								.get(getApplicationContext())
								.getAccountDao()
								.queryForId(
										DataHelper
												.get(getApplicationContext())
												.getAccount().getAccountId());
						account.setEmail((String) msg.obj);
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					emailView.setText((String) msg.obj);

					if (account == null) {
						account.setOrganization("");
					} else {
						account.setOrganization(account.getOrganization());
					}
					if (account == null) {
						account.setCity("");
					} else {
						account.setCity(account.getCity());
					}
					if (account == null) {
						account.setAddress("");
					} else {
						account.setAddress(account.getAddress());
					}
					try {
						if (getAccount() == null) {
							DataHelper.get(getApplicationContext())
									.getAccountDao().create(account);
						}
						DataHelper.get(getApplicationContext()).getAccountDao()
								.update(account);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					Toast.makeText(ProfileActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
				}

					break;
				// An arg1 of 200 shows the success string; any other value shows the failure
				// string.
				case 11:
					if (msg.arg1 == 200) {
						Toast.makeText(
								ProfileActivity.this,
								getResources().getString(
										R.string.ProfileDetail_ok),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								ProfileActivity.this,
								getResources().getString(
										R.string.ProfileDetail_nook),
								Toast.LENGTH_SHORT).show();
					}
					break;
				// 网络无链接
				case 500: {
					// Sent by the performance click thread when HttpUtil.isNetWorkService reports
					// false, so the toast is shown from the main thread.
					Toast.makeText(
							ProfileActivity.this,
							getResources().getString(
									R.string.String_network),
							Toast.LENGTH_SHORT).show();
				}
					break;

				default:
					break;
				}

			}
		};

	}

	/**
	 * Runs on every start, so views are looked up again, listeners are replaced and both network
	 * threads start anew each time the screen returns to the front.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onStart() {
		Log.i("TAG","onStart");
		
		/*
		 * 提取控件
		 */
		accountView = (TextView) findViewById(R.id.profile_new_account_text);
		chagePassword = (LinearLayout) findViewById(R.id.profile_new_chagePassword);
		profileDetailLl = (LinearLayout) findViewById(R.id.profile_detail_ll);
		fullnameView = (TextView) findViewById(R.id.profile_new_fullname_text);
		emailView = (TextView) findViewById(R.id.profile_new_email_text);
		performanceLayout = (LinearLayout) findViewById(R.id.profile_new_performance);
		orderLayout = (LinearLayout) findViewById(R.id.profile_new_order);
		settingLayout = (LinearLayout) findViewById(R.id.profile_new_setting);
		settingLayout.setVisibility(View.VISIBLE);
		settingLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent settingIntent = new Intent(ProfileActivity.this,
						SettingActivity.class);
				startActivity(settingIntent);
			}
		});
		accountView.setText("(ID:" + getAccount().getAccountId() + ")");
		// Concatenating "" turns a null name or email into the text "null" instead of passing null
		// to setText.
		fullnameView.setText(getAccount().getFullName() + "");
		emailView.setText(getAccount().getEmail() + "");
		orderLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Checks only local connectivity; without it a toast is shown and order history is
				// not opened.
				if(HttpUtil.isNetWork(getApplicationContext())){
					Intent intent = new Intent(ProfileActivity.this,
							OrderHistoryActivity.class);
					startActivity(intent);
				}else{
					Toast.makeText(ProfileActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				}
			}
		});
		profileDetailLl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent profileIntent = new Intent(ProfileActivity.this,
						ProfileDetailActivity.class);
				startActivity(profileIntent);
			}
		});

		chagePassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(HttpUtil.isNetWork(getApplicationContext())){
					Thread thread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							Intent intent = new Intent(ProfileActivity.this,
									ChangePasswordActivity.class);
							startActivity(intent);
						}
					});
					thread.start();
				}else{
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				}
			}
		});
		//从网上获取用户数据
		if (HttpUtil.isNetWork(ProfileActivity.this)) {
			// Runs syncProfile off the main thread and forwards only a Code 0 result as what 10;
			// any other outcome sends nothing.
			new Thread(new Runnable() {

				@Override
				public void run() {
					AccountResult accountResult = HttpUtil
							.syncProfile(getApplicationContext());
					// A null result means the request failed and leaves the local values showing.
					if (accountResult != null && accountResult.Code == 0) {
						// 网络同步成功
						Message message = new Message();
						message.obj = accountResult;
						message.what = 10;
						handler.sendMessage(message);
					}
				}
			}).start();

		}
		/*
		 * 用户完成任务
		 */
		Double rate = finishedTasks / dailyTasks; // 完成百分比
		// Percent formatter with at least two fraction digits; for example, a rate of 0.5 formats
		// as 50.00% in an English locale.
		NumberFormat n = NumberFormat.getPercentInstance();
		n.setMinimumFractionDigits(2);
		// Runs two checks: local connectivity on the main thread, then HttpUtil.isNetWorkService
		// on a worker thread. When the second check fails, the thread posts what 500 rather than
		// showing a toast itself.
		performanceLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(HttpUtil.isNetWork(getApplicationContext())){
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(HttpUtil.isNetWorkService()){
								Intent intent = new Intent(ProfileActivity.this,
										TaskCompletedActivity2.class);
								// 传递用户id过去
								intent.putExtra("accountid", DataHelper.get(
										getApplicationContext()).getAccount()
										.getAccountId()
										+ "");
								startActivity(intent);
							}else{
								Message message = new Message();
								message.what = 500;
								handler.sendMessage(message);
							}
						}
					}).start();
				}else{
					Toast.makeText(getBaseContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				}
			}
		});


		avatarBadge = (ImageView) findViewById(R.id.profile_new_avatar);
		avatarBadgeDown = (ImageView) findViewById(R.id.profile_new_avatar_down);
		// Swaps the ring behind the avatar to the grey shape while it is pressed, and back to the
		// empty shape on release or cancel.
		avatarBadge.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_DOWN:
					avatarBadgeDown
							.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.shape_cicle_hui_84));
					break;
				case MotionEvent.ACTION_CANCEL:
					avatarBadgeDown
							.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.shape_cicle_null_84));
					break;
				case MotionEvent.ACTION_UP:
					avatarBadgeDown
							.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.shape_cicle_null_84));
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires.
				return false;
			}
		});
		// Opens the avatar file in an external image viewer via ACTION_VIEW, creating the avatar
		// folder first if it does not exist.
		avatarBadge.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				File file = new File(AvatarUtil.AVATAR_PATH);
				if (!file.exists()) {
					file.mkdirs();
				}
				File f = new File(AvatarUtil.AVATAR_PATH + "/"
						+ DataHelper.get(getApplicationContext()).getAccount().getAccountId()+".jpg");
				if(f.exists()){
					Intent it = new Intent(Intent.ACTION_VIEW);
		            it.setDataAndType(Uri.fromFile(f), "image/*");
		            startActivity(it);
				}else{
					// Falls back to avatar.jpg in the same folder when no file named after the
					// account id exists.
					File f2 = new File(AvatarUtil.AVATAR_PATH + "/"
							+"avatar"+".jpg");
		            Intent it = new Intent(Intent.ACTION_VIEW);
		            it.setDataAndType(Uri.fromFile(f2), "image/*");
		            startActivity(it);
				}
		   }
		});
		// Shows the locally available avatar right away; the thread below may replace it with a
		// downloaded one through what 6.
		avatarBadge.setImageBitmap(AvatarUtil.getAvatar(ProfileActivity.this,
				DataHelper.get(ProfileActivity.this).getAccount()
						.getAccountId() + ""));
		if (HttpUtil.isNetWork(ProfileActivity.this)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = AvatarUtil
							.getBitmap(
									ProfileActivity.this,
									DataHelper.get(getApplicationContext())
											.getAccount().getAccountId() + "");

					// The bitmap is sent even when it is null; case 6 ignores a null obj.
					Message message = new Message();
					message.obj = bitmap;
					message.what = 6;
					handler.sendMessage(message);
					
				}
			}).start();
		}

		// The superclass onStart is called last, after all of the setup above.
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up button, enabled in onCreate, closes this screen.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// Returns false for every item, including home.
		return false;
	}

	// 重写onActivityResult
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Reads through DataHelper on each call, so it reflects database writes made by the handler,
	 * unlike the account field.
	 */
	public Account getAccount() {
		return DataHelper.get(ProfileActivity.this.getApplicationContext())
				.getAccount();
	}

	/**
	 * Static and public, so code outside this instance can post to it; it stays null until the
	 * first onCreate runs.
	 */
	public static Handler handler;

	/**
	 * Forwards dialog button messages to the DialogInterface.OnClickListener carried in obj,
	 * passing the dialog and the button id.
	 */
	class ButtonHandler extends Handler {
		/**
		 * Weak, so this handler does not keep a dialog alive. Once the dialog has been collected,
		 * get() yields null and that null is passed to the listener.
		 */
		private WeakReference<DialogInterface> mDialog;

		public ButtonHandler(DialogInterface dialog) {
			mDialog = new WeakReference<DialogInterface>(dialog);

		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only these three button constants are handled; any other what value is ignored.
			case DialogInterface.BUTTON1:
			case DialogInterface.BUTTON2:
			case DialogInterface.BUTTON3:
				((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
				break;
			}
		}
	}
	/**
	 * Does its work on a background thread and returns the server's Code; onPostExecute does
	 * nothing with it.
	 */
	public class ResetPasswordTask extends
			AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			// Expects at least two params, the account id and then the new password. With fewer,
			// ArrayIndexOutOfBoundsException is thrown here, before the try block.
			String userid = params[0];
			String password = params[1];
			// Stays 0 when any step in the try throws, the same value that the check below treats
			// as the success Code.
			int code = 0;
			HttpClient httpClient = new DefaultHttpClient();
			// Both values travel in the POST form body, so the password never shows in the address.
			HttpPost request = new HttpPost(HttpUtil.ACCOUNT_URI + "ResetPassword");
			// The headers carry the stored access token, "android" followed by the version name,
			// and the numeric version code.
			request.addHeader("Access-Token", ConfigureUtil.getAccesstoken(ProfileActivity.this.getApplicationContext()));
			request.addHeader("Terminal-Type","android"+HttpUtil.getVersionName(ProfileActivity.this.getApplicationContext()).versionName);
			request.addHeader("Terminal-Version",HttpUtil.getVersionName(ProfileActivity.this.getApplicationContext()).versionCode+"");
			try {
				request.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("accountid", userid),
						new BasicNameValuePair("newpassword", password)), "UTF-8"));
				HttpResponse response = httpClient.execute(request);
				String json = EntityUtils.toString(response.getEntity());
				Log.v(HttpUtil.class.getSimpleName(), json);
				// Parses the whole body as an AccountResult with the shared Gson instance. A body
				// that is not valid JSON throws and is caught below.
				AccountResult accountResult = HttpUtil.gson.fromJson(json,
						AccountResult.class);
				
				// On Code 0 the stored account is written back unchanged through the DAO; the new
				// password is not stored locally.
				if(accountResult.Code == 0){
					Account user = DataHelper.get(getApplicationContext()).getAccount();
					DataHelper.get(getApplicationContext()).getAccountDao()
					.update(user);
				}
				code = accountResult.Code;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return code;
		}

		@Override
		protected void onPostExecute(Integer code) {
		}

	}


}
