/*
 * Stand-in for xUtils (com.lidroid.xutils) HttpRequest, which is not available here.
 * Only the nested HttpMethod enum is kept, with the one method the tree uses (POST).
 */
package com.lidroid.xutils.http.client;

/**
 * ClassName: HttpRequest <br>
 * Function: 请求方法的枚举（xUtils 替身）. <br>
 */
public class HttpRequest {

	/**
	 * ClassName: HttpMethod <br>
	 * Function: HTTP 请求方法，名字即 HttpURLConnection 的方法名. <br>
	 */
	public enum HttpMethod {
		POST
	}
}
