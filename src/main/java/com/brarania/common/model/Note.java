package com.brarania.common.model;

import com.brarania.common.util.SlideView;

import java.io.Serializable;
import java.util.Date;

/**
 * ClassName: Note <br>
 * Function: 医生对患者的笔记. type 3 = 文字, 4 = 来自聊天, 5 = 图片(content 为对象ID). <br>
 */
public class Note implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The row view that shows this note in the list. transient: a view is not serialised when the
	 * note is put into a Bundle.
	 */
	public transient SlideView slideView;

	private String noteId;//笔记ID
	private int type;//类型
	private String content;//内容
	private Date createTime;//创建时间
	private ChatMessage chatMessage;//来自的聊天消息

	public String getNoteId() {
		return noteId;
	}

	public void setNoteId(String noteId) {
		this.noteId = noteId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * The chat message a type 4 note was taken from, null when unknown.
	 */
	public ChatMessage getChatMessage() {
		return chatMessage;
	}
}
