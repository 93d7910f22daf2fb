/*
 * Hosts a single root fragment in a FrameLayout built in code. The "__param_target_fragment" extra
 * names the fragment class, which defaults to LoginFragment. The fragment is created reflectively
 * and tagged with its class name. When the back stack is empty, the Back key must be pressed twice
 * within 2 seconds to finish.
 */
package com.brarania.doctor.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.BaseFragmentActivity;
import com.brarania.common.util.CustomToash;
import com.brarania.doctor.ui.login.controller.LoginFragment;

public class LoginActivity extends BaseFragmentActivity {
	private long lastBackKeyTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout mContentLayout = new FrameLayout(this);
		// The id is needed so the fragment transaction below can target R.id.container.
		mContentLayout.setId(R.id.container);
		setContentView(mContentLayout);
		Intent intent = getIntent();
		String fragClassName = LoginFragment.class.getName();
		Bundle bundleParam = intent.getExtras();
		if (bundleParam != null) {
			// A bundle without this key yields null, which the next check turns back into
			// LoginFragment.
			fragClassName = bundleParam.getString("__param_target_fragment");
		}
		if (fragClassName == null) {
			fragClassName = LoginFragment.class.getName();
		}
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would create a duplicate.
		if (savedInstanceState == null) {
			try {
				// Any failure, such as an unknown class, no public no-arg constructor or a class
				// that is not an AbsBaseFragment, is logged and leaves the container empty.
				AbsBaseFragment rootFragment = (AbsBaseFragment) Class.forName(fragClassName).newInstance();
				getSupportFragmentManager().beginTransaction().replace(R.id.container, rootFragment, fragClassName).commit();
			} catch (Exception e) {
				logger.error(e.toString(), e);
			}
		} else {
			getSupportFragmentManager().findFragmentByTag(fragClassName);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            final FragmentManager fm = getSupportFragmentManager();
            int stackCount = fm.getBackStackEntryCount();
            // If fragments are on the back stack, the key falls through to the base class.
            if (stackCount == 0) {
                // a second back press within 2 seconds exits
                if((System.currentTimeMillis() - lastBackKeyTime) > 2000){
                    // For example, a first press at 0 ms shows the toast and records the time, a
                    // press at 1500 ms finishes, and a press at 2500 ms shows the toast again.
                    CustomToash.showToast(this, R.string.exit_on_key_down_more, 1000);
                    lastBackKeyTime = System.currentTimeMillis();
                    return true;
                }else{
                    finish();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
	}

}
