/*
 * Lists the signed-in user's coupon orders one page at a time, filtered by the ISUSED extra, which
 * also picks the screen title. Each GetTicketsTask posts the saved user id and key with offset
 * mStartId and a page size, parses the returned array into OrderBeans and appends them to mList,
 * which MyAdapter draws; scrolling to the end after a full page starts the next request, gated by
 * mMoreFlag. A -11 reply clears the saved login, broadcasts a key-error intent and opens the login
 * screen. Row buttons open the deal detail, open the comment screen for a result, or show the
 * order's coupon codes in a reused popup.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solvilio.DrawableManager;
import com.solvilio.DrawableManager.ImageCallback;
import com.solvilio.R;
import com.solvilio.bean.CouponBean;
import com.solvilio.bean.OrderBean;
import com.solvilio.bean.UserBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.util.ImageOper;
import com.solvilio.util.NetUtil;
import com.solvilio.util.PropertyField;
import com.solvilio.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MyTicketActivity extends Activity implements OnClickListener {

	private ImageView mBackView;
	private TextView mTitleView;
	private List<OrderBean> mList;
	private ListView mListView;
	private MyAdapter mAdapter;
	private View mProgress;
	private View mNoDataView;
	/**
	 * Set to mList.size() in onScroll, so it is 0 for the first page and equals the number of rows
	 * already loaded for each later page.
	 */
	private int mStartId; // 查询的起始位置
	/**
	 * Cleared before a scroll-triggered request and set true again in onPostExecute only after a
	 * full page, so scrolling never starts a second request while one is pending, and paging stops
	 * after a short or failed page.
	 */
	private boolean mMoreFlag = true; // 是否还存在更多数据
	private String mKey;
	private String mUserId;
	/**
	 * Written on the background thread when the server answers -11 and read in onPostExecute,
	 * which then logs the user out and finishes.
	 */
	private boolean mKeyErrorFlag = false;
	/**
	 * Raw ISUSED extra, possibly null; "N" or "Y" in any case picks the title and which button
	 * group each row shows, and the value is sent unchanged as the isused parameter.
	 */
	private String mIsUsed;
	/**
	 * Inflated once and shown only while the last page was full, hinting that more rows may
	 * follow.
	 */
	private View mFooterView;
	private ListView mYanzhengmaListView;
	/**
	 * Created on the first coupon-code tap and reused for every later order.
	 */
	private PopupWindow mPopupWindow2;
	private YanzhengmaAdapter mYanzhengmaAdapter;
	/**
	 * Intrinsic size of the loading placeholder; downloaded images are scaled to it so rows keep
	 * the same size.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Request code for CommentActivity, matched again in onActivityResult.
	 */
	private final static Integer COMMENT_CODE = 2001;

	private Dialog mYanzhengmaDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_ticket);
		try {
			mIsUsed = this.getIntent().getStringExtra("ISUSED");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// findViews must run after mIsUsed is read, because it picks the title from that value.
		findViews();
		init();
	}

	private void init() {
		// The list must exist before the adapter or the scroll listener reads it.
		mList = new ArrayList<OrderBean>();
		Drawable drawable = getResources().getDrawable(R.drawable.loading);
		mWidth = drawable.getIntrinsicWidth();
		mHeight = drawable.getIntrinsicHeight();
		// First page, requested with mStartId still 0.
		new GetTicketsTask().execute();
	}

	private void findViews() {
		mBackView = (ImageView) this.findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) this.findViewById(R.id.title_view);
		// "N" and "Y" get fixed titles for unused and used coupons; any other value, including a
		// missing extra, falls back to the general string resource.
		if ("N".equalsIgnoreCase(mIsUsed)) {
			mTitleView.setText("未消费");
		} else if ("Y".equalsIgnoreCase(mIsUsed)) {
			mTitleView.setText("已消费");
		} else {
			mTitleView.setText(R.string.my_ticket);
		}
		mListView = (ListView) this.findViewById(R.id.list_view);
		mProgress = this.findViewById(R.id.progress);
		mNoDataView = this.findViewById(R.id.no_data_info);

		mBackView.setOnClickListener(this);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});
		mListView.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires on every scroll event once the last row is visible and at least one full
				// page is loaded; for example, with a page size of 10 and 10 rows loaded, mStartId
				// becomes 10 and a task starts only if mMoreFlag was still true.
				if (firstVisibleItem + visibleItemCount >= totalItemCount
						&& mList != null && mList.size() >= PropertyField.COMMON_SIZE) {
					mStartId = mList.size();
					if (mMoreFlag) {
						mMoreFlag = false;
						new GetTicketsTask().execute();
					}

				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			this.finish();
			break;
		}
	}

	private class GetTicketsTask extends
			AsyncTask<Void, Void, List<OrderBean>> {

		@Override
		protected List<OrderBean> doInBackground(Void... params) {
			List<OrderBean> list = null;
			// With no network the task returns null, which onPostExecute handles like an empty
			// page.
			if (NetUtil.checkNetStatus(MyTicketActivity.this)) {
				try {
					// Id and key are reread on every request, so a fresh login is used without
					// recreating the activity.
					mUserId = Utils.getID(MyTicketActivity.this);
					mKey = Utils.getKey(MyTicketActivity.this);
					PostParameter para[] = {
							new PostParameter("userid", mUserId),
							new PostParameter("userkey", mKey),
							new PostParameter("offset", mStartId),
							new PostParameter("size", PropertyField.COMMON_SIZE),
							new PostParameter("isused", mIsUsed)

					};
					JSONObject json = new HttpClient()
							.post("https://api.tuan.example:8080/tuanapi/api/"
									+ "OrderAction_getMyCouponOrders", para)
							.asJSONObject();
					// Code 1 means success with a JSON array string under "result"; -11 marks an
					// expired key; any other code, a missing code or an exception leaves list
					// null.
					if (!json.isNull("code")) {
						int code = json.getInt("code");
						if (code == 1) {
							// Date fields in the result must use this pattern or parsing fails and
							// the page counts as empty.
							Gson mGson = new GsonBuilder().setDateFormat(
									"yyyy-MM-dd HH:mm").create();

							String result = json.getString("result");
							list = mGson.fromJson(result,
									new TypeToken<List<OrderBean>>() {
									}.getType());
						} else if (code == -11) {
							// 用户密钥失效
							mKeyErrorFlag = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			return list;
		}

		protected void onPostExecute(List<OrderBean> result) {
			// Hides the progress and no-data views before the result decides what to show.
			setVis();
			if (result != null && result.size() > 0) {
				mList.addAll(result);
				// First non-empty page: the footer is added before setAdapter, since older
				// ListView versions accept footers only before an adapter is set.
				if (mAdapter == null) {
					mAdapter = new MyAdapter(MyTicketActivity.this);
					if (mFooterView == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						mFooterView = inflater.inflate(
								R.layout.list_item_footer, null);
					}
					if (mList.size() >= PropertyField.COMMON_SIZE) {
						mListView.addFooterView(mFooterView);
					}
					mListView.setAdapter(mAdapter);
				} else {
					// On later pages a short page removes the footer and a full page adds it back
					// only if absent, so at most one footer is attached.
					if (result.size() < PropertyField.COMMON_SIZE) {
						mListView.removeFooterView(mFooterView);
					} else {
						if (mListView.getFooterViewsCount() < 1) {
							mListView.addFooterView(mFooterView);
						}
					}
					mAdapter.notifyDataSetChanged();
				}
				// With a page size of 10, a page of 10 rows re-enables paging and a page of 7 ends
				// it.
				if (result.size() < PropertyField.COMMON_SIZE) {
					mMoreFlag = false;
				} else {
					mMoreFlag = true;
				}
			} else {
				// An empty, failed or offline page ends paging for the rest of this activity,
				// since nothing sets mMoreFlag true again.
				mMoreFlag = false;
				if (mFooterView != null && mListView.getFooterViewsCount() > 0) {
					mListView.removeFooterView(mFooterView);
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
			// Logout order: saved id, key, login flag and user info are cleared before the
			// broadcast and the login screen, so listeners and the new screen see the logged-out
			// state.
			if (mKeyErrorFlag) {
				Utils.showToast(MyTicketActivity.this, "密码已修改过，请重新登录");
				Utils.saveID(MyTicketActivity.this, "");
				Utils.saveKey(MyTicketActivity.this, "");
				Utils.saveLoginFlag(MyTicketActivity.this, false);
				Utils.saveUserInfo(MyTicketActivity.this, new UserBean());
				Intent keyErrorIntent = new Intent("com.solvilio.key_error");
				MyTicketActivity.this.sendBroadcast(keyErrorIntent);
				Intent intent = new Intent(MyTicketActivity.this,
						LoginActivity.class);
				MyTicketActivity.this.startActivity(intent);
                finish();
			} else {
				// The no-data view appears only when nothing was ever loaded; its message depends
				// on a fresh network check.
				if (mList != null && mList.size() <= 0) {
					mListView.setVisibility(View.GONE);
					mProgress.setVisibility(View.GONE);
					mNoDataView.setVisibility(View.VISIBLE);
					if (!NetUtil.checkNetStatus(MyTicketActivity.this)) {
						((TextView) mNoDataView.findViewById(R.id.error_info_id))
								.setText(R.string.no_net_work);
					} else {
						((TextView) mNoDataView.findViewById(R.id.error_info_id))
								.setText("暂时还没有信息哦~");
					}
				}
			}

		}

	}

	/**
	 * Resets visibility to the list; onPostExecute may switch to the no-data view afterwards.
	 */
	private void setVis() {
		mListView.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
		mNoDataView.setVisibility(View.GONE);
	}

	/**
	 * Reads the activity's mList directly, so each change to mList must be followed by
	 * notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in the tag, so all per-row state below
			// must be set again on every call.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.my_ticket_list_item,
						null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.image_no_yuyue = (ImageView) convertView
						.findViewById(R.id.image_no_yuyue);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.priceNow = (TextView) convertView
						.findViewById(R.id.price_now);
				holder.priceOld = (TextView) convertView
						.findViewById(R.id.price_old);
				holder.code = (TextView) convertView.findViewById(R.id.code);
				holder.pingjiaView = (TextView) convertView
						.findViewById(R.id.pingjia_view);
				holder.yanzhengmaView = (TextView) convertView
						.findViewById(R.id.yanzhengma_view);
				holder.wfkParentView = convertView
						.findViewById(R.id.wfk_parent_view);
				holder.yfkParentView = convertView
						.findViewById(R.id.yfk_parent_view);
				holder.wfkYzmView = (TextView) convertView
						.findViewById(R.id.wfk_yanzhengma_view);
				convertView.setTag(holder);
			}
			final OrderBean bean = mList.get(position);
			// The row is reset to the placeholder and tagged with this bean before loading, so a
			// recycled row never keeps the previous order's picture.
			holder.image.setImageResource(R.drawable.loading);
			holder.image.setTag(bean);
			if (!Utils.isEmpty(bean.getImage())) {
				// The image name is appended to a fixed prefix and every ".jpg" becomes
				// "_mob_android.jpg", so "p/1.jpg" ends in "p/1_mob_android.jpg".
				String path = "http://img.tuan.example/static/" + bean.getImage();
				path = path.replace(".jpg", "_mob_android.jpg");
				try {
					Drawable drawable = DrawableManager
							.getInstance()
							.fetchDrawableOnThread(path,
									new ImageCallback() {
										@Override
										public void imageLoaded(
												Drawable imageDrawable,
												String imageUrl) {
											// The row may have been recycled for another order
											// before the download finished; comparing the tag by
											// identity drops such stale results.
											if (holder.image.getTag() != bean) {
												return;
											}
											// A loaded image is scaled to the placeholder size; a
											// null drawable shows the failure image.
											if (imageDrawable != null) {
												Bitmap bitmap = ((BitmapDrawable) imageDrawable)
														.getBitmap();
												bitmap = ImageOper
														.createBitmapThumbnail(
																bitmap, mWidth,
																mHeight);
												holder.image
														.setImageBitmap(bitmap);
											} else {
												holder.image
														.setImageResource(R.drawable.load_fail);
											}
										}
									});
					// A drawable returned right away is shown now; otherwise the row keeps the
					// placeholder until the callback runs, and any exception also leaves the
					// placeholder.
					if (drawable != null) {
						Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
						bitmap = ImageOper.createBitmapThumbnail(bitmap, mWidth,
								mHeight);
						holder.image.setImageBitmap(bitmap);
					}
				} catch (Exception e) {

				}

			} else {
				holder.image.setImageResource(R.drawable.load_fail);
			}

			// Booking "Y" hides the image_no_yuyue marker; any other value shows it.
			if (bean.getBooking().equals("Y")) {
				holder.image_no_yuyue.setVisibility(View.GONE);
			} else {
				holder.image_no_yuyue.setVisibility(View.VISIBLE);
			}
			// The image and the name both open the deal detail, passing the team id as a string
			// under "ID".
			holder.image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyTicketActivity.this,
							TuanGoDetailActivity.class);
					intent.putExtra("ID", bean.getTeam_id() + "");
					MyTicketActivity.this.startActivity(intent);
				}
			});
			holder.name.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyTicketActivity.this,
							TuanGoDetailActivity.class);
					intent.putExtra("ID", bean.getTeam_id() + "");
					MyTicketActivity.this.startActivity(intent);
				}
			});
			holder.name.setText(bean.getProduct());
			holder.content.setText(bean.getTitle());
			holder.priceNow.setText(bean.getTeam_price() + "");
			holder.priceOld.setText(bean.getMarket_price() + "元");
			holder.code.setText(bean.getPay_id());

			// For commented orders the listener is cleared, since a recycled row may still carry
			// one that opens the comment screen.
			if (bean.getIsCommented().equalsIgnoreCase("Y")) {
				holder.pingjiaView.setBackgroundResource(R.drawable.had_pingjia);
				holder.pingjiaView.setText("已评价");
				holder.pingjiaView.setOnClickListener(null);
			} else {
				holder.pingjiaView
						.setBackgroundResource(R.drawable.pay_yes_but_left);
				holder.pingjiaView.setText("评价");
				holder.pingjiaView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MyTicketActivity.this.comment(bean);
					}
				});
			}

			// "N" shows the wfk group and hides the yfk group; any other value, including null,
			// does the reverse.
			if (!Utils.isEmpty(mIsUsed) && mIsUsed.equalsIgnoreCase("N")) {
				holder.wfkParentView.setVisibility(View.VISIBLE);
				holder.yfkParentView.setVisibility(View.GONE);
			} else {
				holder.wfkParentView.setVisibility(View.GONE);
				holder.yfkParentView.setVisibility(View.VISIBLE);
			}
			holder.yanzhengmaView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both coupon-code buttons do the same thing and differ only in the view
					// passed as the popup anchor.
					if (bean.getCouponlist() != null
							&& bean.getCouponlist().size() > 0) {
						MyTicketActivity.this.showYanzhengma(bean,
								holder.yanzhengmaView);
					} else {
						Utils.showToast(MyTicketActivity.this, "没有验证码");
					}
				}
			});
			holder.wfkYzmView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (bean.getCouponlist() != null
							&& bean.getCouponlist().size() > 0) {
						MyTicketActivity.this.showYanzhengma(bean,
								holder.wfkYzmView);
					} else {
						Utils.showToast(MyTicketActivity.this, "没有验证码");
					}
				}
			});
			return convertView;
		}

		/**
		 * Caches the row's child views so findViewById runs only when a row is first inflated.
		 */
		class ViewHolder {
			ImageView image;
			ImageView image_no_yuyue;

			TextView name;
			TextView priceOld;
			TextView priceNow;
			TextView content;
			TextView code;
			TextView pingjiaView;
			TextView yanzhengmaView;
			TextView wfkYzmView;
			View wfkParentView;
			View yfkParentView;
		}
	}

	/**
	 * Points the shared adapter at this order's coupon list and shows the popup centred in the
	 * window; the anchor view only supplies the window to attach to.
	 */
	private void showYanzhengma(OrderBean bean, View yview) {
		List<CouponBean> couponList = bean.getCouponlist();
		if (mPopupWindow2 == null) {
			View view = getLayoutInflater().inflate(R.layout.yanzhengma, null);
			mYanzhengmaListView = (ListView) view.findViewById(R.id.listView);
			mYanzhengmaAdapter = new YanzhengmaAdapter();
			mYanzhengmaListView.setAdapter(mYanzhengmaAdapter);
			mPopupWindow2 = new PopupWindow(view,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		mYanzhengmaAdapter.reset(couponList);
		mYanzhengmaAdapter.notifyDataSetChanged();

		// A background is set because PopupWindow dismisses on outside touches only when it has
		// one.
		mPopupWindow2.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow2.setOutsideTouchable(true);
		mPopupWindow2.showAtLocation(yview, Gravity.CENTER, 0, 0);
	}

	/**
	 * Holds whichever coupon list reset last received; the caller must call notifyDataSetChanged
	 * afterwards, as showYanzhengma does.
	 */
	private class YanzhengmaAdapter extends BaseAdapter {
		private List<CouponBean> couponList = new ArrayList<CouponBean>();

		public YanzhengmaAdapter() {
		}

		public void reset(List<CouponBean> list) {
			this.couponList = list;
		}

		@Override
		public int getCount() {
			return couponList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = MyTicketActivity.this.getLayoutInflater().inflate(
						R.layout.yanzhengma_item, null);
				holder.yanzhengmaView = (TextView) convertView
						.findViewById(R.id.yanzhengma_view);
				holder.youxiaoqiView = (TextView) convertView
						.findViewById(R.id.youxiaoqi_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CouponBean bean = couponList.get(position);
			// Each row fills two format string resources, one with the coupon id and one with its
			// expiry text.
			String code = String.format(
					MyTicketActivity.this.getString(R.string.ensure_code_para),
					bean.getId());
			String date = String.format(
					MyTicketActivity.this.getString(R.string.value_data_para),
					bean.getExpire_time_str());
			holder.yanzhengmaView.setText(code);
			holder.youxiaoqiView.setText(date);
			return convertView;
		}

		class ViewHolder {
			TextView yanzhengmaView;
			TextView youxiaoqiView;
		}
	}

	/**
	 * Passes the order id and product name; onActivityResult expects the same order id back under
	 * PropertyField.ORDER_ID.
	 */
	private void comment(OrderBean bean) {
		Intent intent = new Intent(MyTicketActivity.this, CommentActivity.class);
		intent.putExtra(PropertyField.ORDER_ID, bean.getId());
		intent.putExtra("title", bean.getProduct());
		startActivityForResult(intent, COMMENT_CODE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On a successful comment the matching order, found by id, is marked "Y" and the list
		// refreshed so its button switches to the commented state; the loop stops at the first
		// match.
		if (resultCode == Activity.RESULT_OK && requestCode == COMMENT_CODE) {
			String orderId = data.getStringExtra(PropertyField.ORDER_ID);
			for (OrderBean bean : mList) {
				if (bean.getId().equals(orderId)) {
					bean.setIsCommented("Y");
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}
}
