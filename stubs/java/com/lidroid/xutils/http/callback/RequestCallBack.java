/*
 * Stand-in for xUtils (com.lidroid.xutils) RequestCallBack, which is not available here.
 * HttpUtils calls exactly one of the two methods, on the Android main thread.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * ClassName: RequestCallBack <br>
 * Function: 异步请求的结果回调，在主线程执行. <br>
 */
public abstract class RequestCallBack<T> {

	/**
	 * The server answered with a 2xx status; responseInfo.result holds the body.
	 */
	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	/**
	 * Transport failure or an HTTP status of 300 or more; msg is error.getMessage().
	 */
	public abstract void onFailure(HttpException error, String msg);
}
