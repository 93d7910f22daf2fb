package com.brarania.common.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * ClassName: PullToRefreshView <br>
 * Function: 下拉刷新/上拉加载的容器; 目前只用到它的两个回调接口(医生端会话列表实现了它们). <br>
 */
public class PullToRefreshView extends LinearLayout {

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Called when the header has been pulled down far enough to refresh.
	 */
	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	/**
	 * Called when the footer has been pulled up far enough to load more.
	 */
	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
