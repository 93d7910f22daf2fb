package com.brarania.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * ClassName: KeyBoardUtil <br>
 * Function: 隐藏软键盘. <br>
 */
public class KeyBoardUtil {

	/**
	 * Hides the soft keyboard of the view that has focus in the activity. Nothing happens when no
	 * view has focus.
	 */
	public static void hide(Activity activity) {
		View focused = activity.getCurrentFocus();
		if (focused != null) {
			hideSoftKeyBoard(activity, focused);
		}
	}

	/**
	 * Hides the soft keyboard shown for the window that holds view.
	 */
	public static void hideSoftKeyBoard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
