/*
 * Holds one push message as plain Serializable fields: its title and content plus the action
 * fields taken from its custom content. Only title, content, customAction, customActionType, toId
 * and fromId have getters. msgId, the action types, activity, updateTime and xmppMsgId can be
 * stored but not read back through this class.
 */
package com.brarania.common.model;

import java.io.Serializable;

/**
 * ClassName: XGNotification <br>
 * Function: 信鸽推送消息: 标题, 内容和自定义内容里的动作 (action, type, m_id, m_t, m_f). <br>
 */
public class XGNotification implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A long, while xmppMsgId below is a String; the two ids are set separately and neither is
	 * derived from the other.
	 */
	private long msgId;//推送消息ID
	private String title;//标题
	private String content;//内容
	/**
	 * An int, while actionType below is a long; they are separate fields set by separate setters.
	 */
	private int notificationActionType;//通知动作类型
	private long actionType;//点击动作类型
	private String activity;//打开的页面
	private String updateTime;//收到时间
	private String xmppMsgId;//聊天消息ID (m_id)
	private String customAction;//动作, 如 go_chatting / go_notice / go_recommendation
	private String customActionType;//类型, 如 chat
	private String toId;//接收者ID (m_t)
	private String fromId;//发送者ID (m_f / sender_id)

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setNotificationActionType(int notificationActionType) {
		this.notificationActionType = notificationActionType;
	}

	public void setActionType(long actionType) {
		this.actionType = actionType;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public void setXmppMsgId(String xmppMsgId) {
		this.xmppMsgId = xmppMsgId;
	}

	public String getCustomAction() {
		return customAction;
	}

	public void setCustomAction(String customAction) {
		this.customAction = customAction;
	}

	public String getCustomActionType() {
		return customActionType;
	}

	public void setCustomActionType(String customActionType) {
		this.customActionType = customActionType;
	}

	public String getToId() {
		return toId;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}
}
