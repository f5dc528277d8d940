/*
 * Searches group-buying deals by title within the city id passed in. A spinner shows while a
 * background post fetches matches, and the list shows each deal's title and current price. The
 * shared mList is cleared and refilled on each result. The adapter is created on the first
 * non-empty result, only notified afterwards, and reads mList directly. Tapping an item opens the
 * detail screen with that deal's id, and an empty result shows a no-data panel whose text depends
 * on whether the network is up.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solvilio.R;
import com.solvilio.bean.TeamBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.util.NetUtil;
import com.solvilio.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索团购：按标题在当前城市里搜
 */
public class SerchActivity extends Activity implements OnClickListener {

	private ImageView mBackView;
	private TextView mTitleView;
	private EditText mSerchTxtView;
	private TextView mSerchButView;
	private ListView mListView;
	private View mProgress;
	private View mNodataView;
	private MyAdapter mAdapter;
	/**
	 * Created once in init and never replaced, so the adapter, which keeps no copy, always sees
	 * the current contents.
	 */
	private List<TeamBean> mList;
	private String mCityId;
	private String mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serch);
		findViews();
		init();
	}

	private void init() {
		mCityId = getIntent().getStringExtra("CITY_ID");
		mList = new ArrayList<TeamBean>();
	}

	private void findViews() {
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText(R.string.serch);
		mSerchTxtView = (EditText) findViewById(R.id.serch_txt);
		mSerchButView = (TextView) findViewById(R.id.searchBtnView);
		mListView = (ListView) findViewById(R.id.list_view);
		mProgress = findViewById(R.id.progress);
		mNodataView = findViewById(R.id.no_data_info);

		mBackView.setOnClickListener(this);
		mSerchButView.setOnClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(SerchActivity.this,
						TuanGoDetailActivity.class);
				intent.putExtra("ID", mList.get(position).getId() + "");
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		case R.id.searchBtnView:
			mTitle = mSerchTxtView.getText().toString().trim();
			// The trim above means input made only of spaces reaches this check as an empty string
			// and is rejected before any request.
			if (Utils.isEmpty(mTitle)) {
				Utils.showToast(this, "请输入搜索内容");
				break;
			}
			// Both result views are hidden so only the spinner shows until onPostExecute decides
			// which one to reveal.
			mListView.setVisibility(View.GONE);
			mNodataView.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
			new SerchTask().execute();
			break;
		}
	}

	private class SerchTask extends AsyncTask<Void, Void, List<TeamBean>> {
		@Override
		protected List<TeamBean> doInBackground(Void... params) {
			// Without a network no request is made, and the null result leads to the no-network
			// message.
			if (!NetUtil.checkNetStatus(SerchActivity.this)) {
				return null;
			}
			try {
				PostParameter[] p = {
						new PostParameter("index", 0),
						new PostParameter("size", 50),
						new PostParameter("title", mTitle),
						new PostParameter("cityId", mCityId) };
				JSONObject object = new HttpClient().post(
						"http://api.example:8080/shopapi/api/TeamAction_getTeamInfoList",
						p).asJSONObject();
				if (!object.isNull("code") && object.getInt("code") == 1) {
					Gson gson = new GsonBuilder().setDateFormat(
							"yyyy-MM-dd HH:mm").create();
					return gson.fromJson(object.getString("result"),
							new TypeToken<List<TeamBean>>() {
							}.getType());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<TeamBean> result) {
			mProgress.setVisibility(View.GONE);
			// The list is cleared before adding so a failed or empty search also removes the
			// previous results.
			mList.clear();
			if (result != null) {
				mList.addAll(result);
			}
			if (mList.size() > 0) {
				mListView.setVisibility(View.VISIBLE);
				if (mAdapter == null) {
					mAdapter = new MyAdapter(SerchActivity.this);
					// The first populated result attaches a new adapter; later results reuse it
					// and only notify it, since it reads mList directly.
					mListView.setAdapter(mAdapter);
				} else {
					mAdapter.notifyDataSetChanged();
				}
			} else {
				mNodataView.setVisibility(View.VISIBLE);
				// The network is checked again here because a null result alone can't tell a lost
				// connection apart from a server error or no matches.
				if (!NetUtil.checkNetStatus(SerchActivity.this)) {
					((TextView) mNodataView.findViewById(R.id.error_info_id))
							.setText(R.string.no_net_work);
				} else {
					((TextView) mNodataView.findViewById(R.id.error_info_id))
							.setText("没有找到相关团购");
				}
			}
		}
	}

	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		class ViewHolder {
			TextView name;
			TextView price_now;
		}

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder as a tag, so its two TextViews are not
			// looked up again. New rows are inflated and tagged once.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.tuango_list_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.price_now = (TextView) convertView
						.findViewById(R.id.price_now);
				convertView.setTag(holder);
			}
			TeamBean bean = mList.get(position);
			holder.name.setText(bean.getTitle());
			holder.price_now.setText(bean.getTeam_price() + "元");
			return convertView;
		}
	}
}
