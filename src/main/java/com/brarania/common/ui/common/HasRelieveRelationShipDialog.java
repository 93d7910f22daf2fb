/*
 * Static factory for a centered confirmation dialog about ending the relationship with a host. The
 * title joins a leading string, the host id and a closing string that differs between application
 * type 1 and other types. Both buttons dismiss the dialog before calling the registered
 * OnAlertDialogListener. Dismissal also clears the stored context and button references.
 */
package com.brarania.common.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;

/**
 * 确认解除关系自定义AlertDialog对话框
 */

public class HasRelieveRelationShipDialog {

	/**
	 * These static fields hold only the most recent dialog's views and context, and the dismissal
	 * of any dialog from this class nulls them.
	 */
	private static TextView ok;
	private static TextView cancle;
	/**
	 * Must be set through setOnAlertDialoglistener before a button is tapped, since the handlers
	 * call it without a null check; dismissal does not clear it.
	 */
	public static OnAlertDialogListener listenr;

	private static Context context;

	public static AlertDialog creatAlertDialog(Context cx, String hostId) {
		context = cx;
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		Window window = dlg.getWindow();
		// setContentView()必须要放在show()的后面才能显示
		window.setContentView(R.layout.dialog_has_relieve_relationship);
		// 指定窗口显示的位置
		window.setGravity(Gravity.CENTER);
		// 将dialog的背景置为透明
		window.setBackgroundDrawableResource(R.color.transport);

		TextView title = (TextView) window.findViewById(R.id.title);
		int applicationType = AppContext.getAppContext().getApplicationType();
		if (applicationType == 1) {
			title.setText(context.getString(R.string.relieve_relation_part_one) + hostId + context.getString(R.string.relieve_relation_part_two));
		} else {
			title.setText(context.getString(R.string.relieve_relation_part_one) + hostId + context.getString(R.string.relieve_relation_part_patient));
		}

		ok = (TextView) window.findViewById(R.id.ok);
		cancle = (TextView) window.findViewById(R.id.cancel);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				listenr.handleOkClick();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				listenr.handleDismissClick();
			}
		});
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				context = null;
				ok = null;
				cancle = null;
			}
		});

		return dlg;
	}

	public static void setOnAlertDialoglistener(OnAlertDialogListener l) {
		listenr = l;
	}
}
