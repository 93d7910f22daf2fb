/*
 * One receiver of a notice as plain fields: a type code, a numeric id and a display name, each
 * with a getter and a setter.
 */
package com.brarania.common.model;

/**
 * ClassName: NoticeReceiver <br>
 * Function: 公告的一个接收者. type 1 = 患者. <br>
 */
public class NoticeReceiver {

	private int type;//接收者类型
	private long receiveId;//接收者ID
	private String receiveName;//接收者名称

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getReceiveId() {
		return receiveId;
	}

	public void setReceiveId(long receiveId) {
		this.receiveId = receiveId;
	}

	public String getReceiveName() {
		return receiveName;
	}

	public void setReceiveName(String receiveName) {
		this.receiveName = receiveName;
	}
}
