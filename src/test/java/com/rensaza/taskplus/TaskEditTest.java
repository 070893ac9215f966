/*
 * Tests task creation and processing end to end against the server. Each test signs up a fresh
 * account and drives TaskCreateActivity, TaskSubCreateActivity or TaskProcessActivity through
 * clicks, pickers and menu items. It then checks the task as the server returns it and as it is
 * stored locally. Screens that ask for a result are served by answer(), which builds the requested
 * activity from the captured intent, lets the test act on it and feeds its result back to the
 * caller. Team tests first build a two-member team by switching accounts, so who is logged in
 * changes during setup and is restored at its end.
 */
package com.rensaza.taskplus;

import static com.rensaza.taskplus.TestSupport.finishWork;
import static com.rensaza.taskplus.TestSupport.idle;
import static com.rensaza.taskplus.TestSupport.nextStarted;
import static com.rensaza.taskplus.TestSupport.rows;
import static com.rensaza.taskplus.TestSupport.setStatic;
import static com.rensaza.taskplus.TestSupport.signUpAndLogIn;
import static com.rensaza.taskplus.TestSupport.switchTo;
import static com.rensaza.taskplus.TestSupport.text;
import static com.rensaza.taskplus.TestSupport.type;
import static com.rensaza.taskplus.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rensaza.taskplus.activity.CalendarsActivity;
import com.rensaza.taskplus.activity.CalendarsNewActivity;
import com.rensaza.taskplus.activity.TaskCreateActivity;
import com.rensaza.taskplus.activity.TaskCreateTeamListActivity;
import com.rensaza.taskplus.activity.TaskProcessActivity;
import com.rensaza.taskplus.activity.TaskProcessDynamicActivity;
import com.rensaza.taskplus.activity.TaskReceivedProcessingActivity;
import com.rensaza.taskplus.activity.TaskSubCreateActivity;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.Actor;
import com.rensaza.taskplus.model.FileInfo;
import com.rensaza.taskplus.model.RemindRule;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.util.AlarmUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Create and process a task: TaskCreateActivity, TaskSubCreateActivity, TaskProcessActivity and their pickers. */
@RunWith(RobolectricTestRunner.class)
public class TaskEditTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private Account me;
	/**
	 * Kept so the team setup can log back in as the test's own account after acting as the member.
	 */
	private String myEmail;

	/** The work that the screens still have under way ends within the test that started it. */
	@After
	public void letTheWorkEnd() {
		TestSupport.finishWork();
	}

	@Before
	public void logIn() throws Exception {
		// AlarmUtil keeps the first Context it is given; each test has a new application
		setStatic(AlarmUtil.class, "mAlarmUtil", null);
		// Unique per test, so every run signs up a new account.
		myEmail = "t" + System.nanoTime() + "@mail.example";
		me = signUpAndLogIn("张三", myEmail, "secret1");
	}

	// ------------------------------------------------------------------ steps

	private ActivityController<TaskCreateActivity> createScreen;

	/**
	 * Keeps the controller in createScreen, so a test can pause and resume the create screen as a
	 * user returning to it would.
	 */
	private TaskCreateActivity openCreate() {
		Intent intent = new Intent(context, TaskCreateActivity.class);
		createScreen = Robolectric.buildActivity(TaskCreateActivity.class, intent).setup();
		return createScreen.get();
	}

	/** Starts the activity the screen asked a result of, lets the test act on it, and hands its result back. */
	private <T extends Activity> T answer(Activity from, Class<T> type, java.util.function.Consumer<T> act) {
		// The caller's last request for a result; the assertion fails if it asked for another
		// activity.
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), request.intent.getComponent().getClassName());
		T child = Robolectric.buildActivity(type, request.intent).setup().get();
		act.accept(child);
		// The child's result code and intent reach the caller's onActivityResult as if the child
		// had finished.
		shadowOf(from).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		return child;
	}

	/** Taps a day in the calendar's shown month grid (the day must be in the grid). */
	private static void tapDay(CalendarsActivity calendar, Date day) {
		// The flipper under id 55 holds the shown month's grid as its current view.
		GridView grid = (GridView) ((ViewFlipper) calendar.findViewById(55)).getCurrentView();
		// Cells appear only once the grid's adapter has laid them out.
		assertTrue(waitUntil(() -> grid.getChildCount() > 0));
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			// Each cell carries its Date as tag; sameDay matches on year and day of year, ignoring
			// the time.
			if (sameDay((Date) cell.getTag(), day)) {
				float x = cell.getLeft() + cell.getWidth() / 2f;
				float y = cell.getTop() + cell.getHeight() / 2f;
				long now = SystemClock.uptimeMillis();
				// A down and then an up at the cell's centre, 50 ms apart, make a tap that the
				// grid turns into an item click.
				grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
				return;
			}
		}
		throw new AssertionError("day not in the grid: " + day);
	}

	private static boolean sameDay(Date a, Date b) {
		Calendar x = Calendar.getInstance();
		x.setTime(a);
		Calendar y = Calendar.getInstance();
		y.setTime(b);
		return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
	}

	private static Date daysFromNow(int days, int hour, int minute) {
		// daysFromNow(2, 21, 0) is the day after tomorrow at 21:00:00.000; the zeroed seconds and
		// milliseconds let it equal the dates the screens store.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** Picks row `position` of the latest list dialog (AlertDialog with an adapter, or a view holding listCity). */
	private static void pickInLatestDialog(int position) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Alert dialogs built from a list expose it through getListView; the other dialogs hold
		// theirs under listCity.
		ListView list = dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null
				? ((AlertDialog) dialog).getListView() : (ListView) dialog.findViewById(R.id.listCity);
		// A fresh row view stands in for the tapped one, and position is passed as the id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static Task onServer(int taskId) {
		// Reads the task back from the server by TaskId.
		return HttpUtil.getSentAndDaily(taskId, RuntimeEnvironment.getApplication());
	}

	private static Task find(List<Task> tasks, String body) {
		// A null list counts as not found.
		if (tasks != null) {
			for (Task t : tasks) {
				if (body.equals(t.Body)) {
					return t;
				}
			}
		}
		return null;
	}

	private Actor actorOf(Task task, int accountId) {
		for (Actor a : task.Actors) {
			if (a.ActorId == accountId) {
				return a;
			}
		}
		return null;
	}

	/** Saves the create screen and waits until it has closed. */
	private void save(TaskCreateActivity create) throws Exception {
		// Saving runs in the background and the screen finishes only after it, so finishing is the
		// sign that the save is done.
		shadowOf(create).clickMenuItem(R.id.action_task_save);
		assertTrue("task saved", waitUntil(create::isFinishing));
	}

	private Task localTask(String body) throws Exception {
		return DataHelper.get(context).getTaskDao().queryBuilder().where().eq("Body", body).queryForFirst();
	}

	/** A team of mine with a second member who accepted the invitation; I am logged in again afterwards. */
	private int teamWithMember(String teamName, String memberName) throws Exception {
		String email = "m" + System.nanoTime() + "@mail.example";
		memberId = signUpAndLogIn(memberName, email, "secret2").getAccountId();
		me = switchTo(myEmail, "secret1");
		int teamId = HttpUtil.CreateTeam(context, teamName, "desc").Data.TeamId;
		assertEquals(0, HttpUtil.addMemberRequest(teamId, memberId, context).Code);
		switchTo(email, "secret2");
		int applyId = HttpUtil.getTeamMessge(context).get(0).ApplyId;
		assertEquals(0, HttpUtil.AcceptTeam(applyId, context).Code);
		me = switchTo(myEmail, "secret1");
		return teamId;
	}

	/**
	 * Set by teamWithMember to the member's account id, which the tests expect as the executor.
	 */
	private int memberId;

	/** Picks the team in the team picker the screen opened, the way a user does, and saves. */
	private void pickTeam(Activity from, String teamName) {
		// Waits for at least two rows: row 0 is the section marker with its team part hidden, and
		// row 1 is the first team, which must be the named one.
		answer(from, TaskCreateTeamListActivity.class, picker -> {
			ListView teams = (ListView) picker.findViewById(R.id.team_list);
			assertTrue("teams listed", waitUntil(() -> teams.getAdapter().getCount() >= 2));
			// the first row is the "my teams" section marker, not a team
			View marker = teams.getAdapter().getView(0, null, teams);
			assertEquals(View.GONE, marker.findViewById(R.id.team_ll).getVisibility());
			assertEquals(context.getString(R.string.contactCreate_myteam),
					((TextView) marker.findViewById(R.id.team_flag_text)).getText().toString());
			View row = teams.getAdapter().getView(1, null, teams);
			assertEquals(teamName, ((TextView) row.findViewById(R.id.team_name_text)).getText().toString());
			teams.performItemClick(row, 1, 1);
			// The picker's save item returns the picked team to the screen that opened it.
			shadowOf(picker).clickMenuItem(R.id.action_task_save);
		});
	}

	/** Picks the member named so in the executor dialog that the row opens, and confirms. */
	private void pickExecutor(Activity screen, int rowId, String name) {
		// Scans every row of the member list for the name, so with equal names the last row wins;
		// if none matches, the test fails.
		screen.findViewById(rowId).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.task_create_actor_list);
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.list_actor_create_fullname)).getText().toString())) {
				position = i;
			}
		}
		assertTrue(name + " offered", position >= 0);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// The add button confirms the picked member.
		dialog.findViewById(R.id.add_person_textview).performClick();
	}

	private int localMembers(int teamId) throws Exception {
		// Counts the team's members stored locally; the team tests wait for 2, me and the member.
		return (int) DataHelper.get(context).getTeamMemberDao().queryBuilder().where().eq("TeamId", teamId).countOf();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void createFromThePlusWithEndDateAndPriorityListsUnderItsDayTab() throws Exception {
		// the task list as a freshly started app has it (its tab state is static)
		setStatic(TaskReceivedProcessingActivity.class, "isDay", 0);
		setStatic(TaskReceivedProcessingActivity.class, "dayFetchModes", new int[] { 3, 3, 3, 3, 3, 3, 3 });
		Activity main = Robolectric.buildActivity(TaskReceivedProcessingActivity.class).setup().get();
		main.findViewById(R.id.task_processing_add).performClick();
		Intent plus = shadowOf(main).getNextStartedActivity();
		assertEquals(TaskCreateActivity.class.getName(), plus.getComponent().getClassName());
		// The plus button passes the list's isDay value, 0, on to the create screen; -2 as the
		// default makes a missing extra fail.
		assertEquals(0, plus.getIntExtra("isDay", -2));
		createScreen = Robolectric.buildActivity(TaskCreateActivity.class, plus).setup();
		TaskCreateActivity create = createScreen.get();

		// an empty body is refused
		shadowOf(create).clickMenuItem(R.id.action_task_save);
		assertEquals(context.getString(R.string.process_nobody), ShadowToast.getTextOfLatestToast());
		// A refused save leaves the screen open.
		assertFalse(create.isFinishing());

		type(create, R.id.task_edit_body, "买牛奶");
		Date day = daysFromNow(2, 21, 0);
		create.findViewById(R.id.task_edit_endtime).performClick();
		answer(create, CalendarsActivity.class, calendar -> {
			tapDay(calendar, day);
			calendar.findViewById(R.id.calendars_ok).performClick();
		});
		create.findViewById(R.id.task_create_significance).performClick();
		// Row 2 of the priority list gives Priority 2 on the server and its label on the row.
		pickInLatestDialog(2);
		assertEquals("非常重要", ((TextView) create.findViewById(R.id.task_create_significance)).getText().toString());
		save(create);

		// Looked up by body, since the server's list holds other tasks too.
		Task saved = find(HttpUtil.getNoFinishTeam(context, 0, 0, 2), "买牛奶");
		assertNotNull("on the server, in the day-after-tomorrow window", saved);
		// The tapped day comes back as 21:00 of that day, the value daysFromNow(2, 21, 0) gives.
		assertEquals(day, saved.EndTime);
		assertEquals(2, saved.Priority);
		assertEquals(me.getAccountId(), saved.ExecutorId.intValue());

		ListView list = (ListView) main.findViewById(R.id.task_processing_list);
		// Rows are polled, because the list fills in the background after the tab is clicked.
		main.findViewById(R.id.processing_time4).performClick();
		assertTrue("listed under the day-after-tomorrow tab", waitUntil(() -> rows(list).contains("买牛奶")));
	}

	/**
	 * A reminder made weekly in CalendarsNewActivity: the create screen shows its loop text, and
	 * the server keeps RemindMode 2 and a rule of frequency 1 with days 1 to 5 on my actor. An
	 * alarm for the stored RowId is armed in the future.
	 */
	@Test
	public void createWithAWeeklyReminderCarriesTheRuleAndSchedulesTheAlarm() throws Exception {
		TaskCreateActivity create = openCreate();
		type(create, R.id.task_edit_body, "周会");
		create.findViewById(R.id.task_create_alarmtime).performClick();
		answer(create, CalendarsNewActivity.class, editor -> {
			editor.findViewById(R.id.calendarsnew_type_ll).performClick();
			pickInLatestDialog(2);
			// After the weekly type (list row 2), clicking this view yields days 1 to 5 in the
			// saved rule.
			editor.findViewById(R.id.calendar_MONDAY_9).performClick();
			shadowOf(editor).clickMenuItem(R.id.action_task_save);
		});
		assertEquals("每1周", ((TextView) create.findViewById(R.id.task_create_loop)).getText().toString());
		save(create);

		Task local = localTask("周会");
		Actor mine = actorOf(onServer(local.TaskId), me.getAccountId());
		assertEquals(2, mine.RemindMode.intValue());
		RemindRule rule = HttpUtil.gson.fromJson(mine.RemindRule, RemindRule.class);
		assertEquals(1, rule.Frequency.intValue());
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), rule.Days);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			// Alarms are matched by the task_id extra, which holds the stored task's RowId as a
			// string.
			if ((local.RowId + "").equals(shadowOf(a.operation).getSavedIntent().getStringExtra("task_id"))) {
				alarm = a;
			}
		}
		assertNotNull("alarm scheduled", alarm);
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
	}

	/**
	 * The date is picked two days ahead, then the time 10:30, then the date moved to three days
	 * ahead; the row must show the later date with the time kept.
	 */
	@Test
	public void aOnceReminderKeepsThePickedDateAndTimeWhicheverIsPickedAfterTheOther() throws Exception {
		TaskCreateActivity create = openCreate();
		Date when = daysFromNow(3, 10, 30);
		Calendar c = Calendar.getInstance();
		c.setTime(when);
		Calendar before = Calendar.getInstance();
		before.setTime(daysFromNow(2, 10, 30));
		create.findViewById(R.id.task_create_alarmtime).performClick();
		answer(create, CalendarsNewActivity.class, editor -> {
			editor.findViewById(R.id.calendarsnew_date_ll).performClick();
			DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
			date.updateDate(before.get(Calendar.YEAR), before.get(Calendar.MONTH), before.get(Calendar.DAY_OF_MONTH));
			date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			editor.findViewById(R.id.calendarsnew_time_ll).performClick();
			TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
			time.updateTime(10, 30);
			time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// the day changed after the time: the time stays
			editor.findViewById(R.id.calendarsnew_date_ll).performClick();
			date = (DatePickerDialog) ShadowDialog.getLatestDialog();
			date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			shadowOf(editor).clickMenuItem(R.id.action_task_save);
		});
		// Formats the expected value in the row's own pattern: month and day, then 24-hour time.
		assertEquals(new java.text.SimpleDateFormat("M月d日 HH:mm").format(when),
				((TextView) create.findViewById(R.id.task_create_alarmtime_text)).getText().toString());
	}

	/**
	 * The task goes to the picked team with the member as executor, and the server lists actors
	 * for both the member and me.
	 */
	@Test
	public void createATeamTaskForAMemberOfThePickedTeam() throws Exception {
		int teamId = teamWithMember("研发部", "李四");
		TaskCreateActivity create = openCreate();
		type(create, R.id.task_edit_body, "写周报");
		create.findViewById(R.id.task_edit_person_button).performClick();
		pickTeam(create, "研发部");
		// The picked team is kept in the static selectedTeamId.
		assertEquals(teamId, TaskCreateActivity.selectedTeamId);
		assertEquals("研发部", ((TextView) create.findViewById(R.id.task_edit_person_button)).getText().toString());
		// Members load in the background; the executor dialog is opened only once both are stored.
		assertTrue("members loaded", waitUntil(() -> {
			try {
				return localMembers(teamId) == 2;
			} catch (Exception e) {
				return false;
			}
		}));
		pickExecutor(create, R.id.task_create_add_person_ll, "李四");
		save(create);

		Task saved = onServer(localTask("写周报").TaskId);
		assertEquals(teamId, saved.TeamId.intValue());
		assertEquals(memberId, saved.ExecutorId.intValue());
		assertNotNull(actorOf(saved, memberId));
		assertNotNull(actorOf(saved, me.getAccountId()));
	}

	@Test
	public void createWithAnAttachmentUploadsItAndTheTaskListsIt() throws Exception {
		File file = new File(context.getCacheDir(), "report.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("季度报告".getBytes("UTF-8"));
		}
		TaskCreateActivity create = openCreate();
		type(create, R.id.task_edit_body, "交报告");
		ListView files = (ListView) create.findViewById(R.id.task_list_body);
		// Row 0 of the file list is the add row; tapping it asks for a chooser, which is answered
		// here with the file's URI.
		files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
		ShadowActivity.IntentForResult chooser = shadowOf(create).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		shadowOf(create).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The file's row joins the add row.
		assertEquals(2, files.getAdapter().getCount());
		save(create);

		Task saved = onServer(localTask("交报告").TaskId);
		assertEquals(1, saved.Attachments.size());
		// An attachment's Text is the JSON of a FileInfo whose FileName is the uploaded file's
		// name.
		assertEquals("report.txt", HttpUtil.gson.fromJson(saved.Attachments.get(0).Text, FileInfo.class).FileName);

		Intent open = new Intent(context, TaskProcessActivity.class).putExtra("TaskId", saved.TaskId + "");
		TaskProcessActivity process = Robolectric.buildActivity(TaskProcessActivity.class, open).setup().get();
		ListView listed = (ListView) process.findViewById(R.id.task_process_list_body);
		// The task screen loads its files in the background: the file at row 0, then the add row.
		assertTrue(waitUntil(() -> listed.getAdapter().getCount() == 2));
		View row = listed.getAdapter().getView(0, null, listed);
		assertEquals("report.txt", ((TextView) row.findViewById(R.id.list_accessory_name_text)).getText().toString());
	}

	/**
	 * A name ending in a dot, with nothing after it, still shows in full in the file row.
	 */
	@Test
	public void anAttachmentWhoseNameEndsInADotIsListed() throws Exception {
		File file = new File(context.getCacheDir(), "notes.");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("会议记录".getBytes("UTF-8"));
		}
		TaskCreateActivity create = openCreate();
		ListView files = (ListView) create.findViewById(R.id.task_list_body);
		files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
		ShadowActivity.IntentForResult chooser = shadowOf(create).getNextStartedActivityForResult();
		shadowOf(create).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		View row = files.getAdapter().getView(0, null, files);
		assertEquals("notes.", ((TextView) row.findViewById(R.id.list_accessory_name_text)).getText().toString());
	}

	/** Opens the sub-task screen from row `position` of the list (the add row, or a sub-task's text). */
	private TaskSubCreateActivity openSub(ListView subs, int position, int viewId) {
		// A fresh row view stands in for the visible one; clicking its view must start
		// TaskSubCreateActivity, which is then built from that intent.
		View row = subs.getAdapter().getView(position, null, subs);
		row.findViewById(viewId).performClick();
		Intent started = nextStarted();
		assertEquals(TaskSubCreateActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(TaskSubCreateActivity.class, started).setup().get();
	}

	private void saveSub(TaskSubCreateActivity sub, String body) throws Exception {
		// Saving runs in the background, so the sub-task screen's finishing is waited for.
		type(sub, R.id.task_edit_body, body);
		shadowOf(sub).clickMenuItem(R.id.action_task_save);
		assertTrue(waitUntil(sub::isFinishing));
	}

	@Test
	public void createWithSubTasksMakesThemChildrenOfTheTask() throws Exception {
		TaskCreateActivity create = openCreate();
		type(create, R.id.task_edit_body, "装修");
		ListView subs = (ListView) create.findViewById(R.id.task_list_sub_body);
		saveSub(openSub(subs, 0, R.id.subtask_ll), "买瓷砖");
		// Paused and resumed, as on returning to the screen, before the list is read again; the
		// add row is then at index 1.
		createScreen.pause().resume();
		saveSub(openSub(subs, 1, R.id.subtask_ll), "请工人");
		createScreen.pause().resume();
		// Two sub-tasks and the add row.
		assertEquals(3, subs.getAdapter().getCount());
		save(create);

		Task parent = localTask("装修");
		Task tiles = onServer(localTask("买瓷砖").TaskId);
		Task workers = onServer(localTask("请工人").TaskId);
		// Sub-tasks saved with the parent come out as its children on the server.
		assertEquals(parent.TaskId, tiles.ParentId);
		assertEquals(parent.TaskId, workers.ParentId);

		// from the task's screen a sub-task is created on the server at once
		Intent open = new Intent(context, TaskProcessActivity.class).putExtra("RowId", parent.RowId + "");
		TaskProcessActivity process = Robolectric.buildActivity(TaskProcessActivity.class, open).setup().get();
		ListView listed = (ListView) process.findViewById(R.id.task_process_sub_list_body);
		// Opened by RowId, the task screen lists the two sub-tasks and the add row; a sub-task
		// added from there also gets the parent.
		assertTrue(waitUntil(() -> listed.getAdapter().getCount() == 3));
		saveSub(openSub(listed, 2, R.id.subtask_ll), "验收");
		assertEquals(parent.TaskId, onServer(localTask("验收").TaskId).ParentId);
	}

	/**
	 * Tapping a sub-task's text edits it: the body is prefilled, and saving replaces the row
	 * rather than adding one, leaving it and the add row.
	 */
	@Test
	public void anEditedSubTaskReplacesItsRow() throws Exception {
		TaskCreateActivity create = openCreate();
		ListView subs = (ListView) create.findViewById(R.id.task_list_sub_body);
		saveSub(openSub(subs, 0, R.id.subtask_ll), "买瓷砖");
		createScreen.pause().resume();
		TaskSubCreateActivity edit = openSub(subs, 0, R.id.list_sub_task_text);
		assertEquals("买瓷砖", ((EditText) edit.findViewById(R.id.task_edit_body)).getText().toString());
		saveSub(edit, "买地砖");
		createScreen.pause().resume();
		assertEquals(2, subs.getAdapter().getCount());
		assertEquals("买地砖", ((Task) subs.getAdapter().getItem(0)).Body);
	}

	/**
	 * Each change made on TaskProcessActivity is polled on the server in turn: priority, end date,
	 * body, team and executor. The screen is then reopened from the stored row and shows them all,
	 * and the log holds them. Completion and deletion reach both the server and the database.
	 */
	@Test
	public void processATaskChangesEachFieldOnTheServerAndDeletesIt() throws Exception {
		int teamId = teamWithMember("市场部", "王五");
		Task task = new Task();
		// The screen is reopened by this RowId later.
		task.RowId = java.util.UUID.randomUUID();
		task.Body = "准备材料";
		task.EndTime = daysFromNow(0, 21, 0);
		int taskId = HttpUtil.CreateTeamTask(context, task).Data.TaskId;

		// by TaskId: not stored here yet, so it comes from the server
		Intent byId = new Intent(context, TaskProcessActivity.class).putExtra("TaskId", taskId + "");
		TaskProcessActivity process = Robolectric.buildActivity(TaskProcessActivity.class, byId).setup().get();
		EditText body = (EditText) process.findViewById(R.id.task_detail_body);
		// The body arrives after the background fetch from the server.
		assertTrue(waitUntil(() -> "准备材料".equals(body.getText().toString())));

		process.findViewById(R.id.task_process_priority_ll).performClick();
		pickInLatestDialog(1);
		assertTrue(waitUntil(() -> onServer(taskId).Priority == 1));

		Date day = daysFromNow(3, 21, 0);
		process.findViewById(R.id.task_process_end_time).performClick();
		answer(process, CalendarsActivity.class, calendar -> {
			tapDay(calendar, day);
			calendar.findViewById(R.id.calendars_ok).performClick();
		});
		assertTrue(waitUntil(() -> day.equals(onServer(taskId).EndTime)));
		// With the end date three days ahead, the task is found with 3 as the last argument, as
		// the create test finds a two-day end date with 2.
		assertNotNull(find(HttpUtil.getNoFinishTeam(context, 0, 0, 3), "准备材料"));

		body.setText("准备会议材料");
		shadowOf(process).clickMenuItem(R.id.action_task_save);
		assertTrue(waitUntil(() -> "准备会议材料".equals(onServer(taskId).Body)));

		process.findViewById(R.id.task_process_actor_button).performClick();
		pickTeam(process, "市场部");
		assertTrue(waitUntil(() -> onServer(taskId).TeamId != null && onServer(taskId).TeamId == teamId));
		assertTrue(waitUntil(() -> {
			try {
				return localMembers(teamId) == 2;
			} catch (Exception e) {
				return false;
			}
		}));
		pickExecutor(process, R.id.task_process_actor_ll, "王五");
		// Once the member is picked, the executor on the server becomes the member.
		assertTrue(waitUntil(() -> onServer(taskId).ExecutorId == memberId));

		// by RowId: the stored row, which shows every change
		finishWork();
		// Pending work is ended first, so the stored row has every change before the screen is
		// rebuilt from it.
		Intent byRow = new Intent(context, TaskProcessActivity.class).putExtra("RowId", task.RowId + "");
		TaskProcessActivity again = Robolectric.buildActivity(TaskProcessActivity.class, byRow).setup().get();
		Task local = localTask("准备会议材料");
		assertEquals(1, local.Priority);
		assertEquals(day, local.EndTime);
		assertEquals(teamId, local.TeamId.intValue());
		assertEquals("王五", ((TextView) again.findViewById(R.id.task_process_actor_button_text)).getText().toString());

		// the changes are in the task's log, which the screen opens
		TextView logCount = (TextView) again.findViewById(R.id.actvity_process_dynamic_number_text);
		// The log count is filled in the background; an empty count or 0 means it has not loaded
		// yet.
		assertTrue(waitUntil(() -> logCount.getText().length() > 0 && !"0".equals(logCount.getText().toString())));
		again.findViewById(R.id.actvity_process_dynamic_ll).performClick();
		Intent log = shadowOf(again).getNextStartedActivity();
		assertEquals(TaskProcessDynamicActivity.class.getName(), log.getComponent().getClassName());
		assertEquals(taskId + "", log.getStringExtra("SentTaskId"));

		again.findViewById(R.id.task_detail_status).performClick();
		// Row 1 of the status list completes the task.
		pickInLatestDialog(1);
		assertTrue(waitUntil(() -> onServer(taskId).StatusCode == Task.TASK_COMPLETE));
		assertTrue(waitUntil(() -> {
			try {
				return localTask("准备会议材料").StatusCode == Task.TASK_COMPLETE;
			} catch (Exception e) {
				return false;
			}
		}));

		shadowOf(again).clickMenuItem(R.id.action_task_del);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(again::isFinishing));
		assertNull(localTask("准备会议材料"));
		Task gone = onServer(taskId);
		// A deleted task comes back from the server as null, or as a task with no TaskId.
		assertTrue(gone == null || gone.TaskId == null);
	}

	/**
	 * Runs the slide of the calendar's last flip to its end, as a phone's frames do: the host flips
	 * the months at once and leaves the slide, whose end builds the months anew, unrun.
	 */
	private static void slide(CalendarsActivity calendar) {
		// The in-animation of the flipper under id 55 is the slide that the last flip set.
		Animation slide = ((ViewFlipper) calendar.findViewById(55)).getInAnimation();
		// Reset and set to start on its first frame: the first getTransformation starts it now,
		// and the second, a full duration later, ends it, which fires its end.
		slide.reset();
		slide.setStartTime(Animation.START_ON_FIRST_FRAME);
		slide.getTransformation(SystemClock.uptimeMillis(), new Transformation());
		slide.getTransformation(SystemClock.uptimeMillis() + slide.getDuration(), new Transformation());
	}

	private static String month(Calendar c) {
		// Year and month, the form the calendar header is compared with.
		return new java.text.SimpleDateFormat("yyyy-MM").format(c.getTime());
	}

	/**
	 * A deadline on the 15th two months ahead opens the calendar at that month. The right arrow
	 * and its slide step one month on, and pressing today twice shows the current month with a
	 * single month view.
	 */
	@Test
	public void theDeadlineCalendarFlipsOnFromTheTasksMonthAndTodayShowsOneMonth() throws Exception {
		Calendar due = Calendar.getInstance();
		// Day 15 is set before months are added, so the add never clamps and the 15th stays.
		due.set(Calendar.DAY_OF_MONTH, 15);
		due.add(Calendar.MONTH, 2);
		Task task = new Task();
		task.RowId = java.util.UUID.randomUUID();
		task.Body = "年度总结";
		task.EndTime = due.getTime();
		DataHelper.get(context).getTaskDao().create(HttpUtil.CreateTeamTask(context, task).Data);
		Intent byRow = new Intent(context, TaskProcessActivity.class).putExtra("RowId", task.RowId + "");
		TaskProcessActivity process = Robolectric.buildActivity(TaskProcessActivity.class, byRow).setup().get();
		process.findViewById(R.id.task_process_end_time).performClick();
		answer(process, CalendarsActivity.class, calendar -> {
			assertEquals(month(due), text(calendar, R.id.day_message));
			calendar.findViewById(R.id.right_img).performClick();
			due.add(Calendar.MONTH, 1);
			slide(calendar);
			assertEquals(month(due), text(calendar, R.id.day_message));
			calendar.findViewById(R.id.today_btn).performClick();
			calendar.findViewById(R.id.today_btn).performClick();
			assertEquals(month(Calendar.getInstance()), text(calendar, R.id.day_message));
			// one month view and the strip below it
			assertEquals(2, ((ViewGroup) calendar.findViewById(R.id.calendar_main)).getChildCount());
		});
	}

	/**
	 * Opened for a reminder at 0:30 three days ahead: the hour steps down from 0 to 23, and
	 * tapping another day, pressing today, then tapping a third day keeps 23:30, which OK returns
	 * as tick.
	 */
	@Test
	public void aReminderCalendarStepsDownFromMidnightAndKeepsTheTimeShownWhenTheDayChanges() throws Exception {
		Intent intent = new Intent(context, CalendarsActivity.class).putExtra("TaskCreateActivity", "TaskCreateActivity")
				.putExtra("TaskCreateActivityLong", daysFromNow(3, 0, 30).getTime());
		CalendarsActivity calendar = Robolectric.buildActivity(CalendarsActivity.class, intent).setup().get();
		assertEquals("0", text(calendar, R.id.hour_edittext));
		calendar.findViewById(R.id.reduction_hour).performClick();
		assertEquals("23", text(calendar, R.id.hour_edittext));
		tapDay(calendar, daysFromNow(4, 0, 0));
		calendar.findViewById(R.id.today_btn).performClick();
		tapDay(calendar, daysFromNow(5, 0, 0));
		calendar.findViewById(R.id.calendars_ok).performClick();
		// tick is in milliseconds: day five from now at 23:30.
		assertEquals(daysFromNow(5, 23, 30).getTime(), shadowOf(calendar).getResultIntent().getLongExtra("tick", 0));
	}
}
