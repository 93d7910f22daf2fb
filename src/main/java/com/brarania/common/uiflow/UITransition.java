/*
 * Plays the slide animations of an activity switch: new screens enter from the right and finishing
 * screens leave to the right; call each right after startActivity or finish.
 */
package com.brarania.common.uiflow;

import android.app.Activity;

import com.welsanex.askdr.R;

/**
 * ClassName: UITransition <br>
 * Function: Activity切换动画. <br>
 */
public class UITransition {

	public static void setActivityStartRightIn(Activity activity) {
		activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}

	public static void setActivityFinishRightOut(Activity activity) {
		activity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}
}
