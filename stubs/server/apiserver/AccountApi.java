/*
 * Part of the replacement API server (see ApiServer): the endpoints of the account screens.
 * getsmscode.php sends no SMS: it logs the code and keeps it on the user (smscode, smsmobile).
 */
package apiserver;

import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class AccountApi {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final Random RANDOM = new Random();

	static void register(ApiServer server) {
		Store store = server.store;
		server.route("login.php", request -> {
			String email = request.get("email");
			if (!EMAIL.matcher(email).matches()) {
				return Map.of("code", -2);
			}
			JsonObject user = Store.find(store.users, "email", email);
			if (user == null || !user.get("password").getAsString().equals(request.get("password"))) {
				return Map.of("code", -1);
			}
			return Map.of("code", 1, "userid", user.get("id").getAsInt(), "userkey", Store.userkey(user),
					"userinfo", info(user));
		});
		server.route("register.php", request -> {
			String email = request.get("email");
			if (!EMAIL.matcher(email).matches() || request.get("password").isEmpty()) {
				return Map.of("code", -2);
			}
			if (Store.find(store.users, "email", email) != null) {
				return Map.of("code", -3);
			}
			JsonObject user = new JsonObject();
			user.addProperty("id", Store.nextId(store.users));
			user.addProperty("email", email);
			user.addProperty("username", email);
			user.addProperty("password", request.get("password"));
			for (String key : new String[] { "mobile", "realname", "address", "zipcode" }) {
				user.addProperty(key, "");
			}
			user.addProperty("money", 0.0);
			user.addProperty("enable", "N");
			store.users.add(user);
			return Map.of("code", 1, "userid", user.get("id").getAsInt(), "userkey", Store.userkey(user));
		});
		server.route("getsmscode.php", request -> {
			String mobile = request.get("mobile");
			if (!mobile.matches("\\d{11}")) {
				return Map.of("code", -2);
			}
			JsonObject user = Store.find(store.users, "id", request.get("user_id"));
			if (user == null) {
				return Map.of("code", -1);
			}
			String code = String.format("%06d", RANDOM.nextInt(1000000));
			user.addProperty("smscode", code);
			user.addProperty("smsmobile", mobile);
			System.out.println("getsmscode.php: SMS code " + code + " to " + mobile);
			return Map.of("code", 1);
		});
		server.route("BindAction_bindMobile", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			if (!user.has("smscode") || !user.get("smscode").getAsString().equals(request.get("secret"))
					|| !user.get("smsmobile").getAsString().equals(request.get("mobile"))) {
				return Map.of("code", -5);
			}
			user.remove("smscode");
			user.remove("smsmobile");
			user.addProperty("mobile", request.get("mobile"));
			user.addProperty("enable", "Y");
			return Map.of("code", 1);
		});
		server.route("UserAction_getMyAccount", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			return Map.of("code", 1, "result", info(user));
		});
		server.route("UserAction_getMyMoney", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			return Map.of("code", 1, "result", user.get("money").getAsDouble());
		});
		server.route("edituser.php", request -> {
			JsonObject user = Store.find(store.users, "id", request.get("uid"));
			if (user == null || !Store.userkey(user).equals(request.get("userkey"))) {
				return Map.of("code", -11);
			}
			String act = request.get("act");
			if (act.equals("editusername")) {
				JsonObject other = Store.find(store.users, "username", request.get("username"));
				if (other != null && other != user) {
					return Map.of("code", -5);
				}
				user.addProperty("username", request.get("username"));
				return Map.of("code", 1);
			}
			if (act.equals("editpassword")) {
				if (!user.get("password").getAsString().equals(request.get("oldpassword"))) {
					return Map.of("code", -5);
				}
				if (request.get("password").isEmpty() || !request.get("password").equals(request.get("password2"))) {
					return Map.of("code", -1);
				}
				user.addProperty("password", request.get("password"));
				return Map.of("code", 1, "userkey", Store.userkey(user));
			}
			return Map.of("code", -1);
		});
		server.route("UserAction_uptAddress", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			for (String key : new String[] { "mobile", "address", "zipcode", "realname" }) {
				user.addProperty(key, request.get(key));
			}
			return Map.of("code", 1);
		});
		server.route("CollectAction_getMyCollectionCount", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			return Map.of("code", 1, "result", count(store.collects, user, null, null));
		});
		server.route("CouponAction_getCountInfo", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			return Map.of("code", 1, "result", Map.of(
					"wfkCount", count(store.orders, user, "state", "unpay"),
					"yfkCount", count(store.orders, user, "state", "pay"),
					"wxfCount", count(store.coupons, user, "consume", "N"),
					"yxfCount", count(store.coupons, user, "consume", "Y")));
		});
	}

	/** The user as UserBean reads it: no password, no pending SMS code. */
	private static JsonObject info(JsonObject user) {
		JsonObject info = user.deepCopy();
		info.remove("password");
		info.remove("smscode");
		info.remove("smsmobile");
		return info;
	}

	/** The user's records, those whose key has the value when a key is given. */
	private static int count(JsonArray records, JsonObject user, String key, String value) {
		int n = 0;
		for (JsonElement e : records) {
			JsonObject o = e.getAsJsonObject();
			if (o.get("userid").getAsInt() == user.get("id").getAsInt()
					&& (key == null || o.has(key) && o.get(key).getAsString().equals(value))) {
				n++;
			}
		}
		return n;
	}
}
