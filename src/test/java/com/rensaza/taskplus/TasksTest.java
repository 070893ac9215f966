/*
 * Robolectric tests that drive the app's task-list screens against the server: the main list with
 * its day tabs and counters, then the inbox, important, completed, abandoned and search lists.
 * Each test gets a fresh account from logIn, creates its tasks on the server through HttpUtil,
 * builds a screen and polls with waitFor until the rows, counters or hints match. Touch input is
 * made from MotionEvents by drag, swipeLeft and tap, and whileTheLoadWaits holds the DataHelper
 * class lock so that a screen's server load stalls while the test acts on the screen. The main
 * looper is idled by the helpers, and finishWork after each test ends any background work the
 * screens started.
 */
package com.rensaza.taskplus;

import static com.rensaza.taskplus.TestSupport.assertOpens;
import static com.rensaza.taskplus.TestSupport.idle;
import static com.rensaza.taskplus.TestSupport.nextStarted;
import static com.rensaza.taskplus.TestSupport.row;
import static com.rensaza.taskplus.TestSupport.rows;
import static com.rensaza.taskplus.TestSupport.setStatic;
import static com.rensaza.taskplus.TestSupport.settle;
import static com.rensaza.taskplus.TestSupport.signUpAndLogIn;
import static com.rensaza.taskplus.TestSupport.text;
import static com.rensaza.taskplus.TestSupport.toastSays;
import static com.rensaza.taskplus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rensaza.taskplus.activity.CompletedActivity;
import com.rensaza.taskplus.activity.HavegiveActivity;
import com.rensaza.taskplus.activity.InboxActivity;
import com.rensaza.taskplus.activity.NewProfileActivity;
import com.rensaza.taskplus.activity.PriorityActivity;
import com.rensaza.taskplus.activity.TaskCreateActivity;
import com.rensaza.taskplus.activity.TaskHttpSearchActivity;
import com.rensaza.taskplus.activity.TaskProcessActivity;
import com.rensaza.taskplus.activity.TaskReceivedProcessingActivity;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.ui.DrawArcview;
import com.rensaza.taskplus.util.CommonUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The task lists: the main list with its day tabs and counters, inbox, important, completed, abandoned, search. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

	/**
	 * Application context used for the DAO, the HttpUtil calls and the reminder broadcast.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Account that signs up in logIn; task() makes it the executor of every task a test creates.
	 */
	private Account me;

	/** The work that the screens still have under way ends within the test that started it. */
	@After
	public void letTheWorkEnd() {
		TestSupport.finishWork();
	}

	/**
	 * Runs before every test, so each test works under an account of its own with no tasks left
	 * over from other tests.
	 */
	@Before
	public void logIn() throws Exception {
		// System.nanoTime makes the address differ on every run, so the sign-up never meets an
		// account that already exists.
		String email = "tasks" + System.nanoTime() + "@example.com";
		me = signUpAndLogIn("王小明", email, "secret1");
		// The tests share one JVM: give the task list the tab state a freshly started app has.
		setStatic(TaskReceivedProcessingActivity.class, "dayFetchModes", new int[] { 3, 3, 3, 3, 3, 3, 3 });
		// isDay is static too, and a test that taps a tab would otherwise leave its value for the
		// next test.
		setStatic(TaskReceivedProcessingActivity.class, "isDay", 0);
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void mainListPutsTasksUnderTheirDayTabsWithTheServersCounters() throws Exception {
		// Deadlines fall at noon from yesterday to six days ahead, one per tab; the third argument
		// is the priority and the fourth the status.
		create("过期的任务", day(-1), 0, 30);
		create("今天的任务", day(0), 1, 30);
		create("明天的任务", day(1), 0, 0);
		create("后天的任务", day(2), 0, 0);
		create("下周的任务", day(6), 0, 0);
		// Has no deadline but has a location, so it counts in the nearby counter and lands in the
		// last tab with the task six days ahead.
		Task nearby = task("没有期限的任务", null, 0, 0);
		nearby.LocationLat = 39.9087;
		nearby.LocationLng = 116.3975;
		create(nearby);

		Activity main = Robolectric.buildActivity(TaskReceivedProcessingActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.task_processing_list);
		// The list opens on today's tab, so only the one task due today shows at first.
		waitFor("today's tasks", () -> rows(list).equals(Arrays.asList("今天的任务")));
		// Order is inbox, important, nearby, then tabs 1 to 7: all six tasks are in the inbox, one
		// has priority 1, one has a location, tabs 1 to 4 have one task each, tabs 5 and 6 none,
		// and tab 7 two.
		waitFor("the counters", () -> "6 1 1 1 1 1 1 0 0 2".equals(counters(main)));

		assertTab(main, R.id.processing_time1, "过期的任务");
		assertTab(main, R.id.processing_time3, "明天的任务");
		assertTab(main, R.id.processing_time4, "后天的任务");
		// No bodies given: assertTab expects the empty-tab text and a hidden list.
		assertTab(main, R.id.processing_time5);
		assertTab(main, R.id.processing_time7, "下周的任务", "没有期限的任务");
		// The tab tapped last shows its label in the blue colour.
		assertEquals(main.getResources().getColor(R.color.blue), ((TextView) main.findViewById(R.id.processing_time7_text)).getCurrentTextColor());

		// Back on today's tab so that the row tapped next is today's task.
		assertTab(main, R.id.processing_time2, "今天的任务");
		Task today = DataHelper.get(context).getTaskDao().queryForEq("Body", "今天的任务").get(0);
		// Child 0 is the list's header, so child 1 is the first task row.
		tap(list, list.getChildAt(1));
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(TaskProcessActivity.class.getName(), open.getComponent().getClassName());
		// The detail screen gets the task by its local RowId, passed as a string.
		assertEquals(today.RowId.toString(), open.getStringExtra("RowId"));
	}

	@Test
	public void pullingTheMainListDownBringsATaskCreatedOnTheServerSince() throws Exception {
		create("写周报", day(0), 0, 30);
		Activity main = Robolectric.buildActivity(TaskReceivedProcessingActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.task_processing_list);
		waitFor("the first task", () -> rows(list).equals(Arrays.asList("写周报")));
		// The pull-down below has to start with the header closed.
		waitFor("the header to close", () -> list.getChildAt(0).getHeight() == 0);

		// Created on the server only after the list has loaded, so just a refresh can bring it.
		create("订会议室", day(0), 0, 30);
		// Drags 300 px straight down from near the top of the list.
		drag(list, list.getWidth() / 2f, 5, list.getWidth() / 2f, 305);
		waitFor("the new task", () -> new HashSet<>(rows(list)).equals(new HashSet<>(Arrays.asList("写周报", "订会议室"))));
		waitFor("the header to close", () -> list.getChildAt(0).getHeight() == 0);
	}

	@Test
	public void swipingARowCompletesOrDeletesTheTask() throws Exception {
		Task report = create("交报告", day(0), 0, 30);
		Task call = create("回电话", day(0), 0, 30);
		Activity main = Robolectric.buildActivity(TaskReceivedProcessingActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.task_processing_list);
		waitFor("both tasks", () -> rows(list).size() == 2);

		View row = row(list, "交报告");
		View ok = row.findViewById(R.id.ll_menu_ok);
		// The row's menu stays hidden until the row is swiped.
		assertFalse(ok.isShown());
		swipeLeft(list, row);
		assertTrue(ok.isShown());
		assertEquals("完成", ((TextView) ok).getText().toString());
		ok.performClick();
		// A completed row keeps its place but its button now reads 处理 in place of 完成.
		waitFor("the completed row", () -> "处理".equals(((TextView) row(list, "交报告").findViewById(R.id.ll_menu_ok)).getText().toString()));
		// The server now holds the completed task with status 90.
		assertEquals(90, HttpUtil.getSentAndDaily(report.TaskId, context).StatusCode);

		// Local RowId is read before the delete, because the reminder is keyed by it and the local
		// record is gone afterwards.
		UUID callRow = DataHelper.get(context).getTaskDao().queryForId(call.TaskId).RowId;
		View other = row(list, "回电话");
		swipeLeft(list, other);
		other.findViewById(R.id.ll_menu_delete).performClick();
		waitFor("the deleted row to go", () -> rows(list).equals(Arrays.asList("交报告")));
		// Both the server and the local store have lost the deleted task.
		assertNull(HttpUtil.getSentAndDaily(call.TaskId, context));
		assertNull(DataHelper.get(context).getTaskDao().queryForId(call.TaskId));
		// The deleted task's reminder, still set, goes off: nothing shows.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		context.sendBroadcast(new Intent(context, TaskPlusReceiver.class).setAction(TaskPlusReceiver.ACTION_ALARM)
				.putExtra("task_id", "" + callRow).putExtra("alarm_content", "回电话"));
		settle();
		assertNull(nextStarted());
	}

	@Test
	public void inboxListsTheTasksWithoutATeamAndItsSearchBoxFiltersThem() throws Exception {
		// Of the five tasks, the one with status 90 and the team task are left out of the inbox; a
		// task without a deadline still shows.
		create("买牛奶", day(0), 0, 0);
		create("买面包", null, 0, 30);
		create("修自行车", day(3), 0, 0);
		create("已经做完", day(0), 0, 90);
		Task team = task("团队的任务", day(0), 0, 0);
		// A task that carries the new team's TeamId no longer counts as a task without a team.
		team.TeamId = HttpUtil.CreateTeam(context, "读书会", "每周一次").Data.TeamId;
		create(team);
		Activity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
		ListView list = (ListView) inbox.findViewById(R.id.inbox_task_list);
		waitFor("the inbox", () -> new HashSet<>(rows(list)).equals(new HashSet<>(Arrays.asList("买牛奶", "买面包", "修自行车"))));

		EditText search = (EditText) inbox.findViewById(R.id.inbox_search);
		// Filtering works by substring: 买 matches two bodies and 自行车 matches one.
		search.setText("买");
		waitFor("the matches", () -> new HashSet<>(rows(list)).equals(new HashSet<>(Arrays.asList("买牛奶", "买面包"))));
		search.setText("自行车");
		waitFor("one match", () -> rows(list).equals(Arrays.asList("修自行车")));
		search.setText("火车票");
		// When nothing matches, the list gives way to the no-task view.
		waitFor("no match", () -> inbox.findViewById(R.id.inbox_no_task_ll).isShown());

		// The clear button empties the box and brings back the unfiltered inbox.
		inbox.findViewById(R.id.inbox_del).performClick();
		assertEquals("", search.getText().toString());
		waitFor("the whole inbox again", () -> rows(list).size() == 3);
	}

	@Test
	public void priorityCompletedAndAbandonedListTheirTasksAndTheRowActionMovesATaskOut() throws Exception {
		// Only the two tasks with priority 1 and 2 make the important list; the one without a
		// deadline counts too.
		create("普通的事", day(0), 0, 30);
		create("重要的事", day(1), 1, 30);
		create("非常重要的事", null, 2, 0);
		Task done = create("做完的事", day(0), 0, 90);
		Task given = create("放弃的事", day(0), 0, 30);
		// changeStatus returns 0 when the server accepts the change; status 91 is what the
		// abandoned list shows.
		assertEquals(0, HttpUtil.changeStatus(context, given.TaskId, 91));

		Activity priority = Robolectric.buildActivity(PriorityActivity.class).setup().get();
		ListView list = (ListView) priority.findViewById(R.id.inbox_task_list);
		waitFor("the important tasks", () -> new HashSet<>(rows(list)).equals(new HashSet<>(Arrays.asList("重要的事", "非常重要的事"))));

		ActivityController<CompletedActivity> completedScreen = Robolectric.buildActivity(CompletedActivity.class).setup();
		Activity completed = completedScreen.get();
		ListView doneList = (ListView) completed.findViewById(R.id.inbox_task_list);
		waitFor("the completed task", () -> rows(doneList).equals(Arrays.asList("做完的事")));
		View row = row(doneList, "做完的事");
		// Completed rows offer 处理, which reopens the task.
		assertEquals("处理", ((TextView) row.findViewById(R.id.ll_menu_ok)).getText().toString());
		swipeLeft(doneList, row);
		row.findViewById(R.id.ll_menu_ok).performClick();
		waitFor("the reopened task to leave", () -> completed.findViewById(R.id.inbox_no_task_ll).isShown());
		// After reopening, the server holds the task with status 30 again.
		assertEquals(30, HttpUtil.getSentAndDaily(done.TaskId, context).StatusCode);
		// The screen is closed before the next one opens, so two screens never load at once.
		completedScreen.pause().stop().destroy();

		ActivityController<HavegiveActivity> abandonedScreen = Robolectric.buildActivity(HavegiveActivity.class).setup();
		Activity abandoned = abandonedScreen.get();
		ListView givenList = (ListView) abandoned.findViewById(R.id.inbox_task_list);
		waitFor("the abandoned task", () -> rows(givenList).equals(Arrays.asList("放弃的事")));
		View givenRow = row(givenList, "放弃的事");
		swipeLeft(givenList, givenRow);
		givenRow.findViewById(R.id.ll_menu_ok).performClick();
		waitFor("the completed task to leave", () -> abandoned.findViewById(R.id.inbox_no_task_ll).isShown());
		// Its menu button completes an abandoned task, setting status 90.
		assertEquals(90, HttpUtil.getSentAndDaily(given.TaskId, context).StatusCode);
		abandonedScreen.pause().stop().destroy();
		// Abandoned after the first visit ended, so only a fresh load can show it.
		Task givenLater = create("后来放弃的事", day(0), 0, 30);
		assertEquals(0, HttpUtil.changeStatus(context, givenLater.TaskId, 91));
		// The second visit must show only the task now abandoned on the server, not the one
		// completed on the first visit.
		Activity again = Robolectric.buildActivity(HavegiveActivity.class).setup().get();
		waitFor("the abandoned list on a second visit", () -> rows((ListView) again.findViewById(R.id.inbox_task_list)).equals(Arrays.asList("后来放弃的事")));
	}

	@Test
	public void searchShowsTheServersMatchesLoadsMoreAndSaysWhenNothingMatches() throws Exception {
		// 23 matching tasks spread by i % 7 over today and the next six days, plus one that
		// doesn't match.
		for (int i = 1; i <= 23; i++) {
			create("季度报告" + i, day(i % 7), 0, 30);
		}
		create("午饭", day(0), 0, 30);
		Activity search = Robolectric.buildActivity(TaskHttpSearchActivity.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.task_list);
		EditText box = (EditText) search.findViewById(R.id.task_search);
		TextView hint = (TextView) search.findViewById(R.id.team_search_refresh_text);

		send(box, "报告");
		// The adapter count has two positions beyond the tasks; the first page holds 20 tasks.
		waitFor("the first page", () -> list.getAdapter().getCount() == 2 + 20);
		// Scrolls to the last row of the first page, so the check below can see whether loading
		// more jumps back to the top.
		list.setSelection(20);
		waitFor("the end of the first page", () -> list.getFirstVisiblePosition() > 0);
		loadMore(list);
		// The second page adds the remaining 3 of the 23 matches.
		waitFor("the next page", () -> list.getAdapter().getCount() == 2 + 23);
		settle();
		assertTrue("the list stays where it was scrolled", list.getFirstVisiblePosition() > 0);
		// Position 1 is the first task; position 0 isn't one.
		assertTrue(list.getAdapter().getItem(1) instanceof Task);
		loadMore(list);
		// Past the last page the screen shows the no-more-tasks toast and adds nothing.
		waitFor("the end of the list", () -> toastSays(R.string.TaskHttpSearch_notasks));
		assertEquals(2 + 23, list.getAdapter().getCount());

		send(box, "出差");
		// No match shows the no-task text in the hint and the task_llview view.
		waitFor("no match", () -> search.getString(R.string.TaskHttpSearch_notask).equals(hint.getText().toString())
				&& search.findViewById(R.id.task_llview).isShown());

		send(box, "午饭");
		waitFor("the match after nothing was found", () -> rows(list).equals(Arrays.asList("午饭")));
		// A later search that matches hides the no-match view again.
		assertFalse(search.findViewById(R.id.task_llview).isShown());
	}

	@Test
	public void theMainScreensButtonsOpenTheirScreens() throws Exception {
		Activity main = Robolectric.buildActivity(TaskReceivedProcessingActivity.class).setup().get();
		// Lets the screen's first load end before the taps.
		settle();
		// On tomorrow's tab, the add button passes isDay 1 to the create screen.
		main.findViewById(R.id.processing_time3).performClick();
		main.findViewById(R.id.task_processing_add).performClick();
		Intent create = shadowOf(main).getNextStartedActivity();
		assertEquals(TaskCreateActivity.class.getName(), create.getComponent().getClassName());
		assertEquals(1, create.getIntExtra("isDay", -9));

		assertOpens(main, R.id.task_processing_image, NewProfileActivity.class);
		Intent search = assertOpens(main, R.id.task_processing_search, TaskHttpSearchActivity.class);
		// The search opened from the main list is told "process" in its isAll extra.
		assertEquals("process", search.getStringExtra("isAll"));
		assertOpens(main, R.id.processing_inbox_ll, InboxActivity.class);
		assertOpens(main, R.id.processing_priority_ll, PriorityActivity.class);
		assertOpens(main, R.id.completed_ll, CompletedActivity.class);
		assertOpens(main, R.id.havegive_ll, HavegiveActivity.class);
	}

	// ------------------------------------------------------------------ faults the jobs rest on

	@Test
	public void aTaskCompletedInTheMainListLeavesItAfterAVisitToTheCompletedList() throws Exception {
		create("寄快递", day(0), 0, 30);
		create("重要的会", day(0), 1, 30);
		ActivityController<TaskReceivedProcessingActivity> main = Robolectric.buildActivity(TaskReceivedProcessingActivity.class).setup();
		ListView list = (ListView) main.get().findViewById(R.id.task_processing_list);
		waitFor("the tasks", () -> new HashSet<>(rows(list)).equals(new HashSet<>(Arrays.asList("寄快递", "重要的会"))));
		View row = row(list, "寄快递");
		swipeLeft(list, row);
		row.findViewById(R.id.ll_menu_ok).performClick();
		waitFor("the completed row", () -> "处理".equals(((TextView) row(list, "寄快递").findViewById(R.id.ll_menu_ok)).getText().toString()));

		// The main screen is only paused and stopped, so the same list is shown again when it
		// resumes.
		main.pause().stop();
		ActivityController<CompletedActivity> completed = Robolectric.buildActivity(CompletedActivity.class).setup();
		ListView doneList = (ListView) completed.get().findViewById(R.id.inbox_task_list);
		waitFor("the completed task", () -> rows(doneList).equals(Arrays.asList("寄快递")));
		completed.pause().stop().destroy();
		// Restarting the main screen must drop the task now completed, since the visit to the
		// completed list has seen it.
		main.restart().start().resume();
		// Without it, and with the important task still there.
		waitFor("the main list without it", () -> rows(list).equals(Arrays.asList("重要的会")));
	}

	@Test
	public void aReloadWhileTheInboxIsFilteredShowsOnlyTheMatches() throws Exception {
		create("买牛奶", day(0), 0, 30);
		create("买面包", day(0), 0, 30);
		create("洗衣服", day(0), 0, 30);
		Activity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
		ListView list = (ListView) inbox.findViewById(R.id.inbox_task_list);
		waitFor("the inbox", () -> rows(list).size() == 3);
		((EditText) inbox.findViewById(R.id.inbox_search)).setText("买");
		waitFor("the matches", () -> rows(list).size() == 2);

		// Pulls the filtered list down to reload it from the server.
		drag(list, list.getWidth() / 2f, 5, list.getWidth() / 2f, 305);
		settle();
		assertEquals(new HashSet<>(Arrays.asList("买牛奶", "买面包")), new HashSet<>(rows(list)));
		// The size check catches duplicate rows, which the set comparison above would hide.
		assertEquals(2, rows(list).size());
	}

	@Test
	public void reopeningATaskWhileTheCompletedListIsFilteredShowsTheOtherMatchesOnce() throws Exception {
		create("开会一", day(0), 0, 90);
		create("开会二", day(0), 0, 90);
		create("午餐", day(0), 0, 90);
		ActivityController<CompletedActivity> screen = Robolectric.buildActivity(CompletedActivity.class).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.inbox_task_list);
		waitFor("the completed tasks", () -> rows(list).size() == 3);
		((EditText) screen.get().findViewById(R.id.inbox_search)).setText("开会");
		waitFor("the matches", () -> rows(list).size() == 2);

		View row = row(list, "开会一");
		swipeLeft(list, row);
		row.findViewById(R.id.ll_menu_ok).performClick();
		waitFor("the reopened task to leave", () -> !rows(list).contains("开会一"));
		settle();
		// Once the reopened task is gone, the other match shows exactly once and the unmatched
		// task stays out.
		assertEquals(Arrays.asList("开会二"), rows(list));
		screen.pause().stop().destroy();
	}

	@Test
	public void completingATaskWhileTheAbandonedListIsFilteredShowsTheOtherMatchesOnce() throws Exception {
		for (String body : new String[] { "开会一", "开会二", "午餐" }) {
			// Each task is created as status 30 and then abandoned, and the server has to accept
			// each change.
			assertEquals(0, HttpUtil.changeStatus(context, create(body, day(0), 0, 30).TaskId, 91));
		}
		ActivityController<HavegiveActivity> screen = Robolectric.buildActivity(HavegiveActivity.class).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.inbox_task_list);
		waitFor("the abandoned tasks", () -> rows(list).size() == 3);
		((EditText) screen.get().findViewById(R.id.inbox_search)).setText("开会");
		waitFor("the matches", () -> rows(list).size() == 2);

		View row = row(list, "开会一");
		swipeLeft(list, row);
		row.findViewById(R.id.ll_menu_ok).performClick();
		waitFor("the completed task to leave", () -> !rows(list).contains("开会一"));
		settle();
		// Completing one filtered row must leave just the other match, shown once.
		assertEquals(Arrays.asList("开会二"), rows(list));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theArcViewPaintsItsHalfDiscInItsColour() {
		// A 40 dp square in pixels at the test's screen density.
		int size = CommonUtil.dip2px(context, 40);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		new DrawArcview(context).draw(new Canvas(bitmap));
		// Samples the centre column three quarters of the way down; at a 40 px square that is
		// pixel (20, 30), which must hold the arc's colour.
		assertEquals(context.getResources().getColor(R.color.transparent_background), bitmap.getPixel(size / 2, size * 3 / 4));
	}

	@Test
	public void aSearchThatCouldNotBeSentLeavesTheSearchBoxWorking() throws Exception {
		// The first body has a space in it, and the second search matches both bodies.
		create("周末 爬山", day(0), 0, 30);
		create("周末购物", day(0), 0, 30);
		Activity search = Robolectric.buildActivity(TaskHttpSearchActivity.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.task_list);
		EditText box = (EditText) search.findViewById(R.id.task_search);

		send(box, "周末 爬山");
		// Whatever the search with a space becomes, it has ended before the next one is sent.
		settle();
		send(box, "周末");
		// The search box must still send the next search and show both matches.
		waitFor("the matches", () -> rows(list).size() == 2);
	}

	@Test
	public void aServerLoadEndingWhileTheImportantCompletedOrAbandonedListIsFilteredShowsOnlyTheMatches() throws Exception {
		// Priority 1 and 2 make these important; two of the three start with 开会.
		create("开会一", day(0), 1, 30);
		create("开会二", day(1), 2, 30);
		create("午餐", day(0), 1, 30);
		assertOnlyMatchesAfterTheLoad(PriorityActivity.class);
		// Status 90 and priority 0: these show in the completed list and not in the important one.
		create("开会三", day(0), 0, 90);
		create("开会四", day(0), 0, 90);
		create("晚餐", day(0), 0, 90);
		assertOnlyMatchesAfterTheLoad(CompletedActivity.class);
		// Abandoned with priority 0, so only the abandoned list shows them; in each of the three
		// screens exactly two tasks start with 开会.
		for (String body : new String[] { "开会五", "开会六", "早餐" }) {
			assertEquals(0, HttpUtil.changeStatus(context, create(body, day(0), 0, 30).TaskId, 91));
		}
		assertOnlyMatchesAfterTheLoad(HavegiveActivity.class);
	}

	@Test
	public void tappingAnAbandonedRowWhileTheListLoadsOpensThatRowsTask() throws Exception {
		Task trip = create("放弃的旅行", day(0), 0, 30);
		Task course = create("放弃的课程", day(0), 0, 30);
		assertEquals(0, HttpUtil.changeStatus(context, trip.TaskId, 91));
		assertEquals(0, HttpUtil.changeStatus(context, course.TaskId, 91));
		// The first visit fills the local store with both abandoned tasks.
		ActivityController<HavegiveActivity> visit = Robolectric.buildActivity(HavegiveActivity.class).setup();
		waitFor("both tasks", () -> rows((ListView) visit.get().findViewById(R.id.inbox_task_list)).size() == 2);
		// Ends that visit's work before the screen goes, so none of it overlaps the second visit.
		TestSupport.finishWork();
		visit.pause().stop().destroy();
		// RowId of the course as the local store has it; the tap below must open this row.
		UUID courseRow = DataHelper.get(context).getTaskDao().queryForId(course.TaskId).RowId;
		// Taken up again elsewhere: the server no longer lists it as abandoned.
		assertEquals(0, HttpUtil.changeStatus(context, course.TaskId, 30));

		// The stalled load lets the screen show only what the local store holds.
		Activity abandoned = whileTheLoadWaits(Robolectric.buildActivity(HavegiveActivity.class), null);
		ListView list = (ListView) abandoned.findViewById(R.id.inbox_task_list);
		// Still both tasks, even though the server now lists only the trip as abandoned.
		assertEquals(Arrays.asList("放弃的旅行", "放弃的课程"), rows(list));
		// The load's result is now queued but not yet handled, because the main looper is not
		// idled.
		waitForTheLoadsMessage(HavegiveActivity.handler);
		// Position 0 is the header, so position 2 is the course row shown on the screen, tapped
		// just before the queued list replaces it.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		assertEquals(courseRow.toString(), nextStarted().getStringExtra("RowId"));
		// Once the looper runs, the queued list from the server takes over and the course goes.
		waitFor("the list as the server has it", () -> rows(list).equals(Arrays.asList("放弃的旅行")));
	}

	@Test
	public void aLaterPageOfTheImportantOrCompletedTasksKeepsTheTasksOfTheFirst() throws Exception {
		for (int i = 1; i <= 3; i++) {
			create("重要的事" + i, day(0), 1, 30);
			create("做完的事" + i, day(0), 0, 90);
		}
		// The fourth argument runs over 0 and 1 with the fifth at 2: three important tasks come as
		// pages of 2 and 1.
		assertEquals(2, HttpUtil.getPriorityNoFinish(context, 0, 0, 0, 2).size());
		assertEquals(1, HttpUtil.getPriorityNoFinish(context, 0, 0, 1, 2).size());
		// The local store must hold all three afterwards, so the second page did not replace the
		// two of the first.
		assertEquals(3, DataHelper.get(context).getTaskDao().queryBuilder().where().ne("Priority", 0).countOf());
		// Same for the completed tasks: pages of 2 and 1, and all three stored locally.
		assertEquals(2, HttpUtil.getStatus(context, 0, 0, 90, 0, 2).size());
		assertEquals(1, HttpUtil.getStatus(context, 0, 0, 90, 1, 2).size());
		assertEquals(3, DataHelper.get(context).getTaskDao().queryForEq("StatusCode", (byte) 90).size());
	}

	// ------------------------------------------------------------------ helpers

	/** Opens the list and types 开会 into its search box while its server load waits; then lets the load end. */
	private void assertOnlyMatchesAfterTheLoad(Class<? extends Activity> screen) throws Exception {
		// Built but not yet set up; whileTheLoadWaits sets it up under the lock.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen);
		Activity list = whileTheLoadWaits(controller, "开会");
		// Runs the looper once the lock is released, so the load can store its list and hand it to
		// the screen.
		settle();
		// The screen's name labels a failure; the filter has to survive the load's result arriving
		// afterwards.
		assertEquals(screen.getSimpleName(), 2, rows((ListView) list.findViewById(R.id.inbox_task_list)).size());
		for (String row : rows((ListView) list.findViewById(R.id.inbox_task_list))) {
			assertTrue(row, row.startsWith("开会"));
		}
		// Closed before the next screen is checked, so its work can't touch the next list.
		controller.pause().stop().destroy();
	}

	/**
	 * Sets the screen up (and types the search, if any, into its box) while its server load, which
	 * needs DataHelper to store what it got, waits for the lock held here.
	 */
	private static Activity whileTheLoadWaits(ActivityController<? extends Activity> screen, String search) {
		// The load's threads block on this lock until the block ends, which happens when the
		// screen is returned.
		synchronized (DataHelper.class) {
			screen.setup();
			// Typing happens while the lock is still held, so the filter is set before any server
			// result arrives.
			if (search != null) {
				((EditText) screen.get().findViewById(R.id.inbox_search)).setText(search);
			}
			return screen.get();
		}
	}

	/** Waits, the main looper standing still, until the load has sent its list to the screen's handler. */
	private static void waitForTheLoadsMessage(android.os.Handler handler) throws InterruptedException {
		// Sleeps in 50 ms steps, up to 400 of them, which is 20 s, until a message with code 1 is
		// queued on the handler; nothing here runs the looper, so the message stays queued.
		for (int i = 0; i < 400 && !handler.hasMessages(1); i++) {
			Thread.sleep(50);
		}
		assertTrue("the load's message", handler.hasMessages(1));
	}

	/** A task of mine, not yet sent. */
	private Task task(String body, Date end, int priority, int status) {
		Task task = new Task();
		// Random RowId so that no two tasks of a test share a local key.
		task.RowId = UUID.randomUUID();
		task.Body = body;
		task.EndTime = end;
		// The model stores priority and status as bytes; the values the tests pass all fit.
		task.Priority = (byte) priority;
		task.StatusCode = (byte) status;
		// Sets the logged-in account as executor, so the task counts among this account's own
		// tasks.
		task.ExecutorId = me.getAccountId();
		task.ExecutorName = me.getFullName();
		return task;
	}

	/** Creates the task on the server through the app's own call (HttpUtil.CreateTeamTask). */
	private Task create(Task task) {
		HttpUtil.CodeTask result = HttpUtil.CreateTeamTask(context, task);
		// A code of 0 means the server created the task; Data is that task, with the TaskId the
		// later calls use.
		assertEquals(0, result.Code);
		return result.Data;
	}

	private Task create(String body, Date end, int priority, int status) {
		return create(task(body, end, priority, status));
	}

	/** Noon of today plus the given days. */
	private static Date day(int offset) {
		// Calendar.add moves the date across month and year ends, so offsets of -1 to 23 days all
		// work.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		// Fixing the time at noon keeps each deadline well inside its day, whatever the time the
		// test runs.
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** Inbox, important, nearby, then the seven day tabs. */
	private static String counters(Activity main) {
		int[] ids = { R.id.processing_inbox, R.id.processing_priority, R.id.processing_location,
				R.id.processing_time1_number, R.id.processing_time2_number, R.id.processing_time3_number,
				R.id.processing_time4_number, R.id.processing_time5_number, R.id.processing_time6_number,
				R.id.processing_time7_number };
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			// Space between values and none in front: ten values give a string such as "6 1 1 1 1
			// 1 1 0 0 2".
			s.append(s.length() > 0 ? " " : "").append(text(main, id));
		}
		return s.toString();
	}

	private static void assertTab(Activity main, int tab, String... bodies) {
		ListView list = (ListView) main.findViewById(R.id.task_processing_list);
		main.findViewById(tab).performClick();
		if (bodies.length == 0) {
			// An empty tab shows its no-task text in place of the list.
			waitFor("an empty tab", () -> main.findViewById(R.id.task_processing_textview).isShown() && !list.isShown());
		} else {
			// Set equality ignores order; the size check fails on duplicate rows.
			waitFor("the tab's tasks", () -> new HashSet<>(rows(list)).equals(new HashSet<>(Arrays.asList(bodies)))
					&& rows(list).size() == bodies.length);
		}
	}

	/** A finger moving from one point of the view to another in ten steps. */
	private static void drag(View view, float x0, float y0, float x1, float y1) {
		// Every event shares this down time; each move comes 16 ms after the one before and the up
		// comes at 180 ms.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			// Step i is i tenths of the way: dragging from y 5 to 305, step 3 is at y 95.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, x1, y1, 0));
		// Runs the main looper 400 ms ahead, so animations and posted work from the gesture have
		// ended before the test goes on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static void swipeLeft(ListView list, View row) {
		// The row's vertical centre, measured from the top of the list, since the events go to the
		// list.
		float y = row.getTop() + row.getHeight() / 2f;
		// Moves 250 px left from 10 px inside the right edge, far enough to open the row's menu,
		// as the test checks.
		drag(list, list.getWidth() - 10, y, list.getWidth() - 260, y);
	}

	private static void tap(ListView list, View row) {
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at the same point, with no move between, so the list treats it
		// as a tap and not a drag.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, y, 0));
		idle();
	}

	/** Types the text into the search box and presses the keyboard's send key. */
	private static void send(EditText box, String text) {
		box.setText(text);
		// Acts as if the keyboard's send key was pressed, which fires the box's editor action
		// listener.
		box.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// Runs what the send posted to the main looper.
		idle();
	}

	/** Taps the list's "load more" footer. */
	private static void loadMore(ListView list) {
		// Looks up the footer's content view; the click goes to its parent.
		View footer = list.findViewById(R.id.xlistview_footer_content);
		((View) footer.getParent()).performClick();
	}
}
