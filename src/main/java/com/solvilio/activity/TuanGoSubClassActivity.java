/*
 * Shows the second-level categories under a parent id passed as FID, and returns the chosen one to
 * the caller. onCreate reads CITY_ID and finds the views. init then reads FID and TITLE and starts
 * GetSubClassTask, which requests categories by fid and cityid, parses them into mList, and binds
 * MyAdapter on the main thread. A tap returns ID, GROUP_ID (always mFid) and class_name with
 * RESULT_OK and finishes. TuanGoClassActivity relies on ID -1 to mark the entry whose id is 0.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solvilio.R;
import com.solvilio.internet.HttpClient;
import com.solvilio.json.JSONObject;

import java.util.List;

public class TuanGoSubClassActivity extends Activity implements OnClickListener
{
	private ImageView mBackView;
	private TextView mTitleView;
	private ListView mListView;
	private List<ClassBean> mList; // 分类列表
	private MyAdapter mAdapter;
	private int mFid;
	private String mTitle;
	private String mCityId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuango_sub_class);
		try
		{
			// CITY_ID gets no default here; if it is absent, string concatenation in buildUri
			// writes "cityid=null".
			mCityId = this.getIntent().getStringExtra("CITY_ID");
		}
		catch (Exception e)
		{
			
		}
		findViews();
		init();
	}

	private void init()
	{
		// A missing FID defaults to 0.
		mFid = this.getIntent().getIntExtra("FID", 0);
		mTitle = this.getIntent().getStringExtra("TITLE");
		// Without a TITLE extra the title view keeps its layout text.
		if (mTitle != null)
		{
			mTitleView.setText(mTitle);
		}
		// init must run after findViews because it writes to mTitleView.
		new GetSubClassTask().execute();
	}

	private void findViews()
	{
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mListView = (ListView) findViewById(R.id.list_view);
		mBackView.setOnClickListener(this);
		mListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				ClassBean bean = mList.get(position);
				Intent intent = new Intent();
				// The id 0 entry stands for the whole parent group, so it sends -1 with the
				// parent's title as the name.
				if (bean.id == 0)
				{
					intent.putExtra("ID", -1);
					intent.putExtra("GROUP_ID", mFid);
					intent.putExtra("class_name", mTitle);
				}
				else
				{
					// Example: picking id 34 under FID 12 returns ID 34, GROUP_ID 12 and that
					// entry's name.
					intent.putExtra("ID", bean.id);
					intent.putExtra("GROUP_ID", mFid);
					intent.putExtra("class_name", bean.name);
				}
				setResult(RESULT_OK, intent);
				TuanGoSubClassActivity.this.finish();
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_view:
				TuanGoSubClassActivity.this.finish();
				break;
		}
	}

	private class ClassBean
	{
		int id;
		String name;
		int count;
	}

	/**
	 * Unlike the top-level screen there is no network check. A failed request leaves mList null
	 * and the list blank.
	 */
	private class GetSubClassTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				StringBuilder sb = new StringBuilder();
				buildUri(sb);
				JSONObject jsonObject = new HttpClient().get(sb.toString()).asJSONObject();
				if (!jsonObject.isNull("code"))
				{
					int code = jsonObject.getInt("code");
					if (code == 1)
					{
						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
						mList = gson.fromJson(jsonObject.getString("result"), new TypeToken<List<ClassBean>>()
						{
						}.getType());
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		private void buildUri(StringBuilder sb)
		{
			sb.append("http://api.groupbuy.example:8080/shopapi/api/").append("CategoryAction_getCategorysByFid");
			// Example: fid 12 and city 5 give
			// "...CategoryAction_getCategorysByFid?fid=12&cityid=5".
			sb.append("?fid=" + mFid + "&cityid=" + mCityId);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// An empty or failed result creates no adapter and shows no toast.
			if (mList != null && mList.size() > 0)
			{
				mAdapter = new MyAdapter(TuanGoSubClassActivity.this);
				mListView.setAdapter(mAdapter);
			}
		}
	}

	private class MyAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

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
			ViewHolder holder;
			if (convertView != null)
			{
				holder = (ViewHolder) convertView.getTag();
			}
			else
			{
				convertView = inflater.inflate(R.layout.tuango_class_list_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.number = (TextView) convertView.findViewById(R.id.number);
				convertView.setTag(holder);
			}
			ClassBean bean = mList.get(position);
			holder.name.setText(bean.name);
			holder.number.setText(bean.count + "");
			return convertView;
		}

		class ViewHolder
		{
			TextView name;
			TextView number;
		}
	}
}
