/*
 * Stand-in for the Tencent XG push SDK's XGPushShowedResult, which is not available here.
 * Built by XGPushBaseReceiver from a NOTIFICATION_SHOWED broadcast (extras activity, notification_action_type).
 */
package com.tencent.android.tpush;

/**
 * ClassName: XGPushShowedResult <br>
 * Function: 信鸽通知已展示的结果. <br>
 */
public class XGPushShowedResult {

	private final String activity;
	private final int notificationActionType;

	public XGPushShowedResult(String activity, int notificationActionType) {
		this.activity = activity;
		this.notificationActionType = notificationActionType;
	}

	/**
	 * The activity the notification opens when tapped.
	 */
	public String getActivity() {
		return activity;
	}

	public int getNotificationActionType() {
		return notificationActionType;
	}
}
