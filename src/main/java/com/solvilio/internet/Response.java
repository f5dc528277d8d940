/*
 * Holds a response body string; asJSONObject parses it afresh on every call and throws if the body
 * is not a JSON object.
 */
package com.solvilio.internet;

import com.solvilio.json.JSONObject;

/**
 * 服务器的应答
 */
public class Response {
	private String mBody;

	public Response(String body) {
		this.mBody = body;
	}

	public String asString() {
		return mBody;
	}

	public JSONObject asJSONObject() throws Exception {
		return new JSONObject(mBody);
	}
}
