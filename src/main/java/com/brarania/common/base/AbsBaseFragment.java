/*
 * Base class for page fragments. A fragment that resumes while visible, or is shown again after
 * being hidden, registers itself with its host activity as the current fragment. Every navigation
 * request (going to an action name, going back with or without a result, going back to a root) is
 * handed to the UIFlowManager singleton with this fragment as the origin. Key presses are reported
 * as unhandled unless a subclass overrides onKeyDown.
 */
package com.brarania.common.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.brarania.common.uiflow.UIFlowManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: AbsBaseFragment <br>
 * Function: 所有页面Fragment的基类，通过UIFlowManager按动作名跳转与返回. <br>
 */
public abstract class AbsBaseFragment extends Fragment {
	protected Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public void onResume() {
		super.onResume();
		// A fragment hidden by a tab switch still resumes with its activity, so only a visible one
		// claims to be current. Hidden ones claim it later through onHiddenChanged.
		if (!isHidden()) {
			becomeCurrent();
		}
	}

	/**
	 * 页签切换时只隐藏/显示Fragment，重新显示的页签成为当前Fragment
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			becomeCurrent();
		}
	}

	private void becomeCurrent() {
		// Under a host that is not a BaseFragmentActivity, no current fragment is recorded and
		// this does nothing.
		if (getActivity() instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) getActivity()).setCurrentFragment(this);
		}
	}

	public void performGoAction(String action, Bundle data) {
		UIFlowManager.getInstance().go(this, action, data, null);
	}

	public void performGoAction(String action, Bundle data, ReturnResult returnResult) {
		UIFlowManager.getInstance().go(this, action, data, returnResult);
	}

	public void performBack() {
		UIFlowManager.getInstance().back(this, null);
	}

	public void performBack(Bundle result) {
		UIFlowManager.getInstance().back(this, result);
	}

	public void performBackToRoot() {
		UIFlowManager.getInstance().backToRoot(this);
	}

	public void performBackToMainRoot() {
		UIFlowManager.getInstance().backToMainRoot(this);
	}

	/**
	 * 按键先交给当前Fragment，返回true表示已处理
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
