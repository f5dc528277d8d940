/*
 * Signs the user in with an email and password. The login button checks that both fields are
 * non-empty, then an AsyncTask posts them. On code 1 it stores the returned userid and userkey,
 * uses Gson to turn the nested "userinfo" JSON string into a UserBean and saves it, sets the login
 * flag, and finishes with RESULT_OK. A RegistSuccessReceiver for the "com.solvilio.regist_success"
 * action is registered in onCreate and unregistered in onDestroy. The receiver is given this
 * activity, and callBack simply finishes it.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solvilio.R;
import com.solvilio.bean.UserBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.service.RegistSuccessReceiver;
import com.solvilio.util.Utils;

@SuppressWarnings("deprecation")
public class LoginActivity extends Activity implements View.OnClickListener {
	
	private ImageView mBackView;
	private TextView mTitleView;
	private TextView mMissPasswView;
	private TextView mLoginButView;
	private TextView mRegistView;
	private EditText mUserNameview;
	private EditText mpasswView;
	
	/**
	 * This receiver lives from onCreate to onDestroy and holds a reference to this activity.
	 */
	private RegistSuccessReceiver mReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		findViews();
		register();
	}
	
	private void findViews(){
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText(R.string.login);
		mMissPasswView = (TextView) findViewById(R.id.temp_view);
		mMissPasswView.setText(R.string.miss_passw);
		mUserNameview = (EditText) findViewById(R.id.user_name);
		mpasswView = (EditText) findViewById(R.id.passw);
		mLoginButView = (TextView) findViewById(R.id.login_but);
		mRegistView = (TextView) findViewById(R.id.regist_but);
		
		mBackView.setOnClickListener(this);
		mMissPasswView.setOnClickListener(this);
		mLoginButView.setOnClickListener(this);
		mRegistView.setOnClickListener(this);
	}
	
	private void register(){
		// The receiver is built with this activity, giving it access to callBack.
		mReceiver = new RegistSuccessReceiver(this);
		IntentFilter filter = new IntentFilter("com.solvilio.regist_success");
		registerReceiver(mReceiver, filter);
	}
	
	/**
	 * The null check skips unregistering when no receiver is held.
	 */
	private void unRegister(){
		if(mReceiver != null){
			unregisterReceiver(mReceiver);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegister();
	}

	/**
	 * Public so that code holding this activity can close it. It only calls finish.
	 */
	public void callBack(){
		finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		case R.id.login_but:
			if(Utils.isEmpty(mUserNameview.getText().toString())){
				Utils.showToast(this, "用户名不能为空");
				break;
			}
			if(Utils.isEmpty(mpasswView.getText().toString())){
				Utils.showToast(this, "密码不能为空");
				break;
			}
			// No progress dialog is shown here, so each tap that passes the checks starts another
			// request.
			new LoginTask().execute();
			break;
		case R.id.regist_but:
			Intent intent = new Intent(this, RegistActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		
	}
	
	private class LoginTask extends AsyncTask<Void, Void, JSONObject>{

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try {
				// The username field's text is sent under the "email" parameter. Both fields are
				// read from the views at the moment the task runs.
				PostParameter[] para = new PostParameter[]{
						new PostParameter("email", mUserNameview.getText().toString()),
						new PostParameter("password", mpasswView.getText().toString())
				};
				object = new HttpClient().post("https://api.example/appapi/login.php", para).asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if(result != null){
				try {
					// A reply without "code" is ignored silently.
					if(!result.isNull("code")){
						int code = result.getInt("code");
						if(code == 1){
							Utils.saveID(LoginActivity.this, result.getString("userid"));
							Utils.saveKey(LoginActivity.this, result.getString("userkey"));
							// The date pattern tells Gson to parse date fields in userinfo as
							// year-month-day followed by hours and minutes.
							Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
			    			// "userinfo" is read as a string holding JSON and then parsed
			    			// separately into a UserBean.
			    			UserBean bean = gson.fromJson(result.getString("userinfo"), new TypeToken<UserBean>(){}.getType());
							Utils.saveUserInfo(LoginActivity.this, bean);
							// The result is set before finish so that the caller receives
							// RESULT_OK.
							setResult(Activity.RESULT_OK);
							// The login flag is set only after the id, key and profile have been
							// saved.
							Utils.saveLoginFlag(LoginActivity.this, true);
							finish();
						}
						else {
							// Code -2 gets its own message about the email format. Every other
							// nonzero code shows the generic login failure.
							if(code == -2){
								Utils.showToast(LoginActivity.this, "登录邮箱格式错误");
							}else {
								Utils.showToast(LoginActivity.this, "登录失败");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				// A null result means the request or the JSON conversion threw in doInBackground.
				Utils.showToast(LoginActivity.this, "登录失败");
			}
		}
		
	}

}
