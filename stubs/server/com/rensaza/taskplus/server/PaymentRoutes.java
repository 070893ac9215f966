/*
 * The replacement server's payment calls (/api/payment/...). This is billing: an order is created
 * unpaid and stays unpaid, and nothing here takes a payment, so processorder never applies one.
 *
 * Prices: a new paid team costs MEMBER_MONTH_PRICE per member and month (less for 6 or 12 months);
 * an upgrade costs UNIT_PRICE per extra task and per extra MB.
 */
package com.rensaza.taskplus.server;

import com.rensaza.taskplus.server.ReplacementServer.Account;
import com.rensaza.taskplus.server.ReplacementServer.Call;
import com.rensaza.taskplus.server.Store.Order;
import com.rensaza.taskplus.server.Store.Team;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PaymentRoutes {

	static final int[] SCALES = { 5, 10, 20, 50, 100 };
	static final int[] DURATIONS = { 1, 3, 6, 12 };
	static final double MEMBER_MONTH_PRICE = 2.0;
	static final double UNIT_PRICE = 0.1;

	private final ReplacementServer s;
	private final Store st;

	PaymentRoutes(ReplacementServer s) {
		this.s = s;
		this.st = s.store;
		s.route("/api/payment/teamstandard", this::teamStandard);
		s.route("/api/payment/calcutlateprice", this::calculatePrice);
		s.route("/api/payment/createorder", this::createOrder);
		s.route("/api/payment/getorder", this::getOrder);
		s.route("/api/payment/processorder", this::processOrder);
		s.route("/api/payment/listorders", this::listOrders);
	}

	static double round(double price) {
		return Math.round(price * 100) / 100.0;
	}

	/** The price of a new team of scale members for duration months, or -1 if not on offer. */
	static double teamPrice(int scale, int duration) {
		boolean scaleOk = false;
		for (int x : SCALES) {
			scaleOk |= x == scale;
		}
		double discount = -1;
		for (int x : DURATIONS) {
			if (x == duration) {
				discount = duration >= 12 ? 0.8 : duration >= 6 ? 0.9 : 1.0;
			}
		}
		return scaleOk && discount > 0 ? round(scale * duration * MEMBER_MONTH_PRICE * discount) : -1;
	}

	/** The price of taskCount more tasks and spaceSize more MB, or -1 for amounts that make no order. */
	static double upgradePrice(long taskCount, long spaceSize) {
		if (taskCount < 0 || spaceSize < 0 || taskCount + spaceSize == 0) {
			return -1;
		}
		return round((taskCount + spaceSize) * UNIT_PRICE);
	}

	/** TeamStandard : the bare price table (every scale with every duration). */
	private void teamStandard(Call c) throws IOException {
		s.auth(c);
		List<Map<String, Object>> prices = new ArrayList<Map<String, Object>>();
		for (int scale : SCALES) {
			for (int duration : DURATIONS) {
				Map<String, Object> p = new LinkedHashMap<String, Object>();
				p.put("Price", teamPrice(scale, duration));
				p.put("Scale", scale);
				p.put("Duration", duration);
				prices.add(p);
			}
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("StandardPrices", prices);
		m.put("Scales", SCALES);
		m.put("UnitPrice", UNIT_PRICE);
		m.put("Durations", DURATIONS);
		c.json(200, m);
	}

	private static Long longParam(Call c, String name) {
		String v = c.param(name);
		try {
			return v == null ? null : Long.valueOf(v.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** calcutlateprice?taskcount=&spacesize= : Data = the upgrade price (-1 with 1001 for bad amounts). */
	private void calculatePrice(Call c) throws IOException {
		s.auth(c);
		Long tasks = longParam(c, "taskcount");
		Long space = longParam(c, "spacesize");
		double price = upgradePrice(tasks == null ? 0 : tasks, space == null ? 0 : space);
		if (price < 0) {
			c.reply(1001, "数量无效", -1.0);
			return;
		}
		c.reply(0, "", price);
	}

	/**
	 * createorder?teamname=&scale=&duration= (a new paid team) or createorder?teamid=&taskcount=&
	 * spacesize= (an upgrade of the caller's team) : Data = the new order, unpaid.
	 */
	private void createOrder(Call c) throws IOException {
		Account me = s.auth(c);
		Order o = new Order();
		String teamName = c.param("teamname");
		if (teamName != null) {
			Integer scale = c.intParam("scale");
			Integer duration = c.intParam("duration");
			double fee = scale == null || duration == null ? -1 : teamPrice(scale, duration);
			if (teamName.trim().length() == 0 || fee < 0) {
				c.reply(1001, "团队规模或时长无效", null);
				return;
			}
			o.Subject = "新建团队：" + teamName.trim();
			o.Note = scale + "人，" + duration + "个月";
			o.Fee = fee;
		} else {
			Integer teamId = c.intParam("teamid");
			Team t = teamId == null ? null : st.teams.get(teamId);
			if (t == null || t.CreatorId != me.AccountId) {
				c.reply(1001, t == null ? "团队不存在" : "只有团队创建者可以升级团队", null);
				return;
			}
			Long tasks = longParam(c, "taskcount");
			Long space = longParam(c, "spacesize");
			long taskCount = tasks == null ? 0 : tasks;
			long spaceSize = space == null ? 0 : space;
			double fee = upgradePrice(taskCount, spaceSize);
			if (fee < 0 || taskCount > Integer.MAX_VALUE || spaceSize > Integer.MAX_VALUE) {
				c.reply(1001, "数量无效", null);
				return;
			}
			o.Subject = "团队升级：" + t.TeamName;
			o.Note = "任务数 +" + taskCount + "，空间 +" + spaceSize + "M";
			o.Fee = fee;
			o.TeamId = t.TeamId;
			o.TaskCount = (int) taskCount;
			o.SpaceSize = (int) spaceSize;
		}
		o.OrderId = st.nextOrderId++;
		o.CreatorId = me.AccountId;
		o.CreateTime = new Date();
		o.StatusCode = Store.ORDER_UNPAID;
		o.StatusTime = o.CreateTime;
		st.orders.put(o.OrderId, o);
		c.reply(0, "", o);
	}

	private Order order(Call c, Account me) {
		Long id = longParam(c, "orderid");
		Order o = id == null ? null : st.orders.get(id);
		return o == null || o.CreatorId != me.AccountId ? null : o;
	}

	/** getorder?orderid= : the bare order (its StatusCode tells whether it is paid); 404 if unknown. */
	private void getOrder(Call c) throws IOException {
		Account me = s.auth(c);
		Order o = order(c, me);
		if (o == null) {
			c.json(404, ReplacementServer.envelope(1001, "订单不存在", null));
			return;
		}
		c.json(200, o);
	}

	/** processorder?orderid= : every order is unpaid, so 1001 with Data = the order; nothing changes. */
	private void processOrder(Call c) throws IOException {
		Account me = s.auth(c);
		Order o = order(c, me);
		if (o == null) {
			c.reply(1001, "订单不存在", null);
			return;
		}
		c.reply(1001, "订单未支付", o);
	}

	/** listorders : the caller's orders, latest first. */
	private void listOrders(Call c) throws IOException {
		Account me = s.auth(c);
		List<Order> list = new ArrayList<Order>();
		for (Order o : st.orders.values()) {
			if (o.CreatorId == me.AccountId) {
				list.add(o);
			}
		}
		Collections.sort(list, (a, b) -> {
			int cmp = b.StatusTime.compareTo(a.StatusTime);
			return cmp != 0 ? cmp : Long.compare(b.OrderId, a.OrderId);
		});
		c.reply(0, "", list);
	}
}
