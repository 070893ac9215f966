/*
 * Robolectric tests for the account's profile and settings screens, run against the test server
 * that TestSupport.server() starts fresh for each test. Each test drives real activities by
 * clicking views, dialogs and menu items, then checks three things: the intents started, the
 * shared preferences and AccountManager entries written, and the alarms held by the shadow
 * AlarmManager. While a test runs, System.out is copied into a byte buffer, and codeSentTo pulls
 * verification codes out of that buffer for the phone and e-mail changes. setUp and tearDown reset
 * shared state between tests: the AlarmUtil singleton, standard output, and the countdown threads
 * that ChangeAffirmActivity leaves behind.
 */
package com.rensaza.taskplus;

import static com.rensaza.taskplus.TestSupport.assertOpens;
import static com.rensaza.taskplus.TestSupport.idle;
import static com.rensaza.taskplus.TestSupport.logOutLocally;
import static com.rensaza.taskplus.TestSupport.nextStarted;
import static com.rensaza.taskplus.TestSupport.setStatic;
import static com.rensaza.taskplus.TestSupport.settle;
import static com.rensaza.taskplus.TestSupport.signUpAndLogIn;
import static com.rensaza.taskplus.TestSupport.text;
import static com.rensaza.taskplus.TestSupport.toastSays;
import static com.rensaza.taskplus.TestSupport.type;
import static com.rensaza.taskplus.TestSupport.waitStarted;
import static com.rensaza.taskplus.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensaza.taskplus.activity.AboutTaskPlusActivity;
import com.rensaza.taskplus.activity.ChangeAffirmActivity;
import com.rensaza.taskplus.activity.ChangePasswordActivity;
import com.rensaza.taskplus.activity.ChangePhoneNumberActivity;
import com.rensaza.taskplus.activity.CompanyServiceActivity;
import com.rensaza.taskplus.activity.DateAndTimeActivity;
import com.rensaza.taskplus.activity.HomePageActivity;
import com.rensaza.taskplus.activity.LoginActivity;
import com.rensaza.taskplus.activity.NewProfileActivity;
import com.rensaza.taskplus.activity.OrderHistoryActivity;
import com.rensaza.taskplus.activity.ProfileActivity;
import com.rensaza.taskplus.activity.ProfileDetailActivity;
import com.rensaza.taskplus.activity.SettingActivity;
import com.rensaza.taskplus.activity.SignupActivity2;
import com.rensaza.taskplus.activity.StartLoginActivity;
import com.rensaza.taskplus.activity.TaskCompletedActivity2;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.Actor;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.util.AlarmUtil;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Profile and settings: the "Me" screen, profile fields, avatar, password, phone, e-mail, settings, about, log out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Robolectric's application, shared by all lookups here: DataHelper, shared preferences,
	 * AccountManager, the alarm service and string resources.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/** What the replacement server prints (it "sends" verification codes to its console). */
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	/**
	 * The real standard output, saved in setUp so the copying stream can still write through to it
	 * and tearDown can put it back.
	 */
	private PrintStream out;

	/**
	 * Runs before every test, so the server is fresh and output is already being captured before
	 * any test asks for a code.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		out = System.out;
		// Every byte goes to the real output and also into console. The append is synchronized
		// because server threads print while the test thread reads the buffer in codeSentTo.
		// Autoflush and UTF-8 keep the text readable as soon as it is printed.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				synchronized (console) {
					console.write(b);
				}
			}
		}, true, "UTF-8"));
		// AlarmUtil keeps the context of its first caller; give it this test's application.
		setStatic(AlarmUtil.class, "mAlarmUtil", null);
	}

	@After
	public void tearDown() {
		// Pending work is drained while System.out still points at the copying stream, and only
		// then is the real stream restored.
		TestSupport.finishWork();
		System.setOut(out);
		// ChangeAffirmActivity's resend countdown ticks for 120 s on its own thread: end it with the test.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().startsWith(ChangeAffirmActivity.class.getName())) {
					thread.interrupt();
					break;
				}
			}
		}
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void meShowsTheAccountSyncedFromTheServerAndItsRowsOpenTheirScreens() throws Exception {
		Account me = signUpAndLogIn("李明", "liming@example.com", "secret1");
		// A different name is saved locally first, so a correct name on screen can only have come
		// from the server's copy.
		Account stale = DataHelper.get(context).getAccount();
		stale.setFullName("旧名字");
		DataHelper.get(context).getAccountDao().update(stale);

		NewProfileActivity screen = Robolectric.buildActivity(NewProfileActivity.class).setup().get();
		assertTrue(waitUntil(() -> text(screen, R.id.profile_new_name).equals("李明")));
		// The server's copy is fetched here so the task count below is compared with the server's
		// current values, in the form current/max followed by the unit, such as 2/10条.
		Account server = HttpUtil.syncProfile(context).Data;
		assertEquals("(ID:" + me.getAccountId() + ")", text(screen, R.id.profile_new_id));
		assertEquals("liming@example.com", text(screen, R.id.profile_new_email));
		assertEquals(server.getCurrentTasks() + "/" + server.getMaxTasks() + "条", text(screen, R.id.newProfile_CurrentTasks));
		assertEquals("李明", DataHelper.get(context).getAccount().getFullName());
		// The stale local name is written back before ProfileActivity is built, so that screen
		// also has to sync to show the right name.
		DataHelper.get(context).getAccountDao().update(stale);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		assertTrue(waitUntil(() -> text(profile, R.id.profile_new_fullname_text).equals("李明")));

		assertOpens(screen, R.id.profile_new_detail, ProfileDetailActivity.class);
		assertOpens(screen, R.id.profile_new_order, OrderHistoryActivity.class);
		assertOpens(screen, R.id.profile_new_chagePassword, ChangePasswordActivity.class);
		assertOpens(screen, R.id.profile_new_remindsetting_ll, SettingActivity.class);
		assertOpens(screen, R.id.profile_new_aboutTask_ll, AboutTaskPlusActivity.class);
		// assertOpens hands back the started intent, so its extras can be checked: the account id
		// is passed as a string, not an int.
		Intent performance = assertOpens(screen, R.id.profile_new_performance, TaskCompletedActivity2.class);
		assertEquals("" + me.getAccountId(), performance.getStringExtra("accountid"));
		// The feedback row starts a chooser. The mail intent wrapped inside it must carry the
		// feedback address as its first recipient.
		screen.findViewById(R.id.profile_new_opinion_ll).performClick();
		Intent feedback = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
		assertEquals("feedback@mail.example", ((Intent) feedback.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void profileFieldsAreSentToTheServerAndShownAndStored() throws Exception {
		signUpAndLogIn("张伟", "zhangwei@example.com", "secret1");
		ProfileDetailActivity detail = Robolectric.buildActivity(ProfileDetailActivity.class).setup().get();

		// Each edit saves through the row's dialog and waits for the resulting work, so the four
		// requests run one after another.
		edit(detail, R.id.profile_fullname_Layout, "张大伟");
		edit(detail, R.id.profile_org_area, "任务加科技");
		edit(detail, R.id.profile_position_area, "产品经理");
		edit(detail, R.id.profile_address_area, "上海市浦东新区世纪大道100号");
		assertTrue(waitUntil(() -> text(detail, R.id.profile_address_text).equals("上海市浦东新区世纪大道100号")));

		Account server = HttpUtil.syncProfile(context).Data;
		Account local = DataHelper.get(context).getAccount();
		// The same four values must hold in the server's copy and in the local database.
		for (Account a : new Account[] { server, local }) {
			assertEquals("张大伟", a.getFullName());
			assertEquals("任务加科技", a.getOrganization());
			assertEquals("产品经理", a.getPosition());
			assertEquals("上海市浦东新区世纪大道100号", a.getAddress());
		}
		assertEquals("张大伟", text(detail, R.id.profile_fullname_text));
		assertEquals("任务加科技", text(detail, R.id.profile_org_text));
		assertEquals("产品经理", text(detail, R.id.profile_position_text));

		// An empty name: the server refuses it and nothing changes.
		edit(detail, R.id.profile_fullname_Layout, "");
		// settle gives a refused request time to come back before the test checks that nothing
		// changed anywhere.
		settle();
		assertEquals("张大伟", text(detail, R.id.profile_fullname_text));
		assertEquals("张大伟", HttpUtil.syncProfile(context).Data.getFullName());
		assertEquals("张大伟", DataHelper.get(context).getAccount().getFullName());
	}

	@Test
	public void anAvatarPickedAndCroppedIsUploadedAndShownOnTheProfile() throws Exception {
		Account me = signUpAndLogIn("陈静", "chenjing@example.com", "secret1");
		ProfileDetailActivity detail = Robolectric.buildActivity(ProfileDetailActivity.class).setup().get();

		detail.findViewById(R.id.profile_image_Layout).performClick();
		// Item 1 of the avatar dialog is the gallery choice, which the next assertions show is
		// ACTION_PICK on external images.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// A 400-pixel red PNG in the cache directory is handed back as the gallery result.
		File photo = new File(context.getCacheDir(), "photo.png");
		writeImage(photo, 400, Color.RED, Bitmap.CompressFormat.PNG);
		shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// The gallery's photo goes to the crop screen, which writes the 200x200 JPEG where it is told.
		IntentForResult crop = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(Uri.fromFile(photo), crop.intent.getData());
		// The test writes a 200-pixel JPEG at the crop intent's output path, as a crop app would,
		// and then returns RESULT_OK with an empty intent.
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeImage(new File(output.getPath()), 200, Color.RED, Bitmap.CompressFormat.JPEG);
		shadowOf(detail).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertTrue(waitUntil(() -> toastSays(R.string.ProfileDetail_ok)));
		// A width of 200 rather than 400 shows the cropped file is displayed, not the original
		// photo.
		assertEquals(200, shownBitmap(detail, R.id.profile_imageview).getWidth());

		// The "Me" screen shows the server's copy, once the local one is gone.
		File local = new File(AvatarUtil.AVATAR_PATH, me.getAccountId() + ".jpg");
		// Deleting the local file forces NewProfileActivity to download the avatar; the wait ends
		// once the download has re-created the file.
		assertTrue(local.delete());
		NewProfileActivity screen = Robolectric.buildActivity(NewProfileActivity.class).setup().get();
		assertTrue(waitUntil(() -> local.exists()));
		assertEquals(200, shownBitmap(screen, R.id.profile_new_avatar).getWidth());
	}

	@Test
	public void changingThePasswordLogsOutAndTheNewPasswordLogsIn() throws Exception {
		signUpAndLogIn("刘洋", "liuyang@example.com", "secret1");
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(screen, R.id.old_password, "secret1");
		type(screen, R.id.new_password, "newpass2");
		type(screen, R.id.verify_new_password, "newpass2");
		// The change is sent through the action bar item, not a button.
		shadowOf(screen).clickMenuItem(R.id.action_change);

		// A successful change starts LoginActivity and removes the device account of the app's
		// account type.
		assertEquals(LoginActivity.class.getName(), waitStarted().getComponent().getClassName());
		assertEquals(0, AccountManager.get(context).getAccountsByType("com.rensaza.taskplus.account").length);
		assertTrue(screen.isFinishing());
		// The new password must then work against the server directly.
		assertEquals("liuyang@example.com", TestSupport.login("liuyang@example.com", "newpass2").getEmail());
	}

	@Test
	public void phoneAndEmailAreChangedWithTheCodeTheServerSends() throws Exception {
		signUpAndLogIn("赵敏", "zhaomin@example.com", "secret1");
		ProfileDetailActivity detail = Robolectric.buildActivity(ProfileDetailActivity.class).setup().get();

		detail.findViewById(R.id.profile_phone_area).performClick();
		// nextStarted returns the ChangePhoneNumberActivity intent that the row's click started,
		// and confirmChange carries it through the code step.
		confirmChange(nextStarted(), "13912345678");
		assertTrue(waitUntil(() -> text(detail, R.id.profile_phone_text).equals("13912345678")));

		detail.findViewById(R.id.profile_email_area).performClick();
		confirmChange(nextStarted(), "zhaomin@mail-box.example");
		assertTrue(waitUntil(() -> text(detail, R.id.profile_email_text).equals("zhaomin@mail-box.example")));

		Account server = HttpUtil.syncProfile(context).Data;
		Account local = DataHelper.get(context).getAccount();
		assertEquals("13912345678", server.getPhone());
		assertEquals("13912345678", local.getPhone());
		assertEquals("zhaomin@mail-box.example", server.getEmail());
		assertEquals("zhaomin@mail-box.example", local.getEmail());
	}

	@Test
	public void settingsWriteThePrefsAndScheduleTheDailyReminders() throws Exception {
		signUpAndLogIn("孙丽", "sunli@example.com", "secret1");
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The settings screen persists everything in the "Setting" preferences file.
		android.content.SharedPreferences prefs = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);

		screen.findViewById(R.id.setting_bell_ll).performClick();
		IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/12");
		// The device's media store has that ringtone, so a player can open it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), prefs.getString("setalertringtoneurl", null));
		// Both the URI and the label shown on screen are stored.
		assertEquals(text(screen, R.id.setting_bell_text), prefs.getString("setalertringtone", null));
		// The default picked again: the alarms and the label on the next opening go back to it.
		screen.findViewById(R.id.setting_bell_ll).performClick();
		picker = shadowOf(screen).getNextStartedActivityForResult();
		// Picking the system default ringtone removes the stored URI. A freshly built
		// SettingActivity then falls back to the default label.
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(
				RingtoneManager.EXTRA_RINGTONE_PICKED_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)));
		assertNull(prefs.getString("setalertringtoneurl", null));
		assertEquals(context.getString(R.string.setting_normallinshen),
				text(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.id.setting_bell_text));

		screen.findViewById(R.id.setting_vibration_ll).performClick();
		// One click turns vibration off. The default of true means a missing key would fail this
		// check.
		assertFalse(prefs.getBoolean("setalertshake", true));

		screen.findViewById(R.id.setting_alarm_ll).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		// The chosen item's index is stored as a string, here "4", and the label setting_time4 is
		// shown.
		assertEquals("4", prefs.getString("setmeetingalarm", null));
		assertEquals(context.getString(R.string.setting_time4), text(screen, R.id.setting_alarm_text));

		pickTime(screen, R.id.setting_plan_ll, 7, 5, DialogInterface.BUTTON_POSITIVE);
		// Hours and minutes are zero-padded: 7 and 5 become "07:05".
		assertEquals("07:05", prefs.getString("setplanText", null));
		assertEquals("07:05", text(screen, R.id.setting_plan_text));
		pickTime(screen, R.id.setting_summary_ll, 21, 30, DialogInterface.BUTTON_POSITIVE);
		assertEquals("21:30", prefs.getString("setsummaryText", null));
		// The morning reminder is the alarm with request code -255 and the evening one uses -254.
		// Both repeat daily and fire at the hour that was picked.
		ScheduledAlarm morning = dailyAlarm(-255);
		ScheduledAlarm evening = dailyAlarm(-254);
		assertEquals(AlarmManager.INTERVAL_DAY, morning.interval);
		assertEquals(7, hourOf(morning.triggerAtTime));
		assertEquals(21, hourOf(evening.triggerAtTime));

		// The neutral button deletes a reminder: the stored text and the label become String_wu,
		// and its alarm is gone.
		pickTime(screen, R.id.setting_plan_ll, 7, 5, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(context.getString(R.string.String_wu), prefs.getString("setplanText", null));
		assertEquals(context.getString(R.string.String_wu), text(screen, R.id.setting_plan_text));
		assertNull(dailyAlarm(-255));
		pickTime(screen, R.id.setting_summary_ll, 21, 30, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(context.getString(R.string.String_wu), prefs.getString("setsummaryText", null));
		assertNull(dailyAlarm(-254));
	}

	@Test
	public void loggingOutFromSettingsAndFromMeLeavesNoAccountNoAlarmsNoToken() throws Exception {
		signUpAndLogIn("周强", "zhouqiang@example.com", "secret1");
		// A task alarm is set before logging out so that assertLoggedOut can check the logout
		// removed it.
		Task task = taskWithReminder();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.setting_out_ll).performClick();
		// Logging out asks for confirmation, and the positive button goes ahead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertLoggedOut(settings, task);

		TestSupport.login("zhouqiang@example.com", "secret1");
		// One started intent is taken from the queue so that assertLoggedOut's waitStarted reads
		// the one this logout starts.
		nextStarted();
		task = taskWithReminder();
		NewProfileActivity me = Robolectric.buildActivity(NewProfileActivity.class).setup().get();
		// NewProfileActivity's startup work is allowed to finish before the logout begins.
		TestSupport.finishWork();
		me.findViewById(R.id.profile_new_out).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertLoggedOut(me, task);
	}

	@Test
	public void aboutShowsTheVersionReportsLatestAndItsRowsStartTheirIntents() throws Exception {
		AboutTaskPlusActivity about = Robolectric.buildActivity(AboutTaskPlusActivity.class).setup().get();
		// The label is the version prefix followed by "1.0".
		assertEquals(context.getString(R.string.AboutTask_code) + "1.0", text(about, R.id.Version_textView));
		assertTrue(waitUntil(() -> text(about, R.id.update_text).equals(context.getString(R.string.taskreceived_updatenew))));
		((TextView) about.findViewById(R.id.update_text)).setText("");
		about.findViewById(R.id.update_bt).performClick();
		assertTrue(waitUntil(() -> text(about, R.id.update_text).equals(context.getString(R.string.taskreceived_updatenew))));

		assertOpens(about, R.id.service_about, CompanyServiceActivity.class);
		assertOpens(about, R.id.agreement_about, SignupActivity2.class);
		about.findViewById(R.id.call).performClick();
		assertEquals(Intent.ACTION_CALL, nextStarted().getAction());

		CompanyServiceActivity service = Robolectric.buildActivity(CompanyServiceActivity.class).setup().get();
		service.findViewById(R.id.phone).performClick();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + context.getString(R.string.CompanyServiceActivity_phone3), call.getDataString());
		service.findViewById(R.id.email).performClick();
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		service.findViewById(R.id.url).performClick();
		Intent web = nextStarted();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://" + context.getString(R.string.CompanyServiceActivity_wang2), web.getDataString());
	}

	@Test
	public void performanceLoadsTheServersPageForTheAccount() throws Exception {
		Account me = signUpAndLogIn("吴昊", "wuhao@example.com", "secret1");
		Intent intent = new Intent(context, TaskCompletedActivity2.class).putExtra("accountid", "" + me.getAccountId());
		TaskCompletedActivity2 page = Robolectric.buildActivity(TaskCompletedActivity2.class, intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.task_completed_webview);
		// The performance page is the server's URI followed by the account id.
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(HttpUtil.GET_PERFORMANCE_URI + me.getAccountId(), url);
		// Fetching the same URL straight from the server confirms that the page belongs to this
		// account.
		assertTrue(fetch(url).contains("吴昊"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.pull_to_refresh_progress_ll).getVisibility());
		// performSuccessfulPageLoadClientCallbacks fires the WebViewClient's page callbacks. The
		// refresh must reload the same URL and hide the progress bar again.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		shadowOf(page).clickMenuItem(R.id.action_profile_refresh);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(waitUntil(() -> page.findViewById(R.id.pull_to_refresh_progress_ll).getVisibility() == View.GONE));
	}

	// ---------------------------------------------------------------- faults on these paths

	@Test
	public void aWrongOldPasswordShowsItsMessageAndKeepsTheAccount() throws Exception {
		signUpAndLogIn("郑凯", "zhengkai@example.com", "secret1");
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(screen, R.id.old_password, "wrongpw");
		type(screen, R.id.new_password, "newpass2");
		type(screen, R.id.verify_new_password, "newpass2");
		shadowOf(screen).clickMenuItem(R.id.action_change);
		// A wrong old password shows ChangePassword_nook. The device account stays and the old
		// password still logs in.
		assertTrue(waitUntil(() -> toastSays(R.string.ChangePassword_nook)));
		assertEquals(1, AccountManager.get(context).getAccountsByType("com.rensaza.taskplus.account").length);
		assertEquals("zhengkai@example.com", TestSupport.login("zhengkai@example.com", "secret1").getEmail());
	}

	@Test
	public void forgotPasswordOnTheChangeScreenSendsTheMail() throws Exception {
		signUpAndLogIn("钱程", "qiancheng@example.com", "secret1");
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		screen.findViewById(R.id.change_password_forget_text).performClick();
		// The reset mail is sent only after the dialog is confirmed. Once the toast shows, the
		// latest dialog, the progress, must be closed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> toastSays(R.string.ChangePasswordc_goemail)));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertFalse(progress.isShowing());
	}

	@Test
	public void aPhoneAlreadyUsedByAnotherAccountShowsItsMessage() throws Exception {
		signUpAndLogIn("冯雪", "fengxue@example.com", "secret1");
		ProfileDetailActivity detail = Robolectric.buildActivity(ProfileDetailActivity.class).setup().get();
		detail.findViewById(R.id.profile_phone_area).performClick();
		confirmChange(nextStarted(), "13700001111");
		// The first account claims the number and is logged out locally, so a second account can
		// sign up and try the same number.
		logOutLocally();

		signUpAndLogIn("褚然", "churan@example.com", "secret1");
		ProfileDetailActivity other = Robolectric.buildActivity(ProfileDetailActivity.class).setup().get();
		other.findViewById(R.id.profile_phone_area).performClick();
		ChangePhoneNumberActivity change = Robolectric.buildActivity(ChangePhoneNumberActivity.class, nextStarted()).setup().get();
		type(change, R.id.change_context_edittext, "13700001111");
		change.findViewById(R.id.change_button).performClick();
		// The server refuses the taken number with ContactPhone_phone, and no confirmation screen
		// is started.
		assertTrue(waitUntil(() -> toastSays(R.string.ContactPhone_phone)));
		assertEquals(null, nextStarted());
	}

	@Test
	public void aPhoneChangeConfirmedWithNoAccountStoredClosesBothScreens() throws Exception {
		signUpAndLogIn("沈飞", "shenfei@example.com", "secret1");
		ProfileDetailActivity detail = Robolectric.buildActivity(ProfileDetailActivity.class).setup().get();
		detail.findViewById(R.id.profile_phone_area).performClick();
		ChangePhoneNumberActivity change = Robolectric.buildActivity(ChangePhoneNumberActivity.class, nextStarted()).setup().get();
		type(change, R.id.change_context_edittext, "13600003333");
		change.findViewById(R.id.change_button).performClick();
		ChangeAffirmActivity affirm = Robolectric.buildActivity(ChangeAffirmActivity.class, waitStarted(ChangeAffirmActivity.class)).setup().get();
		// The stored account is removed after the code is requested and before it is confirmed.
		// Both screens must still close and the profile must still show the new number.
		logOutLocally();
		type(affirm, R.id.change_affirm_edittext, codeSentTo("13600003333"));
		affirm.findViewById(R.id.change_affirm_button).performClick();
		assertTrue(waitUntil(() -> affirm.isFinishing() && change.isFinishing()));
		assertEquals("13600003333", text(detail, R.id.profile_phone_text));
	}

	@Test
	public void theSignupPhoneCodeIsSentAgainAndConfirmedWithNoAccountStored() throws Exception {
		signUpAndLogIn("蒋琳", "jianglin@example.com", "secret1");
		// The SIGNUP_PHONE extra starts the screen in its sign-up mode, which here runs without
		// the profile screen.
		ChangePhoneNumberActivity change = Robolectric.buildActivity(ChangePhoneNumberActivity.class,
				new Intent(context, ChangePhoneNumberActivity.class).putExtra("SIGNUP_PHONE", "SignupPhone")).setup().get();
		type(change, R.id.change_context_edittext, "13800002222");
		change.findViewById(R.id.change_button).performClick();
		ChangeAffirmActivity affirm = Robolectric.buildActivity(ChangeAffirmActivity.class, waitStarted(ChangeAffirmActivity.class)).setup().get();

		// Once the countdown has run out, resend asks for a new code and its progress closes.
		endCountdown(affirm);
		affirm.findViewById(R.id.change_affirm_sent_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(waitUntil(() -> !progress.isShowing()));
		synchronized (console) {
			// Splitting on the phrase gives one more piece than there are occurrences. Three
			// pieces means two codes were printed: the first request plus the resend.
			assertEquals(3, new String(console.toByteArray(), StandardCharsets.UTF_8).split("code for 13800002222").length);
		}

		logOutLocally();
		// codeSentTo takes the last code printed, which is the resent one.
		type(affirm, R.id.change_affirm_edittext, codeSentTo("13800002222"));
		affirm.findViewById(R.id.change_affirm_button).performClick();
		assertTrue(waitUntil(() -> affirm.isFinishing() && change.isFinishing()));
	}

	@Test
	public void theEveningReminderCanBeSetAgainAfterItWasDeleted() throws Exception {
		signUpAndLogIn("卫东", "weidong@example.com", "secret1");
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Deleting first checks that a reminder cleared with the neutral button can be set again
		// with a new time.
		pickTime(screen, R.id.setting_summary_ll, 20, 0, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(context.getString(R.string.String_wu), text(screen, R.id.setting_summary_text));
		pickTime(screen, R.id.setting_summary_ll, 22, 15, DialogInterface.BUTTON_POSITIVE);
		assertEquals("22:15", context.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("setsummaryText", null));
		assertEquals(22, hourOf(dailyAlarm(-254).triggerAtTime));
	}

	@Test
	public void dateAndTimeOpensAndSwitchesBetweenItsPickers() {
		DateAndTimeActivity screen = Robolectric.buildActivity(DateAndTimeActivity.class).setup().get();
		View date = screen.findViewById(R.id.datePicker1);
		View time = screen.findViewById(R.id.timePicker1);
		// Only one picker shows at a time, and each label switches to its own picker.
		assertEquals(View.GONE, time.getVisibility());
		screen.findViewById(R.id.time_text).performClick();
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(View.GONE, date.getVisibility());
		screen.findViewById(R.id.date_text).performClick();
		assertEquals(View.VISIBLE, date.getVisibility());
		assertEquals(View.GONE, time.getVisibility());
	}

	// ---------------------------------------------------------------- steps

	/** On ChangePhoneNumberActivity (started with intent): enters the new value, then the code the server printed. */
	private void confirmChange(Intent intent, String value) throws Exception {
		// The activity is built from the intent the profile row started, so whatever extras that
		// intent carries reach the screen.
		ChangePhoneNumberActivity change = Robolectric.buildActivity(ChangePhoneNumberActivity.class, intent).setup().get();
		type(change, R.id.change_context_edittext, value);
		change.findViewById(R.id.change_button).performClick();
		// The submit starts the confirmation screen asynchronously; waitStarted waits for that
		// start.
		Intent next = waitStarted();
		assertEquals(ChangeAffirmActivity.class.getName(), next.getComponent().getClassName());
		ChangeAffirmActivity affirm = Robolectric.buildActivity(ChangeAffirmActivity.class, next).setup().get();
		type(affirm, R.id.change_affirm_edittext, codeSentTo(value));
		affirm.findViewById(R.id.change_affirm_button).performClick();
		// A confirmed code finishes the confirmation screen and also the screen that started it.
		assertTrue(waitUntil(() -> affirm.isFinishing() && change.isFinishing()));
	}

	/** Runs ChangeAffirmActivity's resend countdown out at once: its thread ends, then its last tick. */
	private static void endCountdown(ChangeAffirmActivity affirm) throws Exception {
		// The countdown thread is found the same way as in tearDown. join waits up to 5 s, so the
		// thread has stopped before the final tick is posted.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().startsWith(ChangeAffirmActivity.class.getName())) {
					thread.interrupt();
					thread.join(5000);
					break;
				}
			}
		}
		// The activity's private handler is reached by reflection. The posted message matches the
		// one the countdown sends when it runs out, and idle runs the main looper so it is handled
		// before the test continues.
		Field handler = ChangeAffirmActivity.class.getDeclaredField("handler");
		handler.setAccessible(true);
		((Handler) handler.get(affirm)).sendEmptyMessage(3);
		idle();
	}

	/** The last verification code the server printed for that phone or e-mail. */
	private String codeSentTo(String value) {
		String text;
		synchronized (console) {
			text = new String(console.toByteArray(), StandardCharsets.UTF_8);
		}
		// The pattern is the quoted value, then the fewest non-digits possible, then a run of 4 to
		// 8 digits. For a line such as "code for 13800002222 is 123456" the group is 123456.
		Matcher m = Pattern.compile(Pattern.quote(value) + "\\D*?(\\d{4,8})").matcher(text);
		String code = null;
		// Every match is visited and only the last one is kept, so a resent code replaces the
		// earlier one.
		while (m.find()) {
			code = m.group(1);
		}
		// The assertion fails if no code was printed for that value.
		assertNotNull("no code for " + value + " on the server's console", code);
		return code;
	}

	/** Opens a profile row's dialog, types the value and presses OK. */
	private void edit(Activity screen, int row, String value) {
		screen.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's EditText is found by a depth-first search of its decor view, and the first
		// one found is used.
		findEditText(dialog.getWindow().getDecorView()).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The OK press starts the save; finishWork waits for it before the next edit.
		TestSupport.finishWork();
	}

	/** Opens a reminder's time picker, sets the time and presses the button. */
	private void pickTime(Activity screen, int row, int hour, int minute, int button) {
		screen.findViewById(row).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The time is set on the dialog before the button is pressed; idle then runs whatever the
		// press posted to the main looper.
		dialog.updateTime(hour, minute);
		dialog.getButton(button).performClick();
		idle();
	}

	private ScheduledAlarm dailyAlarm(int id) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// Alarms are told apart by their PendingIntent request code. A match must carry the
			// SetAlarm action, and null means no such alarm is scheduled.
			if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == id) {
				assertEquals("com.rensaza.taskplus.action.SetAlarm", shadowOf(alarm.operation).getSavedIntent().getAction());
				return alarm;
			}
		}
		return null;
	}

	private static int hourOf(long time) {
		// The hour is read in the default time zone, so a trigger time set at local 07:05 gives 7.
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(java.util.Calendar.HOUR_OF_DAY);
	}

	/** A local task of the account with a reminder in an hour, its alarm set through AlarmUtil. */
	private Task taskWithReminder() throws Exception {
		int me = DataHelper.get(context).getAccount().getAccountId();
		Task task = new Task();
		// The id is 900 plus nanoTime modulo 50, so it always lies within 49 of 900.
		task.TaskId = 900 + (int) (System.nanoTime() % 50);
		task.RowId = UUID.randomUUID();
		task.Body = "周例会";
		task.ExecutorId = me;
		DataHelper.get(context).getTaskDao().createOrUpdate(task);
		Actor actor = new Actor();
		// The actor row uses the task's id as its own id and reminds the account one hour from
		// now, so the alarm lies in the future.
		actor.Id = task.TaskId;
		actor.TaskId = task.TaskId;
		actor.ActorId = me;
		actor.RemindMode = 0;
		actor.RemindTime = new Date(System.currentTimeMillis() + 3600000L);
		DataHelper.get(context).getActorDao().createOrUpdate(actor);
		// AlarmUtil was reset in setUp, so the alarm is set through this test's context, and
		// hasTaskAlarm can find it.
		AlarmUtil.getInstance(context).addTaskAlarm(task);
		assertTrue(hasTaskAlarm(task));
		return task;
	}

	private boolean hasTaskAlarm(Task task) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// A task's alarm is matched by the hash code of its RowId used as the request code.
			if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == task.RowId.hashCode()) {
				return true;
			}
		}
		return false;
	}

	private void assertLoggedOut(Activity screen, Task task) throws Exception {
		// Logout must start LoginActivity, cancel the task alarm, finish the screen and remove the
		// device account.
		assertEquals(LoginActivity.class.getName(), waitStarted().getComponent().getClassName());
		assertTrue(waitUntil(() -> !hasTaskAlarm(task)));
		assertTrue(screen.isFinishing());
		assertEquals(0, AccountManager.get(context).getAccountsByType("com.rensaza.taskplus.account").length);
		// The access token is replaced by the String_wu text, not removed.
		assertEquals(context.getString(R.string.String_wu), context.getSharedPreferences("AccessToken", Context.MODE_PRIVATE).getString("accesstoken", null));
		// A newly opened home screen then has to send the user to StartLoginActivity.
		Robolectric.buildActivity(HomePageActivity.class).setup();
		assertEquals(StartLoginActivity.class.getName(), waitStarted().getComponent().getClassName());
	}

	/**
	 * Returns the first EditText found depth-first, or null if the tree has none.
	 */
	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void writeImage(File file, int size, int color, Bitmap.CompressFormat format) throws Exception {
		// Parent folders are created first, because the crop output path may point to a folder
		// that does not exist yet.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The image is a square filled with one color. Quality 95 affects only JPEG, since PNG
			// is lossless.
			bitmap.compress(format, 95, out);
		}
	}

	private static Bitmap shownBitmap(Activity screen, int id) {
		// The cast assumes the image view holds a BitmapDrawable, which is what the avatar screens
		// set.
		return ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap();
	}

	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The whole body is read and decoded as UTF-8, so the Chinese name in the page can be
			// matched.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
