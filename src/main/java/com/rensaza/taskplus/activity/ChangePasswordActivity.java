/*
 * Lets the signed-in user change their password or ask for a reset email, and signs them out after
 * a successful change. The menu action checks the new-password fields and posts them from a plain
 * thread. The server's code comes back to the UI thread as a Message to handler, which on success
 * shows a progress dialog and starts LogoutTask. The forget-password link opens a dialog that runs
 * SendTicketTask, which uses the same logoutProgressDialog field. LogoutTask calls the logout
 * endpoint, then clears task alarms, removes the system account, resets the stored token and
 * closes other screens before opening LoginActivity.
 */
package com.rensaza.taskplus.activity;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.AccountResult;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.util.AlarmUtil;
import com.rensaza.taskplus.util.ConfigureUtil;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.TaskPlusConfig;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ChangePasswordActivity extends Activity {

	EditText oldPassword , newPassword ,verifynewPassword;
	TextView ForgetPasswordText;
	/**
	 * Both tasks use this dialog. onCreate makes an unshown one for the forget-password path,
	 * handler replaces it with a shown one before LogoutTask, and each task's onPostExecute
	 * dismisses whichever one is current.
	 */
	ProgressDialog logoutProgressDialog;
	/**
	 * Created on the main thread, so handleMessage runs on the UI thread; this is how the
	 * background password request reaches the views. what 1 means the server returned Code 0, and
	 * what 2 means Code equals TaskPlusConfig.RESULT_CHANGEPASSWORD.
	 */
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
               switch (msg.what) {
			case 1:
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.ChangePassword_ok), Toast.LENGTH_LONG).show();
				logoutProgressDialog= ProgressDialog.show(ChangePasswordActivity.this, getResources().getString(R.string.ChangePassword_ok1), getResources().getString(R.string.ChangePassword_ok2));
				LogoutTask logoutTask = new LogoutTask();
				logoutTask.execute((Void)null);
				break;
			case 2:
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.ChangePassword_nook), Toast.LENGTH_SHORT).show();
			default:
				break;
			}
         }
    };
	/**
	 * NewApi is suppressed for getActionBar, which exists only from API level 11.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(getResources().getString(R.string.ChangePassword_title));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_change_password);
		// Created here without being shown, so the forget-password path only has to set a message
		// and call show.
		logoutProgressDialog = new ProgressDialog(ChangePasswordActivity.this);
		ForgetPasswordText = (TextView) findViewById(R.id.change_password_forget_text);
		// The underline makes the forget-password text look like a link.
		ForgetPasswordText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		oldPassword = (EditText) findViewById(R.id.old_password);
		newPassword = (EditText) findViewById(R.id.new_password);
		verifynewPassword = (EditText) findViewById(R.id.verify_new_password);
		/**
		 * 忘记密码发邮件功能
		 */
		ForgetPasswordText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final EditText emailSendEditText = new EditText(ChangePasswordActivity.this);
				emailSendEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				// Prefilled with the stored account's email. DataHelper.get must return an account
				// here, because getEmail is called on it directly.
				emailSendEditText.setText(DataHelper.get(getApplicationContext()).getAccount().getEmail());
				new AlertDialog.Builder(ChangePasswordActivity.this)
						.setTitle(getResources().getString(R.string.ChangePasswordc_forgetpassword)).setView(emailSendEditText)
						.setMessage(getResources().getString(R.string.ChangePasswordc_email))
						.setPositiveButton(getResources().getString(R.string.ChangePasswordc_password), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								// The only email check is for an '@' anywhere in the text: "a@"
								// passes, while an empty field fails and shows the error.
								if (!emailSendEditText.getText().toString().contains("@")) {
									emailSendEditText.setError(getResources().getString(R.string.Signup_email_eorr));
									emailSendEditText.requestFocus();
									try {
										// Setting the private mShowing field to false is what
										// keeps this dialog on screen after an invalid email, so
										// the user can correct it. A reflection failure is only
										// printed.
										Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
										field.setAccessible(true);
										// 将mShowing变量设为false，表示对话框已关闭
										field.set(dialog, false);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}else{
									try {  
								         // Sets mShowing back to true so that the dialog closes
								         // normally after this click, even if an earlier invalid
								         // attempt set it to false.
								         Field field = dialog.getClass().getSuperclass() .getDeclaredField("mShowing" );  
								         field.setAccessible( true );  
								         field.set(dialog, true );  
								     } catch (Exception e) {
								         e.printStackTrace();  
								     } 	
									// Without a network nothing is sent and only a toast is shown.
									if(HttpUtil.isNetWork(getApplicationContext())){
										SendTicketTask sendTicketTask = new SendTicketTask();
										sendTicketTask.execute(emailSendEditText.getText().toString());
										// The message is set after execute. This still works
										// because onPostExecute is posted to the main thread,
										// which is busy running this handler until it returns.
										logoutProgressDialog.setMessage(getResources().getString(R.string.ChangePasswordc_go));
										logoutProgressDialog.show();
									}else{
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
									}
									
								}
							}
						})
						.setNegativeButton(getResources().getString(R.string.String_Cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								try {  
							         // Sets mShowing back to true before dismiss, for the same
							         // reason as the positive button after an invalid attempt.
							         Field field = dialog.getClass().getSuperclass() .getDeclaredField("mShowing" );  
							         field.setAccessible( true );  
							         field.set(dialog, true );  
							     } catch (Exception e) {
							         e.printStackTrace();  
							     }
								dialog.dismiss();
							}
						}).show();
				
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.change_password, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_change:
			// newPassword must have at least 6 characters and must match the confirmation. The old
			// password is not checked here and is sent as typed, even if it is empty.
			if(newPassword.getText().toString().length()>=6){
				if(newPassword.getText().toString().equals(verifynewPassword.getText().toString())&&(!verifynewPassword.getText().toString().equals(""))){
					// The request runs on its own thread because network calls are not allowed on
					// the main thread. Results come back only through handler.
					new Thread(new Runnable() {
						public void run() {
							HttpClient httpClient = new DefaultHttpClient();
							// the passwords travel in the POST form body, never in the address
							HttpPost httpPost = new HttpPost(HttpUtil.ACCOUNT_URI + "resetpassword");
							HttpUtil.setHttpPost(httpPost, getApplicationContext());
							try {
								// newpassword takes the confirmation field's text, which matches
								// newPassword after the check above. Both fields are form-encoded
								// as UTF-8.
								httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("newpassword", verifynewPassword.getText().toString()),
										new BasicNameValuePair("oldpassword", oldPassword.getText().toString())), "UTF-8"));
								HttpResponse httpResponse = httpClient.execute(httpPost);
								String jsonStr = EntityUtils.toString(httpResponse.getEntity());
								Log.i(HttpUtil.class.getSimpleName(), jsonStr);
								AccountResult accountResult = HttpUtil.gson.fromJson(jsonStr, AccountResult.class);
								// Only codes 0 and RESULT_CHANGEPASSWORD send a message. Any other
								// code, or an IO error caught below, leaves the screen unchanged
								// with no feedback.
								if(accountResult.Code.intValue() == 0){
									 Message m = new Message();
				                     m.what = 1;
				                     handler.sendMessage(m);
								}else if(accountResult.Code.intValue() == TaskPlusConfig.RESULT_CHANGEPASSWORD){
									 Message m = new Message();
				                     m.what = 2;
				                     handler.sendMessage(m);
								}
							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}else{
					Toast.makeText(this, getResources().getString(R.string.ChangePasswordc_nosame), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(this, getResources().getString(R.string.ChangePasswordc_dayu), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			result = false;
		}
		return result;
	}
	
	/**
	 * 忘记密码：请求发送重置密码邮件，结果提示后关闭本页的进度框
	 */
	public class SendTicketTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... strings) {
			// The result stays -1 if the request or parsing throws, and onPostExecute shows no
			// toast for it.
			Integer code = -1;
			// Uri.encode escapes the email so that characters such as '+' or '&' cannot change the
			// query string.
			HttpGet httpGet = new HttpGet(HttpUtil.ACCOUNT_URI + "SendPasswordTicket?email=" + Uri.encode(strings[0]));
			HttpUtil.setHttpGet(httpGet, getApplicationContext(), 0);
			try {
				HttpResponse response = new DefaultHttpClient().execute(httpGet);
				AccountResult accountResult = HttpUtil.gson.fromJson(EntityUtils.toString(response.getEntity()), AccountResult.class);
				code = accountResult.Code;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return code;
		}

		@Override
		protected void onPostExecute(Integer code) {
			logoutProgressDialog.dismiss();
			// Only codes 0 and 1003 produce a toast; any other code just closes the progress
			// dialog.
			if (code == 0) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.ChangePasswordc_goemail), Toast.LENGTH_LONG).show();
			} else if (code == 1003) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.ChangePasswordc_noemail), Toast.LENGTH_LONG).show();
			}
		}
	}

	public class LogoutTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			HttpClient httpClient = new DefaultHttpClient();
			// The account id comes from a new DataHelper instance, and the token and terminal
			// headers are added by hand here instead of through HttpUtil.setHttpGet.
			HttpGet httpGet = new HttpGet(HttpUtil.ACCOUNT_URI + "Logout?accountid=" + new DataHelper(getApplicationContext()).getAccount().getAccountId());
			httpGet.addHeader("Access-Token", ConfigureUtil.getAccesstoken(getApplicationContext()));
			httpGet.addHeader("Terminal-Type", "android" + HttpUtil.getVersionName(getApplicationContext()).versionName);
			httpGet.addHeader("Terminal-Version", HttpUtil.getVersionName(getApplicationContext()).versionCode + "");
			// resultCode starts at 0 and is set back to 0 on any exception. onPostExecute never
			// reads it, so the local sign-out below runs whatever the server answered.
			Integer resultCode = 0;
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				String jsonStr = EntityUtils.toString(httpResponse.getEntity());
				Log.i(HttpUtil.class.getSimpleName(), jsonStr);
				AccountResult accountResult = HttpUtil.gson.fromJson(jsonStr, AccountResult.class);
				// On Code 0 the stored account is read and written back through its DAO.
				if (accountResult.Code.intValue() == 0) {
					Account account = new DataHelper(getApplicationContext()).getAccount();
					new DataHelper(getApplicationContext()).getAccountDao().update(account);
				}
				resultCode = accountResult.Code;
			} catch (Exception e) {
				e.printStackTrace();
				resultCode = 0;
			}

			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer resultCode) {
			// Everything from here runs on the UI thread and performs the local sign-out, whether
			// or not the logout request succeeded.
			logoutProgressDialog.dismiss();
			// 账户在下面被删除，先取出账户id再交给线程
			final int accountId = DataHelper.get(getApplicationContext()).getAccount().getAccountId();
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<Task> taskList;
					
						try {
							// Finds every task whose ExecutorId is this account and cancels each
							// task's alarm. An SQLException stops only this loop and is printed.
							taskList = DataHelper.get(getApplicationContext()).getTaskDao().queryBuilder().where().eq("ExecutorId", accountId).query();
						
					for (int i = 0; i < taskList.size(); i++) {
						AlarmUtil.getInstance(getApplicationContext()).removeTaskAlarm(taskList.get(i));
					}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}).start();
			// Takes the first account of this type, so at least one must be registered when the
			// logout runs.
			android.accounts.Account mAccounts[] = AccountManager.get(ChangePasswordActivity.this).getAccountsByType("com.rensaza.taskplus.account");
			android.accounts.Account account = mAccounts[0];
			// 取消闹钟
			AlarmUtil.getInstance(getApplicationContext()).removeSetAlarm(getResources().getString(R.string.TaskPlusReceiver_sahngwu), -255);
			AlarmUtil.getInstance(getApplicationContext()).removeSetAlarm(getResources().getString(R.string.TaskPlusReceiver_xiawu), -254);
			// 删除account
			AccountManager.get(getApplicationContext()).removeAccount(account, new AccountManagerCallback<Boolean>() {
				public void run(AccountManagerFuture<Boolean> future) {
					Intent intent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
					startActivity(intent);
					SharedPreferences.Editor mEditor = getSharedPreferences("AccessToken", Context.MODE_PRIVATE).edit();
					mEditor.putString("accesstoken", getResources().getString(R.string.String_wu));
					// commit writes the preference synchronously, so the new token value is saved
					// before the screens close.
					mEditor.commit();
					finish();
					if (HomePageActivity.instance != null) {
						HomePageActivity.instance.finish();
					}

					if (TaskReceivedProcessingActivity.instance != null) {
						TaskReceivedProcessingActivity.instance.finish();
					}

					JPushInterface.stopPush(getApplicationContext());
				}
			}, null);
		} 
	}
}
