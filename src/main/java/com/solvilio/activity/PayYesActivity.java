/*
 * Lists the signed-in user's orders, either paid ones (CODE extra 0, request type 2) or
 * refund-mode ones (any other CODE, request type 3), and loads them page by page as the list
 * scrolls. GetOrderTask posts the stored user id, key, type, offset mStartId and page size, then
 * appends each parsed page to mList, which MyAdapter renders. mMoreFlag lets only one page request
 * run at a time. A row's refund button runs TuiKuanTask, which opens TuiKuanActivity; when that
 * screen returns RESULT_OK, the list is cleared and reloaded from offset 0. A -11 response code
 * clears the stored credentials and sends the user to login.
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

public class PayYesActivity extends Activity implements OnClickListener{

	/**
	 * Request code for TuiKuanActivity; onActivityResult reloads only when a result comes back
	 * with this code.
	 */
	private static int TUI_KUAN_CODE = 400;
	private ImageView mBackView;
	private TextView mTitleView;
	private ListView mListView;
	private MyAdapter mAdapter;
	private List<OrderBean> mList;
	private View mNoDataView;
	private View mProgress;
	private String mUserId;
	private String mKey;
	private View mFooterView;
	private int mType;
	/**
	 * Offset sent to the server; set to the current list size before each further page and reset
	 * to 0 on reload.
	 */
	private int mStartId = 0;
	/**
	 * True while another page may be requested; cleared before a fetch starts and set again only
	 * when a full page comes back.
	 */
	private boolean mMoreFlag = true;
	/**
	 * Set on the background thread when the server answers -11, then checked in onPostExecute to
	 * force a new login.
	 */
	private boolean mKeyErrorFlag = false;
	
	/**
	 * Size of the loading placeholder, taken in init; downloaded images are scaled to it so rows
	 * keep the same image size.
	 */
	private int mHeight;
	private int mWidth;
	/**
	 * CODE extra from the launching intent; 0 selects paid-orders mode and any other value selects
	 * refund mode.
	 */
	private int mCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pay_yes);
		findViews();
		init();
	}

	private void init(){
		// The placeholder's intrinsic size must be read before any row binds, because getView
		// scales every image to it.
		Drawable mDrawable = this.getResources().getDrawable(R.drawable.loading);
		mWidth = mDrawable.getIntrinsicWidth();
		mHeight = mDrawable.getIntrinsicHeight();
		mCode = getIntent().getIntExtra("CODE", 0);
		if(mCode == 0){
			mType = 2;
			mTitleView.setText(R.string.has_pay);
		}else{
			mType = 3;
			mTitleView.setText(R.string.pay_drawback);
		}
		mList = new ArrayList<OrderBean>();
		// First page load; mStartId is still 0 here.
		new GetOrderTask().execute();
	}
	
	private void findViews(){
		mBackView = (ImageView)findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView)findViewById(R.id.title_view);
		// Placeholder title only; init replaces it once the mode is known.
		mTitleView.setText(R.string.has_pay);
		mListView = (ListView)findViewById(R.id.list_view);
		mProgress = findViewById(R.id.progress);
		mNoDataView = findViewById(R.id.no_data_info);
		
		
		mBackView.setOnClickListener(this);
		mListView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// load the next page once a full page is shown
				if(mList != null && mList.size() >= PropertyField.COMMON_SIZE){
					// This runs on every scroll callback, not only near the end of the list. Once
					// the list holds at least one page, the offset becomes the list size. For
					// example, with a page size of 10 and one full page loaded, the next request
					// asks for offset 10.
					mStartId = mList.size();
					// The flag is cleared before execute so that callbacks arriving before the
					// result cannot start duplicate requests.
					if(mMoreFlag){
						mMoreFlag = false;
						new GetOrderTask().execute();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_view:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == TUI_KUAN_CODE){
				// The list is emptied and the offset reset so the reload starts from the first
				// page, with the progress view shown in place of the list meanwhile.
				mList.clear();
				mStartId = 0;
				mListView.setVisibility(View.GONE);
				mProgress.setVisibility(View.VISIBLE);
				new GetOrderTask().execute();
			}
		}
	}
	
	/**
	 * Shows the list and hides the progress and empty views; onPostExecute may hide the list again
	 * when nothing was loaded.
	 */
	private void setVis(){
			mListView.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
			mNoDataView.setVisibility(View.GONE);
	}
	
	private class GetOrderTask extends AsyncTask<Void, Void, List<OrderBean>>{

		@Override
		protected List<OrderBean> doInBackground(Void... params) {
			// Stays null when offline, on an exception, or on any code other than 1; onPostExecute
			// treats null like an empty page.
			List<OrderBean> bean = null;
			if(NetUtil.checkNetStatus(PayYesActivity.this)){
				try {
					mUserId = Utils.getID(PayYesActivity.this);
					mKey = Utils.getKey(PayYesActivity.this);
					PostParameter[] para = new PostParameter[5];
					para[0] = new PostParameter("userid", mUserId);
					para[1] = new PostParameter("userkey", mKey);
					para[2] = new PostParameter("type", mType);
					para[3] = new PostParameter("offset", mStartId);
					para[4] = new PostParameter("size", PropertyField.COMMON_SIZE);
					JSONObject json = new HttpClient().post("https://api.groupbuy.example:8080/shopapi/api/OrderAction_getMyOrders", para).asJSONObject();
					// Code 1 carries the order array under "result", -11 flags a key error, and
					// other codes leave the result null.
					if(json.isNull("code") == false){
						int code = json.getInt("code");
						if(code == 1){
							// Dates in the result are parsed with the pattern yyyy-MM-dd HH:mm.
							Gson mGson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
							bean = mGson.fromJson(json.getString("result"), new TypeToken<List<OrderBean>>(){}.getType());
						}else if(code == -11){
							mKeyErrorFlag = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return bean;
		}
		
		@Override
		protected void onPostExecute(List<OrderBean> result) {
			setVis();
			if(result != null && result.size() > 0){
				mList.addAll(result);
				// The first non-empty page creates the adapter. The footer is inflated once and
				// reused, and it is added before setAdapter only if that page was full.
				if(mAdapter == null){
					mAdapter = new MyAdapter(PayYesActivity.this);
					if(mFooterView == null){
						LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						mFooterView = mInflater.inflate(R.layout.list_item_footer, null);
					}
					if(mList.size() >= PropertyField.COMMON_SIZE){
						mListView.addFooterView(mFooterView);
					}
					mListView.setAdapter(mAdapter);
				}else{
					// For later pages, a short page removes the footer and a full page adds it
					// back if it is missing.
					if(result.size() < PropertyField.COMMON_SIZE)
						mListView.removeFooterView(mFooterView);
					else if(mListView.getFooterViewsCount() < 1){
						mListView.addFooterView(mFooterView);
					}
					mAdapter.notifyDataSetChanged();
				}
				// A page shorter than COMMON_SIZE is treated as the last page, so no more fetches
				// follow.
				if(result.size() < PropertyField.COMMON_SIZE)
					mMoreFlag = false;
				else
					mMoreFlag = true;
			}else{
				// A null or empty result ends paging and drops the footer if it is attached.
				mMoreFlag = false;
				if(mFooterView != null && mListView.getFooterViewsCount() > 0)
					mListView.removeFooterView(mFooterView);
				if(mAdapter != null)
					mAdapter.notifyDataSetChanged();
			}
			// A key error takes priority over the empty-state message. The stored id and key are
			// blanked, the login flag cleared, the user info replaced by an empty UserBean, a
			// key_error broadcast sent, and the login screen opened while this one closes.
			if(mKeyErrorFlag){
				Utils.showToast(PayYesActivity.this, "密码已修改过，请重新登录");
				Utils.saveID(PayYesActivity.this, "");
				Utils.saveKey(PayYesActivity.this, "");
				Utils.saveLoginFlag(PayYesActivity.this, false);
				Utils.saveUserInfo(PayYesActivity.this, new UserBean());
				Intent keyErrorIntent = new Intent("com.solvilio.key_error");
				sendBroadcast(keyErrorIntent);
				Intent intent = new Intent(PayYesActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}else if(mList != null && mList.size() <= 0){
				mListView.setVisibility(View.GONE);
				mProgress.setVisibility(View.GONE);
				mNoDataView.setVisibility(View.VISIBLE);
				if(!NetUtil.checkNetStatus(PayYesActivity.this))
					((TextView)(mNoDataView.findViewById(R.id.error_info_id))).setText(R.string.no_net_work);
				else{
					if(mCode == 0)
						((TextView)(mNoDataView.findViewById(R.id.error_info_id))).setText("暂时没有已付款订单");
					else
						((TextView)(mNoDataView.findViewById(R.id.error_info_id))).setText("暂时没有可申请退款的订单");
				}
			}
		}
		
	}
	
	/**
	 * Asks the server whether one order can be refunded, sending only its order id, and on success
	 * opens the refund screen with the returned order.
	 */
	private class TuiKuanTask extends AsyncTask<Void, Void, JSONObject>{

		private String id;
		
		public TuiKuanTask(String id){
			this.id = id;
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			try {
				PostParameter[] para = new PostParameter[1];
				para[0] = new PostParameter("orderid", id);
				json = new HttpClient().post("https://api.groupbuy.example:8080/shopapi/api/OrderAction_canRefund", para).asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// Code 1 parses the order and starts TuiKuanActivity for a result, and -2 and -3
				// show their own toasts. Other codes show nothing, while a null result or a
				// missing code shows a generic failure toast.
				if(result != null && result.isNull("code") == false){
					int code = result.getInt("code");
					if(code == 1){
						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
						OrderBean bean = gson.fromJson(result.getString("result"), new TypeToken<OrderBean>(){}.getType());
						Intent intent = new Intent(PayYesActivity.this, TuiKuanActivity.class);
						intent.putExtra("BEAN", bean);
						startActivityForResult(intent, TUI_KUAN_CODE);
					}else if(code == -2){
						Utils.showToast(PayYesActivity.this, "订单信息不存在或已删除");
					}else if(code == -3){
						Utils.showToast(PayYesActivity.this, "无法申请退款");
					}
				}else{
					Utils.showToast(PayYesActivity.this, "申请退款失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	
	/**
	 * Renders mList straight from the activity's field, so pages appended in GetOrderTask appear
	 * after notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		
		public MyAdapter(Context context){
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);//获取视图的数据内容
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			//convertView是由getItemViewType()返回的类型相同循环使用重用
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				//加载R.layout.pay_yes_list_item.xml作为一个视图对象
				convertView = inflater.inflate(R.layout.pay_yes_list_item, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.image_no_yuyue = (ImageView) convertView.findViewById(R.id.image_no_yuyue);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.content= (TextView) convertView.findViewById(R.id.content);
				holder.totalPrice = (TextView) convertView.findViewById(R.id.total_price);
				holder.totalNumber = (TextView) convertView.findViewById(R.id.number);
				holder.couponlist = (TextView) convertView.findViewById(R.id.couponlist);
				holder.payDrawbackBut = (TextView) convertView.findViewById(R.id.pay_drawback);
				convertView.setTag(holder);
			}
			// The refund button is hidden only in paid mode; mCode does not change while the
			// activity lives.
			if(mCode == 0)
				holder.payDrawbackBut.setVisibility(View.GONE);
			final OrderBean bean = mList.get(position);
			//为加载出来的视图R.layout.pay_yes_list_item.xml对象填充数据
			holder.image.setImageResource(R.drawable.loading);
			holder.image.setTag(bean);
			if(Utils.isEmpty(bean.getImage()) == false){
				// The image path is appended to the static base and ".jpg" is replaced with
				// "_mob_android.jpg"; for example, "a/b.jpg" becomes "a/b_mob_android.jpg".
				// String.replace changes every occurrence.
				String url = "http://tuan.groupbuy.example/static/" + bean.getImage();
				url = url.replace(".jpg", "_mob_android.jpg");
				try {
					Drawable drawable = DrawableManager.getInstance().fetchDrawableOnThread(  
							url, new ImageCallback() {  
								@Override  
								public void imageLoaded(Drawable imageDrawable, String imageUrl) {  
									// Drops a late result when the recycled row now belongs to a
									// different order.
									if(holder.image.getTag() != bean){
										return;
									}
									if(imageDrawable != null){
										// The drawable is cast to BitmapDrawable and its bitmap
										// scaled to the placeholder size.
										Bitmap mBitmap = ((BitmapDrawable)imageDrawable).getBitmap();  
										mBitmap = ImageOper.createBitmapThumbnail(mBitmap, mWidth, mHeight);
										holder.image.setImageBitmap(mBitmap);
									}else{
										holder.image.setImageResource(R.drawable.load_fail);
									}
								}  
							});
					// A non-null return is shown at once, without waiting for the callback.
					if(drawable != null){
						Bitmap mBitmap = ((BitmapDrawable)drawable).getBitmap();
						mBitmap = ImageOper.createBitmapThumbnail(mBitmap, mWidth, mHeight);
						holder.image.setImageBitmap(mBitmap);
					}
				} catch (Exception e) {
					
				}
			}else{
				holder.image.setImageResource(R.drawable.load_fail);
			}
			// A booking value of "Y" hides the no-booking badge; any other value shows it.
			if(bean.getBooking().equals("Y"))
				holder.image_no_yuyue.setVisibility(View.GONE);
			else
				holder.image_no_yuyue.setVisibility(View.VISIBLE);
			holder.name.setText(bean.getProduct());
			holder.content.setText(bean.getTitle());
			
			String totalPrice = String.format(getString(R.string.total_price), bean.getOrigin());
			holder.totalPrice.setText(totalPrice);
			String number = String.format(getString(R.string.total_number), bean.getQuantity());
			holder.totalNumber.setText(number);
			String order = String.format(getString(R.string.pay_id_para), bean.getPay_id());
			// The text starts with the pay id line, followed by one line per coupon with its code
			// and expiry, separated by two spaces.
			StringBuffer sb = new StringBuffer();
			sb.append(order);
			holder.couponlist.setVisibility(View.VISIBLE);
			if(bean.getCouponlist().size()>0){
				for(CouponBean cBean : bean.getCouponlist()){
					String code = String.format(getString(R.string.ensure_code_para), cBean.getId());
					String date = String.format(getString(R.string.value_data_para), cBean.getExpire_time_str());
					sb.append("\n" + code + "  " + date);
				}
			}
			holder.couponlist.setText(sb.toString());
			// When canfund is "Y", the button starts TuiKuanTask for this order. Otherwise it
			// shows rstate and its listener is cleared, so a recycled row does not keep the
			// previous order's handler.
			if(bean.getCanfund().equals("Y")){
				holder.payDrawbackBut.setText(R.string.pay_drawback);
				holder.payDrawbackBut.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String id = bean.getId();
						new TuiKuanTask(id).execute();
						
					}
				});
			}else{
				holder.payDrawbackBut.setText(bean.getRstate()+"");
				holder.payDrawbackBut.setOnClickListener(null);
			}
			// The image and the name both open the detail screen, passing the team id as a string.
			holder.image.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
							Intent intent = new Intent(PayYesActivity.this, TuanGoDetailActivity.class);
							intent.putExtra("ID", bean.getTeam_id()+"");
							startActivity(intent);
									
				}
			});
			holder.name.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
							Intent intent = new Intent(PayYesActivity.this, TuanGoDetailActivity.class);
							intent.putExtra("ID", bean.getTeam_id()+"");
							startActivity(intent);
									
				}
			});
			return convertView;
		}
		
		// 组件的view
		class ViewHolder {
			/**
			 * Views of one row, looked up once at inflation and kept as the row's tag for reuse.
			 */
			ImageView image;
			ImageView image_no_yuyue;
			TextView name;
			TextView content;
			TextView totalPrice;
			TextView totalNumber;
			TextView couponlist;
			TextView payDrawbackBut;
			
		}
		
	}
	
}
