/*
 * Static helpers shared by the screens. Each login value lives in its own private preferences
 * file, written with commit and read back with an empty or false default. The rest are small
 * string, date, MD5, browser and task helpers.
 */
package com.solvilio.util;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solvilio.bean.UserBean;

/**
 * 公共方法：登录信息的保存、提示、字符串处理
 */
public class Utils {
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	private static SharedPreferences sp(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * commit writes synchronously, so a following get, even from another screen, sees the value.
	 */
	public static void saveID(Context context, String id) {
		sp(context, PropertyField.USER_ID_SP).edit()
				.putString(PropertyField.USER_ID, id).commit();
	}

	public static String getID(Context context) {
		return sp(context, PropertyField.USER_ID_SP).getString(
				PropertyField.USER_ID, "");
	}

	public static void saveKey(Context context, String key) {
		sp(context, PropertyField.USER_KEY_SP).edit()
				.putString(PropertyField.USER_KEY, key).commit();
	}

	public static String getKey(Context context) {
		return sp(context, PropertyField.USER_KEY_SP).getString(
				PropertyField.USER_KEY, "");
	}

	public static void saveLoginFlag(Context context, boolean flag) {
		sp(context, PropertyField.LOGIN_SP).edit()
				.putBoolean(PropertyField.LOGIN_FLAG, flag).commit();
	}

	public static boolean getLoginFlag(Context context) {
		return sp(context, PropertyField.LOGIN_SP).getBoolean(
				PropertyField.LOGIN_FLAG, false);
	}

	public static void saveUserInfo(Context context, UserBean bean) {
		// A null field here removes its key, as SharedPreferences defines, so that field reads
		// back as empty.
		sp(context, PropertyField.USER_INFO_SP).edit()
				.putString(PropertyField.USER_INFO_NAME, bean.getUsername())
				.putString(PropertyField.USER_INFO_PASSW, bean.getPassword())
				.putString(PropertyField.USER_INFO_PHONE, bean.getMobile())
				.putString("realname", bean.getRealname())
				.putString("address", bean.getAddress())
				.putString("zipcode", bean.getZipcode())
				.putString("enable", bean.getEnable())
				.commit();
	}

	/**
	 * Restores the seven fields saveUserInfo writes; any that were never saved come back as an
	 * empty string, not null.
	 */
	public static UserBean getUserInfo(Context context) {
		SharedPreferences sp = sp(context, PropertyField.USER_INFO_SP);
		UserBean bean = new UserBean();
		bean.setUsername(sp.getString(PropertyField.USER_INFO_NAME, ""));
		bean.setPassword(sp.getString(PropertyField.USER_INFO_PASSW, ""));
		bean.setMobile(sp.getString(PropertyField.USER_INFO_PHONE, ""));
		bean.setRealname(sp.getString("realname", ""));
		bean.setAddress(sp.getString("address", ""));
		bean.setZipcode(sp.getString("zipcode", ""));
		bean.setEnable(sp.getString("enable", ""));
		return bean;
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static boolean isEmpty(String str) {
		// Whitespace-only text counts as empty: " " is empty, while " a " is not.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str).matches();
	}

	public static boolean isStringEquals(String a, String b) {
		// Null-safe: two nulls are equal, but null and "" are not.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * null显示为空串
	 */
	public static String getStr(String str) {
		return str == null ? "" : str;
	}

	public static String dateToString(Date date, String format) {
		// Uses the default locale; a new formatter is built on each call because SimpleDateFormat
		// is not thread-safe.
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * 32位小写MD5
	 */
	public static String md5Sign(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// 16 digest bytes become 32 hex digits; masking with 0xff makes a byte such as -1
			// print as "ff" instead of a sign-extended value.
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// A null input also fails inside the try and surfaces as this IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	public static void browser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void cancelTaskInterrupt(AsyncTask<?, ?, ?> task) {
		// Null and finished tasks are left alone; cancel(true) may interrupt a running
		// doInBackground.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
	}
}
