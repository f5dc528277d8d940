/*
 * Builds the order-submission screen for a group-buy deal passed in through the launching intent.
 * onCreate seeds a delivery-time list from a string array and wires the views. init then starts a
 * background fetch of the user's account to prefill the delivery fields, while setVis reads the
 * deal's delivery setting and express map to pick a purchase mode (mType) and decide which panels
 * show. The quantity buttons recompute the total and the shipping-fee labels. Submit validates the
 * input for the mode and runs SubmitOrderTask, whose response either opens the payment screen or
 * shows a toast for the error code.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solvilio.R;
import com.solvilio.bean.OrderBean;
import com.solvilio.bean.TeamBean;
import com.solvilio.bean.UserBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.util.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 提交订单
 */
@SuppressWarnings("unused")
public class OrderActivity extends Activity implements View.OnClickListener {
	/**返回*/
	private ImageView mBackView;
	private TextView mTitleView;
	/**单价*/
	private TextView mPriceUnitView;
	/**总价*/
	private TextView mPriceTotalView;
	
	/**数量*/
	private TextView mNumber;
	/**加号*/
	private ImageView mAddView;
	/**减号*/
	private ImageView mSubView;
	/**提交订单*/
	private TextView mSubmitView;
	/**套餐名称*/
	private TextView mMealName;
	/**手机号码parent*/
	private View mPhoneParentView;
	/**手机号码*/
	private EditText mMobileNumberView;
	/**自取parent*/
	private View mZitiParentView;
	/**自取 选择*/
	private ImageView mSelectZitiView;
	/**自取 价格*/
	private TextView mPriceZitiView;
	/**送货上门parent*/
	private View mShsmParentView;
	/**送货上门 选择*/
	private ImageView mSelectShsmView;
	/**收货人*/
	private EditText mNameView;
	/**地址*/
	private EditText mAddressView;
	/**邮编*/
	private EditText mZipCodeView;
	/**手机号码*/
	private EditText mPhoneNumberView;
	/**快递价格*/
	private TextView mPriceKuaidiView;
	/**送货时间list*/
	private ListView mListView;
	/**附言*/
	private EditText mFuyanView;
	
	/**
	 * Kept so onDestroy can cancel the account fetch if it is still running.
	 */
	private GetUserInfoTask mTask;
	/**套餐 信息bean*/
	private TeamBean mTeamBean;
	
	/**
	 * 购买方式
	 * type = 1 ---> 只有手机号码
	 * type = 2 ---> 自取、送货上门皆有
	 * type = 3 ---> 只有自取
	 * type = 4 ---> 只有送货上门
	 * type = -1 --> 错误,啥类型都没有
	 * 
	 */
	private Integer mType = -1;
	/**
	 * 送货方式
	 * type = 1 ---> 送货上门
	 * type = 2 ---> 上门自取
	 * 
	 */
	private Integer mShTypeVal;
	/**
	 * 自取 价格
	 */
	private Double mZitiPrice;
	/**
	 * 自取 id
	 */
	private Integer mZitiidVal;
	/**
	 * 送货上门 价格
	 */
	private Double mShsmPrice;
	/**
	 * 送货上门 id
	 */
	private Integer mKuaidiIdVal;
	/**
	 * Read from Utils by the account task and again on every submit. SubmitOrderTask parses it as
	 * an int, so a non-numeric id stops the request from being built and the task returns null.
	 */
	private String mUserId;
	/**
	 * Session key sent as "userkey" with both the account request and the order request.
	 */
	private String mKey;
	
	/**
	 * Created on the first submit and reused after that. It is dismissed when an order response
	 * arrives, and again in onDestroy.
	 */
	private ProgressDialog mDialog;
	
	/**送货时间list*/
	private List<Bean> mShsjList;
	/**送货时间 适配器*/
	private BaseAdapter mAdapter;
	/**选择 送货时间type*/
	private String mShsjStr;
	
	/**用户填写的真实信息*/
	private UserBean mUserBean;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);
		
		// The deal must be read before init, because setVis and the price setup dereference it. If
		// the extra is absent, setVis catches the resulting exception and mType stays -1, so init
		// closes the screen.
		mTeamBean = (TeamBean) getIntent().getSerializableExtra("team_info");
		
		//初始化送货时间
		{
			// One Bean per entry of shsj_arr, with only the first checked, so a delivery time is
			// selected even if the user never taps the list.
			mShsjList = new ArrayList<OrderActivity.Bean>();
			String[] shsjArr = getResources().getStringArray(R.array.shsj_arr);
			int index = 0;
			for(String content: shsjArr){
				Bean bean = new Bean();
				bean.content = content;
				if(index == 0) bean.checkFlg = true;
				else bean.checkFlg = false;
				index++;
				mShsjList.add(bean);
			}
			// Home delivery is the default choice. It matters only in mode 2, when neither
			// selector is tapped before submitting.
			mShTypeVal = 1;
		}
		
		// findViews must run before init, because init and setVis write into the views it looks
		// up.
		findViews();
		init();
		mAdapter = new MyAdapter(this);
		mListView.setAdapter(mAdapter);
	}
	
	private void init(){
		// The fetch starts before the mode check, so it may still be running when a mode of -1
		// finishes the screen; onDestroy cancels it.
		mTask = new GetUserInfoTask();
		mTask.execute();
		
		//如果type为-1,提示错误
		setVis();
		if(mType == -1){
			Utils.showToast(this, "订单信息有误!");
			finish();
		}else{
			// The screen starts at quantity 1, so the total equals the unit price.
			mMealName.setText(Utils.getStr(mTeamBean.getProduct()));
			mPriceUnitView.setText(""+mTeamBean.getTeam_price()+"元");
			mNumber.setText("1");
			mPriceTotalView.setText(""+mTeamBean.getTeam_price()+"元");
			// Coupon mode only prefills the bound mobile. Every other mode fills in the
			// shipping-fee labels through set.
			if(mType == 1)
				mMobileNumberView.setText(mTeamBean.getBindMobile());
			else set();
		}
	}
	
	//设置 自取的 价格
	private void setZitiPrice(){
		// Farefree rule: -1 means no fee, 0 means always charge, and a positive N waives the fee
		// once the quantity reaches N. With farefree 3 and a pickup price of 5.0, quantity 2 shows
		// 5.0 and quantity 3 shows 0.0.
		if(mTeamBean.getFarefree() == -1){
			//运费 没有
			mPriceZitiView.setText("0.0");
		}else if(mTeamBean.getFarefree() == 0){
			//一直收取运费
			mPriceZitiView.setText(""+mZitiPrice);
		}else{
			//数量 >= 免运费数量  0元
			Integer number = Integer.parseInt(mNumber.getText().toString());
			if(number >= mTeamBean.getFarefree()){
				mPriceZitiView.setText("0.0");
			}else{
				mPriceZitiView.setText(""+mZitiPrice);
			}
		}
	}
	
	/**
	 * Same farefree rule as setZitiPrice, applied to the home-delivery fee label.
	 */
	private void setShsmPrice(){
		if(mTeamBean.getFarefree() == -1){
			//运费 没有
			mPriceKuaidiView.setText("0.0");
		}else if(mTeamBean.getFarefree() == 0){
			//一直收取运费
			mPriceKuaidiView.setText(""+mShsmPrice);
		}else{
			//数量 >= 免运费数量  0元
			Integer number = Integer.parseInt(mNumber.getText().toString());
			if(number >= mTeamBean.getFarefree()){
				mPriceKuaidiView.setText("0.0");
			}else{
				mPriceKuaidiView.setText(""+mShsmPrice);
			}
		}
	}
	
	
	private void setVis(){
		try{
			String delivery = mTeamBean.getDelivery();
			// Coupon deals need only a mobile number, so both shipping panels are hidden, d_view
			// is shown and the mode becomes 1.
			if("coupon".equalsIgnoreCase(delivery)){
				//手机 --- 凭券消费
				mShsmParentView.setVisibility(View.GONE);
				mZitiParentView.setVisibility(View.GONE);
				findViewById(R.id.d_view).setVisibility(View.VISIBLE);
				mType = 1;
			}else{
				mPhoneParentView.setVisibility(View.GONE);
				// Each express_list value is read as a map whose name, price and id are strings.
				// The name tells self-pickup apart from any other shipping method.
				Map express_list = mTeamBean.getExpress_list();
				if(express_list != null){
					// With exactly one entry, a self-pickup name gives mode 3 with pickup
					// preselected. Any other name gives mode 4 with the pickup panel hidden.
					if(express_list.size() == 1){
						Iterator keyset = express_list.keySet().iterator();
						while(keyset.hasNext()){
							Map objmap = (Map) express_list.get(keyset.next());
							
							if(objmap.containsKey("name")){
								String name = (String) objmap.get("name");
								if("上门自取".equals(name)){
									//只有上门自取
									mSelectZitiView.setBackgroundResource(R.drawable.select_yes);
									mSelectShsmView.setBackgroundResource(R.drawable.select_no);
									mShsmParentView.setVisibility(View.GONE);
									
									String price = (String) objmap.get("price");
									// A missing or unparseable price becomes 0.0, and the id falls
									// back to 0 the same way, so a bad entry still yields a usable
									// mode.
									try{
										mZitiPrice = Double.parseDouble(price);
									}catch(Exception e){
										mZitiPrice = 0.0;
									}
									String id = (String) objmap.get("id");
									try{
										mZitiidVal = Integer.parseInt(id);
									}catch(Exception e){
										mZitiidVal = 0;
									}

									mType = 3;
								}else{
									//只有快递送货
									mZitiParentView.setVisibility(View.GONE);
									
									String price = (String) objmap.get("price");
									try{
										mShsmPrice = Double.parseDouble(price);
									}catch(Exception e){
										mShsmPrice = 0.0;
									}
									String id = (String) objmap.get("id");
									try{
										mKuaidiIdVal = Integer.parseInt(id);
									}catch(Exception e){
										mKuaidiIdVal = 0;
									}
									findViewById(R.id.d_view).setVisibility(View.GONE);
									mType = 4;
								}
							}
						}
					}else{
						//有两个 上门自取 和 快递送货
						mType = 2;
						findViewById(R.id.d_view).setVisibility(View.GONE);
						Iterator keyset = express_list.keySet().iterator();
						while(keyset.hasNext()){
							Map objmap = (Map) express_list.get(keyset.next());
							// Entries without a name are skipped. Each non-pickup entry overwrites
							// the delivery price and id, so with several such entries the last one
							// iterated wins.
							if(objmap.containsKey("name")){
								String name = (String) objmap.get("name");
								if("上门自取".equals(name)){
									String price = (String) objmap.get("price");
									try{
										mZitiPrice = Double.parseDouble(price);
									}catch(Exception e){
										mZitiPrice = 0.0;
									}
									String id = (String) objmap.get("id");
									try{
										mZitiidVal = Integer.parseInt(id);
									}catch(Exception e){
										mZitiidVal = 0;
									}
								}else{
									//快递送货
									String price = (String) objmap.get("price");
									try{
										mShsmPrice = Double.parseDouble(price);
									}catch(Exception e){
										mShsmPrice = 0.0;
									}
									String id = (String) objmap.get("id");
									try{
										mKuaidiIdVal = Integer.parseInt(id);
									}catch(Exception e){
										mKuaidiIdVal = 0;
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			// A failure before any mode assignment leaves mType at -1, which makes init finish the
			// screen.
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the fetch keeps its onPostExecute from filling fields after the screen is
		// gone. Dismissing the dialog avoids leaving its window attached to a finished activity.
		if(mTask != null){
			Utils.cancelTaskInterrupt(mTask);
			mTask = null;
		}
		if(mDialog != null){
			mDialog.dismiss();
		}
		super.onDestroy();
	}

	private void findViews(){
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText(R.string.submit_orders);
		
		mPriceUnitView = (TextView) findViewById(R.id.price_unit);
		mPriceTotalView = (TextView) findViewById(R.id.price_total);
		
		mNumber = (TextView) findViewById(R.id.number);
		mAddView = (ImageView) findViewById(R.id.add_but);
		mSubView = (ImageView) findViewById(R.id.sub_but);
		mSubmitView = (TextView) findViewById(R.id.submit_order_but);
		
		mMealName = (TextView) findViewById(R.id.set_meal_name);
		mPhoneParentView = findViewById(R.id.phoneParentView);
		// The phone, pickup and delivery widgets are looked up inside their parent panels, so
		// setVis can hide a whole option with one visibility change. The remark field and the time
		// list also belong to the delivery panel.
		mMobileNumberView = (EditText) mPhoneParentView.findViewById(R.id.mobile_number);
		
		mZitiParentView = findViewById(R.id.zitiParentView);
		mSelectZitiView = (ImageView) mZitiParentView.findViewById(R.id.select_ziti);
		mSelectZitiView.setVisibility(View.VISIBLE);
		mPriceZitiView = (TextView) mZitiParentView.findViewById(R.id.price_ziti);
		
		mShsmParentView = findViewById(R.id.shsmParentView);
		mSelectShsmView = (ImageView) mShsmParentView.findViewById(R.id.select_shsm);
		mSelectShsmView.setVisibility(View.VISIBLE);
		mNameView = (EditText) mShsmParentView.findViewById(R.id.name);
		mAddressView = (EditText) mShsmParentView.findViewById(R.id.address);
		mZipCodeView = (EditText) mShsmParentView.findViewById(R.id.code);
		mPhoneNumberView = (EditText) mShsmParentView.findViewById(R.id.phone_number);
		mPriceKuaidiView = (TextView) mShsmParentView.findViewById(R.id.price_kuaidi);
		mListView = (ListView) mShsmParentView.findViewById(R.id.list_view);
		mFuyanView = (EditText) mShsmParentView.findViewById(R.id.order_fuyan);
		
		mBackView.setOnClickListener(this);
		mAddView.setOnClickListener(this);
		mSubView.setOnClickListener(this);
		mSelectShsmView.setOnClickListener(this);
		mSelectZitiView.setOnClickListener(this);
		mSubmitView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// The two selector taps only swap drawables and set mShTypeVal (1 delivery, 2 pickup).
		// That value is read only when mType is 2.
		switch(v.getId()){
			case R.id.back_view:
				finish();
				break;
			case R.id.submit_order_but:
				submitOrderOper();
				break;
			case R.id.sub_but:
				subOper();
				break;
			case R.id.add_but:
				addOper();
				break;
			case R.id.select_shsm:
				mSelectZitiView.setBackgroundResource(R.drawable.select_no);
				mSelectShsmView.setBackgroundResource(R.drawable.select_yes);
				mShTypeVal = 1;
				break;
			case R.id.select_ziti:
				mSelectZitiView.setBackgroundResource(R.drawable.select_yes);
				mSelectShsmView.setBackgroundResource(R.drawable.select_no);
				mShTypeVal = 2;
				break;
		}
	}
	
	/**提交订单*/
	private void submitOrderOper(){
		// Credentials are read again on each submit, replacing whatever the account task stored.
		mUserId = Utils.getID(this);
		mKey = Utils.getKey(this);
		
		try{
			// Quantity must be at least permin_number and, when per_number is positive, at most
			// per_number. With 2 and 5, quantities 1 and 6 are rejected and 3 passes. A parse
			// failure in these checks is ignored and the submit goes ahead.
			if(Integer.parseInt(mNumber.getText().toString()) < mTeamBean.getPermin_number()){
				Utils.showToast(this, "未达到最低购买数"+mTeamBean.getPermin_number());
				return;
			}
			if(mTeamBean.getPer_number() > 0){
				if(Integer.parseInt(mNumber.getText().toString()) > mTeamBean.getPer_number()){
					Utils.showToast(this, "超过最大购买数"+mTeamBean.getPer_number());
					return;
				}
			}
		}catch(Exception e){
		}
		
		if(mDialog == null){
			mDialog = new ProgressDialog(this);
			mDialog.setMessage("订单提交中...");
			mDialog.setCancelable(true);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		// Mode 1 needs a mobile and sends task type 1. Mode 2 follows mShTypeVal. Mode 3 sends
		// type 3. Anything else goes through delivery validation. Task types differ from
		// mShTypeVal: delivery is task type 2 and pickup is type 3.
		if(mType == 1){
			String mobileNumber = mMobileNumberView.getText().toString();
			if(Utils.isEmpty(mobileNumber)){
				Utils.showToast(this, "请输入您的手机号码!");
				return;
			}else{
				mDialog.show();
				new SubmitOrderTask(1).execute();
			}
		}else if(mType == 2){
			if(mShTypeVal == 1){
				shsmOper();
			}else{
				//上门自取
				mDialog.show();
				new SubmitOrderTask(3).execute();
			}
		}else if(mType == 3){
			//上门自取
			mDialog.show();
			new SubmitOrderTask(3).execute();
		}else{
			shsmOper();
		}
	}
	
	/**送货上门*/
	private void shsmOper(){
		// Name, address and mobile are required before the delivery order is sent; the zip code
		// may be left empty.
		String shname = mNameView.getText().toString();
		String shaddress = mAddressView.getText().toString();
		String shzipcode = mZipCodeView.getText().toString();
		String shmobile = mPhoneNumberView.getText().toString();
		if(Utils.isEmpty(shname)){
			Utils.showToast(this, "请填写您的真实姓名!");
			return;
		}
		if(Utils.isEmpty(shaddress)){
			Utils.showToast(this, "请填写您的送货地址!");
			return;
		}
		if(Utils.isEmpty(shmobile)){
			Utils.showToast(this, "请填写您的手机号码!");
			return;
		}
		mDialog.show();
		new SubmitOrderTask(2).execute();
	}
	
	private void subOper(){
		Integer number = Integer.parseInt(mNumber.getText().toString());
		--number;
		// The quantity never goes below 1. At 1 a tap does nothing, and at 2 it drops to 1 and the
		// total and fee labels are updated.
		if(number > 0){
			setPrice(number);
			mNumber.setText(""+number);
			set();
		}
	}
	
	/**设置价格*/
	private void setPrice(Integer number){
		// Building both BigDecimals from strings keeps the multiply exact before converting to
		// float for display. A price of 9.9 times 3 gives 29.7 and shows "29.7元".
		BigDecimal b = new BigDecimal(""+mTeamBean.getTeam_price());
		float price = b.multiply(new BigDecimal(""+number)).floatValue();
		mPriceTotalView.setText("" + price + "元");
	}
	
	private void addOper(){
		// There is no upper bound here; per_number is enforced only at submit.
		Integer number = Integer.parseInt(mNumber.getText().toString());
		++number;
		mNumber.setText(""+number);
		setPrice(number);
		set();
	}
	
	private void set(){
		// Modes 1 and -1 have no fee labels to update.
		if(mType == 2){
			setZitiPrice();
			setShsmPrice();
		}else if(mType == 3){
			setZitiPrice();
		}else if(mType == 4){
			setShsmPrice();
		}
	}
	
	/**
	 * 设置 listview 的 高度
	 * ScrollView中嵌套GridView及ListView
	 */
	public void setListViewHeightBasedOnChildren(ListView listview) {
        // 获取ListView对应的Adapter
        BaseAdapter listAdapter = (BaseAdapter) listview.getAdapter();
        if (listAdapter == null) {
            return;
        }

        // Sums every row's measured height (measure(0,0) means unconstrained), then adds the
        // dividers and 20 pixels. Three 40-pixel rows with a 1-pixel divider give 120 + 2 + 20 =
        // 142.
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listview);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listview.getLayoutParams();
        params.height = totalHeight
                + (listview.getDividerHeight() * (listview.getCount() - 1))+20;//listview.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listview.setLayoutParams(params);
	}
	
	/**
	 * Posts userid and userkey to the account endpoint. When the response code is 1, the "result"
	 * object is parsed into a UserBean and used to prefill the delivery name, address, zip code
	 * and mobile.
	 */
	private class GetUserInfoTask extends AsyncTask<Void, Void, JSONObject>{
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			try{
				mUserId = Utils.getID(OrderActivity.this);
				mKey = Utils.getKey(OrderActivity.this);
				PostParameter [] p=new PostParameter [] {
						new PostParameter("userid", mUserId),
						new PostParameter("userkey", mKey),
				};
				HttpClient client=new HttpClient();
				json=client.post("https://api.groupbuy.example:8080/groupbuyapi/api/UserAction_getMyAccount", p).asJSONObject();
			}catch(Exception e){
				e.printStackTrace();
			}
			// Any network or parse failure yields null, and onPostExecute then leaves the fields
			// as they are.
			return json;
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			try{
				if(result != null && !result.isNull("code")){
					if(result.getInt("code") == 1){
						Gson gson=new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
						mUserBean = gson.fromJson(result.getString("result"), new TypeToken<UserBean>(){}.getType());
						if(mUserBean != null){
							mNameView.setText(Utils.getStr(mUserBean.getRealname()));
							mAddressView.setText(Utils.getStr(mUserBean.getAddress()));
							mZipCodeView.setText(Utils.getStr(mUserBean.getZipcode()));
							mPhoneNumberView.setText(Utils.getStr(mUserBean.getMobile()));
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the order on a background thread. The shared parameters are built first, then replaced
	 * by an array chosen by type: 1 coupon, 2 home delivery, 3 self-pickup.
	 */
	private class SubmitOrderTask extends AsyncTask<Void, Void, JSONObject>{
		//type = 1  ---> 电子券
		//type = 2  ---> 送货上门
		//type = 3  ---> 上门自取
		private Integer type;
		public SubmitOrderTask(Integer type){
			this.type = type;
		}
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			try{
				PostParameter p1,p2,p3,p4,p5,p6;
				// The placeholder express_id of 0 in p6 survives only in the coupon array. The
				// other types swap in their own express_id.
				PostParameter [] p=new PostParameter [] {
						p1 = new PostParameter("userid", Integer.parseInt(mUserId)),
						p2 = new PostParameter("userkey", mKey),
						p3 = new PostParameter("teamid", mTeamBean.getId()),
						p4 = new PostParameter("buyCount", Integer.parseInt(mNumber.getText().toString())),
						p5 = new PostParameter("referer", "android"),
						p6 = new PostParameter("express_id", 0),//快递id
				};
				
				if(type == 1){
					PostParameter p7 = new PostParameter("mobile", mMobileNumberView.getText().toString());
					p=new PostParameter [] {p1,p2,p3,p4,p5,p6,p7,};
				}else if(type == 3){
					PostParameter p7 = new PostParameter("remark", mFuyanView.getText().toString());
					// The pickup id read in setVis replaces p6, and the remark is read from the
					// delivery panel's field.
					PostParameter p8 = new PostParameter("express_id", mZitiidVal);//上门自取id
					p=new PostParameter [] {p1,p2,p3,p4,p5,p8,p7,};
				}else{
					//shouhuoren:收货人
					//zipcode:邮编
					//shaddress:送货地址
					//mobile:手机号码
					//express_xx:送货时间信息
					//remark:附言
					PostParameter p6_1 = new PostParameter("express_id", mKuaidiIdVal);//快递id
					PostParameter p7 = new PostParameter("shouhuoren", mNameView.getText().toString());
					PostParameter p8 = new PostParameter("zipcode", mZipCodeView.getText().toString());
					PostParameter p9 = new PostParameter("shaddress", mAddressView.getText().toString());
					PostParameter p10 = new PostParameter("mobile", mPhoneNumberView.getText().toString());
					PostParameter p11 = new PostParameter("express_xx", mShsjStr);//送货时间
					PostParameter p12 = new PostParameter("remark", mFuyanView.getText().toString());//附言
					// express_xx carries mShsjStr, the text of the checked delivery-time row as
					// last set by the adapter.
					p=new PostParameter [] {p1,p2,p3,p4,p5,p6_1,p12,p7,p8,p9,p10,p11};
				}
				
				HttpClient client=new HttpClient();
				json=client.post("https://api.groupbuy.example:8080/groupbuyapi/api/OrderAction_submitOrder", p).asJSONObject();
			}catch(Exception e){
				e.printStackTrace();
			}
			return json;
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			// The dialog is closed before the result is read, so every outcome below, success or
			// failure, starts with it already dismissed.
			mDialog.dismiss();
			if(result != null){
				try {
					int code = result.getInt("code");
					// Each known negative code maps to its own toast. Code -13 appends the
					// server's msg when present. Unknown codes, a null result and parse errors all
					// show the generic failure toast.
					if(code == -3){
						//-3未发现团购项目
						Utils.showToast(OrderActivity.this, "团购项目不存在或已删除");
					}else if(code == -4){
						//-4用户没有绑定手机
						Utils.showToast(OrderActivity.this, "您还未绑定手机号,不能够购买,请在我的里边绑定手机后再购买!");
					}else if(code == -5){
						//-5当前用户已购买过此团购
						Utils.showToast(OrderActivity.this, "该团购一个用户只允许购买一次，您已成功购买过");
					}else if(code == -6){
						//-6您没有数量可以购买
						Utils.showToast(OrderActivity.this, "您购买本单产品的数量已经达到上限");
					}else if(code == -7){
						//-7快递类型无法识别
						Utils.showToast(OrderActivity.this, "无法识别的快递类型");
					}else if(code == -8){
						//-8抽奖活动不支持
						Utils.showToast(OrderActivity.this, " 抽奖活动暂不支持");
					}else if(code == -11){
						//密码已经被修改,请重新登录后再购买!
						Utils.showToast(OrderActivity.this, "您的密码已经被修改,请重新登录后再购买!");
					}else if(code == -12){
						//您购买本单产品的数量已经超出限额
						Utils.showToast(OrderActivity.this, "您本次购买本单产品数量已超出限额");
					}else if(code == -13){
						//最低购买数量
						try{
							String msg = result.getString("msg");
							if(!Utils.isEmpty(msg))
								Utils.showToast(OrderActivity.this, "没有达到最低购买数量"+msg);
							else Utils.showToast(OrderActivity.this, "没有达到最低购买数量");
						}catch(Exception e){
							Utils.showToast(OrderActivity.this, "没有达到最低购买数量");
						}
					}else if(code == -15){
						//-15未开始
						Utils.showToast(OrderActivity.this, " 团购尚未开始");
					}else if(code == -16){
						//-16已过期
						Utils.showToast(OrderActivity.this, "团购已过期 / 已关闭");
					}else if(code == -17){
						//-17已经卖光了
						Utils.showToast(OrderActivity.this, "已经卖光了");
					}else if(code == 1){
						// On success the order total and the user's balance are copied into the
						// parsed OrderBean along with the product name. The bean is handed to
						// OrdersPayActivity, and this screen finishes so Back does not return to
						// it.
						JSONObject value = result.getJSONObject("result");
						//订单总金额
						float orderZongJia = (float) value.getDouble("orderZongJia");
						//用户余额
						float usermoney = (float) value.getDouble("usermoney");
						
						Gson gson=new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
						OrderBean bean = gson.fromJson(value.getString("orderinfo"), new TypeToken<OrderBean>(){}.getType());
						if(bean != null){
							bean.setOrderZongJia(orderZongJia);
							bean.setUsermoney(usermoney);
							bean.setProduct(mTeamBean.getProduct());
							
							Intent intent = new Intent(OrderActivity.this, OrdersPayActivity.class);
							intent.putExtra("order_info", bean);
							startActivity(intent);
							finish();
						}else{
							Utils.showToast(OrderActivity.this, "提交订单失败");
						}
					}else{
						Utils.showToast(OrderActivity.this, "提交订单失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.showToast(OrderActivity.this, "提交订单失败");
				}
			}else{
				Utils.showToast(OrderActivity.this, "提交订单失败");
			}
		}
	}
	
	/**
	 * One delivery-time option: its display text and whether it is the current choice. After any
	 * tap exactly one is checked.
	 */
	class Bean{
		String content;
		Boolean checkFlg;
	}
	
	/**
	 * Draws mShsjList rows by index; getItem is not used to fetch data and returns null.
	 */
	private class MyAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		public MyAdapter(Context context){
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return mShsjList.size();
		}
		@Override
		public Object getItem(int idx) {
			return null;
		}
		@Override
		public long getItemId(int idx) {
			return idx;
		}
		@Override
		public View getView(int idx, View view, ViewGroup group) {
			ViewHolder holder = null;
			final Bean bean;
			// A recycled row already carries its ViewHolder in its tag, so only new rows are
			// inflated and looked up.
			if(view != null){
				holder = (ViewHolder) view.getTag();
			}else{
				view = inflater.inflate(R.layout.shsj_item, null);
				holder = new ViewHolder();
				holder.picView = (ImageView) view.findViewById(R.id.shsjPicView);
				holder.textView = (TextView) view.findViewById(R.id.shsjTextView);
				
				view.setTag(holder);
			}
			// mShsjStr is set as a side effect of drawing the checked row, so it follows a
			// selection only once the list has redrawn.
			bean = mShsjList.get(idx);
			if(bean.checkFlg){
				holder.picView.setBackgroundResource(R.drawable.shsj_check);
				mShsjStr = bean.content;
			}else{
				holder.picView.setBackgroundResource(R.drawable.shsj_no_check);
			}
			
			holder.textView.setText(bean.content);
			// The listener captures this row's Bean. It clears every flag, checks this one and
			// calls notifyDataSetChanged, whose redraw updates the icons and mShsjStr.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for(Bean b : mShsjList){
						b.checkFlg = false;
					}
					bean.checkFlg = true;
					mAdapter.notifyDataSetChanged();
				}
			});
			return view;
		}
		class ViewHolder{
			ImageView picView;
			TextView textView;
		}
	}
	
}
