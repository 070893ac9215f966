package com.rensaza.taskplus;

import static com.rensaza.taskplus.TestSupport.login;
import static com.rensaza.taskplus.TestSupport.signup;
import static com.rensaza.taskplus.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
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
import com.rensaza.taskplus.activity.TeamAddActivity;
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
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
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

	private static final String PASSWORD = "secret1";
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		TestSupport.server();
	}

	// ---------------------------------------------------------------- steps

	private static String unique() {
		return Long.toString(System.nanoTime() % 10000000L);
	}

	private String string(int id) {
		return context.getString(id);
	}

	/** Signs up a new account and logs in as it (dropping the account logged in before). */
	private Account newUser(String name) throws Exception {
		String email = "t" + System.nanoTime() + "@mail.example";
		signup(name, email, PASSWORD);
		return switchTo(email);
	}

	/** Logs out the current Android account (as log out does) and logs in as the given one. */
	private Account switchTo(String email) throws Exception {
		AccountManager manager = AccountManager.get(context);
		for (android.accounts.Account a : manager.getAccountsByType("com.rensaza.taskplus.account")) {
			manager.removeAccountExplicitly(a);
		}
		Account account = login(email, PASSWORD);
		while (nextStarted() != null) {
			// drop the login's hand-on to the start screens
		}
		return account;
	}

	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private Intent waitStarted(Class<?> screen) throws Exception {
		Intent[] next = new Intent[1];
		assertTrue("started " + screen.getSimpleName(), waitUntil(() -> (next[0] = nextStarted()) != null));
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	private boolean toastSays(int id) {
		return string(id).equals(ShadowToast.getTextOfLatestToast());
	}

	/** A free team of the logged-in account, made with the app's own call. */
	private Team createTeam(String name) {
		Team team = HttpUtil.CreateTeam(context, name, "说明").Data;
		assertNotNull(team);
		return team;
	}

	private Team serverTeam(int teamId) {
		return HttpUtil.getOneTeam(context, teamId);
	}

	/** Texts of the visible text views of a list's rows, one string per row. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add(texts(adapter.getView(i, null, list)));
		}
		return rows;
	}

	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder s = new StringBuilder();
		if (view instanceof TextView) {
			s.append(((TextView) view).getText()).append('|');
		}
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
		List<TeamApplyWithName> messages = HttpUtil.getTeamMessge(context);
		for (TeamApplyWithName m : messages) {
			if (m.TeamId == teamId && m.ApplyerId == applyerId) {
				return m;
			}
		}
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

	private TeamListActivity teamList() throws Exception {
		TeamListActivity list = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.team_list);
		waitUntil(() -> false); // let the server sync and its message 1 / 2 run
		return list;
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void createAFreeTeamFromTheTeamList() throws Exception {
		Account me = newUser("张创");
		TeamListActivity list = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		assertTrue(waitUntil(() -> list.findViewById(R.id.no_team_ll).getVisibility() == View.VISIBLE));
		list.findViewById(R.id.team_new_btn).performClick();
		Activity create = Robolectric.buildActivity(TeamNewCreateActivity.class, waitStarted(TeamNewCreateActivity.class))
				.setup().get();
		String name = "研发部" + unique();
		((EditText) create.findViewById(R.id.team_name_edtext)).setText(name);
		create.findViewById(R.id.vip_alipay_layout).performClick();
		assertEquals(name, ((TextView) create.findViewById(R.id.create_team_name)).getText().toString());
		((EditText) create.findViewById(R.id.create_team_explain)).setText("负责产品研发");
		create.findViewById(R.id.create_team_next_step).performClick();
		assertTrue(waitUntil(create::isFinishing));

		List<Team> mine = HttpUtil.getTeam(context);
		assertEquals(1, mine.size());
		Team team = mine.get(0);
		assertEquals(name, team.TeamName);
		assertEquals("负责产品研发", team.Description);
		assertEquals(me.getAccountId(), (int) team.CreatorId);
		assertNull(team.ExpireDate);
		assertTrue(isMember(HttpUtil.getTeamMember(team.TeamId, 0, 20, context), me.getAccountId()));

		TeamListActivity again = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		ListView rows = (ListView) again.findViewById(R.id.team_list);
		assertTrue(waitUntil(() -> rows(rows).size() == 2));
		assertEquals(string(R.string.contactCreate_myteam) + "|", rows(rows).get(0));
		assertTrue(rows(rows).get(1).startsWith(name + "|"));
	}

	@Test
	public void searchATeamAndApplyToJoin() throws Exception {
		Account creator = newUser("钱创");
		String creatorEmail = creator.getEmail();
		String name = "市场部" + unique();
		Team team = createTeam(name);
		Account applicant = newUser("孙申");

		TeamListActivity list = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.action_team_add);
		Activity search = Robolectric.buildActivity(TeamAddActivity.class, waitStarted(TeamAddActivity.class)).setup().get();
		((EditText) search.findViewById(R.id.team_email_edtext)).setText(name);
		search.findViewById(R.id.team_findpeople_btn).performClick();
		ListView found = (ListView) search.findViewById(R.id.team_seek_listview);
		assertTrue(waitUntil(() -> rows(found).size() == 1));
		View row = found.getAdapter().getView(0, null, found);
		assertEquals(name, ((TextView) row.findViewById(R.id.team_add_name_text)).getText().toString());
		row.findViewById(R.id.team_add_team_btn).performClick();
		assertEquals(string(R.string.Teamlist_Alreadyapply), ((TextView) row.findViewById(R.id.team_add_team_btn)).getText().toString());
		assertTrue(waitUntil(() -> toastSays(R.string.Teamlist_applyok)));

		switchTo(creatorEmail);
		TeamApplyWithName apply = application(team.TeamId, applicant.getAccountId());
		assertNotNull(apply);
		assertEquals(name, apply.TeamName);
		assertEquals("孙申", apply.ApplyerName);
	}
}
