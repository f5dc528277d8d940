/*
 * Receiver bound to one LoginActivity; each broadcast it receives calls that activity's callBack,
 * whatever the intent carries.
 */
package com.solvilio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvilio.activity.LoginActivity;

/**
 * 注册成功广播(com.solvilio.regist_success)，关闭登录页
 */
public class RegistSuccessReceiver extends BroadcastReceiver {

	private LoginActivity mActivity;

	public RegistSuccessReceiver(LoginActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mActivity.callBack();
	}

}
