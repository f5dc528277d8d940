/*
 * Lets the user request a refund for an order passed in as the "BEAN" extra. It shows the product
 * and amount, offers two mutually exclusive refund targets tracked in mTuikuanType, and lists
 * reasons from a string array as toggleable rows. Row clicks keep each row's check flag and
 * mSelectList in step, and the submit button does nothing but show a toast until that list has at
 * least one entry. A background task then posts the user credentials, order id, joined reasons and
 * type, and on a success code returns RESULT_OK to the caller and closes.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvilio.R;
import com.solvilio.bean.OrderBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class TuiKuanActivity extends Activity implements View.OnClickListener
{

	private ImageView	mBackView;
	private TextView	mTitleView;
	private TextView	mNameView;
	private TextView	mCodeView;
	private TextView	mHowMuchView;

	private ImageView		mSelectToBeforeView;
	private LinearLayout	mSelectToBeforeLayoutView;
	private ImageView		mSelectToSSView;
	private LinearLayout	mSelectToSSLayoutView;
	private ListView		mListView;
	private TextView		mDrawBackButview;

	private OrderBean		mOrderbean;
	/**
	 * Every reason row, in string-array order; the adapter reads this list directly for count,
	 * items and binding.
	 */
	private List<ThisBean>	mList;
	/**
	 * Ticked rows in the order they were ticked, which becomes the order of the reasons sent.
	 */
	private List<ThisBean>	mSelectList;
	private MyAdapter		mAdapter;
	private ProgressDialog	mProgress;

	// 0-draw_back_to_ss，1-draw_back_to_before
	private int				mTuikuanType;
	/**
	 * Filled on the worker thread at each submit, not at start-up.
	 */
	private String			mUserId;
	private String			mKey;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuikuai);
		// Built once here and reused for every submit.
		mProgress = new ProgressDialog(this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setMessage("提交申请。。。");
		mProgress.setCancelable(true);
		findViews();
		init();

	}

	@Override
	protected void onDestroy()
	{
		// Dismissed before teardown so the dialog is not left attached to a destroyed window.
		mProgress.dismiss();
		super.onDestroy();
	}

	private void init()
	{
		Intent intent = getIntent();
		// Expects a non-null OrderBean under "BEAN"; without it the next line throws.
		mOrderbean = (OrderBean) intent.getSerializableExtra("BEAN");
		mNameView.setText(mOrderbean.getProduct());
		String price = String.format(getString(R.string.tuikuan_much),
				mOrderbean.getOrigin());
		mHowMuchView.setText(price);
		// Makes type 0 the default target before the user picks one.
		backToSS();
		mList = new ArrayList<ThisBean>();
		mSelectList = new ArrayList<ThisBean>();
		String[] resions = getResources().getStringArray(R.array.tuikuan_resion);
		for(String reason : resions)
		{
			ThisBean bean = new ThisBean();
			bean.content = reason;
			bean.check = false;
			mList.add(bean);
		}
		mAdapter = new MyAdapter(this);
		mListView.setAdapter(mAdapter);
		// Must follow setAdapter, since the method measures rows through the list's adapter and
		// returns early when there is none.
		setListViewHeightBasedOnChildren(mListView);

	}

	private void findViews()
	{
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText(R.string.pay_drawback);
		mNameView = (TextView) findViewById(R.id.set_meal_name);
		mNameView.setFocusable(true);
		mNameView.setFocusableInTouchMode(true);
		mNameView.requestFocus();
		mCodeView = (TextView) findViewById(R.id.passw);
		mHowMuchView = (TextView) findViewById(R.id.draw_back_much);
		mSelectToBeforeView = (ImageView) findViewById(R.id.draw_back_to_before_image);
		mSelectToBeforeLayoutView = (LinearLayout) findViewById(R.id.draw_back_to_before_layout);
		mSelectToSSView = (ImageView) findViewById(R.id.draw_back_to_ss_image);
		mSelectToSSLayoutView = (LinearLayout) findViewById(R.id.draw_back_to_ss_layout);
		mListView = (ListView) findViewById(R.id.list_view);
		mDrawBackButview = (TextView) findViewById(R.id.draw_back_but);
		mBackView.setOnClickListener(this);
		mSelectToBeforeLayoutView.setOnClickListener(this);
		mSelectToSSLayoutView.setOnClickListener(this);
		mDrawBackButview.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.back_view:
				finish();
				break;
			case R.id.draw_back_to_ss_layout:
				backToSS();
				break;
			case R.id.draw_back_to_before_layout:
				backToBefore();
				break;
			case R.id.draw_back_but:
				// Submits only with at least one ticked reason; otherwise a toast asks the user to
				// pick one.
				if(mSelectList.size() > 0)
				{
					mProgress.show();
					new TuiKuanTask().execute();
				}
				else
				{
					Utils.showToast(this, "请您至少选择一个退款原因");
				}
				break;
		}
	}

	/**
	 * Sets type 0 and swaps the two indicator images so only one looks selected; backToBefore
	 * mirrors this with type 1.
	 */
	private void backToSS()
	{
		mTuikuanType = 0;
		mSelectToSSView.setBackgroundResource(R.drawable.select_yes);
		mSelectToBeforeView.setBackgroundResource(R.drawable.select_no);
	}

	private void backToBefore()
	{
		mTuikuanType = 1;
		mSelectToSSView.setBackgroundResource(R.drawable.select_no);
		mSelectToBeforeView.setBackgroundResource(R.drawable.select_yes);
	}

	private class MyAdapter extends BaseAdapter
	{

		private LayoutInflater	inflater;

		public MyAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// Reuses a recycled row and its cached ViewHolder; otherwise inflates a new row and
			// stores the holder as its tag.
			if(convertView != null)
			{
				holder = (ViewHolder) convertView.getTag();
			}
			else
			{
				convertView = inflater.inflate(R.layout.tuikuan_list_item, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				convertView.setTag(holder);
			}
			final ThisBean bean = mList.get(position);
			final ViewHolder holder1 = holder;
			holder1.content.setText(bean.content);
			// The image is reset from bean.check on every bind, because a recycled row may still
			// show another reason's state.
			if(bean.check)
			{
				holder1.image.setBackgroundResource(R.drawable.select_yes);
			}
			else
			{
				holder1.image.setBackgroundResource(R.drawable.select_no);
			}
			// The listener is replaced on each bind so it acts on the bean now at this position;
			// it flips the image in place rather than calling notifyDataSetChanged.
			convertView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if(bean.check)
					{
						holder1.image.setBackgroundResource(R.drawable.select_no);
						bean.check = false;
						// ThisBean keeps Object equality, so contains and remove match this exact
						// instance, and the checks keep mSelectList free of duplicates.
						if(mSelectList.contains(bean))
						{
							mSelectList.remove(bean);
						}
					}
					else
					{
						holder1.image.setBackgroundResource(R.drawable.select_yes);
						bean.check = true;
						if(!mSelectList.contains(bean))
						{
							mSelectList.add(bean);
						}

					}
				}
			});
			return convertView;
		}
		class ViewHolder
		{
			ImageView	image;
			TextView	content;
		}
	}
	/**
	 * One reason row: its display text and whether it is ticked.
	 */
	private class ThisBean
	{
		String	content;
		boolean	check;
	}
	/**
	 * 反填listview的高度
	 * 
	 * @param listview
	 */
	public void setListViewHeightBasedOnChildren(ListView listview)
	{
		// 获取listview的adapter
		BaseAdapter listAdapter = (BaseAdapter) listview.getAdapter();
		if(listAdapter == null)
		{
			return;
		}
		// Each row is built fresh with a null convertView and measured with measure(0, 0), meaning
		// unspecified width and height, so its natural height is summed. The final height adds the
		// dividers between rows plus 20 pixels; three 60 px rows with a 2 px divider give 180 +
		// 2*2 + 20 = 204.
		int totalHeight = 0;
		// listAdapter.getCount()返回数据项的数目
		for(int i = 0; i < listAdapter.getCount(); i++)
		{
			// 获取listview的每一个item
			View listItem = listAdapter.getView(i, null, listview);
			// 测量item的高度
			listItem.measure(0, 0);
			// 获取item高度并且相加
			totalHeight += listItem.getMeasuredHeight();
		}
		// 获取listview的布局参数
		ViewGroup.LayoutParams params = listview.getLayoutParams();
		// 设置高度, 加上各item之间分隔线的累计值
		params.height = totalHeight + (listview.getDividerHeight() * (listview.getCount() - 1)) + 20;
		// 设置布局参数
		listview.setLayoutParams(params);
	}
	
	private class TuiKuanTask extends AsyncTask<Void, Void, JSONObject>
	{

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			try
			{
				// Credentials are read here, on the worker thread, for each request.
				mUserId = Utils.getID(TuiKuanActivity.this);
				mKey = Utils.getKey(TuiKuanActivity.this);
				// Each reason is followed by "|", so reasons A and B are sent as "A|B|" with a
				// trailing separator.
				StringBuffer sb = new StringBuffer();
				for(ThisBean bean : mSelectList){
					sb.append( bean.content + "|");
				}
				PostParameter[] para = { new PostParameter("userid", mUserId),
						new PostParameter("userkey", mKey),
						new PostParameter("orderid", mOrderbean.getId()),
						new PostParameter("rreason", sb.toString()),
						new PostParameter("rtype", mTuikuanType) };
				// Posts the form to the refund endpoint and parses the reply as JSON; any
				// exception, network or parse, is printed and yields null.
				return new HttpClient().post("https://api.shop.example:8080/shopapi/api/"
						+ "OrderAction_refund", para).asJSONObject();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			// Dismissed first so the dialog closes on every outcome.
			mProgress.dismiss();
			try{
				// A null result or one without "code" gets the generic failure toast. Code 1 hands
				// RESULT_OK back to the caller and closes, while -2, -4 and -5 each get their own
				// message and any other code shows nothing.
				if(result != null && !result.isNull("code")){
					int code = result.getInt("code");
					if(code == 1){
						setResult(RESULT_OK);
						finish();
					}else{
						if(code == -2)
							Utils.showToast(TuiKuanActivity.this, "用户信息不存在或已删除");
						else if(code == -4)
							Utils.showToast(TuiKuanActivity.this, "订单信息不存在或已删除");
						else if(code == -5)
							Utils.showToast(TuiKuanActivity.this, "无法申请退款");
					}
				}else{
					Utils.showToast(TuiKuanActivity.this, "申请退款失败");
				}
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
