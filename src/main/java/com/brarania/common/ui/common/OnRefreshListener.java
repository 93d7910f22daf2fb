package com.brarania.common.ui.common;

/**
 * 下拉刷新，上拉加载更多及滑动状态变化事件回调
 */

public interface OnRefreshListener {
	/**
	 * 下拉刷新事件响应函数
	 */
	void onDownRefresh();

	/**
	 * 上拉加载更多事件响应函数
	 */
	void onLoadMoring();

	/**
	 * 滑动状态变化状态响应函数
	 */
	void onScroolStop(int scrollState);

}
