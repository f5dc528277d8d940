// Stand-in for the Baidu map SDK's BMapManager: a plain class, not the real SDK.
// There is no licence server here, so init refuses every key.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	// 鉴权失败的错误码
	private static final int ERROR_PERMISSION_DENIED = 300;

	public BMapManager(Context context) {
	}

	/**
	 * 没有key能通过验证：告诉listener鉴权失败，返回false
	 */
	public boolean init(String strKey, MKGeneralListener listener) {
		if (listener != null) {
			listener.onGetPermissionState(ERROR_PERMISSION_DENIED);
		}
		return false;
	}

	public void destroy() {
	}
}
