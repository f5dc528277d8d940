/*
 * Lets the user edit the delivery details held in a UserBean passed in by the caller, and saves
 * them to the server. onCreate inflates the layout, then init reads the bean from the "USER_BEAN"
 * extra and fills the four fields. The save button checks that the address is not empty and starts
 * EditAddressTask, which posts the fields along with the stored user id and key. On a success code
 * the bean is updated from the fields and handed back as the activity result before the screen
 * closes.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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

public class AddressManageActivity extends Activity implements View.OnClickListener{

	private ImageView mBackView;
	private TextView mTitleView;
	
	private EditText mNameView;
	private EditText mAddressView;
	private EditText mCodeView;
	private EditText mPhoneNumberView;
	private TextView mSaveButView;
	/**
	 * Bean received from the calling intent. It is also the object sent back on success, so the
	 * caller gets the edited values under the same extra key.
	 */
	private UserBean mUserBean;
	private ProgressDialog mProgress;
	private String mUserId;
	private String mKey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_manage);
		mProgress = new ProgressDialog(this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setMessage("加载中...");
		mProgress.setCancelable(true);
		findViews();
		init();
	}

	private void init() {
		Intent intent  = getIntent();
		// No null check here: the caller must supply a UserBean under this key, otherwise setViews
		// throws when reading from it.
		mUserBean = (UserBean)intent.getSerializableExtra("USER_BEAN");
		
		setViews();
	}
	
	private void setViews() {
		mNameView.setText(mUserBean.getRealname());
		mAddressView.setText(mUserBean.getAddress());
		mCodeView.setText(mUserBean.getZipcode());
		mPhoneNumberView.setText(mUserBean.getMobile());
	}

	private void findViews() {
		mBackView = (ImageView)findViewById(R.id.back_view);
        mBackView.setVisibility(View.VISIBLE);
        
        mTitleView = (TextView)findViewById(R.id.title_view);
        mTitleView.setText(R.string.address_manage);
        
        mNameView = (EditText)findViewById(R.id.name);
        mAddressView = (EditText)findViewById(R.id.address);
        mCodeView = (EditText)findViewById(R.id.code);
        mPhoneNumberView = (EditText)findViewById(R.id.phone_number);
        mSaveButView = (TextView)findViewById(R.id.save_but);
        
        mBackView.setOnClickListener(this);
        mSaveButView.setOnClickListener(this);
        
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_but:
			// Only the address is required; name, zip code and mobile may be submitted empty.
			if (Utils.isEmpty(mAddressView.getText().toString())) {
				Utils.showToast(this, "收货地址不能为空");
				return;
			}
			 new EditAddressTask().execute();
			break;
			
		case R.id.back_view:
			finish();
			break;
		}
	}
	
	private class EditAddressTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jobj = null;
			try {
				mUserId = Utils.getID(AddressManageActivity.this);
				mKey = Utils.getKey(AddressManageActivity.this);
				System.out.println("id--"+mUserId);
				PostParameter[] para = {
						new PostParameter("userid", mUserId),
						new PostParameter("userkey", mKey),
						new PostParameter("mobile", mPhoneNumberView.getText().toString()),
						new PostParameter("address", mAddressView.getText().toString()),
						new PostParameter("zipcode", mCodeView.getText().toString()),
						new PostParameter("realname", mNameView.getText().toString()),
						};
				jobj = new HttpClient()
				.post("https://api.shop.example:8080/shopapi/api/UserAction_uptAddress", para)
				.asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jobj;
		}
	
		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				System.out.println("result---"+result.toString());
				try {
					if(!result.isNull("code")){
						if (result.getInt("code") ==1 ) {
							// Copies the field values into the same bean instance so the result
							// intent carries them; the values are read again from the views at
							// this point.
							mUserBean.setAddress(mAddressView.getText().toString());
							mUserBean.setRealname(mNameView.getText().toString());
							mUserBean.setZipcode(mCodeView.getText().toString());
							mUserBean.setMobile(mPhoneNumberView.getText().toString());
							Utils.showToast(AddressManageActivity.this, "保存成功");
							Intent intent = new Intent();
							intent.putExtra("USER_BEAN", mUserBean);
							// RESULT_OK plus the bean lets the caller replace its copy; finish()
							// ends this screen only after the result is set.
							setResult(RESULT_OK, intent);
							finish();
						}else {
							Utils.showToast(AddressManageActivity.this, "保存失败");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Utils.showToast(AddressManageActivity.this, "保存失败");
			}
		}
	}

}
