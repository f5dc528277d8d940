/*
 * Shows the order submission screen: findViews binds the name, price, quantity, phone and submit
 * views from the layout and sets the title, and the back arrow finishes the activity. Both the
 * back arrow and the submit view report clicks to onClick.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvilio.R;

public class OrdersSubmitActivity extends Activity implements View.OnClickListener {
	private ImageView mBackView;
	private TextView mTitleView;
	private TextView mMealNameView;
	private TextView mPriceUnitView;
	private TextView mPriceTotalView;
	private TextView mNumbersView;
	private TextView mPhoneNumView;
	private TextView mSubmitButView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders_submit);
		findViews();
		// Runs after findViews, so the bound views exist by the time init runs.
		init();
	}
	
	private void init() {
		
	}

	private void findViews() {
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText(R.string.submit_orders);
		
		mMealNameView = (TextView) findViewById(R.id.set_meal_name);
		mPriceUnitView = (TextView) findViewById(R.id.price_unit);
		mPriceTotalView = (TextView) findViewById(R.id.price_total);
		mNumbersView = (TextView) findViewById(R.id.number);
		mPhoneNumView = (TextView) findViewById(R.id.phone_number);
		mSubmitButView = (TextView) findViewById(R.id.submit_order_but);
		
		mBackView.setOnClickListener(this);
		mSubmitButView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; only the back view's id has a case here.
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		}

	}

}
