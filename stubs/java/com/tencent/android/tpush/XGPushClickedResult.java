/*
 * Stand-in for the Tencent XG push SDK's XGPushClickedResult, which is not available here.
 * The stand-in shows no notifications of its own, so nothing builds one unless a test does (and calls the receiver's
 * onNotifactionClickedResult with it). actionType 0 = clicked, 2 = dismissed, as MessageReceiver reads it.
 */
package com.tencent.android.tpush;

/**
 * ClassName: XGPushClickedResult <br>
 * Function: 信鸽通知被点击或清除的结果. <br>
 */
public class XGPushClickedResult {

	private final long msgId;
	private final String title;
	private final String content;
	private final String customContent;
	private final String activityName;
	private final long actionType;
	private final int notificationActionType;

	public XGPushClickedResult(long msgId, String title, String content, String customContent, String activityName,
			long actionType, int notificationActionType) {
		this.msgId = msgId;
		this.title = title;
		this.content = content;
		this.customContent = customContent;
		this.activityName = activityName;
		this.actionType = actionType;
		this.notificationActionType = notificationActionType;
	}

	public long getMsgId() {
		return msgId;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCustomContent() {
		return customContent;
	}

	public String getActivityName() {
		return activityName;
	}

	public long getActionType() {
		return actionType;
	}

	public int getNotificationActionType() {
		return notificationActionType;
	}

	@Override
	public String toString() {
		return "XGPushClickedResult [msgId=" + msgId + ", title=" + title + ", content=" + content + ", actionType="
				+ actionType + "]";
	}
}
