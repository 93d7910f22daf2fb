package com.brarania.common.util;

import android.content.pm.PackageManager;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用工具函数
 *
 *
 */
public class CommonUtil {
	private static Logger logger = LoggerFactory.getLogger(CommonUtil.class);

	private static long lastClickTime;

	/**
	 * 防止快速点击
	 *
	 * @return
	 */
	public synchronized static boolean isFastClick() {
		long time = System.currentTimeMillis();
		if (time - lastClickTime < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * 是否为手机号
	 *
	 * @param phone
	 * @return
	 */
	public static boolean isPhone(String phone) {
		String phone_number = phone.replace(" ", "");
		if (!RegexUtil.checkPhoneNum(phone_number)) {
			Toast.makeText(
					AppContext.getAppContext(),
					AppContext.getAppContext().getResources()
							.getString(R.string.is_not_phone_number),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Check if this package has been granted the specified
	 * permission.
	 *
	 * @param permName
	 * @return true if the permission is available.
	 */
	public static boolean isHavePermission(String permName) {
		boolean havePerm = false;
		try {
			String pkgName = AppContext.getAppContext().getPackageName();
			int reslut = AppContext.getAppContext().getPackageManager()
					.checkPermission(permName, pkgName);
			if (reslut == PackageManager.PERMISSION_GRANTED) {
				havePerm = true;
			}
		} catch (Exception e) {
			logger.error("Could'nt retrieve permissions for package");
		}
		return havePerm;
	}

	/**
	 * Utility method to determine of the calling process has been
	 * granted a particular permission.
	 *
	 * @param permission
	 *            name of permission
	 * @return true if the permission is granted.
	 */
	public static boolean doesUserHavePermission(String permission) {
		final int perm = AppContext.getAppContext().checkCallingOrSelfPermission(
				permission);
		return perm == PackageManager.PERMISSION_GRANTED;
	}
}
