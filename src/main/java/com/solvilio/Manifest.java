/*
 * Holds the name of a single custom permission as a constant.
 */
package com.solvilio;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
	}
}
