/*
 * The "my" page shows either the logged-out or the logged-in layout each time it resumes. When
 * logged in it shows the username and starts two background requests, one for the order counts and
 * one for the favourites count. Both tasks post the user id and key that init stored in fields,
 * and they only touch the views when the reply's code is 1. Clicks on the entry rows open the
 * matching activity, some with an extra that picks which subset to show.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solvilio.R;
import com.solvilio.bean.CountBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.util.PropertyField;
import com.solvilio.util.Utils;

/**
 * 我的
 */
public class MineActivity extends Activity implements View.OnClickListener {
	private ImageView mBackView;
	private TextView mTitleView;

	// 未登录
	private View mNoLoginView;
	private View mLoginNowView;

	// 已登录
	private View mHasLoginView;
	private TextView mUserNameView;
	// 我的账户
	private View mAccountView;
	// 我的团购券
	private View mTicketView;
	// 我的收藏
	private View mCollectView;
	private TextView mCollectNumView;
	// 未消费
	private View mNoXiaofeiView;
	private TextView mWxfCountView;
	// 已消费
	private View mHadXiaofeiView;
	private TextView mYxfCountView;
	// 未付款
	private View mNoPayView;
	private TextView mWfkCountView;
	// 已付款
	private View mHasPayView;
	private TextView mYfkCountView;
	// 退款
	private View mDrawBackView;

	/**
	 * init copies these from Utils on the UI thread before the tasks start, and both tasks then
	 * read them on their background threads.
	 */
	private String mUserId;
	private String mKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine);
		findViews();
	}

	@Override
	protected void onResume() {
		// Running init here rather than in onCreate lets the page switch to the logged-in layout
		// and refresh its counts after the user comes back from the login screen.
		super.onResume();
		init();
	}

	/**
	 * 按登录状态显示，已登录时获取各项数量
	 */
	private void init() {
		if (Utils.getLoginFlag(this)) {
			mNoLoginView.setVisibility(View.GONE);
			mHasLoginView.setVisibility(View.VISIBLE);
			mUserNameView.setText(Utils.getUserInfo(this).getUsername());
			mUserId = Utils.getID(this);
			mKey = Utils.getKey(this);
			// Each task writes only its own views, so neither depends on the other finishing
			// first.
			new GetCountTask().execute();
			new GetCollectNumTask().execute();
		} else {
			mNoLoginView.setVisibility(View.VISIBLE);
			mHasLoginView.setVisibility(View.GONE);
		}
	}

	private void findViews() {
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.GONE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText(R.string.mine);

		mNoLoginView = findViewById(R.id.mine_no_login);
		mLoginNowView = findViewById(R.id.login_now);
		mHasLoginView = findViewById(R.id.mine_has_login);
		mUserNameView = (TextView) findViewById(R.id.user_name);
		mAccountView = findViewById(R.id.user_money);
		mTicketView = findViewById(R.id.mine_ticket_layout);
		mCollectView = findViewById(R.id.mine_collect_layout);
		mCollectNumView = (TextView) findViewById(R.id.collect_num);
		mNoXiaofeiView = findViewById(R.id.no_xiaofei_layout);
		mWxfCountView = (TextView) findViewById(R.id.wxfCountView);
		mHadXiaofeiView = findViewById(R.id.had_xiaofei_layout);
		mYxfCountView = (TextView) findViewById(R.id.yxfCountView);
		mNoPayView = findViewById(R.id.mine_no_pay_layout);
		mWfkCountView = (TextView) findViewById(R.id.wfkCountView);
		mHasPayView = findViewById(R.id.mine_has_pay_layout);
		mYfkCountView = (TextView) findViewById(R.id.yfkCountView);
		mDrawBackView = findViewById(R.id.mine_draw_back_layout);

		mLoginNowView.setOnClickListener(this);
		mAccountView.setOnClickListener(this);
		mTicketView.setOnClickListener(this);
		mCollectView.setOnClickListener(this);
		mNoXiaofeiView.setOnClickListener(this);
		mHadXiaofeiView.setOnClickListener(this);
		mNoPayView.setOnClickListener(this);
		mHasPayView.setOnClickListener(this);
		mDrawBackView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A click on a view without its own case returns before startActivity, so intent is never
		// null when it is started.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.login_now:
			intent = new Intent(this, LoginActivity.class);
			break;
		case R.id.user_money:
			intent = new Intent(this, MineDetailActivity.class);
			break;
		case R.id.mine_ticket_layout:
			intent = new Intent(this, MyTicketActivity1.class);
			break;
		case R.id.mine_collect_layout:
			intent = new Intent(this, MyCollectActivity.class);
			break;
		case R.id.no_xiaofei_layout:
			intent = new Intent(this, MyTicketActivity.class);
			// The ticket list gets "N" through the ISUSED extra for unconsumed tickets and "Y" for
			// consumed ones.
			intent.putExtra("ISUSED", "N");
			break;
		case R.id.had_xiaofei_layout:
			intent = new Intent(this, MyTicketActivity.class);
			intent.putExtra("ISUSED", "Y");
			break;
		case R.id.mine_no_pay_layout:
			intent = new Intent(this, PayNoActivity.class);
			break;
		case R.id.mine_has_pay_layout:
			intent = new Intent(this, PayYesActivity.class);
			// Paid orders and refunds share PayYesActivity: CODE 0 selects paid and CODE 1 selects
			// refunds.
			intent.putExtra("CODE", 0);
			break;
		case R.id.mine_draw_back_layout:
			intent = new Intent(this, PayYesActivity.class);
			intent.putExtra("CODE", 1);
			break;
		default:
			return;
		}
		startActivity(intent);
	}

	/**
	 * 获取未付款、已付款、未消费、已消费数量
	 */
	private class GetCountTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// This stays null if the request or parsing throws, and onPostExecute then leaves the
			// counts unchanged.
			JSONObject object = null;
			try {
				PostParameter[] para = new PostParameter[] {
						new PostParameter("userid", mUserId),
						new PostParameter("userkey", mKey) };
				object = new HttpClient().post(PropertyField.GET_COUNT_URI, para).asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					// Only a present code of 1 counts as success, and any other reply leaves the
					// previous numbers on screen. Gson maps the "result" string onto CountBean.
					// Each count is appended to "" so that setText gets a string, since an int
					// would be taken as a resource id; 3 becomes "3".
					if (!result.isNull("code") && result.getInt("code") == 1) {
						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
						CountBean bean = gson.fromJson(result.getString("result"), new TypeToken<CountBean>(){}.getType());
						mWfkCountView.setText(bean.getWfkCount() + "");
						mYfkCountView.setText(bean.getYfkCount() + "");
						mWxfCountView.setText(bean.getWxfCount() + "");
						mYxfCountView.setText(bean.getYxfCount() + "");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 获取收藏数量
	 */
	private class GetCollectNumTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try {
				PostParameter[] para = new PostParameter[] {
						new PostParameter("userid", mUserId),
						new PostParameter("userkey", mKey) };
				object = new HttpClient().post(PropertyField.GET_COLLECT_NUM_URI, para).asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					if (!result.isNull("code") && result.getInt("code") == 1) {
						// Here "result" is a single integer rather than an object, so it is read
						// directly without Gson. The + "" again keeps setText from treating the
						// number as a resource id.
						mCollectNumView.setText(result.getInt("result") + "");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
