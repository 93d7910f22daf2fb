/*
 * Pops up a centered dialog with four technical-title choices and hands the picked label back
 * through static fields. Callers register a listener with setOnTitleChoiceDialogListner and open
 * the dialog with creatAlertDialog. The listener's choiceTitleClick then reads
 * choice_technical_title, which holds the tapped row's text. Because dismissal nulls the listener,
 * each showing needs the listener set again.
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

/** 
 *	技术职称对话框
 */

public class TechnicalTitleDialog {
	/**
	 * Static and shared, so it keeps the previous label until the next choice replaces it.
	 */
	public static String choice_technical_title;
	public static OnTitleChoiceDialogListner listenr;

	public static AlertDialog creatAlertDialog(Context cx) {
		final AlertDialog dlg = new AlertDialog.Builder(cx).create();
		// The dialog is shown before its window content is swapped, so the custom layout replaces
		// the content the dialog builds when shown.
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面
		window.setContentView(R.layout.dialog_technical_title);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(R.color.transport);
		
		final TextView txt_senior_doctor = (TextView) window.findViewById(R.id.txt_senior_doctor);
		final TextView txt_sub_senior_doctor  = (TextView) window.findViewById(R.id.txt_sub_senior_doctor);
		final TextView txt_attending_doctor  = (TextView) window.findViewById(R.id.txt_attending_doctor);
		final TextView txt_resident  = (TextView) window.findViewById(R.id.txt_resident);
		
		txt_senior_doctor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choice_technical_title=txt_senior_doctor.getText().toString();
				dlg.dismiss();
				// The label is assigned before this call because the callback reads it from the
				// static field; a listener must have been registered before the tap.
				listenr.choiceTitleClick();
			}
		});
		
		txt_sub_senior_doctor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choice_technical_title=txt_sub_senior_doctor.getText().toString();
				dlg.dismiss();
				listenr.choiceTitleClick();
			}
		});
		
		txt_attending_doctor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choice_technical_title=txt_attending_doctor.getText().toString();
				dlg.dismiss();
				listenr.choiceTitleClick();
			}
		});
		
		txt_resident.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choice_technical_title=txt_resident.getText().toString();
				dlg.dismiss();
				listenr.choiceTitleClick();
			}
		});
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Fires on every close, whether from a choice or a cancel, so the static listener
				// is dropped together with the dialog.
				listenr = null;
			}
		});
		
		return dlg;
	}
	public static void setOnTitleChoiceDialogListner(OnTitleChoiceDialogListner l){
		listenr=l;
	}
}
