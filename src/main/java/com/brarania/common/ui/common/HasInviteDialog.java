/*
 * Static factory for a centered, transparent-background dialog saying an invitation was already
 * sent. Its single button dismisses the dialog, then calls the listener registered through
 * setOnIKnownClickListener.
 */
package com.brarania.common.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welsanex.askdr.R;

/**
 * 已邀请提示自定义AlertDialog对话框
 */

public class HasInviteDialog {

	/**
	 * One listener shared by every dialog this class creates. It must be set before the button is
	 * tapped, since the click handler calls it without a null check.
	 */
	private static IKnown iKnown;

	public static AlertDialog creatAlertDialog(Context cx) {
		final AlertDialog dlg = new AlertDialog.Builder(cx).create();
		dlg.show();
		Window window = dlg.getWindow();
		// setContentView()必须要放在show()的后面才能显示
		window.setContentView(R.layout.dialog_has_invite);
		// 指定窗口显示的位置
		window.setGravity(Gravity.CENTER);
		// 将dialog的背景置为透明
		window.setBackgroundDrawableResource(R.color.transport);

		TextView knowTxt = (TextView) window.findViewById(R.id.txt_i_known);
		knowTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dlg.dismiss();
				iKnown.iKnown();
			}
		});
		return dlg;
	}

	public static void setOnIKnownClickListener(IKnown listener) {
		iKnown = listener;
	}

	/**
	 * “我知道了”点击回调
	 */
	public interface IKnown {
		void iKnown();
	}
}
