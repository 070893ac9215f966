/*
 * The replacement server's task calls (/api/task/..., the files listing and removal): lists by day,
 * status, priority, place and text, the home counters, create and whole-task save, the single-field
 * edits, the task log (comments, shared positions, pictures, system entries) and attachments.
 *
 * Whose tasks: a user's lists hold the tasks the user executes or takes part in (an actor); search
 * also finds the ones the user created. A task can be seen by its creator, executor and actors and by
 * the members of its team, and changed by its creator, executor and actors and by its team's creator.
 * Every change writes a system entry (type 2) to the task log.
 */
package com.rensaza.taskplus.server;

import com.rensaza.taskplus.server.ReplacementServer.Account;
import com.rensaza.taskplus.server.ReplacementServer.Call;
import com.rensaza.taskplus.server.Store.Actor;
import com.rensaza.taskplus.server.Store.Attachment;
import com.rensaza.taskplus.server.Store.FileInfo;
import com.rensaza.taskplus.server.Store.StoredFile;
import com.rensaza.taskplus.server.Store.Task;
import com.rensaza.taskplus.server.Store.Team;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class TaskRoutes {

	/** Thrown by the checks of a call; answered with Code 1001 (or the given code) and the message. */
	static class Refused extends RuntimeException {
		final int code;

		Refused(String message) {
			this(1001, message);
		}

		Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One single-field edit; it changes the task (and logs) or throws Refused. */
	private interface Edit {
		void apply(Call c, Task t, Account me);
	}

	private final ReplacementServer s;
	private final Store st;

	TaskRoutes(ReplacementServer s) {
		this.s = s;
		this.st = s.store;
		s.route("/api/task/create", this::create);
		s.route("/api/task/process", this::process);
		s.route("/api/task/addactors", this::addActors);
		s.route("/api/task/doing", this::doing);
		s.route("/api/task/taskcount", this::taskCount);
		s.route("/api/task/inbox", this::inbox);
		s.route("/api/task/status", this::status);
		s.route("/api/task/priority", this::priority);
		s.route("/api/task/location", this::location);
		s.route("/api/task/search", this::search);
		s.route("/api/task/find", this::find);
		s.route("/api/task/listcompleted", this::listCompleted);
		s.route("/api/task/editbody", c -> edit(c, this::editBody));
		s.route("/api/task/changestatus", c -> edit(c, this::changeStatus));
		s.route("/api/task/changeexecutor", c -> edit(c, this::changeExecutor));
		s.route("/api/task/movetoteam", c -> edit(c, this::moveToTeam));
		s.route("/api/task/changepriority", c -> edit(c, this::changePriority));
		s.route("/api/task/changeendtime", c -> edit(c, this::changeEndTime));
		s.route("/api/task/changelocation", c -> edit(c, this::changeLocation));
		s.route("/api/task/deletemine", this::deleteMine);
		s.route("/api/task/comment", this::comment);
		s.route("/api/task/sharelocation", this::shareLocation);
		s.route("/api/task/listadditions", this::listAdditions);
		s.route("/api/task/getlogcount", this::logCount);
		s.route("/api/task/writelog", this::writeLog);
		s.route("/api/task/uploadattachment", this::uploadAttachment);
		s.route("/api/api/files", this::files);
		s.route("/api/store/removefile", this::removeFile);
	}

	// ---------------------------------------------------------------- who, views, order

	private static boolean isActor(Task t, int accountId) {
		if (t.Actors != null) {
			for (Actor a : t.Actors) {
				if (a.ActorId != null && a.ActorId == accountId) {
					return true;
				}
			}
		}
		return false;
	}

	/** The user executes the task or takes part in it. */
	private static boolean mine(Task t, int me) {
		return (t.ExecutorId != null && t.ExecutorId == me) || isActor(t, me);
	}

	private boolean visible(Task t, int me) {
		return mine(t, me) || (t.CreatorId != null && t.CreatorId == me) || st.isMember(t.TeamId, me);
	}

	private boolean canEdit(Task t, int me) {
		if (mine(t, me) || (t.CreatorId != null && t.CreatorId == me)) {
			return true;
		}
		Team team = t.TeamId == null ? null : st.teams.get(t.TeamId);
		return team != null && team.CreatorId == me;
	}

	private static boolean unfinished(Task t) {
		return t.StatusCode != Store.TASK_COMPLETE && t.StatusCode != Store.TASK_ABANDON;
	}

	private String name(Integer accountId) {
		Account a = accountId == null ? null : s.accounts.get(accountId);
		return a == null ? null : a.FullName;
	}

	/** A copy of the task as the app reads it: files, sub-tasks and counts filled in. */
	Task view(Task t) {
		Task v = ReplacementServer.gson.fromJson(ReplacementServer.gson.toJson(t), Task.class);
		v.Attachments = new ArrayList<Attachment>();
		int additions = 0;
		for (Attachment a : st.additions) {
			if (a.TaskId.equals(t.TaskId)) {
				additions++;
				if (a.AdditionType == Store.LOG_FILE && st.files.containsKey(a.fileId) && !st.files.get(a.fileId).taskLog) {
					v.Attachments.add(a);
				}
			}
		}
		v.SubTasks = new ArrayList<Task>();
		for (Task child : st.tasks.values()) {
			if (t.TaskId.equals(child.ParentId)) {
				v.SubTasks.add(view(child));
			}
		}
		if (v.Actors == null) {
			v.Actors = new ArrayList<Actor>();
		}
		v.ActorsNumber = v.Actors.size();
		v.AttachmentNumber = v.Attachments.size();
		v.AdditionCount = additions;
		return v;
	}

	/** Views of the tasks, latest status change first. */
	private List<Task> views(List<Task> list) {
		List<Task> sorted = new ArrayList<Task>(list);
		Collections.sort(sorted, (a, b) -> {
			long ta = a.StatusTime == null ? 0 : a.StatusTime.getTime();
			long tb = b.StatusTime == null ? 0 : b.StatusTime.getTime();
			return ta != tb ? Long.compare(tb, ta) : Integer.compare(b.TaskId, a.TaskId);
		});
		List<Task> out = new ArrayList<Task>();
		for (Task t : sorted) {
			out.add(view(t));
		}
		return out;
	}

	private interface Filter {
		boolean accept(Task t);
	}

	private List<Task> select(Filter f) {
		List<Task> out = new ArrayList<Task>();
		for (Task t : st.tasks.values()) {
			if (f.accept(t)) {
				out.add(t);
			}
		}
		return out;
	}

	/** taskid (or the Sentid some calls send) : the task, or Refused. */
	private Task task(Call c) {
		Integer id = c.intParam("taskid");
		if (id == null) {
			id = c.intParam("sentid");
		}
		Task t = id == null ? null : st.tasks.get(id);
		if (t == null) {
			throw new Refused("任务不存在");
		}
		return t;
	}

	/** Adds a task log entry by the account. */
	private Attachment log(Task t, Account by, int type, String text) {
		Attachment a = new Attachment();
		a.AdditionId = st.nextAdditionId++;
		a.AdditionType = type;
		a.TaskId = t.TaskId;
		a.Text = text;
		a.AccountId = by.AccountId;
		a.AccountName = by.FullName;
		a.AddTime = new Date();
		st.additions.add(a);
		return a;
	}

	/** Runs a call whose checks may throw Refused; answers the refusal with its code. */
	private interface Body {
		void run() throws IOException;
	}

	private static void refusable(Call c, Body body) throws IOException {
		try {
			body.run();
		} catch (Refused r) {
			c.reply(r.code, r.getMessage(), null);
		}
	}

	// ---------------------------------------------------------------- day windows and distance

	/** Local midnight of today + offset days. */
	private static long dayStart(int offset) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_YEAR, offset);
		return cal.getTimeInMillis();
	}

	/** The home tab of day -1 (overdue), 0..4 (today + n) or 5 (later, or no end time). */
	private static boolean inDay(Task t, int day) {
		if (day >= 5) {
			return t.EndTime == null || t.EndTime.getTime() >= dayStart(5);
		}
		if (t.EndTime == null) {
			return false;
		}
		long end = t.EndTime.getTime();
		if (day < 0) {
			return end < dayStart(0);
		}
		return end >= dayStart(day) && end < dayStart(day + 1);
	}

	/** Metres between two points (haversine). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	// ---------------------------------------------------------------- lists

	private List<Task> dayTasks(int me, int day) {
		return select(t -> mine(t, me) && unfinished(t) && inDay(t, day));
	}

	private List<Task> inboxTasks(int me) {
		return select(t -> mine(t, me) && unfinished(t) && t.TeamId == null);
	}

	private List<Task> priorityTasks(int me) {
		return select(t -> mine(t, me) && unfinished(t) && t.Priority != 0);
	}

	/** The user's unfinished tasks placed within radius metres of the point. */
	private List<Task> nearTasks(int me, Double lng, Double lat, Integer radius) {
		if (lng == null || lat == null) {
			return new ArrayList<Task>();
		}
		int r = radius == null || radius <= 0 ? 2000 : radius;
		return select(t -> mine(t, me) && unfinished(t) && t.LocationLat != null && t.LocationLng != null
				&& distance(lat, lng, t.LocationLat, t.LocationLng) <= r);
	}

	/** doing?day=-1..5 (the home tabs) or doing?Teamid= (the team's unfinished tasks). */
	private void doing(Call c) throws IOException {
		Account me = s.auth(c);
		Integer teamId = c.intParam("teamid");
		Integer day = c.intParam("day");
		List<Task> list;
		if (teamId != null) {
			if (!st.isMember(teamId, me.AccountId)) {
				c.reply(1001, "你不是该团队成员", null);
				return;
			}
			list = select(t -> teamId.equals(t.TeamId) && unfinished(t));
		} else if (day != null) {
			list = dayTasks(me.AccountId, day);
		} else {
			list = select(t -> mine(t, me.AccountId) && unfinished(t));
		}
		c.reply(0, "", views(list));
	}

	/** taskcount?lng=&lat=&radius= : the home counters (TaskNumber). */
	private void taskCount(Call c) throws IOException {
		Account me = s.auth(c);
		int id = me.AccountId;
		Map<String, Object> n = new LinkedHashMap<String, Object>();
		n.put("Inbox", inboxTasks(id).size());
		n.put("DayPast", dayTasks(id, -1).size());
		n.put("DayToday", dayTasks(id, 0).size());
		n.put("DayTomorrow", dayTasks(id, 1).size());
		n.put("DayNext1", dayTasks(id, 2).size());
		n.put("DayNext2", dayTasks(id, 3).size());
		n.put("DayNext3", dayTasks(id, 4).size());
		n.put("DayFuture", dayTasks(id, 5).size());
		n.put("Location", nearTasks(id, Store.doubleParam(c, "lng"), Store.doubleParam(c, "lat"), c.intParam("radius")).size());
		n.put("Priority", priorityTasks(id).size());
		c.reply(0, "", n);
	}

	/** inbox : the user's unfinished personal (no team) tasks. */
	private void inbox(Call c) throws IOException {
		Account me = s.auth(c);
		c.reply(0, "", views(inboxTasks(me.AccountId)));
	}

	/** status?status=90|91&p=&s= : the user's completed or abandoned tasks, paged. */
	private void status(Call c) throws IOException {
		Account me = s.auth(c);
		Integer status = c.intParam("status");
		if (status == null) {
			c.reply(1001, "缺少状态", null);
			return;
		}
		c.reply(0, "", Store.page(views(select(t -> mine(t, me.AccountId) && t.StatusCode == status)), c));
	}

	/** priority?p=&s= : the user's unfinished important tasks, paged. */
	private void priority(Call c) throws IOException {
		Account me = s.auth(c);
		c.reply(0, "", Store.page(views(priorityTasks(me.AccountId)), c));
	}

	/** location?lng=&lat=&radius= : the user's unfinished tasks within radius metres. */
	private void location(Call c) throws IOException {
		Account me = s.auth(c);
		c.reply(0, "", views(nearTasks(me.AccountId, Store.doubleParam(c, "lng"), Store.doubleParam(c, "lat"), c.intParam("radius"))));
	}

	/** search?text=&p=&s= : the user's tasks (any status, also the ones created) whose text holds it. */
	private void search(Call c) throws IOException {
		Account me = s.auth(c);
		String text = c.param("text");
		if (text == null) {
			c.reply(0, "", new ArrayList<Task>());
			return;
		}
		String q = text.toLowerCase(Locale.ROOT);
		int id = me.AccountId;
		c.reply(0, "", Store.page(views(select(t -> (mine(t, id) || (t.CreatorId != null && t.CreatorId == id))
				&& ((t.Body != null && t.Body.toLowerCase(Locale.ROOT).contains(q))
						|| (t.Summary != null && t.Summary.toLowerCase(Locale.ROOT).contains(q))))), c));
	}

	/** find?taskid= : Data = the task with actors, files and sub-tasks. */
	private void find(Call c) throws IOException {
		Account me = s.auth(c);
		refusable(c, () -> {
			Task t = task(c);
			if (!visible(t, me.AccountId)) {
				throw new Refused("无权查看该任务");
			}
			c.reply(0, "", view(t));
		});
	}

	/** listcompleted?[teamid=]&p=&s= : a bare array of the team's (or the user's) completed tasks. */
	private void listCompleted(Call c) throws IOException {
		Account me = s.auth(c);
		Integer teamId = c.intParam("teamid");
		List<Task> list;
		if (teamId != null && teamId != 0) {
			list = st.isMember(teamId, me.AccountId)
					? select(t -> teamId.equals(t.TeamId) && t.StatusCode == Store.TASK_COMPLETE)
					: new ArrayList<Task>();
		} else {
			list = select(t -> mine(t, me.AccountId) && t.StatusCode == Store.TASK_COMPLETE);
		}
		c.json(200, Store.page(views(list), c));
	}

	// ---------------------------------------------------------------- create and whole-task save

	/** The team of a team task, checked for the caller: exists, member, not expired. */
	private Team teamFor(Integer teamId, Account me) {
		Team team = st.teams.get(teamId);
		if (team == null) {
			throw new Refused("团队不存在");
		}
		if (st.member(team, me.AccountId) == null) {
			throw new Refused("你不是该团队成员");
		}
		if (Store.expired(team)) {
			throw new Refused("团队已过期");
		}
		return team;
	}

	/** Room for n more tasks in the team, or in the creator's personal tasks. */
	private void checkRoom(Team team, Account creator, int n) {
		if (team != null) {
			if (team.MaxTasks != null && st.teamTaskCount(team.TeamId) + n > team.MaxTasks) {
				throw new Refused("团队任务数已达上限");
			}
		} else if (creator.MaxTasks != null && st.personalTaskCount(creator.AccountId) + n > creator.MaxTasks) {
			throw new Refused("任务数已达上限");
		}
	}

	/** An existing account, and for a team task a member of the team. */
	private Account person(Integer accountId, Team team, String what) {
		Account a = accountId == null ? null : s.accounts.get(accountId);
		if (a == null) {
			throw new Refused(what + "不存在");
		}
		if (team != null && st.member(team, accountId) == null) {
			throw new Refused(what + "不是该团队成员");
		}
		return a;
	}

	private static int countWithSubTasks(Task in) {
		int n = 1;
		if (in.SubTasks != null) {
			for (Task sub : in.SubTasks) {
				if (sub != null) {
					n += countWithSubTasks(sub);
				}
			}
		}
		return n;
	}

	/** Checks the people of a new task (executor, actors, sub-tasks) before anything is stored. */
	private void checkPeople(Task in, Team team) {
		if (in.ExecutorId != null) {
			person(in.ExecutorId, team, "执行人");
		}
		if (in.Actors != null) {
			for (Actor a : in.Actors) {
				if (a != null) {
					person(a.ActorId, team, "参与人");
				}
			}
		}
		if (in.SubTasks != null) {
			for (Task sub : in.SubTasks) {
				if (sub != null) {
					checkPeople(sub, team);
				}
			}
		}
	}

	/** Makes the actor rows: the given ones (one per person) and the executor's if missing. */
	private List<Actor> actors(Task t, List<Actor> given, List<Actor> old) {
		List<Actor> out = new ArrayList<Actor>();
		if (given != null) {
			for (Actor in : given) {
				if (in == null || in.ActorId == null || isActorIn(out, in.ActorId)) {
					continue;
				}
				Actor a = null;
				if (old != null) {
					for (Actor o : old) {
						if (o.ActorId.equals(in.ActorId)) {
							a = o;
						}
					}
				}
				if (a == null) {
					a = new Actor();
					a.Id = st.nextActorId++;
					a.ActorId = in.ActorId;
					a.JoinTime = new Date();
				}
				a.TaskId = t.TaskId;
				a.ActorName = name(in.ActorId) != null ? name(in.ActorId) : in.ActorName;
				a.RemindMode = in.RemindMode;
				a.RemindRule = in.RemindRule;
				a.RemindTime = in.RemindTime;
				a.PersonalNote = in.PersonalNote;
				out.add(a);
			}
		} else if (old != null) {
			out.addAll(old);
		}
		ensureExecutorActor(t, out);
		return out;
	}

	private static boolean isActorIn(List<Actor> list, int accountId) {
		for (Actor a : list) {
			if (a.ActorId == accountId) {
				return true;
			}
		}
		return false;
	}

	/** The executor takes part in the task: an actor row with the task's reminder, if none yet. */
	private void ensureExecutorActor(Task t, List<Actor> list) {
		if (t.ExecutorId == null || isActorIn(list, t.ExecutorId)) {
			return;
		}
		Actor a = new Actor();
		a.Id = st.nextActorId++;
		a.TaskId = t.TaskId;
		a.ActorId = t.ExecutorId;
		a.ActorName = t.ExecutorName;
		a.JoinTime = new Date();
		a.RemindMode = t.RemindMode;
		a.RemindRule = t.RemindRule;
		a.RemindTime = t.RemindTime;
		list.add(a);
	}

	private boolean rowIdTaken(String rowId) {
		for (Task t : st.tasks.values()) {
			if (rowId.equalsIgnoreCase(t.RowId)) {
				return true;
			}
		}
		return false;
	}

	/** Stores a new task (and its sub-tasks) made by me; the checks have passed. */
	private Task store(Task in, Account me, Integer parentId, Integer teamId) {
		Date now = new Date();
		Task t = new Task();
		t.TaskId = st.nextTaskId++;
		t.RowId = in.RowId != null && !rowIdTaken(in.RowId) ? in.RowId : UUID.randomUUID().toString();
		t.ParentId = parentId;
		t.StatusCode = in.StatusCode;
		t.CreateTime = now;
		t.StatusTime = now;
		t.RowVersion = now;
		t.TeamId = teamId;
		t.Priority = in.Priority;
		t.RemindMode = in.RemindMode;
		t.RemindRule = in.RemindRule;
		t.RemindTime = in.RemindTime;
		t.Summary = in.Summary;
		t.Body = in.Body != null ? in.Body : (in.Summary != null ? in.Summary : "");
		t.LocationLng = in.LocationLng;
		t.LocationLat = in.LocationLat;
		t.LocationAddress = in.LocationAddress;
		t.StartTime = in.StartTime;
		t.EndTime = in.EndTime;
		t.CreatorId = me.AccountId;
		t.CreatorName = me.FullName;
		t.ExecutorId = in.ExecutorId != null ? in.ExecutorId : me.AccountId;
		t.ExecutorName = name(t.ExecutorId);
		st.tasks.put(t.TaskId, t);
		t.Actors = actors(t, in.Actors, null);
		if (in.SubTasks != null) {
			for (Task sub : in.SubTasks) {
				if (sub != null) {
					store(sub, me, t.TaskId, teamId);
				}
			}
		}
		return t;
	}

	private static Integer teamIdOf(Integer teamId) {
		return teamId == null || teamId == 0 ? null : teamId;
	}

	private Task parseTask(String json) {
		try {
			return ReplacementServer.gson.fromJson(json, Task.class);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * POST create, body = Task JSON : Data = the new task. The caller is its creator, and its executor
	 * unless one is given. A team task needs a member caller, executor and actors, an unexpired team
	 * and room under the team's MaxTasks; a personal one room under the creator's MaxTasks.
	 */
	private void create(Call c) throws IOException {
		Account me = s.auth(c);
		Task in = parseTask(new String(Store.body(c), StandardCharsets.UTF_8));
		refusable(c, () -> {
			if (in == null) {
				throw new Refused("任务格式错误");
			}
			Integer teamId = teamIdOf(in.TeamId);
			Team team = teamId == null ? null : teamFor(teamId, me);
			if (in.ParentId != null) {
				Task parent = st.tasks.get(in.ParentId);
				if (parent == null || !visible(parent, me.AccountId)) {
					throw new Refused("父任务不存在");
				}
			}
			checkPeople(in, team);
			checkRoom(team, me, countWithSubTasks(in));
			Task t = store(in, me, in.ParentId, teamId);
			st.fresh(me);
			c.reply(0, "", view(t));
		});
	}

	/**
	 * POST process, body "Task=" + raw task JSON : saves the task's non-null fields (and its actors if
	 * given) and answers the bare updated task; a refusal is a non-200 status.
	 */
	private void process(Call c) throws IOException {
		Account me = s.auth(c);
		String body = new String(Store.body(c), StandardCharsets.UTF_8).trim();
		if (body.startsWith("Task=")) {
			body = body.substring(5);
		}
		if (body.startsWith("%7B") || body.startsWith("%7b")) {
			body = URLDecoder.decode(body, "UTF-8");
		}
		Task in = parseTask(body);
		Task t = in == null ? null : in.TaskId != null ? st.tasks.get(in.TaskId) : null;
		if (t == null && in != null && in.RowId != null) {
			for (Task x : st.tasks.values()) {
				if (in.RowId.equalsIgnoreCase(x.RowId)) {
					t = x;
				}
			}
		}
		if (t == null) {
			c.json(404, ReplacementServer.envelope(1001, "任务不存在", null));
			return;
		}
		if (!canEdit(t, me.AccountId)) {
			c.json(403, ReplacementServer.envelope(1001, "无权修改该任务", null));
			return;
		}
		try {
			save(t, in, me);
		} catch (Refused r) {
			c.json(400, ReplacementServer.envelope(r.code, r.getMessage(), null));
			return;
		}
		c.json(200, view(t));
	}

	private void save(Task t, Task in, Account me) {
		Integer teamId = in.TeamId == null ? t.TeamId : teamIdOf(in.TeamId);
		Team team = teamId == null ? null : st.teams.get(teamId);
		if (teamId != null && !teamId.equals(t.TeamId)) {
			team = teamFor(teamId, me);
			checkRoom(team, me, 1);
		} else if (teamId == null && t.TeamId != null) {
			checkRoom(null, s.accounts.get(t.CreatorId), 1);
		}
		Integer executorId = in.ExecutorId != null ? in.ExecutorId : t.ExecutorId;
		if (executorId != null && (!executorId.equals(t.ExecutorId) || (teamId != null && !teamId.equals(t.TeamId)))) {
			person(executorId, team, "执行人");
		}
		if (in.Actors != null) {
			for (Actor a : in.Actors) {
				if (a != null) {
					person(a.ActorId, team, "参与人");
				}
			}
		}
		if (in.StatusCode != t.StatusCode) {
			checkStatus(in.StatusCode);
			t.StatusCode = in.StatusCode;
			t.StatusTime = new Date();
		}
		t.TeamId = teamId;
		t.Priority = in.Priority;
		if (in.RemindMode != null) {
			t.RemindMode = in.RemindMode;
		}
		if (in.RemindRule != null) {
			t.RemindRule = in.RemindRule;
		}
		if (in.RemindTime != null) {
			t.RemindTime = in.RemindTime;
		}
		if (in.Summary != null) {
			t.Summary = in.Summary;
		}
		if (in.Body != null) {
			t.Body = in.Body;
		}
		if (in.LocationLng != null) {
			t.LocationLng = in.LocationLng;
		}
		if (in.LocationLat != null) {
			t.LocationLat = in.LocationLat;
		}
		if (in.LocationAddress != null) {
			t.LocationAddress = in.LocationAddress;
		}
		if (in.StartTime != null) {
			t.StartTime = in.StartTime;
		}
		if (in.EndTime != null) {
			t.EndTime = in.EndTime;
		}
		t.ExecutorId = executorId;
		t.ExecutorName = name(executorId);
		t.Actors = actors(t, in.Actors, t.Actors);
		t.RowVersion = new Date();
		log(t, me, Store.LOG_SYSTEM, me.FullName + " 更新了任务");
		fresh(t);
	}

	/** POST addactors, body = Task JSON {TaskId, Actors} : adds the actors not yet in the task. */
	private void addActors(Call c) throws IOException {
		Account me = s.auth(c);
		Task in = parseTask(new String(Store.body(c), StandardCharsets.UTF_8));
		refusable(c, () -> {
			Task t = in == null || in.TaskId == null ? null : st.tasks.get(in.TaskId);
			if (t == null) {
				throw new Refused("任务不存在");
			}
			if (!canEdit(t, me.AccountId)) {
				throw new Refused("无权修改该任务");
			}
			Team team = t.TeamId == null ? null : st.teams.get(t.TeamId);
			List<Actor> all = new ArrayList<Actor>(t.Actors);
			if (in.Actors != null) {
				for (Actor a : in.Actors) {
					if (a != null && (a.ActorId == null || !isActorIn(all, a.ActorId))) {
						person(a.ActorId, team, "参与人");
						all.add(a);
						log(t, me, Store.LOG_SYSTEM, me.FullName + " 添加了参与人 " + name(a.ActorId));
					}
				}
			}
			t.Actors = actors(t, all, t.Actors);
			t.RowVersion = new Date();
			c.reply(0, "", view(t));
		});
	}

	// ---------------------------------------------------------------- single-field edits

	/** The counts of the task's creator (personal tasks and space) after a change. */
	private void fresh(Task t) {
		Account creator = t.CreatorId == null ? null : s.accounts.get(t.CreatorId);
		if (creator != null) {
			st.fresh(creator);
		}
	}

	/** taskid= plus the edit's own parameters : Data = the updated task. */
	private void edit(Call c, Edit e) throws IOException {
		Account me = s.auth(c);
		refusable(c, () -> {
			Task t = task(c);
			if (!canEdit(t, me.AccountId)) {
				throw new Refused("无权修改该任务");
			}
			e.apply(c, t, me);
			t.RowVersion = new Date();
			fresh(t);
			c.reply(0, "", view(t));
		});
	}

	private static void checkStatus(int status) {
		if (status != Store.TASK_INITIAL && status != Store.TASK_PROCESSING && status != Store.TASK_COMPLETE
				&& status != Store.TASK_ABANDON) {
			throw new Refused("状态无效");
		}
	}

	private static String statusText(int status) {
		switch (status) {
		case Store.TASK_COMPLETE:
			return "已完成";
		case Store.TASK_ABANDON:
			return "已放弃";
		case Store.TASK_PROCESSING:
			return "进行中";
		default:
			return "未开始";
		}
	}

	/** editbody?taskid=&body= */
	private void editBody(Call c, Task t, Account me) {
		String body = c.param("body");
		if (body == null) {
			throw new Refused("任务内容不能为空");
		}
		t.Body = body;
		log(t, me, Store.LOG_SYSTEM, me.FullName + " 修改了任务内容");
	}

	/** changestatus?taskid=&status=0|30|90|91 */
	private void changeStatus(Call c, Task t, Account me) {
		Integer status = c.intParam("status");
		if (status == null) {
			throw new Refused("状态无效");
		}
		checkStatus(status);
		t.StatusCode = (byte) (int) status;
		t.StatusTime = new Date();
		log(t, me, Store.LOG_SYSTEM, me.FullName + " 将任务标记为" + statusText(status));
	}

	/** changeexecutor?taskid=&executorid=&executorname= (the name is taken from the account) */
	private void changeExecutor(Call c, Task t, Account me) {
		Team team = t.TeamId == null ? null : st.teams.get(t.TeamId);
		Account executor = person(c.intParam("executorid"), team, "执行人");
		t.ExecutorId = executor.AccountId;
		t.ExecutorName = executor.FullName;
		ensureExecutorActor(t, t.Actors);
		log(t, me, Store.LOG_SYSTEM, me.FullName + " 将执行人改为 " + executor.FullName);
	}

	/** movetoteam?taskid=&teamid= (0 or none: back to a personal task) */
	private void moveToTeam(Call c, Task t, Account me) {
		Integer teamId = teamIdOf(c.intParam("teamid"));
		if (teamId == null ? t.TeamId == null : teamId.equals(t.TeamId)) {
			return;
		}
		if (teamId == null) {
			checkRoom(null, s.accounts.get(t.CreatorId), 1);
			t.TeamId = null;
			log(t, me, Store.LOG_SYSTEM, me.FullName + " 将任务移出了团队");
			return;
		}
		Team team = teamFor(teamId, me);
		checkRoom(team, me, 1);
		if (t.ExecutorId != null) {
			person(t.ExecutorId, team, "执行人");
		}
		t.TeamId = teamId;
		log(t, me, Store.LOG_SYSTEM, me.FullName + " 将任务移到了团队 " + team.TeamName);
	}

	/** changepriority?taskid=&priority= (0 normal, otherwise important) */
	private void changePriority(Call c, Task t, Account me) {
		Integer priority = c.intParam("priority");
		if (priority == null || priority < 0 || priority > Byte.MAX_VALUE) {
			throw new Refused("优先级无效");
		}
		t.Priority = (byte) (int) priority;
		log(t, me, Store.LOG_SYSTEM, me.FullName + " 将任务设为" + (priority != 0 ? "重要" : "普通"));
	}

	private static final String[] DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	/** A date as the app may send it (the Gson format, shorter forms, or epoch milliseconds). */
	static Date parseDate(String text) {
		String v = text.trim();
		if (v.matches("\\d{9,}")) {
			return new Date(Long.parseLong(v));
		}
		for (String f : DATE_FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(f);
			sdf.setLenient(false);
			try {
				java.text.ParsePosition pos = new java.text.ParsePosition(0);
				Date d = sdf.parse(v, pos);
				if (d != null && pos.getIndex() == v.length()) {
					return d;
				}
			} catch (RuntimeException e) {
				// next format
			}
		}
		return null;
	}

	/** changeendtime?taskid=&endtime= (empty: no end time) */
	private void changeEndTime(Call c, Task t, Account me) {
		String text = c.param("endtime");
		if (text == null) {
			t.EndTime = null;
			log(t, me, Store.LOG_SYSTEM, me.FullName + " 取消了截止时间");
			return;
		}
		Date end = parseDate(text);
		if (end == null) {
			throw new Refused("截止时间格式错误");
		}
		t.EndTime = end;
		log(t, me, Store.LOG_SYSTEM, me.FullName + " 将截止时间改为 " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(end));
	}

	/** changelocation?taskid=&address=&Lng=&lat= (no coordinates: no place) */
	private void changeLocation(Call c, Task t, Account me) {
		Double lng = Store.doubleParam(c, "lng");
		Double lat = Store.doubleParam(c, "lat");
		if (lng == null || lat == null) {
			t.LocationLng = null;
			t.LocationLat = null;
			t.LocationAddress = null;
			log(t, me, Store.LOG_SYSTEM, me.FullName + " 取消了任务地点");
			return;
		}
		t.LocationLng = lng;
		t.LocationLat = lat;
		t.LocationAddress = c.param("address");
		log(t, me, Store.LOG_SYSTEM, me.FullName + " 将任务地点改为 " + (t.LocationAddress != null ? t.LocationAddress : lng + "," + lat));
	}

	/**
	 * deletemine?taskid= : the creator (or the team's creator) deletes the task with its sub-tasks,
	 * log and files; anyone else taking part leaves it (an executor hands it back to the creator).
	 */
	private void deleteMine(Call c) throws IOException {
		Account me = s.auth(c);
		refusable(c, () -> {
			Task t = task(c);
			int id = me.AccountId;
			Team team = t.TeamId == null ? null : st.teams.get(t.TeamId);
			if ((t.CreatorId != null && t.CreatorId == id) || (team != null && team.CreatorId == id)) {
				delete(t);
				fresh(t);
				c.reply(0, "", null);
				return;
			}
			if (!mine(t, id)) {
				throw new Refused("无权删除该任务");
			}
			t.Actors.removeIf(a -> a.ActorId == id);
			if (t.ExecutorId != null && t.ExecutorId == id) {
				t.ExecutorId = t.CreatorId;
				t.ExecutorName = name(t.CreatorId);
				ensureExecutorActor(t, t.Actors);
			}
			t.RowVersion = new Date();
			log(t, me, Store.LOG_SYSTEM, me.FullName + " 退出了任务");
			c.reply(0, "", view(t));
		});
	}

	private void delete(Task t) {
		for (Task child : new ArrayList<Task>(st.tasks.values())) {
			if (t.TaskId.equals(child.ParentId)) {
				delete(child);
			}
		}
		st.tasks.remove(t.TaskId);
		st.additions.removeIf(a -> a.TaskId.equals(t.TaskId));
		st.files.values().removeIf(f -> f.taskId == t.TaskId);
	}

	// ---------------------------------------------------------------- task log

	/** The task, which the caller must be allowed to see. */
	private Task seen(Call c, Account me) {
		Task t = task(c);
		if (!visible(t, me.AccountId)) {
			throw new Refused("无权查看该任务");
		}
		return t;
	}

	/** comment?taskid=&words= : a comment (type 0). */
	private void comment(Call c) throws IOException {
		Account me = s.auth(c);
		refusable(c, () -> {
			Task t = seen(c, me);
			String words = c.param("words");
			if (words == null) {
				throw new Refused("评论不能为空");
			}
			log(t, me, Store.LOG_COMMENT, words);
			c.reply(0, "", view(t));
		});
	}

	/** sharelocation?taskid=&address=&lng=&lat= : a shared position (type 3, Text {Lng,Lat,Address}). */
	private void shareLocation(Call c) throws IOException {
		Account me = s.auth(c);
		refusable(c, () -> {
			Task t = seen(c, me);
			Double lng = Store.doubleParam(c, "lng");
			Double lat = Store.doubleParam(c, "lat");
			if (lng == null || lat == null) {
				throw new Refused("位置无效");
			}
			Map<String, Object> p = new LinkedHashMap<String, Object>();
			p.put("Lng", lng);
			p.put("Lat", lat);
			p.put("Address", c.param("address"));
			log(t, me, Store.LOG_POSITION, ReplacementServer.gson.toJson(p));
			c.reply(0, "", view(t));
		});
	}

	/** listadditions?taskid=&p=&s= : the task's log, newest first, paged. */
	private void listAdditions(Call c) throws IOException {
		Account me = s.auth(c);
		refusable(c, () -> {
			Task t = seen(c, me);
			List<Attachment> list = new ArrayList<Attachment>();
			for (Attachment a : st.additions) {
				if (a.TaskId.equals(t.TaskId)) {
					list.add(a);
				}
			}
			Collections.reverse(list);
			c.reply(0, "", Store.page(list, c));
		});
	}

	/** getlogcount?Sentid= : the number of log entries, as Data and as Count. */
	private void logCount(Call c) throws IOException {
		Account me = s.auth(c);
		refusable(c, () -> {
			Task t = seen(c, me);
			int n = 0;
			for (Attachment a : st.additions) {
				if (a.TaskId.equals(t.TaskId)) {
					n++;
				}
			}
			Map<String, Object> m = ReplacementServer.envelope(0, "", n);
			m.put("Count", n);
			c.json(200, m);
		});
	}

	/** The extension for a stored file: from the name, the Content-Type, or the first bytes. */
	private static String extension(String fileName, String contentType, byte[] data) {
		if (fileName != null && fileName.lastIndexOf('.') > 0) {
			return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
		}
		String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
		if (ct.startsWith("image/jpeg") || (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8)) {
			return "jpg";
		}
		if (ct.startsWith("image/png") || (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N')) {
			return "png";
		}
		if (ct.startsWith("audio/amr") || (data.length > 5 && new String(data, 0, 5, StandardCharsets.ISO_8859_1).equals("#!AMR"))) {
			return "amr";
		}
		if (ct.startsWith("audio/mpeg") || (data.length > 3 && new String(data, 0, 3, StandardCharsets.ISO_8859_1).equals("ID3"))) {
			return "mp3";
		}
		return "dat";
	}

	private static final String[][] TYPES = { { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" },
			{ "gif", "image/gif" }, { "amr", "audio/amr" }, { "mp3", "audio/mpeg" }, { "txt", "text/plain" },
			{ "pdf", "application/pdf" }, { "doc", "application/msword" }, { "xls", "application/vnd.ms-excel" },
			{ "zip", "application/zip" } };

	/** The Content-Type sent, unless it is missing or the form default; else one from the extension. */
	private static String contentType(Call c, String ext) {
		String ct = c.ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.length() > 0 && !ct.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
			return ct;
		}
		for (String[] t : TYPES) {
			if (t[0].equals(ext)) {
				return t[1];
			}
		}
		return "application/octet-stream";
	}

	private StoredFile keep(Task t, Account me, byte[] data, String fileName, String contentType, String ext, boolean taskLog) {
		StoredFile f = new StoredFile();
		FileInfo info = new FileInfo();
		info.FileId = st.nextFileId++;
		info.FileName = fileName != null ? fileName : info.FileId + "." + ext;
		info.FilePath = info.FileId + "." + ext;
		info.ContentLength = data.length;
		info.ContentType = contentType;
		f.info = info;
		f.data = data;
		f.taskId = t.TaskId;
		f.uploaderId = me.AccountId;
		f.taskLog = taskLog;
		st.files.put(info.FileId, f);
		Attachment a = log(t, me, Store.LOG_FILE, ReplacementServer.gson.toJson(info));
		a.fileId = info.FileId;
		return f;
	}

	/**
	 * POST writelog?Sentid= : a text/plain body is a comment; any other body (a picture or a voice
	 * message, raw bytes) is kept, served at FILE_URL + "tasklog/" + FilePath, and logged as type 1.
	 */
	private void writeLog(Call c) throws IOException {
		Account me = s.auth(c);
		byte[] data = Store.body(c);
		refusable(c, () -> {
			Task t = seen(c, me);
			if (data.length == 0) {
				throw new Refused("内容为空");
			}
			String ct = c.ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("text/plain")) {
				log(t, me, Store.LOG_COMMENT, new String(data, StandardCharsets.UTF_8));
			} else {
				String ext = extension(null, ct, data);
				keep(t, me, data, null, contentType(c, ext), ext, true);
			}
			c.reply(0, "", null);
		});
	}

	/**
	 * POST uploadattachment?taskid=&filename= : the raw body kept as a file of the task (served at
	 * FILE_URL + "file/" + FilePath); 2008 when it does not fit the team's (or, for a personal task,
	 * the creator's) MaxSpaces.
	 */
	private void uploadAttachment(Call c) throws IOException {
		Account me = s.auth(c);
		byte[] data = Store.body(c);
		refusable(c, () -> {
			Task t = task(c);
			if (!canEdit(t, me.AccountId)) {
				throw new Refused("无权修改该任务");
			}
			if (data.length == 0) {
				throw new Refused("文件为空");
			}
			if (t.TeamId != null) {
				Team team = st.teams.get(t.TeamId);
				if (team != null && team.MaxSpaces != null && st.teamBytes(team.TeamId) + data.length > team.MaxSpaces * Store.MB) {
					throw new Refused(2008, "团队空间不足");
				}
			} else {
				Account creator = s.accounts.get(t.CreatorId);
				if (creator != null && creator.MaxSpaces != null && st.personalBytes(creator.AccountId) + data.length > creator.MaxSpaces * Store.MB) {
					throw new Refused(2008, "空间不足");
				}
			}
			String fileName = Store.fixRawUtf8(c.param("filename"));
			String ext = extension(fileName, c.ex.getRequestHeaders().getFirst("Content-Type"), data);
			StoredFile f = keep(t, me, data, fileName, contentType(c, ext), ext, false);
			t.RowVersion = new Date();
			fresh(t);
			c.reply(0, "", f.info);
		});
	}

	/** api/files?mastertype=&masterid= : a bare array of the task's attachments (masterid = task id). */
	private void files(Call c) throws IOException {
		Account me = s.auth(c);
		Integer id = c.intParam("masterid");
		Task t = id == null ? null : st.tasks.get(id);
		List<FileInfo> list = new ArrayList<FileInfo>();
		if (t != null && visible(t, me.AccountId)) {
			for (Attachment a : st.additions) {
				StoredFile f = st.files.get(a.fileId);
				if (a.TaskId.equals(t.TaskId) && f != null && !f.taskLog) {
					list.add(f.info);
				}
			}
		}
		c.json(200, list);
	}

	/** store/removefile?fileid= : removes an attachment (and its log entry) of a task one may change. */
	private void removeFile(Call c) throws IOException {
		Account me = s.auth(c);
		refusable(c, () -> {
			Integer id = c.intParam("fileid");
			StoredFile f = id == null ? null : st.files.get(id);
			Task t = f == null ? null : st.tasks.get(f.taskId);
			if (t == null) {
				throw new Refused("文件不存在");
			}
			if (f.uploaderId != me.AccountId && !canEdit(t, me.AccountId)) {
				throw new Refused("无权删除该文件");
			}
			st.files.remove(id);
			for (Iterator<Attachment> it = st.additions.iterator(); it.hasNext();) {
				if (it.next().fileId == id) {
					it.remove();
				}
			}
			log(t, me, Store.LOG_SYSTEM, me.FullName + " 删除了附件 " + f.info.FileName);
			t.RowVersion = new Date();
			fresh(t);
			c.reply(0, "", null);
		});
	}
}
