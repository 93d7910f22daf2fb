/*
 * Hosts the login screens in a single FrameLayout that carries the container id. It shows
 * whichever AbsBaseFragment subclass the launching intent names under "__param_target_fragment",
 * or LoginFragment when none is given. The fragment is built by reflection only on a fresh start.
 * Back handling depends on the fragment back stack.
 */
package com.brarania.patient.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.BaseFragmentActivity;
import com.brarania.common.util.CustomToash;
import com.brarania.patient.ui.login.controller.LoginFragment;

public class LoginActivity extends BaseFragmentActivity {

	private long lastBackKeyTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		frame.setId(R.id.container);
		setContentView(frame);

		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		// A missing extras bundle and a missing key both fall through to the LoginFragment default
		// below.
		String fragName = extra == null ? null : extra.getString("__param_target_fragment");
		if (fragName == null) {
			fragName = LoginFragment.class.getName();
		}
		
		if (savedInstanceState == null) {
			try {
				// The named class needs a public no-argument constructor. A bad name, failed cast
				// or instantiation error is only logged and leaves the container empty.
				AbsBaseFragment fragment = (AbsBaseFragment) Class.forName(fragName).newInstance();
				// The class name doubles as the fragment tag, so the recreated fragment can be
				// looked up by that same name.
				getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, fragName).commit();
			} catch(Exception e) {
				logger.error(e.toString(), e);
			}
		} else {
			getSupportFragmentManager().findFragmentByTag(fragName);
		}
		
	}
	
	@Override
	public void onBackPressed() {
	    // With exactly one entry on the back stack the activity is finished, and the superclass
	    // handler still runs afterwards.
	    if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
	        finish();
	    }
	    super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				// With nothing stacked, the first press shows a toast and opens a 2000 ms window.
				// Example: presses at 0 ms and 1500 ms close the activity, while presses at 0 ms
				// and 2500 ms only show the toast again.
				if (System.currentTimeMillis() - lastBackKeyTime > 2000) {
					CustomToash.showToast(this, R.string.exit_on_key_down_more, 1000);
					lastBackKeyTime = System.currentTimeMillis();
				} else {
					finish();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
