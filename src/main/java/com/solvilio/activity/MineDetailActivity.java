/*
 * Shows the signed-in user's account screen with name, balance and bound phone. onCreate reads the
 * stored user id and key, shows a spinner and starts GetUserInfoTask, while every onResume starts
 * GetUserMoneyTask. Both tasks post the id and key on a background thread and update views in
 * onPostExecute. A successful info fetch is cached through Utils.saveUserInfo and drawn by
 * setViews. Edit screens are opened for a result, and onActivityResult reloads the cached user
 * before refreshing the matching views. A key-error receiver lives from onCreate to onDestroy, and
 * the exit dialog wipes the stored login.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solvilio.R;
import com.solvilio.bean.UserBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.service.KeyErrorReceiver;
import com.solvilio.util.Utils;

/**
 * 我的账户
 */
public class MineDetailActivity extends Activity implements View.OnClickListener {
	//编辑请求码
	private static final int EDIT_NAME_CODE = 400;
	/**
	 * Request codes given to startActivityForResult; onActivityResult switches on them to decide
	 * which views to refresh.
	 */
	private static final int EDIT_PHONE_CODE = 402;
	private static final int EDIT_ADDRESS_CODE = 403;
	
	private ImageView mBackView;
	private TextView mTitleView;
	private TextView mUserNameView;
	private TextView mUserMoneyView;
	
	// 右边箭头
	private LinearLayout mEditNameView;
	private LinearLayout mEditPasswView;
	private LinearLayout mEditPhoneView;
	private LinearLayout mEditAddressView;
	
	private TextView mUserName1View;
	private TextView mPhoneView;
	private TextView mExitView;
	/**
	 * Opens the same phone-binding screen as mEditPhoneView, and is still clickable after
	 * setPhoneView disables that row.
	 */
	private View modifyMobileBut;
	//用户id
	private String mUserId;
	
	//用户key
	private String mKey;
	
	// 加载框
	private ProgressDialog mProgress;
	
	//注册key验证错误广播
	private KeyErrorReceiver mKeyReceiver;
	
	//用户信息
	private UserBean mUserBean;
	
	/**
	 * Set only when the name editor returns RESULT_OK; only the back_view click reports it to the
	 * caller.
	 */
	private boolean mNameChange = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_detail);
		
		// Built before init because init shows it; GetUserInfoTask.onPostExecute dismisses it, and
		// being cancelable lets the user close it early.
		mProgress = new ProgressDialog(this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setMessage("加载中...");
		mProgress.setCancelable(true);
		
		// findViews runs first so every view field is set before init starts a task whose result
		// is drawn into them.
		findViews();
		init();
		register();
	}
	
	private void init() {
		mUserId = Utils.getID(this);
		mKey = Utils.getKey(this);
		
		new GetUserInfoTask().execute();
		mProgress.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// onResume also runs right after onCreate, so the balance is fetched on first display and
		// again on each return from an edit screen.
		new GetUserMoneyTask().execute();
	}
	
	private void setViews() {
		if(mUserBean != null) {
			mUserNameView.setText(mUserBean.getUsername());
			mUserName1View.setText(mUserBean.getUsername());
			// The number is shown only when enable equals "Y", ignoring case, and mobile is
			// non-empty; otherwise the not-bound text is used.
			if(mUserBean.getEnable().equalsIgnoreCase("Y") && !Utils.isEmpty(mUserBean.getMobile())) {
				setPhoneView(mUserBean.getMobile());
			}else {
				mPhoneView.setText(R.string.no_bind);
			}
		}
	}
	
	private void setPhoneView(String number) {
		String phoneNum = null;
		try{
			// Keeps the first three and the last four of eleven characters, e.g. "13812345678"
			// becomes "138****5678". A number shorter than 11 characters throws, and phoneNum
			// stays null when passed to the format.
			phoneNum = number.substring(0, 3) + "****" + number.substring(7, 11);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		phoneNum = String.format(getString(R.string.has_bind_phone), phoneNum);
		mPhoneView.setText(phoneNum);
		
		// Disables the row once a number is shown, so a bound phone can only be changed through
		// modifyMobileBut.
		mEditPhoneView.setEnabled(false);
	}
	
	private void findViews() {
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText("我的账户");
		
		mUserNameView = (TextView) findViewById(R.id.user_name);
		mUserMoneyView = (TextView) findViewById(R.id.user_money);
		
		mEditNameView = (LinearLayout) findViewById(R.id.edit_name);
		mEditPasswView = (LinearLayout) findViewById(R.id.edit_passw);
		mEditPhoneView = (LinearLayout) findViewById(R.id.edit_phone);
		mEditAddressView = (LinearLayout) findViewById(R.id.edit_address);
		
		mUserName1View = (TextView) findViewById(R.id.user_name1);
		mPhoneView = (TextView) findViewById(R.id.phone_number);
		
		mExitView = (TextView) findViewById(R.id.exit_but);
		modifyMobileBut = findViewById(R.id.modify_mobile_but);
		modifyMobileBut.setOnClickListener(this);
		mBackView.setOnClickListener(this);
		mEditNameView.setOnClickListener(this);
		mEditPasswView.setOnClickListener(this);
		mEditPhoneView.setOnClickListener(this);
		mEditAddressView.setOnClickListener(this);
		mExitView.setOnClickListener(this);
	}
	
	/**
	 * 注册广播
	 */
	private void register(){
		// The receiver is given this activity and listens for the "com.solvilio.key_error" action.
		mKeyReceiver = new KeyErrorReceiver(this);
		IntentFilter keyFilter = new IntentFilter("com.solvilio.key_error");
		registerReceiver(mKeyReceiver, keyFilter);
	}
	
	/**
	 * 解除广播
	 */
	private void unRegister(){
		if(null != mKeyReceiver){
			// Pairs with the registerReceiver call in register so the receiver does not outlive
			// the activity.
			unregisterReceiver(mKeyReceiver);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unRegister();
	}
	/**
	 * 收到广播后处理
	 */
	public void keyErrorBack(){
		// Closes the screen without setting a result.
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			// An empty Intent with RESULT_OK tells the caller the name changed; without a change
			// the caller gets no result.
			if(mNameChange) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
			}
			finish();
			break;
		case R.id.edit_name: {
			Intent intent = new Intent(this, EditNameActivity.class);
			startActivityForResult(intent, EDIT_NAME_CODE);
			break;
		}
		case R.id.edit_passw: {
			Intent intent = new Intent(this, EditPasswActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.edit_phone:{
			Intent intent = new Intent(this, BindPhoneActivity.class);
			// Both phone entries send the same extra and request code, so onActivityResult treats
			// them alike.
			intent.putExtra("CODE", 1);
			startActivityForResult(intent, EDIT_PHONE_CODE);
			break;
		}
		case R.id.modify_mobile_but:{
			Intent intent = new Intent(this, BindPhoneActivity.class);
			intent.putExtra("CODE", 1);
			startActivityForResult(intent, EDIT_PHONE_CODE);
			break;
		}
		case R.id.edit_address:{
			Intent intent = new Intent(this, AddressManageActivity.class);
			// Passes the current bean, which is still null if the info fetch has not finished or
			// failed.
			intent.putExtra("USER_BEAN", mUserBean);
			startActivityForResult(intent, EDIT_ADDRESS_CODE);
			break;
		}
		case R.id.exit_but:
			showExitDialog();
			break;
		default:
			break;
		}
	}
	
	private void showExitDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("温馨提示~")
			.setMessage("是否确定退出登录")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//保存登录flag
					Utils.saveLoginFlag(MineDetailActivity.this, false);
					//保存userid
					Utils.saveID(MineDetailActivity.this, "");
					//保存userkey
					Utils.saveKey(MineDetailActivity.this, "");
					//清空用户信息
					UserBean bean = new UserBean();
					// A blank UserBean overwrites the cached user info after the login flag, id
					// and key are cleared.
					Utils.saveUserInfo(MineDetailActivity.this, bean);
					
					// RESULT_OK lets the starting screen know the user logged out.
					setResult(RESULT_OK);
					finish();
				}
				}
			)
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}
			).create();
		
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-OK result returns early and leaves mUserBean unchanged; an OK result reloads it
		// from the cache written by Utils.saveUserInfo.
		if(resultCode == RESULT_OK) {
			mUserBean = Utils.getUserInfo(this);
		}else {
			return;
		}
		
		switch (requestCode) {
		case EDIT_NAME_CODE:
			mUserNameView.setText(mUserBean.getUsername());
			mUserName1View.setText(mUserBean.getUsername());
			mNameChange = true;
			break;
		case EDIT_PHONE_CODE:
			setPhoneView(mUserBean.getMobile());
			break;
		case EDIT_ADDRESS_CODE:
			// The address case replaces the reloaded bean with the one returned in the Intent, so
			// data must be non-null here.
			mUserBean = (UserBean) data.getSerializableExtra("USER_BEAN");
			break;
		}
	}
	
	/**
	 * 异步获取用户信息
	 *
	 */
	private class GetUserInfoTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Any exception during the post leaves object null, and onPostExecute then shows
			// nothing.
			JSONObject object = null;

			try {
				PostParameter[] para = new PostParameter[] { 
					new PostParameter("userid", mUserId),
					new PostParameter("userkey", mKey),
				};

				HttpClient http = new HttpClient();
				String url = "https://api.shop.example:8080/shopapi/api/UserAction_getMyAccount";
				object = http.post(url, para).asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Dismissed before any checks so the spinner closes even when the request failed.
			mProgress.dismiss();
			if (null != result) {
				try {
					// A missing code shows nothing; 1 parses the user, -1 and any other value only
					// show a toast.
					if (!result.isNull("code")) {// 判断字段是否存在
						int code = result.getInt("code");
						if(code == 1) {
							// The date format lets Gson read the bean's date fields as "yyyy-MM-dd
							// HH:mm" text.
							Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
							mUserBean = gson.fromJson(result.getString("result"), new TypeToken<UserBean>(){}.getType());
							if(mUserBean != null) {
								Utils.saveUserInfo(MineDetailActivity.this, mUserBean);
								setViews();
							}
						}else if(code == -1) {
							Utils.showToast(MineDetailActivity.this, "用户id不能为0");
						}else {
							Utils.showToast(MineDetailActivity.this, "用户信息不存在");
						}
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 获取用户余额
	 *
	 */
	private class GetUserMoneyTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			
			JSONObject object = null;

			try {
				PostParameter[] para = new PostParameter[] { 
					new PostParameter("userid", mUserId),
					new PostParameter("userkey", mKey),
				};

				HttpClient http = new HttpClient();
				String url = "https://api.shop.example:8080/shopapi/api/UserAction_getMyMoney";
				object = http.post(url, para).asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// No spinner is shown for this task; on failure or a code other than 1 the balance
			// keeps its previous text.
			if (null != result) {
				System.out.println(result.toString());
				try {
					if (!result.isNull("code")) {// 判断字段是否存在
						int code = result.getInt("code");
						if(code == 1) {
							// The "result" field is read as a double and formatted into the
							// my_money_para string.
							double money = result.getDouble("result");
							String text = String.format(getString(R.string.my_money_para), money);
							mUserMoneyView.setText(text);
						}
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}	
}
