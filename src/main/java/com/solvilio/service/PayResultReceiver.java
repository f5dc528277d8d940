/*
 * Receiver bound to one PayNoActivity; on each broadcast it reads the order id extra and passes it
 * to the activity's refresh method.
 */
package com.solvilio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvilio.activity.PayNoActivity;
import com.solvilio.util.PropertyField;

/**
 * 付款成功广播(com.solvilio.PayResult_Action)，从未付款列表中去掉已付的订单
 */
public class PayResultReceiver extends BroadcastReceiver {

	private PayNoActivity mActivity;

	public PayResultReceiver(PayNoActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String orderId = intent.getStringExtra(PropertyField.ORDER_ID);
		// A broadcast without the order id extra is ignored rather than passed on as null.
		if (orderId != null) {
			mActivity.refresh(orderId);
		}
	}

}
