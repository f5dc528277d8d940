/*
 * Exercises the replacement API server straight over HTTPS through the app's HttpClient, with no
 * screen involved. get builds the URL from an API name and a raw query, call parses the reply as a
 * JSON object, and ids collects the "id" of each element of its "result" array; every test is
 * built from these three. Each test gets the fresh server that AppTest starts before it, so the
 * collect test can count records from zero.
 */
package com.solvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvilio.internet.HttpClient;

import apiserver.Store;

/**
 * The rules of the replacement server that the deals screens rest on.
 */
public class DealsServerTest extends AppTest {
	/**
	 * The query goes after "?" exactly as given, so callers encode values themselves, as the title
	 * search does with URLEncoder.
	 */
	static String get(String api, String query) throws Exception {
		return new HttpClient().get("https://api.example/api/" + api + "?" + query).asString();
	}

	static JsonObject call(String api, String query) throws Exception {
		// Only suits JSON-object replies; the HTML property pages are read with get instead.
		return JsonParser.parseString(get(api, query)).getAsJsonObject();
	}

	/**
	 * Keeps the order the server sent, so comparing whole lists also checks sorting and paging.
	 */
	static List<Integer> ids(String api, String query) throws Exception {
		List<Integer> ids = new ArrayList<>();
		for (JsonElement e : call(api, query).getAsJsonArray("result")) {
			ids.add(e.getAsJsonObject().get("id").getAsInt());
		}
		return ids;
	}

	@Test
	public void cityIsTheNearestSeedCityOrNoneWithoutALocation() throws Exception {
		// city.php takes "lat,lng" in degrees, while the list calls take the same places as whole
		// numbers in millionths of a degree (39940000 for 39.94).
		assertEquals("2", call("city.php", "location=31.3,121.6").get("cityid").getAsString());
		assertEquals("上海", call("city.php", "location=31.3,121.6").get("name").getAsString());
		assertEquals("1", call("city.php", "location=40.1,116.2").get("cityid").getAsString());
		// An empty location answers cityid "0" instead of an error.
		assertEquals("0", call("city.php", "location=").get("cityid").getAsString());
	}

	@Test
	public void listHoldsDealsOnSaleOfTheCityOrRegionPagedByOffset() throws Exception {
		List<Integer> city = ids("TeamAction_getTeamInfoList", "cityId=1&index=0&size=20");
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), city); // 12 not begun, 13 ended
		// index is a row offset, not a page number: index=10 skips ten of the eleven rows and
		// leaves deal 11, and index=11 is past the end, which gives an empty result.
		assertEquals(List.of(11), ids("TeamAction_getTeamInfoList", "cityId=1&index=10&size=10"));
		assertEquals(List.of(), ids("TeamAction_getTeamInfoList", "cityId=1&index=11&size=10"));
		assertEquals(city, ids("TeamAction_getTeamInfoList", "cityId=101&index=0&size=20")); // 海淀区
		assertEquals(List.of(), ids("TeamAction_getTeamInfoList", "cityId=102&index=0&size=20")); // 朝阳区
		// An unknown city id gives an empty list, not an error.
		assertEquals(List.of(), ids("TeamAction_getTeamInfoList", "cityId=9&index=0&size=20"));
		// An empty cityId drops the city filter: the eleven deals here plus deal 14, which the
		// near list shows in the other seed city.
		assertEquals(12, ids("TeamAction_getTeamInfoList", "cityId=&index=0&size=20").size());
		// With no index the list starts at the first row; an empty subId is ignored, and groupId=0
		// with a subId filters by the subcategory alone.
		assertEquals(List.of(5, 6), ids("TeamAction_getTeamInfoList", "cityId=1&groupId=2&subId=&size=10"));
		assertEquals(List.of(6), ids("TeamAction_getTeamInfoList", "cityId=1&groupId=0&subId=22&size=10"));
		assertEquals(List.of(3), ids("TeamAction_getTeamInfoList", "cityId=1&size=10&title=" + java.net.URLEncoder.encode("咖啡", "UTF-8")));
	}

	@Test
	public void listSortsByPriceSalesAndDistance() throws Exception {
		// size=3 keeps only the first three ids, enough to tell the four sort codes apart; code 2
		// starts with deal 2, not deal 1, so it is not the plain id order.
		String q = "cityId=1&index=0&size=3&lat=39940000&lng=116310000&orderType=";
		assertEquals(List.of(11, 3, 4), ids("TeamAction_getTeamInfoList", q + 1));
		assertEquals(List.of(2, 1, 6), ids("TeamAction_getTeamInfoList", q + 2));
		assertEquals(List.of(5, 3, 8), ids("TeamAction_getTeamInfoList", q + 3));
		assertEquals(List.of(9, 5, 3), ids("TeamAction_getTeamInfoList", q + 4));
	}

	@Test
	public void nearListIsByDistanceWithKmAndItsFilters() throws Exception {
		// The query point is deal 14's own location, so it comes first with distStr "0.00".
		JsonArray near = call("TeamAction_getNearTeamList", "lat=31230000&lng=121470000&index=0&size=20")
				.getAsJsonArray("result");
		assertEquals(12, near.size());
		JsonObject first = near.get(0).getAsJsonObject(), last = near.get(11).getAsJsonObject();
		assertEquals(14, first.get("id").getAsInt());
		assertEquals("0.00", first.get("distStr").getAsString());
		assertTrue(last.get("distance").getAsDouble() > 1000); // 北京
		// An empty groupId is ignored while subId 41 keeps deals 8 and 10, nearest first.
		assertEquals(List.of(8, 10), ids("TeamAction_getNearTeamList", "lat=39950000&lng=116350000&subId=41&groupId="));
		assertEquals(List.of(1, 2, 3, 4), ids("TeamAction_getMapTeamList", "cityId=1&groupId=1&subId=0"));
	}

	@Test
	public void categoriesCountTheDealsOnSaleOfTheCity() throws Exception {
		JsonArray top = call("CategoryAction_getTopCategorys", "cityid=1").getAsJsonArray("result");
		// Entries are compared as exact JSON text, so the field order id, name, count matters;
		// entry 0 is the "all" row, and its 11 matches the city list above.
		assertEquals("{\"id\":0,\"name\":\"全部分类\",\"count\":11}", top.get(0).toString());
		assertEquals("{\"id\":1,\"name\":\"美食\",\"count\":4}", top.get(1).toString());
		// An empty cityid counts over all cities: 5 deals in category 1 here against 4 for city 1
		// alone, in a list of the "all" row plus three subcategories.
		JsonArray subs = call("CategoryAction_getCategorysByFid", "fid=1&cityid=").getAsJsonArray("result");
		assertEquals("{\"id\":0,\"name\":\"全部\",\"count\":5}", subs.get(0).toString());
		assertEquals("{\"id\":11,\"name\":\"正餐\",\"count\":3}", subs.get(1).toString());
		assertEquals(4, subs.size());
		JsonArray regions = call("CategoryAction_getRegion", "").getAsJsonArray("result");
		assertEquals("海淀区", regions.get(0).getAsJsonObject().get("name").getAsString());
		assertEquals(2, call("ad.php", "type=3").getAsJsonArray("result").size());
		assertEquals("http://deals.example/static/ad3.png",
				call("ad.php", "type=1").getAsJsonArray("result").get(0).getAsJsonObject().get("image").getAsString());
	}

	@Test
	public void aDealAndItsPagesAreFoundByIdOrNot() throws Exception {
		// Lookup by id still finds deal 13 although it has ended, so the sale window only filters
		// the lists.
		assertEquals(13, call("TeamAction_getTeamInfoById", "id=13").getAsJsonObject("result").get("id").getAsInt());
		assertEquals(-1, call("TeamAction_getTeamInfoById", "id=99").get("code").getAsInt());
		// Property pages come back as bare HTML, not JSON; a deal without that page, a name that
		// is not a page property and an unknown deal all give an empty body rather than an error
		// code.
		assertEquals("<p>老码头火锅双人餐：项目简介</p>", get("TeamAction_getPropertyHtml", "id=1&property=xmjj"));
		assertEquals("", get("TeamAction_getPropertyHtml", "id=3&property=bdxq"));
		assertEquals("", get("TeamAction_getPropertyHtml", "id=1&property=title"));
		assertEquals("", get("TeamAction_getPropertyHtml", "id=99&property=bdxq"));
	}

	@Test
	public void collectingNeedsTheUsersKeyAnExistingDealAndHappensOnce() throws Exception {
		// The key is the one Store derives for the first seeded user, the same one the server
		// checks.
		String key = "userid=1&userkey=" + Store.userkey(server.store.users.get(0).getAsJsonObject());
		assertEquals(-11, call("CollectAction_addCollect", "userid=1&userkey=wrong&teamid=2").get("code").getAsInt());
		assertEquals(-11, call("CollectAction_isCollect", "userid=1&teamid=2").get("code").getAsInt());
		// Codes seen here: -11 for a wrong or missing key, -1 for an unknown deal, 0 and 1 for not
		// collected and collected, 1 for a new record and -2 for a repeat.
		assertEquals(-1, call("CollectAction_addCollect", key + "&teamid=99").get("code").getAsInt());
		assertEquals(0, call("CollectAction_isCollect", key + "&teamid=2").get("code").getAsInt());
		assertEquals(1, call("CollectAction_addCollect", key + "&teamid=2").get("code").getAsInt());
		assertEquals(-2, call("CollectAction_addCollect", key + "&teamid=2").get("code").getAsInt());
		assertEquals(1, call("CollectAction_isCollect", key + "&teamid=2").get("code").getAsInt());
		// The repeated add left no second record.
		assertEquals(1, server.store.collects.size());
	}
}
