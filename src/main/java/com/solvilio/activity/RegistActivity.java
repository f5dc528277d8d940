/*
 * Registers an account with an email and password. checkInfo validates the input on the UI thread,
 * then RegistTask posts both fields to the register endpoint. On code 1, the returned user id and
 * key are stored, the login flag set, BindPhoneActivity started with CODE 0, a regist_success
 * broadcast sent and this screen closed. A null response or a code other than 1 shows a failure
 * toast.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvilio.R;
import com.solvilio.bean.UserBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.util.Utils;

public class RegistActivity extends Activity implements OnClickListener{

	private EditText mInputEmailView;
	private EditText mInputPasswView;
	private TextView mRegistView;
	private ImageView mBackView;
	private TextView mTitleView;
	private static final int BIND_MOBILE_CODE = 200;
	private UserBean mUserBean;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.regist);
		findViews();
	}
	
	private void findViews(){
		mBackView = (ImageView)findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView)findViewById(R.id.title_view);
		mTitleView.setText(R.string.regist);
		mInputEmailView = (EditText)findViewById(R.id.email);
		mInputPasswView = (EditText)findViewById(R.id.passw);
		mRegistView = (TextView)findViewById(R.id.regist);
		mBackView.setOnClickListener(this);
		mRegistView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.regist:
			checkInfo();
			break;
		case R.id.back_view:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Checks run in order, so only the first problem is reported: empty email, then empty
	 * password, then email format. The request starts only if all three pass.
	 */
	private void checkInfo(){
		if(Utils.isEmpty(mInputEmailView.getText().toString()) == true){
			Utils.showToast(this, "邮箱不能为空");
		}else if(Utils.isEmpty(mInputPasswView.getText().toString()) == true){
			Utils.showToast(this, "密码不能为空");
		}else if(Utils.isEmail(mInputEmailView.getText().toString()) == false){
			Utils.showToast(this, "邮箱格式有误");
		}else{
			new RegistTask().execute();
		}
	}
	
	private class RegistTask extends AsyncTask<Void, Void, JSONObject>{

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			try {
				PostParameter[] p = new PostParameter[2];
				p[0] = new PostParameter("email", mInputEmailView.getText().toString());
				p[1] = new PostParameter("password", mInputPasswView.getText().toString());
				json = new HttpClient().post("https://tuan.groupbuy.example/appapi/register.php", p).asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if(result != null){
					// A non-null response with no code shows nothing.
					if(result.isNull("code") == false){
						int code = result.getInt("code");
						if(code == 1){
							Utils.showToast(RegistActivity.this, "注册成功，请绑定手机号");
							// The user id arrives as an int and is stored as a string.
							String id = result.getInt("userid")+"";
							String key = result.getString("userkey");
							Utils.saveID(RegistActivity.this, id);
							Utils.saveKey(RegistActivity.this, key);
							Utils.saveLoginFlag(RegistActivity.this, true);
							// The phone-binding screen is started and the broadcast sent before
							// this activity finishes.
							Intent intent = new Intent(RegistActivity.this, BindPhoneActivity.class);
							intent.putExtra("CODE", 0);
							startActivity(intent);
							Intent sucIntent = new Intent("com.solvilio.regist_success");
							sendBroadcast(sucIntent);
							finish();
							
						}else{
							Utils.showToast(RegistActivity.this, "注册失败");
						}
					}
				}else{
					Utils.showToast(RegistActivity.this, "注册失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}

	
	
}
