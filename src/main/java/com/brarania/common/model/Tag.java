/*
 * A doctor's tag group: it adds an id, a creator, a patient count and a patient id list to
 * TagIcon's text, drawable and colour. isEdit, isUnClick and selected are flags that start false
 * and sit beside the server fields.
 */
package com.brarania.common.model;

import java.util.Date;
import java.util.List;

/**
 * ClassName: Tag <br>
 * Function: 医生的标签(分组): id, 创建者, 患者数和患者ID列表. <br>
 */
public class Tag extends TagIcon {

	private static final long serialVersionUID = 1L;

	/**
	 * 编辑状态
	 */
	public boolean isEdit = false;
	/**
	 * 不可点击
	 */
	public boolean isUnClick = false;

	private long tagId;//标签ID
	/**
	 * Set beside tagId but kept apart from it: setTagIdstr does not change tagId, and no getter
	 * here reads it.
	 */
	private String tagIdstr;//标签ID (旧接口, 字符串)
	private long creatorId;//创建者ID
	private Date createdTime;//创建时间
	/**
	 * A boxed Boolean, so it is null when never set, unlike the primitive flags.
	 */
	private Boolean iDeleted;//已删除
	private int patientCount;//患者数
	private List<String> userIds;//患者ID列表
	private boolean selected = false;

	public long getTagId() {
		return tagId;
	}

	public void setTagId(long tagId) {
		this.tagId = tagId;
	}

	public void setTagIdstr(String tagIdstr) {
		this.tagIdstr = tagIdstr;
	}

	public void setCreatorId(long creatorId) {
		this.creatorId = creatorId;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public void setiDeleted(Boolean iDeleted) {
		this.iDeleted = iDeleted;
	}

	public int getPatientCount() {
		return patientCount;
	}

	public void setPatientCount(int patientCount) {
		this.patientCount = patientCount;
	}

	public List<String> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<String> userIds) {
		this.userIds = userIds;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
