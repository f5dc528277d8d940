/*
 * Sends GET or form-encoded POST requests over HttpURLConnection and returns the whole body,
 * decoded as UTF-8, in a Response. Both get and post go through request, which repeats connect up
 * to mRetryCount extra times with a pause before each retry. Any IOException, including a non-200
 * status, counts as a failed attempt. Timeout and retry settings are read from Configuration once,
 * when the client is created.
 */
package com.solvilio.internet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.util.Log;

import com.solvilio.Configuration;

/**
 * GET/POST请求，超时和重试次数取自Configuration
 */
public class HttpClient {
	private int mConnectionTimeout = Configuration.getConnectionTimeout();
	private int mReadTimeout = Configuration.getReadTimeout();
	private int mRetryCount = Configuration.getRetryCount();
	private int mRetryInterval = Configuration.getRetryIntervalSecs();

	public Response get(String url) throws IOException {
		return request(url, null);
	}

	public Response post(String url, PostParameter[] params) throws IOException {
		return request(url, PostParameter.encode(params));
	}

	private Response request(String url, String body) throws IOException {
		IOException error = null;
		// With a retry count of 2 this makes at most three attempts; a negative count makes none
		// and falls straight through to the throw.
		for (int i = 0; i <= mRetryCount; i++) {
			if (i > 0) {
				try {
					Thread.sleep(mRetryInterval);
				} catch (InterruptedException e) {
					// An interrupt during the pause stops retrying, and the last failure is
					// rethrown.
					break;
				}
			}
			try {
				return new Response(connect(url, body));
			} catch (IOException e) {
				Log.w("HttpClient", url + " failed: " + e);
				error = e;
			}
		}
		throw error != null ? error : new IOException("interrupted: " + url);
	}

	private String connect(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(mConnectionTimeout);
			conn.setReadTimeout(mReadTimeout);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, including other 2xx codes, is thrown as a failure so that
			// request retries it.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + ": " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
