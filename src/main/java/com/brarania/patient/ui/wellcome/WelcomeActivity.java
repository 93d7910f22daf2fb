/*
 * Shows the welcome screen by building a bare FrameLayout in code, setting the application type,
 * and adding the welcome fragment only on a fresh start.
 */
package com.brarania.patient.ui.wellcome;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.BaseFragmentActivity;
import com.brarania.patient.ui.wellcome.controller.WelcomeFragment;

/**
 * 欢迎界面
 * 
 */
public class WelcomeActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout mFrameLayout = new FrameLayout(this);
		// The id lets the transaction target this view, and lets a restored fragment reattach to
		// it after recreation.
		mFrameLayout.setId(R.id.wellcome_container);
		setContentView(mFrameLayout);
		AppContext.getInstance().setApplicationType(2);
		// After recreation the fragment manager restores the fragment itself, so replacing again
		// would create a second instance.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.wellcome_container, new WelcomeFragment(), WelcomeFragment.TAG)
					.commit();
		} else {
			getSupportFragmentManager()
					.findFragmentByTag(WelcomeFragment.TAG);
		}

	}

}
