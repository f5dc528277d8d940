/*
 * Shows the signed-in user's unpaid orders in a paged list, with pay and delete actions on each
 * row. GetOrderTask fetches one page at the offset in mStartId and appends it to mList, which
 * MyAdapter reads directly and which refresh and DelOrderTask shrink. mMoreFlag gates paging so
 * that only one page request runs at a time, and paging stops after a short or failed page. The
 * pay and delete buttons start ReadyPayTask or DelOrderTask behind one shared progress dialog, and
 * a successful pre-pay response opens the payment screen.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solvilio.DrawableManager;
import com.solvilio.R;
import com.solvilio.bean.OrderBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.service.PayResultReceiver;
import com.solvilio.util.ImageOper;
import com.solvilio.util.NetUtil;
import com.solvilio.util.PropertyField;
import com.solvilio.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PayNoActivity extends Activity implements OnClickListener {

	private ImageView mBackView;
	private TextView mTitleView;

	/**
	 * Sent as the "type" parameter of every page request; nothing in this class changes it.
	 */
	private int mType = 1;
	/**
	 * Offset of the next page request: 0 for the first load, then the current list size, so with a
	 * page size of N the second request asks from offset N.
	 */
	private int mStartId = 0;

	private ListView mListView;
	private View mProgress;

	private View mFooterView;
	/**
	 * True while another page may be requested. It is cleared before a load starts and set again
	 * only when a full page arrives, so the many onScroll calls during one load start no duplicate
	 * task.
	 */
	private boolean mMoreFlag = true;

	private List<OrderBean> mList;
	private MyAdapter mAdapter;

	private View mNoDataView;

	/**
	 * Intrinsic size of the loading placeholder, used as the target size for every row thumbnail
	 * so loaded images match the placeholder.
	 */
	private int mWidth;
	private int mHeight;

	/**
	 * Refreshed from Utils before each request and read by the background tasks when they build
	 * their URLs or parameters.
	 */
	private String mUserId;
	private String mKey;

	private BroadcastReceiver mReceiver;

	/**
	 * Created once and reused by both pay and delete; each task dismisses it in onPostExecute.
	 */
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_no);
		findViews();
		init();
		// Registered here and unregistered in onDestroy, so each registration is paired with
		// exactly one unregister.
		mReceiver = new PayResultReceiver(this);
		IntentFilter filter = new IntentFilter("com.solvilio.PayResult_Action");
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		// The null check and reset stop a second unregister, which would throw
		// IllegalArgumentException.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		// Dismissed so that a dialog still showing is not left attached to a window that is going
		// away.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * The placeholder is measured before the first load because getView reads mWidth and mHeight;
	 * the first page request then starts with mStartId at 0.
	 */
	private void init() {
		Drawable mLoadingDrawable = getResources().getDrawable(
				R.drawable.loading);
		mWidth = mLoadingDrawable.getIntrinsicWidth();
		mHeight = mLoadingDrawable.getIntrinsicHeight();
		mList = new ArrayList<OrderBean>();
		new GetOrderTask().execute();
	}

	private void findViews() {
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText(R.string.has_no_pay);
		mListView = (ListView) findViewById(R.id.list_view);
		mProgress = findViewById(R.id.progress);
		mNoDataView = findViewById(R.id.no_data_info);

		mBackView.setOnClickListener(this);
		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// onScroll fires for every scroll event, not only at the bottom. Only a list
				// holding at least one full page triggers another load, so a short first page
				// never pages.
				if (mList != null && mList.size() >= PropertyField.COMMON_SIZE) {
					mStartId = mList.size();
					if (mMoreFlag) {
						// Cleared before execute so that scroll events arriving while the task
						// runs fall through without starting another task.
						mMoreFlag = false;
						new GetOrderTask().execute();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		}

	}

	/**
	 * Runs first in every page result, so that the empty-list check after it can still switch to
	 * the no-data view.
	 */
	private void setVis() {
		mListView.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
		mNoDataView.setVisibility(View.GONE);
	}

	/**
	 * Removes the first order whose id matches, ignoring case; an unknown id leaves the list
	 * unchanged. The break is required, because continuing the for-each after a remove would throw
	 * ConcurrentModificationException.
	 */
	public void refresh(String orderid) {
		for (OrderBean order : mList) {
			if (order.getId().equalsIgnoreCase(orderid)) {
				mList.remove(order);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}

	private class GetOrderTask extends AsyncTask<Void, Void, List<OrderBean>> {

		@Override
		protected List<OrderBean> doInBackground(Void... params) {

			// Without a network it returns null, which onPostExecute handles like an empty page,
			// so paging stops.
			if (!NetUtil.checkNetStatus(PayNoActivity.this)) {
				return null;
			}
			try {
				mUserId = Utils.getID(PayNoActivity.this);
				mKey = Utils.getKey(PayNoActivity.this);
				// offset and size select the page; size is the same page length that onPostExecute
				// compares against to decide whether more pages exist.
				PostParameter[] param = { new PostParameter("userid", mUserId),
						new PostParameter("userkey", mKey),
						new PostParameter("type", mType),
						new PostParameter("offset", mStartId),
						new PostParameter("size", PropertyField.COMMON_SIZE) };
				String url = "https://api.groupbuy.example:8080/ycssapi/api/OrderAction_getMyOrders";
				JSONObject jsonObject = new HttpClient().post(url, param)
						.asJSONObject();
				// Only code 1 is parsed: the "result" string is read as a JSON array of orders,
				// with dates in the given pattern. A missing code, any other code or any exception
				// yields null.
				if (!jsonObject.isNull("code")) {
					int code = jsonObject.getInt("code");
					if (code == 1) {
						Gson mGson = new GsonBuilder().setDateFormat(
								"yyyy-MM-dd HH:mm").create();
						List<OrderBean> orderList = mGson.fromJson(
								jsonObject.getString("result"),
								new TypeToken<List<OrderBean>>() {
								}.getType());
						return orderList;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<OrderBean> bean) {
			setVis();
			if (bean != null && bean.size() > 0) {
				// Pages are appended, so the list grows by one page per successful load.
				mList.addAll(bean);

				// The first non-empty page creates the adapter and inflates the footer once. The
				// footer is attached only if that page is full, and before setAdapter, because
				// older ListView versions reject footers added after an adapter is set.
				if (mAdapter == null) {
					mAdapter = new MyAdapter(PayNoActivity.this);
					if (mFooterView == null) {
						LayoutInflater mInflater = (LayoutInflater) PayNoActivity.this
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						mFooterView = mInflater.inflate(
								R.layout.list_item_footer, null);
					}
					if (mList.size() >= PropertyField.COMMON_SIZE) {
						mListView.addFooterView(mFooterView);
					}
					mListView.setAdapter(mAdapter);
				} else {
					// On later pages a short page removes the footer, and a full page adds it back
					// only if none is attached, so it is never added twice.
					if (bean.size() < PropertyField.COMMON_SIZE) {
						mListView.removeFooterView(mFooterView);
					} else {
						if (mListView.getFooterViewsCount() < 1) {
							mListView.addFooterView(mFooterView);
						}
					}
					mAdapter.notifyDataSetChanged();
				}
				// Only a full page re-enables paging; for example, a page one item short of the
				// page size ends loading for good.
				if (bean.size() < PropertyField.COMMON_SIZE) {
					mMoreFlag = false;
				} else {
					mMoreFlag = true;
				}
			} else {
				// An empty or failed result stops paging and drops the footer, but keeps any rows
				// already loaded.
				mMoreFlag = false;
				if (mFooterView != null && mListView.getFooterViewsCount() > 0) {
					mListView.removeFooterView(mFooterView);
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
			if (mList != null && mList.size() <= 0) {// 判断有没有数据
				mListView.setVisibility(View.GONE);
				mProgress.setVisibility(View.GONE);
				mNoDataView.setVisibility(View.VISIBLE);
				// The network is checked again here to choose between the no-network message and
				// the no-unpaid-orders text.
				if (!NetUtil.checkNetStatus(PayNoActivity.this)) {
					((TextView) mNoDataView.findViewById(R.id.error_info_id))
							.setText(R.string.no_net_work);
				} else {
					((TextView) mNoDataView.findViewById(R.id.error_info_id))
							.setText("暂时没有未付款订单");
				}
			}
		}
	}

	/**
	 * Reads mList directly, so every change to mList must be followed by notifyDataSetChanged.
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
			final ViewHolder holder;
			// A recycled row already carries its ViewHolder as its tag, which saves repeating the
			// findViewById lookups.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.pay_no_list_item, null);
				holder = new ViewHolder();

				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.image_no_yuyue = (ImageView) convertView
						.findViewById(R.id.image_no_yuyue);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.totalPrice = (TextView) convertView
						.findViewById(R.id.total_price);
				holder.totalNumber = (TextView) convertView
						.findViewById(R.id.number);
				holder.pay_but = (TextView) convertView
						.findViewById(R.id.pay_but);
				holder.del_but = (TextView) convertView
						.findViewById(R.id.del_but);
				convertView.setTag(holder);
			}
			final OrderBean bean = mList.get(position);
			// The placeholder and tag are set before loading, so a recycled row shows no stale
			// image, and the callback can tell whether the row still shows this bean.
			holder.image.setImageResource(R.drawable.loading);
			holder.image.setTag(bean);
			if (!Utils.isEmpty(bean.getImage())) {
				String filename = "http://img.groupbuy.example/static/"
						+ bean.getImage();
				// Every ".jpg" in the URL is swapped for the mobile variant, so "a.jpg" becomes
				// "a_mob_android.jpg".
				filename = filename.replace(".jpg", "_mob_android.jpg");
				try {
					Drawable drawable = DrawableManager
							.getInstance()
							.fetchDrawableOnThread(
									filename,
									new DrawableManager.ImageCallback() {

										@Override
										public void imageLoaded(
												Drawable imageDrawable,
												String imageUrl) {
											// The row may have been recycled for another order by
											// the time the image arrives; in that case the result
											// is dropped.
											if (holder.image.getTag() != bean) {
												return;
											}
											if (imageDrawable != null) {

												Bitmap result = ((BitmapDrawable) imageDrawable)
														.getBitmap();
												result = ImageOper
														.createBitmapThumbnail(
																result, mWidth,
																mHeight);
												holder.image
														.setImageBitmap(result);
												mAdapter.notifyDataSetChanged();
											} else {
												holder.image
														.setImageResource(R.drawable.load_fail);
											}
										}
									});
					// A drawable returned at once is scaled and shown now. Any exception from
					// loading is swallowed, so the placeholder stays.
					if (drawable != null) {
						Bitmap result = ((BitmapDrawable) drawable).getBitmap();
						result = ImageOper.createBitmapThumbnail(result,
								mWidth, mHeight);
						holder.image.setImageBitmap(result);
					}
				} catch (Exception e) {
				}
			} else {
				holder.image.setImageResource(R.drawable.load_fail);
			}
			// A booking value of "Y" hides the marker image; any other value shows it.
			if (bean.getBooking().equals("Y")) {
				holder.image_no_yuyue.setVisibility(View.GONE);
			} else {
				holder.image_no_yuyue.setVisibility(View.VISIBLE);
			}

			holder.name.setText(bean.getProduct());
			holder.content.setText(bean.getTitle());
			// The price and quantity are placed into localized format strings from resources.
			String msgPrice = String.format(getString(R.string.total_price),
					bean.getOrigin());
			String msg = String.format(getString(R.string.total_number),
					bean.getQuantity());
			holder.totalPrice.setText(msgPrice);// 显示总价
			holder.totalNumber.setText(msg);// 显示数量

			// Listeners are set again on every bind, so a recycled row acts on its current bean
			// and not on the one it first showed.
			holder.pay_but.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pay(bean.getId());
				}
			});

			holder.del_but.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					delOrder(bean);
				}
			});

			holder.image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PayNoActivity.this,
							TuanGoDetailActivity.class);
					// The team id is passed as a string extra under "ID".
					intent.putExtra("ID", bean.getTeam_id() + "");
					startActivity(intent);
				}
			});
			holder.name.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PayNoActivity.this,
							TuanGoDetailActivity.class);
					intent.putExtra("ID", bean.getTeam_id() + "");
					startActivity(intent);
				}
			});

			return convertView;
		}

		class ViewHolder {
			ImageView image;
			ImageView image_no_yuyue;
			TextView name;
			TextView content;
			TextView totalPrice;
			TextView totalNumber;
			TextView del_but;
			TextView pay_but;
		}

	}

	/**
	 * Credentials are refreshed before the task reads them. The dialog is cancelable, but
	 * cancelling it does not stop the request.
	 */
	private void pay(String orderId) {
		mUserId = Utils.getID(this);
		mKey = Utils.getKey(this);

		if (mDialog == null) {
			mDialog = new ProgressDialog(this);
			mDialog.setCancelable(true);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		mDialog.setMessage("付款提交中...");
		mDialog.show();
		new ReadyPayTask(orderId).execute();
	}

	/**
	 * Follows the same steps as pay, but with the delete message and DelOrderTask.
	 */
	private void delOrder(OrderBean bean) {
		mUserId = Utils.getID(this);
		mKey = Utils.getKey(this);

		if (mDialog == null) {
			mDialog = new ProgressDialog(this);
			mDialog.setCancelable(true);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		mDialog.setMessage("删除中...");
		mDialog.show();
		new DelOrderTask(bean).execute();
	}

	private class ReadyPayTask extends AsyncTask<Void, Void, JSONObject> {

		private String orderId;

		public ReadyPayTask(String orderId) {
			this.orderId = orderId;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jsonObject = null;
			try {
				// The user, key and order id go in the query string of a GET. Any failure leaves
				// jsonObject null.
				String url = "https://api.groupbuy.example:8080/ycssapi/api/OrderAction_readyPay?userid="
						+ mUserId + "&userkey=" + mKey + "&orderid=" + orderId;
				jsonObject = new HttpClient().get(url).asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Dismissed first, so the dialog closes on every outcome, including a null result.
			mDialog.dismiss();
			try {
				if (result != null) {
					// Each listed error code shows its own toast and returns. Code 1 opens the
					// payment screen. A null result, an unlisted code such as 0, or an exception
					// falls through to the generic failure toast.
					int code = result.getInt("code");
					if (code == -3) {
						Utils.showToast(PayNoActivity.this, "订单不存在!");
						return;
					} else if (code == -4) {
						Utils.showToast(PayNoActivity.this, "订单不存在!");
						return;
					} else if (code == -5) {
						Utils.showToast(PayNoActivity.this, "团购项目已失效");
						return;
					} else if (code == -6) {
						Utils.showToast(PayNoActivity.this, "达到限制购买数量，无法继续购买");
						return;
					} else if (code == -7) {
						Utils.showToast(PayNoActivity.this, "团购项目已失效");
						return;
					} else if (code == -11) {
						Utils.showToast(PayNoActivity.this, "您的密码已经被修改,请重新登录后再购买!");
						return;
					} else if (code == -8) {
						Utils.showToast(PayNoActivity.this, "团购项目已失效");
						return;
					} else if (code == -9) {
						Utils.showToast(PayNoActivity.this,
								"该团购已经卖光了，请取消订单 或 联系客服");
						return;
					} else if (code == 2) {
						Utils.showToast(PayNoActivity.this, "剩余的商品数不能满足订单");
						return;
					} else if (code == 1) {
						// The order total and user balance are read as doubles, narrowed to float,
						// and copied onto the order parsed from "orderinfo" before it is passed as
						// the "order_info" extra.
						JSONObject jsonObject = result.getJSONObject("result");
						float orderZongJia = (float) jsonObject
								.getDouble("orderZongJia");
						float usermoney = (float) jsonObject
								.getDouble("usermoney");
						Gson mGson = new GsonBuilder().setDateFormat(
								"yyyy-MM-dd HH:mm").create();
						OrderBean order = mGson.fromJson(
								jsonObject.getString("orderinfo"),
								new TypeToken<OrderBean>() {
								}.getType());
						if (order != null) {
							order.setOrderZongJia(orderZongJia);
							order.setUsermoney(usermoney);
							Intent intent = new Intent(PayNoActivity.this,
									OrdersPayActivity.class);
							intent.putExtra("order_info", order);
							startActivity(intent);
						} else {
							Utils.showToast(PayNoActivity.this, "付款提交失败");
						}
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Utils.showToast(PayNoActivity.this, "付款提交失败");
		}
	}

	private class DelOrderTask extends AsyncTask<Void, Void, JSONObject> {
		private OrderBean bean;

		public DelOrderTask(OrderBean bean) {
			this.bean = bean;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jsonObject = null;
			try {
				String url = "https://api.groupbuy.example:8080/ycssapi/api/OrderAction_delOrder?orderid="
						+ bean.getId()
						+ "&userkey="
						+ mKey
						+ "&userid="
						+ mUserId;
				jsonObject = new HttpClient().get(url).asJSONObject();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return jsonObject;

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			mDialog.dismiss();
			try {
				// A null result makes getInt throw a NullPointerException, which is caught and
				// ends in the generic failure toast.
				int code = result.getInt("code");
				if (code == 1) {
					Utils.showToast(PayNoActivity.this, "删除订单成功");
					// The same bean object bound to the row is removed, and the adapter is told so
					// that the row disappears.
					mList.remove(bean);
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					return;
				} else {
					// Unlisted codes leave info empty and fall through to the generic failure
					// toast; for example, code -6 gets only that toast.
					String info = "";
					if (code == -3) {
						info = "订单不存在或已删除";
					} else if (code == -4) {
						info = "该订单不是未付款订单,不能删除";
					} else if (code == -5) {
						info = "您没有权利删除他人订单";
					} else if (code == -11 || code == -10) {
						info = "您的密码已经被修改,请重新登录";
					}
					if (!Utils.isEmpty(info)) {
						Utils.showToast(PayNoActivity.this, info);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Utils.showToast(PayNoActivity.this, "删除订单失败");
		}
	}

}
