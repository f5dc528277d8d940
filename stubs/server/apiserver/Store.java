/*
 * The replacement server's state (see ApiServer), in memory, seeded from ../seed/*.json. Records are
 * Gson JsonObjects whose keys are the names the app's beans read.
 */
package apiserver;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Store {
	/** users.json: id, email, username, password, mobile, realname, address, zipcode, money. */
	public final JsonArray users = seed("users");
	/** teams.json: the deals, keyed as TeamBean; bdxq, xmjj, gsjj hold their HTML pages. */
	public final JsonArray teams = seed("teams");
	/** Collected deals: id, userid, teamid. */
	public final JsonArray collects = seed("collects");
	/** orders.json: the orders, keyed as OrderBean, with userid and teamid. */
	public final JsonArray orders = seed("orders");
	/** coupons.json: the coupons, keyed as CouponBean, with userid, orderid and teamid. */
	public final JsonArray coupons = seed("coupons");
	/** Feedback: id, userid, title, contact, message, time. */
	public final JsonArray feedbacks = seed("feedbacks");

	/** The seed file seed/NAME.json, or an empty array when there is none. */
	public static JsonArray seed(String name) {
		try {
			return JsonParser.parseString(Files.readString(ApiServer.HOME.resolve("seed/" + name + ".json"),
					StandardCharsets.UTF_8)).getAsJsonArray();
		} catch (java.nio.file.NoSuchFileException e) {
			return new JsonArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The record of the array whose key has the value, or null. */
	public static JsonObject find(JsonArray records, String key, String value) {
		for (JsonElement e : records) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(value)) {
				return o;
			}
		}
		return null;
	}

	/** The next free value of the int key "id". */
	public static int nextId(JsonArray records) {
		int max = 0;
		for (JsonElement e : records) {
			max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
		}
		return max + 1;
	}

	/** A user's key: tied to the id and the password, so a password change ends the old keys. */
	public static String userkey(JsonObject user) {
		return md5(user.get("id").getAsString() + ":" + user.get("password").getAsString());
	}

	/** The user whose userid (some screens send uid) and userkey match, or null (the app's code -11). */
	public JsonObject user(ApiServer.Request request) {
		String id = request.get("uid").isEmpty() ? request.get("userid") : request.get("uid");
		JsonObject user = find(users, "id", id);
		return user != null && userkey(user).equals(request.get("userkey")) ? user : null;
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The part of a list from offset, at most size long. */
	public static <T> List<T> page(List<T> all, int offset, int size) {
		int from = Math.max(0, offset);
		int to = Math.min(all.size(), from + Math.max(0, size));
		return from >= to ? List.of() : all.subList(from, to);
	}
}
