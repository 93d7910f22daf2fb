package com.brarania.common.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welsanex.askdr.R;

/**
 * ClassName: ConfirmPhoneDialog <br>
 * Function: 发送验证码前确认手机号的对话框. <br>
 */
public class ConfirmPhoneDialog {

	private static OnAlertDialogListener listener;

	/**
	 * Shows the dialog at once with tip above phone. Callers set the listener after this call, so
	 * the buttons read it when clicked: both dismiss the dialog, then OK calls handleOkClick and
	 * cancel calls handleDismissClick.
	 */
	public static AlertDialog creatAlertDialog(Context context, String phone, String tip) {
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		Window window = dlg.getWindow();
		// the content view can be set only after show()
		window.setContentView(R.layout.dialog_login_confirm_phone);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(R.color.transport);

		((TextView) window.findViewById(R.id.title)).setText(tip);
		((TextView) window.findViewById(R.id.txt_phone_number)).setText(phone);
		window.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnAlertDialogListener l = listener;
				listener = null;
				dlg.dismiss();
				l.handleOkClick();
			}
		});
		window.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnAlertDialogListener l = listener;
				listener = null;
				dlg.dismiss();
				l.handleDismissClick();
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener = null;
			}
		});
		return dlg;
	}

	public static void setOnAlertDialoglistener(OnAlertDialogListener l) {
		listener = l;
	}
}
