/*
 * Part of the replacement API server (see ApiServer): the endpoints of the deals screens.
 * Seeds of its own: cities.json (id, name, lat, lng in millionths of a degree), regions.json (id,
 * name, city_id: a district, whose deals are those of its city with its name in shopAddress),
 * categories.json (id, name, fid: 0 for a top category), ads.json (type, image, url).
 */
package apiserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class DealsApi {
	/** Where the app is told to fetch images; any host reaches the server. */
	static final String STATIC = "http://deals.example/static/";

	static void register(ApiServer server) {
		Store store = server.store;
		JsonArray cities = Store.seed("cities");
		JsonArray regions = Store.seed("regions");
		JsonArray categories = Store.seed("categories");
		JsonArray ads = Store.seed("ads");

		// the city nearest to location=lat,lng (degrees); cityid 0 when there is no location
		server.route("city.php", request -> {
			String[] location = request.get("location").split(",");
			JsonObject nearest = null;
			try {
				int lat = (int) Math.round(Double.parseDouble(location[0]) * 1E6);
				int lng = (int) Math.round(Double.parseDouble(location[1]) * 1E6);
				double best = Double.MAX_VALUE;
				for (JsonElement e : cities) {
					JsonObject city = e.getAsJsonObject();
					double d = km(lat, lng, city.get("lat").getAsInt(), city.get("lng").getAsInt());
					if (d < best) {
						best = d;
						nearest = city;
					}
				}
			} catch (RuntimeException e) {
				return Map.of("cityid", "0", "name", "");
			}
			return Map.of("cityid", nearest.get("id").getAsString(), "name", nearest.get("name").getAsString());
		});

		server.route("ad.php", request -> {
			JsonArray result = new JsonArray();
			for (JsonElement e : ads) {
				JsonObject ad = e.getAsJsonObject();
				if (ad.get("type").getAsString().equals(request.get("type"))) {
					JsonObject item = new JsonObject();
					item.addProperty("image", STATIC + ad.get("image").getAsString());
					item.addProperty("url", ad.get("url").getAsString());
					result.add(item);
				}
			}
			return Map.of("code", 1, "result", result);
		});

		// deals on sale in cityId (a city or a region), of groupId/subId, whose title holds title;
		// sorted by orderType, paged by index (an offset) and size
		server.route("TeamAction_getTeamInfoList", request -> {
			List<JsonObject> list = onSale(store, cities, regions, request.get("cityId"),
					request.getInt("groupId", 0), request.getInt("subId", 0));
			String title = request.get("title").trim();
			list.removeIf(t -> !t.get("title").getAsString().contains(title));
			int lat = request.getInt("lat", 0), lng = request.getInt("lng", 0);
			Comparator<JsonObject> order;
			switch (request.getInt("orderType", 0)) {
			case 1: // 价格最低
				order = Comparator.comparingDouble(t -> t.get("team_price").getAsDouble());
				break;
			case 2: // 价格最高
				order = Comparator.comparingDouble(t -> -t.get("team_price").getAsDouble());
				break;
			case 3: // 销量最高
				order = Comparator.comparingInt(t -> -t.get("now_number").getAsInt());
				break;
			case 4: // 离我最近
				order = Comparator.comparingDouble(t -> km(lat, lng, t));
				break;
			default: // 默认排序: by id
				order = (a, b) -> 0;
				break;
			}
			list.sort(order.thenComparingInt(t -> t.get("id").getAsInt()));
			return Map.of("code", 1, "result", slice(list, request));
		});

		// deals on sale anywhere, nearest to lat/lng first, with their distance in km
		server.route("TeamAction_getNearTeamList", request -> {
			int lat = request.getInt("lat", 0), lng = request.getInt("lng", 0);
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject t : onSale(store, cities, regions, "", request.getInt("groupId", 0),
					request.getInt("subId", 0))) {
				JsonObject near = t.deepCopy();
				double d = km(lat, lng, t);
				near.addProperty("distance", d);
				near.addProperty("distStr", String.format("%.2f", d));
				list.add(near);
			}
			list.sort(Comparator.comparingDouble(t -> t.get("distance").getAsDouble()));
			return Map.of("code", 1, "result", slice(list, request));
		});

		server.route("TeamAction_getMapTeamList", request -> Map.of("code", 1, "result", onSale(store, cities,
				regions, request.get("cityId"), request.getInt("groupId", 0), request.getInt("subId", 0))));

		server.route("TeamAction_getTeamInfoById", request -> {
			JsonObject team = Store.find(store.teams, "id", request.get("id"));
			return team == null ? Map.of("code", -1) : Map.of("code", 1, "result", team);
		});

		// one of the deal's pages as HTML, empty when it has none
		server.route("TeamAction_getPropertyHtml", request -> {
			JsonObject team = Store.find(store.teams, "id", request.get("id"));
			String property = request.get("property");
			if (team == null || !List.of("bdxq", "xmjj", "gsjj").contains(property) || !team.has(property)) {
				return "";
			}
			return team.get(property).getAsString();
		});

		// "全部分类" (id 0) and the top categories, with how many deals on sale in cityid each has
		server.route("CategoryAction_getTopCategorys", request -> {
			String cityId = request.get("cityid");
			JsonArray result = new JsonArray();
			result.add(category(0, "全部分类", onSale(store, cities, regions, cityId, 0, 0).size()));
			for (JsonElement e : categories) {
				JsonObject c = e.getAsJsonObject();
				if (c.get("fid").getAsInt() == 0) {
					int id = c.get("id").getAsInt();
					result.add(category(id, c.get("name").getAsString(),
							onSale(store, cities, regions, cityId, id, 0).size()));
				}
			}
			return Map.of("code", 1, "result", result);
		});

		// "全部" (id 0: the whole of fid) and the sub-categories of fid, with their counts
		server.route("CategoryAction_getCategorysByFid", request -> {
			String cityId = request.get("cityid");
			int fid = request.getInt("fid", 0);
			JsonArray result = new JsonArray();
			result.add(category(0, "全部", onSale(store, cities, regions, cityId, fid, 0).size()));
			for (JsonElement e : categories) {
				JsonObject c = e.getAsJsonObject();
				if (fid > 0 && c.get("fid").getAsInt() == fid) {
					int id = c.get("id").getAsInt();
					result.add(category(id, c.get("name").getAsString(),
							onSale(store, cities, regions, cityId, 0, id).size()));
				}
			}
			return Map.of("code", 1, "result", result);
		});

		server.route("CategoryAction_getRegion", request -> {
			JsonArray result = new JsonArray();
			for (JsonElement e : regions) {
				JsonObject r = e.getAsJsonObject();
				JsonObject item = new JsonObject();
				item.addProperty("id", r.get("id").getAsString());
				item.addProperty("name", r.get("name").getAsString());
				result.add(item);
			}
			return Map.of("code", 1, "result", result);
		});

		// code 1: the user has collected teamid, 0: not
		server.route("CollectAction_isCollect", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			return Map.of("code", collect(store, user, request) == null ? 0 : 1);
		});

		// -1: no such deal, -2: collected already
		server.route("CollectAction_addCollect", request -> {
			JsonObject user = store.user(request);
			if (user == null) {
				return Map.of("code", -11);
			}
			if (Store.find(store.teams, "id", request.get("teamid")) == null) {
				return Map.of("code", -1);
			}
			if (collect(store, user, request) != null) {
				return Map.of("code", -2);
			}
			JsonObject record = new JsonObject();
			record.addProperty("id", Store.nextId(store.collects));
			record.addProperty("userid", user.get("id").getAsInt());
			record.addProperty("teamid", request.getInt("teamid", 0));
			store.collects.add(record);
			return Map.of("code", 1);
		});
	}

	/** The user's collect record of the teamid parameter, or null. */
	static JsonObject collect(Store store, JsonObject user, ApiServer.Request request) {
		for (JsonElement e : store.collects) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("userid").getAsInt() == user.get("id").getAsInt()
					&& c.get("teamid").getAsString().equals(request.get("teamid"))) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The deals begun and not ended, in cityId ("" for all: a city's id, or a region's), of groupId
	 * and subId where these are above 0, in seed order.
	 */
	static List<JsonObject> onSale(Store store, JsonArray cities, JsonArray regions, String cityId, int groupId,
			int subId) {
		long now = System.currentTimeMillis() / 1000;
		JsonObject city = Store.find(cities, "id", cityId);
		JsonObject region = Store.find(regions, "id", cityId);
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : store.teams) {
			JsonObject t = e.getAsJsonObject();
			if (t.get("begin_time").getAsLong() > now || t.get("end_time").getAsLong() <= now
					|| groupId > 0 && t.get("group_id").getAsInt() != groupId
					|| subId > 0 && t.get("sub_id").getAsInt() != subId) {
				continue;
			}
			if (city != null && !city.get("id").equals(t.get("city_id"))) {
				continue;
			}
			if (region != null && (!region.get("city_id").equals(t.get("city_id"))
					|| !t.get("shopAddress").getAsString().contains(region.get("name").getAsString()))) {
				continue;
			}
			if (city == null && region == null && !cityId.isEmpty()) {
				continue; // no such city or region
			}
			list.add(t);
		}
		return list;
	}

	/** The page of index (the offset) and size. */
	static List<JsonObject> slice(List<JsonObject> list, ApiServer.Request request) {
		return Store.page(list, request.getInt("index", 0), request.getInt("size", 10));
	}

	static JsonObject category(int id, String name, int count) {
		JsonObject c = new JsonObject();
		c.addProperty("id", id);
		c.addProperty("name", name);
		c.addProperty("count", count);
		return c;
	}

	static double km(int lat, int lng, JsonObject team) {
		return km(lat, lng, team.get("lat").getAsInt(), team.get("lng").getAsInt());
	}

	/** Great-circle distance in km between two points in millionths of a degree. */
	static double km(int lat1, int lng1, int lat2, int lng2) {
		double p1 = Math.toRadians(lat1 / 1E6), p2 = Math.toRadians(lat2 / 1E6);
		double dp = p2 - p1, dl = Math.toRadians((lng2 - lng1) / 1E6);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
