package com.brarania.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * ClassName: ChatMessage <br>
 * Function: 一条聊天消息. messageType 1 = 文字, 2 = 图片, 3 = 语音, 4 = 视频; direction 2 = 收到的消息
 * (media by its remote ids), otherwise sent from here (media by its local file). <br>
 */
public class ChatMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String xmppMsgId;//聊天服务器消息ID
	private long sessionId;//会话ID
	private Date msgTime;//消息时间
	private int messageType;//消息类型
	private int direction;//方向
	private String content;//文字内容
	private Media media;//媒体
	private int state;//发送状态 0 已发送/收到, 1 发送中, 2 发送失败（不存库）

	public String getXmppMsgId() {
		return xmppMsgId;
	}

	public void setXmppMsgId(String xmppMsgId) {
		this.xmppMsgId = xmppMsgId;
	}

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public Date getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(Date msgTime) {
		this.msgTime = msgTime;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Media getMedia() {
		return media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
}
