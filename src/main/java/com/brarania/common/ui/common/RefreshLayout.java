package com.brarania.common.ui.common;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.welsanex.askdr.R;

/**
 * ClassName: RefreshLayout <br>
 * Function: 下拉刷新 + 上拉加载更多: 列表已到底部时再向上拉, 显示footer并回调OnLoadListener. <br>
 * The list is the ListView child (an ExpandableListView in the bill screen); R.layout.footer is
 * shown under it while loading.
 */
public class RefreshLayout extends SwipeRefreshLayout {

	public interface OnLoadListener {
		void onLoad();
	}

	private final int touchSlop;
	private ListView listView;
	private View footerView;
	private OnLoadListener onLoadListener;
	private boolean loading;
	private boolean footerAdded;
	private float downY;
	private float lastY;

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnLoadListener(OnLoadListener listener) {
		this.onLoadListener = listener;
	}

	/**
	 * true shows the loading footer under the list, false removes it.
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
		findListView();
		if (listView == null) {
			return;
		}
		if (loading) {
			if (footerView == null) {
				footerView = LayoutInflater.from(getContext()).inflate(R.layout.footer, listView, false);
			}
			if (!footerAdded) {
				listView.addFooterView(footerView, null, false);
				footerAdded = true;
			}
		} else if (footerAdded) {
			listView.removeFooterView(footerView);
			footerAdded = false;
			downY = 0;
			lastY = 0;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		findListView();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getRawY();
			lastY = downY;
			break;
		case MotionEvent.ACTION_MOVE:
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			lastY = event.getRawY();
			if (canLoad()) {
				setLoading(true);
				onLoadListener.onLoad();
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Loads when a listener is set, nothing is loading or refreshing, the finger moved up and the
	 * last row of the list is on screen.
	 */
	private boolean canLoad() {
		return onLoadListener != null && !loading && !isRefreshing() && downY - lastY >= touchSlop
				&& isBottom();
	}

	private boolean isBottom() {
		if (listView == null || listView.getAdapter() == null) {
			return false;
		}
		int count = listView.getAdapter().getCount();
		return count > 0 && listView.getLastVisiblePosition() == count - 1;
	}

	private void findListView() {
		if (listView != null) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof ListView) {
				listView = (ListView) getChildAt(i);
				return;
			}
		}
	}
}
