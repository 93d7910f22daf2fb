/*
 * Full-width popup menu with a cancel entry and an entry that ends the relationship between a host
 * and a user. Tapping either entry dismisses the popup. The relieve entry then passes the host id,
 * user id and data handler to DoctorManager when the application type is 1, and to PatientManager
 * otherwise. The inflated view is kept in a static field, so each construction replaces the view
 * seen through DetailMorePopMenu.mMenuView.
 */
package com.brarania.common.ui.common;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.PatientManager;

public class DetailMorePopMenu extends PopupWindow {
	private View btn_cancel, save_image_pic;
	public static View mMenuView;

	/**
	 * Builds a popup with no content view; mMenuView is left as it was.
	 */
	public DetailMorePopMenu() {
		super();
	}

	public DetailMorePopMenu(final Activity context, int layout, final String hostIDConf, final String userIdConf, final DataHandler dataHandler) {
		mMenuView = LayoutInflater.from(context).inflate(layout, null);

		TextView cancel = (TextView) mMenuView.findViewById(R.id.cancel);
		TextView relieve = (TextView) mMenuView.findViewById(R.id.txt_relieve_relationship);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DetailMorePopMenu.this.dismiss();
			}
		});

		relieve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DetailMorePopMenu.this.dismiss();
				int userType = AppContext.getAppContext().getApplicationType();

				if (userType == 1) {// 医生端
					DoctorManager.getInstance().release(context, hostIDConf, userIdConf, dataHandler);
				} else { // 患者端
					PatientManager.getInstance().release(context, hostIDConf, userIdConf, dataHandler);
				}
			}
		});

		// 设置弹出窗体的View
		DetailMorePopMenu.this.setContentView(mMenuView);
		DetailMorePopMenu.this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);// 宽度撑满整个父布局
		DetailMorePopMenu.this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);// 设置弹出窗体的高
		DetailMorePopMenu.this.setFocusable(true);// 设置弹出窗体可点

		// ARGB color: alpha 0xb0 over black gives a translucent dark backdrop behind the menu.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置弹出窗体的背景
		DetailMorePopMenu.this.setOutsideTouchable(true);
		DetailMorePopMenu.this.setBackgroundDrawable(dw);
		mMenuView.setAlpha(80);
	}

	/**
	 * 解除关系回调
	 */
	public interface CallBack {
		void relieveRelationShip();
	}
}
