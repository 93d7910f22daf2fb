/*
 * Creates and shows a loading dialog from view_progressbar as soon as it is constructed, either
 * with the view_dialog style or with a transparent window background and a caller-supplied title.
 * The back key can cancel it but touches outside cannot, and dismiss closes it and drops the
 * reference.
 */
package com.brarania.common.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welsanex.askdr.R;

/**
 * 页面加载进度对话框
 */
public class ViewProgressDialog {

	private Dialog progress;

	public ViewProgressDialog(Context context) {
		Dialog dialog = new Dialog(context, R.style.view_dialog);
		View v = LayoutInflater.from(context).inflate(
				R.layout.view_progressbar, null);
		dialog.setContentView(v);
		initDialog(dialog);
	}

	public ViewProgressDialog(Context context, String loadTitle) {
		Dialog dialog = new Dialog(context);
		dialog.getWindow().setBackgroundDrawableResource(R.color.transport);
		View v = LayoutInflater.from(context).inflate(
				R.layout.view_progressbar, null);
		TextView loadTitleTextView = (TextView) v
				.findViewById(R.id.loadTitleTextView);
		loadTitleTextView.setText(loadTitle);
		dialog.setContentView(v);
		initDialog(dialog);
	}

	/**
	 * 显示窗口
	 */
	private void initDialog(Dialog dialog) {
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		progress = dialog;
		progress.show();
	}

	/**
	 * 注销窗口
	 */
	public void dismiss() {
		// After a dismissal progress is null, so repeated calls do nothing and getProgressDialog
		// returns null; a dialog that is no longer showing is kept as it is.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
			progress = null;
		}
	}

	/**
	 * 获取窗口对象
	 */
	public Dialog getProgressDialog() {
		return progress;
	}
}
