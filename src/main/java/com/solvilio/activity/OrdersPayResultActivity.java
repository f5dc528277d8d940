/*
 * Shows a payment result screen with the product name taken from the "title" extra. The back arrow
 * simply finishes, while the back-to-index view opens MainActivity with a "FLAG" extra of true and
 * then finishes this screen.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvilio.R;

public class OrdersPayResultActivity extends Activity implements View.OnClickListener {
	private ImageView mBackView;
	private TextView mTitleView;
	private ImageView mResultImageview;
	private TextView mMealNameView;
	private TextView mBackToIndexView;
	
	private String mProduct;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders_pay_result);
		// A missing "title" extra gives null, which leaves the name view empty.
		mProduct = getIntent().getStringExtra("title");
		findViews();
	}
	
	private void findViews() {
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText("支付结果");
		mResultImageview = (ImageView) findViewById(R.id.image);
		mMealNameView = (TextView) findViewById(R.id.set_meal_name);
		mBackToIndexView = (TextView) findViewById(R.id.back_to_index);
		
		mMealNameView.setText(mProduct);
		
		mBackView.setOnClickListener(this);
		mBackToIndexView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		case R.id.back_to_index:
			Intent intent = new Intent(this, MainActivity.class);
			// Finishing after startActivity removes this result screen from the back stack.
			intent.putExtra("FLAG", true);
			startActivity(intent);
			this.finish();
			
			break;
		}
	}

}
