/*
 * Collects a review for an order, made of a grade from three choices, a yes/no answer and up to
 * 140 characters of text, and posts it with the stored user id and key. The order id and shop
 * title arrive as intent extras. setGrade and setWantmore each store the chosen value and swap the
 * segment backgrounds to show the selection. submitOper validates the text, shows a spinner and
 * starts SubmitTask; its onPostExecute dismisses the spinner and, on code 1, returns the order id
 * as the activity result.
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
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.util.PropertyField;
import com.solvilio.util.Utils;

public class CommentActivity extends Activity implements View.OnClickListener {
	private ImageView mBackView;
	private TextView mTitleView;
	
	private TextView mManyiView;
	private TextView mYibanView;
	private TextView mBumanyiView;
	private TextView mYesView;
	private TextView mNoView;
	
	private EditText mContentView;
	private TextView mShopTitleView;
	
	private View mOkView;
	
	private ProgressDialog mDialog;
	
	private String mShopTitle;
	private String mOrderid;
	/**
	 * Sent as they are if the user never taps a selector, so an untouched form submits "good" and
	 * "Y".
	 */
	private String comment_grade = "good";
	private String comment_wantmore = "Y";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		
		mShopTitle = getIntent().getStringExtra("title");
		// The order id arrives as a string and is only parsed to an int when the review is
		// submitted.
		mOrderid = getIntent().getStringExtra(PropertyField.ORDER_ID);
		findViews();
	}

	private void findViews() {
		mBackView = (ImageView)findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mBackView.setOnClickListener(this);
		
		mTitleView = (TextView)findViewById(R.id.title_view);
		mTitleView.setText("评论");
		
		mManyiView = (TextView)findViewById(R.id.manyi_view);
		mYibanView = (TextView)findViewById(R.id.yiban_view);
		mBumanyiView = (TextView)findViewById(R.id.bumanyi_view);
		
		mYesView = (TextView)findViewById(R.id.yes_view);
		mNoView = (TextView)findViewById(R.id.no_view);
		
		mContentView = (EditText)findViewById(R.id.content_view);
		mShopTitleView = (TextView)findViewById(R.id.shop_title_view);
		
		mOkView = findViewById(R.id.ok_view);
		mOkView.setOnClickListener(this);
		
		mManyiView.setOnClickListener(this);
		mYibanView.setOnClickListener(this);
		mBumanyiView.setOnClickListener(this);
		
		mYesView.setOnClickListener(this);
		mNoView.setOnClickListener(this);
		
		mShopTitleView.setText(mShopTitle);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
			
		case R.id.manyi_view:
			setGrade(1);
			break;
			
		case R.id.yiban_view:
			setGrade(2);
			break;
			
		case R.id.bumanyi_view:
			setGrade(3);
			break;
			
		case R.id.yes_view:
			setWantmore(1);
			break;
			
		case R.id.no_view:
			setWantmore(2);
			break;
			
		case R.id.ok_view:
			submitOper();
			break;
		}
	}
	
	/**
	 * Type 1 selects "Y" and checks the left segment; any other value selects "N" and checks the
	 * right one.
	 */
	private void setWantmore(int type) {
		int id1,id2;
		if (type == 1) {
			id1 = R.drawable.pinjia_left_check_bg;
			id2 = R.drawable.pinjia_right_bg;
			comment_wantmore = "Y";
		}else {
			id1 = R.drawable.pinjia_left_bg;
			id2 = R.drawable.pinjia_right_check_bg;
			comment_wantmore = "N";
		}
		mYesView.setBackgroundResource(id1);
		mNoView.setBackgroundResource(id2);
	}

	/**
	 * Maps 1 to "good", 2 to "none" and anything else to "bad". Exactly one of the three segments
	 * gets its checked background; for example, setGrade(2) checks only the middle one.
	 */
	private void setGrade(int type) {
		int id1,id2,id3;
		if (type == 1) {
			comment_grade = "good";
			id1 = R.drawable.pinjia_left_check_bg;
			id2 = R.drawable.pinjia_middle_bg;
			id3 = R.drawable.pinjia_right_bg;	
		} else if(type == 2) {
			comment_grade = "none";
			id1 = R.drawable.pinjia_left_bg;
			id2 = R.drawable.pinjia_middle_check_bg;
			id3 = R.drawable.pinjia_right_bg;	
		}else {
			comment_grade = "bad";
			id1 = R.drawable.pinjia_left_bg;
			id2 = R.drawable.pinjia_middle_bg;
			id3 = R.drawable.pinjia_right_check_bg;	
		}
		mManyiView.setBackgroundResource(id1);
		mYibanView.setBackgroundResource(id2);
		mBumanyiView.setBackgroundResource(id3);
	}

	private void submitOper() {
		String content = mContentView.getText().toString();
		if(Utils.isEmpty(content)){
			Utils.showToast(this, "请输入评价内容");
			return;
		}
		// length() counts Java chars, so text containing surrogate pairs reaches 140 sooner than
		// its visible character count.
		if(content.length()>140){
			Utils.showToast(this, "最多只能输入140个字!");
			return;
		}
		// Created on the first submission and reused for any later ones.
		if (mDialog == null) {
			mDialog = new ProgressDialog(this);
			mDialog.setMessage("评价提交中...");
			mDialog.setCancelable(true);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		mDialog.show();
		new SubmitTask(content).execute();
	}
	
	
	private class SubmitTask extends AsyncTask<Void, Void, JSONObject> {
		private String content;
		public SubmitTask(String content) {
			this.content = content;
		}
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jobj = null;
			try {
				String mUserId = Utils.getID(CommentActivity.this);
				String mKey = Utils.getKey(CommentActivity.this);
				// Integer.parseInt throws for a null or non-numeric order id; the catch below
				// turns that into a null result.
				PostParameter[] p = {
						new PostParameter("userid",mUserId),
						new PostParameter("userkey",mKey),
						new PostParameter("orderid",Integer.parseInt(mOrderid)),
						new PostParameter("comment_grade",comment_grade),
						new PostParameter("comment_wantmore",comment_wantmore),
						new PostParameter("comment_content",content)
						};
				jobj = new HttpClient().post("https://api.shop.example:8080/shopapi/api/OrderAction_orderComment", p).asJSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jobj;
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			// Dismissed before any parsing, so the spinner closes on every outcome, including a
			// null result.
			mDialog.dismiss();
			try {
				// A null result throws here and is caught, falling through to the generic error
				// toast after the try block.
				int code = result.getInt("code");
				if (code == 1) {
					Utils.showToast(CommentActivity.this, "感谢您的评价!");
					// Handing back the order id lets the caller match the result to the order that
					// was reviewed.
					Intent data = new Intent();
					data.putExtra(PropertyField.ORDER_ID, mOrderid);
					setResult(RESULT_OK, data);
					finish();
					return;
				}else if (code == -7) {
					Utils.showToast(CommentActivity.this, "用户状态非法!");
					return;
				} else if(code == -8) {
					Utils.showToast(CommentActivity.this, "订单状态不是支付或该订单不是您的订单!");
					return;
				}else if (code == -2) {
					Utils.showToast(CommentActivity.this, "订单不存在或已删除!");
					return;
				}else if (code == -3) {
					Utils.showToast(CommentActivity.this, "订单对应的团购信息不存在或已删除!");
					return;
				} 
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// null result, missing code or any other code
			Utils.showToast(CommentActivity.this, "未知错误!");
		}
		
	}

}
