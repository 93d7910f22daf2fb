/*
 * Wraps a caller-supplied layout in a non-cancelable Dialog that is shown as soon as the object is
 * built, and offers helpers that find views in that layout by id to set their text, attach click
 * handlers, or close the dialog. Although the class extends PopupWindow, its instance methods act
 * on the Dialog. A separate static helper shows a small long-click delete popup centred on a view
 * and keeps it in a shared static field so a later static call can hide it.
 */
package com.brarania.common.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.BaseFragmentActivity;
import com.brarania.common.business.DataHandler;

public class CommonPopUpWindow extends PopupWindow {

    private Dialog dialog;
	private View layout;
	
	private CommonPopUpWindow popwindow;
	
	/**
	 * Shared by all callers: each setLongclickDeletePopView call replaces it, and
	 * hideLongclickDeletePopView dismisses whichever popup was created last.
	 */
	static PopupWindow deletePopWindow;
	
	/**
	 * The dialog appears at once with cancel disabled, so the back key leaves it open until
	 * setCancelable(true), dismiss() or a view registered through registerDismissClick closes it.
	 */
	public CommonPopUpWindow(Context context, int myLayout) {
		layout = LayoutInflater.from(context).inflate(myLayout, null);

        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.show();
	}

    public void setCancelable(Boolean bol){
        if(dialog != null){
            dialog.setCancelable(bol);
        }
    }

    /**
     * Closes the hosted dialog instead of the popup window; the PopupWindow superclass is not
     * dismissed.
     */
    @Override
    public void dismiss(){
        if(dialog != null){
            dialog.dismiss();
        }
    }

	public static void setLongclickDeletePopView(Context context, View parentView, final DataHandler listener) {

		View popView = LayoutInflater.from(context).inflate(R.layout.popwindow_del_long_click, null);

		deletePopWindow = new PopupWindow(popView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Measuring with UNSPECIFIED makes the content report its natural size before it is shown;
		// before a measure pass the measured width and height are 0, which would break the
		// centring below.
		deletePopWindow.getContentView().measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int popupWindowHeight = deletePopWindow.getContentView().getMeasuredHeight();
		int popupWindowWidth = deletePopWindow.getContentView().getMeasuredWidth();

		TextView delTagTxt = (TextView) popView.findViewById(R.id.txt_del_tag);
		delTagTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reports the tap to the caller with code 3 and two empty strings, then closes the
				// popup.
				listener.onData(3, "", "");
				deletePopWindow.dismiss();
			}
		});

		// Lets a touch outside the popup close it; a background drawable is set alongside so the
		// popup handles those outside touches.
		deletePopWindow.setOutsideTouchable(true);
		deletePopWindow.setBackgroundDrawable(new ColorDrawable());

		int[] location = new int[2];
		parentView.getLocationOnScreen(location);

		// x and y are both centred on the parent's screen
		// position. E.g. left 0, width 600, popup 200 gives x=200; top 300, height 100, popup 40 gives
		// y=300+50-20=330.
		deletePopWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, location[0] + parentView.getWidth() / 2 - popupWindowWidth / 2, location[1] + parentView.getHeight() / 2 - popupWindowHeight / 2);
	}
	
	public static void hideLongclickDeletePopView(){
		if (deletePopWindow != null) {
			deletePopWindow.dismiss();
		}
	}
	
	private void show() {

		AppContext app = AppContext.getAppContext();

		BaseFragmentActivity currentActivity = app.getCurrentActivity();
		if (currentActivity != null
				&& currentActivity.getCurrentFragment() != null
				&& currentActivity.getCurrentFragment().getView() != null) {
			View parent = currentActivity.getCurrentFragment().getView();
			showAtLocation(parent, Gravity.CENTER, 0, 0);
		}
	}
	
	

	public View getPoPView() {
		return layout;
	}

	public void registerClick(int id, View.OnClickListener listener) {

		// Ids that are not in the layout are ignored, and no listener is attached.
		if (layout.findViewById(id) != null) {

			View clickView = layout.findViewById(id);
		
			clickView.setOnClickListener(listener);
		}
	}
	public void registerClick(int id, String content,View.OnClickListener listener) {

		if (layout.findViewById(id) != null) {
			View clickView = layout.findViewById(id);
			// Text is replaced only when content is non-null, so passing null keeps the layout's
			// text and only attaches the listener; Button is itself a TextView, so both branches
			// end in the same setText.
			if(clickView instanceof Button && content!=null){
				((Button) clickView).setText(content);
			}else if(clickView instanceof TextView && content!=null){
				((TextView) clickView).setText(content);
			}
			
			clickView.setOnClickListener(listener);
		}
	}
	public void setTextContent(int id, String str) {

		if (layout.findViewById(id) != null) {
			View txtView = layout.findViewById(id);
			 if(txtView instanceof Button && str!=null){
				((Button) txtView).setText(str);				
			}else if(txtView instanceof TextView && str!=null){
				((TextView) txtView).setText(str);
			}
		}
	}
	

	/**
	 * The attached handler closes the dialog by the same path as dismiss().
	 */
	public void registerDismissClick(int id) {

		if (layout.findViewById(id) != null) {
			View clickView = layout.findViewById(id);
			clickView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(dialog != null){
                        dialog.dismiss();
                    }
				}
			});
		}
	}

}
