/*
 * Shows an alarm screen for a task. It vibrates and plays a ringtone as set in the "Setting"
 * preferences, loads the task named by the task_id extra, and clears that task's reminder in the
 * database straight away. A dialog that cannot be cancelled then offers three choices: remind
 * again in 30 minutes, open the task in TaskProcessActivity, or dismiss. Each choice stops the
 * sound and vibration and finishes the activity. onDestroy then gives back the locks that
 * TaskPlusReceiver and AlarmAlertWakeLock hold.
 */
package com.rensaza.taskplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.TaskPlusReceiver;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.util.AlarmAlertWakeLock;
import com.rensaza.taskplus.util.AlarmUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class AlarmShowActivity extends Activity {

	/**
	 * The player is this screen's own and is released when the screen closes. The vibrator is
	 * static, so a later alarm screen replaces the vibration that an earlier one was still using.
	 */
	MediaPlayer mediaPlayer;
	static Vibrator vibrator;
	/**
	 * Parsed from the task_id extra; stays null when no id was passed.
	 */
	UUID taskid;
	/**
	 * Stays null when there is no id, when the query fails, or when no row has that RowId, and
	 * every button checks for null before using it.
	 */
	Task task;
	private SharedPreferences sp;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_showactivity);
		sp = getSharedPreferences("Setting", Context.MODE_PRIVATE);

		// The setting defaults to true, so vibration is on until the user turns it off.
		if (sp.getBoolean("setalertshake", true)) {
			vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
			// Android reads this as a 1500 ms wait, then 1000 ms of vibration, then a 1000 ms
			// pause.
			long[] pattern = { 1500, 1000, 1000 };
			// A repeat index of 0 keeps the whole pattern going until vibrator.cancel() is called
			// from one of the dialog buttons.
			vibrator.vibrate(pattern, 0);
		}
		mediaPlayer = new MediaPlayer();
		try {
			// String_wu is both the default and the marker for "no custom ringtone". When the
			// stored value equals it, or nothing is stored, the system's default alarm ringtone
			// plays. Otherwise the stored string is given to the player as a path or URI.
			if (getResources().getString(R.string.String_wu).equals(
					getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("setalertringtoneurl", getResources().getString(R.string.String_wu))))
				mediaPlayer.setDataSource(this, RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM));
			else
				mediaPlayer.setDataSource(getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("setalertringtoneurl", getResources().getString(R.string.String_wu)));
			// prepare() runs synchronously. Any failure below is only printed, and the dialog
			// still appears.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// A task_id extra must be a UUID string; a malformed one throws here. Without one there is
		// no task.
		if (getIntent().getExtras().getString("task_id") != null) {
			taskid = UUID.fromString(getIntent().getExtras().getString("task_id"));
			try {
				task = DataHelper.get(getApplicationContext()).getTaskDao().queryBuilder().where().eq("RowId", taskid).queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// The reminder is cleared and RowVersion is stamped as soon as the alarm shows, so a
		// stored task no longer carries this reminder whichever button is chosen.
		if(task != null){
			task.RemindMode = (byte) 0;
			task.RemindTime = null;
			task.RowVersion = new Date();
			try {
				DataHelper.get(getApplicationContext()).getTaskDao().update(task);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// Because the dialog cannot be cancelled, the back key cannot close it, and one of the
		// three buttons must end the screen.
		builder.setTitle (R.string.AlarmShow_title)
				.setMessage(getIntent().getExtras().getString("task_body"))
				.setCancelable(false)
				.setPositiveButton(R.string.AlarmShow_dialog1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (vibrator != null)
							vibrator.cancel();
						mediaPlayer.stop();
						finish();
						if(task != null){
							// 稍后: 30分钟后再次提醒
							Calendar c = Calendar.getInstance();
							// For example, a snooze pressed at 10:00 gives a RemindTime of 10:30.
							c.setTime(new Date());
							c.add(Calendar.MINUTE, 30);
							task.RemindTime = c.getTime();
							task.RowVersion = new Date();

							Intent alarmIntent = new Intent(getApplicationContext(), TaskPlusReceiver.class);
							//传递的数据部分
							alarmIntent.putExtra("task_id", task.RowId + "");
							alarmIntent.putExtra("alarm_content", task.Body);
							// The title is the first line of the task body followed by a fixed
							// suffix.
							alarmIntent.putExtra("alarm_title", task.Body.split("\n")[0] + ":\u63d0\u9192");
							alarmIntent.putExtra("isshaohou", "\u7a0d\u540e");
							alarmIntent.setAction("com.rensaza.taskplus.action.Alarm");
							alarmIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
							// Using the RowId hash as request code together with
							// FLAG_UPDATE_CURRENT gives the same PendingIntent for the same task.
							// Its extras are replaced, and set() replaces any alarm already
							// pending for it.
							PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), task.RowId.hashCode(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							AlarmManager am = (AlarmManager)getApplicationContext().getSystemService(ALARM_SERVICE);
							// RTC_WAKEUP fires at wall-clock time and wakes the device if it is
							// asleep.
							am.set(AlarmManager.RTC_WAKEUP, task.RemindTime.getTime(), pendingIntent);
						}
					}
				});
		builder.setNeutralButton(R.string.AlarmShow_dialog2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (vibrator != null)
							vibrator.cancel();
						mediaPlayer.stop();
						finish();
						// 任务ID不为空,则进入任务处理界面
						if (getIntent().getExtras().getString("task_id")!= null) {
							
							if (task != null) {
								task.RemindTime = null;
								task.RemindMode = (byte) 0;
								task.RowVersion = new Date();
								try {
									DataHelper.get(getApplicationContext()).getTaskDao().update(task);
								} catch (SQLException e) {
									e.printStackTrace();
								}
								AlarmUtil.getInstance(AlarmShowActivity.this).removeTaskAlarm(task);
							}
							
							Intent i = new Intent(AlarmShowActivity.this, TaskProcessActivity.class);
							i.putExtra("RowId", getIntent().getExtras().getString("task_id"));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
						}
					}
		});
		//取消
		builder.setNegativeButton(R.string.AlarmShow_dialog3, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (vibrator != null)
							vibrator.cancel();
						mediaPlayer.stop();
						finish();
						
						if(task != null){
							task.RemindTime = null;
							task.RemindMode = (byte) 0;
							task.RowVersion = new Date();
							try {
								DataHelper.get(getApplicationContext()).getTaskDao().update(task);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							AlarmUtil.getInstance(AlarmShowActivity.this).removeTaskAlarm(task);
						}
					}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	protected void onDestroy() {
		// The CPU lock, the screen lock and the lock screen that the alarm took are given back, and
		// the player released, whichever button ended the activity.
		AlarmAlertWakeLock.releaseCpuLock();
		if (TaskPlusReceiver.kl != null)
			TaskPlusReceiver.kl.reenableKeyguard();
		if (TaskPlusReceiver.wl != null && TaskPlusReceiver.wl.isHeld())
			TaskPlusReceiver.wl.release();
		// Release follows stop() in the button handlers; after this the player must not be used
		// again.
		mediaPlayer.release();
		super.onDestroy();
	}

}
