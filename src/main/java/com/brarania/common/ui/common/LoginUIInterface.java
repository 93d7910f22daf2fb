/*
 * Login-related UI helpers: a toast for an expired login token, and a logout confirmation dialog.
 * The AppContext showing-logout flag keeps a second dialog from opening while one is up, and
 * either button clears it.
 */
package com.brarania.common.ui.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.LoginManager;
import com.brarania.doctor.ui.login.LoginActivity;

public class LoginUIInterface {

	//token失效  手动登录
	public static void showOutTime(){		
		Toast.makeText(AppContext.getAppContext(), "登录token超时请重新登录", Toast.LENGTH_SHORT).show();
	}
	
	public static void logoffUI(int style) {
		AppContext appContext = AppContext.getAppContext();
		if (appContext.getCurrentUser() == null) {
			return;
		}

		if (appContext.isShowingLogoutUI()) {
			return;
		}
		appContext.setShowingLogoutUI(true);
		
		String title=appContext.getString(R.string.logoff_tip);
		// 弹出退出登录确认对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.getAppContext().getCurrentActivity());
		// The dialog is not cancelable, so only one of the two buttons can reset the flag.
		builder.setMessage(title).setCancelable(false).setNegativeButton(appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppContext.getAppContext().setShowingLogoutUI(false);
			}
		}).setPositiveButton(appContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// A failed push logout is printed and ignored, so the local logout still goes
				// ahead.
				try {
					AppCommonService.getInstance().logoutXGXMPP();
				} catch (Exception e) {
					e.printStackTrace();
				}
				AppContext appContext = AppContext.getAppContext();
				Intent intent = new Intent(appContext, LoginActivity.class);
				// 增加一个参数和FLAG_ACTIVITY_CLEAR_TASK一起使登陆后不可返回
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				appContext.startActivity(intent);
				appContext.getCurrentActivity().finish();
				AppContext.getAppContext().setShowingLogoutUI(false);
				
				//清空登录信息
				LoginManager.getInstance().clearLoginInfo();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}
}
