/*
 * Stand-in for the Baidu push SDK's PushManager, which is not available here.
 * No push channel is opened; startWork only records (and logs) the login type and api key it was given,
 * readable through getApiKey().
 */
package com.baidu.android.pushservice;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: PushManager <br>
 * Function: 百度推送入口（替身，只记录调用）. <br>
 */
public class PushManager {

	private static Logger logger = LoggerFactory.getLogger(PushManager.class);

	private static volatile String apiKey;

	/**
	 * Records the start request; the stand-in connects to nothing.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		PushManager.apiKey = apiKey;
		logger.debug("startWork loginType=" + loginType + " apiKey=" + apiKey + " (Baidu push stand-in, no channel)");
	}

	/**
	 * The api key given to the last startWork, or null if it has not been called.
	 */
	public static String getApiKey() {
		return apiKey;
	}
}
