/*
 * Stand-in for xUtils (com.lidroid.xutils) HttpException, which is not available here.
 * Handed to RequestCallBack.onFailure when a request fails in transport or gets an HTTP status of 300 or more.
 */
package com.lidroid.xutils.exception;

/**
 * ClassName: HttpException <br>
 * Function: 请求失败（网络错误或 HTTP 状态码不是 2xx）. <br>
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The server answered with a status of 300 or more.
	 */
	public HttpException(int exceptionCode, String detailMessage) {
		super(exceptionCode + " " + detailMessage);
	}

	/**
	 * The request failed in transport (connect, write or read).
	 */
	public HttpException(Throwable cause) {
		super(cause.toString(), cause);
	}
}
