/*
 * Confirms a pending phone or email change with a verification code the user types in, and lets
 * them ask for a new code once a 120-second wait runs out. onCreate picks the mode from the
 * CHANGE_PHONE, CHANGE_EMAIL or SIGNUP_PHONE intent extra, starts the countdown and wires both
 * buttons. Each network call and countdown tick runs on a worker thread and reports back through
 * the handler field as a Message whose what value picks the branch: 1 and 4 carry confirm results
 * in arg1, 2 and 3 drive the countdown through arg2, and 5 reports a resend. The isSent flag,
 * written only by the handler, gates the resend button.
 */
package com.rensaza.taskplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.TaskPlusConfig;

import java.sql.SQLException;

/**
 * 【修改验证Activity】
 * */
public class ChangeAffirmActivity extends Activity{
	
	TextView changeAffirmText;
	EditText changeAffirmEdittext;
	/**
	 * sentButton requests a new code and also shows the countdown; affirmButton submits the typed
	 * code.
	 */
	Button sentButton;
	Button affirmButton;
	//修改请求进度
	private ProgressDialog progressDialog;
	//重发请求简单判断变量
	int isSent = 0;
	
	/**
	 * 主线程
	 * */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changeaffirm);
		// Shows the up arrow; tapping it reaches the android.R.id.home case in
		// onOptionsItemSelected, which finishes the activity.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		//请求时弹出的等待框
		progressDialog = new ProgressDialog(ChangeAffirmActivity.this);
		// Built once and shown before each request; the handler's what 1, 4 and 5 branches each
		// dismiss it.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(R.string.changeaffirm_Wait));
		
		changeAffirmText = (TextView) findViewById(R.id.change_affirm_text);
		changeAffirmEdittext = (EditText) findViewById(R.id.change_affirm_edittext);
		sentButton = (Button) findViewById(R.id.change_affirm_sent_button);
		affirmButton = (Button) findViewById(R.id.change_affirm_button);
		
		sentButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.change_button_ture));
		
		//首次进入此页面，重发验证按钮的倒计时
		new Thread(new Runnable(){
			public void run(){
				// Counts sum from 119 down to 0, sleeping a second before each message, so 120
				// messages go out over about 120 seconds: what=2 showing 119, 118 and so on down
				// to 1, then what=3 at 0, which re-enables resending. An interrupt ends the loop
				// early and leaves the button disabled.
				for(int sum = 119;sum>=0 ; sum--){
					try {
						Thread.sleep(1000);
						
						if(sum == 0){
						
							Message msg = new Message();
							msg.arg2 = sum;
							msg.what = 3;
							handler.sendMessage(msg);
						}else{
							Message msg = new Message();
							msg.arg2 = sum;
							msg.what = 2;
							handler.sendMessage(msg);
						}
						
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
		
				}
				
			}
		}).start();
		
		
		// In the sign-up flow both may be null, since only SIGNUP_PHONE is read there; the header
		// text and title are then left as this code found them.
		String changePhone = getIntent().getStringExtra("CHANGE_PHONE");
		String changeEmail = getIntent().getStringExtra("CHANGE_EMAIL");
		
		if(changePhone != null){
			
			// Masks the middle digits: "13812345678" becomes "138****5678". substring(7, 11) needs
			// at least 11 characters, so a shorter number throws here, and anything past the
			// eleventh character is dropped.
			changeAffirmText.setText(getResources().getString(R.string.changeaffirm_Have_been)
					+changePhone.substring(0, 3)
					+"****"+changePhone.substring(7, 11)
					+getResources().getString(R.string.changeaffirm_Send_information));
			getActionBar().setTitle(getResources().getString(R.string.changeaffirm_phone));
		}
		// Checked apart from the phone case, so if both extras are present the email text and
		// title overwrite the phone ones, while the buttons still act on the phone.
		if(changeEmail != null){
			
			changeAffirmText.setText(getResources().getString(R.string.changeaffirm_Have_been)
					+changeEmail
					+getResources().getString(R.string.changeaffirm_Send_email));
			getActionBar().setTitle(getResources().getString(R.string.changeaffirm_email));
		}
		
		
		
		affirmButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				progressDialog.show();
				new Thread(new Runnable(){

					public void run() {
						
						// Checks the extras in the same order as the resend button: phone change,
						// email change, then sign-up phone. The phone and sign-up paths both reply
						// as what=1 and email as what=4, so every path ends the dialog.
						if(getIntent().getStringExtra("CHANGE_PHONE") != null){
							int code = HttpUtil.changePhoneData(getIntent().getStringExtra("CHANGE_PHONE"),changeAffirmEdittext.getText().toString(),getApplicationContext());
							Message msg = new Message();
							msg.arg1 = code;
							msg.what = 1;
							handler.sendMessage(msg);
						}else if(getIntent().getStringExtra("CHANGE_EMAIL") != null){
							int code = HttpUtil.changeEmailData(getIntent().getStringExtra("CHANGE_EMAIL"),changeAffirmEdittext.getText().toString(),getApplicationContext());
							Message msg = new Message();
							msg.arg1 = code;
							msg.what = 4;
							handler.sendMessage(msg);
						}else{
							
							int code = HttpUtil.changePhoneData(getIntent().getStringExtra("SIGNUP_PHONE"),changeAffirmEdittext.getText().toString(),getApplicationContext());
							Log.i("TAG", "请求修改返回的code值"+"-------------"+code);
							Message msg = new Message();
							msg.arg1 = code;
							msg.what = 1;
							handler.sendMessage(msg);
						}
								
					}

				}).start();
			}
		});
		
		sentButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// isSent becomes 1 only on the countdown's what=3 and each what=2 tick resets it
				// to 0, so taps during the countdown do nothing.
				if(isSent == 1){
					progressDialog.show();
				
				if(getIntent().getStringExtra("CHANGE_PHONE") != null){
					new Thread(new Runnable(){
						@Override
						public void run() {

							int code = HttpUtil.changePhone(getIntent().getStringExtra("CHANGE_PHONE"),getApplicationContext());
							Message msg = new Message();
							msg.arg1 = code;
							msg.what = 5;
							handler.sendMessage(msg);

							}
						}).start();
					}else if(getIntent().getStringExtra("CHANGE_EMAIL") != null){
						new Thread(new Runnable(){
							public void run() {

								int code = HttpUtil.changeEmail(getIntent().getStringExtra("CHANGE_EMAIL"),getApplicationContext());
								Message msg = new Message();
								msg.arg1 = code;
								msg.what = 5;
								handler.sendMessage(msg);

								}
							}).start();
					}else{
						// the sign-up flow's phone, as the confirm above sends it
						new Thread(new Runnable(){
							public void run() {
								int code = HttpUtil.changePhone(getIntent().getStringExtra("SIGNUP_PHONE"),getApplicationContext());
								Message msg = new Message();
								msg.arg1 = code;
								msg.what = 5;
								handler.sendMessage(msg);
							}
						}).start();
					}
							
				}


			}
		 });
		
	}
	
	/**
	 * Created on the thread that constructs the activity, so it binds to that thread's Looper and
	 * handleMessage runs on the main thread, where the views and dialog may be touched.
	 */
	Handler handler = new Handler(){
		
		public void handleMessage(Message msg){
			
			switch (msg.what) {
			case 1:
				progressDialog.dismiss();
				int code = msg.arg1;
				// 0 means the code was accepted. The three TaskPlusConfig codes each show a toast
				// and keep the screen open for another try; any other code only closes the dialog.
				if(code == 0){
					String newPhone = getIntent().getStringExtra("CHANGE_PHONE");
					String signupPhone = getIntent().getStringExtra("SIGNUP_PHONE");
					Message msg1 = new Message();
					if(newPhone != null){
						msg1.obj=newPhone;
						try {
							// Loads the stored row by the current account's id and saves it with
							// the new phone; with no current account stored there is no id to load by.
							if(DataHelper.get(getApplicationContext()).getAccount()!=null){
							Account account = DataHelper.get(getApplicationContext()).getAccountDao().queryForId(DataHelper.get(getApplicationContext()).getAccount().getAccountId());
							account.setPhone(newPhone);
							if(DataHelper.get(getApplicationContext()).getAccount()==null){
								DataHelper.get(getApplicationContext()).getAccountDao().create(account);
							}
							DataHelper.get(getApplicationContext()).getAccountDao().update(account);
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
						msg1.what=8;
						// what=8 reaches ProfileDetailActivity only for a phone change; the
						// sign-up branch below updates storage without notifying it.
						ProfileDetailActivity.handler.sendMessage(msg1);
					}else if(signupPhone != null){
						msg1.obj = signupPhone;
						try {
							if(DataHelper.get(getApplicationContext()).getAccount()!=null){
							Account account = DataHelper.get(getApplicationContext()).getAccountDao().queryForId(DataHelper.get(getApplicationContext()).getAccount().getAccountId());
							account.setPhone(signupPhone);
							if(DataHelper.get(getApplicationContext()).getAccount()==null){
								DataHelper.get(getApplicationContext()).getAccountDao().create(account);
							}
							DataHelper.get(getApplicationContext()).getAccountDao().update(account);
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					// Runs after both phone and sign-up success.
					// ChangePhoneNumberActivity.instance is dereferenced here, so it has to hold
					// an activity by then.
					finish();
					ChangePhoneNumberActivity.instance.finish();
				}else if(code == TaskPlusConfig.RESULT_CHANGEAFFIRM2){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.changeaffirm_Error),
							Toast.LENGTH_SHORT).show();
				}else if(code == TaskPlusConfig.RESULT_CHANGEAFFIRM3){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.changeaffirm_Error),
							Toast.LENGTH_SHORT).show();
				}else if(code == TaskPlusConfig.RESULT_CHANGEAFFIRM1){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.changeaffirm_expire),
							Toast.LENGTH_SHORT).show();
				}
				break;
				
				
			case 2:
					sentButton.setText(msg.arg2 + getResources().getString(R.string.changeaffirm_time_send) + "");
					sentButton.setEnabled(false);
					// Each tick clears isSent, so resend taps stay ignored until what=3. Example:
					// arg2 of 45 shows 45 followed by the changeaffirm_time_send string.
					isSent = 0;
					sentButton.setTextColor(getResources().getColor(R.color.darkgray));
					sentButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.change_button_ture));
					
				break;
			case 3:
				isSent = 1;
				sentButton.setEnabled(true);
				sentButton.setTextColor(getResources().getColor(R.color.white));
				sentButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.change_blue_button));
				sentButton.setText(getResources().getString(R.string.changeaffirm_send));  
				break;
			case 4:
				progressDialog.dismiss();
				int code1 = msg.arg1;
				if(code1 == 0){
					String newEmail = getIntent().getStringExtra("CHANGE_EMAIL");
					Message msg1 = new Message();
					if(newEmail != null){
						msg1.obj=newEmail;
					}
					// Notifies ProfileDetailActivity with what=9. obj carries the new email, or
					// stays null when the extra is absent.
					msg1.what=9;
					ProfileDetailActivity.handler.sendMessage(msg1);
					finish();
					ChangePhoneNumberActivity.instance.finish();
				}else if(code1 == TaskPlusConfig.RESULT_CHANGEAFFIRM3){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.changeaffirm_Error),
							Toast.LENGTH_SHORT).show();
				}else if(code1 == TaskPlusConfig.RESULT_CHANGEAFFIRM2){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.changeaffirm_Error),
							Toast.LENGTH_SHORT).show();
				}else if(code1 == TaskPlusConfig.RESULT_CHANGEAFFIRM1){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.changeaffirm_expire),
							Toast.LENGTH_SHORT).show();
				}
				break;
				
			// Resend reply: arg1 holds the server code but is not read, so any result dismisses
			// the dialog and starts a fresh 120-second countdown like the one in onCreate, whose
			// first tick sets isSent back to 0.
			case 5:
				progressDialog.dismiss();
				new Thread(new Runnable(){
					public void run(){
						for(int sum = 119;sum>=0 ; sum--){
							try {
								Thread.sleep(1000);
								
								if(sum == 0){
									Log.i("TAG", sum+"++++");
									Message msg = new Message();
									msg.arg2 = sum;
									msg.what = 3;
									handler.sendMessage(msg);
								}else{
									Log.i("TAG", sum+"++++");
									Message msg = new Message();
									msg.arg2 = sum;
									msg.what = 2;
									handler.sendMessage(msg);
								}
								
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
					
						}
						
					}
				}).start();	
				
				break;
				
			default:
				break;
			}
			
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// No menu is inflated; only the action-bar up arrow is handled below.
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		// Home finishes the activity and still falls through here, so the superclass result is
		// returned for every item.
		return super.onOptionsItemSelected(item);
		
	}

}
