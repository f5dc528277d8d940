/*
 * Resolves string settings by name, first from system properties, then from built-in defaults
 * filled in by init, then through a ".fallback" entry that names another system property. {name}
 * references inside values are expanded. The typed getters parse the result and give -1 when it is
 * missing or not a number. The static block runs init when the class loads, which also records
 * whether the VM can load a Dalvik runtime class.
 */
package com.solvilio;

import java.security.AccessControlException;
import java.util.Properties;

public class Configuration {
	private static Properties defaultProperty;
	static {
		init();
	}

	static void init() {
		defaultProperty = new Properties();
		defaultProperty.setProperty("nongxin.debug", "false");
		defaultProperty.setProperty("nongxin.http.connectionTimeout", "10000");
		defaultProperty.setProperty("nongxin.http.readTimeout", "60000");
		defaultProperty.setProperty("nongxin.http.retryCount", "3");
		defaultProperty.setProperty("nongxin.http.retryIntervalSecs", "2000");

		try {
			// The probe succeeds only when dalvik.system.VMRuntime can be loaded; otherwise the
			// dalvik flag becomes "false".
			Class.forName("dalvik.system.VMRuntime");
			defaultProperty.setProperty("nongxin.dalvik", "true");
		} catch (ClassNotFoundException cnfe) {
			defaultProperty.setProperty("nongxin.dalvik", "false");
		}
		// The DALVIK declaration below has no initializer, so it does not reset the value written
		// here while the static block runs.
		DALVIK = getBoolean("nongxin.dalvik");
	}

	private static boolean DALVIK;

	public static boolean isDalvik() {
		return DALVIK;
	}

	public static int getConnectionTimeout() {
		return getIntProperty("nongxin.http.connectionTimeout");
	}

	/**
	 * Because the argument is passed down to System.getProperty, it replaces the built-in default;
	 * getConnectionTimeout(5000) returns 5000, not 10000, unless a system property is set.
	 */
	public static int getConnectionTimeout(int connectionTimeout) {
		return getIntProperty("nongxin.http.connectionTimeout",
				connectionTimeout);
	}

	public static int getReadTimeout() {
		return getIntProperty("nongxin.http.readTimeout");
	}

	public static int getReadTimeout(int readTimeout) {
		return getIntProperty("nongxin.http.readTimeout", readTimeout);
	}

	public static int getRetryCount() {
		return getIntProperty("nongxin.http.retryCount");
	}

	public static int getRetryCount(int retryCount) {
		return getIntProperty("nongxin.http.retryCount", retryCount);
	}

	public static int getRetryIntervalSecs() {
		return getIntProperty("nongxin.http.retryIntervalSecs");
	}

	public static int getRetryIntervalSecs(int retryIntervalMillis) {
		return getIntProperty("nongxin.http.retryIntervalSecs",
				retryIntervalMillis);
	}

	/**
	 * Boolean.valueOf is true only for "true" in any letter case; null or any other text gives
	 * false.
	 */
	public static boolean getBoolean(String name) {
		String value = getProperty(name);
		return Boolean.valueOf(value).booleanValue();
	}

	/**
	 * A missing value makes parseInt throw as well, so both a missing value and text such as "abc"
	 * give -1.
	 */
	public static int getIntProperty(String name) {
		String value = getProperty(name);
		int retval = -1;
		try {
			retval = Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
		}
		return retval;
	}

	public static int getIntProperty(String name, int fallbackValue) {
		String value = getProperty(name, String.valueOf(fallbackValue));
		int retval = -1;
		try {
			retval = Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
		}
		return retval;
	}

	public static long getLongProperty(String name) {
		String value = getProperty(name);
		long retval = -1;
		try {
			retval = Long.parseLong(value);
		} catch (NumberFormatException nfe) {
		}
		return retval;
	}

	public static String getProperty(String name) {
		return getProperty(name, null);
	}

	/**
	 * Order: the system property or the given fallback, then the built-in default, then the system
	 * property named by the ".fallback" default. Without access to system properties, the fallback
	 * value is used.
	 */
	public static String getProperty(String name, String fallbackValue) {
		String value;
		try {
			value = System.getProperty(name, fallbackValue);
			if (null == value) {
				value = defaultProperty.getProperty(name);
			}
			if (null == value) {
				String fallback = defaultProperty.getProperty(name
						+ ".fallback");
				if (null != fallback) {
					value = System.getProperty(fallback);
				}
			}
		} catch (AccessControlException ace) {
			// System properties are not accessible
			value = fallbackValue;
		}
		return replace(value);
	}

	/**
	 * Replaces a property key enclosed by {} with that property's value,
	 * repeating until the value no longer changes.
	 * 
	 * @param value
	 *            property
	 * @return replaced property
	 */
	private static String replace(String value) {
		// With a.b set to x, "{a.b}/y" becomes "x/y". Each pass expands only the first brace pair,
		// and an unknown key turns into the text "null", so "{zz}" becomes "null".
		if (value != null) {
			String newValue = value;
			int openBrace = 0;
			openBrace = value.indexOf("{", openBrace);

			if (-1 != openBrace) {
				int closeBrace = value.indexOf("}", openBrace);
				if (closeBrace > openBrace + 1) {
					String name = value.substring(openBrace + 1, closeBrace);

					if (name.length() > 0) {
						newValue = value.substring(0, openBrace)
								+ getProperty(name)
								+ value.substring(closeBrace + 1);
					}
				}
			}
			// Recursion stops once a pass changes nothing, such as when no brace pair remains or
			// the braces are empty, as in "{}".
			if (!newValue.equals(value)) {
				value = replace(newValue);
			}
		}
		return value;
	}

	public static boolean getDebug() {
		return getBoolean("nongxin.debug");
	}
}
