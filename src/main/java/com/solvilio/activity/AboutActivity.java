/*
 * Displays the about layout with a visible back icon and a header title from a string resource.
 * onCreate inflates the layout before findViews looks views up, and a tap on the back icon, the
 * only handled click, closes the screen with finish().
 */
package com.solvilio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvilio.R;

public class AboutActivity extends Activity implements View.OnClickListener {
	private ImageView mBackView;
	private TextView mTitleView;
	
	private TextView mAboutContentView;
	private TextView mAddressView;
	private TextView mCodeView;
	private TextView mPhoneView;
	private TextView mQQGroupView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		findViews();
		init();
	}

	private void init() {
		
	}

	/**
	 * Must run after setContentView, because findViewById searches the inflated layout and would
	 * return null before it.
	 */
	private void findViews() {
		mBackView = (ImageView)findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		
		mTitleView = (TextView)findViewById(R.id.title_view);
		mTitleView.setText(R.string.about_ss);
		
		mAboutContentView = (TextView)findViewById(R.id.about_ycss);
		mAddressView = (TextView)findViewById(R.id.address);
		mCodeView = (TextView)findViewById(R.id.code);
		mPhoneView = (TextView)findViewById(R.id.phone_number);
		mQQGroupView = (TextView)findViewById(R.id.qq_group);
		
		mBackView.setOnClickListener(this);
		
	}

	/**
	 * Only the back icon is registered with this listener, so any other id falls through the
	 * switch with no effect.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		}
	}
	
}
