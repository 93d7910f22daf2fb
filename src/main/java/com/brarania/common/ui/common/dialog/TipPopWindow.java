/*
 * Provides full-screen popups that appear centred over the current fragment's view as soon as a
 * constructor runs: one from a caller layout, one showing a single tip with only its right button,
 * and one from dialog_tip with yes and no buttons the caller wires up. Where the views exist, taps
 * on the left button and on layout_bg close the popup. The static mMenuView holds the view built
 * by the last Context-only construction. A static toast is reused by the String showTips overload,
 * while the int overloads build a fresh toast on each call.
 */
package com.brarania.common.ui.common.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.BaseFragmentActivity;

public class TipPopWindow extends PopupWindow {

    private View layout;

    private TipPopWindow popwindow;

    private Button btnYes;
    private Button btnNo;

    public static View mMenuView;

    private static TipsToast tipsToast;
    private static TimeCountDown timeCountDown;

    /**
     * Builds no content; the other constructors set the layout and buttons.
     */
    public TipPopWindow() {
        popwindow = this;
    }


    public TipPopWindow(Context context, int myLayout) {
        super(context);

        layout = LayoutInflater.from(context).inflate(myLayout, null);

        // Caller layouts without btn_left are accepted; only when that view is present does it get
        // a handler that closes the popup.
        if (layout.findViewById(R.id.btn_left) != null) {

            View btn_no = layout.findViewById(R.id.btn_left);
            btn_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        }

        setContentView(layout);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);

        ColorDrawable dw = new ColorDrawable();
        dw.setAlpha(180);
        setBackgroundDrawable(dw);

        AppContext app = AppContext.getAppContext();
        BaseFragmentActivity currentActivity = app.getCurrentActivity();

        // Anchored to the current fragment's view, so an activity and fragment with a view must
        // exist at construction.
        View parent = currentActivity.getCurrentFragment().getView();
        showAtLocation(parent, Gravity.CENTER, 0    , 0);
    }

    public View getPoPView() {
        return layout;
    }

    /**
     * Hides the left button and the offline view, shows the tip as the text of btn_tip, and lets
     * the right button or the background close the popup.
     */
    public TipPopWindow(Context context, String tip) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null);


        // These buttons are locals, so the btnYes and btnNo fields stay unset for popups built by
        // this constructor.
        Button btnYes = (Button) view.findViewById(R.id.btn_right);
        btnYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button btnNo = (Button) view.findViewById(R.id.btn_left);
        View offline = view.findViewById(R.id.offline);

        btnNo.setVisibility(View.GONE);
        offline.setVisibility(View.GONE);

        Button btn_tip = (Button) view.findViewById(R.id.btn_tip);
        btn_tip.setText(tip);

        if (view.findViewById(R.id.layout_bg) != null) {
            RelativeLayout layout_bg = (RelativeLayout) view.findViewById(R.id.layout_bg);
            layout_bg.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dismiss();
                }
            });
        }

        setContentView(view);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.MATCH_PARENT);
        setFocusable(true);

        ColorDrawable dw = new ColorDrawable();
        dw.setAlpha(180);
        setBackgroundDrawable(dw);

        View parent = AppContext.getAppContext().getCurrentActivity().getCurrentFragment().getView();
        showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * The right button has no handler until setPositiveButton is called; the left button and
     * background close the popup, and setNegativeButton replaces the left button's handler.
     */
    public TipPopWindow(Context context) {

        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        mMenuView = inflater.inflate(R.layout.dialog_tip, null);

        btnYes = (Button) mMenuView.findViewById(R.id.btn_right);
        btnNo = (Button) mMenuView.findViewById(R.id.btn_left);
        btnNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button button = (Button) mMenuView.findViewById(R.id.btn_tip);
        if (mMenuView.findViewById(R.id.layout_bg) != null) {
            RelativeLayout layout_bg = (RelativeLayout) mMenuView.findViewById(R.id.layout_bg);
            layout_bg.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dismiss();
                }
            });
        }

        setContentView(mMenuView);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.MATCH_PARENT);
        setFocusable(true);

        ColorDrawable dw = new ColorDrawable();
        dw.setAlpha(180);
        setBackgroundDrawable(dw);

        View parent = AppContext.getAppContext().getCurrentActivity().getCurrentFragment().getView();
        showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    public void setPositiveButton(OnClickListener l) {
        btnYes.setOnClickListener(l);
    }

    public void setNegativeButton(OnClickListener l) {
        btnNo.setOnClickListener(l);
    }

    /**
     * Constructors already show the popup, so this shows it again over the current fragment's
     * view, e.g. after a dismiss.
     */
    public void show() {
        View parent = AppContext.getAppContext().getCurrentActivity().getCurrentFragment().getView();
        showAtLocation(parent, Gravity.CENTER, 0, 0);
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
            // Shows the remaining whole seconds, e.g. 2500 ms left gives 2; it reads the static
            // tipsToast, which only the String showTips overload assigns.
            tipsToast.setText(millisFinished / 1000 + "秒");
        }
    }

    /**
     * 显示提示框
     */
    public void showTips(int ImgID, int txtTips) {

        // A fresh local toast with the short duration on each call; the static tipsToast is left
        // as it is.
        TipsToast tipsToast = TipsToast.makeText(AppContext.getAppContext(), txtTips, Toast.LENGTH_SHORT);
        tipsToast.show();
        tipsToast.setIcon(ImgID);
        tipsToast.setText(txtTips);

    }

    /**
     * Clearing the static makes the next String showTips call build a new toast for the context it
     * is given.
     */
    public void setEmpty() {
        if (tipsToast != null) {
            tipsToast = null;
        }
    }

    /**
     * 显示提示框
     */
    public void showTipsEx(int ImgID, int txtTips) {
        TipsToast tipsToast = TipsToast.makeTextEx(AppContext.getAppContext(), txtTips, Toast.LENGTH_SHORT);
        tipsToast.show();
        tipsToast.setIcon(ImgID);
        tipsToast.setText(txtTips);
        tipsToast.setTipsEmpty();
    }

    /*
     * 复用静态提示框显示文字提示
     */
    public void showTips(int ImgID, String txtTips, Context cxt) {
        // The toast is built once, from the first context and text with 1000 passed to
        // makeTextcircle; later calls only update its text and icon and show it again, until
        // setEmpty clears it.
        if (tipsToast == null) {
            tipsToast = TipsToast.makeTextcircle(cxt, txtTips, 1000);
        }
        tipsToast.setText(txtTips);
        tipsToast.setIcon(ImgID);
        tipsToast.show();
    }
}
