/*
 * Checks HttpClient against the inherited test server. A GET and a POST for user 1's account must
 * both return that account, and a key with characters that need form encoding must be refused with
 * code -11. A route that always throws must be called once plus Configuration's retry count before
 * get ends in an IOException.
 */
package com.solvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;

import apiserver.Store;

public class HttpClientTest extends AppTest {
	/**
	 * The key is computed from a fresh Store's seed record for user 1, so the first two calls
	 * below authenticate as that user.
	 */
	private final String mKey = Store.userkey(Store.find(new Store().users, "id", "1"));

	@Test
	public void getAndPostReachTheServer() throws Exception {
		JSONObject json = new HttpClient().get(
				"https://api.groupbuy.example:8080/groupbuyapi/api/UserAction_getMyAccount?userid=1&userkey=" + mKey)
				.asJSONObject();
		assertEquals(1, json.getInt("code"));
		assertTrue(json.getString("result").contains("\"username\":\"buyer\""));

		json = new HttpClient().post("https://api.groupbuy.example:8080/groupbuyapi/api/UserAction_getMyAccount",
				new PostParameter[] { new PostParameter("userid", 1), new PostParameter("userkey", mKey) })
				.asJSONObject();
		assertEquals("张三", json.getJSONObject("result").getString("realname"));

		// Space, ampersand and equals in the key must still reach the server as one form value;
		// since it is not user 1's key, the answer is code -11.
		json = new HttpClient().post("https://tuan.groupbuy.example/groupapi/api/UserAction_getMyAccount",
				new PostParameter[] { new PostParameter("userid", 1), new PostParameter("userkey", "a b&c=") })
				.asJSONObject();
		assertEquals(-11, json.getInt("code"));
	}

	@Test
	public void failedRequestEndsInAnExceptionAfterItsRetries() {
		// The property is cleared in the finally block so it does not leak into other tests.
		System.setProperty("nongxin.http.retryIntervalSecs", "10");
		AtomicInteger calls = new AtomicInteger();
		server.route("broken", request -> {
			calls.incrementAndGet();
			throw new IllegalStateException("down");
		});
		try {
			new HttpClient().get("http://api.groupbuy.example/broken");
			fail("no exception");
		} catch (IOException e) {
			// The expected count is the first attempt plus one call per retry; a retry count of 3
			// would give 4 calls.
			assertEquals(1 + Configuration.getRetryCount(), calls.get());
		} finally {
			System.clearProperty("nongxin.http.retryIntervalSecs");
		}
	}
}
