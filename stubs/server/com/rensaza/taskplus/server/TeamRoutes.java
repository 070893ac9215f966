/*
 * The replacement server's team calls (/api/team/..., /api/message/...): the user's teams, search,
 * free creation, edits, members, join requests and invitations and their answers, and the messages
 * (requests and invitations addressed to the user).
 *
 * The team creator edits the team, invites and removes members and answers join requests; an invited
 * user answers the invitation. Teams are sent as seen by the caller (MemberType, MemberId, JoinTime,
 * MemberNote, IsJoined of the caller's membership) with live counts.
 */
package com.rensaza.taskplus.server;

import com.rensaza.taskplus.server.ReplacementServer.Account;
import com.rensaza.taskplus.server.ReplacementServer.Call;
import com.rensaza.taskplus.server.Store.Apply;
import com.rensaza.taskplus.server.Store.Team;
import com.rensaza.taskplus.server.Store.TeamMember;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class TeamRoutes {

	private final ReplacementServer s;
	private final Store st;

	TeamRoutes(ReplacementServer s) {
		this.s = s;
		this.st = s.store;
		s.route("/api/team/mine", this::mine);
		s.route("/api/team/find", this::find);
		s.route("/api/team/create", this::create);
		s.route("/api/team/search", this::search);
		s.route("/api/team/joinrequest", this::joinRequest);
		s.route("/api/team/modify", this::modify);
		s.route("/api/team/uploadavatar", this::uploadAvatar);
		s.route("/api/team/leave", this::leave);
		s.route("/api/team/listmembers", this::listMembers);
		s.route("/api/team/memberinfo", this::memberInfo);
		s.route("/api/team/notemember", this::noteMember);
		s.route("/api/team/removemember", this::removeMember);
		s.route("/api/team/searchusers", this::searchUsers);
		s.route("/api/team/addmemberrequest", this::addMemberRequest);
		s.route("/api/team/acceptjoin", c -> answer(c, Store.APPLY_JOIN, true));
		s.route("/api/team/refusejoin", c -> answer(c, Store.APPLY_JOIN, false));
		s.route("/api/team/acceptaddmember", c -> answer(c, Store.APPLY_INVITE, true));
		s.route("/api/team/refuseaddmember", c -> answer(c, Store.APPLY_INVITE, false));
		s.route("/api/message/mine", this::messages);
		s.route("/api/message/minecount", this::messageCount);
	}

	// ---------------------------------------------------------------- views

	private String name(Integer accountId) {
		Account a = accountId == null ? null : s.accounts.get(accountId);
		return a == null ? null : a.FullName;
	}

	/** The team as the caller sees it. */
	Team view(Team t, int caller) {
		Team v = new Team();
		v.TeamId = t.TeamId;
		v.CreatorId = t.CreatorId;
		v.TeamName = t.TeamName;
		v.MaxMembers = t.MaxMembers;
		v.CurrentMembers = t.members.size();
		v.MaxSpaces = t.MaxSpaces;
		v.CurrentSpaces = st.teamSpaces(t.TeamId);
		v.MaxTasks = t.MaxTasks;
		v.CurrentTasks = st.teamTaskCount(t.TeamId);
		v.Description = t.Description;
		v.Tags = t.Tags;
		v.CreatorName = name(t.CreatorId);
		v.ExpireDate = t.ExpireDate;
		v.CreateTime = t.CreateTime;
		v.AboutMe = "";
		TeamMember m = st.member(t, caller);
		v.IsJoined = m != null;
		if (m != null) {
			v.MemberType = m.MemberType;
			v.MemberId = m.MemberId;
			v.JoinTime = m.JoinTime;
			v.MemberNote = m.MemberNote;
		}
		return v;
	}

	/** The membership with the member's account details. */
	private TeamMember view(TeamMember m) {
		TeamMember v = new TeamMember();
		v.Id = m.Id;
		v.TeamId = m.TeamId;
		v.MemberId = m.MemberId;
		v.MemberType = m.MemberType;
		v.JoinTime = m.JoinTime;
		v.MemberNote = m.MemberNote;
		Account a = s.accounts.get(m.MemberId);
		if (a != null) {
			v.FullName = a.FullName;
			v.Email = a.Email;
			v.Phone = a.Phone;
			v.Position = m.Position != null ? m.Position : a.Position;
			v.Organization = a.Organization;
			v.Address = a.Address;
			v.City = a.City;
		}
		return v;
	}

	private Apply view(Apply a) {
		Apply v = new Apply();
		v.TeamId = a.TeamId;
		Team t = st.teams.get(a.TeamId);
		v.TeamName = t == null ? null : t.TeamName;
		v.ApplyId = a.ApplyId;
		v.ApplyerId = a.ApplyerId;
		v.ApplyerName = name(a.ApplyerId);
		v.ApplyType = a.ApplyType;
		v.ApplyTime = a.ApplyTime;
		v.Note = a.Note;
		v.StatusCode = a.StatusCode;
		v.StatusTime = a.StatusTime;
		return v;
	}

	/** {"Code","Message","Team"}: the reply of addmemberrequest and of the answers. */
	private static void teamReply(Call c, int code, String message, Team team) throws IOException {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Code", code);
		m.put("Message", message);
		m.put("Team", team);
		c.json(200, m);
	}

	private Team team(Call c) {
		Integer id = c.intParam("teamid");
		return id == null ? null : st.teams.get(id);
	}

	// ---------------------------------------------------------------- teams

	/** mine : every team the user created or joined. */
	private void mine(Call c) throws IOException {
		Account me = s.auth(c);
		List<Team> list = new ArrayList<Team>();
		for (Team t : st.teams.values()) {
			if (st.member(t, me.AccountId) != null) {
				list.add(view(t, me.AccountId));
			}
		}
		c.reply(0, "", list);
	}

	/** find?teamid= : Data = the team (also for a team the user has not joined). */
	private void find(Call c) throws IOException {
		Account me = s.auth(c);
		Team t = team(c);
		if (t == null) {
			c.reply(1001, "团队不存在", null);
			return;
		}
		c.reply(0, "", view(t, me.AccountId));
	}

	/** create?name=&description= : a free team with the caller as creator and first member. */
	private void create(Call c) throws IOException {
		Account me = s.auth(c);
		String name = c.param("name");
		if (name == null || name.trim().length() == 0) {
			c.reply(1001, "团队名称不能为空", null);
			return;
		}
		Team t = st.newTeam(name.trim(), c.param("description"), me.AccountId);
		c.reply(0, "", view(t, me.AccountId));
	}

	/** search?text= : teams whose name holds the text, or whose id it is; IsJoined for the caller. */
	private void search(Call c) throws IOException {
		Account me = s.auth(c);
		String text = c.param("text");
		List<Team> list = new ArrayList<Team>();
		if (text != null) {
			String q = text.trim().toLowerCase(Locale.ROOT);
			for (Team t : st.teams.values()) {
				if (t.TeamName.toLowerCase(Locale.ROOT).contains(q) || String.valueOf(t.TeamId).equals(q)) {
					list.add(view(t, me.AccountId));
				}
			}
		}
		c.reply(0, "", list);
	}

	/** joinrequest?teamid= : a join request the creator sees; 3003 member or pending, 3002 full. */
	private void joinRequest(Call c) throws IOException {
		Account me = s.auth(c);
		Team t = team(c);
		if (t == null) {
			c.reply(1001, "团队不存在", null);
			return;
		}
		if (st.member(t, me.AccountId) != null || st.pendingApply(t.TeamId, me.AccountId) != null) {
			c.reply(3003, "已是团队成员或已申请", null);
			return;
		}
		if (t.members.size() >= t.MaxMembers) {
			c.reply(3002, "团队成员已满", null);
			return;
		}
		st.newApply(t, Store.APPLY_JOIN, me.AccountId, t.CreatorId);
		c.reply(0, "", null);
	}

	/** modify?teamid=&name=&description= : the creator renames or describes the team. */
	private void modify(Call c) throws IOException {
		Account me = s.auth(c);
		Team t = team(c);
		if (t == null || t.CreatorId != me.AccountId) {
			c.reply(1001, t == null ? "团队不存在" : "只有团队创建者可以修改团队", null);
			return;
		}
		String name = c.param("name");
		if (name != null && name.trim().length() > 0) {
			t.TeamName = name.trim();
		}
		t.Description = c.param("description");
		c.reply(0, "", view(t, me.AccountId));
	}

	/** POST uploadavatar?teamId=, raw JPEG body : served at FILE_URL + "team/" + teamId + ".jpg". */
	private void uploadAvatar(Call c) throws IOException {
		Account me = s.auth(c);
		byte[] data = Store.body(c);
		Team t = team(c);
		if (t == null || t.CreatorId != me.AccountId) {
			c.reply(1001, t == null ? "团队不存在" : "只有团队创建者可以修改团队", null);
			return;
		}
		if (data.length == 0) {
			c.reply(1001, "没有收到图片", null);
			return;
		}
		st.teamAvatars.put(t.TeamId, data);
		c.reply(0, "", null);
	}

	/** leave?teamid= : a member (not the creator) leaves. */
	private void leave(Call c) throws IOException {
		Account me = s.auth(c);
		Team t = team(c);
		TeamMember m = t == null ? null : st.member(t, me.AccountId);
		if (m == null) {
			c.reply(1001, "你不是该团队成员", null);
			return;
		}
		if (t.CreatorId == me.AccountId) {
			c.reply(1001, "团队创建者不能退出团队", null);
			return;
		}
		t.members.remove(m);
		c.reply(0, "", null);
	}

	// ---------------------------------------------------------------- members

	/** listmembers?teamid=&p=&s= : the members (creator first, then by joining), paged; members only. */
	private void listMembers(Call c) throws IOException {
		Account me = s.auth(c);
		Team t = team(c);
		if (t == null || st.member(t, me.AccountId) == null) {
			c.reply(1001, t == null ? "团队不存在" : "你不是该团队成员", null);
			return;
		}
		List<TeamMember> list = new ArrayList<TeamMember>();
		for (TeamMember m : t.members) {
			list.add(view(m));
		}
		Collections.sort(list, (a, b) -> {
			if ((a.MemberId == t.CreatorId.intValue()) != (b.MemberId == t.CreatorId.intValue())) {
				return a.MemberId == t.CreatorId.intValue() ? -1 : 1;
			}
			return a.Id - b.Id;
		});
		c.reply(0, "", Store.page(list, c));
	}

	/** memberinfo?teamid=&memberid= (account id) : the bare TeamMember; not found is a 404. */
	private void memberInfo(Call c) throws IOException {
		Account me = s.auth(c);
		Team t = team(c);
		Integer id = c.intParam("memberid");
		TeamMember m = t == null || id == null || st.member(t, me.AccountId) == null ? null : st.member(t, id);
		if (m == null) {
			c.json(404, ReplacementServer.envelope(1001, "成员不存在", null));
			return;
		}
		c.json(200, view(m));
	}

	/**
	 * notemember?teamid=&memberid=&membernote= : the member or the creator sets the member's note;
	 * with position= instead, the member's position in the team (the note stays).
	 */
	private void noteMember(Call c) throws IOException {
		Account me = s.auth(c);
		Team t = team(c);
		Integer id = c.intParam("memberid");
		TeamMember m = t == null || id == null ? null : st.member(t, id);
		if (m == null) {
			c.reply(1001, "成员不存在", null);
			return;
		}
		if (id != me.AccountId && t.CreatorId != me.AccountId) {
			c.reply(1001, "只能修改自己的备注", null);
			return;
		}
		if (c.param("position") != null) {
			m.Position = c.param("position");
		} else {
			m.MemberNote = c.param("membernote");
		}
		c.reply(0, "", null);
	}

	/** removemember?teamid=&memberid= : the creator removes another member. */
	private void removeMember(Call c) throws IOException {
		Account me = s.auth(c);
		Team t = team(c);
		Integer id = c.intParam("memberid");
		if (t == null || t.CreatorId != me.AccountId) {
			c.reply(1001, t == null ? "团队不存在" : "只有团队创建者可以移除成员", null);
			return;
		}
		TeamMember m = id == null ? null : st.member(t, id);
		if (m == null || id == me.AccountId) {
			c.reply(1001, m == null ? "成员不存在" : "不能移除自己", null);
			return;
		}
		t.members.remove(m);
		c.reply(0, "", null);
	}

	/** searchusers?teamid=&text= : accounts not in the team whose name, e-mail, phone or id match. */
	private void searchUsers(Call c) throws IOException {
		Account me = s.auth(c);
		Team t = team(c);
		if (t == null || st.member(t, me.AccountId) == null) {
			c.reply(1001, t == null ? "团队不存在" : "你不是该团队成员", null);
			return;
		}
		String text = c.param("text");
		List<Account> list = new ArrayList<Account>();
		if (text != null) {
			String q = text.trim().toLowerCase(Locale.ROOT);
			String digits = q.replaceAll("[^0-9]", "");
			for (Account a : s.accounts.values()) {
				if (st.member(t, a.AccountId) != null) {
					continue;
				}
				if (String.valueOf(a.AccountId).equals(q)
						|| (a.FullName != null && a.FullName.toLowerCase(Locale.ROOT).contains(q))
						|| (a.Email != null && a.Email.toLowerCase(Locale.ROOT).contains(q))
						|| (a.Phone != null && digits.length() > 0 && digits.equals(q) && a.Phone.contains(digits))) {
					list.add(st.fresh(a));
				}
			}
		}
		c.reply(0, "", list);
	}

	/**
	 * addmemberrequest?teamid=&memberid= : the creator invites an account (the invitee sees it in
	 * message/mine). 3003 already a member or invited, 3002 team full. Payload under "Team".
	 */
	private void addMemberRequest(Call c) throws IOException {
		Account me = s.auth(c);
		Team t = team(c);
		if (t == null || t.CreatorId != me.AccountId) {
			teamReply(c, 1001, t == null ? "团队不存在" : "只有团队创建者可以邀请成员", null);
			return;
		}
		Integer id = c.intParam("memberid");
		Account invitee = id == null ? null : s.accounts.get(id);
		if (invitee == null) {
			teamReply(c, 1001, "用户不存在", view(t, me.AccountId));
			return;
		}
		if (st.member(t, id) != null || st.pendingApply(t.TeamId, id) != null) {
			teamReply(c, 3003, "已是团队成员或已邀请", view(t, me.AccountId));
			return;
		}
		if (t.members.size() >= t.MaxMembers) {
			teamReply(c, 3002, "团队成员已满", view(t, me.AccountId));
			return;
		}
		if (Store.expired(t)) {
			teamReply(c, 1001, "团队已过期", view(t, me.AccountId));
			return;
		}
		st.newApply(t, Store.APPLY_INVITE, me.AccountId, id);
		teamReply(c, 0, "", view(t, me.AccountId));
	}

	/** An account signed up from an SMS invitation link: the team's creator invites it. */
	void inviteOnSignup(int teamId, Account a) {
		Team t = st.teams.get(teamId);
		if (t != null && st.member(t, a.AccountId) == null && st.pendingApply(teamId, a.AccountId) == null) {
			st.newApply(t, Store.APPLY_INVITE, t.CreatorId, a.AccountId);
		}
	}

	/**
	 * acceptjoin / refusejoin (the creator, a join request) and acceptaddmember / refuseaddmember (the
	 * invitee, an invitation), ?applyid= : payload the team as the caller now sees it, under "Team".
	 * Accepting: 3002 when the team is full, 3003 when the person is already a member.
	 */
	private void answer(Call c, byte type, boolean accept) throws IOException {
		Account me = s.auth(c);
		Integer id = c.intParam("applyid");
		Apply a = id == null ? null : st.applies.get(id);
		Team t = a == null ? null : st.teams.get(a.TeamId);
		if (t == null || a.ApplyType != type || a.targetId != me.AccountId) {
			teamReply(c, 1001, "申请不存在", null);
			return;
		}
		if (a.StatusCode != Store.APPLY_PENDING) {
			teamReply(c, 1001, "该申请已处理", view(t, me.AccountId));
			return;
		}
		int joiner = type == Store.APPLY_JOIN ? a.ApplyerId : me.AccountId;
		if (accept) {
			if (st.member(t, joiner) != null) {
				a.StatusCode = Store.APPLY_ACCEPTED;
				a.StatusTime = new Date();
				teamReply(c, 3003, "已是团队成员", view(t, me.AccountId));
				return;
			}
			if (t.members.size() >= t.MaxMembers) {
				teamReply(c, 3002, "团队成员已满", view(t, me.AccountId));
				return;
			}
			st.addMember(t, joiner, Store.MEMBER_ORDINARY);
		}
		a.StatusCode = accept ? Store.APPLY_ACCEPTED : Store.APPLY_REFUSED;
		a.StatusTime = new Date();
		teamReply(c, 0, "", view(t, me.AccountId));
	}

	// ---------------------------------------------------------------- messages

	private List<Apply> messagesOf(int me) {
		List<Apply> list = new ArrayList<Apply>();
		for (Apply a : st.applies.values()) {
			if (a.targetId == me) {
				list.add(a);
			}
		}
		return list;
	}

	/**
	 * message/mine : the unanswered join requests to the user's teams and invitations to the user,
	 * newest first (as many as message/minecount counts).
	 */
	private void messages(Call c) throws IOException {
		Account me = s.auth(c);
		List<Apply> list = new ArrayList<Apply>();
		for (Apply a : messagesOf(me.AccountId)) {
			if (a.StatusCode == Store.APPLY_PENDING) {
				list.add(view(a));
			}
		}
		Collections.reverse(list);
		c.reply(0, "", list);
	}

	/** message/minecount : Data = how many of them are still unanswered. */
	private void messageCount(Call c) throws IOException {
		Account me = s.auth(c);
		int n = 0;
		for (Apply a : messagesOf(me.AccountId)) {
			if (a.StatusCode == Store.APPLY_PENDING) {
				n++;
			}
		}
		c.reply(0, "", n);
	}
}
