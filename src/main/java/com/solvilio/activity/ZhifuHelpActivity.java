/*
 * Shows a static payment help screen from the zfbz layout and sets its title. It also makes the
 * shared back button visible, and tapping that button finishes the activity.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvilio.R;

/**
 * 支付帮助界面
 *
 */
public class ZhifuHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zfbz);
		((TextView) findViewById(R.id.title_view))
				.setText(R.string.zfbz);
		ImageView back = (ImageView) findViewById(R.id.back_view);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
