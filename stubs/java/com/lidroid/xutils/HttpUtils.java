/*
 * Stand-in for xUtils (com.lidroid.xutils) HttpUtils, which is not available here.
 * send() runs the request with java.net.HttpURLConnection on a background thread (a pool of three, like xUtils),
 * and calls the callback's onSuccess/onFailure on the Android main looper. The body comes from
 * RequestParams.getEntity() (form, or multipart when a file is present); the reply body is handed on as text.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * ClassName: HttpUtils <br>
 * Function: 异步 HTTP 请求（xUtils 替身），结果回到主线程. <br>
 */
public class HttpUtils {

	private static Logger logger = LoggerFactory.getLogger(HttpUtils.class);

	/**
	 * xUtils' default connect timeout, used here for connect and read.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "xutils-http");
			// Requests must not keep the process alive on their own.
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Sends the request in the background; exactly one of callBack.onSuccess / onFailure runs later on the main thread.
	 */
	public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<T> callBack) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					@SuppressWarnings("unchecked")
					final ResponseInfo<T> responseInfo = new ResponseInfo<T>((T) execute(method, url, params));
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(responseInfo);
						}
					});
				} catch (final HttpException e) {
					logger.warn("request to " + url + " failed: " + e.getMessage());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				}
			}
		});
	}

	/**
	 * Runs one request on the calling thread and returns the reply body as text.
	 */
	private static String execute(HttpRequest.HttpMethod method, String url, RequestParams params)
			throws HttpException {
		StringBuilder target = new StringBuilder(url);
		if (params != null) {
			for (NameValuePair pair : params.getQueryStringParams()) {
				target.append(target.indexOf("?") < 0 ? '?' : '&');
				target.append(RequestParams.encode(pair.getName())).append('=')
						.append(RequestParams.encode(pair.getValue()));
			}
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(target.toString()).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod(method.name());
			HttpEntity entity = params == null ? null : params.getEntity();
			// POST always carries a body; without body parameters it is empty (Content-Length: 0).
			connection.setDoOutput(true);
			if (entity == null) {
				connection.setFixedLengthStreamingMode(0);
				connection.getOutputStream().close();
			} else {
				connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
				if (entity.getContentLength() >= 0) {
					connection.setFixedLengthStreamingMode(entity.getContentLength());
				} else {
					connection.setChunkedStreamingMode(0);
				}
				OutputStream out = connection.getOutputStream();
				try {
					entity.writeTo(out);
				} finally {
					out.close();
				}
			}

			int status = connection.getResponseCode();
			if (status >= 300) {
				throw new HttpException(status, connection.getResponseMessage());
			}
			Charset charset = null;
			String contentType = connection.getContentType();
			if (contentType != null) {
				charset = ContentType.parse(contentType).getCharset();
			}
			return readAll(connection.getInputStream(), charset != null ? charset : StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new HttpException(e);
		} catch (RuntimeException e) {
			// A malformed URL or reply header surfaces here; it is a failed request, not a crash.
			throw new HttpException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String readAll(InputStream in, Charset charset) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			return new String(bytes.toByteArray(), charset);
		} finally {
			in.close();
		}
	}
}
