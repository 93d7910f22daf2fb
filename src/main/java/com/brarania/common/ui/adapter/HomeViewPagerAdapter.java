package com.brarania.common.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ClassName: HomeViewPagerAdapter <br>
 * Function: 首页轮播图的页面适配器. <br>
 * With two or more views the pager is endless: position p shows view p modulo the view count, so
 * the banner can keep moving forward (MyViewPager starts at size * 10). One view or none gives
 * exactly that many pages.
 */
public class HomeViewPagerAdapter extends PagerAdapter {

	private List<View> views;

	public HomeViewPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		if (views == null) {
			return 0;
		}
		return views.size() > 1 ? Integer.MAX_VALUE : views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position % views.size());
		// A view can have one parent only; with few views the same one may still be attached
		// from a page that is being replaced.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		if (view.getParent() == container && !isShownElsewhere(container, position)) {
			container.removeView(view);
		}
	}

	private boolean isShownElsewhere(ViewGroup container, int position) {
		if (!(container instanceof ViewPager) || views == null || views.size() < 2) {
			return false;
		}
		ViewPager pager = (ViewPager) container;
		int limit = pager.getOffscreenPageLimit();
		long current = pager.getCurrentItem();
		for (int i = -limit; i <= limit; i++) {
			long other = current + i;
			if (other != position && other >= 0 && other % views.size() == position % views.size()) {
				return true;
			}
		}
		return false;
	}
}
