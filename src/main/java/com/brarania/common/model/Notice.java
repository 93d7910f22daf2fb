/*
 * Holds one notice a doctor sent as plain fields with accessors. noticeId and all have setters
 * only, so they can be filled in but not read back through this class.
 */
package com.brarania.common.model;

import java.util.Date;
import java.util.List;

/**
 * ClassName: Notice <br>
 * Function: 医生发出的公告: 内容, 时间, 接收者(或全部患者) 和发送的医生. <br>
 */
public class Notice {

	private int noticeId;//公告ID
	private String content;//内容
	private Date createdTime;//发送时间
	private String cursor;//分页游标
	private Doctor doctor;//发送的医生
	/**
	 * Stored and returned by reference, so changes to the list returned by getReceivers show in
	 * this notice. It stays null until setReceivers is called.
	 */
	private List<NoticeReceiver> receivers;//接收者
	private boolean all;//发给全部患者
	/**
	 * A new notice starts collapsed.
	 */
	private boolean show = false;//列表中展开接收者

	public void setNoticeId(int noticeId) {
		this.noticeId = noticeId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public String getCursor() {
		return cursor;
	}

	public void setCursor(String cursor) {
		this.cursor = cursor;
	}

	public Doctor getDoctor() {
		return doctor;
	}

	public void setDoctor(Doctor doctor) {
		this.doctor = doctor;
	}

	public List<NoticeReceiver> getReceivers() {
		return receivers;
	}

	public void setReceivers(List<NoticeReceiver> receivers) {
		this.receivers = receivers;
	}

	public void setAll(boolean all) {
		this.all = all;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}
}
