/*
 * Builds a full-screen confirmation popup from the dialog_common layout with a title and left and
 * right buttons, and shows it centred over the current fragment's view as soon as it is
 * constructed. The left button and the background view close it, while callers attach their own
 * action to the right button through setPositiveButton after construction. The inflated view is
 * held in a static field, so getPoPView returns the view of the most recently built popup.
 * Separate methods show icon-and-text toasts.
 */
package com.brarania.common.ui.common.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.BaseFragmentActivity;

public class CommonPopWindow extends PopupWindow {

	private CommonPopWindow popwindow;

	private Button action1;
	private Button btnYes;
	private View offline_action1;

	public static View mMenuView;

	private static TipsToast tipsToast;
	private static TimeCountDown timeCountDown;

	/**
	 * Sets no content; only the titled constructor inflates the layout and assigns btnYes.
	 */
	public CommonPopWindow() {
		popwindow = this;
	}

	public CommonPopWindow(Context context, String menuTitle) {

		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		mMenuView = inflater.inflate(R.layout.dialog_common, null);

		Button btn_no = (Button) mMenuView.findViewById(R.id.btn_left);
		btnYes = (Button) mMenuView.findViewById(R.id.btn_right);

		TextView title = (TextView) mMenuView.findViewById(R.id.txt_title);
		title.setText(menuTitle);
		// Making the title clickable keeps taps on it from falling through to a clickable parent
		// such as layout_bg, whose handler would close the popup.
		title.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});

		if (mMenuView.findViewById(R.id.layout_bg) != null) {
			RelativeLayout layout_bg = (RelativeLayout) mMenuView.findViewById(R.id.layout_bg);
			layout_bg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
		}

		btn_no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(mMenuView);

		int width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
		int height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;

		setWidth(width);
		setHeight(height);
		setFocusable(true);
		ColorDrawable dw = new ColorDrawable();
		dw.setAlpha(180);

		setBackgroundDrawable(dw);

		AppContext app = AppContext.getAppContext();
		BaseFragmentActivity currentActivity = app.getCurrentActivity();

		// A current activity with a current fragment that has a view must exist at construction,
		// since the popup is anchored to that view and centred with no offset.
		View parent = currentActivity.getCurrentFragment().getView();
		showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	/**
	 * Replaces the right button's label and listener; nothing closes the popup from this button,
	 * so the listener must call dismiss itself when needed.
	 */
	public void setPositiveButton(String str, OnClickListener l) {
		btnYes.setText(str);
		btnYes.setOnClickListener(l);
	}

	public void setPositiveButton(OnClickListener l) {
		btnYes.setOnClickListener(l);
	}

	/**
	 * 显示提示框
	 */
	public void showTips(int ImgID, int txtTips) {

		// This local shadows the static tipsToast, which stays unchanged; 0 is passed as the
		// duration argument.
		TipsToast tipsToast = TipsToast.makeText(AppContext.getAppContext(), txtTips, 0);
		tipsToast.show();
		tipsToast.setIcon(ImgID);
		tipsToast.setText(txtTips);

	}

	class TimeCountDown extends CountDownTimer {

		public TimeCountDown(int millisInFuture, int countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (timeCountDown != null) {
				timeCountDown.cancel();
			}
			timeCountDown = null;
		}

		@Override
		public void onTick(long millisFinished) {
			// Shows the remaining whole seconds, e.g. 2500 ms left gives 2500 / 1000 = 2.
			tipsToast.setText(millisFinished / 1000 + "秒");
		}
	}

	public void setEmpty() {
		if (tipsToast != null) {
			tipsToast = null;
		}
	}

	/**
	 * 显示提示框
	 */
	public void showTipsEx(int ImgID, int txtTips) {
		TipsToast tipsToast = TipsToast.makeTextEx(AppContext.getAppContext(), txtTips, 0);
		tipsToast.show();
		tipsToast.setIcon(ImgID);
		tipsToast.setText(txtTips);
		// Differs from showTips only in building the toast with makeTextEx and calling
		// setTipsEmpty after the text is set.
		tipsToast.setTipsEmpty();
	}

	public static View getPoPView() {
		return mMenuView;
	}
}
