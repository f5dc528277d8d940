/*
 * Part of the replacement API server (see ApiServer): the endpoints of the account screens.
 */
package apiserver;

import java.util.Map;

import com.google.gson.JsonObject;

class AccountApi {
	static void register(ApiServer server) {
		Store store = server.store;
		server.route("UserAction_getMyAccount", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			JsonObject result = user.deepCopy();
			result.remove("password");
			return Map.of("code", 1, "result", result);
		});
	}
}
