package com.brarania.common.ui.common;

import com.brarania.common.model.SortToken;

/**
 * ClassName: Contacts <br>
 * Function: 手机通讯录联系人（邀请、推荐列表的一行）. <br>
 */
public class Contacts {
	private String name;
	private String number;
	/** Upper-case initial the list is grouped by, or "#". */
	private String sortLetters;
	/**
	 * Invite list: 0 not invited, 1 invited, 2 invited for you. Recommend list: 2 can be
	 * recommended, 1 already recommended.
	 */
	private int status;
	/** Spellings taken from the contact's sort key. */
	public SortToken sortToken;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
