package com.brarania.common.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * ClassName: KBFragmentTabHost <br>
 * Function: 主界面的Tab容器; 与FragmentTabHost不同, 切换Tab时只隐藏/显示Fragment, 不销毁它们的View. <br>
 * Each tab's fragment is created on its first selection and then kept, so its view (and what it
 * added to the window, like the letter overlay of the patient list) lives as long as the activity.
 */
public class KBFragmentTabHost extends FragmentTabHost {

	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	private Context context;
	private FragmentManager fragmentManager;
	private int containerId;
	private TabHost.OnTabChangeListener onTabChangeListener;
	private TabInfo lastTab;
	private boolean attached;

	private static final class TabInfo {
		final String tag;
		final Class<?> clss;
		final Bundle args;
		Fragment fragment;

		TabInfo(String tag, Class<?> clss, Bundle args) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	/**
	 * Gives every tab an empty view; the real content is the fragment in the container.
	 */
	private static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context context;

		DummyTabFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public KBFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup(context, manager, containerId);
		this.context = context;
		this.fragmentManager = manager;
		this.containerId = containerId;
	}

	@Override
	public void setOnTabChangedListener(TabHost.OnTabChangeListener l) {
		onTabChangeListener = l;
	}

	@Override
	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new DummyTabFactory(context));
		String tag = tabSpec.getTag();
		TabInfo info = new TabInfo(tag, clss, args);
		if (attached) {
			// A fragment restored from saved state is hidden until its tab is chosen.
			info.fragment = fragmentManager.findFragmentByTag(tag);
			if (info.fragment != null && !info.fragment.isHidden()) {
				fragmentManager.beginTransaction().hide(info.fragment).commit();
			}
		}
		tabs.add(info);
		addTab(tabSpec);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		String currentTag = getCurrentTabTag();
		FragmentTransaction ft = null;
		for (TabInfo tab : tabs) {
			tab.fragment = fragmentManager.findFragmentByTag(tab.tag);
			if (tab.fragment != null && !tab.tag.equals(currentTag)) {
				if (ft == null) {
					ft = fragmentManager.beginTransaction();
				}
				ft.hide(tab.fragment);
			} else if (tab.fragment != null) {
				lastTab = tab;
			}
		}
		attached = true;
		ft = doTabChanged(currentTag, ft);
		if (ft != null) {
			ft.commit();
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
	}

	@Override
	public void onTabChanged(String tabId) {
		if (attached) {
			FragmentTransaction ft = doTabChanged(tabId, null);
			if (ft != null) {
				ft.commit();
			}
		}
		if (onTabChangeListener != null) {
			onTabChangeListener.onTabChanged(tabId);
		}
	}

	private FragmentTransaction doTabChanged(String tabId, FragmentTransaction ft) {
		TabInfo newTab = null;
		for (TabInfo tab : tabs) {
			if (tab.tag.equals(tabId)) {
				newTab = tab;
			}
		}
		if (newTab == null || lastTab == newTab) {
			return ft;
		}
		if (ft == null) {
			ft = fragmentManager.beginTransaction();
		}
		if (lastTab != null && lastTab.fragment != null) {
			ft.hide(lastTab.fragment);
		}
		if (newTab.fragment == null) {
			newTab.fragment = Fragment.instantiate(context, newTab.clss.getName(), newTab.args);
			ft.add(containerId, newTab.fragment, newTab.tag);
		} else {
			ft.show(newTab.fragment);
		}
		lastTab = newTab;
		return ft;
	}
}
