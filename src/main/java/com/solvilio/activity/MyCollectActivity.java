/*
 * Shows the signed-in user's saved items as a paged list, loading pages from a remote service and
 * letting each row remove its item. onCreate wires the views, then init starts the first
 * GetCollectsTask. Scrolling to the end starts more tasks with mStartId set to the current list
 * size, and mMoreFlag keeps a single page request in flight and stops requests once a short page
 * arrives. Each task appends to the shared mList, which MyAdapter reads directly, and a footer is
 * shown only while more pages may follow. Deletion goes through delColl and DelCollTask, which
 * drop the bean from mList on success and broadcast the change.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solvilio.DrawableManager;
import com.solvilio.R;
import com.solvilio.bean.CollectBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.util.ImageOper;
import com.solvilio.util.NetUtil;
import com.solvilio.util.PropertyField;
import com.solvilio.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MyCollectActivity extends Activity implements View.OnClickListener {

	private ListView mListView;

	private MyAdapter mAdapter;

	private ImageView mBackView;
	private TextView mTitleView;

	/**
	 * Shared backing list for the adapter, changed only in onPostExecute on the main thread: it
	 * grows by appended pages and shrinks on a successful delete.
	 */
	private List<CollectBean> mList;

	/**
	 * Intrinsic size of the loading placeholder, used as the thumbnail size so loaded images keep
	 * the placeholder's footprint.
	 */
	private int mWidth, mHeight;
	private String mUserId;
	private String mKey;

	private View mProgress;
	private View mNoDataView;

	/**
	 * Offset sent with the next page request, set to mList.size() before each follow-up load; with
	 * 20 items loaded, the next request asks from offset 20.
	 */
	private int mStartId = 0;
	private View mFooterView;

	/**
	 * Cleared just before a follow-up load starts and set back to true only when a full page
	 * returns, so repeated scroll events cannot start duplicate requests.
	 */
	private boolean mMoreFlag = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_collect);
		findViews();
		// findViews must run first because the task started by init later uses mListView,
		// mProgress and mNoDataView.
		init();
	}

	private void init() {
		mList = new ArrayList<CollectBean>();
		Drawable drawable = getResources().getDrawable(R.drawable.loading);
		mWidth = drawable.getIntrinsicWidth();
		mHeight = drawable.getIntrinsicHeight();
		new GetCollectsTask().execute();
	}

	private void findViews() {
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText(R.string.my_collect);

		mListView = (ListView) this.findViewById(R.id.list_view);
		mProgress = findViewById(R.id.progress);
		mNoDataView = findViewById(R.id.no_data_info);

		mBackView.setOnClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the footer view has no item behind it
				if (position >= mList.size()) {
					return;
				}
				// The item's team id is passed to the detail screen as a string extra under "ID".
				Intent intent = new Intent(MyCollectActivity.this,
						TuanGoDetailActivity.class);
				intent.putExtra("ID", mList.get(position)
						.getTeam_id() + "");
				startActivity(intent);
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// This is true on every scroll callback while the last row is visible, including
				// the footer, so the flag below is what keeps loads from repeating.
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					// A list shorter than one page means the first load already returned
					// everything, so nothing more is requested.
					if (mList != null && mList.size() >= PropertyField.COMMON_SIZE) {
						mStartId = mList.size();
						if (mMoreFlag) {
							mMoreFlag = false;
							new GetCollectsTask().execute();
						}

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

	private void setVis() {
		mListView.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
		mNoDataView.setVisibility(View.GONE);
	}

	private class GetCollectsTask extends
			AsyncTask<Void, Void, List<CollectBean>> {

		@Override
		protected List<CollectBean> doInBackground(Void... params) {
			// Without a network this returns null, which onPostExecute treats like an empty page:
			// paging ends, and if the list is empty the no-network text is shown.
			if (!NetUtil.checkNetStatus(MyCollectActivity.this)) {
				return null;
			}
			try {
				// The credentials are stored in fields that delColl also writes and DelCollTask
				// reads.
				mUserId = Utils.getID(MyCollectActivity.this);
				mKey = Utils.getKey(MyCollectActivity.this);
				System.out.println("?uid=" + mUserId
						+ "&offset=" + mStartId + "&size=10");
				PostParameter[] para = new PostParameter[] {
						new PostParameter("uid", mUserId),
						new PostParameter("userkey", mKey),
						new PostParameter("offset", mStartId),
						new PostParameter("size", PropertyField.COMMON_SIZE) };

				JSONObject object = new HttpClient()
						.post("https://api.shop.example:8080/shopapi/api/CollectAction_getMyCollection",
								para).asJSONObject();
				System.out.println("result--" + object.toString());
				// Only code 1 is parsed into beans; a missing code, any other code or any
				// exception falls through to null.
				if (!object.isNull("code")) {
					int code = object.getInt("code");
					if (code == 1) {
						// The date format lets date fields in the result parse at minute
						// precision.
						Gson mGson = new GsonBuilder().setDateFormat(
								"yyyy-MM-dd HH:mm").create();
						return mGson.fromJson(object.getString("result"),
								new TypeToken<List<CollectBean>>() {
								}.getType());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<CollectBean> result) {
			// setVis hides the progress view first; the empty-list branch below may then swap the
			// list for the no-data view.
			setVis();
			System.out.println(result == null);
			if (result != null && result.size() > 0) {
				mList.addAll(result);
				// The first non-empty page creates the adapter, adding the footer before
				// setAdapter, the order ListView required for footers on older platforms.
				if (mAdapter == null) {
					mAdapter = new MyAdapter(MyCollectActivity.this);
					if (mFooterView == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						mFooterView = inflater.inflate(
								R.layout.list_item_footer, null);
					}
					// The footer is added only when the first page is full, meaning more items may
					// follow.
					if (mList.size() >= PropertyField.COMMON_SIZE) {
						mListView.addFooterView(mFooterView);
					}
					mListView.setAdapter(mAdapter);
				} else {
					if (result.size() < PropertyField.COMMON_SIZE) {
						// 没有更多数据了
						mListView.removeFooterView(mFooterView);
					} else {
						if (mListView.getFooterViewsCount() < 1) {
							// 有更多数据
							mListView.addFooterView(mFooterView);
						}
					}
					mAdapter.notifyDataSetChanged();
				}
				// A full page of COMMON_SIZE items re-enables paging, while any shorter page ends
				// it for this screen.
				if (result.size() < PropertyField.COMMON_SIZE) {
					// 没有更多数据了
					mMoreFlag = false;
				} else {
					mMoreFlag = true;
				}
			} else {
				// A null or empty result stops paging for good in this activity instance and
				// removes any footer.
				mMoreFlag = false;
				if (mFooterView != null
						&& mListView.getFooterViewsCount() > 0) {
					mListView.removeFooterView(mFooterView);
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
			// Once nothing at all is loaded, the message depends on a fresh network check made at
			// this moment.
			if (mList != null && mList.size() <= 0) {
				mListView.setVisibility(View.GONE);
				mProgress.setVisibility(View.GONE);
				mNoDataView.setVisibility(View.VISIBLE);
				if (!NetUtil.checkNetStatus(MyCollectActivity.this)) {
					((TextView) mNoDataView.findViewById(R.id.error_info_id))
							.setText(R.string.no_net_work);
				} else {
					((TextView) mNoDataView.findViewById(R.id.error_info_id))
							.setText("您还没有收藏哦~");
				}
			}
		}

	}

	private ProgressDialog mDialog;

	/**
	 * The credentials are reloaded on the main thread before the task reads them, and one dialog
	 * is created lazily and reused for later deletes.
	 */
	private void delColl(CollectBean bean) {
		mUserId = Utils.getID(MyCollectActivity.this);
		mKey = Utils.getKey(MyCollectActivity.this);
		if (mDialog == null) {
			mDialog = new ProgressDialog(this);
			mDialog.setMessage("删除中...");
			// Cancelling only hides the dialog; the delete request still runs and its result is
			// still handled.
			mDialog.setCancelable(true);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		mDialog.show();
		new DelCollTask(bean).execute();
	}

	private class DelCollTask extends AsyncTask<Void, Void, JSONObject> {
		private CollectBean bean;

		public DelCollTask(CollectBean bean) {
			this.bean = bean;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try {
				// Unlike the list request, which posts its parameters, delete sends them in the
				// query string of a GET.
				String url = "https://api.shop.example:8080/shopapi/api/CollectAction_cancelCollect?teamid="
						+ bean.getTeam_id()
						+ "&userkey="
						+ mKey
						+ "&uid="
						+ mUserId;
				object = new HttpClient().get(url).asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The dialog is dismissed before parsing, so it closes on every outcome.
			mDialog.dismiss();
			try {
				// A null result from a failed request throws here and ends in the generic failure
				// toast.
				int code = result.getInt("code");
				if (code == 1) {
					Utils.showToast(MyCollectActivity.this, "删除收藏成功");
					// bean is the instance taken from mList in getView, so remove finds that same
					// entry.
					mList.remove(bean);
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					// Lets other components listening for this action know the saved set changed.
					Intent broad = new Intent("com.solvilio.collect");
					sendBroadcast(broad);
					return;
				} else {
					String info = "";
					// Codes -10 and -11 show a re-login message; any other code besides 1 falls
					// through to the failure toast.
					if (code == -10 || code == -11) {
						info = "您的密码已经被修改,请重新登录";
					}
					if (!Utils.isEmpty(info)) {
						Utils.showToast(MyCollectActivity.this, info);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Utils.showToast(MyCollectActivity.this, "删除收藏失败");
		}
	}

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

		class ViewHolder {
			TextView price_now, price_old, name, content;
			ImageView image;
			ImageView delCollView;
			ImageView image_no_yuyue;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the holder stored in its tag, skipping the view lookups.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.my_collect_list_item,
						null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.image_no_yuyue = (ImageView) convertView
						.findViewById(R.id.image_no_yuyue);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.price_now = (TextView) convertView
						.findViewById(R.id.price_now);
				holder.price_old = (TextView) convertView
						.findViewById(R.id.price_old);
				holder.delCollView = (ImageView) convertView
						.findViewById(R.id.dellView);
				convertView.setTag(holder);
			}
			final CollectBean bean = mList.get(position);
			// The placeholder and tag are reset first, since a recycled row may still show the
			// previous item's image.
			holder.image.setImageResource(R.drawable.loading);
			holder.image.setTag(bean);
			if (!Utils.isEmpty(bean.getImage())) {
				// Adds the host prefix and swaps ".jpg" for the mobile variant, so "a/b.jpg"
				// becomes "a/b_mob_android.jpg"; names without ".jpg" are left as they are.
				String path = ("http://img.shop.example/static/" + bean.getImage()).replace(
						".jpg", "_mob_android.jpg");
				try {
					Drawable drawable = DrawableManager.getInstance()
							.fetchDrawableOnThread(path,
									new DrawableManager.ImageCallback() {

										@Override
										public void imageLoaded(
												Drawable imageDrawable,
												String imageUrl) {
											// The callback can arrive after the row has been
											// rebound to another bean; the tag check drops such
											// stale images.
											if (holder.image.getTag() != bean) {
												return;
											}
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
					// When a drawable comes back at once it is shown here; otherwise the image
					// arrives later through the callback.
					if (drawable != null) {
						Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
						bitmap = ImageOper.createBitmapThumbnail(bitmap,
								mWidth, mHeight);
						holder.image.setImageBitmap(bitmap);
					}
				} catch (Exception e) {
				}
			} else {
				holder.image.setImageResource(R.drawable.load_fail);
			}
			// A new listener on each bind makes delete target the bean this row currently shows.
			holder.delCollView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delColl(bean);
				}
			});
			// Booking "Y" hides the no-booking badge, and any other value shows it.
			if (bean.getBooking().equals("Y")) {
				holder.image_no_yuyue.setVisibility(View.GONE);
			} else {
				holder.image_no_yuyue.setVisibility(View.VISIBLE);
			}
			holder.name.setText(bean.getPartnerTitle());
			holder.content.setText(bean.getProduct());
			// The current price is shown bare, while the market price gets the currency suffix.
			holder.price_now.setText(bean.getTeam_price() + "");
			holder.price_old.setText(bean.getMarket_price() + "元");
			return convertView;
		}

	}

}
