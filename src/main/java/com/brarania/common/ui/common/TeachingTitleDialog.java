/*
 * Pops up a centered dialog with four teaching-title choices and passes the chosen label back
 * through static state. A caller sets the listener with setOnTitleChoiceDialogListner and shows
 * the dialog with creatAlertDialog. In choiceTitleClick it reads choice_teach_title, which holds
 * the text of the tapped row. Dismissing the dialog clears the listener, so it has to be set again
 * for each showing.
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
 *	教学职称对话框
 */

public class TeachingTitleDialog {
	/**
	 * Shared by every caller; it keeps the last chosen label until another choice overwrites it.
	 */
	public static String choice_teach_title;
	public static OnTitleChoiceDialogListner listenr;

	public static AlertDialog creatAlertDialog(Context cx) {
		final AlertDialog dlg = new AlertDialog.Builder(cx).create();
		// show() runs first, so the custom layout is placed on the window after the dialog has
		// built its own content.
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面
		window.setContentView(R.layout.dialog_teaching_title);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(R.color.transport);
		final TextView txt_professor = (TextView) window.findViewById(R.id.txt_professor);
		final TextView txt_associate_professor  = (TextView) window.findViewById(R.id.txt_associate_professor);
		final TextView txt_lecturer  = (TextView) window.findViewById(R.id.txt_lecturer);
		final TextView txt_assistant  = (TextView) window.findViewById(R.id.txt_assistant);
		
		txt_professor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				choice_teach_title=txt_professor.getText().toString();
				// The callback reads the static label, so the label must already be stored here,
				// and a listener is expected to have been set before the tap.
				listenr.choiceTitleClick();
				
			}
		});
		
		txt_associate_professor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choice_teach_title=txt_associate_professor.getText().toString();
				dlg.dismiss();
				listenr.choiceTitleClick();
			}
		});
		
		txt_lecturer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choice_teach_title=txt_lecturer.getText().toString();
				dlg.dismiss();
				listenr.choiceTitleClick();
			}
		});
		
		txt_assistant.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choice_teach_title=txt_assistant.getText().toString();
				dlg.dismiss();
				listenr.choiceTitleClick();
			}
		});
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismissal, including after a choice, so the static listener does
				// not outlive the dialog that used it.
				listenr = null;
			}
		});
		
		return dlg;
	}
	public static void setOnTitleChoiceDialogListner(OnTitleChoiceDialogListner l){
		listenr=l;
	}
}
