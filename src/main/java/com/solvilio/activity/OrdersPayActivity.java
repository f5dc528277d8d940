/*
 * Payment screen for an order passed in as a serialized OrderBean. It shows the package name, the
 * order total, the account balance and the shortfall. The pay button posts the user id, key and
 * order id to the payment endpoint. On success it broadcasts the paid order id, opens the result
 * screen and closes itself. Each known failure code gets its own toast, and every other outcome
 * ends in a generic failure toast.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvilio.R;
import com.solvilio.bean.OrderBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.util.PropertyField;
import com.solvilio.util.Utils;

import java.math.BigDecimal;

/**
 * 付款：从账户余额中扣除订单总额
 */
public class OrdersPayActivity extends Activity implements View.OnClickListener {
	private ImageView mBackView;
	private TextView mTitleView;
	/**套餐名称*/
	private TextView mMealNameView;
	/**订单总额*/
	private TextView mPriceTotalView;
	/**账户余额*/
	private TextView mUserMoneyView;
	/**还需支付*/
	private TextView mNeedPayView;
	/**付款*/
	private TextView mPayView;

	/**
	 * Read from the intent in onCreate before findViews and init, because init and PayTask both
	 * use it.
	 */
	private OrderBean mOrderBean;
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders_pay);
		mOrderBean = (OrderBean) getIntent().getSerializableExtra(PropertyField.ORDER_INFO);
		findViews();
		init();
	}

	private void findViews() {
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText(R.string.orders_pay);

		mMealNameView = (TextView) findViewById(R.id.set_meal_name);
		mPriceTotalView = (TextView) findViewById(R.id.price_total);
		mUserMoneyView = (TextView) findViewById(R.id.user_money);
		mNeedPayView = (TextView) findViewById(R.id.need_pay);
		mPayView = (TextView) findViewById(R.id.pay_but);

		mBackView.setOnClickListener(this);
		mPayView.setOnClickListener(this);
	}

	private void init() {
		mMealNameView.setText(Utils.getStr(mOrderBean.getProduct()));
		mPriceTotalView.setText("" + mOrderBean.getOrderZongJia() + "元");
		mUserMoneyView.setText("" + mOrderBean.getUsermoney() + "元");
		//余额不足时还需支付的部分
		BigDecimal need = new BigDecimal("" + mOrderBean.getOrderZongJia())
				.subtract(new BigDecimal("" + mOrderBean.getUsermoney()));
		mNeedPayView.setText("" + Math.max(0f, need.floatValue()) + "元");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		case R.id.pay_but:
			// The dialog is built on the first press and reused for later presses.
			if (mDialog == null) {
				mDialog = new ProgressDialog(this);
				mDialog.setMessage("付款中...");
				mDialog.setCancelable(true);
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			mDialog.show();
			new PayTask().execute();
			break;
		}
	}

	private class PayTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			try {
				PostParameter[] p = {
						new PostParameter("userid", Utils.getID(OrdersPayActivity.this)),
						new PostParameter("userkey", Utils.getKey(OrdersPayActivity.this)),
						new PostParameter("orderid", mOrderBean.getId()) };
				json = new HttpClient().post(PropertyField.PAY_URL, p).asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The dialog is dismissed first so the spinner goes away on every outcome, including a
			// null reply.
			mDialog.dismiss();
			try {
				if (result != null && !result.isNull("code")) {
					int code = result.getInt("code");
					if (code == 1) {
						Utils.showToast(OrdersPayActivity.this, "付款成功");
						Intent broad = new Intent(PropertyField.PAY_RESULT_ACTION);
						broad.putExtra(PropertyField.ORDER_ID, mOrderBean.getId());
						// The broadcast carries the paid order's id, which tells any receiver
						// registered for this action which order was paid. finish then removes
						// this screen so back does not return to the paid order.
						sendBroadcast(broad);
						Intent intent = new Intent(OrdersPayActivity.this, OrdersPayResultActivity.class);
						intent.putExtra("title", mOrderBean.getProduct());
						startActivity(intent);
						finish();
						return;
					} else if (code == -2) {
						Utils.showToast(OrdersPayActivity.this, "您的余额不足，请充值后再付款");
						return;
					} else if (code == -3) {
						Utils.showToast(OrdersPayActivity.this, "订单不存在!");
						return;
					} else if (code == -4) {
						Utils.showToast(OrdersPayActivity.this, "该订单已付款");
						return;
					} else if (code == -6) {
						Utils.showToast(OrdersPayActivity.this, "达到限制购买数量，无法继续购买");
						return;
					} else if (code == -9 || code == 2) {
						Utils.showToast(OrdersPayActivity.this, "剩余的商品数不能满足订单");
						return;
					} else if (code == -11) {
						Utils.showToast(OrdersPayActivity.this, "您的密码已经被修改,请重新登录后再购买!");
						return;
					} else if (code == -5 || code == -7 || code == -8) {
						Utils.showToast(OrdersPayActivity.this, "团购项目已失效");
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached when the reply is null, has no code, carries a code not handled above such
			// as 0, or reading it throws. Each handled code returns before this line.
			Utils.showToast(OrdersPayActivity.this, "付款失败");
		}
	}
}
