// Stand-in for the Umeng update SDK's UmengUpdateListener: a plain interface, not the real SDK.
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
