/*
 * Vertical layout that tracks its first AdapterView child and, at inflation, adds a hidden header
 * above it and a hidden footer below it. onInterceptTouchEvent measures the finger's total travel
 * since ACTION_DOWN and takes over the gesture once that travel passes the threshold while the
 * list is at its top or bottom edge. On ACTION_UP the chosen direction shows the header or footer,
 * sets a shared refreshing flag and calls the matching listener. While the flag is set, no new
 * pull can start until the owner calls a complete method.
 */
package com.solvilio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.solvilio.R;

/**
 * 下拉刷新、上拉加载更多的容器
 * 子view里的列表(AdapterView)在顶部时下拉 -> OnHeaderRefreshListener,
 * 在底部时上拉 -> OnFooterRefreshListener.
 * 刷新中显示header/footer，调用onHeaderRefreshComplete()/onFooterRefreshComplete()后隐藏
 */
public class PullToRefreshView extends LinearLayout {
	// 拉动状态
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;
	// 触发刷新的拉动距离(dp)
	private static final int PULL_DISTANCE_DP = 40;

	private View mHeaderView;
	private View mFooterView;
	private AdapterView<?> mAdapterView;

	/**
	 * Pull distance in pixels: 40 dp times the screen density, for example 80 px at density 2.0.
	 */
	private int mThreshold;
	/**
	 * Raw Y of the last ACTION_DOWN; every move is measured from here, not from the previous move.
	 */
	private int mLastY;
	private int mPullState = PULL_NONE;
	/**
	 * Shared by both directions, so a header refresh in progress also blocks pulling up.
	 */
	private boolean mRefreshing = false;

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mThreshold = (int) (PULL_DISTANCE_DP * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				// Only the first AdapterView found is tracked; with none, pulls never trigger.
				mAdapterView = (AdapterView<?>) getChildAt(i);
				// 列表占满header和footer之间的空间
				mAdapterView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
				break;
			}
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		mHeaderView = inflater.inflate(R.layout.refresh_header, this, false);
		mHeaderView.setVisibility(View.GONE);
		// Index 0 puts the header above the list, and the footer is appended last, below it.
		addView(mHeaderView, 0);
		mFooterView = inflater.inflate(R.layout.refresh_footer, this, false);
		mFooterView.setVisibility(View.GONE);
		addView(mFooterView);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			mPullState = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes the rest of the gesture away from the list, so later events go
			// to onTouchEvent.
			mPullState = pullState(y - mLastY);
			return mPullState != PULL_NONE;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			mPullState = PULL_NONE;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Once a direction is chosen it holds until UP or CANCEL, even if the finger moves
			// back.
			if (mPullState == PULL_NONE) {
				mPullState = pullState(y - mLastY);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mPullState == PULL_DOWN) {
				headerRefreshing();
			} else if (mPullState == PULL_UP) {
				footerRefreshing();
			}
			mPullState = PULL_NONE;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mPullState = PULL_NONE;
			return true;
		}
		return super.onTouchEvent(e);
	}

	/**
	 * 拉动距离够了且列表在顶部/底部时返回拉动方向
	 */
	private int pullState(int deltaY) {
		if (mRefreshing || mAdapterView == null) {
			return PULL_NONE;
		}
		// Example with an 80 px threshold: 100 px down at the top gives PULL_DOWN, 100 px up at
		// the bottom gives PULL_UP, and 60 px either way gives nothing.
		if (deltaY >= mThreshold && isListTop()) {
			return PULL_DOWN;
		}
		if (-deltaY >= mThreshold && isListBottom()) {
			return PULL_UP;
		}
		return PULL_NONE;
	}

	private boolean isListTop() {
		// An empty list counts as both top and bottom, so a pull in either direction works on it.
		if (mAdapterView.getCount() == 0 || mAdapterView.getChildCount() == 0) {
			return true;
		}
		// The first item must be the first visible one and must not be scrolled under the top
		// padding.
		return mAdapterView.getFirstVisiblePosition() == 0
				&& mAdapterView.getChildAt(0).getTop() >= mAdapterView.getPaddingTop();
	}

	private boolean isListBottom() {
		int count = mAdapterView.getCount();
		if (count == 0 || mAdapterView.getChildCount() == 0) {
			return true;
		}
		View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
		return mAdapterView.getLastVisiblePosition() == count - 1
				&& last.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom();
	}

	private void headerRefreshing() {
		// The flag is set before the listener runs, so a listener that completes at once clears it
		// again.
		mRefreshing = true;
		mHeaderView.setVisibility(View.VISIBLE);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mRefreshing = true;
		mFooterView.setVisibility(View.VISIBLE);
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	/**
	 * 下拉刷新完成，隐藏header
	 */
	public void onHeaderRefreshComplete() {
		// Either complete method clears the one shared flag.
		mHeaderView.setVisibility(View.GONE);
		mRefreshing = false;
	}

	/**
	 * 加载更多完成，隐藏footer
	 */
	public void onFooterRefreshComplete() {
		mFooterView.setVisibility(View.GONE);
		mRefreshing = false;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
