/*
 * Callback base for service requests. Subclasses implement onResponse to pass results to the
 * DataHandler given at construction, while onError by default only logs the failure with its code
 * and reason.
 */
package com.brarania.common.business;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: HttpServiceHandler <br>
 * Function: 服务请求的回调（在UI线程执行），把结果交给控制层的DataHandler. <br>
 */
public abstract class HttpServiceHandler<T> {
	private static Logger logger = LoggerFactory.getLogger(HttpServiceHandler.class);

	/**
	 * Protected so that subclasses can hand results to it directly from onResponse.
	 */
	protected DataHandler<T> dataHandler;

	public HttpServiceHandler(DataHandler<T> dataHandler) {
		this.dataHandler = dataHandler;
	}

	public DataHandler<T> getDataHandler() {
		return dataHandler;
	}

	/**
	 * 服务返回结果：code为1表示成功，msgData为返回的数据
	 */
	public abstract void onResponse(int code, String reason, JSONObject msgData);

	/**
	 * 请求失败（网络不通等）
	 */
	public void onError(int code, String reason, Throwable e) {
		logger.warn("request failed: " + code + " " + reason, e);
	}
}
