package com.brarania.common.model;

import org.json.JSONObject;

/**
 * ClassName: ResultData <br>
 * Function: 同步请求的结果: code (1 = ok), reason and the reply's data object. <br>
 */
public class ResultData {

	private int code;
	private String reason;
	private JSONObject jsonObject;

	public ResultData(int code, String reason, JSONObject data) {
		this.code = code;
		this.reason = reason;
		this.jsonObject = data;
	}

	public int getCode() {
		return code;
	}

	public String getReason() {
		return reason;
	}

	/**
	 * The data object of the reply.
	 */
	public JSONObject getJsonObject() {
		return jsonObject;
	}
}
