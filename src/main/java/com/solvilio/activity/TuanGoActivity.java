/*
 * Shows a pageable, filterable list of deal items (TeamBean) fetched from a server, with an ad
 * gallery as the list header and pull-to-refresh at both ends. onCreate wires the views, then init
 * starts the ad fetch and the area lookup in parallel. The area lookup resolves mCityId from the
 * intent coordinates and then triggers the first list load. Every later filter change (category
 * result, region popup, sort popup) clears mList, shows the progress view, sets mRefreshFlag and
 * starts a new GetTuanGoInfoTask. That task cancels the previous one through mTask and posts the
 * current filter fields as request parameters. It then either replaces mList (header refresh) or
 * appends to it (first load, filter change, footer refresh).
 */
package com.solvilio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solvilio.AdPicManager;
import com.solvilio.BitmapManager;
import com.solvilio.DrawableManager;
import com.solvilio.R;
import com.solvilio.bean.AdInfoBean;
import com.solvilio.bean.CategoryBean;
import com.solvilio.bean.TeamBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.ui.PullToRefreshView;
import com.solvilio.ui.PullToRefreshView.OnFooterRefreshListener;
import com.solvilio.ui.PullToRefreshView.OnHeaderRefreshListener;
import com.solvilio.ui.UGallery;
import com.solvilio.util.ImageOper;
import com.solvilio.util.NetUtil;
import com.solvilio.util.PropertyField;
import com.solvilio.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class TuanGoActivity extends Activity implements OnClickListener,
		OnHeaderRefreshListener, OnFooterRefreshListener {

	private PullToRefreshView mPullToRefreshView;
	private MyAdapter mAdapter;
	private ListView mListView;
	private View mProgress;
	private View mNodataView;
	private List<TeamBean> mList;
	private ImageView mMapView;
	/**
	 * Set false when a page comes back with fewer than PropertyField.COMMON_SIZE items or with
	 * nothing, and true after a full page.
	 */
	private boolean mMoreFlag = true;
	/**
	 * Written on a background thread by GetAdInfoTask; both galleries and their click listeners
	 * index into it, and it stays null if the ad request fails.
	 */
	private List<AdInfoBean> mAdList;
	/**
	 * Inflated separately and added as the list header so the ads scroll with the deals;
	 * mUGalleryView1 is the in-layout copy shown only when the list is empty.
	 */
	private UGallery mUGalleryView;
	private UGallery mUGalleryView1;
	private GalleryAdapter mGalleryAdapter;

	private ImageView mSerchView;

	private ImageView mRegionImageView;

	private LinearLayout mSelectClassView;
	private LinearLayout mSelectRegionView;
	private LinearLayout mselectSortView;

	private TextView mClassView;
	private TextView mRegionView;

	private TextView mSortView;

	private PopupWindow mPopupWindow1;
	private PopupWindow mPopupWindow2;

	/**
	 * Toggle state for the sort and region popups: a click opens the popup only when the flag is
	 * false; selection or dismissWindow2 clears it.
	 */
	private boolean mClickFlag_1 = false;
	private boolean mClickFlag_2 = false;

	private ListView mRegionListView;
	private RegionAdapter mRegionAdapter;
	private List<CategoryBean> mRegionList;

	// 筛选参数
	private String mTitle = "";
	/**
	 * Index into the sort_types string array (0 to 4), sent to the server as orderType.
	 */
	private int mOrderType = 0;
	/**
	 * Selected sub-category id as text, or "" when none; a positive value makes the list request
	 * send groupId "0".
	 */
	private String mSubId = "";
	private String mGroupId = "";
	private String mCityId = "";
	/**
	 * Group id handed to the map screen; unlike mGroupId it keeps the parent group when a
	 * sub-category is chosen.
	 */
	private String mRGroupId = "";

	private TextView mRegionTxtView;
	/**
	 * Integer coordinates from the intent, divided by 1E6 when building the area lookup, so
	 * 31230000 becomes 31.23.
	 */
	private Integer mLat, mLng;
	/**
	 * Sent as partnerId; it is not assigned anywhere in this class, so it stays 0.
	 */
	private int mParentId;

	private String mClassName;

	private static final int CLASS_CODE = 300;

	/**
	 * Intrinsic size of the loading placeholder; downloaded list images are scaled to it so rows
	 * keep a fixed thumbnail size.
	 */
	private int mWidth, mHeight;

	/**
	 * Set by filter changes so the next finished list load scrolls back to the first row once,
	 * then clears it.
	 */
	private boolean mRefreshFlag = false;

	/**
	 * True only for a header refresh: the request then asks for index 0 and the result replaces
	 * mList instead of being appended.
	 */
	private boolean mRefreshFlag1 = false;

	/**
	 * The list task currently in flight, so a newly started one can cancel it first.
	 */
	private GetTuanGoInfoTask mTask;

	/**
	 * Ads are scaled to the full screen width and to the placeholder ad drawable's height.
	 */
	private int mAdWidth, mAdHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findViews must run before init, because the tasks init starts write their results into
		// those views.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tuangou);
		findViews();
		init();
	}

	/**
	 * Measures placeholder sizes, reads the intent coordinates (0 when missing) and starts the two
	 * startup requests; the deal list itself is loaded only after the area lookup finishes.
	 */
	private void init() {
		Drawable drawable = getResources().getDrawable(R.drawable.loading);
		mWidth = drawable.getIntrinsicWidth();
		mHeight = drawable.getIntrinsicHeight();

		Drawable adDrawable = getResources().getDrawable(R.drawable.ad_image);

		mAdWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		mAdHeight = adDrawable.getIntrinsicHeight();

		mLng = getIntent().getIntExtra("LNG", 0);
		mLat = getIntent().getIntExtra("LAT", 0);

		mOrderType = 0;

		mList = new ArrayList<TeamBean>();

		new GetAdInfoTask().execute();
		new GetAreaTask().execute();
	}

	private void findViews() {
		mMapView = (ImageView) findViewById(R.id.map_view);

		mSerchView = (ImageView) findViewById(R.id.serch_but);
		mRegionTxtView = (TextView) findViewById(R.id.place);
		mRegionImageView = (ImageView) findViewById(R.id.place_sign);
		mUGalleryView1 = (UGallery) findViewById(R.id.ugallery);
		// Hidden until a load ends with an empty list, when it stands in for the header gallery
		// that disappears with the list.
		mUGalleryView1.setVisibility(View.GONE);

		mUGalleryView = (UGallery) getLayoutInflater().inflate(
				R.layout.tuangou_gallery, null);

		mSelectClassView = (LinearLayout) findViewById(R.id.select_class);
		mSelectRegionView = (LinearLayout) findViewById(R.id.select_place);
		mselectSortView = (LinearLayout) findViewById(R.id.select_sort);

		mClassView = (TextView) findViewById(R.id.class_txt);
		mRegionView = (TextView) findViewById(R.id.place_txt);
		mSortView = (TextView) findViewById(R.id.sort_txt);

		mListView = (ListView) findViewById(R.id.list_view);
		mProgress = findViewById(R.id.progress);
		mNodataView = findViewById(R.id.no_data_info);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);

		mMapView.setOnClickListener(this);
		mSerchView.setOnClickListener(this);

		mRegionImageView.setOnClickListener(this);
		mRegionTxtView.setOnClickListener(this);
		mSelectClassView.setOnClickListener(this);
		mSelectRegionView.setOnClickListener(this);
		mselectSortView.setOnClickListener(this);
		mSerchView.setOnClickListener(this);

		mUGalleryView1
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Galleries get an adapter only when mAdList is non-empty, so a click
						// position always has a matching entry.
						AdInfoBean bean = mAdList.get(position);
						if (!Utils.isEmpty(bean.getUrl())) {
							Utils.browser(TuanGoActivity.this, bean.getUrl());
						}
					}

				});

		mUGalleryView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						AdInfoBean bean = mAdList.get(position);
						if (!Utils.isEmpty(bean.getUrl())) {
							Utils.browser(TuanGoActivity.this, bean.getUrl());
						}
					}

				});

		// Added before any adapter is set (the adapter arrives in onPostExecute), as older
		// ListView versions require for header views.
		mListView.addHeaderView(mUGalleryView);

		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(TuanGoActivity.this,
								TuanGoDetailActivity.class);
						// 列表带有头部广告，位置需减一
						intent.putExtra("ID",
								"" + mList.get(position - 1).getId());
						TuanGoActivity.this.startActivity(intent);
					}
				});

		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}

	@Override
	public void onClick(View v) {
		// The sort and region headers open their popups here; the category header launches a
		// picker whose answer arrives in onActivityResult.
		switch (v.getId()) {
		case R.id.map_view:
			gotoMap();
			break;
		case R.id.serch_but:
			Intent intent = new Intent(TuanGoActivity.this, SerchActivity.class);
			intent.putExtra("CITY_ID", mCityId);
			startActivity(intent);
			break;
		case R.id.select_class:
			Intent intent1 = new Intent(this, TuanGoClassActivity.class);
			intent1.putExtra("CITY_ID", mCityId);
			startActivityForResult(intent1, CLASS_CODE);
			break;
		case R.id.select_place:
			// A second click while the flag is set only clears it; the popup itself closes through
			// an outside touch or a selection.
			if (mClickFlag_2) {
				mClickFlag_2 = false;
			} else {
				mClickFlag_2 = true;
				showPopupWindow2();
			}
			break;
		case R.id.place:
		case R.id.place_sign:
			if (mClickFlag_2) {
				mClickFlag_2 = false;
			} else {
				mClickFlag_2 = true;
				showPopupWindow2();
			}
			break;
		case R.id.select_sort:
			if (mClickFlag_1) {
				mClickFlag_1 = false;
			} else {
				mClickFlag_1 = true;
				showPopupWindow1();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each parseInt of an empty id throws, and the catch then skips the remaining extras. Example:
	 * with mRGroupId "" the map gets class_name and CITY_ID but neither group_id nor sub_id.
	 */
	private void gotoMap() {
		Intent intent = new Intent(this, TeamMapActivity.class);
		try {
			intent.putExtra("class_name", mClassName);
			intent.putExtra("CITY_ID", mCityId);
			intent.putExtra("group_id", Integer.parseInt(mRGroupId));
			intent.putExtra("sub_id", Integer.parseInt(mSubId));
		} catch (Exception e) {
		}
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// CODE 0 resets to all categories. CODE 1 with TYPE 0 selects a group; with TYPE 1 it
		// selects a sub-category and its group. Example: TYPE 1, ID 12, GROUP_ID 3 gives mSubId
		// "12" and mRGroupId "3", and the list request then sends groupId "0".
		if (resultCode == Activity.RESULT_OK) {
			int code = data.getIntExtra("CODE", -1);
			if (code == 0) {
				mGroupId = "";
				mSubId = "";
				mClassName = "全部";
				mRGroupId="";
			} else if (code == 1) {
				int type = data.getIntExtra("TYPE", -1);
				if (type == 0) {
					mGroupId = "" + data.getIntExtra("ID", 0);
					mRGroupId = mGroupId;
					mSubId = "";
				} else if (type == 1) {
					mSubId = "" + data.getIntExtra("ID", 0);
					mRGroupId = "" + data.getIntExtra("GROUP_ID", 0);
				}
				mClassName = data.getStringExtra("class_name");
			}
			mClassView.setText(mClassName);
			// Clearing first makes the next request use index 0, and its result fills the
			// now-empty list from the top.
			mList.clear();
			setGone();
			mRefreshFlag = true;
			new GetTuanGoInfoTask().execute();
		}
	}

	/**
	 * Shows the list after a load; any empty-state views are set afterwards by onPostExecute.
	 */
	private void setVis() {
		mListView.setVisibility(View.VISIBLE);
		mPullToRefreshView.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
		mNodataView.setVisibility(View.GONE);
		mUGalleryView1.setVisibility(View.GONE);
	}

	/**
	 * Swaps the list for the progress indicator while a filtered reload runs.
	 */
	private void setGone() {
		mListView.setVisibility(View.GONE);
		mPullToRefreshView.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		mNodataView.setVisibility(View.GONE);
	}

	/**
	 * Also clears the region toggle so the next header click opens the popup again.
	 */
	private void dismissWindow2() {
		if (mPopupWindow2 != null && mPopupWindow2.isShowing()) {
			mPopupWindow2.dismiss();
		}
		mClickFlag_2 = false;
	}

	private void dismissWindow1() {
		if (mPopupWindow1 != null && mPopupWindow1.isShowing()) {
			mPopupWindow1.dismiss();
		}
	}

	/**
	 * The sort popup is built once and reused; its five rows take the first five entries of
	 * sort_types, which must have at least that many.
	 */
	private void showPopupWindow1() {
		if (mPopupWindow1 == null) {
			View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.popup_serch, null);
			mSortText1View = (TextView) view.findViewById(R.id.sort1_text_view);
			mSortText2View = (TextView) view.findViewById(R.id.sort2_text_view);
			mSortText3View = (TextView) view.findViewById(R.id.sort3_text_view);
			mSortText4View = (TextView) view.findViewById(R.id.sort4_text_view);
			mSortText5View = (TextView) view.findViewById(R.id.sort5_text_view);

			final String[] sortStrs = getResources().getStringArray(
					R.array.sort_types);
			
			mSortText1View.setText(sortStrs[0]);
			mSortText2View.setText(sortStrs[1]);
			mSortText3View.setText(sortStrs[2]);
			mSortText4View.setText(sortStrs[3]);
			mSortText5View.setText(sortStrs[4]);
			

			mPopupWindow1 = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// Each row sets its own order type and reloads only when the order actually changes;
			// picking the current sort just closes the popup.
			mSortText1View.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mSortView.setText(sortStrs[0]);
					mPopupWindow1.dismiss();
					mClickFlag_1 = false;
					if (mOrderType != 0) {
						mList.clear();
						mOrderType = 0;
						setGone();
						mRefreshFlag = true;
						new GetTuanGoInfoTask().execute();
					}
				}
			});
			mSortText2View.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mSortView.setText(sortStrs[1]);
					mPopupWindow1.dismiss();
					mClickFlag_1 = false;
					if (mOrderType != 1) {
						mList.clear();
						mOrderType = 1;
						setGone();
						mRefreshFlag = true;
						new GetTuanGoInfoTask().execute();
					}
				}
			});
			mSortText3View.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mSortView.setText(sortStrs[2]);
					mPopupWindow1.dismiss();
					mClickFlag_1 = false;
					if (mOrderType != 2) {
						mList.clear();
						mOrderType = 2;
						setGone();
						mRefreshFlag = true;
						new GetTuanGoInfoTask().execute();
					}
				}
			});
			mSortText4View.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mSortView.setText(sortStrs[3]);
					mPopupWindow1.dismiss();
					mClickFlag_1 = false;
					if (mOrderType != 3) {
						mList.clear();
						mOrderType = 3;
						setGone();
						mRefreshFlag = true;
						new GetTuanGoInfoTask().execute();
					}
				}
			});
			mSortText5View.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mSortView.setText(sortStrs[4]);
					mPopupWindow1.dismiss();
					mClickFlag_1 = false;
					if (mOrderType != 4) {
						mList.clear();
						mOrderType = 4;
						setGone();
						mRefreshFlag = true;
						new GetTuanGoInfoTask().execute();
					}
				}
			});
		}
		// With a background set, touches outside the popup window dismiss it.
		mPopupWindow1.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow1.setOutsideTouchable(true);
		mPopupWindow1.showAsDropDown(mselectSortView);
	}

	/**
	 * The region popup window is created once, but its list is fetched again on each opening until
	 * a fetch has succeeded and built mRegionAdapter.
	 */
	private void showPopupWindow2() {
		if (mPopupWindow2 == null) {
			View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.popup_place, null);
			mRegionListView = (ListView) view.findViewById(R.id.list_place_view);

			mPopupWindow2 = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// 区域列表未取到时，每次打开都重新获取
		if (mRegionAdapter == null) {
			// Runs asynchronously; its onPostExecute attaches the adapter to mRegionListView,
			// which already sits inside the popup being shown.
			new GetRegionListTask().execute();
		}
		mPopupWindow2.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow2.setOutsideTouchable(true);
		mPopupWindow2.showAsDropDown(mSelectRegionView);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mRefreshFlag1 = false;
				mPullToRefreshView.onFooterRefreshComplete();
				new GetTuanGoInfoTask().execute();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mRefreshFlag1 = true;
				new GetTuanGoInfoTask().execute();
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	/**
	 * Binds mList rows, reusing recycled row views through a ViewHolder kept in the view tag.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private BitmapManager manager;

		class ViewHolder {
			public ImageView image;
			public ImageView imageNew;
			public TextView name;
			public TextView content;
			public TextView price_now;
			public TextView price_old;
			public TextView personNum;
			ImageView image_no_yuyue;
			View fanliParentView;
			TextView fanliView;
		}

		public MyAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			manager = BitmapManager.getInstance();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.index_list_item, null);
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
				holder.imageNew = (ImageView) convertView
						.findViewById(R.id.newTgView);
				holder.personNum = (TextView) convertView
						.findViewById(R.id.person_num);
				holder.fanliParentView = convertView
						.findViewById(R.id.fanli_parent_view);
				holder.fanliView = (TextView) convertView
						.findViewById(R.id.fanli_view);

				convertView.setTag(holder);
			}

			// The bitmap cache is emptied completely whenever it holds more than 30 entries, so
			// memory stays bounded at the cost of reloading.
			if (manager.count() > 30) {
				manager.clear();
			}

			final TeamBean bean = mList.get(position);

			holder.image.setImageResource(R.drawable.loading);
			if (!Utils.isEmpty(bean.getImage())) {
				// Every ".jpg" in the stored image name is replaced by the mobile variant, e.g.
				// "a/b.jpg" becomes "a/b_mob_android.jpg", and the result is appended to the
				// static base address.
				final String path = "http://deals.example/static/"
						+ bean.getImage().replace(".jpg", "_mob_android.jpg");
				// On a cache miss the image is fetched on another thread. The callback scales it
				// to the placeholder size, caches it under the same path and calls
				// notifyDataSetChanged, so the rebind hits the cache.
				if (manager.containt(path)) {
					holder.image.setImageBitmap(manager.getBitmap(path));
				} else {
					try {
						Drawable cacheImage = DrawableManager.getInstance()
								.fetchDrawableOnThread(path,
										new DrawableManager.ImageCallback() {

											@Override
											public void imageLoaded(
													Drawable imageDrawable,
													String imageUrl) {
												if (imageDrawable != null) {
													Bitmap bitmap = ((BitmapDrawable) imageDrawable)
															.getBitmap();
													bitmap = ImageOper
															.createBitmapThumbnail(
																	bitmap,
																	mWidth,
																	mHeight);
													holder.image
															.setImageBitmap(bitmap);
													manager.add(path, bitmap);
													mAdapter.notifyDataSetChanged();
												} else {
													holder.image
															.setImageResource(R.drawable.load_fail);
												}
											}
										});

						// A drawable returned directly by the fetch is scaled and shown at once,
						// without waiting for the callback.
						if (cacheImage != null) {
							Bitmap bitmap = ((BitmapDrawable) cacheImage)
									.getBitmap();
							bitmap = ImageOper.createBitmapThumbnail(bitmap,
									mWidth, mHeight);
							holder.image.setImageBitmap(bitmap);
						}
					} catch (Exception e) {

					}

				}

			} else {
				holder.image.setImageResource(R.drawable.load_fail);
			}
			// Rows whose booking flag is "Y" hide the no-booking badge; any other value shows it.
			if (bean.getBooking().equals("Y")) {
				holder.image_no_yuyue.setVisibility(View.GONE);
			} else {
				holder.image_no_yuyue.setVisibility(View.VISIBLE);
			}
			// A null or zero isNew value hides the new-item marker.
			if (bean.getIsNew() != null && bean.getIsNew() != 0) {
				holder.imageNew.setVisibility(View.VISIBLE);
			} else {
				holder.imageNew.setVisibility(View.GONE);
			}
			holder.name.setText(bean.getPartnerTitle());
			holder.content.setText(bean.getProduct());
			holder.price_now.setText("" + bean.getTeam_price());
			holder.price_old.setText(bean.getMarket_price() + "元");
			String personNum = String.format(
					getString(R.string.buy_person_number), bean.getNow_number());
			holder.personNum.setText(personNum);

			// Credit arrives as text. A positive number shows the rebate box, e.g. "5" shows 5,
			// while "0", negative or unparsable values hide it.
			try {
				int credit = Integer.parseInt(bean.getCredit());
				if (credit > 0) {
					holder.fanliParentView.setVisibility(View.VISIBLE);
					holder.fanliView.setText(credit + "");
				} else {
					holder.fanliParentView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				holder.fanliParentView.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * Serves ad images to both galleries; getItem and getItemId return placeholders because the
	 * click listeners read mAdList directly.
	 */
	private class GalleryAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public GalleryAdapter() {
			mInflater = TuanGoActivity.this.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mAdList.size();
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
			ImageView view;
			if (convertView != null) {
				view = (ImageView) convertView;
			} else {
				view = (ImageView) mInflater.inflate(
						R.layout.index_gallery_item, null);
				convertView = view;
			}

			AdInfoBean bean = mAdList.get(position);

			String path = bean.getImage();

			// Until the ad image arrives, the bundled ad drawable is scaled and shown; the
			// callback later swaps in the real image and refreshes the adapter.
			Drawable cacheImage = AdPicManager.getInstance()
					.fetchDrawableOnThread(path,
							new AdPicManager.ImageCallback() {

								@Override
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									if (imageDrawable != null) {
										Bitmap bitmap = ((BitmapDrawable) imageDrawable)
												.getBitmap();
										bitmap = ImageOper
												.createBitmapThumbnail(bitmap,
														mAdWidth, mAdHeight);
										view.setImageBitmap(bitmap);
										mGalleryAdapter.notifyDataSetChanged();
									}
								}
							});

			if (cacheImage != null) {
				Bitmap bitmap = ((BitmapDrawable) cacheImage).getBitmap();
				bitmap = ImageOper.createBitmapThumbnail(bitmap, mAdWidth,
						mAdHeight);
				view.setImageBitmap(bitmap);
			} else {
				Drawable drawable = getResources().getDrawable(
						R.drawable.ad_image);
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				bitmap = ImageOper.createBitmapThumbnail(bitmap, mAdWidth,
						mAdHeight);
				view.setImageBitmap(bitmap);
			}
			return convertView;
		}
	}

	/**
	 * Assigned when the sort popup is first built in showPopupWindow1.
	 */
	private TextView mSortText1View;
	private TextView mSortText2View;
	private TextView mSortText3View;
	private TextView mSortText4View;
	private TextView mSortText5View;

	/**
	 * Loads one page of deals for the current filter fields and merges it into mList on the UI
	 * thread.
	 */
	private class GetTuanGoInfoTask extends
			AsyncTask<Void, Void, List<TeamBean>> {
		@Override
		protected void onPreExecute() {
			// 取消之前未完成的任务，以免其结果加入新的列表
			Utils.cancelTaskInterrupt(mTask);
			mTask = this;
		}

		@Override
		protected List<TeamBean> doInBackground(Void... params) {
			// Without a network connection it returns null, which onPostExecute turns into the
			// no-network empty state.
			if (NetUtil.checkNetStatus(TuanGoActivity.this)) {

				try {
					// A positive sub-category overrides the group with "0"; an empty or
					// non-numeric mSubId makes parseInt throw, which leaves mGroupId unchanged.
					if (Integer.parseInt(mSubId) > 0) {
						mGroupId = "0";
					}
				} catch (Exception e) {
				}

				final String url = "http://api.example:8080/shopapi/api/TeamAction_getTeamInfoList";
				try {
					HttpClient client = new HttpClient();
					// The index is the paging offset: with 20 items loaded a footer refresh sends
					// 20, while a header refresh or a cleared list sends 0.
					PostParameter[] p = {
							new PostParameter("index",
									(!mRefreshFlag1 && mList != null ? mList
											.size() : 0)),
							new PostParameter("size", PropertyField.COMMON_SIZE),
							new PostParameter("title", mTitle),
							new PostParameter("orderType", mOrderType),
							new PostParameter("subId", mSubId),
							new PostParameter("lat", mLat.intValue()),
							new PostParameter("lng", mLng.intValue()),
							new PostParameter("groupId", mGroupId),
							new PostParameter("cityId", mCityId),
							new PostParameter("partnerId", mParentId) };
					JSONObject object = client.post(url, p).asJSONObject();
					// Only a response whose code is 1 is parsed; a missing code, any other code or
					// any exception yields null.
					if (!object.isNull("code")) {
						int code = object.getInt("code");
						if (code == 1) {
							Gson mGson = new GsonBuilder().setDateFormat(
									"yyyy-MM-dd HH:mm").create();
							return mGson.fromJson(
									object.getString("result"),
									new TypeToken<List<TeamBean>>() {
									}.getType());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<TeamBean> result) {

			setVis();
			if (result != null && result.size() > 0) {
				// A header refresh replaces the list with the new page and resets its flag; every
				// other load appends.
				if (mRefreshFlag1) {
					mRefreshFlag1 = false;
					mList = result;
				} else {
					mList.addAll(result);
				}
				if (mAdapter == null) {
					mAdapter = new MyAdapter(TuanGoActivity.this);
					mListView.setAdapter(mAdapter);
				} else {
					mAdapter.notifyDataSetChanged();
				}
				if (result.size() < PropertyField.COMMON_SIZE) {
					mMoreFlag = false;
				} else {
					mMoreFlag = true;
				}
			} else {
				// A null or empty result stops further paging but still refreshes any adapter, so
				// a cleared list redraws as empty.
				mMoreFlag = false;
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}

			// When nothing is loaded, the list area gives way to the no-data view and the
			// standalone gallery, with a message that depends on current connectivity.
			if (mList != null && mList.size() <= 0) {
				mUGalleryView1.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				mPullToRefreshView.setVisibility(View.GONE);
				mProgress.setVisibility(View.GONE);
				mNodataView.setVisibility(View.VISIBLE);
				if (!NetUtil.checkNetStatus(TuanGoActivity.this)) {
					((TextView) mNodataView.findViewById(R.id.error_info_id))
							.setText(R.string.no_net_work);
				} else {
					((TextView) mNodataView.findViewById(R.id.error_info_id))
							.setText(R.string.not_data);
				}
			}

			// Scrolls to the top only for loads started by a filter change.
			if (mRefreshFlag) {
				mListView.setSelection(0);
				mRefreshFlag = false;
			}
		}
	}

	/**
	 * Resolves the city id and display name from the intent coordinates; a city id of "0" is
	 * stored as "", meaning no city filter.
	 */
	private class GetAreaTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String name = null;
			try {
				final String url = "http://deals.example/appapi/city.php?location="
						+ mLat / 1E6 + "," + mLng / 1E6;
				JSONObject object = new HttpClient().get(url).asJSONObject();
				String cityid = object.getString("cityid");
				if ("0".equals(cityid)) {
					mCityId = "";
				} else {
					mCityId = cityid;
				}
				name = object.getString("name");
			} catch (Exception e) {
				e.printStackTrace();
			}

			return name;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!Utils.isEmpty(result)) {
				mRegionView.setText(result);
				mRegionTxtView.setText(result);
			}
			// The first list load starts here even when the lookup failed, in which case it uses
			// the default empty city id.
			new GetTuanGoInfoTask().execute();
		}
	}

	/**
	 * Fetches the region list for the region popup; any failure or non-1 code returns null and
	 * leaves the adapter unset.
	 */
	private class GetRegionListTask extends
			AsyncTask<Void, Void, List<CategoryBean>> {
		@Override
		protected List<CategoryBean> doInBackground(Void... params) {
			try {
				final String url = "http://api.example:8080/shopapi/api/CategoryAction_getRegion";
				JSONObject object = new HttpClient().get(url).asJSONObject();
				if (!object.isNull("code")) {
					int code = object.getInt("code");
					if (code == 1) {
						Gson gson = new GsonBuilder().setDateFormat(
								"yyyy-MM-dd HH:mm").create();
						return gson.fromJson(object.getString("result"),
								new TypeToken<List<CategoryBean>>() {
								}.getType());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<CategoryBean> result) {
			if (result != null && result.size() > 0) {
				mRegionList = result;
				// A name-only entry is put first so the popup always offers a whole-city choice
				// above the fetched regions.
				CategoryBean bean = new CategoryBean();
				bean.setName("全城");
				mRegionList.add(0, bean);
				mRegionAdapter = new RegionAdapter(TuanGoActivity.this);
				mRegionListView.setAdapter(mRegionAdapter);
			}
		}
	}

	/**
	 * Lists regions in the popup; each row's click handler applies the chosen region as the city
	 * filter.
	 */
	private class RegionAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		class ViewHolder {
			public TextView text;
		}

		public RegionAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mRegionList.size();
		}

		@Override
		public Object getItem(int position) {
			return mRegionList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.popup_list_item, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			}
			final CategoryBean bean = mRegionList.get(position);
			holder.text.setText(bean.getName());
			holder.text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selecting the region already in use only closes the popup; a different one
					// updates both labels and reloads from index 0.
					if (!TextUtils.equals(mCityId, bean.getId())) {
						mRegionView.setText(bean.getName());
						mRegionTxtView.setText(bean.getName());
						mCityId = bean.getId();
						setGone();
						mList.clear();
						mRefreshFlag = true;
						new GetTuanGoInfoTask().execute();
					}
					dismissWindow2();
				}
			});
			return convertView;
		}
	}

	/**
	 * Fetches ad entries once at startup; mAdList is assigned on the background thread and read in
	 * onPostExecute.
	 */
	private class GetAdInfoTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				HttpClient client = new HttpClient();
				JSONObject object = client.get(
						"http://deals.example/appapi/ad.php?type=3")
						.asJSONObject();
				if (!object.isNull("code")) {
					if (object.getInt("code") == 1) {
						Gson gson = new GsonBuilder().setDateFormat(
								"yyyy-MM-dd HH:mm").create();
						mAdList = gson.fromJson(object.getString("result"),
										new TypeToken<List<AdInfoBean>>() {
										}.getType());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The galleries get an adapter only when ads exist, and both share the same adapter
			// instance.
			if (mAdList != null && mAdList.size() > 0) {
				mGalleryAdapter = new GalleryAdapter();
				mUGalleryView.setAdapter(mGalleryAdapter);
				mUGalleryView1.setAdapter(mGalleryAdapter);
			}
		}
	}
}
