/*
 * Settings screen that reads and writes reminder preferences in the private "Setting"
 * SharedPreferences file and mirrors them in the row labels. Every row click goes through one
 * onClick switch. The ringtone row makes a round trip through the system ringtone picker and
 * onActivityResult, and the vibration row flips a stored boolean. The meeting reminder row stores
 * the chosen list index as a string. The morning and evening rows pick an HH:mm time and register
 * or remove a daily alarm through AlarmUtil under the fixed ids -255 and -254. Logout asks for
 * confirmation and then runs LogoutTask, which calls the server in the background and, back on the
 * main thread, clears alarms, removes the system account and returns to the login screen.
 */
package com.rensaza.taskplus.activity;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.jpush.android.api.JPushInterface;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.AccountResult;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.util.AlarmUtil;
import com.rensaza.taskplus.util.ConfigureUtil;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.MyTimePickerDialog;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SettingActivity extends Activity implements View.OnClickListener {
	/**
	 * Ties the picker started in doPickRingtone to the matching branch in onActivityResult; any
	 * other request code falls through to the default case.
	 */
	private static final int REQUEST_CODE_PICK_RINGTONE = 1;
	private SharedPreferences sp;
	/**
	 * Clickable rows; init registers this activity as the listener of each one, and onClick tells
	 * them apart by view id.
	 */
	LinearLayout bell, vibration, alarm, plan, summary, service, aboutTask,
			opinion, out;
	private SharedPreferences.Editor mEditor;
	/**
	 * vibrationFlag caches "setalertshake" and is updated together with the preference on every
	 * toggle, so the next click flips in the right direction.
	 */
	private boolean vibrationFlag, meetingFlag;
	ImageView vibrationImage;
	TextView alarmText, planText, summaryText, bellText;
	/**
	 * Holds the index "0" to "5" stored under "setmeetingalarm", as written by the reminder
	 * dialog.
	 */
	private String alarmFlag;
	/**
	 * Kept as a field because the confirmation listener creates it and LogoutTask.onPostExecute
	 * must dismiss the same instance.
	 */
	ProgressDialog logoutProgressDialog;
	/**
	 * Null means the system default ringtone, otherwise the string form of the picked URI. It is
	 * not loaded from preferences, so each new instance starts at null until a ringtone is picked.
	 */
	private String mRingtoneUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enables the up arrow, which onOptionsItemSelected turns into finish().
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.setting_shezhi));
		getActionBar().setSubtitle(null);
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_setting);
		sp = getSharedPreferences("Setting", Context.MODE_PRIVATE);
		// Defaults when nothing is stored yet: vibration on, and reminder index "3".
		vibrationFlag = sp.getBoolean("setalertshake", true);
		meetingFlag = sp.getBoolean("setmeeting", true);
		alarmFlag = sp.getString("setmeetingalarm", "3");
		// One editor serves every write on this screen, and each change is committed at once
		// rather than batched.
		mEditor = sp.edit();
		/**
		 * 初始化Calendar数据
		 */
		planCalendar = Calendar.getInstance();
		planCalendar.setTime(new Date());
		summaryCalendar = Calendar.getInstance();
		summaryCalendar.setTime(new Date());
		// init must run after the flags above are loaded, because it builds the labels and the
		// checkbox image from them.
		init();
	}

	private void init() {
		bell = (LinearLayout) findViewById(R.id.setting_bell_ll);
		vibration = (LinearLayout) findViewById(R.id.setting_vibration_ll);
		alarm = (LinearLayout) findViewById(R.id.setting_alarm_ll);
		plan = (LinearLayout) findViewById(R.id.setting_plan_ll);
		summary = (LinearLayout) findViewById(R.id.setting_summary_ll);
		service = (LinearLayout) findViewById(R.id.setting_service_ll);
		aboutTask = (LinearLayout) findViewById(R.id.setting_about_task_ll);
		opinion = (LinearLayout) findViewById(R.id.setting_opinion_ll);
		out = (LinearLayout) findViewById(R.id.setting_out_ll);
		vibrationImage = (ImageView) findViewById(R.id.setting_vibration_image);
		bellText = (TextView) findViewById(R.id.setting_bell_text);
		alarmText = (TextView) findViewById(R.id.setting_alarm_text);
		planText = (TextView) findViewById(R.id.setting_plan_text);
		summaryText = (TextView) findViewById(R.id.setting_summary_text);

		// Shows the stored vibration state with the checked or unchecked drawable. The same two
		// drawables are swapped on each toggle in onClick.
		if (vibrationFlag == true) {
			vibrationImage.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.checkbox_checked));
		} else {
			vibrationImage.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.checkbox_unchecked));
		}

		// Maps the stored index to its label; for example the default "3" shows setting_time3. A
		// value outside "0" to "5" leaves the label as the layout defines it.
		if (alarmFlag.equals("0")) {
			alarmText.setText(getResources().getString(
					R.string.String_wu));
		} else if (alarmFlag.equals("1")) {
			alarmText.setText(getResources().getString(
					R.string.setting_time1));
		} else if (alarmFlag.equals("2")) {
			alarmText.setText(getResources().getString(
					R.string.setting_time2));
		} else if (alarmFlag.equals("3")) {
			alarmText.setText(getResources().getString(
					R.string.setting_time3));
		} else if (alarmFlag.equals("4")) {
			alarmText.setText(getResources().getString(
					R.string.setting_time4));
		} else if (alarmFlag.equals("5")) {
			alarmText.setText(getResources().getString(
					R.string.setting_time5));
		}
		
		// When no title is stored, the default-ringtone text is shown. handleRingtonePicked
		// removes the key whenever the default is picked.
		bellText.setText(sp.getString("setalertringtone", getResources().getString(R.string.setting_normallinshen)));

		// Shows the stored HH:mm text, or the "none" text written by Delete, with "9:00" and
		// "21:00" used before any choice is saved.
		planText.setText(sp.getString("setplanText", "9:00"));
		summaryText.setText(sp.getString("setsummaryText", "21:00"));
		bell.setOnClickListener(this);
		vibration.setOnClickListener(this);
		alarm.setOnClickListener(this);
		plan.setOnClickListener(this);
		summary.setOnClickListener(this);
		service.setOnClickListener(this);
		aboutTask.setOnClickListener(this);
		opinion.setOnClickListener(this);
		out.setOnClickListener(this);
		// The checkbox image gets its own listener and its own case in onClick, which performs the
		// same toggle as the row.
		vibrationImage.setOnClickListener(this);
	}

	/**
	 * Title覆盖层事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 返回箭头
		case android.R.id.home:
			// The up arrow closes the screen, and the item is still passed to the superclass
			// afterwards.
			finish();
			break;
		// 选项菜单
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 铃声选择结束后返回数据
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker returns here, leaving the label and preferences unchanged.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case REQUEST_CODE_PICK_RINGTONE:
			// The extra can be null; handleRingtonePicked treats null the same as the default
			// ringtone.
			Uri pickedUri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			handleRingtonePicked(pickedUri);
			break;
		default:
			break;
		}
	}

	/**
	 * onClick事件
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		/**
		 * 铃声选择
		 */
		case R.id.setting_bell_ll:
			doPickRingtone();
			break;
		/**
		 * 震动开关
		 */
		case R.id.setting_vibration_ll:
			// The image, the stored preference and the cached flag change together, so the screen,
			// the stored value and the next toggle stay in step.
			if (vibrationFlag == true) {
				vibrationImage.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.checkbox_unchecked));
				mEditor.putBoolean("setalertshake", false);
				mEditor.commit();
				vibrationFlag = false;
			} else {
				vibrationImage.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.checkbox_checked));
				mEditor.putBoolean("setalertshake", true);
				mEditor.commit();
				vibrationFlag = true;
			}
			break;
		// Same toggle as the row case, so tapping either the row or the image flips the setting
		// once.
		case R.id.setting_vibration_image:
			if (vibrationFlag == true) {
				vibrationImage.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.checkbox_unchecked));
				mEditor.putBoolean("setalertshake", false);
				mEditor.commit();
				vibrationFlag = false;
			} else {
				vibrationImage.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.checkbox_checked));
				mEditor.putBoolean("setalertshake", true);
				mEditor.commit();
				vibrationFlag = true;
			}
			break;
		/**
		 * 会前提醒设置
		 */
		case R.id.setting_alarm_ll:
			// The dialog uses the setting_timeNN strings for its choices, while the row label uses
			// setting_timeN for the same index.
			final String[] items = { getResources().getString(R.string.String_wu),
					getResources().getString(R.string.setting_time1),
					getResources().getString(R.string.setting_time22),
					getResources().getString(R.string.setting_time33),
					getResources().getString(R.string.setting_time44),
					getResources().getString(R.string.setting_time55) };
			AlertDialog.Builder alarmBuilder = new AlertDialog.Builder(
					SettingActivity.this);
			alarmBuilder
					.setTitle(getResources().getString(R.string.setting_xuanzetime))
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The position is stored as a string. Tapping the third item, for
							// example, stores "2" and shows setting_time2, the same mapping init
							// uses on the next launch.
							mEditor.putString("setmeetingalarm", which + "");
							mEditor.commit();
							if ((which + "").equals("0")) {
								alarmText.setText(getResources().getString(
										R.string.String_wu));
							} else if ((which + "").equals("1")) {
								alarmText.setText(getResources().getString(
										R.string.setting_time1));
							} else if ((which + "").equals("2")) {
								alarmText.setText(getResources().getString(
										R.string.setting_time2));
							} else if ((which + "").equals("3")) {
								alarmText.setText(getResources().getString(
										R.string.setting_time3));
							} else if ((which + "").equals("4")) {
								alarmText.setText(getResources().getString(
										R.string.setting_time4));
							} else if ((which + "").equals("5")) {
								alarmText.setText(getResources().getString(
										R.string.setting_time5));
							}
						}
					}).show();
			break;
		
		/**
		 *早上提醒设置
		 */
		case R.id.setting_plan_ll:
			// "HH:mm" also parses a single-digit hour, so the default "9:00" is read as 09:00. The
			// parsed Date falls on the epoch day, and only its hour and minute feed the picker.
			final SimpleDateFormat sdfplan = new SimpleDateFormat("HH:mm");
			String planStr = sp.getString("setplanText", "9:00");
			// When the stored text is the "none" value written by Delete, the picker opens at 9:00
			// instead of parsing it.
			if(!planStr.equals(getResources().getString(R.string.String_wu))){
				try {
					Date date = sdfplan.parse(planStr);
					planCalendar.setTime(date);
				} catch (ParseException e1) {
					// On a parse failure planCalendar keeps its previous time: either the creation
					// time set in onCreate or the last pick.
					e1.printStackTrace();
				}
			}else {
				planCalendar.set(Calendar.HOUR_OF_DAY, 9);
				planCalendar.set(Calendar.MINUTE, 0);
			}
			MyTimePickerDialog planDialog = new MyTimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker timerPicker,
								int hourOfDay, int minute) {
							Log.i("Setting", "走了设置闹钟");
							// The calendar is reset to today before the chosen hour and minute are
							// applied, with seconds and milliseconds cleared. Picking 7:30, for
							// example, gives today at 07:30:00.000 and stores the label "07:30".
							planCalendar.setTime(new Date());
							planCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							planCalendar.set(Calendar.MINUTE, minute);
							planCalendar.set(Calendar.SECOND, 0);
							planCalendar.set(Calendar.MILLISECOND, 0);
							String timeText = sdfplan.format(planCalendar.getTime());
							mEditor.putString("setplanText", timeText);
							mEditor.commit();
							planText.setText(timeText);
							// -255 together with this title identifies the morning alarm. Delete
							// and logout remove it with the same pair.
							AlarmUtil.getInstance(getApplicationContext())
									.addSetAlarm(
											planCalendar,
											getResources().getString(
													R.string.TaskPlusReceiver_sahngwu),
											-255);

						}
					}, planCalendar.get(Calendar.HOUR_OF_DAY), planCalendar
							.get(Calendar.MINUTE), true);

			// The dialog is passed as its own listener for OK, so the positive button goes through
			// the dialog's own click handling.
			planDialog.setButton(getResources().getString(R.string.String_ok), planDialog);
			// setButton, setButton2 and setButton3 set the positive, negative and neutral buttons
			// in that order. This matches the explicit constants used for summaryDialog.
			planDialog.setButton3(getResources().getString(R.string.String_delete),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Stores the "none" text as the time. Both init and the next opening
							// of this row recognise that text.
							planText.setText(getResources().getString(
									R.string.String_wu));
							mEditor.putString("setplanText", getResources()
									.getString(R.string.String_wu));
							mEditor.commit();
							AlarmUtil.getInstance(getApplicationContext()).removeSetAlarm(getResources().getString(R.string.TaskPlusReceiver_sahngwu), -255);
							isPlan = 0;
						}
					});
			planDialog.setButton2(getResources().getString(R.string.String_Cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isPlan = 0;
						}
					});
			planDialog.show();
			break;
	
			
		/**
		 *晚上提醒设置
		 */
		case R.id.setting_summary_ll:
			// Mirrors the morning row with a 21:00 default and alarm id -254.
			String summaryStr = sp.getString("setsummaryText", "21:00");
			final SimpleDateFormat sdfsummary = new SimpleDateFormat("HH:mm");
			if(!summaryStr.equals(getResources().getString(R.string.String_wu))){
				try {
					Date date = sdfsummary.parse(summaryStr);
					summaryCalendar.setTime(date);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}else {
				summaryCalendar.set(Calendar.HOUR_OF_DAY, 21);
				summaryCalendar.set(Calendar.MINUTE, 0);
			}
			MyTimePickerDialog summaryDialog = new MyTimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker timerPicker,
								int hourOfDay, int minute) {
							// issummary starts at 1 and is set back to 1 after every call, so this
							// body runs on each time selection.
							if (issummary == 1) {
								summaryCalendar.setTime(new Date());
								summaryCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
								summaryCalendar.set(Calendar.MINUTE, minute);
								summaryCalendar.set(Calendar.SECOND, 0);
								summaryCalendar.set(Calendar.MILLISECOND, 0);
								String timeText = sdfsummary.format(summaryCalendar.getTime());
								summaryText.setText(timeText);
								mEditor.putString("setsummaryText", timeText);
								mEditor.commit();
								// -254 together with this title identifies the evening alarm,
								// matching the Delete button below and the logout cleanup.
								AlarmUtil.getInstance(getApplicationContext())
										.addSetAlarm(
												summaryCalendar,
												getResources()
														.getString(
																R.string.TaskPlusReceiver_xiawu),
												-254);
							}
							issummary = 1;
						}
					}, summaryCalendar.get(Calendar.HOUR_OF_DAY), summaryCalendar
							.get(Calendar.MINUTE), true);

			summaryDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.String_ok),
					summaryDialog);
			summaryDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
					getResources().getString(R.string.String_delete), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							summaryText.setText(getResources().getString(
									R.string.String_wu));
							mEditor.putString("setsummaryText", getResources()
									.getString(R.string.String_wu));
							mEditor.commit();
							AlarmUtil.getInstance(getApplicationContext()).removeSetAlarm(getResources().getString(R.string.TaskPlusReceiver_xiawu), -254);
						}
					});
			// Cancel has an empty listener, so the dialog closes without changing the label, the
			// preference or the alarm.
			summaryDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.String_Cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			summaryDialog.show();
			break;
			
		/**
		 *公司服务
		 */
		case R.id.setting_service_ll:
			// Opens the company service screen; nothing is read back from it.
			Intent serviceIntent = new Intent(this,
					CompanyServiceActivity.class);
			startActivity(serviceIntent);
			break;
			
		/**
		 *关于
		 */
		case R.id.setting_about_task_ll:
			Intent taskIntent = new Intent(this, AboutTaskPlusActivity.class);
			startActivity(taskIntent);
			break;
			
		/**
		 *意见反馈
		 */
		case R.id.setting_opinion_ll:
			// Opens a chooser of apps that handle ACTION_SEND, pre-filled with a fixed recipient
			// and a feedback subject. The type is set to "text/html".
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			String[] emailReciver = new String[] { "support@vendor.example" };
			emailIntent.putExtra(Intent.EXTRA_EMAIL, emailReciver);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					getResources().getString(R.string.CompanyServiceActivity_givetask));
			emailIntent.setType("text/html");
			startActivity(Intent.createChooser(emailIntent,
					getResources().getString(R.string.CompanyServiceActivity_giveemail)));
			break;
			
		/**
		 *注销
		 */
		case R.id.setting_out_ll:
			// Logout happens only after this confirmation; Cancel only closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.taskreceived_Prompt)).setMessage(
							getResources().getString(R.string.setting_outtasking));

			builder.setPositiveButton(getResources().getString(R.string.String_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The progress dialog is shown before the task starts and stays up
							// until onPostExecute dismisses it.
							logoutProgressDialog = ProgressDialog.show(
									SettingActivity.this, getResources().getString(
											R.string.setting_outtasking1), getResources().getString(
											R.string.setting_outtasking2));
							LogoutTask logoutTask = new LogoutTask();
							logoutTask.execute((Void) null);
					
						}

					});

			builder.setNegativeButton(getResources().getString(R.string.String_Cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}

					});

			builder.create().show();
			break;

		default:
			break;
		}
	}

	/**
	 * 选取铃声，打开铃声选择列表
	 */
	private void doPickRingtone() {
		// Asks the picker for ringtone-type sounds with a "default" entry and no "silent" entry,
		// so the result is either a real tone or the default.
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		// 允许用户选择默认铃声
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_RINGTONE);
		// 不允许用户选择无声
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		Uri pickedUri = null;
		// Preselects the tone last picked in this instance, and otherwise the system default
		// ringtone.
		if (mRingtoneUri != null) {
			pickedUri = Uri.parse(mRingtoneUri);
		} else {
			pickedUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}
		// 选中所选内容
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, pickedUri);
		startActivityForResult(intent, REQUEST_CODE_PICK_RINGTONE);
	}

	/**
	 * 铃声选择结束后准备数据
	 */
	private void handleRingtonePicked(Uri pickedUri) {
		// A null pick or the system default clears mRingtoneUri. A specific ringtone is written
		// to preferences; picking the default removes the stored title and URI, so the label and
		// the alarms go back to the default.
		if (pickedUri == null || RingtoneManager.isDefault(pickedUri)) {
			mRingtoneUri = null;
		} else {

			mRingtoneUri = pickedUri.toString();
		}
		if (mRingtoneUri != null) {
			// The same title is looked up from the URI for the label, the log line and the stored
			// "setalertringtone" value.
			bellText.setText(RingtoneManager.getRingtone(this, pickedUri).getTitle(this));
			Log.i("SETTING------------","-------------"+RingtoneManager
					.getRingtone(this,pickedUri).getTitle(this));
			mEditor.putString("setalertringtone", RingtoneManager
					.getRingtone(this,pickedUri).getTitle(this));
			// The URI string is stored next to the title under "setalertringtoneurl".
			mEditor.putString("setalertringtoneurl", mRingtoneUri);
			mEditor.commit();
		} else {
			bellText.setText(getResources().getString(R.string.setting_normallinshen));
			mEditor.remove("setalertringtone").remove("setalertringtoneurl").commit();
		}
	}

	/**
	 * 注销异步任务
	 * 
	 */
	public class LogoutTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Sends a GET to ACCOUNT_URI + "Logout?accountid=<id>" with the access token and terminal
		 * headers, and returns the server's Code. res stays 0 if any step throws.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(HttpUtil.ACCOUNT_URI + "Logout" + "?"
					+ "accountid="
					+ new DataHelper(getApplicationContext()).getAccount().getAccountId());
			get.addHeader("Access-Token", ConfigureUtil.getAccesstoken(getApplicationContext()));
			// Terminal-Type joins "android" and the versionName, so version name "1.2" gives
			// "android1.2". Terminal-Version carries the versionCode as text.
			get.addHeader("Terminal-Type", "android"
					+ HttpUtil.getVersionName(getApplicationContext()).versionName);
			get.addHeader("Terminal-Version", HttpUtil.getVersionName(
							getApplicationContext()).versionCode + "");
			AccountResult result = null;
			Integer res = 0;
			try {
				HttpResponse response = client.execute(get);
				final String resp = EntityUtils.toString(response.getEntity());
				Log.i(HttpUtil.class.getSimpleName(), resp);
				// The response body is read as a string, logged, and then parsed into
				// AccountResult with the shared Gson instance.
				result = HttpUtil.gson.fromJson(resp, AccountResult.class);
				// When the server answers Code 0, the local account row is read and written back
				// through its DAO.
				if (result.Code == 0) {
					Account account = new DataHelper(getApplicationContext()).getAccount();
					new DataHelper(getApplicationContext()).getAccountDao().update(account);
				}
				res = result.Code;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread after doInBackground, whatever code it returned, so the
			// remaining cleanup always follows the server call.
			logoutProgressDialog.dismiss();
			// onPostExecute runs on the main thread, so the task query and alarm removal move to a
			// separate thread. That thread runs alongside removeAccount below and is not waited
			// on, so the account id is read here, before the account is removed.
			final int accountId = DataHelper.get(getApplicationContext()).getAccount().getAccountId();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						List<Task> taskList = DataHelper.get(
								getApplicationContext()).getTaskDao()
								.queryBuilder().where().eq("ExecutorId", accountId).query();
						for (int i = 0; i < taskList.size(); i++) {
							AlarmUtil.getInstance(getApplicationContext()).removeTaskAlarm(taskList.get(i));
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}).start();

			// Takes the first account of the app's own account type from the system
			// AccountManager.
			final android.accounts.Account account = AccountManager.get(SettingActivity.this)
					.getAccountsByType("com.rensaza.taskplus.account")[0];
			// 取消每日计划和总结提醒
			AlarmUtil.getInstance(getApplicationContext()).removeSetAlarm(getResources().getString(R.string.TaskPlusReceiver_sahngwu), -255);
			AlarmUtil.getInstance(getApplicationContext()).removeSetAlarm(getResources().getString(R.string.TaskPlusReceiver_xiawu), -254);
			// The null handler makes the callback run on the main thread once removal finishes, so
			// the activity calls inside it run on the UI thread.
			AccountManager.get(getApplicationContext()).removeAccount(account,
					new AccountManagerCallback<Boolean>() {

						@Override
						public void run(AccountManagerFuture<Boolean> arg0) {
							// Starts the login screen and overwrites the stored access token with
							// the "none" text. It then closes this screen and stops JPush push
							// delivery.
							Intent intent = new Intent(SettingActivity.this,
									LoginActivity.class);
							startActivity(intent);
							SharedPreferences sp = getSharedPreferences("AccessToken", Context.MODE_PRIVATE);
							SharedPreferences.Editor mEditor = sp.edit();
							mEditor.putString("accesstoken", getResources().getString(R.string.String_wu));
							mEditor.commit();
							finish();
							// These screens are reached through static instance fields, and each
							// one is finished only if it is currently set.
							if (HomePageActivity.instance != null) {
								HomePageActivity.instance.finish();
							}
							if (TaskReceivedProcessingActivity.instance != null) {
								TaskReceivedProcessingActivity.instance.finish();
							}
							JPushInterface
									.stopPush(getApplicationContext());
						}
					}, null);
		}
	}

	/**
	 * 判断闹钟状态
	 */
	private int isPlan = 1;
	/**
	 * Shared between onClick and the picker listeners. Each calendar holds the time preselected in
	 * its picker and then the alarm time passed to AlarmUtil, and is reused on every opening of
	 * its dialog.
	 */
	Calendar planCalendar = null;
	Calendar summaryCalendar = null;
	Date date = new Date();
	/**
	 * Checked and reset in the summary picker's onTimeSet, and assigned only the value 1.
	 */
	private int issummary = 1;

}
