/*
 * Lists deals for the map view. It reads the category name, city id and group and sub ids from the
 * intent, posts the three ids to the map-list endpoint in the background, and shows each deal's
 * partner title and shop address. On a non-empty reply the list field is replaced and a new
 * adapter is attached. Tapping a row opens the detail screen with that deal's id. Any failure
 * shows the no-data panel, with the no-network text only when the network is down.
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

import java.util.List;

/**
 * 地图上的团购：列出团单和商家地址(地图要百度key)
 */
public class TeamMapActivity extends Activity implements OnClickListener {

	private ImageView mBackView;
	private TextView mTitleView;
	private ListView mListView;
	private View mProgress;
	private View mNodataView;
	/**
	 * Stays null until a non-empty result arrives. The adapter and the item click listener both
	 * read it, and the list view is shown only after it is set.
	 */
	private List<TeamBean> mList;
	private String mClassName;
	private String mCityId;
	private int mGroupId;
	private int mSubId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_map);
		findViews();
		init();
	}

	private void init() {
		mClassName = getIntent().getStringExtra("class_name");
		mCityId = getIntent().getStringExtra("CITY_ID");
		// Missing ids default to 0 and are sent to the server as 0.
		mGroupId = getIntent().getIntExtra("group_id", 0);
		mSubId = getIntent().getIntExtra("sub_id", 0);
		// The category name replaces the default title set in findViews, which must run first so
		// that mTitleView exists.
		if (!Utils.isEmpty(mClassName)) {
			mTitleView.setText(mClassName);
		}
		// Started only from onCreate, so the list loads once per screen instance.
		new GetMapListTask().execute();
	}

	private void findViews() {
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText(R.string.tuangou);
		mListView = (ListView) findViewById(R.id.list_view);
		mProgress = findViewById(R.id.progress);
		mNodataView = findViewById(R.id.no_data_info);

		mBackView.setOnClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(TeamMapActivity.this,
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
		}
	}

	private class GetMapListTask extends AsyncTask<Void, Void, List<TeamBean>> {
		@Override
		protected List<TeamBean> doInBackground(Void... params) {
			if (!NetUtil.checkNetStatus(TeamMapActivity.this)) {
				return null;
			}
			try {
				PostParameter[] p = {
						new PostParameter("cityId", mCityId),
						new PostParameter("groupId", mGroupId),
						new PostParameter("subId", mSubId) };
				JSONObject object = new HttpClient().post(
						"http://api.example:8080/shopapi/api/TeamAction_getMapTeamList",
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
			if (result != null && result.size() > 0) {
				// The reply list itself becomes mList, and a fresh adapter is attached because
				// this is the only load.
				mList = result;
				mListView.setVisibility(View.VISIBLE);
				mListView.setAdapter(new MyAdapter(TeamMapActivity.this));
			} else {
				mNodataView.setVisibility(View.VISIBLE);
				// When the network is up, the panel keeps whatever text its layout gives, since no
				// message is set for server errors or an empty list.
				if (!NetUtil.checkNetStatus(TeamMapActivity.this)) {
					((TextView) mNodataView.findViewById(R.id.error_info_id))
							.setText(R.string.no_net_work);
				}
			}
		}
	}

	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		class ViewHolder {
			TextView name;
			TextView address;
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
			// Recycled rows reuse the holder stored in their tag; new rows are inflated from
			// team_map_item and tagged once.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.team_map_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.address = (TextView) convertView
						.findViewById(R.id.address);
				convertView.setTag(holder);
			}
			TeamBean bean = mList.get(position);
			holder.name.setText(bean.getPartnerTitle());
			holder.address.setText(Utils.getStr(bean.getShopAddress()));
			return convertView;
		}
	}
}
