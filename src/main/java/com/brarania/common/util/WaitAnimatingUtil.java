/*
 * Shows and hides the single wait dialog held by AppContext on the current activity, using
 * fragment transactions that tolerate state loss.
 */
package com.brarania.common.util;

import android.support.v4.app.FragmentTransaction;

import com.brarania.common.AppContext;
import com.brarania.common.base.BaseFragmentActivity;
import com.brarania.common.ui.common.WaitAnimatingDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitAnimatingUtil {
	private static Logger logger = LoggerFactory
			.getLogger(WaitAnimatingUtil.class);
	
	public static void startWaitAnimating() {
		AppContext context = AppContext.getAppContext();
		BaseFragmentActivity curActivity = context.getCurrentActivity();
		WaitAnimatingDialog waitDialog = context
				.getWaitAnimatingDialog();
		
		// Without a current activity nothing is shown and only a debug line is logged.
		if(curActivity != null) {
			FragmentTransaction ft = curActivity.getSupportFragmentManager().beginTransaction();
			ft.add(waitDialog, null);
			ft.commitAllowingStateLoss();
		} else {
			logger.debug("waitanimating getWaitAnimatingDialog From AppContext is null");
		}
	}
	
	public static void stopWaitAnimating() {
		AppContext context = AppContext.getAppContext();
		WaitAnimatingDialog waitDialog = context
				.getWaitAnimatingDialog();
		BaseFragmentActivity curActivity = context.getCurrentActivity();
		if(curActivity != null) {
			// Running pending transactions first applies an add just committed by
			// startWaitAnimating, so isAdded below sees it and a quick start then stop still
			// dismisses the dialog.
			curActivity.getSupportFragmentManager().executePendingTransactions();
		}
		
		// Dismisses only while the dialog is added; otherwise the call does nothing.
		if(waitDialog.isAdded()) {
			waitDialog.dismissAllowingStateLoss();
		}
	}
}
