/*
 * Shows the signed-in account's profile from the local DataHelper store, then refreshes it in the
 * background. One thread fetches the avatar and another syncs the profile. Each hands its result
 * to the main-thread handler by message code: 1 for the avatar, 2 for the account, 500 when the
 * service is unreachable. Clicks route each row to its screen and the avatar to an image viewer,
 * while logout asks for confirmation and then runs LogoutTask. LogoutTask clears stored tasks and
 * alarms, cancels the daily reminders and removes the platform account; its callback resets the
 * saved token, closes the tracked activities and stops push.
 */
package com.rensaza.taskplus.activity;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.AccountResult;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.util.AlarmUtil;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class NewProfileActivity extends Activity implements View.OnClickListener {

	ImageView         avatarImage;    //头像
	TextView          out;    //退出
	LinearLayout      DetailLL;   //详细资料
	TextView          nameText;    //昵称
	TextView          idText;    //帐号 
	TextView          emailText;  //邮箱           
	LinearLayout      orderLayout;   //订单
	LinearLayout      performanceLayout; //绩效
	LinearLayout      chagePassword;     //修改密码
	LinearLayout	  RemindSetting;     //提醒设置布局
	LinearLayout	  opinion;            //意见反馈布局
	LinearLayout	  aboutTask;		//关于布局
	
	TextView		  currentTasks;			//当前任务量
	
	/**
	 * Created when logout is confirmed and dismissed in LogoutTask.onPostExecute, so it is set
	 * before that task can finish.
	 */
	ProgressDialog logoutProgressDialog;	//退出进度条
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_profile);
		getActionBar().setTitle(getResources().getString(R.string.NewProfile));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Must run before the setText calls below, which use the view fields it assigns; until
		// then they are null.
		view();
		//显示本地账号信息
		idText.setText("(ID:" + getAccount().getAccountId() + ")");
		// Appending "" turns a null name or email into the text "null" instead of throwing.
		nameText.setText(getAccount().getFullName() + "");
		emailText.setText(getAccount().getEmail() + "");
		// Shows load as current/max, e.g. 3 current and 10 max give "3/10条".
		currentTasks.setText(getAccount().getCurrentTasks()+"/"+getAccount().getMaxTasks()+"条");
		// The cached avatar appears at once; a fresh network copy replaces it later through
		// handler message 1.
		avatarImage.setImageBitmap(AvatarUtil.getAvatar(NewProfileActivity.this, DataHelper.get(this).getAccount().getAccountId()+""));
		
		// Without a connection no fetch starts and the cached image stays.
		if(HttpUtil.isNetWork(NewProfileActivity.this)){
			new Thread(new Runnable() {		
				@Override
				public void run() {
					// 从网络获取头像数据
					Bitmap bitmap = AvatarUtil.getBitmap(NewProfileActivity.this, DataHelper.get(getApplicationContext()).getAccount().getAccountId()+"");
					// The bitmap may be null, in which case the handler leaves the image
					// unchanged.
					Message message = new Message();
					message.obj = bitmap;
					message.what = 1;
					handler.sendMessage(message);
				}
			}).start();
		}
	}	
	
	@Override
	protected void onStart() {
		
		//同步账号信息
		if(HttpUtil.isNetWork(NewProfileActivity.this)){
			// Sync runs on every start, so coming back from other screens refreshes the labels;
			// only results with Code 0 are posted, and null or other codes are dropped.
			new Thread(new Runnable() {	
				@Override
				public void run() {
					AccountResult ar = HttpUtil.syncProfile(getApplicationContext());
					if(ar!=null){
						if(ar.Code == 0){
							Message message = new Message();
							message.obj = ar.Data;
							message.what = 2;
							handler.sendMessage(message);
						}
					}
				}
			}).start();
		}
		
		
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
			finish();
			break;

		default:
			break;
		}
		return false;
	}

	

	
	/**
	 * Binds the views and registers this activity as click listener for nine of them; onClick
	 * tells them apart by view id.
	 */
	private void view(){
		avatarImage = (ImageView) findViewById(R.id.profile_new_avatar);  //头像
		out = (TextView) findViewById(R.id.profile_new_out); //退出登陆
		DetailLL = (LinearLayout) findViewById(R.id.profile_new_detail);  //详细资料
		nameText = (TextView) findViewById(R.id.profile_new_name);  //笑称
		idText = (TextView) findViewById(R.id.profile_new_id);		//id
		emailText = (TextView) findViewById(R.id.profile_new_email);    //邮箱
		orderLayout = (LinearLayout) findViewById(R.id.profile_new_order);  // 订单
		performanceLayout = (LinearLayout) findViewById(R.id.profile_new_performance);  //绩效
		chagePassword = (LinearLayout) findViewById(R.id.profile_new_chagePassword); //修改密码按钮布局
		RemindSetting = (LinearLayout) findViewById(R.id.profile_new_remindsetting_ll); //提醒设置
		opinion = (LinearLayout) findViewById(R.id.profile_new_opinion_ll);				//意见反馈
		aboutTask = (LinearLayout) findViewById(R.id.profile_new_aboutTask_ll);			//关于问派
		
		currentTasks = (TextView) findViewById(R.id.newProfile_CurrentTasks);	//当前任务量控件	
		
		avatarImage.setOnClickListener(this);
		out.setOnClickListener(this);
		DetailLL.setOnClickListener(this);
		orderLayout.setOnClickListener(this);
		performanceLayout.setOnClickListener(this);
		chagePassword.setOnClickListener(this);
		RemindSetting.setOnClickListener(this);
		opinion.setOnClickListener(this);
		aboutTask.setOnClickListener(this);
	}

	

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_new_out:   //退出
			
			AlertDialog.Builder builder = new AlertDialog.Builder(NewProfileActivity.this)
			.setTitle(getResources().getString(R.string.taskreceived_Prompt))
			.setMessage(getResources().getString(R.string.setting_outtasking));
			
			builder.setPositiveButton(getResources().getString(R.string.String_ok), new DialogInterface.OnClickListener() {						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Kept in a field so LogoutTask can dismiss it when it completes.
					logoutProgressDialog = ProgressDialog.show(NewProfileActivity.this, getResources().getString(R.string.setting_outtasking1), getResources().getString(R.string.setting_outtasking2));
					LogoutTask logoutTask = new LogoutTask();
					logoutTask.execute((Void) null);
					
				}
			});
			// Cancel only closes the dialog.
			builder.setNegativeButton(getResources().getString(R.string.String_Cancel), new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			Dialog dialog =  builder.create();
			dialog.show();
			
			break;
		case R.id.profile_new_detail:     //详细资料
			Intent profileIntent = new Intent(NewProfileActivity.this, ProfileDetailActivity.class);
			startActivity(profileIntent);    
			break;
		case R.id.profile_new_avatar:   //头像按钮
			// Makes sure the avatar folder exists before looking for a file in it.
			File file=new File(AvatarUtil.AVATAR_PATH);
			//判断文件夹是否存在，不存在就创建
			if (!file.exists()) {
				//如果文件夹不存在，则创建文件夹
				file.mkdirs();
			}

			// The per-account file is named by account id, e.g. id 42 gives AVATAR_PATH/42.jpg;
			// when it is absent, avatar.jpg in the same folder is opened instead.
			File f = new File(AvatarUtil.AVATAR_PATH+"/"+DataHelper.get(getApplicationContext()).getAccount().getAccountId()+".jpg");
			if(f.exists()){
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setDataAndType(Uri.fromFile(f),"image/*");
				startActivity(it);					
			}else{
				File f2 = new File(AvatarUtil.AVATAR_PATH+"/"+"avatar.jpg");
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setDataAndType(Uri.fromFile(f2),"image/*");
				startActivity(it);	
			}				
			break;
			
		case R.id.profile_new_order://订单按钮
			// Order history opens only with a local connection; otherwise a toast explains why.
			if(HttpUtil.isNetWork(getApplicationContext())){	
				Intent intent = new Intent(NewProfileActivity.this, OrderHistoryActivity.class);
				startActivity(intent);
			}else{
				Toast.makeText(NewProfileActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
			}
			 
			break;
		case R.id.profile_new_performance://绩效
			if(HttpUtil.isNetWork(getApplicationContext())){
				new Thread(new Runnable() {				
					@Override
					public void run() {
						// The service check runs on this worker thread, so its failure is reported
						// through handler code 500, which shows the toast on the main thread.
						if(HttpUtil.isNetWorkService()){
							Intent intent = new Intent(NewProfileActivity.this, TaskCompletedActivity2.class);
							// The account id is passed as a string extra under "accountid".
							intent.putExtra("accountid", DataHelper.get(getApplicationContext()).getAccount().getAccountId()+"");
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
			
			
			break;
		case R.id.profile_new_chagePassword:        //修改密码按钮
			// Only local connectivity is checked here; no service check runs before opening the
			// password screen.
			if(HttpUtil.isNetWork(getApplicationContext())){
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Intent intent = new Intent(NewProfileActivity.this, ChangePasswordActivity.class);
						startActivity(intent);
						
					}
				}).start();
			}else{		
				Toast.makeText(getBaseContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
			}
			
			break;
		case R.id.profile_new_remindsetting_ll:   //提醒设置按钮
			Intent intent = new Intent(NewProfileActivity.this, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.profile_new_opinion_ll: //意见反馈按钮
			// Builds an email with a fixed recipient and subject and lets the user pick the mail
			// app through a chooser.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			String[] emailReciver = new String[]{"feedback@mail.example"};
			emailIntent.putExtra(Intent.EXTRA_EMAIL, emailReciver);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.CompanyServiceActivity_givetask));

			emailIntent.setType("text/html");
			startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.CompanyServiceActivity_giveemail)));

			break;
		case R.id.profile_new_aboutTask_ll:  //关于问派按钮
			Intent taskIntent = new Intent(NewProfileActivity.this,AboutTaskPlusActivity.class);
			startActivity(taskIntent);
			break;
		default:
			break;
		}
		
	}
	
	








	//头像，更新头像标识
	Handler handler = new Handler(){
		// Created with the no-argument constructor while the activity is built, so messages run on
		// the main thread where views may be touched. Code 1 sets and caches the avatar, 2 stores
		// the synced account and refreshes the labels, and 500 shows the network toast.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(msg.obj != null){
					Log.i("TAG", "从网上获得了新的图片数据");
					avatarImage.setImageBitmap((Bitmap)msg.obj);	
					// Saving under the account id lets the next onCreate show this image from the
					// cache.
					AvatarUtil.saveBitmap(DataHelper.get(getApplicationContext()).getAccount().getAccountId()+"", (Bitmap)msg.obj);
				}
				break;
			case 2: //刷新账号信息
				Account account = (Account)msg.obj;
				try {
					// With no local account row the synced one is inserted first, then updated
					// either way, so the labels below read the synced values; an SQL error is only
					// printed and the labels show whatever is stored.
					if(getAccount()==null){
						DataHelper.get(getApplicationContext()).getAccountDao().create(account);
					}
					DataHelper.get(getApplicationContext()).getAccountDao().update(account);
				} catch (SQLException e) {				
					e.printStackTrace();
				}
				idText.setText("(ID:"+getAccount().getAccountId()+")");  
				nameText.setText(getAccount().getFullName()+"");			//姓名		
				emailText.setText(getAccount().getEmail()+"");				//邮箱
				currentTasks.setText(getAccount().getCurrentTasks()+ "/" + getAccount().getMaxTasks()+"条");		//当前任务量
				int	   maxSpace = getAccount().getMaxSpaces().intValue();
				break;	
			case 500:
				Toast.makeText(NewProfileActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
		
	};

	
	
	/**
	 * The background step returns -1 at once; all logout work happens in onPostExecute on the main
	 * thread.
	 */
	public class LogoutTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			return -1;
		}

		@Override
		protected void onPostExecute(final Integer code) {
			logoutProgressDialog.dismiss();
			//清除本地任务及提醒
			new Thread(new Runnable() {	
				@Override
				public void run() {
					// Each stored task has its alarm removed first, then the whole list is deleted
					// in one call; this runs on its own thread and is not awaited before the
					// account is removed.
					List<Task> dailyTasks;
					try {
						dailyTasks = DataHelper.get(getApplicationContext()).getTaskDao().queryForAll();
						for(int i=0;i<dailyTasks.size();i++){
							//清除告警消息
							AlarmUtil.getInstance(getApplicationContext()).removeTaskAlarm(dailyTasks.get(i));
						}
						//删除离线数据
						DataHelper.get(getApplicationContext()).getTaskDao().delete(dailyTasks);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
				}
			}).start();
			
			
			
			// Removal below targets the first account registered under this app's account type.
			android.accounts.Account account = AccountManager.get(NewProfileActivity.this).getAccountsByType(
			  		"com.rensaza.taskplus.account")[0];
			
			
			
			// 取消每日计划和总结提醒
			AlarmUtil.getInstance(getApplicationContext()).removeSetAlarm(getResources().getString(R.string.TaskPlusReceiver_sahngwu), -255);
			AlarmUtil.getInstance(getApplicationContext()).removeSetAlarm(getResources().getString(R.string.TaskPlusReceiver_xiawu), -254);
			
			// The remaining steps wait for account removal to finish: open login, overwrite the
			// stored token, finish this activity and any live HomePageActivity or
			// TaskReceivedProcessingActivity instance, then stop push.
			AccountManager.get(NewProfileActivity.this.getApplicationContext()).removeAccount(account,
					new AccountManagerCallback<Boolean>() {
						@Override
						public void run(AccountManagerFuture<Boolean> arg0) {
											
							Intent intent = new Intent(NewProfileActivity.this,LoginActivity.class);
							startActivity(intent);
							
							SharedPreferences.Editor mEditor =NewProfileActivity.this.getSharedPreferences("AccessToken", MODE_PRIVATE).edit();
						    mEditor.putString("accesstoken",getResources().getString(R.string.String_wu));
						    mEditor.commit();
	
							NewProfileActivity.this.finish();				
							if (HomePageActivity.instance != null) {
								HomePageActivity.instance.finish();
							}
							if (TaskReceivedProcessingActivity.instance != null) {			
								TaskReceivedProcessingActivity.instance.finish();
							}
							JPushInterface.stopPush(NewProfileActivity.this.getApplicationContext());
																						
						}
					}, null);
									
		}
	}
	
	

	/**
	 * Reads from DataHelper on every call, so after message 2 updates the store the labels see the
	 * new values; the handler treats a null result as no stored account.
	 */
	public Account getAccount() {	
		return DataHelper.get(getApplicationContext()).getAccount();
	}

}
