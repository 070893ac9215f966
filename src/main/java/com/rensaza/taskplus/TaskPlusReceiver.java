/*
 * Handles the app's broadcasts in one onReceive that branches on the intent action. After boot it
 * turns on hourly sync for each app account. On a task alarm it wakes and unlocks the screen,
 * books the next alarm and opens the alarm screen. On the daily plan and summary reminders it
 * posts a notification and books the same reminder a day later. On JPush messages and
 * notifications it forwards the message or fetches the task. LoadTask stores fetched tasks off the
 * main thread and may then open the task screen, using mContext and the pushExtra field set in
 * onReceive.
 */
package com.rensaza.taskplus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rensaza.taskplus.activity.AlarmShowActivity;
import com.rensaza.taskplus.activity.HomePageActivity;
import com.rensaza.taskplus.activity.TaskProcessActivity;
import com.rensaza.taskplus.activity.TaskReceivedProcessingActivity;
import com.rensaza.taskplus.activity.TeamNotificationActivity;
import com.rensaza.taskplus.model.Actor;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.util.AlarmAlertWakeLock;
import com.rensaza.taskplus.util.AlarmUtil;
import com.rensaza.taskplus.util.ExampleUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskPlusReceiver extends BroadcastReceiver {
	public static final String TAG="TaskPlusReceiver";
	public static final String ACTION_SYNC="com.rensaza.taskplus.Sync";
	public static final String ACTION_ALARM="com.rensaza.taskplus.action.Alarm";
	public static final String ACTION_SET_ALARM="com.rensaza.taskplus.action.SetAlarm";
	public static final String ACTION_NOTIFICATIOIN="com.rensaza.taskplus.action.Notification";
	/**
	 * The lock screen and the screen that alarms hold until their alarm screen closes
	 * (AlarmShowActivity.onDestroy gives them back); one of each, shared by alarms that ring at once.
	 */
	public static KeyguardManager.KeyguardLock kl;
	public static PowerManager.WakeLock wl;
	/**
	 * Rebuilt on every broadcast, so that dates in push extras parse in the form
	 * yyyy-MM-dd'T'HH:mm:ss.
	 */
	Gson gson;
	/**
	 * The context of the latest broadcast. LoadTask keeps using it after onReceive has returned.
	 */
	private Context mContext;
	/**
	 * Only the notification-opened branch sets this field, and LoadTask.onPostExecute reads
	 * object_id from it. The notification-received branch uses a local of the same name, but it
	 * passes "0", so onPostExecute never reads the field on that path.
	 */
	PushExtra pushExtra;
	/**
	 * Gson fills these fields by name from the JSON in the JPush extra. object_type decides
	 * whether the task is fetched or the team notification screen is opened.
	 */
	class PushExtra{
		String object_id;
		int object_type;//1,task;2,team notification
	}
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		this.mContext=context;
		gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
		// Re-registers on boot the same automatic and hourly (3600 s) syncs that the application
		// sets up when it starts.
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = null;
			accounts = accountManager.getAccountsByType("com.rensaza.taskplus.account");
			if(accounts.length>0)
			{
				for(Account a:accounts){
					ContentResolver.setSyncAutomatically(a, "com.rensaza.taskplus.contact", true);
					ContentResolver.setSyncAutomatically(a, "com.rensaza.taskplus.task", true);
					ContentResolver.addPeriodicSync(a, "com.rensaza.taskplus.contact", new Bundle(), 1*60*60);
					ContentResolver.addPeriodicSync(a, "com.rensaza.taskplus.task", new Bundle(), 1*60*60);
				}
			}
		}else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			
			NetworkInfo.State wifiState = null;
			NetworkInfo.State mobileState = null;
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A phone without Wi-Fi or without a mobile radio has no NetworkInfo for it; its state stays null.
			if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
				wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
				mobileState = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			if (NetworkInfo.State.CONNECTED != wifiState && NetworkInfo.State.CONNECTED != mobileState) {
			
			} else if (NetworkInfo.State.CONNECTED != wifiState && NetworkInfo.State.CONNECTED == mobileState) {
				
			} 
		}else if(intent.getAction().equals("com.rensaza.taskplus.activity.talkactivity")){
			
		}else if(intent.getAction().equals(TaskPlusReceiver.ACTION_ALARM)) {
			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		    // Keyguard and screen wake lock are set up before the alarm screen starts, so it turns
		    // the screen on and shows over the lock screen; the alarm screen gives both back when it closes.
		    if(kl==null) kl = km.newKeyguardLock(mContext.getResources().getString(R.string.app_name));
		    kl.disableKeyguard();
		    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		    // ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as the lock is acquired, rather
		    // than only keeping it on.
		    if(wl==null) wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
		    // The lock is acquired with no timeout and is reference-counted by default, so each
		    // ring's acquire needs its own release.
		    wl.acquire();	
			AlarmAlertWakeLock.acquireCpuWakeLock(context); //CPU唤醒 
			Intent alarm=new Intent(context, AlarmShowActivity.class);//闹钟界面
			// Only the first line of alarm_content is shown. For example, "Call client\nnotes"
			// becomes "Call client".
			alarm.putExtra("task_body", intent.getExtras().getString("alarm_content").split("\n")[0]);
			if(intent.getExtras().getString("task_id")!=null)
			{
				String id=""+intent.getExtras().getString("task_id");
				Log.i("1111111", "id-----------:"+id);
				alarm.putExtra("task_id", id);
			}
			
			Task mTask;
			try {
				// Only SQLException is caught here, so a task_id must hold a valid UUID string. An
				// alarm without one has no task to look up, and its screen shows the text alone.
				if(intent.getExtras().getString("task_id")!=null)
				{
					// The task_id extra is parsed as a UUID and matched against the RowId column.
					UUID taskId=UUID.fromString(intent.getExtras().getString("task_id"));
					mTask=DataHelper.get(mContext).getTaskDao().queryBuilder().where().eq("RowId", taskId).queryForFirst();
					if(mTask==null) {
						// A deleted task's alarm shows nothing, so it gives back here what it took above.
						kl.reenableKeyguard();
						wl.release();
						AlarmAlertWakeLock.releaseCpuLock();
						return;
					}
					//初始设置闹铃
					if(intent.getExtras().getString("isshaohou")==null)
					{
						Actor actor=DataHelper.get(mContext).getActorDao().queryBuilder().where().eq("TaskId", mTask.TaskId).and().eq("ActorId", DataHelper.get(mContext).getAccount().getAccountId()).queryForFirst();
						if(actor!=null&&actor.RemindMode>0)
						{
							AlarmUtil.getInstance(mContext).addTaskAlarm2(mTask);
						}
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver's
			// context rather than from an Activity.
			alarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			// Reached whether or not a task_id came with the alarm, and also after a SQLException,
			// so the alarm screen still opens.
			context.startActivity(alarm);//响应闹铃	
		}else if (intent.getAction().equals(ACTION_SET_ALARM)) {
			Intent intent2 = new Intent(context,TaskReceivedProcessingActivity.class);			
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			
			SharedPreferences settingSharedPreferences=context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
			String shijian = null;
			// Only the two reminder ids are handled here. -255 is the plan reminder, with
			// setplanText defaulting to "9:00", and -254 is the summary reminder, with
			// setsummaryText defaulting to "21:00".
			if (intent.getExtras().getInt("alarm_id")==-255) {
				shijian = settingSharedPreferences.getString("setplanText", "9:00");
			}else if (intent.getExtras().getInt("alarm_id")==-254) {
				shijian = settingSharedPreferences.getString("setsummaryText", "21:00");
			}
			
			Calendar c=Calendar.getInstance();
			Date date = new Date();
			c.setTime(date);
			// A time such as "21:30" sets hour 21 and minute 30 on today's date, while seconds
			// keep the current value. A setting equal to the String_wu text falls back to 09:00.
			if (!shijian.equals(mContext.getResources().getString(R.string.String_wu))){
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(shijian.split(":")[0]));
			c.set(Calendar.MINUTE, Integer.parseInt(shijian.split(":")[1]));
			}else{
				c.set(Calendar.HOUR_OF_DAY, 9);
				c.set(Calendar.MINUTE, 0);		
			}
			
		    // Using alarm_id as the request code keeps separate PendingIntents for the -255 and
		    // -254 reminders. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		    PendingIntent pend = PendingIntent.getActivity(context, intent.getExtras().getInt("alarm_id"),intent2, PendingIntent.FLAG_UPDATE_CURRENT);

			//1 创建一个通知对象
			Notification.Builder builder = new Notification.Builder(context)
						 .setContentIntent(pend)  //跳转到 TaskReceivedProcessingActivity
						 .setSmallIcon(R.drawable.ic_launcher)    // 1.1设置通知栏图标
						 .setTicker(intent.getExtras().getString("alarm_content"))    // 1.2 设置内容
						 .setContentTitle(mContext.getResources().getString(R.string.TaskPlusReceiver_plan))   // 1.3 设置Title
						 .setContentText(intent.getExtras().getString("alarm_content")) // 1.4 设置详细内容
						 .setAutoCancel(true)  // 点击后自动清除
						 .setWhen(System.currentTimeMillis())   // 1.5设置通知的时间
						 .setSound(Uri.parse(context.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("setalertringtoneurl", "content://settings/system/notification_sound")));  //1.6 设置通知的声音
			// The vibration pattern waits 1500 ms, vibrates for 1000 ms, then stays off for 1000
			// ms. It is added only while the setalertshake setting is true, which is the default.
			if (context.getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("setalertshake", true)) {
				builder.setVibrate(new long[]{1500, 1000, 1000});		 //1.7 设置震动			 	
			}
			NotificationManager notificationManager=(NotificationManager )context.getSystemService(Context.NOTIFICATION_SERVICE);
			//3 发送通知
			notificationManager.notify(
					intent.getExtras().getInt("alarm_id"), //保证每个通知唯一
					builder.getNotification());  // 2.通过getNotification() 获取通知对象
			
			// Books the same reminder one day on. For example, the plan reminder firing today with
			// a 9:00 setting sets c to 9:00 today, and adding 24 hours gives 9:00 tomorrow.
			if (intent.getExtras().getInt("alarm_id")==-255) {
				c.add(Calendar.HOUR_OF_DAY, 24);
				AlarmUtil.getInstance(context).addSetAlarm(c, mContext.getResources().getString(R.string.TaskPlusReceiver_sahngwu),-255);
			}else if (intent.getExtras().getInt("alarm_id")==-254) {
				c.add(Calendar.HOUR_OF_DAY, 24);
				AlarmUtil.getInstance(context).addSetAlarm(c, mContext.getResources().getString(R.string.TaskPlusReceiver_xiawu),-254);
			}
						
		}else if(intent.getAction().equals(JPushInterface.ACTION_REGISTRATION_ID)){
			intent.getExtras().getString(JPushInterface.EXTRA_REGISTRATION_ID);
		}else if (intent.getAction().equals(JPushInterface.ACTION_UNREGISTER)) {
			intent.getExtras().getString(JPushInterface.EXTRA_REGISTRATION_ID);
		}else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			// Passed on only while HomePageActivity reports that it is in the foreground.
			processCustomMessage(context, intent.getExtras());
		}else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			intent.getExtras().getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			// A pushed notification's extra JSON is read on arrival. Type 1 fetches and stores the
			// task in the background with mode "0", so no screen opens.
			String str=intent.getExtras().getString(JPushInterface.EXTRA_EXTRA);
			PushExtra pushExtra=gson.fromJson(str, PushExtra.class);
			if(pushExtra.object_type==1){
				LoadTask loadTask=new LoadTask();
				loadTask.execute(pushExtra.object_id,"0");
			}		
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			// The network is checked before anything opens. Type 1 fetches the task with mode "1"
			// and then opens it, type 2 opens the team notification screen, and with no network
			// only a toast is shown.
			if (HttpUtil.isNetWork(mContext)) {
				//打开自定义的Activity
				String str=intent.getExtras().getString(JPushInterface.EXTRA_EXTRA);
				this.pushExtra=gson.fromJson(str, PushExtra.class);
				if(pushExtra.object_type==1){
					LoadTask loadTask=new LoadTask();
					loadTask.execute(pushExtra.object_id,"1");
				}else if (pushExtra.object_type==2) {
					Intent i=new Intent(context, TeamNotificationActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
				
			}else {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
			}
			
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			
		}
	}
	Task dailyTask = new Task();
	
	/**
	 * Re-sends the push message as a local broadcast under its own action string. The extras go
	 * along only when they parse as a non-empty JSON object. For example, "{}" has length 0 and is
	 * left out, and text that is not JSON is dropped without notice.
	 */
	private void processCustomMessage(Context context, Bundle bundle) {
		if (HomePageActivity.isForeground) {
			String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Intent msgIntent = new Intent("com.example.jpushdemo.MESSAGE_RECEIVED_ACTION");
			msgIntent.putExtra("message", message);
			if (!ExampleUtil.isEmpty(extras)) {
				try {
					JSONObject extraJson = new JSONObject(extras);
					if (null != extraJson && extraJson.length() > 0) {
						msgIntent.putExtra("extras", extras);
					}
				} catch (JSONException e) {
					
				}
			}
			context.sendBroadcast(msgIntent);
		}
	}
	
	
	/**
	 * 加载日报信息的异步任务.
	 */
	class LoadTask extends AsyncTask<String,Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params) {
			try {				
				String id=params[0];
				// Integer.parseInt needs a numeric id. Otherwise the outer catch returns false and
				// no screen opens.
				Task sdModel= HttpUtil.getSentAndDaily(Integer.parseInt(id), mContext);
				//关联数据
				if(sdModel!=null)
				{
					//=============task===================
						if (DataHelper.get(mContext).getTaskDao().queryForId(sdModel.TaskId)==null) {
							DataHelper.get(mContext).getTaskDao().create(sdModel);
						}else
							DataHelper.get(mContext).getTaskDao().update(sdModel);
						
						//=============actor===================
						if (sdModel.Actors != null) 
						{
							sdModel.ActorsNumber=sdModel.Actors.size();
							for (int j = 0; j < sdModel.Actors.size(); j++)
							{
								try
								{
									// Each actor takes the parent's TaskId and is inserted only
									// when no row already matches that TaskId and ActorId.
									// Existing actor rows are left as they are, and a SQLException
									// on one actor does not stop the others.
									sdModel.Actors.get(j).TaskId = sdModel.TaskId;
									if(DataHelper.get(mContext).getActorDao().queryBuilder().where().eq("TaskId", sdModel.Actors.get(j).TaskId).and().eq("ActorId", sdModel.Actors.get(j).ActorId).queryForFirst()==null)
									{
										DataHelper.get(mContext).getActorDao().create(sdModel.Actors.get(j));
									}
								} catch (SQLException e) {
									e.printStackTrace();
								}
								
							}
						}
						//=================attachment=========
						if(sdModel.Attachments!=null)
						{
							sdModel.AttachmentNumber=sdModel.Attachments.size();
							for (int i = 0; i < sdModel.Attachments.size(); i++) {
								try {
									// Attachments are inserted or updated, keyed on AdditionId,
									// with one attachment's failure caught on its own.
									if(DataHelper.get(mContext).getAttachmentDao().queryBuilder().where().eq("AdditionId", sdModel.Attachments.get(i).AdditionId).queryForFirst()==null)
									{
										DataHelper.get(mContext).getAttachmentDao().create(sdModel.Attachments.get(i));
									}else {
										DataHelper.get(mContext).getAttachmentDao().update(sdModel.Attachments.get(i));
									}
								} catch (SQLException e) {
									e.printStackTrace();
								}					
							}
						}
					
				}
				// The result depends only on the mode, not on whether the server returned a task.
				// With "1", the task screen opens even when sdModel was null.
				if (params[1].equals("0")) {
					return false;
				}
				else {
					return true;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread once the fetch ends. It passes the pushed object_id as the
			// TaskId extra of the task screen.
			if (result) {
				Intent i = new Intent(mContext, TaskProcessActivity.class);
				i.putExtra("TaskId", pushExtra.object_id);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
			}
		}
	}
	
}
