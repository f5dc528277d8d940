/*
 * Collects a feedback form of name, contact and message. It checks that each is non-empty in that
 * order and stops with a toast at the first empty one, then posts all three with the stored user
 * id on a background task. The progress dialog is created on the first valid submit and reused
 * afterwards, and the screen stays open after the reply.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvilio.R;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.util.Utils;

public class YijianFankuiActivity extends Activity implements
		View.OnClickListener {
	private ImageView mBackView;
	private TextView mTitleView;

	private EditText mNameView;
	private EditText mMobileView;
	private EditText mContentView;
	private ImageView mSubmitView;
	private ProgressDialog mDialog;
	private String mUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yjfk);
		findViews();

	}

	private void findViews() {
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText(R.string.yjfk);
		mNameView = (EditText) findViewById(R.id.name_view);
		mMobileView = (EditText) findViewById(R.id.mobile_view);
		mContentView = (EditText) findViewById(R.id.content_view);
		mSubmitView = (ImageView) findViewById(R.id.submit_view);
		mSubmitView.setOnClickListener(this);
		mBackView.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_view) {
			finish();
		} else if (v.getId() == R.id.submit_view) {
			submitOper();
		}
	}

	private void submitOper() {
		if (Utils.isEmpty(mNameView.getText().toString())) {
			Utils.showToast(this, "称呼不能够为空!");
		} else if (Utils.isEmpty(mMobileView.getText().toString())) {
			Utils.showToast(this, "联系方式不能够为空!");
		} else if (Utils.isEmpty(mContentView.getText().toString())) {
			Utils.showToast(this, "内容不能够为空!");
		} else {
			// Created lazily, so onPostExecute relies on a submit having passed validation before
			// it dismisses mDialog.
			if (mDialog == null) {
				mDialog = new ProgressDialog(this);
				mDialog.setMessage("意见反馈中...");
				mDialog.setCancelable(true);
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			mDialog.show();
			// The user id is captured on the UI thread before the task starts.
			mUserId = Utils.getID(this);
			new SubmitTask().execute();
		}

	}

	private class SubmitTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try {
				// Text is read from the EditTexts when the task runs, not when submit is tapped.
				PostParameter[] p = {
						new PostParameter("userid", mUserId),
						new PostParameter("title", mNameView.getText()
								.toString()),
						new PostParameter("contact", mMobileView.getText()
								.toString()),
						new PostParameter("message", mContentView.getText()
								.toString()) };
				object = new HttpClient().post("http://api.shop.example:8080/shopapi/api/"
						+ "FeedbackAction_suggest", p).asJSONObject();
			} catch (Exception e) {
				// Any exception is printed and leaves object null, which onPostExecute treats as
				// failure.
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			mDialog.dismiss();
			try {
				// Only code 1 counts as success. A null result or missing code throws inside the
				// try, the exception is dropped, and control falls through to the failure toast.
				if (result.getInt("code") == 1) {
					Utils.showToast(YijianFankuiActivity.this, "谢谢您的反馈,我们会尽快处理!");
					return;
				}
			} catch (Exception e) {
			}
			Utils.showToast(YijianFankuiActivity.this, "反馈失败,请重试!");
		}
	}
}
