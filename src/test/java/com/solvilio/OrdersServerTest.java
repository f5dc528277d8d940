/*
 * Static helpers build form posts to the test API. call appends userid and userkey after the given
 * name/value pairs, order wraps OrderAction_submitOrder and returns the new order id, pay asserts
 * success, and login writes the device-side session. The tests then check the server's answer
 * codes, the amounts charged, balances, stock, coupons and refunds against the seed data.
 */
package com.solvilio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvilio.bean.UserBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.util.Utils;

import apiserver.ApiServer;
import apiserver.Store;

/**
 * The server rules the orders screens rest on: fares, limits, the balance, buy-once deals, refunds.
 */
public class OrdersServerTest extends AppTest {

	/** Posts to an API as the user (0: as nobody) and returns the answer. */
	static JsonObject call(ApiServer server, int user, String api, String... params) throws Exception {
		// There is one slot per name/value pair, plus two for the user: four strings as user 1
		// give 2 + 2 = 4 parameters. An odd trailing string is dropped by the integer division.
		PostParameter[] p = new PostParameter[params.length / 2 + (user > 0 ? 2 : 0)];
		for (int i = 0; i < params.length / 2; i++) {
			p[i] = new PostParameter(params[2 * i], params[2 * i + 1]);
		}
		if (user > 0) {
			p[p.length - 2] = new PostParameter("userid", user);
			// The key is computed from the server's current user record, not from a fresh Store.
			p[p.length - 1] = new PostParameter("userkey", Store.userkey(user(server, user)));
		}
		String body = new HttpClient().post("https://api.groupbuy.example/groupapi/api/" + api, p).asString();
		// The body is parsed with Gson, so the tests read JsonObject rather than the client's own
		// JSON type.
		return JsonParser.parseString(body).getAsJsonObject();
	}

	static int code(ApiServer server, int user, String api, String... params) throws Exception {
		return call(server, user, api, params).get("code").getAsInt();
	}

	/** Submits an order and returns its id. */
	static String order(ApiServer server, int user, int team, int count, String... params) throws Exception {
		// teamid and buyCount always come first; any extra pairs, such as express_id, follow them.
		String[] all = new String[params.length + 4];
		all[0] = "teamid";
		all[1] = "" + team;
		all[2] = "buyCount";
		all[3] = "" + count;
		System.arraycopy(params, 0, all, 4, params.length);
		JsonObject answer = call(server, user, "OrderAction_submitOrder", all);
		// On failure the whole answer is the assertion message, showing the server's code and msg.
		assertEquals(answer.toString(), 1, answer.get("code").getAsInt());
		return answer.getAsJsonObject("result").getAsJsonObject("orderinfo").get("id").getAsString();
	}

	static void pay(ApiServer server, int user, String orderId) throws Exception {
		assertEquals(1, code(server, user, "OrderAction_payOrder", "orderid", orderId));
	}

	static JsonObject user(ApiServer server, int id) {
		return Store.find(server.store.users, "id", "" + id);
	}

	static JsonObject order(ApiServer server, String id) {
		return Store.find(server.store.orders, "id", id);
	}

	/** Logs the user in on the device, as LoginActivity leaves it. */
	static void login(ApiServer server, int id) {
		// The user must exist in the store; otherwise the lookup gives null and the get calls
		// below fail.
		JsonObject user = user(server, id);
		UserBean bean = new UserBean();
		bean.setUsername(user.get("username").getAsString());
		bean.setMobile(user.get("mobile").getAsString());
		Utils.saveID(RuntimeEnvironment.getApplication(), "" + id);
		Utils.saveKey(RuntimeEnvironment.getApplication(), Store.userkey(user));
		Utils.saveUserInfo(RuntimeEnvironment.getApplication(), bean);
		Utils.saveLoginFlag(RuntimeEnvironment.getApplication(), true);
	}

	private double origin(String id) {
		return order(server, id).get("origin").getAsDouble();
	}

	@Test
	public void faresFollowFarefree() throws Exception {
		// 8: express 10, free from 2; 9: always charged, pick-up costs 0; 10: pick-up, no fare
		assertEquals(79.0, origin(order(server, 1, 8, 1, "express_id", "2")), 0.001);
		assertEquals(138.0, origin(order(server, 1, 8, 2, "express_id", "2")), 0.001);
		assertEquals(145.0, origin(order(server, 1, 9, 3, "express_id", "2")), 0.001);
		assertEquals(135.0, origin(order(server, 1, 9, 3, "express_id", "1")), 0.001);
		assertEquals(88.0, origin(order(server, 1, 10, 1, "express_id", "1")), 0.001);
		// Deal 10 refuses express delivery with code -7.
		assertEquals(-7, code(server, 1, "OrderAction_submitOrder", "teamid", "10", "buyCount", "1", "express_id", "2"));
	}

	@Test
	public void submitChecksTheDealAndTheUser() throws Exception {
		// Each row gives the expected code, the user (0 for nobody), the deal and the count; every
		// attempt asks for express 2.
		String[][] cases = {
				{"-11", "0", "1", "1"}, {"-3", "1", "99", "1"}, {"-15", "1", "12", "1"}, {"-16", "1", "13", "1"},
				{"-17", "1", "11", "1"}, {"-4", "2", "1", "1"}, {"-13", "1", "3", "1"}, {"-12", "1", "2", "6"},
				{"-12", "1", "9", "11"} };
		for (String[] c : cases) {
			JsonObject answer = call(server, Integer.parseInt(c[1]), "OrderAction_submitOrder",
					"teamid", c[2], "buyCount", c[3], "express_id", "2");
			assertEquals("deal " + c[2], Integer.parseInt(c[0]), answer.get("code").getAsInt());
		}
		assertEquals("2", call(server, 1, "OrderAction_submitOrder", "teamid", "3", "buyCount", "1").get("msg").getAsString());
		// None of the refused attempts left an order behind.
		assertEquals(0, server.store.orders.size());
		// 2: at most 5 each
		user(server, 1).addProperty("money", 2000.0);
		pay(server, 1, order(server, 1, 2, 4));
		assertEquals(-12, code(server, 1, "OrderAction_submitOrder", "teamid", "2", "buyCount", "2"));
		pay(server, 1, order(server, 1, 2, 1));
		assertEquals(-6, code(server, 1, "OrderAction_submitOrder", "teamid", "2", "buyCount", "1"));
	}

	@Test
	public void aBuyOnceDealIsBoughtOnce() throws Exception {
		String first = order(server, 1, 4, 1);
		String second = order(server, 1, 4, 1);
		pay(server, 1, first);
		assertEquals(-5, code(server, 1, "OrderAction_submitOrder", "teamid", "4", "buyCount", "1"));
		// The second order of the buy-once deal, submitted before the first was paid, is now
		// blocked at readyPay and at payOrder.
		assertEquals(-6, code(server, 1, "OrderAction_readyPay", "orderid", second));
		assertEquals(-6, code(server, 1, "OrderAction_payOrder", "orderid", second));
		// Only the first order was charged.
		assertEquals(465.0, user(server, 1).get("money").getAsDouble(), 0.001);
	}

	@Test
	public void payingTakesTheBalanceOnlyWhenItIsEnough() throws Exception {
		String id = order(server, 2, 10, 1, "express_id", "1");
		// User 2's balance of 5 is too small, so the payment is refused, the order stays unpaid
		// and the balance is unchanged.
		assertEquals(-2, code(server, 2, "OrderAction_payOrder", "orderid", id));
		assertEquals("unpay", order(server, id).get("state").getAsString());
		assertEquals(5.0, user(server, 2).get("money").getAsDouble(), 0.001);
		// Another user cannot pay this order.
		assertEquals(-3, code(server, 1, "OrderAction_payOrder", "orderid", id));

		String coupons = order(server, 1, 5, 3);
		pay(server, 1, coupons);
		// An order already paid cannot be paid again.
		assertEquals(-4, code(server, 1, "OrderAction_payOrder", "orderid", coupons));
		assertEquals(323.0, user(server, 1).get("money").getAsDouble(), 0.001);
		// The three units sold lower now_number to 983 and create one coupon each. A paid order
		// cannot be deleted.
		assertEquals(983, Store.find(server.store.teams, "id", "5").get("now_number").getAsInt());
		assertEquals(3, server.store.coupons.size());
		assertEquals(-4, code(server, 1, "OrderAction_delOrder", "orderid", coupons));
	}

	@Test
	public void onlyARefundableOrderIsRefunded() throws Exception {
		String unpaid = order(server, 1, 1, 1);
		String noRefund = order(server, 1, 3, 2);
		String used = order(server, 1, 1, 1);
		String good = order(server, 1, 1, 1);
		pay(server, 1, noRefund);
		pay(server, 1, used);
		pay(server, 1, good);
		// Marking the order's coupon consumed makes that paid order non-refundable.
		Store.find(server.store.coupons, "orderid", used).addProperty("consume", "Y");
		for (String id : new String[] {unpaid, noRefund, used}) {
			// The unpaid order, the no-refund deal and the used order are each refused by
			// canRefund (even as nobody) and by refund.
			assertEquals(-3, code(server, 0, "OrderAction_canRefund", "orderid", id));
			assertEquals(-5, code(server, 1, "OrderAction_refund", "orderid", id, "rreason", "x|"));
		}
		// An unknown order id gives -2.
		assertEquals(-2, code(server, 0, "OrderAction_canRefund", "orderid", "99"));
		// Another user's refund gives -4.
		assertEquals(-4, code(server, 2, "OrderAction_refund", "orderid", good, "rreason", "x|"));
		// An empty reason is refused with -5.
		assertEquals(-5, code(server, 1, "OrderAction_refund", "orderid", good, "rreason", ""));
		assertEquals(1, code(server, 1, "OrderAction_refund", "orderid", good, "rreason", "x|"));
		// After the first refund succeeds, a second refund of the same order is refused.
		assertEquals(-5, code(server, 1, "OrderAction_refund", "orderid", good, "rreason", "x|"));
		assertEquals(0, call(server, 1, "OrderAction_getMyOrders", "type", "3").getAsJsonArray("result").size());
	}
}
