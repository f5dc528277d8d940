/*
 * Binds a mobile number to the logged-in account in two steps. GetCodeTask asks an SMS endpoint to
 * send a verification code, then BindTask posts the number, the typed code and the stored user id
 * and key. mHasGetCode gates the second step, so binding is refused until a code request has
 * succeeded. On success the locally saved user info gets the new number and RESULT_OK is returned;
 * code -11 clears the stored login and opens LoginActivity. A "CODE" extra of 0, or no extra at
 * all, shows a skip link that simply closes the screen.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvilio.R;
import com.solvilio.bean.UserBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.util.Utils;

public class BindPhoneActivity extends Activity implements View.OnClickListener {
	private ImageView mBackView;
	
	private TextView mTitleView;
	private TextView mSkipView;
	
	private EditText mPhoneNumView;
	private TextView mGetCodeView;
	private EditText mInputCodeview;
	private TextView mRegistView;
	/**
	 * Set true only when GetCodeTask receives code 1 and never reset afterwards, so one successful
	 * request unlocks binding for the rest of this screen's life.
	 */
	private boolean mHasGetCode = false;
	
	/**
	 * Captured when the code is requested. BindTask posts and saves this value rather than the
	 * current text of the phone field, so editing the field after requesting a code does not
	 * change the number that gets bound.
	 */
	private String mPhoneNum;
	
	private String mUserId;
	private String mKey;
	
	private int mCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_mobile);
		findViews();
		init();
	}

	private void init() {
		// Defaults to 0 when the extra is missing, which also shows the skip link.
		mCode = getIntent().getIntExtra("CODE", 0);
		if (mCode == 0) {
			mSkipView.setVisibility(View.VISIBLE);
		}
	}

	private void findViews() {
		mBackView = (ImageView)findViewById(R.id.back_view);
        mBackView.setVisibility(View.VISIBLE);
        
        mTitleView = (TextView)findViewById(R.id.title_view);
        mTitleView.setText(R.string.bind_phone);
        
        // The header's temp_view slot is reused as the skip link; it becomes visible only when
        // init finds CODE equal to 0.
        mSkipView = (TextView)findViewById(R.id.temp_view);
        mSkipView.setText(R.string.skip_bind);
        
        mPhoneNumView = (EditText)findViewById(R.id.phone_number);
        mGetCodeView = (TextView)findViewById(R.id.get_code);
        mInputCodeview = (EditText)findViewById(R.id.code);
        mRegistView = (TextView)findViewById(R.id.regist);
        
        mBackView.setOnClickListener(this);
        mGetCodeView.setOnClickListener(this);
        mRegistView.setOnClickListener(this);
        mSkipView.setOnClickListener(this);
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_code:
			if (Utils.isEmpty(mPhoneNumView.getText().toString())) {
				Utils.showToast(this, "请输入手机号码");
				return;
			}
			mPhoneNum = mPhoneNumView.getText().toString();
			new GetCodeTask().execute();
			break;
			
		case R.id.regist:
			// The order of checks matters: a code must have been requested successfully before the
			// typed code is checked for emptiness.
			if (!mHasGetCode) {
				Utils.showToast(this, "请先获取验证码");
				return;
			}
			if (Utils.isEmpty(mInputCodeview.getText().toString())) {
				Utils.showToast(this, "请输入验证码");
				return;
			}
			new BindTask().execute();
			break;
			
		case R.id.back_view:
			finish();
			break;
			
		// Skipping closes without setting a result, so the caller receives the default
		// RESULT_CANCELED.
		case R.id.temp_view:
			finish();
			break;
		}
	}
	
	private class BindTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jobj = null;
			
			try {
				mUserId = Utils.getID(BindPhoneActivity.this);
				mKey = Utils.getKey(BindPhoneActivity.this);
				
				PostParameter[] para = {
						new PostParameter("userid", mUserId),
						new PostParameter("mobile", mPhoneNum),
						new PostParameter("userkey", mKey),
						new PostParameter("secret", mInputCodeview.getText().toString()),
				};
				jobj = new HttpClient()
				.post("https://api.shop.example:8080/shopapi/api/BindAction_bindMobile", para)
				.asJSONObject();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jobj;
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			
			try {
				
				if (result != null) {
					System.out.println("result----"+result.toString());
					// A response lacking "code" shows no message and keeps the screen open.
					if (!result.isNull("code")) {
						int code = result.getInt("code");
						if (code == 1) {
							// Reads the saved user info, changes only the mobile, and writes it
							// back, so the other stored fields are kept.
							UserBean bean = Utils.getUserInfo(BindPhoneActivity.this);
							bean.setMobile(mPhoneNum);
							Utils.saveUserInfo(BindPhoneActivity.this, bean);
							setResult(RESULT_OK);
							finish();
						}else if (code == -5) {
							Utils.showToast(BindPhoneActivity.this, "短信验证码错误");
						}  else if (code == -11) {
							// stored key is no longer valid: clear the login and ask the user to log in again
							Utils.showToast(BindPhoneActivity.this, "密码已修改过，请重新登录");
							Utils.saveID(BindPhoneActivity.this, "");
							Utils.saveKey(BindPhoneActivity.this, "");
							Utils.saveLoginFlag(BindPhoneActivity.this, false);
							Utils.saveUserInfo(BindPhoneActivity.this, new UserBean());
							// Broadcasts the key-error action, then starts LoginActivity and
							// finishes this screen so that back does not return here.
							Intent intent = new Intent("com.solvilio.key_error");
							sendBroadcast(intent);
							intent = new Intent(BindPhoneActivity.this, LoginActivity.class);
							startActivity(intent);
							finish();
						} else {
							Utils.showToast(BindPhoneActivity.this, "手机绑定失败");
						}
					}
				} else {
					Utils.showToast(BindPhoneActivity.this, "手机绑定失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class GetCodeTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jobj = null;
			
			try {
				mUserId = Utils.getID(BindPhoneActivity.this);
				
				PostParameter[] para = {
						new PostParameter("mobile", mPhoneNumView.getText().toString()),
						new PostParameter("user_id", mUserId),
				};
				jobj = new HttpClient()
				.post("https://sms.shop.example/appapi/getsmscode.php", para)
				.asJSONObject();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jobj;
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			
			try {
				
				if (result != null) {
					if (!result.isNull("code")) {
						int code = result.getInt("code");
						if (code == 1) {
							mHasGetCode = true;
							Utils.showToast(BindPhoneActivity.this, "验证码已发出，请注意查收");
						}else if (code == -2) {
							Utils.showToast(BindPhoneActivity.this, "手机号码格式错误");
						} else {
							Utils.showToast(BindPhoneActivity.this, "获取验证码失败，请重试");
						}
					}
				} else {
					Utils.showToast(BindPhoneActivity.this, "获取验证码失败，请重试");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
	}
}
