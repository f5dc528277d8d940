/*
 * Shows the top-level categories for a city, fetched in the background, and hands the user's pick
 * back to the calling screen through setResult. onCreate reads CITY_ID and wires the views, then
 * GetTopClassTask fetches JSON and parses its "result" array into mList with Gson. onPostExecute
 * binds MyAdapter, which reads mList directly. Tapping an entry with id 0 returns CODE 0 at once.
 * Any other entry opens TuanGoSubClassActivity for a result, and onActivityResult repackages that
 * answer as CODE 1 and finishes, so a pick on the second screen closes both screens.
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
import com.solvilio.util.NetUtil;
import com.solvilio.util.Utils;

import java.util.List;

public class TuanGoClassActivity extends Activity implements OnClickListener
{
	private ImageView mBackView;
	private TextView mTitleView;
	private ListView mListView;
	private List<ClassBean> mList; // 分类列表
	private MyAdapter mAdapter;
	/**
	 * Request code passed to startActivityForResult; onActivityResult checks only resultCode, not
	 * this value.
	 */
	private static final int SUB_CODE = 301;
	private String mCityId;
	private boolean mSubFlag = false;
	/**
	 * Id sent back to the caller: the sub-category id, or the group id when the sub-list reports
	 * -1.
	 */
	private int mReturnId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuango_class);
		try
		{
			// A missing CITY_ID becomes an empty string, so the query ends in "cityid=" rather
			// than "cityid=null".
			mCityId = this.getIntent().getStringExtra("CITY_ID");
			if (mCityId == null)
			{
				mCityId = "";
			}
		}
		catch (Exception e)
		{
			
		}
		findViews();
		init();
	}

	private void init()
	{
		new GetTopClassTask().execute();
	}

	private void findViews()
	{
		mBackView = (ImageView) findViewById(R.id.back_view);
		mBackView.setVisibility(View.VISIBLE);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText("选择分类");
		mListView = (ListView) findViewById(R.id.list_view);
		mBackView.setOnClickListener(this);
		mListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				ClassBean bean = mList.get(position);
				// An entry with id 0 needs no second level, so CODE 0 goes back with no ID extra.
				if (bean.id == 0)
				{
					Intent intent = new Intent();
					intent.putExtra("CODE", 0);
					setResult(RESULT_OK, intent);
					finish();
				}
				else
				{
					// The chosen id becomes FID, the parent the sub-list queries by, and its name
					// becomes that screen's title.
					Intent intent = new Intent(TuanGoClassActivity.this, TuanGoSubClassActivity.class);
					intent.putExtra("CITY_ID", mCityId);
					intent.putExtra("FID", bean.id);
					intent.putExtra("TITLE", bean.name);
					startActivityForResult(intent, SUB_CODE);
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_view:
				TuanGoClassActivity.this.finish();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled or back-pressed sub-screen is ignored, and this list stays open.
		if (resultCode == RESULT_OK)
		{
			mSubFlag = true;
			mReturnId = data.getIntExtra("ID", 0);
			String className = data.getStringExtra("class_name");
			Intent intent = new Intent();
			// Example: the sub-list returns ID -1 and GROUP_ID 12, giving TYPE 0 and ID 12. ID 34
			// with GROUP_ID 12 gives TYPE 1 and ID 34.
			if (mReturnId == -1) // 点击了全部分类
			{
				mReturnId = data.getIntExtra("GROUP_ID", 0);
				intent.putExtra("TYPE", 0);
			}
			else
			{
				intent.putExtra("TYPE", 1);
			}
			intent.putExtra("CODE", 1);
			intent.putExtra("ID", mReturnId);
			intent.putExtra("GROUP_ID", data.getIntExtra("GROUP_ID", 0));
			intent.putExtra("class_name", className);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Filled by Gson by field name from each object in the response's "result" array; count fills
	 * the number column.
	 */
	private class ClassBean
	{
		int id;
		String name;
		int count;
	}

	private class GetTopClassTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// When offline no request is made and mList stays null, so onPostExecute shows the
			// no-network toast.
			if (NetUtil.checkNetStatus(TuanGoClassActivity.this))
			{
				try
				{
					StringBuilder sb = new StringBuilder();
					sb.append("http://api.groupbuy.example:8080/shopapi/api/").append("CategoryAction_getTopCategorys?");
					sb.append("cityid=" + mCityId);
					System.out.println(sb.toString());
					JSONObject jsonObject = new HttpClient().get(sb.toString()).asJSONObject();
					// Only code 1 is parsed; a missing or other code, or any exception, leaves
					// mList as it was.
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
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// The adapter is created only for a non-empty list. A server error or an empty result
			// while online leaves the list blank with no message.
			if (mList != null && mList.size() > 0)
			{
				mAdapter = new MyAdapter(TuanGoClassActivity.this);
				mListView.setAdapter(mAdapter);
			}
			else
			{
				if (!NetUtil.checkNetStatus(TuanGoClassActivity.this))
				{
					Utils.showToast(TuanGoClassActivity.this, getString(R.string.no_net_work));
				}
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
			// mList is non-null here because the adapter is only built after onPostExecute has
			// checked it.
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
			// A recycled row reuses the holder stored in its tag, which avoids repeated
			// findViewById calls.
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
			// Appending "" makes a String, so the CharSequence overload of setText runs instead of
			// the one that takes a resource id.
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
