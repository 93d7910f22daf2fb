/*
 * Pager adapter serving a fixed list of fragments, one page per item, with optional titles and
 * icon resources looked up by the same index.
 */
package com.brarania.doctor.ui.login.controller.protection.fogetPwd;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ClassName: FragmentPageAdapter <br>
 * Function: 找回密码各页的适配器: 一页一个Fragment, 可选的页标题和图标(null表示没有). <br>
 */
public class FragmentPageAdapter extends FragmentPagerAdapter implements IconPager {

	private final List<Fragment> fragments;
	private final String[] titles;
	private final int[] icons;

	public FragmentPageAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles, int[] icons) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
		this.icons = icons;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// A null array, or one shorter than the fragment list, gives a null title for the pages it
		// lacks.
		return titles != null && position < titles.length ? titles[position] : null;
	}

	@Override
	public int getIconResId(int index) {
		// 0 means no icon. It is returned for a null array or for an index past the array's end.
		return icons != null && index < icons.length ? icons[index] : 0;
	}
}
