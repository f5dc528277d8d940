/*
 * One form field held as a name and a string value; encode joins an array of these into a
 * URL-encoded body for HttpClient.post.
 */
package com.solvilio.internet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 一个表单参数
 */
public class PostParameter {
	private String mName;
	private String mValue;

	public PostParameter(String name, String value) {
		this.mName = name;
		this.mValue = value;
	}

	public PostParameter(String name, int value) {
		this(name, String.valueOf(value));
	}

	/**
	 * 按UTF-8编码成 a=1&b=2 的形式
	 */
	public static String encode(PostParameter[] params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (PostParameter p : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Null values encode as empty, so ("a", null) and ("b", "x y") give a=&b=x+y; a
				// null name or a null array throws.
				sb.append(URLEncoder.encode(p.mName, "UTF-8")).append('=')
						.append(URLEncoder.encode(p.mValue == null ? "" : p.mValue, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
