package com.brarania.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * ClassName: CustomToash <br>
 * Function: 显示指定毫秒数的Toast. <br>
 */
public class CustomToash {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Shows the text resId and takes it away after durationMs milliseconds (at most the long
	 * toast length, 3.5 s).
	 */
	public static void showToast(Context context, int resId, int durationMs) {
		final Toast toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
		toast.show();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.cancel();
			}
		}, durationMs);
	}
}
