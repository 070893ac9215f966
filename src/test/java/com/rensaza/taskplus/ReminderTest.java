/*
 * Drives the app's reminder machinery under Robolectric for a freshly signed-up account. Most
 * tests make a task on the server, store it locally as the app would, and ask AlarmUtil to arm it.
 * They then find the armed alarm in the shadow alarm manager by an extra of its saved intent, and
 * fire or inspect it. Firing reaches TaskPlusReceiver, which starts AlarmShowActivity; the tests
 * press its dialog's buttons and check the new trigger time, the stored RemindTime and the next
 * screen started. Other tests cover the fixed daily reminders, logging out, boot, push broadcasts,
 * the sync adapter service, vibration and the lock and wake lock the alarm screen takes and gives
 * back.
 */
package com.rensaza.taskplus;

import static com.rensaza.taskplus.TestSupport.idle;
import static com.rensaza.taskplus.TestSupport.nextStarted;
import static com.rensaza.taskplus.TestSupport.setStatic;
import static com.rensaza.taskplus.TestSupport.signUpAndLogIn;
import static com.rensaza.taskplus.TestSupport.waitStarted;
import static com.rensaza.taskplus.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.EditText;

import com.rensaza.taskplus.activity.AlarmShowActivity;
import com.rensaza.taskplus.activity.ChangePasswordActivity;
import com.rensaza.taskplus.activity.NewProfileActivity;
import com.rensaza.taskplus.activity.SettingActivity;
import com.rensaza.taskplus.activity.TaskProcessActivity;
import com.rensaza.taskplus.activity.TaskReceivedProcessingActivity;
import com.rensaza.taskplus.activity.TeamNotificationActivity;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.Actor;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.service.ContactProvider;
import com.rensaza.taskplus.service.ContactSyncService;
import com.rensaza.taskplus.util.AlarmUtil;
import com.rensaza.taskplus.util.HttpUtil;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/** Reminders, daily reminders, boot, push messages and the contact sync service. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	/**
	 * One day in milliseconds, 86,400,000; the long factor at the end makes the product a long for
	 * the date arithmetic it joins.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the alarm manager, taken anew in each setup; every lookup of an armed reminder
	 * goes through its list of scheduled alarms.
	 */
	private ShadowAlarmManager alarms;
	/**
	 * The account signed up for this test; its id becomes the actor id of every task made here, so
	 * each reminder belongs to the logged-in user.
	 */
	private Account me;

	/** The work that the screens still have under way ends within the test that started it. */
	@After
	public void letTheWorkEnd() {
		TestSupport.finishWork();
	}

	/**
	 * Runs before each test; the shared statics are cleared before the sign-up, so AlarmUtil and
	 * the receiver start without state left by an earlier test.
	 */
	@Before
	public void logIn() throws Exception {
		// AlarmUtil keeps the Context of its first caller, as in one app process: start each test afresh.
		setStatic(AlarmUtil.class, "mAlarmUtil", null);
		// The lock screen and screen locks that alarms share, kept as in one app process: none yet.
		setStatic(TaskPlusReceiver.class, "kl", null);
		setStatic(TaskPlusReceiver.class, "wl", null);
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// The phone's alarm sound, which the alarm screen plays when no ringtone is chosen.
		Settings.System.putString(context.getContentResolver(), Settings.System.ALARM_ALERT,
				"content://media/internal/audio/media/5");
		// Robolectric's media player only plays a data source it has media info for; this
		// registers the alarm sound with a 3000 ms duration and no preparation delay, so the alarm
		// screen can start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse("content://media/internal/audio/media/5")),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The nanosecond clock makes the address unique, so the sign-up never meets an account
		// left on the server by an earlier run.
		String email = "r" + System.nanoTime() + "@mail.example";
		me = signUpAndLogIn("提醒用户", email, "secret1");
	}

	/** A task of mine with a reminder, made on the server and stored as the app stores it (task and actors). */
	private Task task(String body, int mode, String rule, Date remindTime) throws Exception {
		// The actor and the task carry the same mode, rule and time, so the reminder is set both
		// on the task and on my part in it.
		Actor actor = new Actor();
		actor.ActorId = me.getAccountId();
		actor.RemindMode = (byte) mode;
		actor.RemindRule = rule;
		actor.RemindTime = remindTime;
		Task t = new Task();
		t.Body = body;
		t.RemindMode = (byte) mode;
		t.RemindRule = rule;
		t.RemindTime = remindTime;
		t.Actors = new ArrayList<Actor>();
		t.Actors.add(actor);
		// The server's reply, with its TaskId and actors, is what gets stored, not the request
		// object.
		Task made = HttpUtil.CreateTeamTask(context, t).Data;
		DataHelper.get(context).getTaskDao().create(made);
		for (Actor a : made.Actors) {
			// storedActor finds actors by TaskId, so the link is set on each before it is saved.
			a.TaskId = made.TaskId;
			DataHelper.get(context).getActorDao().create(a);
		}
		// Reread from the database, so the returned task is the row the app would load, with the
		// RowId that alarms are keyed by.
		return DataHelper.get(context).getTaskDao().queryForId(made.TaskId);
	}

	/**
	 * Returns the first scheduled alarm whose saved intent holds value under extra, or null.
	 * equals compares types too: task ids are passed as strings ("" + RowId) and alarm ids as
	 * Integer, as the tests pass them.
	 */
	private ScheduledAlarm alarm(String extra, Object value) {
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (value.equals(shadowOf(a.operation).getSavedIntent().getExtras().get(extra))) {
				return a;
			}
		}
		return null;
	}

	/** Waits until the task's alarm is due. */
	private void due(Task t) throws Exception {
		// Polls every 50 ms, rereading the alarm on each pass, until the wall clock is past its
		// trigger time; the tests arm these a few seconds ahead, so this really waits that long.
		while (System.currentTimeMillis() <= alarm("task_id", "" + t.RowId).triggerAtTime) {
			Thread.sleep(50);
		}
	}

	/** Fires the task's alarm and opens the alarm screen the receiver starts. */
	private AlarmShowActivity fire(Task t) throws Exception {
		// Firing sends the alarm's pending intent, idle lets the receiver run on the main looper,
		// and nextStarted gives the activity it started, which must be the alarm screen.
		alarms.fireAlarm(alarm("task_id", "" + t.RowId));
		idle();
		Intent started = nextStarted();
		assertEquals(AlarmShowActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(AlarmShowActivity.class, started).setup().get();
	}

	private void press(int which) {
		// Clicks a button of the most recent alert dialog, which after fire is the alarm screen's,
		// then lets the work that follows run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	private Task stored(Task t) throws Exception {
		return DataHelper.get(context).getTaskDao().queryForId(t.TaskId);
	}

	private Actor storedActor(Task t) throws Exception {
		return DataHelper.get(context).getActorDao().queryBuilder().where().eq("TaskId", t.TaskId).queryForFirst();
	}

	private static String rule(int frequency, int... days) {
		// Builds the rule JSON: rule(1, 15) gives {"Frequency":1,"Days":[15],"Weeks":[]}, and
		// rule(1) gives an empty Days list.
		StringBuilder list = new StringBuilder();
		for (int d : days) {
			list.append(list.length() == 0 ? "" : ",").append(d);
		}
		return "{\"Frequency\":" + frequency + ",\"Days\":[" + list + "],\"Weeks\":[]}";
	}

	/**
	 * A once-only reminder (mode 0) an hour ahead is armed exactly at its RemindTime and shows
	 * only the body's first line. The positive button puts it off, and the neutral one opens the
	 * task.
	 */
	@Test
	public void aReminderShowsTheTaskAndCanBePutOffThenViewed() throws Exception {
		Task t = task("给客户回电话\n说明报价", 0, null, new Date(System.currentTimeMillis() + 60 * 60 * 1000L));
		AlarmUtil.getInstance(context).addTaskAlarm(t);
		assertEquals(t.RemindTime.getTime(), alarm("task_id", "" + t.RowId).triggerAtTime);

		fire(t);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("给客户回电话", shadowOf(dialog).getMessage().toString());
		long pressed = System.currentTimeMillis();
		press(AlertDialog.BUTTON_POSITIVE);
		// Putting off re-arms the same alarm 30 minutes after the press; the 5 s margin absorbs
		// the time between reading the clock and the rescheduling.
		long later = alarm("task_id", "" + t.RowId).triggerAtTime - pressed;
		assertTrue("30 minutes later: " + later, Math.abs(later - 30 * 60 * 1000L) < 5000);

		fire(t);
		// Viewing opens the task by RowId and ends the reminder: no alarm is left armed and the
		// stored RemindTime is cleared.
		press(AlertDialog.BUTTON_NEUTRAL);
		Intent view = nextStarted();
		assertEquals(TaskProcessActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("" + t.RowId, view.getStringExtra("RowId"));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertNull(stored(t).RemindTime);
	}

	@Test
	public void dailyAndWeeklyRulesArmTheNextReminderAndCancelStopsIt() throws Exception {
		// A daily reminder that began yesterday, a few seconds from now.
		Task daily = task("每天写日报", 1, rule(1), new Date(System.currentTimeMillis() - DAY + 3000));
		// Mode 1 with rule(1) is daily; it began yesterday 3 s from now, so today's occurrence is
		// 3 s ahead and is the trigger recorded as today.
		AlarmUtil.getInstance(context).addTaskAlarm(daily);
		long today = alarm("task_id", "" + daily.RowId).triggerAtTime;
		assertEquals(1, AlarmUtil.getInstance(context).getTaskAlarms().size());
		due(daily);
		fire(daily);
		ScheduledAlarm next = alarm("task_id", "" + daily.RowId);
		// Firing arms the next occurrence exactly one day on and writes it into my actor row's
		// RemindTime.
		assertEquals(today + DAY, next.triggerAtTime);
		assertEquals(next.triggerAtTime, storedActor(daily).RemindTime.getTime());
		// The negative button stops the reminder for good: the alarm is gone, the stored
		// RemindTime is cleared and AlarmUtil's list is empty.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNull(alarm("task_id", "" + daily.RowId));
		assertNull(stored(daily).RemindTime);
		assertEquals(0, AlarmUtil.getInstance(context).getTaskAlarms().size());

		// A weekly reminder on today's weekday, due in a few seconds.
		Calendar now = Calendar.getInstance();
		// Calendar counts Sunday as 1, so subtracting 1 gives the rule's numbering with Sunday as
		// 0; mode 2 is weekly.
		Task weekly = task("每周例会", 2, rule(1, now.get(Calendar.DAY_OF_WEEK) - 1), new Date(System.currentTimeMillis() + 3000));
		AlarmUtil.getInstance(context).addTaskAlarm(weekly);
		due(weekly);
		fire(weekly);
		long nextWeek = alarm("task_id", "" + weekly.RowId).triggerAtTime;
		assertTrue(nextWeek > System.currentTimeMillis());
		// The next trigger lies after now and a whole number of weeks after the first RemindTime.
		assertEquals(0, (nextWeek - weekly.RemindTime.getTime()) % (7 * DAY));
	}

	/**
	 * Two fixed daily reminders whose ids, -255 and -254, serve both as the alarm_id extra and as
	 * the notification id. Each must post its notification with the chosen ringtone, open the task
	 * list when tapped, and re-arm itself for the same hour tomorrow.
	 */
	@Test
	public void dailyRemindersPostTheirNotificationAndArmTheNextDay() throws Exception {
		// As the settings screen stores a chosen ringtone: its title and its address.
		context.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putString("setalertringtone", "晨曦")
				.putString("setalertringtoneurl", "content://media/internal/audio/media/12").commit();
		int[] ids = { -255, -254 };
		int[] texts = { R.string.TaskPlusReceiver_sahngwu, R.string.TaskPlusReceiver_xiawu };
		String[] times = { "9:00", "21:00" };
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 2; i++) {
			Calendar at = Calendar.getInstance();
			at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[i].split(":")[0]));
			at.set(Calendar.MINUTE, 0);
			// at keeps today's date and the current seconds; the alarm is fired at once, whatever
			// its time.
			AlarmUtil.getInstance(context).addSetAlarm(at, context.getString(texts[i]), ids[i]);
			alarms.fireAlarm(alarm("alarm_id", ids[i]));
			idle();

			Notification n = shadowOf(notifications).getNotification(ids[i]);
			assertEquals(context.getString(R.string.TaskPlusReceiver_plan), shadowOf(n).getContentTitle().toString());
			assertEquals(context.getString(texts[i]), shadowOf(n).getContentText().toString());
			assertEquals(Uri.parse("content://media/internal/audio/media/12"), n.sound);
			// Sending the content intent is what tapping the notification does.
			n.contentIntent.send();
			idle();
			assertEquals(TaskReceivedProcessingActivity.class.getName(),
					nextStarted().getComponent().getClassName());

			Calendar next = Calendar.getInstance();
			next.setTimeInMillis(alarm("alarm_id", ids[i]).triggerAtTime);
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DATE, 1);
			assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
			assertEquals(Integer.parseInt(times[i].split(":")[0]), next.get(Calendar.HOUR_OF_DAY));
			assertEquals(0, next.get(Calendar.MINUTE));
		}
	}

	/**
	 * One way out per pass: the settings screen's log-out, the profile screen's log-out and a
	 * password change. Each pass logs in again, arms both daily reminders and a task reminder, and
	 * expects all three gone once the stored account is.
	 */
	@Test
	public void loggingOutStopsTheDailyAndTaskReminders() throws Exception {
		String password = "secret1";
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				// Later passes log in again with the old password; the change made in the last
				// pass is never followed by another login.
				me = TestSupport.login(me.getEmail(), password);
			}
			AlarmUtil.getInstance(context).addSetAlarm(Calendar.getInstance(), context.getString(R.string.TaskPlusReceiver_sahngwu), -255);
			AlarmUtil.getInstance(context).addSetAlarm(Calendar.getInstance(), context.getString(R.string.TaskPlusReceiver_xiawu), -254);
			Task t = task("下班前提交周报", 0, null, new Date(System.currentTimeMillis() + 60 * 60 * 1000L));
			AlarmUtil.getInstance(context).addTaskAlarm(t);
			assertNotNull(alarm("alarm_id", -255));
			if (i == 0) {
				Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.setting_out_ll).performClick();
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			} else if (i == 1) {
				NewProfileActivity profile = Robolectric.buildActivity(NewProfileActivity.class).setup().get();
				// Lets the profile screen's own loading end before the log-out is clicked.
				TestSupport.finishWork();
				profile.findViewById(R.id.profile_new_out).performClick();
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			} else {
				ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
				((EditText) screen.findViewById(R.id.old_password)).setText(password);
				((EditText) screen.findViewById(R.id.new_password)).setText("newpass2");
				((EditText) screen.findViewById(R.id.verify_new_password)).setText("newpass2");
				shadowOf(screen).clickMenuItem(R.id.action_change);
			}
			// Logging out finishes in the background, so the test waits for the stored account to
			// go before checking the alarms.
			assertTrue(waitUntil(() -> DataHelper.get(context).getAccount() == null));
			assertNull(alarm("alarm_id", -255));
			assertNull(alarm("alarm_id", -254));
			assertTrue(waitUntil(() -> alarm("task_id", "" + t.RowId) == null));
		}
	}

	@Test
	public void bootRegistersTheSyncSettingsAgain() throws Exception {
		// The system account is named by the account id. Contact sync is off for it before boot;
		// after ACTION_BOOT_COMPLETED both authorities sync automatically, with exactly one
		// periodic sync of 3600 s each.
		android.accounts.Account account = new android.accounts.Account("" + me.getAccountId(), "com.rensaza.taskplus.account");
		assertFalse(android.content.ContentResolver.getSyncAutomatically(account, "com.rensaza.taskplus.contact"));
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		for (String authority : new String[] { "com.rensaza.taskplus.contact", "com.rensaza.taskplus.task" }) {
			assertTrue(android.content.ContentResolver.getSyncAutomatically(account, authority));
			List<PeriodicSync> periodic = android.content.ContentResolver.getPeriodicSyncs(account, authority);
			assertEquals(1, periodic.size());
			assertEquals(60 * 60, periodic.get(0).period);
		}
	}

	private void push(String action, String extra) {
		// Imitates a push broadcast: the app's package as category, notification id 7 and the JSON
		// extra naming the object.
		context.sendBroadcast(new Intent(action).addCategory(context.getPackageName())
				.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7).putExtra(JPushInterface.EXTRA_EXTRA, extra));
		idle();
	}

	/**
	 * object_type 1 names a task: receiving the push fetches it and its actor into the database,
	 * and opening it starts TaskProcessActivity with the TaskId. An opened push with object_type 2
	 * starts TeamNotificationActivity instead.
	 */
	@Test
	public void aTaskPushIsFetchedAndStoredAndOpensTheTask() throws Exception {
		Task t = new Task();
		t.Body = "推送来的任务";
		Task made = HttpUtil.CreateTeamTask(context, t).Data;
		String extra = "{\"object_id\":\"" + made.TaskId + "\",\"object_type\":1}";
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, extra);
		// The fetch runs in the background; database errors while it is under way count as not yet
		// stored.
		assertTrue(waitUntil(() -> {
			try {
				return stored(made) != null && storedActor(made) != null;
			} catch (Exception e) {
				return false;
			}
		}));
		assertEquals("推送来的任务", stored(made).Body);

		push(JPushInterface.ACTION_NOTIFICATION_OPENED, extra);
		Intent opened = waitStarted(TaskProcessActivity.class);
		assertEquals("" + made.TaskId, opened.getStringExtra("TaskId"));

		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"object_id\":\"3\",\"object_type\":2}");
		assertEquals(TeamNotificationActivity.class.getName(),
				nextStarted().getComponent().getClassName());
	}

	@Test
	public void theContactSyncAdapterIsReachableThroughItsService() throws Exception {
		PackageManager pm = context.getPackageManager();
		Intent bind = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
		// The service answering the sync adapter action in this package, with its meta-data, which
		// points at the adapter's XML.
		ResolveInfo service = pm.queryIntentServices(bind, PackageManager.GET_META_DATA).get(0);
		assertEquals(ContactSyncService.class.getName(), service.serviceInfo.name);
		XmlResourceParser xml = context.getResources().getXml(service.serviceInfo.metaData.getInt("android.content.SyncAdapter"));
		// Skips to the first start tag, the root element that holds the adapter's attributes.
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		assertEquals("com.rensaza.taskplus.contact",
				xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority"));
		assertEquals(ContactProvider.class.getName(), pm.resolveContentProvider("com.rensaza.taskplus.contact", 0).name);
		// Binding the service must give a sync adapter binder, shown by its interface descriptor.
		IBinder binder = Robolectric.buildService(ContactSyncService.class).create().get().onBind(bind);
		assertEquals("android.content.ISyncAdapter", binder.getInterfaceDescriptor());
	}

	/**
	 * setalertshake set to false turns vibration off: the alarm screen opens, but the vibrator
	 * stays still.
	 */
	@Test
	public void theAlarmScreenKeepsStillWhenVibrationIsSwitchedOff() throws Exception {
		// As the settings screen's vibration switch stores it.
		context.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putBoolean("setalertshake", false).commit();
		Task t = task("安静的提醒", 0, null, new Date(System.currentTimeMillis() + 60 * 60 * 1000L));
		AlarmUtil.getInstance(context).addTaskAlarm(t);
		fire(t);
		assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	/** Delivers the task's alarm to the receiver as the alarm manager does when it goes off. */
	private void ring(Task t) {
		// The receiver is reached without arming anything first, so a stored task can be rung at
		// any moment.
		context.sendBroadcast(new Intent(TaskPlusReceiver.ACTION_ALARM).setClass(context, TaskPlusReceiver.class)
				.putExtra("task_id", "" + t.RowId).putExtra("alarm_content", t.Body));
		idle();
	}

	/** 9:30 on a day of the month that is months from this one; day -1 is its last day, as the reminder screen stores it. */
	private static Date monthDay(int months, int day) {
		Calendar c = Calendar.getInstance();
		// Starting from the 1st keeps add from clamping the day (the 31st plus a month). The day
		// is set afterwards, with -1 taken as the month's actual maximum, 28 for a common-year
		// February.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, months);
		c.set(Calendar.DAY_OF_MONTH, day == -1 ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : day);
		return halfPastNine(c);
	}

	/** 9:30 on a weekday of the week (Sunday to Saturday) that is weeks from this one. */
	private static Date weekDay(int weeks, int dayOfWeek) {
		Calendar c = Calendar.getInstance();
		// Moves to dayOfWeek in the week weeks away: on a Thursday (5), weekDay(-2, WEDNESDAY)
		// adds -14 + 4 - 5 = -15 days.
		c.add(Calendar.DATE, 7 * weeks + dayOfWeek - c.get(Calendar.DAY_OF_WEEK));
		return halfPastNine(c);
	}

	private static Date halfPastNine(Calendar c) {
		// Exactly 9:30:00.000, so these dates compare equal to the trigger times the tests expect.
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private long armedAt(Task t) {
		// Trigger time of the task's armed alarm; with none armed, the test fails here.
		return alarm("task_id", "" + t.RowId).triggerAtTime;
	}

	/**
	 * Mode 1, three days overdue and next due an hour from now: arming it and ringing it late must
	 * both skip the missed days and land on the next time ahead.
	 */
	@Test
	public void aDailyReminderDaysOverdueIsArmedForItsNextTimeAhead() throws Exception {
		// Three days overdue and due again in an hour: set so, and rung so late (as after the phone was off).
		Date overdue = new Date(System.currentTimeMillis() - 3 * DAY + 60 * 60 * 1000L);
		Task set = task("每天浇花", 1, rule(1), overdue);
		// A second, separate task for the ring, so its alarm is not the one addTaskAlarm set for
		// the first.
		Task rung = task("每天浇花", 1, rule(1), overdue);
		Calendar next = Calendar.getInstance();
		next.setTime(storedActor(set).RemindTime);
		// Calendar days rather than 3 * DAY, so the wall-clock time holds across a daylight-saving
		// change.
		next.add(Calendar.DATE, 3);
		AlarmUtil.getInstance(context).addTaskAlarm(set);
		assertEquals(next.getTimeInMillis(), armedAt(set));
		ring(rung);
		assertEquals(next.getTimeInMillis(), armedAt(rung));
	}

	@Test
	public void aPassedWeeklyReminderMovesToItsDayNextWeek() throws Exception {
		// Wednesdays, last set for a Wednesday and for a Friday two weeks ago.
		Task sameDay = task("周三交报表", 2, rule(1, 3), weekDay(-2, Calendar.WEDNESDAY));
		// Days [3] is Wednesday in the rule's Sunday-0 numbering; a past Wednesday and a past
		// Friday both move to next week's Wednesday at 9:30.
		Task laterDay = task("周三交报表", 2, rule(1, 3), weekDay(-2, Calendar.FRIDAY));
		AlarmUtil.getInstance(context).addTaskAlarm(sameDay);
		AlarmUtil.getInstance(context).addTaskAlarm(laterDay);
		assertEquals(weekDay(1, Calendar.WEDNESDAY).getTime(), armedAt(sameDay));
		assertEquals(weekDay(1, Calendar.WEDNESDAY).getTime(), armedAt(laterDay));
	}

	@Test
	public void monthlyRemindersMoveToTheirDayAheadAndTheLastDayIsTheLast() throws Exception {
		// The 15th, last set for the 15th and for the 20th a year ago: the 15th of next month.
		Task sameDay = task("每月对账", 3, rule(1, 15), monthDay(-12, 15));
		// Mode 3 is monthly, with Days holding days of the month.
		Task laterDay = task("每月对账", 3, rule(1, 15), monthDay(-12, 20));
		AlarmUtil.getInstance(context).addTaskAlarm(sameDay);
		AlarmUtil.getInstance(context).addTaskAlarm(laterDay);
		assertEquals(monthDay(1, 15).getTime(), armedAt(sameDay));
		assertEquals(monthDay(1, 15).getTime(), armedAt(laterDay));
		// Rung on the 15th of this month: the 15th of the next.
		Task rung = task("每月对账", 3, rule(1, 15), monthDay(0, 15));
		ring(rung);
		assertEquals(monthDay(1, 15).getTime(), armedAt(rung));

		// The 10th and the last day: set for the 20th, and rung on the 10th, of this month.
		Task lastDay = task("月底结算", 3, rule(1, 10, -1), monthDay(0, 20));
		// Days [10, -1] set for the 20th: the next of its days is this month's last; rung on the
		// 10th, that occurrence has passed and the last day is again next.
		AlarmUtil.getInstance(context).addTaskAlarm(lastDay);
		assertEquals(monthDay(0, -1).getTime(), armedAt(lastDay));
		Task rungLast = task("月底结算", 3, rule(1, 10, -1), monthDay(0, 10));
		ring(rungLast);
		assertEquals(monthDay(0, -1).getTime(), armedAt(rungLast));
	}
	/** Whether the phone's lock screen is on (not disabled by a lock that the app holds). */
	private boolean lockScreenOn() {
		return shadowOf(((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test")).isEnabled();
	}

	/**
	 * Firing disables the lock screen and takes the receiver's wake lock, and the screen plays and
	 * vibrates. Each rebuild of the screen makes a new player; once the screen is closed, no
	 * player is left started and both locks are given back.
	 */
	@Test
	public void theAlarmScreenVibratesOnAndStopsItsRingingThenGivesTheLockScreenAndScreenBack() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer created, so the one from the rebuilt screen is counted too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Task t = task("取快递", 0, null, new Date(System.currentTimeMillis() + 60 * 60 * 1000L));
		AlarmUtil.getInstance(context).addTaskAlarm(t);
		alarms.fireAlarm(alarm("task_id", "" + t.RowId));
		idle();
		ActivityController<AlarmShowActivity> screen = Robolectric.buildActivity(AlarmShowActivity.class, nextStarted()).setup();
		assertFalse(lockScreenOn());
		assertTrue(TaskPlusReceiver.wl.isHeld());
		// the part of the pattern that repeats has a vibrating (odd) period in it
		ShadowVibrator vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
		boolean vibratesOn = false;
		// A vibration pattern alternates off and on durations from index 0, so odd indices
		// vibrate. From the repeat index to the end, one of them must be positive, or vibration
		// stops after one pass; a repeat of -1 skips the loop and fails.
		for (int i = vibrator.getRepeat(); i >= 0 && i < vibrator.getPattern().length; i++) {
			vibratesOn |= i % 2 == 1 && vibrator.getPattern()[i] > 0;
		}
		assertTrue("repeats from " + vibrator.getRepeat(), vibratesOn);

		// turned round, the screen is made anew and rings again; closed, nothing rings on
		screen.recreate();
		// The rebuilt screen's dialog is the latest one, so this closes the reminder from it.
		press(AlertDialog.BUTTON_NEGATIVE);
		screen.pause().stop().destroy();
		// One player from the first screen and one from the rebuilt one.
		assertEquals(2, players.size());
		for (MediaPlayer player : players) {
			assertFalse(ShadowMediaPlayer.State.STARTED == shadowOf(player).getState());
		}
		assertTrue(lockScreenOn());
		assertFalse(TaskPlusReceiver.wl.isHeld());
	}

	/**
	 * An alarm with no task_id still shows the first line of its text. An alarm whose task was
	 * deleted starts no screen, yet still gives back the lock screen and wake lock.
	 */
	@Test
	public void anAlarmWithoutATaskShowsItsTextAndADeletedTasksAlarmGivesTheLocksBack() throws Exception {
		context.sendBroadcast(new Intent(context, TaskPlusReceiver.class).setAction(TaskPlusReceiver.ACTION_ALARM)
				.putExtra("alarm_content", "喝水\n每小时一杯"));
		idle();
		Intent started = nextStarted();
		assertEquals(AlarmShowActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<AlarmShowActivity> screen = Robolectric.buildActivity(AlarmShowActivity.class, started).setup();
		assertEquals("喝水", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		screen.pause().stop().destroy();

		Task t = task("已取消的会议", 0, null, new Date(System.currentTimeMillis() + 60 * 60 * 1000L));
		AlarmUtil.getInstance(context).addTaskAlarm(t);
		// Deleted by TaskId after arming, so the armed alarm names a row that is gone.
		DataHelper.get(context).getTaskDao().deleteById(t.TaskId);
		alarms.fireAlarm(alarm("task_id", "" + t.RowId));
		idle();
		assertNull(nextStarted());
		assertTrue(lockScreenOn());
		assertFalse(TaskPlusReceiver.wl.isHeld());
	}

	@Test
	public void aPhoneWithoutAMobileRadioTakesAConnectivityChange() {
		// No mobile network info at all; the test passes as long as the broadcast is handled
		// without throwing.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}
}
