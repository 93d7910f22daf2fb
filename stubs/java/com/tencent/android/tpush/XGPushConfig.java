/*
 * Stand-in for the Tencent XG push SDK's XGPushConfig, which is not available here.
 * getToken gives the device token that XGPushManager.registerPush made (null before the first registration);
 * enableDebug is only logged.
 */
package com.tencent.android.tpush;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: XGPushConfig <br>
 * Function: 信鸽配置（调试开关、设备 token）. <br>
 */
public class XGPushConfig {

	private static Logger logger = LoggerFactory.getLogger(XGPushConfig.class);

	/**
	 * This device's token; one per process, made on the first registration.
	 */
	static volatile String token;

	public static void enableDebug(Context context, boolean debugMode) {
		logger.debug("enableDebug " + debugMode + " (XG push stand-in)");
	}

	public static String getToken(Context context) {
		return token;
	}
}
