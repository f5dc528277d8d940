/*
 * Home screen whose bottom radio group acts as a launcher. Checking a button starts that tab's
 * activity, adding the last known location in microdegrees when one exists, and the group is then
 * cleared so the same button can be pressed again. A launch intent whose "FLAG" extra is true
 * opens the group-buying tab at once. On destroy, the exit time is stored for the reminder check.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.solvilio.R;
import com.solvilio.util.PropertyField;

/**
 * 首页：底部的团购、周边、我的、更多
 */
public class MainActivity extends Activity implements OnCheckedChangeListener {
	private RadioGroup mRadioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		findViews();
		if (getIntent().getBooleanExtra("FLAG", false)) {
			startTab(TuanGoActivity.class);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 离开的时间，提醒据此查新团购
		getSharedPreferences(PropertyField.TIXING, Context.MODE_PRIVATE).edit()
				.putLong(PropertyField.LAST_EXIT_TIME, System.currentTimeMillis()).commit();
	}

	private void findViews() {
		mRadioGroup = (RadioGroup) findViewById(R.id.main_radio);
		mRadioGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// clearCheck below fires this listener again with -1, and returning here keeps that second
		// call from doing anything.
		if (checkedId == -1) {
			return;
		}
		switch (checkedId) {
		case R.id.radio_button0:
			startTab(TuanGoActivity.class);
			break;
		case R.id.radio_button1:
			startTab(ZhouBianActivity.class);
			break;
		case R.id.radio_button2:
			startTab(MineActivity.class);
			break;
		case R.id.radio_button3:
			startTab(MoreActivity.class);
			break;
		}
		// 返回首页后可再次点击同一项
		group.clearCheck();
	}

	private void startTab(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		Location location = getLastLocation();
		if (location != null) {
			// 微度
			intent.putExtra("LAT", (int) (location.getLatitude() * 1E6));
			intent.putExtra("LNG", (int) (location.getLongitude() * 1E6));
		}
		startActivity(intent);
	}

	private Location getLastLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// Enabled providers are tried in list order and the first one with a cached fix wins.
			// Without location permission the SecurityException is caught, and the null result
			// means no location extras are added.
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}
}
