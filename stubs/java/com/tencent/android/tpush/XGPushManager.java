/*
 * Stand-in for the Tencent XG push SDK's XGPushManager, which is not available here.
 * There is no push server: registerPush records the account (readable through getRegisteredAccount), gives the
 * device a token (XGPushConfig.getToken) and answers callback.onSuccess(token, 0) at once; unregisterPush forgets
 * the account. Messages reach the app only when a test broadcasts them to the receiver (see XGPushBaseReceiver).
 */
package com.tencent.android.tpush;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.UUID;

/**
 * ClassName: XGPushManager <br>
 * Function: 信鸽推送注册/反注册（替身，只记录账号）. <br>
 */
public class XGPushManager {

	private static Logger logger = LoggerFactory.getLogger(XGPushManager.class);

	private static volatile String registeredAccount;

	/**
	 * Binds this device to the account and answers onSuccess(token, 0).
	 */
	public static void registerPush(Context context, String account, XGIOperateCallback callback) {
		synchronized (XGPushManager.class) {
			if (XGPushConfig.token == null) {
				XGPushConfig.token = UUID.randomUUID().toString().replace("-", "");
			}
			registeredAccount = account;
		}
		logger.debug("registerPush account=" + account + " token=" + XGPushConfig.token);
		if (callback != null) {
			callback.onSuccess(XGPushConfig.token, 0);
		}
	}

	/**
	 * Unbinds the device from its account (AppCommonService.logoutXGXMPP on logout).
	 */
	public static void unregisterPush(Context context) {
		logger.debug("unregisterPush account=" + registeredAccount);
		registeredAccount = null;
	}

	/**
	 * The account of the last registerPush not undone by unregisterPush, or null.
	 */
	public static String getRegisteredAccount() {
		return registeredAccount;
	}
}
