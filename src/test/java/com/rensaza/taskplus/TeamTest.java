/*
 * Drives the app's team screens under Robolectric against the server that HttpUtil talks to,
 * checking both what the screens show and what the server then holds. Each test signs up fresh
 * accounts, sets up teams, members, tasks and orders through the app's own HttpUtil calls, then
 * builds activities, clicks their views and reads them back. HttpUtil calls act as whichever
 * account logged in last, so the order of newUser and switchTo calls decides who creates, applies,
 * accepts or looks. A screen started by a click is caught with waitStarted and built from that
 * intent, and the @After hook lets leftover background work end.
 */
package com.rensaza.taskplus;

import static com.rensaza.taskplus.TestSupport.finishWork;
import static com.rensaza.taskplus.TestSupport.nextStarted;
import static com.rensaza.taskplus.TestSupport.signUpAndLogIn;
import static com.rensaza.taskplus.TestSupport.string;
import static com.rensaza.taskplus.TestSupport.switchTo;
import static com.rensaza.taskplus.TestSupport.text;
import static com.rensaza.taskplus.TestSupport.toastSays;
import static com.rensaza.taskplus.TestSupport.waitStarted;
import static com.rensaza.taskplus.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rensaza.taskplus.activity.OrderHistoryActivity;
import com.rensaza.taskplus.activity.TaskCreateActivity;
import com.rensaza.taskplus.activity.TaskCreateTeamListActivity;
import com.rensaza.taskplus.activity.TeamAddActivity;
import com.rensaza.taskplus.activity.TeamAddListActivity;
import com.rensaza.taskplus.activity.TeamDetailActivity;
import com.rensaza.taskplus.activity.TeamEditActivity;
import com.rensaza.taskplus.activity.TeamListActivity;
import com.rensaza.taskplus.activity.TeamNewCreateActivity;
import com.rensaza.taskplus.activity.TeamNewUpgradeActivity;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.Order;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.model.TeamApplyWithName;
import com.rensaza.taskplus.model.TeamMember;
import com.rensaza.taskplus.model.TeamStandard;
import com.rensaza.taskplus.server.ReplacementServer;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Teams: my teams, create, search and join, detail and its tasks, edit, leave, upgrade/renew, order history. */
@RunWith(RobolectricTestRunner.class)
public class TeamTest {

	/**
	 * One password for every account, so switchTo can log back in knowing only the email.
	 */
	private static final String PASSWORD = "secret1";
	/**
	 * Passed to every HttpUtil call; the account those calls act as comes from the last login, not
	 * from this context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	// ---------------------------------------------------------------- steps

	private static String unique() {
		// Keeps at most seven digits of the clock, e.g. 123456789012 % 10000000 = 6789012, so
		// names stay short while two tests rarely pick the same suffix.
		return Long.toString(System.nanoTime() % 10000000L);
	}

	/** Signs up a new account and logs in as it (dropping the account logged in before). */
	private Account newUser(String name) throws Exception {
		// Uses the full nanoTime so every call gets a distinct address; the new account stays
		// logged in afterwards.
		String email = "t" + System.nanoTime() + "@mail.example";
		return signUpAndLogIn(name, email, PASSWORD);
	}

	/** A free team of the logged-in account, made with the app's own call. */
	private Team createTeam(String name) {
		// Every team made here has the same description, which the detail test reads back; a null
		// Data means creation failed and stops the test here.
		Team team = HttpUtil.CreateTeam(context, name, "说明").Data;
		assertNotNull(team);
		return team;
	}

	private Team serverTeam(int teamId) {
		// A fresh read from the server, used to compare a team's fields before and after a
		// screen's action.
		return HttpUtil.getOneTeam(context, teamId);
	}

	/** Texts of the visible text views of a list's rows, one string per row. */
	private static List<String> rows(ListView list) {
		// Each row is bound anew through getView with no recycled view, so it reflects the
		// adapter's data rather than what is on screen; a missing adapter yields an empty list, so
		// polling can start before the list is filled.
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add(texts(adapter.getView(i, null, list)));
		}
		return rows;
	}

	private static String texts(View view) {
		// A hidden view (INVISIBLE or GONE) adds nothing, and neither do its children, so only
		// visible text counts.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder s = new StringBuilder();
		if (view instanceof TextView) {
			// Every TextView, EditText included, adds its text plus '|', so a row showing only "A"
			// reads "A|"; callers match on name + "|" for this reason.
			s.append(((TextView) view).getText()).append('|');
		}
		// Children are walked depth first in child order, so texts appear in layout order.
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				s.append(texts(group.getChildAt(i)));
			}
		}
		return s.toString();
	}

	/** The account's join application to the team, as the creator's messages list it. */
	private TeamApplyWithName application(int teamId, int applyerId) {
		// The messages are those of the logged-in account, so the team's creator must be logged
		// in.
		List<TeamApplyWithName> messages = HttpUtil.getTeamMessge(context);
		for (TeamApplyWithName m : messages) {
			if (m.TeamId == teamId && m.ApplyerId == applyerId) {
				return m;
			}
		}
		// No matching application gives null; join then fails on reading ApplyId.
		return null;
	}

	private static boolean isMember(List<TeamMember> members, int accountId) {
		for (TeamMember m : members) {
			if (m.MemberId == accountId) {
				return true;
			}
		}
		return false;
	}

	/** A task of the team, made with the app's own call (as the task create screen saves it). */
	private void teamTask(int teamId, String body, int priority, Account executor) {
		// Builds the task as the create screen would; a random RowId keeps every task distinct.
		Task t = new Task();
		t.RowId = UUID.randomUUID();
		t.TeamId = teamId;
		t.Body = body;
		// Priority is narrowed to a byte; the tests pass 0 and 2.
		t.Priority = (byte) priority;
		t.ExecutorId = executor.getAccountId();
		t.ExecutorName = executor.getFullName();
		HttpUtil.CodeTask result = HttpUtil.CreateTeamTask(context, t);
		// Code 0 is success, as in the other HttpUtil checks; the server's Message becomes the
		// failure text.
		assertEquals(result.Message, 0, result.Code);
	}

	/** The member (logged in as) applies to the team, and the creator (logged in as next) accepts. */
	private void join(Team team, Account member, Account creator) throws Exception {
		// Applying must come first, as the member; accepting then needs the creator's messages, so
		// the method ends logged in as the creator.
		switchTo(member.getEmail(), PASSWORD);
		assertEquals(0, HttpUtil.JoinTeam(team.TeamId, context).Code);
		switchTo(creator.getEmail(), PASSWORD);
		assertEquals(0, HttpUtil.acceptJoin(application(team.TeamId, member.getAccountId()).ApplyId, context).Code);
	}

	/** Opens my team list (synced with the server), taps the team's row and returns the detail screen it opens. */
	private TeamDetailActivity openFromList(String teamName) throws Exception {
		// setup runs the activity up to resumed; finishWork lets its loading end before the rows
		// are read.
		TeamListActivity list = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		finishWork();
		ListView rows = (ListView) list.findViewById(R.id.team_list);
		// An array so the lambda can record the position; if several rows match, the last one
		// wins.
		int[] at = { -1 };
		assertTrue(waitUntil(() -> {
			List<String> texts = rows(rows);
			for (int i = 0; i < texts.size(); i++) {
				// Matching name + "|" requires the first visible text to equal the name, so a team
				// whose name only begins with it is not picked.
				if (texts.get(i).startsWith(teamName + "|")) {
					at[0] = i;
				}
			}
			return at[0] >= 0;
		}));
		// The click gets a freshly bound row view, with its position reused as the item id.
		rows.performItemClick(rows.getAdapter().getView(at[0], null, rows), at[0], at[0]);
		// Robolectric records the started intent without launching anything, so the detail screen
		// is built here from that intent.
		Intent detail = waitStarted(TeamDetailActivity.class);
		return Robolectric.buildActivity(TeamDetailActivity.class, detail).setup().get();
	}

	/** The tasks a task list shows (its own adapter, inside the list's header and footer). */
	private static int taskCount(ListView list) {
		// The cast needs the list to have a header or footer, which wraps the adapter; counting
		// the wrapped adapter leaves those extra rows out.
		return ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The order the pay page shows was made; tapping its refresh asks the server, which says unpaid. */
	private void payPageEndsUnpaid(Activity screen) throws Exception {
		// The refresh button appears only once the pay page is laid out, so it is polled for.
		assertTrue(waitUntil(() -> screen.findViewById(R.id.btn_refresh) != null));
		screen.findViewById(R.id.btn_refresh).performClick();
		assertTrue(waitUntil(() -> toastSays(R.string.TeamUpgrade_teampay2)));
		// The screen stays open, since an unpaid order does not end the flow.
		assertFalse(screen.isFinishing());
	}

	// ---------------------------------------------------------------- jobs

	/** The work that the screens still have under way ends within the test that started it. */
	@After
	public void letTheWorkEnd() {
		// Runs after every test, including failed ones.
		TestSupport.finishWork();
	}

	@Test
	public void createAFreeTeamFromTheTeamList() throws Exception {
		Account me = newUser("张创");
		TeamListActivity list = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		// A new account has no team, so the empty-state layout must show first.
		assertTrue(waitUntil(() -> list.findViewById(R.id.no_team_ll).getVisibility() == View.VISIBLE));
		list.findViewById(R.id.team_new_btn).performClick();
		Activity create = Robolectric.buildActivity(TeamNewCreateActivity.class, waitStarted(TeamNewCreateActivity.class))
				.setup().get();
		// The & and # check that such characters reach the server and come back unchanged.
		String name = "研发 & 测试 #" + unique();
		((EditText) create.findViewById(R.id.team_name_edtext)).setText(name);
		// After this click the entered name is carried over into create_team_name, which the next
		// line reads.
		create.findViewById(R.id.vip_alipay_layout).performClick();
		assertEquals(name, ((TextView) create.findViewById(R.id.create_team_name)).getText().toString());
		((EditText) create.findViewById(R.id.create_team_explain)).setText("负责产品 & 研发");
		create.findViewById(R.id.create_team_next_step).performClick();
		// The screen finishing marks the end of a successful create.
		assertTrue(waitUntil(create::isFinishing));

		// The free team must be the account's only one, with the creator as both owner and member
		// and no ExpireDate.
		List<Team> mine = HttpUtil.getTeam(context);
		assertEquals(1, mine.size());
		Team team = mine.get(0);
		assertEquals(name, team.TeamName);
		assertEquals("负责产品 & 研发", team.Description);
		assertEquals(me.getAccountId(), (int) team.CreatorId);
		assertNull(team.ExpireDate);
		assertTrue(isMember(HttpUtil.getTeamMember(team.TeamId, 0, 20, context), me.getAccountId()));

		TeamListActivity again = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		ListView rows = (ListView) again.findViewById(R.id.team_list);
		// Two rows: a heading row and the one team.
		assertTrue(waitUntil(() -> rows(rows).size() == 2));
		assertEquals(string(R.string.contactCreate_myteam) + "|", rows(rows).get(0));
		assertTrue(rows(rows).get(1).startsWith(name + "|"));
		// Tapping the heading row starts no screen.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		assertNull(nextStarted());
	}

	@Test
	public void searchATeamAndApplyToJoin() throws Exception {
		Account creator = newUser("钱创");
		String creatorEmail = creator.getEmail();
		String name = "市场部" + unique();
		// The applicant then makes a team whose name begins with this one, so searching the name
		// finds two teams, one already joined and one not.
		Team team = createTeam(name);
		Account applicant = newUser("孙申");
		createTeam(name + "二组");

		TeamListActivity list = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.action_team_add);
		Activity search = Robolectric.buildActivity(TeamAddActivity.class, waitStarted(TeamAddActivity.class)).setup().get();
		((EditText) search.findViewById(R.id.team_email_edtext)).setText(name);
		search.findViewById(R.id.team_findpeople_btn).performClick();
		ListView found = (ListView) search.findViewById(R.id.team_seek_listview);
		assertTrue(waitUntil(() -> rows(found).size() == 2));
		// The search result order is not fixed, so the row of the creator's team is located first.
		int at = rows(found).get(0).startsWith(name + "|") ? 0 : 1;
		// the row view of the own (joined) team, bound again for the team not yet joined: a join button
		View joined = found.getAdapter().getView(1 - at, null, found);
		assertEquals(string(R.string.Teamlist_Alreadyadd), text(joined, R.id.team_add_team_btn));
		// The joined team's row is passed in as the recycled view, so its button must be rebound
		// for the team not yet joined.
		View row = found.getAdapter().getView(at, joined, found);
		assertEquals(name, ((TextView) row.findViewById(R.id.team_add_name_text)).getText().toString());
		assertEquals(string(R.string.Teamlist_teamadd), text(row, R.id.team_add_team_btn));
		row.findViewById(R.id.team_add_team_btn).performClick();
		// The button text changes at once; the toast waits for the server's reply.
		assertEquals(string(R.string.Teamlist_Alreadyapply), ((TextView) row.findViewById(R.id.team_add_team_btn)).getText().toString());
		assertTrue(waitUntil(() -> toastSays(R.string.Teamlist_applyok)));

		// the found team's own page: its details; a second application is refused
		found.performItemClick(row, at, at);
		Activity page = Robolectric.buildActivity(TeamAddListActivity.class, waitStarted(TeamAddListActivity.class)).setup().get();
		assertTrue(waitUntil(() -> page.findViewById(R.id.team_add_detail_btn).getVisibility() == View.VISIBLE));
		assertEquals(name, text(page, R.id.team_add_detail_teamname));
		assertEquals("钱创", text(page, R.id.team_add_detail_createname));
		// One member, the creator, since the application is not yet accepted.
		assertEquals("1/10人", text(page, R.id.team_add_detail_members));
		// Cleared so the wait below sees only the toast from this second application.
		ShadowToast.reset();
		page.findViewById(R.id.team_add_detail_btn).performClick();
		assertTrue(waitUntil(() -> toastSays(R.string.Teamlist_noapply)));

		// Applications appear among the creator's messages, so the creator logs in to read them.
		switchTo(creatorEmail, PASSWORD);
		TeamApplyWithName apply = application(team.TeamId, applicant.getAccountId());
		assertNotNull(apply);
		assertEquals(name, apply.TeamName);
		assertEquals("孙申", apply.ApplyerName);
	}

	@Test
	public void teamDetailShowsTheTeamItsMembersAndTasksAndGuardsTheTaskLimit() throws Exception {
		// The creator signs up last and stays logged in for createTeam; join switches between
		// both.
		Account member = newUser("周员");
		Account creator = newUser("吴创");
		String name = "项目组" + unique();
		Team team = createTeam(name);
		join(team, member, creator);
		teamTask(team.TeamId, "紧急修复", 2, member);
		teamTask(team.TeamId, "整理文档", 0, creator);
		HttpUtil.getNoFinishTeam(context, team.TeamId, 0, 0);

		TeamDetailActivity detail = openFromList(name);
		assertEquals(name, text(detail, R.id.team_detail_teamname));
		assertEquals("说明", text(detail, R.id.team_detail_description));
		// The member count loads later; the wait's result is ignored and the assert after it gives
		// the failure message.
		waitUntil(() -> "2/10人".equals(text(detail, R.id.team_MaxMembers_text)));
		assertEquals("2/10人", text(detail, R.id.team_MaxMembers_text));
		// With two members, exactly one of the five avatar slots must be visible.
		int others = 0;
		for (int id : new int[] { R.id.team_detail_avatar1, R.id.team_detail_avatar2, R.id.team_detail_avatar3,
				R.id.team_detail_avatar4, R.id.team_detail_avatar5 }) {
			others += detail.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(1, others);
		ListView tasks = (ListView) detail.findViewById(R.id.team_detail_tasks_listview);
		assertEquals(2, taskCount(tasks));
		// Picking the first filter's option 1 leaves one of the two tasks; adding the second
		// filter's option 2 then leaves none, so both filters apply together.
		detail.findViewById(R.id.one_shaixuan_ll).performClick();
		detail.findViewById(R.id.one_screening_1_ll).performClick();
		assertEquals("非常重要", text(detail, R.id.one_shaixuan_text));
		assertEquals(1, taskCount(tasks));
		detail.findViewById(R.id.two_shaixuan_ll).performClick();
		detail.findViewById(R.id.two_screening_2_ll).performClick();
		assertEquals(0, taskCount(tasks));
		// the choice is this screen's: the team's next screen shows all its tasks under "all"
		TeamDetailActivity again = openFromList(name);
		assertEquals("重要程度", text(again, R.id.one_shaixuan_text));
		assertEquals(2, taskCount((ListView) again.findViewById(R.id.team_detail_tasks_listview)));
		// The first screen's filters go back to option 0.
		detail.findViewById(R.id.one_screening_0_ll).performClick();
		detail.findViewById(R.id.two_screening_0_ll).performClick();

		shadowOf(detail).clickMenuItem(R.id.action_team_add_team_task);
		Intent create = waitStarted(TaskCreateActivity.class);
		// The team id is passed to the task create screen as a string extra.
		assertEquals("" + team.TeamId, create.getStringExtra("teamId"));

		// the team's 100 tasks are all used up: the creator is offered the upgrade, a member is told
		for (int i = 2; i < serverTeam(team.TeamId).MaxTasks; i++) {
			teamTask(team.TeamId, "任务" + i, 0, creator);
		}
		// A new detail screen is opened so it loads the now full task count.
		TeamDetailActivity full = openFromList(name);
		shadowOf(full).clickMenuItem(R.id.action_team_add_team_task);
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.taskCreate_tasknokeep1), shadowOf(upgrade).getMessage().toString());
		// The dialog alone starts nothing; only its positive button opens the upgrade screen.
		assertNull(nextStarted());
		upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent upgradeScreen = waitStarted(TeamNewUpgradeActivity.class);
		assertEquals(team.TeamId.intValue(), upgradeScreen.getIntExtra("teamId", 0));
		assertEquals("Upgrade", upgradeScreen.getStringExtra("isUpgrade"));

		// A member hitting the same limit gets only a toast, with no dialog and no screen.
		switchTo(member.getEmail(), PASSWORD);
		TeamDetailActivity asMember = openFromList(name);
		shadowOf(asMember).clickMenuItem(R.id.action_team_add_team_task);
		assertEquals("任务数达到上限，无法创建", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
	}

	@Test
	public void theCreatorEditsTheTeamsNameDescriptionAndPictureAndAMemberCannot() throws Exception {
		Account member = newUser("郑员");
		Account creator = newUser("王创");
		String name = "设计组" + unique();
		Team team = createTeam(name);
		join(team, member, creator);

		TeamDetailActivity detail = openFromList(name);
		// On the detail screen this view opens the edit screen.
		detail.findViewById(R.id.team_edit_ll).performClick();
		Intent editIntent = waitStarted(TeamEditActivity.class);
		Activity edit = Robolectric.buildActivity(TeamEditActivity.class, editIntent).setup().get();
		assertEquals(name, text(edit, R.id.team_edit_name));
		// Two members now, after the join.
		assertEquals("2/10人", text(edit, R.id.team_edit_members));

		String newName = "视觉组 & " + unique();
		edit.findViewById(R.id.team_edit_name_ll).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(newName);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> toastSays(R.string.teamEdit_editok)));
		// The shown name changes once the server has accepted it, which the toast marks.
		assertEquals(newName, text(edit, R.id.team_edit_name));
		edit.findViewById(R.id.team_edit_description_ll).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("负责视觉设计");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> "负责视觉设计".equals(text(edit, R.id.team_edit_description))));
		// Both the name and the description were saved on the server.
		assertEquals(newName, serverTeam(team.TeamId).TeamName);
		assertEquals("负责视觉设计", serverTeam(team.TeamId).Description);

		// the picture: from the gallery, cropped into teamcreate.jpg, uploaded
		edit.findViewById(R.id.team_edit_ll).performClick();
		// The second item of the picture dialog starts the gallery pick.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The picked image's URI leads the screen to start a crop.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/internal/images/media/7")));
		Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF2E7D32);
		// No crop app runs, so the crop's output file that the screen reads after the crop result
		// is written here.
		try (FileOutputStream out = new FileOutputStream(new File(AvatarUtil.AVATAR_PATH, "teamcreate.jpg"))) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertTrue(waitUntil(() -> toastSays(R.string.teamEdit_imageok)));
		// The server must serve the uploaded picture under the team's id, with exactly as many
		// bytes as the file written above.
		HttpURLConnection image = (HttpURLConnection) new URL(System.getProperty("taskplus.file.url") + "team/" + team.TeamId + ".jpg").openConnection();
		assertEquals(200, image.getResponseCode());
		assertEquals(new File(AvatarUtil.AVATAR_PATH, "teamcreate.jpg").length(), image.getInputStream().readAllBytes().length);

		// back on the detail: the new name and description, and the team's new picture
		edit.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		shadowOf(detail).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals(newName, text(detail, R.id.team_detail_teamname));
		assertEquals("负责视觉设计", text(detail, R.id.team_detail_description));
		// The detail screen keeps a local copy of the picture named after the team id.
		assertTrue(new File(AvatarUtil.AVATAR_PATH, "team" + team.TeamId + ".jpg").exists());

		switchTo(member.getEmail(), PASSWORD);
		openFromList(newName).findViewById(R.id.team_edit_ll).performClick();
		Activity asMember = Robolectric.buildActivity(TeamEditActivity.class, waitStarted(TeamEditActivity.class)).setup().get();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// For a member the name row shows a toast, opens no dialog and hides its arrow.
		asMember.findViewById(R.id.team_edit_name_ll).performClick();
		assertEquals(string(R.string.subtask), ShadowToast.getTextOfLatestToast());
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.GONE, asMember.findViewById(R.id.team_edit_name_jiantou).getVisibility());
	}

	@Test
	public void aMemberLeavesTheTeam() throws Exception {
		Account member = newUser("冯员");
		Account creator = newUser("陈创");
		String name = "后勤组" + unique();
		Team team = createTeam(name);
		join(team, member, creator);
		// The member must be logged in to leave.
		switchTo(member.getEmail(), PASSWORD);

		TeamDetailActivity detail = openFromList(name);
		shadowOf(detail).clickMenuItem(R.id.action_team_del);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.TeamDetail_outteam), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(detail::isFinishing));
		// The confirming toast comes after the screen has finished.
		assertEquals(string(R.string.TeamDetail_outok), ShadowToast.getTextOfLatestToast());

		// Once it has left, the member's team list from the server is empty.
		assertTrue(HttpUtil.getTeam(context).isEmpty());
		TeamListActivity list = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		// finishWork lets the list finish loading, so the empty state can be checked without
		// polling.
		finishWork();
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_team_ll).getVisibility());
		switchTo(creator.getEmail(), PASSWORD);
		// Only the creator can see the team's members, so the check logs in as the creator.
		assertFalse(isMember(HttpUtil.getTeamMember(team.TeamId, 0, 20, context), member.getAccountId()));
	}

	@Test
	public void anUpgradeShowsThePriceAndEndsUnpaidWithTheTeamUnchanged() throws Exception {
		newUser("褚创");
		String name = "销售部" + unique();
		Team team = createTeam(name);
		TeamDetailActivity detail = openFromList(name);
		detail.findViewById(R.id.team_edit_ll).performClick();
		Activity edit = Robolectric.buildActivity(TeamEditActivity.class, waitStarted(TeamEditActivity.class)).setup().get();
		// On the edit screen the task-count row opens the upgrade screen.
		edit.findViewById(R.id.team_taskcount_ll).performClick();
		Intent upgradeIntent = waitStarted(TeamNewUpgradeActivity.class);
		assertEquals("Upgrade", upgradeIntent.getStringExtra("isUpgrade"));
		Activity upgrade = Robolectric.buildActivity(TeamNewUpgradeActivity.class, upgradeIntent).setup().get();
		assertEquals(name, text(upgrade, R.id.upgrade_teamname_text));
		// A free team has no end date, so the time row shows the createteam_timemax text.
		assertEquals(string(R.string.createteam_timemax), text(upgrade, R.id.upgrade_teamtime_text));
		// The order below records 100 tasks and 200 space, so these clicks, one task step and two
		// space steps, choose those amounts.
		upgrade.findViewById(R.id.upgrade_taskcount_add).performClick();
		upgrade.findViewById(R.id.upgrade_spaces_add).performClick();
		upgrade.findViewById(R.id.upgrade_spaces_add).performClick();
		// The expected price comes from the server for the same amounts.
		double price = HttpUtil.getPresentPrice(100, 200, context);
		assertTrue(price > 0);
		// The fee is shown with two decimals, formatted in the default locale.
		assertTrue(waitUntil(() -> String.format("%.2f", price).equals(text(upgrade, R.id.upgrade_fee_text))));
		upgrade.findViewById(R.id.team_upgrade_ll).performClick();
		payPageEndsUnpaid(upgrade);

		// An unpaid order leaves the team's limits and its missing ExpireDate unchanged.
		Team after = serverTeam(team.TeamId);
		assertEquals(team.MaxTasks, after.MaxTasks);
		assertEquals(team.MaxSpaces, after.MaxSpaces);
		assertNull(after.ExpireDate);
		List<Order> orders = HttpUtil.getPaymentListOrders(context);
		assertEquals(1, orders.size());
		// Status 0 marks the order as unpaid.
		assertEquals(0, (int) orders.get(0).StatusCode);
		assertEquals(100, (int) orders.get(0).TaskCount);
		assertEquals(200, (int) orders.get(0).SpaceSize);
		assertEquals(price, orders.get(0).Fee, 0.001);
	}

	@Test
	public void aPaidPlanOnTheCreateScreenEndsUnpaidAndMakesNoTeam() throws Exception {
		newUser("卫创");
		Activity create = Robolectric.buildActivity(TeamNewCreateActivity.class).setup().get();
		// Without a name, the pay click only shows a toast.
		create.findViewById(R.id.vip_alipay_layout).performClick();
		assertEquals(string(R.string.teamEdit_teamnoname), ShadowToast.getTextOfLatestToast());
		// The size and duration choices load from the server, so they are polled for.
		assertTrue(waitUntil(() -> create.findViewById(R.id.teamsize_three_text).getVisibility() == View.VISIBLE));
		((EditText) create.findViewById(R.id.team_name_edtext)).setText("客服部" + unique());
		create.findViewById(R.id.teamsize_three_text).performClick();
		create.findViewById(R.id.teamtime_two_text).performClick();
		TeamStandard standard = HttpUtil.getTeamStandard(context);
		// Stays -1 if no price matches, which then fails the check on the shown price.
		double fee = -1;
		for (TeamStandard.StandardPrice p : standard.StandardPrices) {
			// The expected price is the one whose scale and duration are the second entries of the
			// standard's lists, which these two clicks choose.
			if (p.Scale.equals(standard.Scales[1]) && p.Duration.equals(standard.Durations[1])) {
				fee = p.Price;
			}
		}
		assertEquals(String.format("¥%.2f", fee), text(create, R.id.team_PresentPrice));
		// A paid plan also shows the end-time row.
		assertEquals(View.VISIBLE, create.findViewById(R.id.team_create_endtime_ll).getVisibility());
		create.findViewById(R.id.vip_alipay_layout).performClick();
		payPageEndsUnpaid(create);
		// An unpaid create order makes no team.
		assertTrue(HttpUtil.getTeam(context).isEmpty());
		List<Order> orders = HttpUtil.getPaymentListOrders(context);
		assertEquals(1, orders.size());
		assertEquals(0, (int) orders.get(0).StatusCode);
		assertEquals(fee, orders.get(0).Fee, 0.001);
	}

	@Test
	public void theOrderHistoryListsTheOrdersByMonthEachUnpaid() throws Exception {
		newUser("蒋创");
		Team team = createTeam("客服组" + unique());
		// Two orders are made directly: one for a new team and one renewal of the existing team.
		assertEquals(0, HttpUtil.getCreateOrder(10, 3, "新团队" + unique(), context).Code);
		assertEquals(0, HttpUtil.getCreateRenewalOrder(team.TeamId, 100, 0, context).Code);

		Activity history = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
		ListView orders = (ListView) history.findViewById(R.id.order_history_listview);
		// Three rows: a month heading and the two orders.
		assertTrue(waitUntil(() -> rows(orders).size() == 3));
		// Both orders were made now, so the heading is the current month, formatted in the default
		// locale.
		String month = new java.text.SimpleDateFormat("yyyy年M月", java.util.Locale.getDefault()).format(new java.util.Date());
		assertEquals(month + "|", rows(orders).get(0));
		// The renewal, made last, is listed first, before the new-team order.
		assertTrue(rows(orders).get(1), rows(orders).get(1).contains(string(R.string.Order_up)));
		assertTrue(rows(orders).get(2), rows(orders).get(2).contains(string(R.string.Order_new)));
		// Both rows carry the unpaid payment label.
		for (int i = 1; i < 3; i++) {
			assertTrue(rows(orders).get(i), rows(orders).get(i).contains(string(R.string.Order_Payment)));
		}
	}

	@Test
	public void anExpiredTeamCannotBePickedForANewTaskAndOffersRenewalToItsCreator() throws Exception {
		Account member = newUser("杨员");
		Account creator = newUser("沈创");
		String name = "外包组" + unique();
		Team team = createTeam(name);
		join(team, member, creator);
		// The server hook sets the team's end date in the past and reports whether it did.
		assertTrue(ReplacementServer.expireTeam(team.TeamId));
		// Kept so the unpaid renewal can be shown to leave the end date as it was.
		java.util.Date expired = serverTeam(team.TeamId).ExpireDate;

		TeamListActivity list = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.team_list);
		// The expired team's row shows its name followed by the out-of-time label.
		assertTrue(waitUntil(() -> rows(rows).contains(name + "|" + string(R.string.contactCreate_outTime) + "|")));

		TaskCreateTeamListActivity picker = Robolectric.buildActivity(TaskCreateTeamListActivity.class,
				new Intent(context, TaskCreateTeamListActivity.class)).setup().get();
		ListView teams = (ListView) picker.findViewById(R.id.team_list);
		assertTrue(waitUntil(() -> rows(teams).size() == 2));
		// Neither the heading row nor the expired team sets temporaryId; the expired team instead
		// brings up the renewal dialog for its creator.
		teams.performItemClick(teams.getAdapter().getView(0, null, teams), 0, 0);
		assertEquals(0, TaskCreateTeamListActivity.temporaryId);
		teams.performItemClick(teams.getAdapter().getView(1, null, teams), 1, 1);
		assertEquals(0, TaskCreateTeamListActivity.temporaryId);
		AlertDialog renew = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.CreateTeamList_teamout), shadowOf(renew).getMessage().toString());
		renew.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent renewal = waitStarted(TeamNewUpgradeActivity.class);
		// The same upgrade screen opens in renewal mode, with its own title text.
		assertEquals("Renew", renewal.getStringExtra("isUpgrade"));
		Activity upgrade = Robolectric.buildActivity(TeamNewUpgradeActivity.class, renewal).setup().get();
		assertEquals(string(R.string.TeamUpgrade_teamxufei), text(upgrade, R.id.team_upgrade_text));
		upgrade.findViewById(R.id.upgrade_taskcount_add).performClick();
		upgrade.findViewById(R.id.team_upgrade_ll).performClick();
		payPageEndsUnpaid(upgrade);
		// The unpaid renewal leaves the end date as it was.
		assertEquals(expired, serverTeam(team.TeamId).ExpireDate);

		switchTo(member.getEmail(), PASSWORD);
		// As in openFromList, the member's own team list is loaded first, before the picker is
		// built.
		TeamListActivity memberList = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		ListView memberRows = (ListView) memberList.findViewById(R.id.team_list);
		assertTrue(waitUntil(() -> rows(memberRows).size() == 2));
		TaskCreateTeamListActivity memberPicker = Robolectric.buildActivity(TaskCreateTeamListActivity.class,
				new Intent(context, TaskCreateTeamListActivity.class)).setup().get();
		ListView memberTeams = (ListView) memberPicker.findViewById(R.id.team_list);
		assertTrue(waitUntil(() -> rows(memberTeams).size() == 2));
		// A member tapping the expired team gets a toast instead of a dialog, and no team is
		// picked and no screen started.
		memberTeams.performItemClick(memberTeams.getAdapter().getView(1, null, memberTeams), 1, 1);
		assertEquals(string(R.string.CreateTeamList_thisteamout), ShadowToast.getTextOfLatestToast());
		assertEquals(0, TaskCreateTeamListActivity.temporaryId);
		assertNull(nextStarted());
	}
}
