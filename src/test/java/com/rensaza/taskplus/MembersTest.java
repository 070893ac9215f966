/*
 * Robolectric tests that drive the member, contact and notification screens against an HTTP server
 * reached at TaskPlusConfig.URL. The static helpers act as the other people in a test: each User
 * signs up and logs in over plain HTTP with its own Access-Token, and creates teams, invites,
 * accepts or applies directly on the server. The app itself is logged in as one of them through
 * useApp. syncTeam then copies the team and its members into the local DataHelper store that the
 * profile screens read. Most tests therefore follow one order: server-side setup, useApp,
 * syncTeam, build the activity, then poll with waitUntil or waitStarted for the screen's
 * background work.
 */
package com.rensaza.taskplus;

import static com.rensaza.taskplus.TestSupport.idle;
import static com.rensaza.taskplus.TestSupport.nextStarted;
import static com.rensaza.taskplus.TestSupport.row;
import static com.rensaza.taskplus.TestSupport.string;
import static com.rensaza.taskplus.TestSupport.text;
import static com.rensaza.taskplus.TestSupport.toastSays;
import static com.rensaza.taskplus.TestSupport.waitStarted;
import static com.rensaza.taskplus.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensaza.taskplus.activity.ContactActivity;
import com.rensaza.taskplus.activity.ContactDetailActivity;
import com.rensaza.taskplus.activity.ContactPhoneActivity;
import com.rensaza.taskplus.activity.ContactSeekDetailActivity;
import com.rensaza.taskplus.activity.NewContactActivity;
import com.rensaza.taskplus.activity.TaskCompletedActivity2;
import com.rensaza.taskplus.activity.TaskCreateActivity;
import com.rensaza.taskplus.activity.TeamContactCreateActivity;
import com.rensaza.taskplus.activity.TeamMembersActivity;
import com.rensaza.taskplus.activity.TeamNotificationActivity;
import com.rensaza.taskplus.model.PhoneContact;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.model.TeamMember;
import com.rensaza.taskplus.server.ReplacementServer;
import com.rensaza.taskplus.ui.SideBar;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.TaskPlusConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Members, contacts and notifications: the member list, a member's profile, adding members (search,
 * phone contacts), answering invitations and applications, the legacy member screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {

	/**
	 * The one password given to every account that user() creates; signup, login and useApp all
	 * send it.
	 */
	private static final String PW = "secret1";
	/**
	 * The Robolectric application, used for intents, DataHelper and the HttpUtil calls made
	 * directly by the tests.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** The work that the screens still have under way ends within the test that started it. */
	@After
	public void letTheWorkEnd() {
		TestSupport.finishWork();
	}

	@Before
	public void startServer() throws Exception {
		// Runs before every test, so the HTTP helpers below, which build their URLs from
		// TaskPlusConfig.URL, have a server to call.
		TestSupport.server();
	}

	// ---------------------------------------------------------------- server-side actors

	/** An account on the server, with its own session (the other people of a test). */
	static class User {
		/**
		 * id comes from the Signup reply's Data field and token from the Login reply's
		 * Access-Token header; name and email are what the screens are checked against.
		 */
		int id;
		String name;
		String email;
		String token;
	}

	/**
	 * No request is sent here; it goes out when the caller reads the response code or a stream. A
	 * null token is used for Signup and Login, which have no session yet, so no Access-Token
	 * header is set.
	 */
	private static HttpURLConnection open(String token, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TaskPlusConfig.URL + path).openConnection();
		if (token != null) {
			c.setRequestProperty("Access-Token", token);
		}
		return c;
	}

	private static JsonObject api(String token, String path) throws Exception {
		HttpURLConnection c = open(token, path);
		// Replies with status 400 or more carry their body on the error stream, where
		// getInputStream would throw; picking the stream lets callers read the Code of a failed
		// call as well.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		// Every reply is expected to be a JSON object; any other body throws here and fails the
		// test.
		return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Sends the form in the POST body (Signup and Login take the password only there). */
	private static HttpURLConnection posted(HttpURLConnection c, String form) throws Exception {
		// Setting doOutput before writing the body makes HttpURLConnection send a POST instead of
		// its default GET.
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return c;
	}

	/**
	 * Form-encodes as UTF-8, so Chinese names and characters such as '&' reach the query intact; a
	 * space becomes '+'.
	 */
	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static User user(String name) throws Exception {
		User u = new User();
		u.name = name;
		// nanoTime makes each address unique, so several users per test and repeated runs never
		// collide on signup.
		u.email = "m" + System.nanoTime() + "@mail.example";
		// PW is added without enc because it holds only letters and digits.
		HttpURLConnection signup = posted(open(null, "/account/Signup"), "email=" + enc(u.email) + "&password=" + PW + "&fullname=" + enc(name));
		// Signup's Data is the new account id. The body is read with getInputStream, so a failing
		// signup throws here rather than giving a wrong id.
		u.id = JsonParser.parseString(new String(signup.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
				.getAsJsonObject().get("Data").getAsInt();
		HttpURLConnection c = posted(open(null, "/account/Login"), "account=" + enc(u.email) + "&password=" + PW);
		// Login must answer 200. The session token comes back in a header, not in the JSON body.
		assertEquals(200, c.getResponseCode());
		u.token = c.getHeaderField("Access-Token");
		return u;
	}

	private static int team(User creator, String name) throws Exception {
		// The team id is read from Data.TeamId of the create reply; the description is sent empty.
		return api(creator.token, "/team/create?name=" + enc(name) + "&description=")
				.getAsJsonObject("Data").get("TeamId").getAsInt();
	}

	/** The pending message of that team and type addressed to the user. */
	private static int applyId(User to, int teamId, int type) throws Exception {
		// Walks the user's own messages and returns the ApplyId of the first one for that team
		// with that ApplyType. join and the phone-contact test look for type 2 after an
		// invitation.
		for (JsonElement e : api(to.token, "/message/mine").getAsJsonArray("Data")) {
			JsonObject m = e.getAsJsonObject();
			if (m.get("TeamId").getAsInt() == teamId && m.get("ApplyType").getAsInt() == type) {
				return m.get("ApplyId").getAsInt();
			}
		}
		// -1 when no message matches; callers either assert a positive id or let the accept call
		// fail on it.
		return -1;
	}

	/**
	 * Returns the server's Code instead of asserting it, so callers can expect 0 or, for a full
	 * team, 3002.
	 */
	private static int invite(User creator, int teamId, int memberId) throws Exception {
		return api(creator.token, "/team/addmemberrequest?teamid=" + teamId + "&memberid=" + memberId)
				.get("Code").getAsInt();
	}

	/** The creator invites the user and the user accepts. */
	private static void join(User creator, int teamId, User member) throws Exception {
		assertEquals(0, invite(creator, teamId, member.id));
		// The accept must come after the invite, because the applyid is looked up in the member's
		// inbox; a missing message gives -1 and the accept's Code is then not 0.
		assertEquals(0, api(member.token, "/team/acceptaddmember?applyid=" + applyId(member, teamId, 2))
				.get("Code").getAsInt());
	}

	private static List<Integer> memberIds(User asMember, int teamId) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		// Reads only the first page of 20 members; the largest team in these tests has ten.
		for (JsonElement e : api(asMember.token, "/team/listmembers?teamid=" + teamId + "&p=0&s=20").getAsJsonArray("Data")) {
			ids.add(e.getAsJsonObject().get("MemberId").getAsInt());
		}
		return ids;
	}

	/** Binds a phone number to the account through the verification-code calls. */
	private static void bindPhone(User u, String phone) throws Exception {
		assertEquals(0, api(u.token, "/account/sendverifyphoneticket?newphone=" + phone).get("Code").getAsInt());
		// The verification code is read from ReplacementServer rather than received by SMS; it
		// exists only after the send call above for the same phone.
		String code = ReplacementServer.verificationCode(phone);
		assertEquals(0, api(u.token, "/account/alterphone?newphone=" + phone + "&ticketcode=" + code).get("Code").getAsInt());
	}

	// ---------------------------------------------------------------- the app's user

	/** Logs the app in as this user (signing out whoever was in: the app reads the first account). */
	private void useApp(User u) throws Exception {
		TestSupport.switchTo(u.email, PW);
	}

	/** Stores the team and its members locally, as the team detail screen does when it opens. */
	private void syncTeam(int teamId) throws Exception {
		// DataHelper's account is the one useApp logged in, so syncTeam must come after useApp.
		DataHelper data = DataHelper.get(context);
		Team team = HttpUtil.getOneTeam(context, teamId);
		// AboutMe is set to the logged-in account id before saving, as the comment above says the
		// team detail screen does.
		team.AboutMe = data.getAccount().getAccountId() + "";
		data.getTeamDao().createOrUpdate(team);
		// createOrUpdate keys on the stored ids, so syncing twice updates rows instead of adding
		// them; only the first 20 members are fetched.
		for (TeamMember m : HttpUtil.getTeamMember(teamId, 0, 20, context)) {
			data.getTeamMemberDao().createOrUpdate(m);
		}
	}

	private static void clickRow(ListView list, int position) {
		// The row's own view is passed, and its position doubles as the item id.
		list.performItemClick(row(list, position), position, position);
	}

	private static AlertDialog dialog() {
		// Returns the dialog most recently shown; the assertion fails the test here when a click
		// opened none.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		return d;
	}

	/**
	 * Id and teamId go in as strings and CreatorId as an int. The screens read them with those
	 * types, as the profile-intent checks in the first test show.
	 */
	private Intent profileIntent(Class<?> screen, int memberId, int teamId, int creatorId) {
		return new Intent(context, screen).putExtra("Id", memberId + "").putExtra("teamId", teamId + "")
				.putExtra("CreatorId", creatorId);
	}

	// ---------------------------------------------------------------- 1. members list

	@Test
	public void theMemberListIsSortedByPinyinUnderLetterHeadersAndOpensAMembersProfile() throws Exception {
		User creator = user("陈一");
		int teamId = team(creator, "研发部");
		User zhang = user("张三");
		User li = user("李四");
		User wang = user("王五");
		User liu = user("刘六");
		// Every member joins through an invitation and an accept, so the team has five members
		// including the creator.
		for (User u : new User[] { zhang, li, wang, liu }) {
			join(creator, teamId, u);
		}
		useApp(creator);
		syncTeam(teamId);

		Activity members = Robolectric.buildActivity(TeamMembersActivity.class,
				new Intent(context, TeamMembersActivity.class).putExtra("teamId", teamId)).setup().get();
		ListView list = (ListView) members.findViewById(R.id.team_detail_listview);
		// The adapter is filled asynchronously; five rows means the creator plus the four members.
		assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5));
		// Pinyin order is Chen, Li, Liu, Wang, Zhang. A letter header appears only on the first
		// row of each letter, so the Liu row, which follows Li under L, has its header GONE.
		String[] names = { "陈一", "李四", "刘六", "王五", "张三" };
		String[] headers = { "C", "L", null, "W", "Z" };
		for (int i = 0; i < names.length; i++) {
			View row = row(list, i);
			assertEquals(names[i], text(row, R.id.list_contact_fullname));
			TextView header = (TextView) row.findViewById(R.id.list_contact_side);
			if (headers[i] == null) {
				assertEquals(View.GONE, header.getVisibility());
			} else {
				assertEquals(View.VISIBLE, header.getVisibility());
				assertEquals(headers[i], header.getText().toString());
			}
		}

		// Row 4 is the last in pinyin order, the member zhang, so the profile intent must carry
		// his id.
		clickRow(list, 4);
		Intent profile = waitStarted(NewContactActivity.class);
		assertEquals(zhang.id + "", profile.getStringExtra("Id"));
		assertEquals(teamId + "", profile.getStringExtra("teamId"));
		// CreatorId is passed because the app user is the team's creator; a member viewing the
		// list does not get it.
		assertEquals(creator.id, profile.getIntExtra("CreatorId", 0));
	}

	// ---------------------------------------------------------------- 2. member profile

	@Test
	public void theCreatorEditsAMembersNoteSendsATaskSeesThePerformanceAndRemovesTheMember() throws Exception {
		User creator = user("陈一");
		int teamId = team(creator, "市场部");
		User zhang = user("张三");
		join(creator, teamId, zhang);
		useApp(creator);
		syncTeam(teamId);
		// The member renames himself after the sync: the profile's memberinfo call brings it in.
		assertEquals(0, api(zhang.token, "/team/notemember?teamid=" + teamId + "&memberid=" + zhang.id
				+ "&membernote=" + enc("小张")).get("Code").getAsInt());

		Activity profile = Robolectric.buildActivity(NewContactActivity.class,
				profileIntent(NewContactActivity.class, zhang.id, teamId, creator.id)).setup().get();
		// These fields show at once from the synced local row; the note set on the server arrives
		// later through the profile's own call.
		assertEquals("张三", text(profile, R.id.team_profile_new_name));
		assertEquals("(ID:" + zhang.id + ")", text(profile, R.id.team_profile_new_id));
		assertEquals(zhang.email, text(profile, R.id.team_profile_emial_text));
		DataHelper data = DataHelper.get(context);
		// Polls the local member row until the fetched note is written; a failing query counts as
		// not yet.
		assertTrue(waitUntil(() -> {
			try {
				return "小张".equals(data.getTeamMemberDao().queryBuilder().where().eq("MemberId", zhang.id)
						.and().eq("TeamId", teamId).queryForFirst().MemberNote);
			} catch (Exception e) {
				return false;
			}
		}));

		profile.findViewById(R.id.team_profile_namenote_ll).performClick();
		AlertDialog note = dialog();
		((EditText) shadowOf(note).getView()).setText("组长");
		note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> "组长".equals(text(profile, R.id.team_profile_namenote_text))));
		assertTrue(toastSays(R.string.Contact_Modifyok));
		// Checks the server copy too, so the note was not only shown on screen.
		assertEquals("组长", HttpUtil.getMember(context, teamId, zhang.id).MemberNote);

		profile.findViewById(R.id.profile_new_send).performClick();
		Intent send = waitStarted(TaskCreateActivity.class);
		// The receiver extra is "id:name" and uses the full name, not the note just set.
		assertEquals(zhang.id + ":张三", send.getStringExtra("contact_receiver"));
		assertEquals(teamId + "", send.getStringExtra("teamId"));
		profile.findViewById(R.id.team_profile_new_performance).performClick();
		assertEquals(zhang.id + "", waitStarted(TaskCompletedActivity2.class).getStringExtra("accountid"));

		// Removal asks for confirmation, then finishes the screen and removes the member both on
		// the server and from the local store.
		profile.findViewById(R.id.profile_new_out).performClick();
		AlertDialog confirm = dialog();
		assertEquals(string(R.string.Contact_delete), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(profile::isFinishing));
		assertTrue(toastSays(R.string.Contact_deleteok));
		assertFalse(memberIds(creator, teamId).contains(zhang.id));
		assertNull(data.getTeamMemberDao().queryBuilder().where().eq("MemberId", zhang.id).and()
				.eq("TeamId", teamId).queryForFirst());
	}

	@Test
	public void aMemberMayNotEditAnotherMembersNoteNorRemoveHimself() throws Exception {
		User creator = user("陈一");
		int teamId = team(creator, "财务部");
		User zhang = user("张三");
		User li = user("李四");
		join(creator, teamId, zhang);
		join(creator, teamId, li);
		// The app runs as a plain member here, not as the creator.
		useApp(zhang);
		// A member not (or no longer) stored here: the profile has nothing to show and closes.
		Intent unstored = new Intent(context, NewContactActivity.class).putExtra("Id", li.id + "").putExtra("teamId", teamId + "");
		// Before syncTeam there is no local row for this member, so the profile finishes during
		// setup.
		assertTrue(Robolectric.buildActivity(NewContactActivity.class, unstored).setup().get().isFinishing());
		syncTeam(teamId);

		// TeamMembersActivity passes CreatorId only to the creator.
		Intent other = new Intent(context, NewContactActivity.class).putExtra("Id", li.id + "").putExtra("teamId", teamId + "");
		Activity profile = Robolectric.buildActivity(NewContactActivity.class, other).setup().get();
		// The latest dialog is captured before the click; assertSame then proves the click opened
		// no new dialog and only showed the Contact_Right toast.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		profile.findViewById(R.id.team_profile_namenote_ll).performClick();
		assertTrue(toastSays(R.string.Contact_Right));
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		Intent self = new Intent(context, NewContactActivity.class).putExtra("Id", zhang.id + "").putExtra("teamId", teamId + "");
		Activity own = Robolectric.buildActivity(NewContactActivity.class, self).setup().get();
		// On his own profile the member gets no remove button.
		assertEquals(View.GONE, own.findViewById(R.id.profile_new_out).getVisibility());
	}

	@Test
	public void aNoteOf20CharactersIsRefusedAndAPositionLeavesTheNoteAlone() throws Exception {
		User creator = user("陈一");
		int teamId = team(creator, "销售部");
		User zhang = user("张三");
		join(creator, teamId, zhang);
		useApp(creator);
		syncTeam(teamId);
		Activity profile = Robolectric.buildActivity(NewContactActivity.class,
				profileIntent(NewContactActivity.class, zhang.id, teamId, creator.id)).setup().get();

		profile.findViewById(R.id.team_profile_namenote_ll).performClick();
		AlertDialog note = dialog();
		EditText noteText = (EditText) shadowOf(note).getView();
		// Twenty characters; the OK click keeps the dialog's field with the Contact_notetext error
		// set.
		noteText.setText("一二三四五六七八九十一二三四五六七八九十");
		note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(string(R.string.Contact_notetext), noteText.getError().toString());
		// A second dialog saves a note with a space and an '&'; the server check below shows both
		// reached the server unchanged.
		profile.findViewById(R.id.team_profile_namenote_ll).performClick();
		AlertDialog again = dialog();
		((EditText) shadowOf(again).getView()).setText("老张 & 小李");
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> "老张 & 小李".equals(text(profile, R.id.team_profile_namenote_text))));

		profile.findViewById(R.id.team_profile_Position_ll).performClick();
		AlertDialog position = dialog();
		((EditText) shadowOf(position).getView()).setText("项目 经理");
		position.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> "项目 经理".equals(text(profile, R.id.team_profile_Position_text))));
		// The position edit stores Position while the note saved earlier stays as it was.
		TeamMember onServer = HttpUtil.getMember(context, teamId, zhang.id);
		assertEquals("项目 经理", onServer.Position);
		assertEquals("老张 & 小李", onServer.MemberNote);
	}

	// ---------------------------------------------------------------- 3. adding members

	@Test
	public void theCreatorFindsAUserInvitesHimAndTheInviteeSeesTheInvitation() throws Exception {
		User creator = user("陈一");
		int teamId = team(creator, "设计部");
		// The nanoTime suffix makes the name unique, so the search below matches only this user
		// and the one whose name starts with it.
		User ming = user("王小明" + System.nanoTime());
		User left = user(ming.name + "甲");
		join(creator, teamId, left);
		useApp(creator);
		syncTeam(teamId);
		// He leaves after the sync: still a member here, found again by the search.
		assertEquals(0, api(left.token, "/team/leave?teamid=" + teamId).get("Code").getAsInt());

		Activity add = Robolectric.buildActivity(TeamContactCreateActivity.class,
				new Intent(context, TeamContactCreateActivity.class).putExtra("teamId", Integer.valueOf(teamId))).setup().get();
		((EditText) add.findViewById(R.id.contact_email_edtext)).setText(ming.name);
		add.findViewById(R.id.contact_findpeople_btn).performClick();
		ListView list = (ListView) add.findViewById(R.id.contact_seek_listview);
		// Two results: ming, and left, who is no longer a member on the server.
		assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		// The search gives no fixed order, so ming's index is looked up from the first row's name.
		int at = ming.name.equals(text(row(list, 0), R.id.list_contact_seek_name)) ? 0 : 1;
		// The member's row view, bound again for the user who is no member: the invite button's background too
		View member = row(list, 1 - at);
		assertEquals(string(R.string.ContactSeek_add), text(member, R.id.list_contact_seek_add));
		// getView is handed the member's row as its convertView, the way ListView recycles rows;
		// the label must change to the invite text and the button must get a background.
		View row = list.getAdapter().getView(at, member, list);
		assertNotNull(row.findViewById(R.id.list_contact_seek_add).getBackground());
		assertEquals(ming.name, text(row, R.id.list_contact_seek_name));
		assertEquals(ming.email, text(row, R.id.list_contact_seek_email));
		TextView invite = (TextView) row.findViewById(R.id.list_contact_seek_add);
		assertEquals(string(R.string.ContactSeek_addher), invite.getText().toString());
		// The label switches to ContactSeek_send as soon as the button is clicked, before the
		// server answers; the answer shows up as the toast.
		invite.performClick();
		assertEquals(string(R.string.ContactSeek_send), invite.getText().toString());
		assertTrue(waitUntil(() -> toastSays(R.string.ContactSeek_sendok)));

		// The same user's card: a second invitation is answered 3003.
		clickRow(list, at);
		Intent card = waitStarted(ContactSeekDetailActivity.class);
		// The card is opened with teamId as an int extra.
		assertEquals(teamId, card.getIntExtra("teamId", 0));
		Activity detail = Robolectric.buildActivity(ContactSeekDetailActivity.class, card).setup().get();
		assertEquals(ming.name, text(detail, R.id.profile_fullname_text));
		detail.findViewById(R.id.add_contact_seek_btn).performClick();
		assertTrue(waitUntil(() -> toastSays(R.string.ContactSeek_sendno)));

		// Switching accounts signs the creator out; the notification screen now loads the
		// invitee's messages.
		useApp(ming);
		Activity messages = Robolectric.buildActivity(TeamNotificationActivity.class).setup().get();
		ListView inbox = (ListView) messages.findViewById(R.id.team_invitation_list);
		assertTrue(waitUntil(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() == 1));
		View message = row(inbox, 0);
		// The row text is the resource prefix followed by the team name.
		assertEquals(string(R.string.NotificationAdapter_team) + "设计部", text(message, R.id.team_be_invited_team_text));
		assertEquals("陈一 " + string(R.string.NotificationAdapter_invited), text(message, R.id.team_be_invited_contact_text));
	}

	@Test
	public void invitingIntoAFullTeamShowsTheTeamFullMessage() throws Exception {
		User creator = user("陈一");
		int teamId = team(creator, "满员组");
		// Nine joins plus the creator make ten members; the server already refuses a further
		// invitation with 3002, which is checked before the screen is tried.
		for (int i = 1; i < 10; i++) {
			join(creator, teamId, user("成员" + i));
		}
		User late = user("迟到者" + System.nanoTime());
		assertEquals(3002, invite(creator, teamId, late.id));
		useApp(creator);
		syncTeam(teamId);

		Activity add = Robolectric.buildActivity(TeamContactCreateActivity.class,
				new Intent(context, TeamContactCreateActivity.class).putExtra("teamId", teamId)).setup().get();
		((EditText) add.findViewById(R.id.contact_email_edtext)).setText(late.name);
		add.findViewById(R.id.contact_findpeople_btn).performClick();
		ListView list = (ListView) add.findViewById(R.id.contact_seek_listview);
		assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		// The same refusal reached through the search screen's invite button shows
		// ContactSeek_max.
		row(list, 0).findViewById(R.id.list_contact_seek_add).performClick();
		assertTrue(waitUntil(() -> toastSays(R.string.ContactSeek_max)));
	}

	// ---------------------------------------------------------------- 4. phone contacts

	/** The platform's contacts provider with the rows a test puts in. */
	public static class FakeContacts extends ContentProvider {
		/**
		 * Static, so its rows outlive a test; each test that uses it clears it before adding its
		 * own.
		 */
		static final List<String[]> rows = new ArrayList<String[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each row is name, number, 0 and a running index from 1, in that order.
			// MatrixCursor.addRow throws unless the app's projection has exactly four columns.
			MatrixCursor c = new MatrixCursor(projection);
			for (int i = 0; i < rows.size(); i++) {
				// Selection, arguments and sort order are ignored: every query returns all rows in
				// the order they were added.
				c.addRow(new Object[] { rows.get(i)[0], rows.get(i)[1], 0, i + 1 });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// The write and type methods are stubs, since the screens under test only query
			// contacts.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void phoneContactsMarkRegisteredUsersForInvitationAndOfferOthersAnSms() throws Exception {
		User creator = user("陈一");
		// A team is created first, so the team under test cannot get id 1; the assertion checks
		// this.
		team(creator, "先建的组");
		int teamId = team(creator, "通讯录组");
		assertTrue(teamId != 1);
		User zhao = user("赵敏");
		// 138 followed by the last eight digits of nanoTime, zero-padded; a nanoTime ending in
		// 00012345 gives 13800012345.
		String zhaoPhone = "138" + String.format("%08d", System.nanoTime() % 100000000L);
		bindPhone(zhao, zhaoPhone);
		FakeContacts.rows.clear();
		// Twenty-five fillers, Amy0 to Amy24 with numbers 13900000000 to 13900000024, which sort
		// under A ahead of the two Chinese names.
		for (int i = 0; i < 25; i++) {
			FakeContacts.rows.add(new String[] { "Amy" + i, "1390000" + String.format("%04d", i) });
		}
		// Both numbers contain spaces; the Phone extra checked below shows them with the spaces
		// removed.
		FakeContacts.rows.add(new String[] { "钱多多", "137 0000 3333" });
		FakeContacts.rows.add(new String[] { "赵敏", zhaoPhone.substring(0, 3) + " " + zhaoPhone.substring(3, 7) + " " + zhaoPhone.substring(7) });
		// Registering under ContactsContract.AUTHORITY makes the app's contact queries reach
		// FakeContacts.
		Robolectric.buildContentProvider(FakeContacts.class).create(ContactsContract.AUTHORITY);
		useApp(creator);
		syncTeam(teamId);

		Activity add = Robolectric.buildActivity(TeamContactCreateActivity.class,
				new Intent(context, TeamContactCreateActivity.class).putExtra("teamId", teamId)).setup().get();
		add.findViewById(R.id.phone_contacts).performClick();
		Intent phones = waitStarted(ContactPhoneActivity.class);
		// 27 contacts: the 25 fillers and the two named ones.
		assertEquals(27, ((List<?>) phones.getSerializableExtra("user")).size());
		// The Phone extra joins the numbers with commas, and here the last two appear next to each
		// other in insertion order.
		assertTrue(phones.getStringExtra("Phone").contains("13700003333," + zhaoPhone));

		Activity screen = Robolectric.buildActivity(ContactPhoneActivity.class, phones).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.contact_phones_list);
		assertTrue(waitUntil(() -> list.getAdapter() != null));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(27, list.getAdapter().getCount());
		// Qian and Zhao sort after all the A rows, at positions 25 and 26.
		View qian = row(list, 25);
		assertEquals("钱多多", text(qian, R.id.list_contact_phone_name));
		assertEquals("Q", text(qian, R.id.list_contact_side));
		View zhaoRow = row(list, 26);
		assertEquals("赵敏", text(zhaoRow, R.id.list_contact_phone_name));
		TextView zhaoButton = (TextView) zhaoRow.findViewById(R.id.list_contact_phone_add);
		// The registered contact is offered an invitation; the unregistered one is offered a
		// registration, which the click below turns into an SMS.
		assertEquals(string(R.string.ChangePhoneNumber_Invitationadd), zhaoButton.getText().toString());
		assertEquals(string(R.string.ChangePhoneNumber_Registration), text(qian, R.id.list_contact_phone_add));

		// The letter bar: touching "Z" brings 赵敏's row into view.
		SideBar bar = (SideBar) screen.findViewById(R.id.sidrbar);
		assertTrue(bar.getHeight() > 0);
		long now = SystemClock.uptimeMillis();
		// y is 25.5/27 of the bar's height; with a height of 270 that is 255. Pressing there
		// selects Z, shown in the dialog view while the finger is down.
		float y = bar.getHeight() * 25.5f / 27;
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals("Z", text(screen, R.id.dialog));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
		// After release the list has scrolled so that its last row, position 26, is visible and
		// the first visible row is no longer 0.
		assertTrue(waitUntil(() -> list.getFirstVisiblePosition() > 0 && list.getLastVisiblePosition() == 26));

		zhaoButton.performClick();
		// The label changes at once and the toast follows the server's reply; the invitation then
		// exists as a type-2 message in zhao's inbox.
		assertEquals(string(R.string.ChangePhoneNumber_Alreadyadd), zhaoButton.getText().toString());
		assertTrue(waitUntil(() -> toastSays(R.string.ChangePhoneNumber_ok)));
		assertTrue(applyId(zhao, teamId, 2) > 0);

		qian.findViewById(R.id.list_contact_phone_add).performClick();
		// The SMS intent goes to the number without spaces, and its body is the text followed by
		// the signup link ending in the team id.
		Intent sms = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13700003333", sms.getData().toString());
		assertEquals(string(R.string.ChangePhoneNumber_text) + TaskPlusConfig.URL_NO_API + "/account/signup/" + teamId,
				sms.getStringExtra("sms_body"));
	}

	@Test
	public void phoneContactsNamedWithDigitsKeepTheirOrderAfterTheLetters() throws Exception {
		useApp(user("陈一"));
		// The contact list is built here and passed as the extra, so neither the search screen nor
		// the contacts provider is involved.
		ArrayList<PhoneContact> contacts = new ArrayList<PhoneContact>();
		for (String name : new String[] { "10086", "12306", "Amy" }) {
			PhoneContact c = new PhoneContact();
			c.setName(name);
			c.setNumber(name);
			contacts.add(c);
		}
		Activity screen = Robolectric.buildActivity(ContactPhoneActivity.class, new Intent(context, ContactPhoneActivity.class)
				.putExtra("user", contacts).putExtra("Phone", "10086,12306")).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.contact_phones_list);
		assertTrue(waitUntil(() -> list.getAdapter() != null));
		// Letters come before digits, and names that start with a digit keep their input order,
		// 10086 then 12306.
		String[] names = { "Amy", "10086", "12306" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(row(list, i), R.id.list_contact_phone_name));
		}
	}

	// ---------------------------------------------------------------- 5. notifications

	private ListView notifications(int rows) throws Exception {
		// Builds a new notification screen on each call and waits until the list holds exactly the
		// given number of rows.
		Activity messages = Robolectric.buildActivity(TeamNotificationActivity.class).setup().get();
		ListView list = (ListView) messages.findViewById(R.id.team_invitation_list);
		assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows));
		return list;
	}

	/** The message row about that team (or from that person). */
	private static View rowAbout(ListView list, String text) {
		// Both text views of a row are searched, so a team name or an applicant's name finds it;
		// none found throws AssertionError.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			if (text(row, R.id.team_be_invited_team_text).contains(text) || text(row, R.id.team_be_invited_contact_text).contains(text)) {
				return row;
			}
		}
		throw new AssertionError("no message about " + text);
	}

	@Test
	public void theInviteeAcceptsOneInvitationAndRefusesAnother() throws Exception {
		User creator = user("陈一");
		int yes = team(creator, "甲组");
		int no = team(creator, "乙组");
		User me = user("张三");
		// The Codes are not checked; the two invitations are expected as the two rows below.
		invite(creator, yes, me.id);
		invite(creator, no, me.id);
		useApp(me);

		ListView list = notifications(2);
		rowAbout(list, "甲组").findViewById(R.id.team_be_invited_yes_btn).performClick();
		assertTrue(waitUntil(() -> toastSays(R.string.NotificationAdapter_addteamyes)));
		// The accepted invitation's row is removed, leaving one.
		assertTrue(waitUntil(() -> list.getAdapter().getCount() == 1));
		assertTrue(memberIds(creator, yes).contains(me.id));
		// Accepting also stores the team locally and adds it to the team list the server returns
		// for the invitee.
		assertNotNull(DataHelper.get(context).getTeamDao().queryForId(yes));
		boolean listed = false;
		for (Team t : HttpUtil.getTeam(context)) {
			listed |= t.TeamId == yes;
		}
		assertTrue(listed);

		rowAbout(list, "乙组").findViewById(R.id.team_be_invited_no_btn).performClick();
		// Refusing the last invitation empties the list, and the screen shows its no-invitation
		// layout.
		assertTrue(waitUntil(() -> toastSays(R.string.NotificationAdapter_Refuseteamno3)));
		Activity screen = (Activity) list.getContext();
		assertTrue(waitUntil(() -> screen.findViewById(R.id.no_team_invitation_ll).getVisibility() == View.VISIBLE));
		assertFalse(memberIds(creator, no).contains(me.id));
	}

	@Test
	public void theCreatorAcceptsOneApplicationAndRefusesAnother() throws Exception {
		User me = user("陈一");
		int teamId = team(me, "丙组");
		User li = user("李四");
		User wang = user("王五");
		// Join requests become applications in the creator's messages, one row for each applicant.
		assertEquals(0, api(li.token, "/team/joinrequest?teamid=" + teamId).get("Code").getAsInt());
		assertEquals(0, api(wang.token, "/team/joinrequest?teamid=" + teamId).get("Code").getAsInt());
		useApp(me);

		ListView list = notifications(2);
		View liRow = rowAbout(list, "李四");
		// An application row reads the applicant's name, a space, then the teamaddme text.
		assertEquals("李四 " + string(R.string.NotificationAdapter_teamaddme), text(liRow, R.id.team_be_invited_contact_text));
		liRow.findViewById(R.id.team_be_invited_yes_btn).performClick();
		assertTrue(waitUntil(() -> toastSays(R.string.NotificationAdapter_teamaddyes)));
		assertTrue(waitUntil(() -> list.getAdapter().getCount() == 1));
		rowAbout(list, "王五").findViewById(R.id.team_be_invited_no_btn).performClick();
		assertTrue(waitUntil(() -> toastSays(R.string.NotificationAdapter_teamaddno)));

		// The server's member list reflects both answers: li added, wang not.
		List<Integer> members = memberIds(me, teamId);
		assertTrue(members.contains(li.id));
		assertFalse(members.contains(wang.id));
	}

	// ---------------------------------------------------------------- 6. legacy member screens

	@Test
	public void contactAndContactDetailShowTheMember() throws Exception {
		User creator = user("陈一");
		int teamId = team(creator, "旧版组");
		User zhang = user("张三");
		join(creator, teamId, zhang);
		useApp(creator);
		syncTeam(teamId);

		Activity contact = Robolectric.buildActivity(ContactActivity.class,
				profileIntent(ContactActivity.class, zhang.id, teamId, creator.id)).setup().get();
		assertEquals("张三", text(contact, R.id.contact_fullname_text));
		assertEquals("(ID:" + zhang.id + ")", text(contact, R.id.contact_account_text));
		// The delete item is in the options menu because CreatorId was passed for the creator.
		assertNotNull(shadowOf(contact).getOptionsMenu().findItem(R.id.action_team_member_delete));

		contact.findViewById(R.id.contact_detail_ll).performClick();
		Intent detailIntent = waitStarted(ContactDetailActivity.class);
		// The detail screen is built from the intent the contact screen started, so it gets the
		// same extras.
		Activity detail = Robolectric.buildActivity(ContactDetailActivity.class, detailIntent).setup().get();
		assertEquals("张三", text(detail, R.id.contact_fullname_text));
		assertEquals(zhang.email, text(detail, R.id.contact_email_text));
	}
}
