/*
 * Builds and shows a centered custom alert dialog with two options, a relationship action and
 * cancel. Both options close the dialog and then report the choice through one static listener
 * that all dialogs built here share. That listener has to be registered through
 * setOnAlertDialoglistener before either option is tapped.
 */
package com.brarania.common.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.welsanex.askdr.R;

public class PatientDetailMoreDialog {
	/**
	 * Static and shared by every dialog this class creates, so registering a new listener replaces
	 * the previous one for all of them.
	 */
	public static OnAlertDialogListener listenr;

	public static AlertDialog creatAlertDialog(Context cx) { 
		final AlertDialog dlg = new AlertDialog.Builder(cx).create();
		// The dialog is shown before its window content is replaced, so the custom layout takes
		// the place of the default alert layout.
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_patient_detail_more);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(R.color.transport);
		TextView relieveRelationShip = ((TextView) window.findViewById(R.id.txt_relieve_relationship));
		TextView cancel = ((TextView) window.findViewById(R.id.cancel));
		
		relieveRelationShip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is dismissed before the listener runs, so the listener may open
				// another dialog without this one still on top.
				dlg.dismiss();
				listenr.handleOkClick();
			}
		});
		
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dlg.dismiss();
				listenr.handleDismissClick();
			}
		});

		return dlg;
	}

	public static void setOnAlertDialoglistener(OnAlertDialogListener l) {
		listenr = l;
	}
}
