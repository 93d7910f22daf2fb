/*
 * One bank offered for withdrawal, as plain Serializable fields. Only bankName and indexChar have
 * getters, so the code, icon id, version and status can be set but not read back through this
 * class.
 */
package com.brarania.common.model;

import java.io.Serializable;

/**
 * ClassName: VipBank <br>
 * Function: 提现可选的银行 (VipBank 表的一行). <br>
 */
public class VipBank implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bankCode;//银行编码
	private String bankName;//银行名称
	private String iconId;//图标ID
	/**
	 * Stored as given, with no check that it is a single letter.
	 */
	private String indexChar;//索引字母
	private String version;//数据版本
	private String status;//状态

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}

	public String getIndexChar() {
		return indexChar;
	}

	public void setIndexChar(String indexChar) {
		this.indexChar = indexChar;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
