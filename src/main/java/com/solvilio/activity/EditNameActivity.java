/*
 * Lets the signed-in user change their username. On creation it fills the text field with the name
 * from the stored UserBean. The confirm button sends the new name to the server on a background
 * AsyncTask. That task reads the stored id and key, posts them with the name, and then acts on the
 * integer "code" in the JSON reply. mName is set on the UI thread before the task starts and is
 * read by both task methods.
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

/**
 * ProgressDialog is deprecated on newer Android API levels, which is what the suppression covers.
 */
@SuppressWarnings("deprecation")
public class EditNameActivity extends Activity implements View.OnClickListener {

	private ImageView mBackView;
	private TextView mTitleView;
	private TextView mSureButView;
	private EditText mNameView;

	private UserBean mUserBean;
	private String mName;
	private String mKey;
	private String mUserId;

	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_name);
		// The dialog is cancelable, so back can hide the spinner, but nothing cancels the running
		// task, whose onPostExecute still runs afterwards.
		mProgress = new ProgressDialog(this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setMessage("修改中");
		mProgress.setCancelable(true);
		// findViews must run before init, because init writes into mNameView.
		findViews();
		init();
	}

	private void init() {
		mUserBean = Utils.getUserInfo(this);
		mNameView.setText(mUserBean.getUsername());
		// This puts the cursor after the prefilled name. For a stored name "bob", the selection
		// index is 3.
		mNameView.setSelection(mUserBean.getUsername().length());
	}

	private void findViews() {
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText(R.string.edit_name);
		mNameView = (EditText) findViewById(R.id.user_name);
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
			if (Utils.isEmpty(mNameView.getText().toString().trim())) {
				Utils.showToast(this, "用户名不能为空");
				break;
			}
			mName = mNameView.getText().toString();
			// An unchanged name closes the screen without a request and without setResult, so the
			// caller gets Android's default RESULT_CANCELED.
			if (mName.equals(mUserBean.getUsername())) {
				finish();
				break;
			}
			// The task starts before the dialog is shown. onPostExecute runs on the UI thread, so
			// the dialog is always visible before it gets dismissed.
			new EditNameTask().execute();
			mProgress.show();
			break;
		default:
			break;
		}

	}

	private class EditNameTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try {
				// The credentials are re-read from storage on every run, so the request uses the
				// most recently saved id and key.
				mKey = Utils.getKey(EditNameActivity.this);
				mUserId = Utils.getID(EditNameActivity.this);
				PostParameter[] para = new PostParameter[] {
						new PostParameter("uid", mUserId),
						new PostParameter("userkey", mKey),
						new PostParameter("act", "editusername"),
						new PostParameter("username", mName) };
				object = new HttpClient().post("https://api.example/appapi/edituser.php", para)
						.asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Dismissing first clears the spinner on every path, including a null result and a
			// reply without "code".
			mProgress.dismiss();
			if (result != null) {
				System.out.println("result -- " + result.toString());
				try {
					// A reply that lacks "code" is ignored: no toast appears and the activity
					// stays open.
					if (!result.isNull("code")) {
						int code = result.getInt("code");
						if (code == 1) {
							// The cached bean is updated and then persisted, so the new name
							// survives after this screen closes.
							mUserBean.setUsername(mName);
							Utils.saveUserInfo(EditNameActivity.this, mUserBean);
							Utils.showToast(EditNameActivity.this, "修改用户名成功");
							// RESULT_OK tells the starting activity that the name was changed.
							setResult(Activity.RESULT_OK);
							finish();
						} else if (code == -11) {
							Utils.showToast(EditNameActivity.this, "密码已修改过，请重新登录");
							// Code -11 wipes the stored session: empty id and key, login flag
							// false, and a blank UserBean. Then it broadcasts the key-error action
							// and opens LoginActivity.
							Utils.saveID(EditNameActivity.this, "");
							Utils.saveKey(EditNameActivity.this, "");
							Utils.saveLoginFlag(EditNameActivity.this, false);
							Utils.saveUserInfo(EditNameActivity.this,
									new UserBean());
							Intent keyErrorIntent = new Intent(
									"com.solvilio.key_error");
							sendBroadcast(keyErrorIntent);
							Intent intent = new Intent(EditNameActivity.this, LoginActivity.class);
							startActivity(intent);
							finish();
						}else if(code == -5){
							Utils.showToast(EditNameActivity.this, "用户名已存在");
						} else {
							Utils.showToast(EditNameActivity.this, "修改用户名失败");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// A null result means the post or the JSON conversion threw inside doInBackground.
				Utils.showToast(EditNameActivity.this, "修改用户名失败");
			}
		}
	}

}
