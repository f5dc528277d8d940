/*
 * Deal detail screen for the id passed in the ID extra. A background GET loads the deal, and show
 * fills the scroll view with the title, package, prices, buyer count, booking badge, notice, shop
 * data and main image. When logged in, a second request checks whether the deal is already a
 * favourite; the favourite button posts the same user id, key and deal id, built by collectParams,
 * to add it. Buying and favouriting send a logged-out user to the login screen instead. The three
 * info buttons open a web screen with CODE 1, 2 or 3 and the deal id.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solvilio.DrawableManager;
import com.solvilio.R;
import com.solvilio.bean.TeamBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.util.NetUtil;
import com.solvilio.util.PropertyField;
import com.solvilio.util.Utils;

/**
 * 团购详情：购买、收藏、本单详情/项目简介/商家简介
 */
public class TuanGoDetailActivity extends Activity implements OnClickListener {

	private ImageView mBackView;
	private TextView mTitleView;
	private View mScrollView;
	private View mProgress;
	private View mNodataView;
	private ImageView mImageView;
	private TextView mNameView;
	private TextView mProductView;
	private TextView mPriceNowView;
	private TextView mPriceOldView;
	private ImageView mNoYuyueView;
	private TextView mPersonNumView;
	private TextView mNoticeView;
	private TextView mStoreNameView;
	private TextView mAddressView;
	private TextView mPhoneView;
	private TextView mCollectView;
	private TextView mBuyView;

	private String mId;
	/**
	 * Set only when GetDetailTask succeeds; show and the buy button both read it.
	 */
	private TeamBean mTeamBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuango_detail);
		findViews();
		init();
	}

	private void init() {
		mId = getIntent().getStringExtra("ID");
		new GetDetailTask().execute();
		// The favourite check needs a user id and key, so it runs only when logged in. It is
		// independent of the detail load and updates a different view.
		if (Utils.getLoginFlag(this)) {
			new IsCollectTask().execute();
		}
	}

	private void findViews() {
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText(R.string.tuango_detail);
		mScrollView = findViewById(R.id.scroll_view);
		mProgress = findViewById(R.id.progress);
		mNodataView = findViewById(R.id.no_data_info);
		mImageView = (ImageView) findViewById(R.id.detail_show_image);
		mNameView = (TextView) findViewById(R.id.content);
		mProductView = (TextView) findViewById(R.id.set_meal_name);
		mPriceNowView = (TextView) findViewById(R.id.price_now);
		mPriceOldView = (TextView) findViewById(R.id.price_old);
		mNoYuyueView = (ImageView) findViewById(R.id.image_no_yuyue);
		mPersonNumView = (TextView) findViewById(R.id.person_num);
		mNoticeView = (TextView) findViewById(R.id.buy_knows_content);
		mStoreNameView = (TextView) findViewById(R.id.store_name);
		mAddressView = (TextView) findViewById(R.id.address);
		mPhoneView = (TextView) findViewById(R.id.phone_number);
		mCollectView = (TextView) findViewById(R.id.collect_view);
		mBuyView = (TextView) findViewById(R.id.buy_but);

		mBackView.setOnClickListener(this);
		mCollectView.setOnClickListener(this);
		mBuyView.setOnClickListener(this);
		findViewById(R.id.order_detail_but).setOnClickListener(this);
		findViewById(R.id.meal_info_but).setOnClickListener(this);
		findViewById(R.id.company_info_but).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		case R.id.buy_but:
			if (!Utils.getLoginFlag(this)) {
				startActivity(new Intent(this, LoginActivity.class));
				break;
			}
			// The user's mobile number is stored on the deal bean before the bean is handed to the
			// order screen in the intent.
			mTeamBean.setBindMobile(Utils.getUserInfo(this).getMobile());
			Intent intent = new Intent(this, OrderActivity.class);
			intent.putExtra(PropertyField.TEAM_INFO, mTeamBean);
			startActivity(intent);
			break;
		case R.id.collect_view:
			if (!Utils.getLoginFlag(this)) {
				startActivity(new Intent(this, LoginActivity.class));
				break;
			}
			new AddCollectTask().execute();
			break;
		case R.id.order_detail_but:
			gotoWeb(1);
			break;
		case R.id.meal_info_but:
			gotoWeb(2);
			break;
		case R.id.company_info_but:
			gotoWeb(3);
			break;
		}
	}

	private void gotoWeb(int code) {
		Intent intent = new Intent(this, TuanGoWebActivity.class);
		intent.putExtra("CODE", code);
		intent.putExtra("TEAM_ID", mId);
		startActivity(intent);
	}

	private void show() {
		mScrollView.setVisibility(View.VISIBLE);
		mNameView.setText(mTeamBean.getTitle());
		mProductView.setText(Utils.getStr(mTeamBean.getProduct()));
		mPriceNowView.setText(mTeamBean.getTeam_price() + "元");
		mPriceOldView.setText(mTeamBean.getMarket_price() + "元");
		// buy_person_number is a format string that receives the current buyer count.
		mPersonNumView.setText(String.format(
				getString(R.string.buy_person_number), mTeamBean.getNow_number()));
		// Only a booking value of exactly "Y" hides the no-booking badge; null or any other value
		// shows it.
		if ("Y".equals(mTeamBean.getBooking())) {
			mNoYuyueView.setVisibility(View.GONE);
		} else {
			mNoYuyueView.setVisibility(View.VISIBLE);
		}
		mNoticeView.setText(Utils.getStr(mTeamBean.getNotice()));
		mStoreNameView.setText(Utils.getStr(mTeamBean.getPartnerTitle()));
		mAddressView.setText(Utils.getStr(mTeamBean.getShopAddress()));
		mPhoneView.setText(Utils.getStr(mTeamBean.getPhone()));

		// A deal with no image name shows load_fail at once and skips the download.
		if (Utils.isEmpty(mTeamBean.getImage())) {
			mImageView.setImageResource(R.drawable.load_fail);
			return;
		}
		// The image name is appended to a fixed base path. A non-null return is shown immediately;
		// the callback sets the downloaded image, or load_fail when it receives null.
		Drawable drawable = DrawableManager.getInstance().fetchDrawableOnThread(
				"http://deals.example/static/" + mTeamBean.getImage(),
				new DrawableManager.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						if (imageDrawable != null) {
							mImageView.setImageDrawable(imageDrawable);
						} else {
							mImageView.setImageResource(R.drawable.load_fail);
						}
					}
				});
		if (drawable != null) {
			mImageView.setImageDrawable(drawable);
		}
	}

	private class GetDetailTask extends AsyncTask<Void, Void, TeamBean> {
		@Override
		protected TeamBean doInBackground(Void... params) {
			if (!NetUtil.checkNetStatus(TuanGoDetailActivity.this)) {
				return null;
			}
			try {
				JSONObject object = new HttpClient().get(
						"http://api.example:8080/shopapi/api/TeamAction_getTeamInfoById?id="
								+ mId).asJSONObject();
				// Only a reply with code 1 is parsed into a TeamBean. Any other code, a missing
				// network or an exception yields null, which shows the no-data panel.
				if (!object.isNull("code") && object.getInt("code") == 1) {
					Gson gson = new GsonBuilder().setDateFormat(
							"yyyy-MM-dd HH:mm").create();
					return gson.fromJson(object.getString("result"),
							new TypeToken<TeamBean>() {
							}.getType());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(TeamBean result) {
			mProgress.setVisibility(View.GONE);
			if (result != null) {
				mTeamBean = result;
				show();
			} else {
				mNodataView.setVisibility(View.VISIBLE);
				if (!NetUtil.checkNetStatus(TuanGoDetailActivity.this)) {
					((TextView) mNodataView.findViewById(R.id.error_info_id))
							.setText(R.string.no_net_work);
				}
			}
		}
	}

	/**
	 * Built fresh on each call, so both favourite tasks send the current user id and key with this
	 * deal's id.
	 */
	private PostParameter[] collectParams() {
		return new PostParameter[] {
				new PostParameter("userid", Utils.getID(this)),
				new PostParameter("userkey", Utils.getKey(this)),
				new PostParameter("teamid", mId) };
	}

	private class IsCollectTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				JSONObject object = new HttpClient().post(
						"https://api.example:8080/shopapi/api/CollectAction_isCollect",
						collectParams()).asJSONObject();
				// The raw server code is returned for onPostExecute to interpret, and null means
				// the request or reading the code threw.
				return object.getInt("code");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only code 1 marks the deal as a favourite; any other result leaves the button text
			// from the layout.
			if (result != null && result == 1) {
				mCollectView.setText("已收藏");
			}
		}
	}

	private class AddCollectTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				JSONObject object = new HttpClient().post(
						"https://api.example:8080/shopapi/api/CollectAction_addCollect",
						collectParams()).asJSONObject();
				return object.getInt("code");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Codes 1 and -2 both leave the button showing the deal as favourited, with -2 meaning
			// it already was. Codes -10 and -11 ask the user to log in again after a password
			// change. Null and all other codes report failure.
			if (result == null) {
				Utils.showToast(TuanGoDetailActivity.this, "收藏失败");
			} else if (result == 1) {
				mCollectView.setText("已收藏");
				Utils.showToast(TuanGoDetailActivity.this, "收藏成功");
			} else if (result == -2) {
				mCollectView.setText("已收藏");
				Utils.showToast(TuanGoDetailActivity.this, "您已经收藏过了");
			} else if (result == -10 || result == -11) {
				Utils.showToast(TuanGoDetailActivity.this, "您的密码已经被修改,请重新登录");
			} else {
				Utils.showToast(TuanGoDetailActivity.this, "收藏失败");
			}
		}
	}
}
