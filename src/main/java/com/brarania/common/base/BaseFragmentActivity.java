/*
 * Base activity that shares app-wide UI state through the AppContext singleton. On resume it
 * records itself as the current activity and marks the app visible, and on stop it marks the app
 * hidden. Window focus changes are mirrored the same way. It also holds the fragment that
 * AbsBaseFragment reports as current, and it forwards activity results to UIFlowManager.
 */
package com.brarania.common.base;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.brarania.common.AppContext;
import com.brarania.common.uiflow.UIFlowManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: BaseFragmentActivity <br>
 * Function: 所有Activity的基类，记录当前Activity、当前Fragment及前后台状态. <br>
 */
public class BaseFragmentActivity extends FragmentActivity {
	protected Logger logger = LoggerFactory.getLogger(getClass());
	private AbsBaseFragment currentFragment;

	public AbsBaseFragment getCurrentFragment() {
		return currentFragment;
	}

	/**
	 * Package-private, so only classes in this package, such as AbsBaseFragment, can set it.
	 */
	void setCurrentFragment(AbsBaseFragment currentFragment) {
		this.currentFragment = currentFragment;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppContext.getInstance().setCurrentActivity(this);
		AppContext.getInstance().setHidden(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only the activity recorded as current may mark the app hidden, so stopping one that
		// another activity has already replaced leaves the flag alone.
		if (AppContext.getInstance().getCurrentActivity() == this) {
			AppContext.getInstance().setHidden(true);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		AppContext.getInstance().setHasFocus(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UIFlowManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
