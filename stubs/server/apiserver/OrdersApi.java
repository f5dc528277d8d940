/*
 * Part of the replacement API server (see ApiServer): the endpoints of the orders screens: ordering,
 * paying from the balance, the order lists, refunds, coupons, comments and the collection.
 */
package apiserver;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class OrdersApi {
	private static final SecureRandom RANDOM = new SecureRandom();

	static void register(ApiServer server) {
		Store store = server.store;

		server.route("OrderAction_submitOrder", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			JsonObject team = Store.find(store.teams, "id", request.get("teamid"));
			if (team == null) {
				return Map.of("code", -3);
			}
			int count = request.getInt("buyCount", 0);
			long now = System.currentTimeMillis() / 1000;
			if (num(team, "begin_time") > now) {
				return Map.of("code", -15);
			}
			if (num(team, "end_time") < now || num(team, "close_time") > 0) {
				return Map.of("code", -16);
			}
			int max = (int) num(team, "max_number");
			int sold = (int) num(team, "now_number");
			if (max > 0 && sold >= max) {
				return Map.of("code", -17);
			}
			boolean coupon = "coupon".equals(str(team, "delivery"));
			if (coupon && str(user, "mobile").isEmpty()) {
				return Map.of("code", -4);
			}
			int bought = bought(store, user, team);
			if ("Y".equals(str(team, "buyonce")) && bought > 0) {
				return Map.of("code", -5);
			}
			int min = (int) num(team, "permin_number");
			if (count < Math.max(1, min)) {
				return Map.of("code", -13, "msg", String.valueOf(min));
			}
			int per = (int) num(team, "per_number");
			if (per > 0 && bought >= per) {
				return Map.of("code", -6);
			}
			if ((per > 0 && bought + count > per) || (max > 0 && sold + count > max)) {
				return Map.of("code", -12);
			}
			// 运费：farefree -1 免运费，0 总收，n 满n件免
			double fare = 0;
			JsonObject order = new JsonObject();
			if (!coupon) {
				JsonObject express = team.getAsJsonObject("express_list").getAsJsonObject(request.get("express_id"));
				if (express == null) {
					return Map.of("code", -7);
				}
				int farefree = (int) num(team, "farefree");
				if (farefree == 0 || (farefree > 0 && count < farefree)) {
					fare = num(express, "price");
				}
				order.addProperty("express_id", request.get("express_id"));
				order.addProperty("express_name", str(express, "name"));
				order.addProperty("realname", request.get("shouhuoren"));
				order.addProperty("address", request.get("shaddress"));
				order.addProperty("zipcode", request.get("zipcode"));
				order.addProperty("express_xx", request.get("express_xx"));
			}
			order.addProperty("id", String.valueOf(Store.nextId(store.orders)));
			order.addProperty("pay_id", "");
			order.addProperty("team_id", team.get("id").getAsInt());
			for (String key : new String[] {"product", "title", "image", "booking"}) {
				order.addProperty(key, str(team, key));
			}
			order.addProperty("team_price", num(team, "team_price"));
			order.addProperty("market_price", num(team, "market_price"));
			order.addProperty("fare", fare);
			order.addProperty("origin", money(num(team, "team_price") * count + fare));
			order.addProperty("quantity", count);
			order.addProperty("rstate", "");
			order.addProperty("isCommented", "N");
			order.addProperty("mobile", request.get("mobile"));
			order.addProperty("remark", request.get("remark"));
			order.addProperty("create_time", now);
			order.addProperty("userid", user.get("id").getAsInt());
			order.addProperty("teamid", team.get("id").getAsInt());
			order.addProperty("state", "unpay");
			store.orders.add(order);
			return payInfo(store, order, user);
		});

		server.route("OrderAction_readyPay", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			JsonObject order = Store.find(store.orders, "id", request.get("orderid"));
			if (order == null) {
				return Map.of("code", -3);
			}
			if (!mine(order, user) || !"unpay".equals(str(order, "state"))) {
				return Map.of("code", -4);
			}
			int code = payCheck(store, order, user);
			return code != 1 ? Map.of("code", code) : payInfo(store, order, user);
		});

		server.route("OrderAction_payOrder", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			JsonObject order = Store.find(store.orders, "id", request.get("orderid"));
			if (order == null || !mine(order, user)) {
				return Map.of("code", -3);
			}
			if (!"unpay".equals(str(order, "state"))) {
				return Map.of("code", -4);
			}
			int code = payCheck(store, order, user);
			if (code != 1) {
				return Map.of("code", code);
			}
			double total = num(order, "origin");
			if (num(user, "money") < total) {
				return Map.of("code", -2);
			}
			user.addProperty("money", money(num(user, "money") - total));
			order.addProperty("state", "pay");
			order.addProperty("pay_id", new SimpleDateFormat("yyyyMMdd").format(new Date())
					+ String.format("%06d", order.get("id").getAsInt()));
			order.addProperty("pay_time", System.currentTimeMillis() / 1000);
			JsonObject team = Store.find(store.teams, "id", str(order, "teamid"));
			int quantity = (int) num(order, "quantity");
			team.addProperty("now_number", (int) num(team, "now_number") + quantity);
			if ("coupon".equals(str(team, "delivery"))) {
				SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
				day.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
				String expire = day.format(new Date((long) num(team, "expire_time") * 1000L));
				for (int i = 0; i < quantity; i++) {
					JsonObject c = new JsonObject();
					c.addProperty("id", String.format("%012d", RANDOM.nextLong(1000000000000L)));
					c.addProperty("team_id", team.get("id").getAsInt());
					for (String key : new String[] {"product", "title", "image", "booking"}) {
						c.addProperty(key, str(team, key));
					}
					c.addProperty("team_price", num(team, "team_price"));
					c.addProperty("expire_time_str", expire);
					c.addProperty("userid", user.get("id").getAsInt());
					c.addProperty("orderid", str(order, "id"));
					c.addProperty("teamid", team.get("id").getAsInt());
					c.addProperty("consume", "N");
					store.coupons.add(c);
				}
			}
			JsonObject result = new JsonObject();
			result.addProperty("usermoney", num(user, "money"));
			return Map.of("code", 1, "result", result);
		});

		// type 1 未付款，2 已付款，3 可退款
		server.route("OrderAction_getMyOrders", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			int type = request.getInt("type", 1);
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject order : mine(store.orders, user)) {
				String state = str(order, "state");
				if (type == 1 ? "unpay".equals(state)
						: type == 2 ? "pay".equals(state) : canRefund(store, order)) {
					list.add(view(store, order));
				}
			}
			return page(list, request);
		});

		server.route("OrderAction_delOrder", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			JsonObject order = Store.find(store.orders, "id", request.get("orderid"));
			if (order == null) {
				return Map.of("code", -3);
			}
			if (!mine(order, user)) {
				return Map.of("code", -5);
			}
			if (!"unpay".equals(str(order, "state"))) {
				return Map.of("code", -4);
			}
			store.orders.remove(order);
			return Map.of("code", 1);
		});

		// 只凭订单号查询
		server.route("OrderAction_canRefund", request -> {
			JsonObject order = Store.find(store.orders, "id", request.get("orderid"));
			if (order == null) {
				return Map.of("code", -2);
			}
			if (!canRefund(store, order)) {
				return Map.of("code", -3);
			}
			return Map.of("code", 1, "result", view(store, order));
		});

		server.route("OrderAction_refund", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -2);
			}
			JsonObject order = Store.find(store.orders, "id", request.get("orderid"));
			if (order == null || !mine(order, user)) {
				return Map.of("code", -4);
			}
			if (!canRefund(store, order) || request.get("rreason").isEmpty()) {
				return Map.of("code", -5);
			}
			order.addProperty("rstate", "退款审核中");
			order.addProperty("rreason", request.get("rreason"));
			order.addProperty("rtype", request.get("rtype"));
			return Map.of("code", 1);
		});

		// 团购券订单：isused N 有未消费的券，Y 券已全部消费
		server.route("OrderAction_getMyCouponOrders", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			String isused = request.get("isused");
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject order : mine(store.orders, user)) {
				JsonObject view = view(store, order);
				JsonArray coupons = view.getAsJsonArray("couponlist");
				if (!"pay".equals(str(order, "state")) || coupons.size() == 0) {
					continue;
				}
				boolean unused = false;
				for (JsonElement c : coupons) {
					unused |= "N".equals(str(c.getAsJsonObject(), "consume"));
				}
				if (isused.isEmpty() || unused == "N".equals(isused)) {
					list.add(view);
				}
			}
			return page(list, request);
		});

		server.route("OrderAction_orderComment", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -7);
			}
			JsonObject order = Store.find(store.orders, "id", request.get("orderid"));
			if (order == null) {
				return Map.of("code", -2);
			}
			if (!mine(order, user) || !"pay".equals(str(order, "state"))) {
				return Map.of("code", -8);
			}
			if (Store.find(store.teams, "id", str(order, "teamid")) == null) {
				return Map.of("code", -3);
			}
			order.addProperty("isCommented", "Y");
			order.addProperty("comment_grade", request.get("comment_grade"));
			order.addProperty("comment_wantmore", request.get("comment_wantmore"));
			order.addProperty("comment_content", request.get("comment_content"));
			order.addProperty("comment_time", System.currentTimeMillis() / 1000);
			return Map.of("code", 1);
		});

		// 这两个列表的用户参数名是 uid
		server.route("CouponAction_getMyCouponion", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			String isused = request.get("isused");
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject c : mine(store.coupons, user)) {
				if (isused.isEmpty() || isused.equals(str(c, "consume"))) {
					list.add(c);
				}
			}
			return page(list, request);
		});

		server.route("CollectAction_getMyCollection", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject collect : mine(store.collects, user)) {
				JsonObject team = Store.find(store.teams, "id", str(collect, "teamid"));
				if (team == null) {
					continue;
				}
				JsonObject c = new JsonObject();
				c.addProperty("id", collect.get("id").getAsInt());
				c.addProperty("uid", user.get("id").getAsInt());
				c.addProperty("team_id", team.get("id").getAsInt());
				for (String key : new String[] {"product", "title", "image", "booking", "partnerTitle"}) {
					c.addProperty(key, str(team, key));
				}
				c.addProperty("team_price", num(team, "team_price"));
				c.addProperty("market_price", num(team, "market_price"));
				c.addProperty("close_time", num(team, "close_time"));
				list.add(c);
			}
			return page(list, request);
		});

		server.route("CollectAction_cancelCollect", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			for (JsonObject collect : mine(store.collects, user)) {
				if (str(collect, "teamid").equals(request.get("teamid"))) {
					store.collects.remove(collect);
					return Map.of("code", 1);
				}
			}
			return Map.of("code", -3);
		});
	}

	/** The user of the uid (or userid) and userkey parameters, or null. */
	/** The checks before paying an unpaid order: 1, or the readyPay codes. */
	private static int payCheck(Store store, JsonObject order, JsonObject user) {
		JsonObject team = Store.find(store.teams, "id", str(order, "teamid"));
		if (team == null) {
			return -5;
		}
		long now = System.currentTimeMillis() / 1000;
		if (num(team, "begin_time") > now) {
			return -7;
		}
		if (num(team, "end_time") < now || num(team, "close_time") > 0) {
			return -8;
		}
		int max = (int) num(team, "max_number");
		int sold = (int) num(team, "now_number");
		int quantity = (int) num(order, "quantity");
		if (max > 0 && sold >= max) {
			return -9;
		}
		if (max > 0 && sold + quantity > max) {
			return 2;
		}
		int bought = bought(store, user, team);
		int per = (int) num(team, "per_number");
		if (("Y".equals(str(team, "buyonce")) && bought > 0) || (per > 0 && bought + quantity > per)) {
			return -6;
		}
		return 1;
	}

	/** The answer that leads to the pay screen: the order, its total and the balance. */
	private static Map<String, Object> payInfo(Store store, JsonObject order, JsonObject user) {
		JsonObject result = new JsonObject();
		result.addProperty("orderZongJia", num(order, "origin"));
		result.addProperty("usermoney", num(user, "money"));
		result.add("orderinfo", view(store, order));
		return Map.of("code", 1, "result", result);
	}

	/** How many of the deal the user has paid for. */
	private static int bought(Store store, JsonObject user, JsonObject team) {
		int count = 0;
		for (JsonObject order : mine(store.orders, user)) {
			if ("pay".equals(str(order, "state")) && str(order, "teamid").equals(str(team, "id"))) {
				count += (int) num(order, "quantity");
			}
		}
		return count;
	}

	/** Paid, of a deal that allows refunds, not yet refunded, and no coupon of it used. */
	private static boolean canRefund(Store store, JsonObject order) {
		JsonObject team = Store.find(store.teams, "id", str(order, "teamid"));
		if (team == null || !"pay".equals(str(order, "state")) || !"Y".equals(str(team, "allowrefund"))
				|| !str(order, "rstate").isEmpty()) {
			return false;
		}
		for (JsonElement c : store.coupons) {
			if (str(c.getAsJsonObject(), "orderid").equals(str(order, "id"))
					&& "Y".equals(str(c.getAsJsonObject(), "consume"))) {
				return false;
			}
		}
		return true;
	}

	/** The order as the app reads it: with its coupons and whether it can be refunded. */
	private static JsonObject view(Store store, JsonObject order) {
		JsonObject view = order.deepCopy();
		JsonArray coupons = new JsonArray();
		for (JsonElement c : store.coupons) {
			if (str(c.getAsJsonObject(), "orderid").equals(str(order, "id"))) {
				coupons.add(c);
			}
		}
		view.add("couponlist", coupons);
		view.addProperty("canfund", canRefund(store, order) ? "Y" : "N");
		return view;
	}

	/** The user's records, newest first. */
	private static List<JsonObject> mine(JsonArray records, JsonObject user) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : records) {
			if (mine(e.getAsJsonObject(), user)) {
				list.add(0, e.getAsJsonObject());
			}
		}
		return list;
	}

	private static boolean mine(JsonObject record, JsonObject user) {
		return str(record, "userid").equals(user.get("id").getAsString());
	}

	/** The offset/size slice of a list. */
	private static Map<String, Object> page(List<JsonObject> list, ApiServer.Request request) {
		return Map.of("code", 1, "result", Store.page(list, request.getInt("offset", 0), request.getInt("size", 10)));
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private static double num(JsonObject o, String key) {
		String value = str(o, key);
		return value.isEmpty() ? 0 : Double.parseDouble(value);
	}

	private static double money(double value) {
		return Math.round(value * 100) / 100.0;
	}
}
