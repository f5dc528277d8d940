// Stand-in for the Umeng update SDK's UmengDownloadListener: a plain interface, not the real SDK.
package com.umeng.update;

public interface UmengDownloadListener {
	void OnDownloadEnd(int result);
}
