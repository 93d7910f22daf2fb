package com.brarania.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ClassName: CheckNetUtil <br>
 * Function: 检查网络是否可用. <br>
 */
public class CheckNetUtil {

	/**
	 * True when the active network is connected; false with no active network.
	 */
	public static boolean checkNetWork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
