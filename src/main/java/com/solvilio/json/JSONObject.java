/*
 * Thin wrapper around an org.json object that forwards each lookup unchanged and wraps nested
 * objects in this same type, so nested lookups keep returning the wrapper.
 */
package com.solvilio.json;

import org.json.JSONException;

/**
 * 对org.json的包装；getString对数组和对象返回其JSON文本，供Gson解析
 */
public class JSONObject {
	private org.json.JSONObject mObject;

	/**
	 * Throws JSONException when the text is not a JSON object.
	 */
	public JSONObject(String text) throws JSONException {
		this(new org.json.JSONObject(text));
	}

	private JSONObject(org.json.JSONObject object) {
		this.mObject = object;
	}

	/**
	 * Returns true both when the key is missing and when its value is JSON null.
	 */
	public boolean isNull(String name) {
		return mObject.isNull(name);
	}

	public int getInt(String name) throws JSONException {
		return mObject.getInt(name);
	}

	public double getDouble(String name) throws JSONException {
		return mObject.getDouble(name);
	}

	public String getString(String name) throws JSONException {
		return mObject.getString(name);
	}

	public JSONObject getJSONObject(String name) throws JSONException {
		return new JSONObject(mObject.getJSONObject(name));
	}

	@Override
	public String toString() {
		return mObject.toString();
	}
}
