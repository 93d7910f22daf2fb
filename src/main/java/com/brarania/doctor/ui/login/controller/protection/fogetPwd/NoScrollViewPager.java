/*
 * ViewPager whose swipe paging can be turned off with setNoScroll. While it is off, the pager
 * neither intercepts nor handles touches, so they reach the page views and pages change only
 * through code.
 */
package com.brarania.doctor.ui.login.controller.protection.fogetPwd;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ClassName: NoScrollViewPager <br>
 * Function: 可关闭手势翻页的ViewPager; 关闭后只能用setCurrentItem换页, 触摸交给页面本身. <br>
 */
public class NoScrollViewPager extends ViewPager {

	private boolean noScroll = false;

	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With noScroll set, the super call is skipped, so the pager never starts a drag.
		return !noScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !noScroll && super.onTouchEvent(ev);
	}
}
