/*
 * Stand-in for the TaskPlus app's web API server (www.app-server.example and the file host
 * files.app-server.example): a small in-memory working replacement built from what the app's
 * client code sends and reads. It is not the real service. State lives in memory only and is
 * lost when the process ends. Mail and SMS it would send (activation links, tickets) are
 * printed on the console instead.
 *
 * One server answers every base URL the app uses: /api/... (TaskPlusConfig.URL), /statistic/...,
 * /downloads/..., /agreement (URL_NO_API, STATISTIC_URL), the file host's paths (FILE_URL root)
 * and GET / (the app's reachability check).
 *
 * Conventions:
 * - Routes are keyed by the lower-case path; parameter names are matched case-insensitively,
 *   values are UTF-8 decoded, and an empty value (or the literal text "null") counts as absent.
 *   The calls that carry a password (Login, Signup, resetpassword) take their fields from the
 *   POST form body in the same way, never from the address.
 * - Application outcomes are HTTP 200 with {"Code","Message","Data"}; some endpoints answer a bare
 *   body instead. An unknown or invalid Access-Token gives HTTP 401 with {"Code":1001,...}.
 * - Dates are written as yyyy-MM-dd'T'HH:mm:ss.SSS (local time, no zone).
 *
 * This class holds the core, accounts and tokens, and the login calls; the other calls are in
 * AccountRoutes, TaskRoutes, TeamRoutes, PaymentRoutes and FileHost, over the data in Store.
 * Tests (only) may call verificationCode and expireTeam.
 */
package com.rensaza.taskplus.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReplacementServer {

	/** Same date shape as the client's HttpUtil.gson. */
	static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").serializeNulls().create();

	/**
	 * System property key (per port) holding the running HttpServer, so that a second class loader
	 * in the same JVM (e.g. another Robolectric sandbox) finds it instead of binding again.
	 */
	private static final String RUNNING_KEY = "com.rensaza.taskplus.server.running.";
	/** System property key (per port) holding the instance whose state the running server serves. */
	private static final String INSTANCE_KEY = "com.rensaza.taskplus.server.instance.";

	private static ReplacementServer running;

	/** The handler of one path, or of every path under a prefix. */
	interface Route {
		void handle(Call c) throws IOException;
	}

	/** Thrown by auth() when the Access-Token is missing or unknown; answered with 401. */
	static class Unauthorized extends RuntimeException {
	}

	/** An account as the app reads it (AccountResult.Data); transient fields stay on the server. */
	static class Account {
		int AccountId;
		String FullName;
		String Email;
		String Phone;
		String Organization;
		String Position;
		String City;
		String Address;
		Integer MaxTasks = 200;
		Integer CurrentTasks = 0;
		Integer MaxSpaces = 100;
		double CurrentSpaces;
		Date CreateTime;
		Date JoinTime;
		transient String password;
		transient boolean activated;
	}

	private final Map<String, Route> routes = new HashMap<String, Route>();
	/** Routes for every path under a prefix (the file host); the longest prefix wins. */
	private final Map<String, Route> prefixRoutes = new HashMap<String, Route>();
	final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	/** Activation ticket -> account id; one open ticket per account. */
	private final Map<String, Integer> activationTickets = new HashMap<String, Integer>();
	private int nextAccountId = 1;
	/** Tasks, teams, files, messages, orders and tickets. */
	final Store store = new Store();
	private final TeamRoutes teams;

	private HttpServer server;
	private ExecutorService executor;
	private int port;

	private ReplacementServer() {
		route("/", this::root);
		route("/agreement", this::agreement);
		route("/account/activate", this::activate);
		route("/api/account/signup", this::signup);
		route("/api/account/login", this::login);
		route("/api/account/logout", this::logout);
		route("/api/account/sendpasswordticket", this::sendPasswordTicket);
		route("/api/account/checkactivation", this::checkActivation);
		route("/api/account/sendactivationticket", this::sendActivationTicket);
		new AccountRoutes(this);
		new TaskRoutes(this);
		teams = new TeamRoutes(this);
		new PaymentRoutes(this);
		new FileHost(this);
	}

	void route(String path, Route r) {
		routes.put(path.toLowerCase(Locale.ROOT), r);
	}

	void prefixRoute(String prefix, Route r) {
		prefixRoutes.put(prefix.toLowerCase(Locale.ROOT), r);
	}

	// ---------------------------------------------------------------- start / stop

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ReplacementServer s = start(port);
		System.out.println("TaskPlus replacement server listening on " + s.baseUrl() + "/ (API base " + s.baseUrl() + "/api)");
	}

	/**
	 * Starts the server on 127.0.0.1:port once per JVM and returns the running instance; later calls
	 * return the same one. From another class loader it returns a handle to the server that is
	 * already running (its state lives in the first instance).
	 */
	public static synchronized ReplacementServer start(int port) throws IOException {
		if (running != null && System.getProperties().get(RUNNING_KEY + running.port) == running.server) {
			return running;
		}
		ReplacementServer s = new ReplacementServer();
		Object other = System.getProperties().get(RUNNING_KEY + port);
		if (other instanceof HttpServer) {
			s.server = (HttpServer) other;
			s.port = port;
			running = s;
			return s;
		}
		try {
			s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			throw new IOException("port " + port + " is in use", e);
		}
		// One handler thread: requests are handled one at a time, so the in-memory state needs no locks.
		s.executor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "replacement-server");
			t.setDaemon(true);
			return t;
		});
		s.server.setExecutor(s.executor);
		s.server.createContext("/", s::dispatch);
		s.server.start();
		s.port = s.server.getAddress().getPort();
		System.getProperties().put(RUNNING_KEY + s.port, s.server);
		System.getProperties().put(INSTANCE_KEY + s.port, s);
		running = s;
		return s;
	}

	public static synchronized void stop() {
		if (running == null) {
			return;
		}
		running.server.stop(0);
		if (running.executor != null) {
			running.executor.shutdownNow();
		}
		System.getProperties().remove(RUNNING_KEY + running.port);
		System.getProperties().remove(INSTANCE_KEY + running.port);
		running = null;
	}

	// ---------------------------------------------------------------- for tests only

	/** Test-only: the open verification code "sent" to that new phone number or e-mail, or null. */
	public static String verificationCode(String phoneOrEmail) {
		return (String) onServer("verificationCodeHere", String.class, phoneOrEmail);
	}

	/**
	 * Test-only: lets the team's time run out (its ExpireDate becomes a day ago), as the passing of a
	 * paid team's months would. Returns false when there is no such team.
	 */
	public static boolean expireTeam(int teamId) {
		return (Boolean) onServer("expireTeamHere", int.class, teamId);
	}

	private boolean expireTeamHere(int teamId) throws Exception {
		return executor.submit(() -> {
			Store.Team t = store.teams.get(teamId);
			if (t != null) {
				t.ExpireDate = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
			}
			return t != null;
		}).get();
	}

	private String verificationCodeHere(String target) throws Exception {
		return executor.submit(() -> {
			for (Store.Ticket t : store.tickets.values()) {
				if (t.target.equalsIgnoreCase(target.trim())) {
					return t.code;
				}
			}
			return null;
		}).get();
	}

	/**
	 * Calls the method on the instance that holds the running server's state (it may come from another
	 * class loader, e.g. another Robolectric sandbox); the work runs on the server's own thread.
	 */
	private static synchronized Object onServer(String method, Class<?> type, Object arg) {
		if (running == null) {
			throw new IllegalStateException("the replacement server is not started");
		}
		Object instance = System.getProperties().get(INSTANCE_KEY + running.port);
		try {
			java.lang.reflect.Method m = instance.getClass().getDeclaredMethod(method, type);
			m.setAccessible(true);
			return m.invoke(instance, arg);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** http://127.0.0.1:port (no trailing slash). */
	public String baseUrl() {
		return "http://127.0.0.1:" + port;
	}

	// ---------------------------------------------------------------- dispatch and helpers

	private void dispatch(HttpExchange ex) throws IOException {
		Call c = new Call(ex);
		try {
			String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
			if (path.length() > 1 && path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			Route r = routes.get(path);
			if (r == null) {
				String prefix = null;
				for (String p : prefixRoutes.keySet()) {
					if (path.startsWith(p) && (prefix == null || p.length() > prefix.length())) {
						prefix = p;
					}
				}
				r = prefix == null ? null : prefixRoutes.get(prefix);
			}
			if (r == null) {
				c.text(404, "Not Found");
			} else {
				r.handle(c);
			}
		} catch (Unauthorized e) {
			c.json(401, envelope(1001, "未登录或登录已失效", null));
		} catch (RuntimeException e) {
			e.printStackTrace();
			c.json(500, envelope(1001, "服务器内部错误", null));
		} finally {
			ex.close();
		}
	}

	/** The account of the request's Access-Token header (trimmed); throws Unauthorized if unknown. */
	Account auth(Call c) {
		Integer id = tokens.get(c.token());
		Account a = id == null ? null : accounts.get(id);
		if (a == null) {
			throw new Unauthorized();
		}
		return a;
	}

	static Map<String, Object> envelope(int code, String message, Object data) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Code", code);
		m.put("Message", message);
		m.put("Data", data);
		return m;
	}

	Account accountByEmail(String email) {
		if (email == null) {
			return null;
		}
		for (Account a : accounts.values()) {
			if (email.trim().equalsIgnoreCase(a.Email)) {
				return a;
			}
		}
		return null;
	}

	Account accountByPhone(String phone) {
		if (phone == null) {
			return null;
		}
		for (Account a : accounts.values()) {
			if (phone.trim().equals(a.Phone)) {
				return a;
			}
		}
		return null;
	}

	private static String newTicket() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** Makes a fresh activation ticket for the account (dropping its old one) and prints the link. */
	private void sendActivationLink(Account a) {
		activationTickets.values().removeIf(id -> id == a.AccountId);
		String ticket = newTicket();
		activationTickets.put(ticket, a.AccountId);
		System.out.println("[replacement server] activation link for " + a.Email + ": "
				+ baseUrl() + "/account/activate?ticket=" + ticket);
	}

	/** One exchange: the query parameters (lower-case names) and the ways to answer. */
	static class Call {
		final HttpExchange ex;
		final Map<String, String> params = new HashMap<String, String>();
		/** The fields of the form body, read on the first form() call. */
		private Map<String, String> form;

		Call(HttpExchange ex) {
			this.ex = ex;
			read(ex.getRequestURI().getRawQuery(), params);
		}

		/** Adds the name=value pairs of a query string or form body to the map. */
		private static void read(String q, Map<String, String> params) {
			if (q == null) {
				return;
			}
			for (String pair : q.split("&")) {
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq)).toLowerCase(Locale.ROOT);
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				if (value.length() > 0 && !value.equals("null") && !params.containsKey(name)) {
					params.put(name, value);
				}
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
				return s;
			}
		}

		/** The parameter's value, or null when absent or empty. */
		String param(String name) {
			return params.get(name.toLowerCase(Locale.ROOT));
		}

		/** The field of the form body (application/x-www-form-urlencoded) as param reads the query. */
		String form(String name) throws IOException {
			if (form == null) {
				form = new HashMap<String, String>();
				read(new String(Store.body(this), StandardCharsets.UTF_8).trim(), form);
			}
			return form.get(name.toLowerCase(Locale.ROOT));
		}

		/** The parameter as an Integer, or null when absent or not a number. */
		Integer intParam(String name) {
			String v = param(name);
			try {
				return v == null ? null : Integer.valueOf(v.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}

		/** The Access-Token request header, trimmed ("" when missing). */
		String token() {
			String t = ex.getRequestHeaders().getFirst("Access-Token");
			return t == null ? "" : t.trim();
		}

		/** HTTP 200 with the {"Code","Message","Data"} envelope. */
		void reply(int code, String message, Object data) throws IOException {
			json(200, envelope(code, message, data));
		}

		/** Any object as the whole JSON body (for the endpoints that answer a bare object or array). */
		void json(int status, Object body) throws IOException {
			send(status, "application/json; charset=utf-8", gson.toJson(body));
		}

		void html(int status, String body) throws IOException {
			send(status, "text/html; charset=utf-8", body);
		}

		void text(int status, String body) throws IOException {
			send(status, "text/plain; charset=utf-8", body);
		}

		void send(int status, String contentType, String body) throws IOException {
			send(status, contentType, body.getBytes(StandardCharsets.UTF_8));
		}

		void send(int status, String contentType, byte[] body) throws IOException {
			ex.getResponseHeaders().set("Content-Type", contentType);
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		}
	}

	// ---------------------------------------------------------------- pages

	/** GET / : the reachability check (an exact 200 counts as online). */
	private void root(Call c) throws IOException {
		c.text(200, "TaskPlus replacement server");
	}

	/** GET /agreement : the user agreement page (HttpUtil.GET_TASK_PLUS_URL). */
	private void agreement(Call c) throws IOException {
		c.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>TaskPlus 用户协议</title></head>"
				+ "<body><h2>TaskPlus 用户协议</h2>"
				+ "<p>欢迎使用 TaskPlus。注册或使用本服务，即表示您同意以下条款。</p>"
				+ "<ol>"
				+ "<li>您应提供真实、有效的注册信息，并妥善保管账号和密码。因您保管不善造成的损失由您自行承担。</li>"
				+ "<li>您在本服务中创建的任务、团队、评论和文件由您负责，不得含有违法或侵犯他人权利的内容。</li>"
				+ "<li>我们仅为提供服务而使用您的资料，未经您同意不会向第三方提供，法律另有规定的除外。</li>"
				+ "<li>付费服务以订单为准；订单未支付的，相应服务不生效。</li>"
				+ "<li>我们可能更新本协议，更新后继续使用本服务即视为接受新的条款。</li>"
				+ "</ol></body></html>");
	}

	/** GET /account/activate?ticket= : the link "mailed" after Signup; activates the account. */
	private void activate(Call c) throws IOException {
		String ticket = c.param("ticket");
		Integer id = ticket == null ? null : activationTickets.remove(ticket);
		Account a = id == null ? null : accounts.get(id);
		if (a == null) {
			c.html(404, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>TaskPlus</title></head>"
					+ "<body><p>激活链接无效或已使用。</p></body></html>");
			return;
		}
		a.activated = true;
		c.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>TaskPlus</title></head>"
				+ "<body><p>账户 " + a.Email + " 已激活。</p></body></html>");
	}

	// ---------------------------------------------------------------- /api/account

	/** POST Signup, form email=&password=&fullname=&teamid= : Data = the new account id. */
	private void signup(Call c) throws IOException {
		String email = c.form("email");
		String password = c.form("password");
		String fullname = c.form("fullname");
		if (email == null || password == null || fullname == null) {
			c.reply(1001, "参数不完整", null);
			return;
		}
		if (accountByEmail(email) != null) {
			c.reply(1002, "该邮箱已注册", null);
			return;
		}
		Account a = new Account();
		a.AccountId = nextAccountId++;
		a.Email = email.trim();
		a.FullName = fullname;
		a.password = password;
		a.CreateTime = new Date();
		a.JoinTime = a.CreateTime;
		accounts.put(a.AccountId, a);
		String teamId = c.form("teamid");
		if (teamId != null && teamId.trim().matches("\\d+")) {
			teams.inviteOnSignup(Integer.valueOf(teamId.trim()), a);
		}
		sendActivationLink(a);
		c.reply(0, "", a.AccountId);
	}

	/**
	 * POST Login, form account=&password= (e-mail or phone). Code 0 with the Access-Token response
	 * header and Data = the account, or 1001. An account not yet activated may log in: the app
	 * handles no other code here, and no screen it reaches asks for activation.
	 */
	private void login(Call c) throws IOException {
		String account = c.form("account");
		String password = c.form("password");
		Account a = accountByEmail(account);
		if (a == null) {
			a = accountByPhone(account);
		}
		if (a == null || !a.password.equals(password)) {
			c.reply(1001, "账号或密码错误", null);
			return;
		}
		String token = newTicket();
		tokens.put(token, a.AccountId);
		c.ex.getResponseHeaders().set("Access-Token", token);
		c.reply(0, "", a);
	}

	/** Logout?accountid= (Access-Token) : ends the token's session; always 0. */
	private void logout(Call c) throws IOException {
		tokens.remove(c.token());
		c.reply(0, "", null);
	}

	/** SendPasswordTicket?email= : 0 and a reset ticket on the console, or 1003 (no such e-mail). */
	private void sendPasswordTicket(Call c) throws IOException {
		Account a = accountByEmail(c.param("email"));
		if (a == null) {
			c.reply(1003, "该邮箱未注册", null);
			return;
		}
		System.out.println("[replacement server] password reset ticket for " + a.Email + ": " + newTicket());
		c.reply(0, "", null);
	}

	/** CheckActivation?email= : 0 once activated, else 1001. */
	private void checkActivation(Call c) throws IOException {
		Account a = accountByEmail(c.param("email"));
		if (a == null || !a.activated) {
			c.reply(1001, "账户未激活", null);
			return;
		}
		c.reply(0, "", null);
	}

	/** SendActivationTicket?email= : 0 and a new activation link, or 1001 (unknown or already active). */
	private void sendActivationTicket(Call c) throws IOException {
		Account a = accountByEmail(c.param("email"));
		if (a == null || a.activated) {
			c.reply(1001, a == null ? "该邮箱未注册" : "账户已激活", null);
			return;
		}
		sendActivationLink(a);
		c.reply(0, "", null);
	}
}
