/*
 * Changes the user's password. The confirm button checks the three password fields locally, then
 * an AsyncTask posts the current, new and confirmation passwords together with the stored id and
 * key. On code 1 it saves the new password into the stored UserBean, replaces the stored key with
 * the "userkey" from the reply, and closes. Code -5 reports a wrong current password. Code -11
 * clears the session and opens the login screen, the same way the name screen does. Unlike the
 * name screen, a null reply shows no message.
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

@SuppressWarnings("deprecation")
public class EditPasswActivity extends Activity implements View.OnClickListener {

	private ImageView mBackView;
	private TextView mTitleView;
	private TextView mSureButView;
	private EditText mPasswNowView;
	private EditText mPasswNewView;
	private EditText mPasswConfirmView;

	/**
	 * These three values are captured in onClick on the UI thread before the task starts, and the
	 * task reads them afterwards.
	 */
	private String mPasswNow;
	private String mPasswNew;
	private String mPasswConfirm;
	private String mKey;
	private String mUserId;
	/**
	 * This is loaded only when a change succeeds, not in onCreate, so it reflects the stored
	 * profile at that moment.
	 */
	private UserBean mUserBean;

	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_passw);
		mProgress = new ProgressDialog(this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setMessage("修改中");
		mProgress.setCancelable(true);
		findViews();
	}

	private void findViews() {
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText(R.string.edit_passw);

		mPasswNowView = (EditText) findViewById(R.id.passw_now);
		mPasswNewView = (EditText) findViewById(R.id.passw_new);
		mPasswConfirmView = (EditText) findViewById(R.id.passw_confirm);
		mSureButView = (TextView) findViewById(R.id.sure_but);

		mBackView.setOnClickListener(this);
		mSureButView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		case R.id.sure_but:
			// The raw field text is used without trimming, and the same strings go into both the
			// checks and the request.
			mPasswNow = mPasswNowView.getText().toString();
			mPasswNew = mPasswNewView.getText().toString();
			mPasswConfirm = mPasswConfirmView.getText().toString();
			// The checks run in order, and the first one that fails shows its toast and stops. For
			// example, new "abc" with confirm "abd" fails at the mismatch check, and no request is
			// sent.
			if (Utils.isEmpty(mPasswNow)) {
				Utils.showToast(this, "请输入当前密码");
				break;
			}
			if (Utils.isEmpty(mPasswNew)) {
				Utils.showToast(this, "请输入新密码");
				break;
			}
			if (Utils.isEmpty(mPasswConfirm)) {
				Utils.showToast(this, "请确认新密码");
				break;
			}
			if (!Utils.isStringEquals(mPasswNew, mPasswConfirm)) {
				Utils.showToast(this, "2次新密码不一致");
				break;
			}
			// This runs after the match check, so new and confirm are already known to be equal. A
			// value equal to the current password is rejected before any network call.
			if(Utils.isStringEquals(mPasswNew, mPasswNow)){
				Utils.showToast(this, "新密码与原密码一致，无需修改");
				break;
			}
			new EditPasswTask().execute();
			mProgress.show();
			break;
		default:
			break;
		}

	}

	private class EditPasswTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try {
				mKey = Utils.getKey(EditPasswActivity.this);
				mUserId = Utils.getID(EditPasswActivity.this);
				// Both the new password and its confirmation are sent, and the current one goes as
				// "oldpassword".
				PostParameter[] para = new PostParameter[] {
						new PostParameter("uid", mUserId),
						new PostParameter("userkey", mKey),
						new PostParameter("act", "editpassword"),
						new PostParameter("password", mPasswNew),
						new PostParameter("password2", mPasswConfirm),
						new PostParameter("oldpassword", mPasswNow) };
				object = new HttpClient().post("https://api.example/appapi/edituser.php", para)
						.asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A null result only dismisses the dialog. No toast is shown and the screen stays
			// open.
			mProgress.dismiss();
			if(result != null) {
				try {
					if(!result.isNull("code")) {
						int code = result.getInt("code");
						if(code == 1) {
							// The profile is re-read from storage at success time rather than
							// taken from a copy cached when the screen opened.
							mUserBean = Utils.getUserInfo(EditPasswActivity.this);
							mUserBean.setPassword(mPasswNew);
							Utils.saveUserInfo(EditPasswActivity.this, mUserBean);
							// The reply's "userkey" replaces the stored key. This happens after
							// the profile has already been saved with the new password.
							Utils.saveKey(EditPasswActivity.this, result.getString("userkey"));
							Utils.showToast(EditPasswActivity.this, "修改密码成功");
							finish();
						}else if(code == -5){
							Utils.showToast(EditPasswActivity.this, "原密码有误");
						}else if(code == -11){
							Utils.showToast(EditPasswActivity.this, "密码已修改过，请重新登录");
							// Code -11 clears the id, key, login flag and profile, broadcasts the
							// key-error action, and switches to LoginActivity.
							Utils.saveID(EditPasswActivity.this, "");
							Utils.saveKey(EditPasswActivity.this, "");
							Utils.saveLoginFlag(EditPasswActivity.this, false);
							Utils.saveUserInfo(EditPasswActivity.this,
									new UserBean());
							Intent keyErrorIntent = new Intent(
									"com.solvilio.key_error");
							sendBroadcast(keyErrorIntent);
							Intent intent = new Intent(EditPasswActivity.this, LoginActivity.class);
							startActivity(intent);
							finish();
						}
						else {
							Utils.showToast(EditPasswActivity.this, "修改密码失败");
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
}
