/*
 * The Application subclass keeps a static reference to itself and creates the BMapManager map
 * engine when the process starts, then destroys it in onTerminate. Exceptions are printed, not
 * rethrown.
 */
package com.solvilio;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

public class YcssApplication extends Application {

	/**
	 * Assigned in onCreate, so getInstance returns null before the Application is created.
	 */
	private static YcssApplication mInstance = null;
	public boolean m_bKeyRight = true;
	public BMapManager mBMapManager = null;

	public static final String strKey = "YOUR_BAIDU_MAP_KEY";

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		initEngineManager(this);
	}
	
	@Override
	public void onTerminate() {
		// 退出程序时销毁BMapManager
		try {
			if (mBMapManager != null) {
				mBMapManager.destroy();
				mBMapManager = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onTerminate();
	}

	public void initEngineManager(Context context) {
		try {
			if (mBMapManager == null) {
				mBMapManager = new BMapManager(context);
			}

			// init runs even when an existing manager is reused, with strKey and a listener whose
			// callbacks do nothing.
			if (!mBMapManager.init(strKey, new MyGeneralListener())) {
				// getInstance is already set here because onCreate assigns mInstance before
				// calling initEngineManager.
				Toast.makeText(
						YcssApplication.getInstance().getApplicationContext(),
						"BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static YcssApplication getInstance() {
		return mInstance;
	}

	public static class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
		}

		@Override
		public void onGetPermissionState(int iError) {
		}
	}

}
