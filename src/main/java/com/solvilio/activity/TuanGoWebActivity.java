/*
 * Loads one HTML section for a deal, chosen by CODE, and shows it in a WebView, or shows a message
 * when nothing comes back. init maps CODE 1 to 3 to a property key and title, then starts
 * GetHtmlTask. That task builds the URL with buildUri and fetches the page as a string in the
 * background. onPostExecute either loads the HTML or swaps in the no-data view. onDestroy hands
 * the running task to Utils.cancelTaskInterrupt.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvilio.R;
import com.solvilio.internet.HttpClient;
import com.solvilio.util.Utils;

public class TuanGoWebActivity extends Activity implements OnClickListener
{
	private ImageView mBackView;
	private TextView mTitleView;
	private WebView mWebView;
	private View mProgressView;
	private View mNoDataView;
	private String mProperty;
	private int mCode;
	private String mTeamId;
	private GetHtmlTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuango_detail_webview);
		findViews();
		init();
	}

	private void findViews()
	{
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText(R.string.this_order_detail);
		mWebView = (WebView) findViewById(R.id.web_view);
		mProgressView = findViewById(R.id.progress);
		mNoDataView = findViewById(R.id.no_data_info);
		mBackView.setOnClickListener(this);
	}

	private void init()
	{
		mCode = this.getIntent().getIntExtra("CODE", 0);
		mTeamId = this.getIntent().getStringExtra("TEAM_ID");
		// Any other CODE leaves mProperty null, so the URL gets "property=null", and the title
		// keeps this_order_detail from findViews.
		switch (mCode)
		{
			case 1:
				mProperty = "bdxq";
				mTitleView.setText(R.string.order_detail);
				break;
			case 2:
				mProperty = "xmjj";
				mTitleView.setText(R.string.meal_info);
				break;
			case 3:
				mProperty = "gsjj";
				mTitleView.setText(R.string.company_info);
				break;
		}
		// Kept in a field so that onDestroy can cancel it.
		mTask = new GetHtmlTask();
		mTask.execute();
	}

	@Override
	protected void onDestroy()
	{
		if (mTask != null)
		{
			// Cancelled before super.onDestroy, while the views still exist.
			Utils.cancelTaskInterrupt(mTask);
		}
		super.onDestroy();
	}

	private void buildUri(StringBuffer sb)
	{
		sb.append("http://api.groupbuy.example:8080/shopapi/api/").append("TeamAction_getPropertyHtml");
		// Example: team 88 with CODE 1 gives "...TeamAction_getPropertyHtml?id=88&property=bdxq".
		sb.append("?id=" + mTeamId);
		sb.append("&property=" + mProperty);
	}

	private class GetHtmlTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			// Any exception leaves this null, which onPostExecute treats the same as an empty
			// page.
			String response = null;
			try
			{
				StringBuffer sb = new StringBuffer();
				buildUri(sb);
				response = new HttpClient().get(sb.toString()).asString();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// setVis first shows the web view and hides the progress and no-data views; the empty
			// branch below then reverses that.
			setVis();
			System.out.println("result --- " + result);
			if (!Utils.isEmpty(result))
			{
				// With a null base URL, relative links in the fragment have no base to resolve
				// against.
				mWebView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
			}
			else
			{
				mWebView.setVisibility(View.GONE);
				mProgressView.setVisibility(View.GONE);
				mNoDataView.setVisibility(View.VISIBLE);
				// The message follows the same CODE as the title; any other code keeps the
				// layout's default error text.
				if (mCode == 1) // 订单详情
				{
					((TextView) mNoDataView.findViewById(R.id.error_info_id)).setText("暂时没有订单详情");
				}
				else if (mCode == 2) // 套餐简介
				{
					((TextView) mNoDataView.findViewById(R.id.error_info_id)).setText("暂时没有套餐简介");
				}
				else if (mCode == 3) // 公司简介
				{
					((TextView) mNoDataView.findViewById(R.id.error_info_id)).setText("暂时没有公司简介");
				}
			}
		}
	}

	private void setVis()
	{
		mWebView.setVisibility(View.VISIBLE);
		mProgressView.setVisibility(View.GONE);
		mNoDataView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_view:
				finish();
				break;
		}
	}
}
