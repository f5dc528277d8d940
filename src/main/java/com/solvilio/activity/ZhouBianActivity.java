/*
 * Shows a paged list of nearby group-buy deals that the server finds for the latitude and
 * longitude passed in by the launching intent. A category picked in a separate activity narrows
 * the list. GetZhouBianListTask posts the filter and an offset, and on the UI thread it either
 * appends the returned page or replaces the whole list. MyAdapter draws rows straight from the
 * shared mList field. Pulling the header reloads from offset 0, pulling the footer asks for the
 * next page, and each new load first cancels the one still running.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solvilio.BitmapManager;
import com.solvilio.DrawableManager;
import com.solvilio.R;
import com.solvilio.bean.TeamBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.ui.PullToRefreshView;
import com.solvilio.util.ImageOper;
import com.solvilio.util.NetUtil;
import com.solvilio.util.PropertyField;
import com.solvilio.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 周边团购
 */
public class ZhouBianActivity extends Activity implements View.OnClickListener,
        PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

    private PullToRefreshView mPullToRefreshView;
    /**
     * Set false when a page comes back short, empty or failed, and true after a full page.
     */
    private boolean mMoreFlag = true;
    private ListView mListView;
    /**
     * Shared by the task, which fills or replaces it, and by the adapter and item click, which
     * read it through this field, so swapping the reference on refresh is seen by both.
     */
    private List<TeamBean> mList;
    private MyAdapter mAdapter;
    /**
     * Holds the load in progress; onDestroy sets it to null, and the delayed refresh runnables
     * treat null as the sign that the activity is gone.
     */
    private GetZhouBianListTask mTask;
    private View mNoDataView, mProgress;
    /**
     * Size of the loading placeholder, used as the target size when thumbnailing downloaded
     * images.
     */
    private int mWidth, mHeight;

    private TextView mTitleView;
    private ImageView mBackView, mMapView;

    /**
     * Request code for the category picker; onActivityResult does not check it.
     */
    private static final int CLASS_CODE = 300;
    /**
     * At most one of these is non-empty after a category pick; empty means no filter of that kind,
     * and both are sent to the server as they are.
     */
    private String mSubId = "", mGroupId = "";

    /**
     * Read once from the "LNG" and "LAT" int extras, defaulting to 0, and sent with every page
     * request.
     */
    private Integer mLat, mLng;
    private String mClassName;
    private Gson mGson;
    /**
     * When true, the next task asks for offset 0 and replaces mList instead of appending to it.
     */
    private boolean mRefreshFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mList is created before findViews and init because the item click listener and the first
        // task both read it.
        setContentView(R.layout.zhoubian);
        mList = new ArrayList<TeamBean>();
        // The date pattern lets Gson parse date fields of TeamBean written as, for example,
        // "2012-05-01 18:30".
        mGson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
        findViews();

        init();
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps a late result from touching views after destruction, and nulling the
        // field stops pending refresh runnables from starting a new load.
        if (mTask != null) {
            Utils.cancelTaskInterrupt(mTask);
            mTask = null;
        }
        super.onDestroy();
    }

    private void init() {
        // Only the drawable's intrinsic width and height are used here.
        Drawable d = getResources().getDrawable(R.drawable.loading);
        mWidth = d.getIntrinsicWidth();
        mHeight = d.getIntrinsicHeight();

        mLng = getIntent().getIntExtra("LNG", 0);
        mLat = getIntent().getIntExtra("LAT", 0);

        // First load: mRefreshFlag is false and mList is empty, so the request starts at offset 0.
        mTask = new GetZhouBianListTask();
        mTask.execute();
    }

    private void findViews() {
        mMapView = (ImageView) findViewById(R.id.map_view);
        mMapView.setBackgroundResource(R.drawable.map_but_1);
        mMapView.setVisibility(View.VISIBLE);
        mTitleView = (TextView) findViewById(R.id.title_view);
        mTitleView.setText(R.string.zhoubian_tuangou);

        mListView = (ListView) findViewById(R.id.list_view);
        mProgress = findViewById(R.id.progress);
        mNoDataView = findViewById(R.id.no_data_info);

        mMapView.setOnClickListener(this);

        mBackView = (ImageView) findViewById(R.id.back_view);
        mBackView.setBackgroundResource(R.drawable.class_bg);
        mBackView.setVisibility(View.VISIBLE);

        mBackView.setOnClickListener(this);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ZhouBianActivity.this, TuanGoDetailActivity.class);
                // The id is sent as a String, built by appending an empty string to getId().
                intent.putExtra("ID", mList.get(position).getId() + "");
                startActivity(intent);
            }
        });

        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_view: {
                Intent intent = new Intent(ZhouBianActivity.this, TuanGoClassActivity.class);
                // The picker is opened with an empty city id.
                intent.putExtra("CITY_ID", "");
                this.startActivityForResult(intent, CLASS_CODE);
            }
            break;
            case R.id.map_view: {
                Intent intent = new Intent(this, TeamMapActivity.class);
                // Extras put before a parse failure stay on the intent, and the map still opens;
                // with no filter only class_name is sent, which may be null before any pick.
                try {
                    intent.putExtra("class_name", mClassName);
                    if (mGroupId.length() > 0) intent.putExtra("group_id", Integer.parseInt(mGroupId));
                    if (mSubId.length() > 0) intent.putExtra("sub_id", Integer.parseInt(mSubId));
                } catch (Exception e) {
                }
                startActivity(intent);
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CODE 0 clears both filters and shows all deals. CODE 1 with TYPE 0 sets a group filter
        // and TYPE 1 sets a sub filter, each clearing the other; for example TYPE 0 with ID 12
        // gives groupId "12" and subId "". With any other CODE the filters stay as they were but
        // the list still reloads.
        if (resultCode == RESULT_OK) {
            int code = data.getIntExtra("CODE", -1);
            if (code == 0) {
                mGroupId = "";
                mSubId = "";
                mClassName = "全部";
            } else if (code == 1) {
                // 选择分类
                int type = data.getIntExtra("TYPE", -1);
                if (type == 0) {
                    mGroupId = data.getIntExtra("ID", 0) + "";
                    mSubId = "";
                } else if (type == 1) {
                    mSubId = data.getIntExtra("ID", 0) + "";
                    mGroupId = "";
                }
                // Set for any TYPE, including values other than 0 and 1, which leave both ids
                // untouched.
                mClassName = data.getStringExtra("class_name");
            }

            // The list is cleared before the new task starts so that its offset is 0; a load still
            // running for the old filter is cancelled so that its rows do not land in the new list.
            Utils.cancelTaskInterrupt(mTask);
            mList.clear();
            setVis();
            mTask = new GetZhouBianListTask();
            mTask.execute();
        }
    }

    /**
     * Restores the list layout and hides the progress and no-data views; onPostExecute hides the
     * list again if nothing is left to show.
     */
    private void setVis() {
        mPullToRefreshView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
        mNoDataView.setVisibility(View.GONE);
    }

    private class GetZhouBianListTask extends AsyncTask<Void, Void, List<TeamBean>> {
        @Override
        protected List<TeamBean> doInBackground(Void... params) {
            // Without a network the task returns null, which onPostExecute treats like an empty
            // page.
            if (!NetUtil.checkNetStatus(ZhouBianActivity.this)) {
                return null;
            }
            try {
                HttpClient client = new HttpClient();
                // The offset is the number of rows already loaded, so with 20 rows and a page size
                // of COMMON_SIZE the next request starts at 20; a header refresh sends 0 instead.
                // mList.size() is read on the background thread when the request is built.
                JSONObject json = client.post("http://api.deals.example:8080/dealsapi/api/TeamAction_getNearTeamList",
                        new PostParameter[]{
                                new PostParameter("index", mRefreshFlag ? 0 : mList.size()),
                                new PostParameter("size", PropertyField.COMMON_SIZE), new PostParameter("subId", mSubId),
                                new PostParameter("groupId", mGroupId), new PostParameter("lat", mLat.intValue()),
                                new PostParameter("lng", mLng.intValue())
                        }).asJSONObject();
                // Only code 1 counts as success, and then the "result" string is parsed as a JSON
                // array of TeamBean. A reply with no code, any other code or any exception yields
                // null.
                if (!json.isNull("code")) {
                    int code = json.getInt("code");
                    if (code != 1) {
                        return null;
                    }
                    return mGson.fromJson(json.getString("result"), new TypeToken<List<TeamBean>>() {
                    }.getType());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<TeamBean> result) {
            setVis();

            if (result != null && result.size() > 0) {
                // A refresh swaps in the new page as the whole list and clears the flag, so later
                // footer loads append again.
                if (mRefreshFlag) {
                    mList = result;
                    mRefreshFlag = false;
                } else {
                    mList.addAll(result);
                }
                // The adapter is created on the first non-empty result; later results only notify
                // it, because it reads mList directly.
                if (mAdapter == null) {
                    mAdapter = new MyAdapter(ZhouBianActivity.this);
                    mListView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }

                // A page shorter than the requested size means the server has no more rows; a
                // full page leaves paging on even if the next page comes back empty.
                if (result.size() < PropertyField.COMMON_SIZE) {
                    mMoreFlag = false;
                } else {
                    mMoreFlag = true;
                }
            } else {
                // A failed or empty load turns paging off but keeps the rows already shown.
                mMoreFlag = false;
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            }
            // When nothing is loaded the list is replaced by the no-data view, whose text depends
            // on a fresh network check at this moment.
            if (mList != null && mList.size() <= 0) {
                mPullToRefreshView.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                mNoDataView.setVisibility(View.VISIBLE);

                if (!NetUtil.checkNetStatus(ZhouBianActivity.this)) {
                    ((TextView) mNoDataView.findViewById(R.id.error_info_id)).setText(R.string.no_net_work);
                } else {
                    ((TextView) mNoDataView.findViewById(R.id.error_info_id)).setText(R.string.not_data);
                }
            }

        }
    }

    /**
     * Binds each TeamBean in mList to an index_list_item row, loading thumbnails through a bitmap
     * cache and a background drawable fetch.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private BitmapManager manager;

        public MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            manager = BitmapManager.getInstance();
        }

        /**
         * Caches the row's child views in the row's tag so a reused row skips findViewById.
         */
        class ViewHolder {
            TextView content, name, price_now, price_old, personNum;
            ImageView image, image_no_yuyue;
            TextView fanliView;
            View fanliParentView;
            ImageView imageNew;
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
            // The row position serves as the id; the deal id is read from mList on click.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {

                convertView = inflater.inflate(R.layout.index_list_item, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView
                        .findViewById(R.id.image);
                holder.image_no_yuyue = (ImageView) convertView
                        .findViewById(R.id.image_no_yuyue);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.content = (TextView) convertView
                        .findViewById(R.id.content);
                holder.price_now = (TextView) convertView
                        .findViewById(R.id.price_now);
                holder.price_old = (TextView) convertView
                        .findViewById(R.id.price_old);
                holder.imageNew = (ImageView) convertView.findViewById(R.id.newTgView);
                holder.personNum = (TextView) convertView.findViewById(R.id.person_num);
                holder.fanliParentView = convertView.findViewById(R.id.fanli_parent_view);
                holder.fanliView = (TextView) convertView.findViewById(R.id.fanli_view);

                convertView.setTag(holder);
            }

            TeamBean bean = mList.get(position);

            // A null or 0 isNew value hides the new-deal badge.
            if (bean.getIsNew() != null && bean.getIsNew() != 0) {
                holder.imageNew.setVisibility(View.VISIBLE);
            } else {
                holder.imageNew.setVisibility(View.GONE);
            }

            // Once the cache holds more than 30 bitmaps it is emptied completely, which bounds how
            // many thumbnails stay in memory.
            if (manager.count() > 30) {
                manager.clear();
            }

            // 图片
            holder.image.setImageResource(R.drawable.loading);

            // The image path is placed after a fixed static-file prefix, and every ".jpg" in it
            // becomes "_mob_android.jpg", so "a/b.jpg" requests "a/b_mob_android.jpg".
            if (!Utils.isEmpty(bean.getImage())) {
                // 从内存中取，如果没有就去取网络上的
                String path = ("http://static.deals.example/static/" + bean.getImage())
                        .replace(".jpg", "_mob_android.jpg");
                // A cached bitmap has already been scaled to the placeholder size, so it is shown
                // as it is.
                if (manager.containt(path)) {
                    holder.image.setImageBitmap(manager.getBitmap(path));
                } else {
                    try {
                        // The callback shrinks the image to the placeholder size, shows it and
                        // caches it under the path. Notifying the adapter makes visible rows bind
                        // again, so a row whose view was reused in the meantime reads its own
                        // bitmap from the cache.
                        Drawable drawable = DrawableManager.getInstance()
                                .fetchDrawableOnThread(path,
                                        new DrawableManager.ImageCallback() {

                                            @Override
                                            public void imageLoaded(
                                                    Drawable imageDrawable,
                                                    String imageUrl) {
                                                if (imageDrawable != null) {
                                                    Bitmap bitmap = ((BitmapDrawable) imageDrawable)
                                                            .getBitmap();
                                                    bitmap = ImageOper
                                                            .createBitmapThumbnail(
                                                                    bitmap,
                                                                    mWidth,
                                                                    mHeight);
                                                    holder.image
                                                            .setImageBitmap(bitmap);
                                                    manager.add(path, bitmap);
                                                    mAdapter.notifyDataSetChanged();
                                                } else {
                                                    holder.image
                                                            .setImageResource(R.drawable.load_fail);
                                                }
                                            }
                                        });
                        // A drawable returned at once is scaled and shown but not added to the
                        // bitmap cache; if no drawable and no callback arrive, or an exception is
                        // swallowed, the row keeps the loading image.
                        if (drawable != null) {
                            Bitmap bitmap = ((BitmapDrawable) drawable)
                                    .getBitmap();
                            bitmap = ImageOper.createBitmapThumbnail(
                                    bitmap, mWidth, mHeight);
                            holder.image.setImageBitmap(bitmap);
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                holder.image.setImageResource(R.drawable.load_fail);
            }
            // Booking "Y" hides the no-reservation mark; any other value shows it.
            if (bean.getBooking().equals("Y")) {
                holder.image_no_yuyue.setVisibility(View.GONE);
            } else {
                holder.image_no_yuyue.setVisibility(View.VISIBLE);
            }
            holder.name.setText(bean.getPartnerTitle());
            holder.content.setText(bean.getProduct());
            holder.price_now.setText(bean.getTeam_price() + "");
            holder.price_old.setText(bean.getMarket_price() + "元");
            // An empty distance shows "未知"; otherwise "km" is appended to the server string.
            holder.personNum.setText(Utils.isEmpty(bean.getDistStr()) ? "未知" : bean.getDistStr() + "km");

            try {
                // The credit is shown only when it parses to a positive int; zero, negatives,
                // non-numbers and a parse exception all hide it.
                int fanli = Integer.parseInt(bean.getCredit());
                if (fanli > 0) {
                    holder.fanliParentView.setVisibility(View.VISIBLE);
                    holder.fanliView.setText(fanli + "");
                } else {
                    holder.fanliParentView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                holder.fanliParentView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // The load starts after a one-second delay; the footer indicator is closed before the new
        // task runs. Because mRefreshFlag is normally false, the request uses the current list
        // size as its offset.
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mTask == null) return; // onDestroy has run
                mPullToRefreshView.onFooterRefreshComplete();
                // 取消之前未完成的任务
                if (mTask != null) {
                    Utils.cancelTaskInterrupt(mTask);
                }
                mTask = new GetZhouBianListTask();
                mTask.execute();
            }
        }, 1000);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Like the footer, but it sets mRefreshFlag so the new task requests offset 0 and replaces
        // the list, and it closes the header indicator after starting the task.
        mPullToRefreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mTask == null) return; // onDestroy has run
                mRefreshFlag = true;
                // 取消之前未完成的任务
                if (mTask != null) {
                    Utils.cancelTaskInterrupt(mTask);
                }
                mTask = new GetZhouBianListTask();
                mTask.execute();
                mPullToRefreshView.onHeaderRefreshComplete();
            }
        }, 1000);
    }
}
