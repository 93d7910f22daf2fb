/*
 * Stand-in for xUtils (com.lidroid.xutils) ResponseInfo, which is not available here.
 * Carries the response body as text in "result", as xUtils does for a string download; callers cast it to String.
 */
package com.lidroid.xutils.http;

/**
 * ClassName: ResponseInfo <br>
 * Function: 请求成功时的应答，result 是应答正文. <br>
 */
public class ResponseInfo<T> {

	/**
	 * The response body decoded as text (a String, whatever T the caller declared).
	 */
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
