/*
 * Part of the replacement API server (see ApiServer): the endpoints of the more screens.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class MoreApi {
	static void register(ApiServer server) {
		JsonArray stored = server.store.feedbacks;

		// The deals begun after the given time (Unix seconds) and by now.
		server.route("TeamAction_getNewTeamInfo", request -> {
			long since = request.getInt("time", -1);
			if (since < 0) {
				return answer(0);
			}
			long now = System.currentTimeMillis() / 1000;
			JsonArray result = new JsonArray();
			for (JsonElement e : server.store.teams) {
				long begin = e.getAsJsonObject().get("begin_time").getAsLong();
				if (begin > since && begin <= now) {
					result.add(e);
				}
			}
			JsonObject answer = answer(1);
			answer.add("result", result);
			return answer;
		});

		server.route("FeedbackAction_suggest", request -> {
			if (request.get("title").trim().isEmpty() || request.get("contact").trim().isEmpty()
					|| request.get("message").trim().isEmpty()) {
				return answer(0);
			}
			JsonObject feedback = new JsonObject();
			feedback.addProperty("id", Store.nextId(stored));
			feedback.addProperty("userid", request.get("userid"));
			feedback.addProperty("title", request.get("title"));
			feedback.addProperty("contact", request.get("contact"));
			feedback.addProperty("message", request.get("message"));
			feedback.addProperty("time", System.currentTimeMillis() / 1000);
			stored.add(feedback);
			return answer(1);
		});
	}

	private static JsonObject answer(int code) {
		JsonObject answer = new JsonObject();
		answer.addProperty("code", code);
		return answer;
	}
}
