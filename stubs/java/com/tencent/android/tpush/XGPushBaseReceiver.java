/*
 * Stand-in for the Tencent XG push SDK's XGPushBaseReceiver, which is not available here.
 * There is no push server; a test hands the app's receiver a message as the SDK would, by a broadcast
 * (Context.sendBroadcast to the manifest-declared receiver, or receiver.onReceive(context, intent) directly):
 *   action ACTION_PUSH_MESSAGE ("com.tencent.android.tpush.action.PUSH_MESSAGE"), extras
 *     EXTRA_TITLE "title", EXTRA_CONTENT "content", EXTRA_CUSTOM_CONTENT "custom_content" (a JSON object text)
 *     -> onTextMessage(context, XGPushTextMessage)
 *   action ACTION_NOTIFICATION_SHOWED ("com.tencent.android.tpush.action.NOTIFICATION_SHOWED"), extras
 *     EXTRA_ACTIVITY "activity", EXTRA_NOTIFICATION_ACTION_TYPE "notification_action_type" (int)
 *     -> onNotifactionShowedResult(context, XGPushShowedResult)
 * Other actions are ignored. The remaining callbacks (register, unregister, tags, clicks) are never sent by the
 * stand-in; a test may call them directly.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ClassName: XGPushBaseReceiver <br>
 * Function: 信鸽推送消息接收基类，按广播的 action 分发到各回调. <br>
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {

	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	public static final String ACTION_NOTIFICATION_SHOWED = "com.tencent.android.tpush.action.NOTIFICATION_SHOWED";

	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
	public static final String EXTRA_ACTIVITY = "activity";
	public static final String EXTRA_NOTIFICATION_ACTION_TYPE = "notification_action_type";

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_PUSH_MESSAGE.equals(action)) {
			onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(EXTRA_TITLE),
					intent.getStringExtra(EXTRA_CONTENT), intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
		} else if (ACTION_NOTIFICATION_SHOWED.equals(action)) {
			onNotifactionShowedResult(context, new XGPushShowedResult(intent.getStringExtra(EXTRA_ACTIVITY),
					intent.getIntExtra(EXTRA_NOTIFICATION_ACTION_TYPE, 0)));
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);
}
