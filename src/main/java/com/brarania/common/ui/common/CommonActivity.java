/*
 * Hosts one fragment chosen at run time. onCreate reads a class name and an argument bundle from
 * the launching intent, creates the fragment by reflection and places it in the common holder
 * layout. Key presses go to that fragment first; the activity handles them itself only when the
 * fragment does not consume them.
 */
package com.brarania.common.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.BaseFragmentActivity;
import com.brarania.common.uiflow.UITransition;

/**
 * {@link CommonActivity}是一个公共Activity，用于动态加载Fragment，并转发按键事件
 */
public class CommonActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_common);

			Intent intent = getIntent();
			Bundle bundleParam = intent.getExtras();
			String strFragmentCls = bundleParam.getString("__param_target_fragment");
			Bundle extra = bundleParam.getBundle("__param_bundle_param");

			@SuppressWarnings("unchecked")
			Class<AbsBaseFragment> fragmentCls = (Class<AbsBaseFragment>) Class.forName(strFragmentCls); // 将strFragmentCls指定的类加载到虚拟机内存中，返回该类加载到虚拟机后的Class对象
			// newInstance needs a public no-argument constructor. Any failure here, or missing
			// extras, lands in the catch below and leaves the holder empty.
			AbsBaseFragment targetFragment = fragmentCls.newInstance();
			targetFragment.setArguments(extra);

			this.getSupportFragmentManager().beginTransaction().replace(R.id.layout_common_holder, targetFragment).commit();
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean fragmentResult = false;
		AbsBaseFragment currentFragtment = getCurrentFragment();
		if (currentFragtment != null) {
			fragmentResult = currentFragtment.onKeyDown(keyCode, event);
		}

		// When the fragment declines, a back press with an empty back stack closes the activity
		// with the right-out transition; other keys go to the default handling.
		if (!fragmentResult) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && // 监听返回键的按下动作
					getSupportFragmentManager().getBackStackEntryCount() == 0) // 如果FragmentManager中的回退栈为空，即没有Fragment时
			{
				finish();
				UITransition.setActivityFinishRightOut(this);
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return fragmentResult;
	}

}
