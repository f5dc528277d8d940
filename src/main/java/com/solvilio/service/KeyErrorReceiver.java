/*
 * Broadcast receiver bound to one MineDetailActivity at construction; every broadcast it receives
 * calls that activity's keyErrorBack and ignores the intent's contents.
 */
package com.solvilio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvilio.activity.MineDetailActivity;

/**
 * 用户key失效广播(com.solvilio.key_error)，关闭我的账户页
 */
public class KeyErrorReceiver extends BroadcastReceiver {

	private MineDetailActivity mActivity;

	public KeyErrorReceiver(MineDetailActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mActivity.keyErrorBack();
	}

}
