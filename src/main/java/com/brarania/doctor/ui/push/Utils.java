package com.brarania.doctor.ui.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: Utils <br>
 * Function: 推送工具：读取应用 manifest 中的 meta-data（如百度推送 api_key）. <br>
 */
public class Utils {

	private static Logger logger = LoggerFactory.getLogger(Utils.class);

	/**
	 * getMetaValue: 读取 &lt;application&gt; 下 &lt;meta-data android:name=metaKey&gt; 的字符串值. <br>
	 *
	 * @return the value, or null when the key is not declared (or is not a string)
	 */
	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			return metaData == null ? null : metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
			logger.error(e.toString(), e);
			return null;
		}
	}
}
