/*
 * The replacement server's account calls after login (password, profile, avatar, phone and e-mail
 * change with verification codes, other users' cards, phone-book matching) and the pages outside
 * /api: the performance page, the task completion rate, the version file and a stand-in static map
 * picture.
 */
package com.rensaza.taskplus.server;

import com.rensaza.taskplus.server.ReplacementServer.Account;
import com.rensaza.taskplus.server.ReplacementServer.Call;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

class AccountRoutes {

	/** How long a phone/e-mail verification code stays valid. */
	static final long TICKET_MILLIS = 30 * 60 * 1000L;

	private final ReplacementServer s;
	private final Store st;
	private final Random random = new Random();

	AccountRoutes(ReplacementServer s) {
		this.s = s;
		this.st = s.store;
		s.route("/api/account/resetpassword", this::resetPassword);
		s.route("/api/account/getcurrentaccount", this::getCurrentAccount);
		s.route("/api/account/modifyprofile", this::modifyProfile);
		s.route("/api/account/uploadavatar", this::uploadAvatar);
		s.route("/api/account/sendverifyphoneticket", c -> sendTicket(c, "phone", c.param("newphone")));
		s.route("/api/account/sendverifyemailticket", c -> sendTicket(c, "email", c.param("newemail")));
		s.route("/api/account/alterphone", c -> alter(c, "phone", c.param("newphone")));
		s.route("/api/account/alteremail", c -> alter(c, "email", c.param("newemail")));
		s.route("/api/account/getuserinfo", this::getUserInfo);
		s.route("/api/account/listbyphones", this::listByPhones);
		s.route("/api/expansion/getusertaskcompletionrate", this::completionRate);
		s.route("/statistic/byaccount", this::statistic);
		s.route("/downloads/taskplus_android.json", this::version);
		s.route("/staticimage", this::staticImage);
	}

	private Account fresh(Account a) {
		return st.fresh(a);
	}

	/** POST resetpassword, form newpassword=&oldpassword= : 0, 1005 wrong old password. */
	private void resetPassword(Call c) throws IOException {
		Account a = s.auth(c);
		String newPassword = c.form("newpassword");
		if (!a.password.equals(c.form("oldpassword"))) {
			c.reply(1005, "原密码错误", null);
			return;
		}
		if (newPassword == null) {
			c.reply(1001, "新密码不能为空", null);
			return;
		}
		a.password = newPassword;
		c.reply(0, "", null);
	}

	/** getcurrentaccount : Data = the token's account. */
	private void getCurrentAccount(Call c) throws IOException {
		c.reply(0, "", fresh(s.auth(c)));
	}

	/**
	 * POST modifyprofile, body = UserInfo JSON (every unset field null): sets the non-null name,
	 * organization, position, city and address of the token's account (never e-mail or phone);
	 * an empty name is refused with 1001.
	 */
	private void modifyProfile(Call c) throws IOException {
		Account a = s.auth(c);
		Account in;
		try {
			in = ReplacementServer.gson.fromJson(new String(Store.body(c), StandardCharsets.UTF_8), Account.class);
		} catch (RuntimeException e) {
			in = null;
		}
		if (in == null) {
			c.reply(1001, "资料格式错误", null);
			return;
		}
		if (in.FullName != null && in.FullName.trim().length() == 0) {
			c.reply(1001, "姓名不能为空", null);
			return;
		}
		if (in.FullName != null) {
			a.FullName = in.FullName;
		}
		if (in.Organization != null) {
			a.Organization = in.Organization;
		}
		if (in.Position != null) {
			a.Position = in.Position;
		}
		if (in.City != null) {
			a.City = in.City;
		}
		if (in.Address != null) {
			a.Address = in.Address;
		}
		c.reply(0, "", fresh(a));
	}

	/** POST uploadavatar, raw JPEG body : kept and served at FILE_URL + accountId + ".jpg". */
	private void uploadAvatar(Call c) throws IOException {
		Account a = s.auth(c);
		byte[] data = Store.body(c);
		if (data.length == 0) {
			c.reply(1001, "没有收到图片", null);
			return;
		}
		st.accountAvatars.put(a.AccountId, data);
		c.reply(0, "", null);
	}

	/**
	 * sendverifyphoneticket?newphone= / sendverifyemailticket?newemail= : 0 and a code on the
	 * console; 1007 when another account already uses that phone or e-mail.
	 */
	private void sendTicket(Call c, String kind, String target) throws IOException {
		Account a = s.auth(c);
		if (target == null) {
			c.reply(1001, "phone".equals(kind) ? "手机号不能为空" : "邮箱不能为空", null);
			return;
		}
		target = target.trim();
		Account other = "phone".equals(kind) ? s.accountByPhone(target) : s.accountByEmail(target);
		if (other != null && other != a) {
			c.reply(1007, "phone".equals(kind) ? "该手机号已被使用" : "该邮箱已被使用", null);
			return;
		}
		Store.Ticket t = new Store.Ticket();
		t.target = target;
		t.code = String.format("%06d", random.nextInt(1000000));
		t.expires = System.currentTimeMillis() + TICKET_MILLIS;
		st.tickets.put(a.AccountId + ":" + kind, t);
		System.out.println("[replacement server] verification code for " + target + ": " + t.code);
		c.reply(0, "", null);
	}

	/**
	 * alterphone?newphone=&ticketcode= / alteremail?newemail=&ticketcode= : 0 and the new value
	 * set; 1010 no code was sent for that value, 1009 wrong code, 1008 expired, 1007 taken meanwhile.
	 */
	private void alter(Call c, String kind, String target) throws IOException {
		Account a = s.auth(c);
		Store.Ticket t = st.tickets.get(a.AccountId + ":" + kind);
		if (target == null || t == null || !t.target.equalsIgnoreCase(target.trim())) {
			c.reply(1010, "验证码错误", null);
			return;
		}
		String code = c.param("ticketcode");
		if (code == null || !t.code.equals(code.trim())) {
			c.reply(1009, "验证码错误", null);
			return;
		}
		if (t.expires < System.currentTimeMillis()) {
			st.tickets.remove(a.AccountId + ":" + kind);
			c.reply(1008, "验证码已过期", null);
			return;
		}
		Account other = "phone".equals(kind) ? s.accountByPhone(t.target) : s.accountByEmail(t.target);
		if (other != null && other != a) {
			c.reply(1007, "phone".equals(kind) ? "该手机号已被使用" : "该邮箱已被使用", null);
			return;
		}
		st.tickets.remove(a.AccountId + ":" + kind);
		if ("phone".equals(kind)) {
			a.Phone = t.target;
		} else {
			a.Email = t.target;
		}
		c.reply(0, "", fresh(a));
	}

	/** getuserinfo?userid= : Data = that account, or 1001. */
	private void getUserInfo(Call c) throws IOException {
		s.auth(c);
		Integer id = c.intParam("userid");
		Account a = id == null ? null : s.accounts.get(id);
		if (a == null) {
			c.reply(1001, "用户不存在", null);
			return;
		}
		c.reply(0, "", fresh(a));
	}

	/**
	 * POST ListByPhones, form body "=" + phone numbers (URL-encoded; any separators) : a bare array
	 * of the registered accounts among them, Phone as stored.
	 */
	private void listByPhones(Call c) throws IOException {
		s.auth(c);
		String body = new String(Store.body(c), StandardCharsets.UTF_8).trim();
		if (body.startsWith("=")) {
			body = body.substring(1);
		}
		try {
			body = URLDecoder.decode(body, "UTF-8");
		} catch (IllegalArgumentException e) {
			// keep the raw text
		}
		List<Account> found = new ArrayList<Account>();
		List<String> numbers = new ArrayList<String>();
		for (String number : body.split("[^0-9+\\- ()]+")) {
			// numbers with spaces inside stay whole unless the spaces separate whole numbers
			if (phoneDigits(number).length() > 13) {
				numbers.addAll(Arrays.asList(number.trim().split("\\s+")));
			} else {
				numbers.add(number);
			}
		}
		for (String number : numbers) {
			String digits = phoneDigits(number);
			if (digits.length() == 0) {
				continue;
			}
			for (Account a : s.accounts.values()) {
				if (a.Phone != null && phoneDigits(a.Phone).equals(digits) && !found.contains(a)) {
					found.add(fresh(a));
				}
			}
		}
		c.json(200, found);
	}

	/** The digits of a phone number without a leading China country code. */
	static String phoneDigits(String number) {
		String d = number.replaceAll("[^0-9]", "");
		if (d.length() == 13 && d.startsWith("86")) {
			d = d.substring(2);
		}
		return d;
	}

	/** The account's own tasks for the statistics: the ones it executes. */
	private int[] taskTotals(int accountId) {
		int total = 0;
		int completed = 0;
		int abandoned = 0;
		int overdue = 0;
		long now = System.currentTimeMillis();
		for (Store.Task t : st.tasks.values()) {
			if (t.ExecutorId == null || t.ExecutorId != accountId) {
				continue;
			}
			total++;
			if (t.StatusCode == Store.TASK_COMPLETE) {
				completed++;
			} else if (t.StatusCode == Store.TASK_ABANDON) {
				abandoned++;
			} else if (t.EndTime != null && t.EndTime.getTime() < now) {
				overdue++;
			}
		}
		return new int[] { total, completed, abandoned, overdue };
	}

	/** expansion/getusertaskcompletionrate?userid= : {"Code","TaskTotal","CompletedNumber"}. */
	private void completionRate(Call c) throws IOException {
		s.auth(c);
		Integer id = c.intParam("userid");
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		if (id == null || !s.accounts.containsKey(id)) {
			m.put("Code", 1001);
			m.put("TaskTotal", 0);
			m.put("CompletedNumber", 0);
		} else {
			int[] totals = taskTotals(id);
			m.put("Code", 0);
			m.put("TaskTotal", totals[0]);
			m.put("CompletedNumber", totals[1]);
		}
		c.json(200, m);
	}

	/** GET /statistic/byaccount?accountid= (WebView, no token) : the account's task performance. */
	private void statistic(Call c) throws IOException {
		Integer id = c.intParam("accountid");
		Account a = id == null ? null : s.accounts.get(id);
		String head = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>任务绩效</title></head><body>";
		if (a == null) {
			c.html(404, head + "<p>没有该用户。</p></body></html>");
			return;
		}
		int[] t = taskTotals(a.AccountId);
		int doing = t[0] - t[1] - t[2];
		String rate = t[0] == 0 ? "0%" : String.format("%.1f%%", t[1] * 100.0 / t[0]);
		c.html(200, head + "<h3>" + escape(a.FullName) + " 的任务绩效</h3>"
				+ "<table border=\"1\" cellspacing=\"0\" cellpadding=\"6\">"
				+ "<tr><td>任务总数</td><td id=\"total\">" + t[0] + "</td></tr>"
				+ "<tr><td>已完成</td><td id=\"completed\">" + t[1] + "</td></tr>"
				+ "<tr><td>进行中</td><td id=\"doing\">" + doing + "</td></tr>"
				+ "<tr><td>其中已过期</td><td id=\"overdue\">" + t[3] + "</td></tr>"
				+ "<tr><td>已放弃</td><td id=\"abandoned\">" + t[2] + "</td></tr>"
				+ "<tr><td>完成率</td><td id=\"rate\">" + rate + "</td></tr>"
				+ "</table></body></html>");
	}

	static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * GET /downloads/taskplus_android.json : the version offered, the same as the app's manifest
	 * (versionCode 1, versionName 1.0), so the app's check finds it up to date. Key spelled as the
	 * app reads it.
	 */
	private void version(Call c) throws IOException {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("VersioinCode", "1");
		m.put("VersionName", "1.0");
		m.put("URL", s.baseUrl() + "/downloads/taskplus.apk");
		c.json(200, m);
	}

	/**
	 * GET /staticimage?width=&height=&... : a plain stand-in for a static map picture (a solid
	 * background with a marker in the middle), whatever the coordinates.
	 */
	private void staticImage(Call c) throws IOException {
		Integer w = c.intParam("width");
		Integer h = c.intParam("height");
		int width = w == null || w <= 0 || w > 1024 ? 400 : w;
		int height = h == null || h <= 0 || h > 1024 ? 200 : h;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xE8EFE0));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0xE53935));
		int r = Math.max(4, Math.min(width, height) / 20);
		g.fillOval(width / 2 - r, height / 2 - r, 2 * r, 2 * r);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		c.send(200, "image/png", out.toByteArray());
	}
}
