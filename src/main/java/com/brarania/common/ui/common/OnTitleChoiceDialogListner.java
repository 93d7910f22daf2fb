/*
 * Single no-argument callback, choiceTitleClick, with no return value.
 */
package com.brarania.common.ui.common;

/**
 * 选择体检报告标题
 */

public interface OnTitleChoiceDialogListner {

	void choiceTitleClick();

}
