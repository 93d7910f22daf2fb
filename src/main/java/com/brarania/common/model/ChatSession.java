/*
 * Holds one chat session as a plain data object: the session id, the local user and the other
 * party with their display details, the last message's content, type and time, and the unread
 * count. Every accessor stores or returns its field unchanged, without checks.
 */
package com.brarania.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * ClassName: ChatSession <br>
 * Function: 一个聊天会话: 会话ID, 本机用户和对方, 对方的昵称和头像, 最后一条消息和未读数. <br>
 * lastMsgContent starts as "" (never null), since the session list compares it.
 */
public class ChatSession implements Serializable {

	/**
	 * Fixed serial version for Java serialization of this class.
	 */
	private static final long serialVersionUID = 1L;

	private long sessionId;//会话ID
	/**
	 * hostUserId is this device's user and userId the other party; both are 0 until set.
	 */
	private long hostUserId;//本机用户ID
	private long userId;//对方用户ID
	private String userNickName;//对方昵称
	private String userProfilePictureId;//对方头像ID
	private String productIconId;//对方服务产品图标ID
	/**
	 * Starts as empty text rather than null, but the setter accepts null and would undo that
	 * default.
	 */
	private String lastMsgContent = "";//最后一条消息内容
	private int lastMsgType;//最后一条消息类型
	private Date lastMsgTime;//最后一条消息时间
	/**
	 * Starts at 0; the setter accepts any int, including negatives, so callers keep the count in
	 * range.
	 */
	private int newMsgCount;//未读消息数

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public long getHostUserId() {
		return hostUserId;
	}
	public void setHostUserId(long hostUserId) {
		this.hostUserId = hostUserId;
	}

	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserNickName() {
		return userNickName;
	}

	public void setUserNickName(String userNickName) {
		this.userNickName = userNickName;
	}

	public String getUserProfilePictureId() {
		return userProfilePictureId;
	}

	public void setUserProfilePictureId(String userProfilePictureId) {
		this.userProfilePictureId = userProfilePictureId;
	}

	public String getProductIconId() {
		return productIconId;
	}

	public void setProductIconId(String productIconId) {
		this.productIconId = productIconId;
	}

	public String getLastMsgContent() {
		return lastMsgContent;
	}

	public void setLastMsgContent(String lastMsgContent) {
		this.lastMsgContent = lastMsgContent;
	}

	public int getLastMsgType() {
		return lastMsgType;
	}

	public void setLastMsgType(int lastMsgType) {
		this.lastMsgType = lastMsgType;
	}

	public Date getLastMsgTime() {
		return lastMsgTime;
	}

	public void setLastMsgTime(Date lastMsgTime) {
		this.lastMsgTime = lastMsgTime;
	}

	public int getNewMsgCount() {
		return newMsgCount;
	}

	public void setNewMsgCount(int newMsgCount) {
		this.newMsgCount = newMsgCount;
	}
}
