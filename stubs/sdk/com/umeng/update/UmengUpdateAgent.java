// Stand-in for the Umeng update SDK's UmengUpdateAgent: a plain class, not the real SDK.
// There is no update source, so update() always reports "no update".
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	// 更新状态：0 有更新，1 没有更新，2 非wifi，3 超时
	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener mUpdateListener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		mUpdateListener = listener;
	}

	/**
	 * The listener is dropped, so OnDownloadEnd is never called, unlike the SDK.
	 */
	public static void setOnDownloadListener(UmengDownloadListener listener) {
	}

	/**
	 * 在主线程回调listener：没有更新
	 */
	public static void update(Context context) {
		final UmengUpdateListener listener = mUpdateListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onUpdateReturned(STATUS_NO_UPDATE, null);
			}
		});
	}

	/**
	 * 没有更新可下载，不显示
	 */
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}
}
