/*
 * Lists the signed-in user's coupons page by page, optionally filtered by an "ISUSED" intent extra
 * of "N" or "Y" that also picks the title. GetTicketsTask posts the stored user id and key with an
 * offset and page size, parses the "result" array with Gson and appends it to mList, which
 * MyAdapter renders. Scrolling to the bottom sets mStartId to the current count and starts the
 * next task, guarded by mMoreFlag. A footer row stays while full pages come back, and a response
 * code of -11 clears the stored login and opens LoginActivity.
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
import com.solvilio.bean.CouponBean;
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

public class MyTicketActivity1 extends Activity implements View.OnClickListener {
	private ImageView mBackView;
	private TextView mTitleView;
	
	/**
	 * Filter sent as the "isused" parameter only when it is "N" or "Y" (any case); any other
	 * value, including null, requests all coupons.
	 */
	private String mIsUsed;
	
	private ListView mListView;
	private List<CouponBean> mList;
	private MyAdapter mAdapter;
	
	private View mProgress;
	private View mNoDataView;
	
	/**
	 * Cleared before each scroll-triggered request and set again only when a full page arrives, so
	 * at most one extra request is started per page and none after a short or failed page.
	 */
	private boolean mMoreFlag = true;
	/**
	 * Offset of the next page, equal to the number of coupons already loaded; it stays 0 for the
	 * first request.
	 */
	private int mStartId;
	
	private View mFooterView;
	
	/**
	 * Intrinsic size of the loading drawable, used as the target size for every downloaded
	 * thumbnail so loaded images match the placeholder.
	 */
	private int mWidth;
	private int mHeight;
	
	private String mUserId;
    private String mKey;
    /**
     * Set by the background task on code -11 and never cleared here, so once set the activity
     * always takes the logout path.
     */
    private boolean mKeyErrorFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_ticket);
		try {
			mIsUsed = getIntent().getStringExtra("ISUSED");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Must run after the extra is read, because findViews picks the title from mIsUsed.
		findViews();
		
		init();
	}
	
	private void init() {
		mList = new ArrayList<CouponBean>();
		
		Drawable drawable = getResources().getDrawable(
				R.drawable.loading);
		mWidth = drawable.getIntrinsicWidth();
		mHeight = drawable.getIntrinsicHeight();
		
		new GetTicketsTask().execute();
	}
	
	private void findViews() {
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		if ("N".equalsIgnoreCase(mIsUsed)) {
			mTitleView.setText("未消费");
		} else if ("Y".equalsIgnoreCase(mIsUsed)) {
			mTitleView.setText("已消费");
		} else {
			mTitleView.setText(R.string.my_ticket);
		}
		mListView = (ListView) findViewById(R.id.list_view);
		mProgress = findViewById(R.id.progress);
		mNoDataView = findViewById(R.id.no_data_info);
		
		mBackView.setOnClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
        	
        });
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Only asks for more once the last row is visible and at least one full page is
                // loaded; with fewer than COMMON_SIZE items there is nothing further to fetch.
                if ((firstVisibleItem + visibleItemCount >= totalItemCount) && mList != null && mList.size() >= PropertyField.COMMON_SIZE) {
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
			finish();
			break;
		}
	}
	
	private void setVis() {
		mListView.setVisibility(View.VISIBLE);
	    mProgress.setVisibility(View.GONE);
	    mNoDataView.setVisibility(View.GONE);
	}
	
	private class GetTicketsTask extends AsyncTask<Void, Void, List<CouponBean>> {
		@Override
        protected List<CouponBean> doInBackground(Void... params) {
			List<CouponBean> list = null;
            // No network gives a null result, which onPostExecute handles like an empty page and
            // which shows the no-network message if nothing is loaded yet.
            if (!NetUtil.checkNetStatus(MyTicketActivity1.this)) {
                return null;
            }
            JSONObject object;
            try {
            	mUserId = Utils.getID(MyTicketActivity1.this);
                mKey = Utils.getKey(MyTicketActivity1.this);
                System.out.println("?uid=" + mUserId + "&userkey=***" + "&offset=" + mStartId + "&size=20");
                PostParameter[] para;
                if ("N".equalsIgnoreCase(mIsUsed) || "Y".equalsIgnoreCase(mIsUsed)) {
                	para = new PostParameter[] {new PostParameter("uid", mUserId), 
			    			new PostParameter("userkey", mKey), new PostParameter("offset", mStartId), 
			    			new PostParameter("size", PropertyField.COMMON_SIZE), new PostParameter("isused", mIsUsed)};
                } else {
                	para = new PostParameter[] {new PostParameter("uid", mUserId), 
	    			new PostParameter("userkey", mKey), new PostParameter("offset", mStartId), 
	    			new PostParameter("size", PropertyField.COMMON_SIZE)};
                }
            	object = new HttpClient().post("https://api.tuangou.example:8080/shopapi/api/CouponAction_getMyCouponion", para).asJSONObject();
            	// A missing code leaves list null; code 1 yields the parsed page and -11 flags a
            	// stale key, while other codes return null.
            	if (!object.isNull("code")) {
                    int code = object.getInt("code");
                    if (code == 1) {
                    	Gson mGson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
                        list = mGson.fromJson(object.getString("result"),
                                new TypeToken<List<CouponBean>>(){}.getType());
                    } if (code == -11) {
                    	mKeyErrorFlag = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<CouponBean> result) {
        	setVis();
            // A non-empty page is appended; the adapter and footer are created on the first one,
            // later pages only refresh.
            if (result != null && result.size() > 0) {
            	mList.addAll(result);
            	if (mAdapter == null) {
            		mAdapter = new MyAdapter(MyTicketActivity1.this);
            		
            		if (mFooterView == null) {
            			LayoutInflater inflater = 
            					(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
            			mFooterView = inflater.inflate(R.layout.list_item_footer, null);  
            		}
            		
            		// The footer is added only when the first page was full, since a short first
            		// page means no more pages exist.
            		if (mList.size() >= PropertyField.COMMON_SIZE) {
            			mListView.addFooterView(mFooterView);
            		}
            		
            		mListView.setAdapter(mAdapter);
            	} else {
            		// Example with COMMON_SIZE of 20: a second page of 7 removes the footer and
            		// clears mMoreFlag, leaving 27 rows; a page of 20 keeps or re-adds the footer.
            		if (result.size() < PropertyField.COMMON_SIZE) {
                		mListView.removeFooterView(mFooterView);
                	} else if (mListView.getFooterViewsCount() < 1) {
                		mListView.addFooterView(mFooterView);
                	}
            		
	                mAdapter.notifyDataSetChanged();
            	}
                if (result.size() < PropertyField.COMMON_SIZE) {
                	mMoreFlag = false;
                } else {
                	mMoreFlag = true;
                }
            } else {
            	// Empty or failed page: stop paging, drop the footer and refresh any existing
            	// adapter.
            	mMoreFlag = false;
            	
            	if (mFooterView != null &&
            			mListView.getFooterViewsCount() > 0) {
            		mListView.removeFooterView(mFooterView);
            	}
            	
            	if (mAdapter != null) {
                	mAdapter.notifyDataSetChanged();
                }
            }
            
            // A stale key wipes the saved id, key, login flag and user info, broadcasts the
            // key-error action, opens the login screen and closes this one.
            if (mKeyErrorFlag) {
	            Utils.showToast(MyTicketActivity1.this, "密码已修改过，请重新登录");
	            Utils.saveID(MyTicketActivity1.this, "");
	            Utils.saveKey(MyTicketActivity1.this, "");
	            Utils.saveLoginFlag(MyTicketActivity1.this, false);
	            Utils.saveUserInfo(MyTicketActivity1.this, new UserBean());
	            
	            Intent keyErrorIntent = new Intent("com.solvilio.key_error");
                sendBroadcast(keyErrorIntent);
	            
	        	Intent intent = new Intent(MyTicketActivity1.this, LoginActivity.class);
	        	startActivity(intent);
	    finish();
            } else if (mList != null && mList.size() <= 0) {
            	mListView.setVisibility(View.GONE);
        	    mProgress.setVisibility(View.GONE);
        	    mNoDataView.setVisibility(View.VISIBLE);
        	    
        	    if (!NetUtil.checkNetStatus(MyTicketActivity1.this)) {
        	    	((TextView)(mNoDataView.findViewById(R.id.error_info_id)))
        	    	.setText(R.string.no_net_work);
        	    } else {
        	    	((TextView)(mNoDataView.findViewById(R.id.error_info_id)))
        	    	.setText("暂时还没有信息哦~");
        	    }
            }
        }
	}
	
	/**
	 * Renders mList rows directly, so every change to mList must be followed by
	 * notifyDataSetChanged, as onPostExecute does.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in the tag and skip the findViewById
			// lookups.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.my_ticket_list_item1,
						null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.image_no_yuyue = (ImageView) convertView.findViewById(R.id.image_no_yuyue);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.totalPrice = (TextView) convertView
						.findViewById(R.id.total_price);
				holder.code = (TextView) convertView.findViewById(R.id.code);
				holder.date = (TextView) convertView.findViewById(R.id.value_date);
				
				convertView.setTag(holder);
			}
			
			final CouponBean bean = mList.get(position);
			holder.image.setImageResource(R.drawable.loading);
			// Tagging the image with its bean lets the async callback detect that a recycled row
			// now shows another coupon.
			holder.image.setTag(bean);
			
			if (!Utils.isEmpty(bean.getImage())) {
				String path = "http://tuan.tuangou.example/static/" + bean.getImage();
	            // Example: an image path ending "a/b.jpg" becomes "a/b_mob_android.jpg"; a path
	            // without ".jpg" is left unchanged.
	            path = path.replace(".jpg", "_mob_android.jpg");
	            try {
		            Drawable drawable = DrawableManager.getInstance().fetchDrawableOnThread(path, 
		            		new DrawableManager.ImageCallback() {
		            	@Override
		            	public void imageLoaded(Drawable imageDrawable, String imageUrl) {
		            		// Ignores a late image if this row has since been rebound to a
		            		// different bean.
		            		if (holder.image.getTag() != bean) {
		            			return;
		            		}
		            		if (imageDrawable != null) {
				    			Bitmap bitmap = ((BitmapDrawable)imageDrawable).getBitmap();
								bitmap = ImageOper.createBitmapThumbnail(bitmap, mWidth, mHeight);
								holder.image.setImageBitmap(bitmap);
		            		} else {
		            			holder.image.setImageResource(R.drawable.load_fail);
		            		}
		            	}});
		            // A non-null return is shown at once; otherwise the row keeps the loading
		            // image until the callback runs.
		            if (drawable != null) {
		            	Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
						bitmap = ImageOper.createBitmapThumbnail(bitmap, mWidth, mHeight);
						holder.image.setImageBitmap(bitmap);
		            }
	            } catch (Exception e) {
	            	holder.image.setImageResource(R.drawable.load_fail);
	            }
			} else {
				holder.image.setImageResource(R.drawable.load_fail);
			}
			
			// The second image is hidden only when booking is exactly "Y".
			if (bean.getBooking().equals("Y")) {
				holder.image_no_yuyue.setVisibility(View.GONE);
			} else {
				holder.image_no_yuyue.setVisibility(View.VISIBLE);
			}
			
			// Both the image and the product name open the detail screen with the team id as a
			// string extra "ID".
			holder.image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyTicketActivity1.this, TuanGoDetailActivity.class);
			        intent.putExtra("ID", bean.getTeam_id()+"");
			        startActivity(intent);
				}
			});
			
			holder.name.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyTicketActivity1.this, TuanGoDetailActivity.class);
			        intent.putExtra("ID", bean.getTeam_id()+"");
			        startActivity(intent);
				}
			});
			holder.name.setText(bean.getProduct());
			holder.content.setText(bean.getTitle());
			// The total_price string resource is a format pattern filled with the bean's team
			// price.
			String totalPrice =  String.format(getString(R.string.total_price), bean.getTeam_price());
			holder.totalPrice.setText(totalPrice);
			holder.code.setText(bean.getId());
			holder.date.setText(bean.getExpire_time_str());
			return convertView;
		}
		
		class ViewHolder {
			ImageView image;
			ImageView image_no_yuyue;
			TextView name;
			TextView content;
			TextView totalPrice;
			TextView code;
			TextView date;
		}
	}
}
