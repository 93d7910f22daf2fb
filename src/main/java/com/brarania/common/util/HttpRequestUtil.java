/*
 * Posts a JSON request as the URL-encoded form field ht and turns the JSON reply into a ResultData
 * of code, reason and data. The async methods run sendRequestSync on one shared background thread,
 * so requests go out one at a time in submission order. Each result is posted to the main thread,
 * where the callbacks run in that same order. Any failure, from encoding through connection to
 * JSON parsing, becomes a ResultData with code NETWORK_ERROR and an empty data object rather than
 * null.
 */
package com.brarania.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpServiceHandler;
import com.brarania.common.model.ResultData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: HttpRequestUtil <br>
 * Function: v1服务请求：表单字段ht携带请求JSON，返回{code, reason, data}；异步请求按发出顺序逐个执行，回调在UI线程按同一顺序执行. <br>
 */
public class HttpRequestUtil {
	private static Logger logger = LoggerFactory.getLogger(HttpRequestUtil.class);
	/** 网络不通或请求失败 */
	public static final int NETWORK_ERROR = 10001;

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	public static void sendRequestAsync(final String url, final JSONObject req, Context ctx, final HttpServiceHandler<?> handler) {
		executor.execute(new Runnable() {
			public void run() {
				final ResultData result = sendRequestSync(url, req, null);
				uiHandler.post(new Runnable() {
					public void run() {
						// Only NETWORK_ERROR reaches onError; any code the server sends, error
						// codes included, goes to onResponse.
						if (result.getCode() == NETWORK_ERROR) {
							handler.onError(result.getCode(), result.getReason(), null);
						} else {
							handler.onResponse(result.getCode(), result.getReason(), result.getJsonObject());
						}
					}
				});
			}
		});
	}

	public static void sendRequestAsyncEncrypted(String url, JSONObject req, Context ctx, HttpServiceHandler<?> handler) {
		sendRequestAsync(url, req, ctx, handler);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void sendSimpleRequestAsync(final String url, final JSONObject req, Context ctx, final DataHandler handler) {
		executor.execute(new Runnable() {
			public void run() {
				final ResultData result = sendRequestSync(url, req, null);
				uiHandler.post(new Runnable() {
					public void run() {
						// DataHandler gets every result, failures included.
						handler.onData(result.getCode(), result.getReason(), result.getJsonObject());
					}
				});
			}
		});
	}

	public static ResultData sendRequestSyncEncrypted(String url, JSONObject req) {
		return sendRequestSync(url, req, null);
	}

	/**
	 * 同步请求，不能在UI线程调用；失败时返回code为NETWORK_ERROR的结果，不返回null
	 */
	public static ResultData sendRequestSync(String url, JSONObject req, Context ctx) {
		try {
			// A null request is sent as {}; for example {"a":1} becomes ht=%7B%22a%22%3A1%7D.
			String body = "ht=" + URLEncoder.encode(req == null ? "{}" : req.toString(), "UTF-8");
			return post(url, "application/x-www-form-urlencoded; charset=UTF-8", body.getBytes("UTF-8"));
		} catch (Exception e) {
			return new ResultData(NETWORK_ERROR, e.toString(), new JSONObject());
		}
	}

	/**
	 * 同步POST请求体，解析返回的{code, reason, data}；失败时返回code为NETWORK_ERROR的结果
	 */
	public static ResultData post(String url, String contentType, byte[] body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds to connect and thirty to read; a timeout surfaces as NETWORK_ERROR.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// An HTTP status of 400 or more makes this throw, so such replies also come back as
			// NETWORK_ERROR.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			JSONObject reply = new JSONObject(bytes.toString("UTF-8"));
			// A reply without code gives 0 and without reason an empty string; data that is
			// missing or not an object becomes an empty object.
			JSONObject data = reply.optJSONObject("data");
			return new ResultData(reply.optInt("code"), reply.optString("reason"), data == null ? new JSONObject() : data);
		} catch (Exception e) {
			if (conn != null) {
				conn.disconnect();
			}
			logger.warn("request failed: " + url, e);
			return new ResultData(NETWORK_ERROR, e.toString(), new JSONObject());
		}
	}
}
