/*
 * Wraps the system TelephonyManager, which the constructor looks up once. Each instance getter
 * returns null when that lookup gave null and otherwise passes the manager's value through, while
 * getDevice is static and reads only Build.MODEL.
 */
package com.solvilio.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * 得到手机的一些参数的工具类
 */
public class TelephonyInfo {
	private  TelephonyManager tm;
	public TelephonyInfo (Context ctx)
	{
		tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
	}
	public  String getPhoneNumber()
	{
		if(tm == null)
			return null;
		else
			return tm.getLine1Number();
	}
	public  String getIMEI()
	{
		if(tm == null)
			return null;
		else
			return tm.getDeviceId();
	}
	public  String getNetworkOperatorName()
	{
		if(tm == null)
			return null;
		else
			return tm.getNetworkOperatorName();
	}
	public  String getSIM()
	{
		if(tm == null)
			return null;
		else
			return tm.getSimSerialNumber();
	}
	public  static String getDevice()
	{
		return Build.MODEL;
	}
}
