/*
 * Stand-in for xUtils (com.lidroid.xutils) RequestParams, which is not available here.
 * Query-string parameters go on the URL; body parameters become an application/x-www-form-urlencoded body (UTF-8),
 * or a multipart/form-data body (httpmime) as soon as a file parameter is added.
 */
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * ClassName: RequestParams <br>
 * Function: 请求参数（URL 参数与正文参数，正文可含文件）. <br>
 */
public class RequestParams {

	private final List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();

	/**
	 * Body parameters in the order they were added; each value is a String or a File.
	 */
	private final List<Object[]> bodyParams = new ArrayList<Object[]>();

	private boolean hasFile;

	public void addQueryStringParameter(String name, String value) {
		queryStringParams.add(new BasicNameValuePair(name, value));
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.add(new Object[] { name, file });
		hasFile = true;
	}

	public List<NameValuePair> getQueryStringParams() {
		return queryStringParams;
	}

	/**
	 * The request body: multipart/form-data when a file was added, else a UTF-8 form; null without body parameters.
	 */
	public HttpEntity getEntity() {
		if (bodyParams.isEmpty()) {
			return null;
		}
		if (hasFile) {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
			for (Object[] param : bodyParams) {
				if (param[1] instanceof File) {
					builder.addPart((String) param[0], new FileBody((File) param[1]));
				} else {
					builder.addTextBody((String) param[0], (String) param[1], text);
				}
			}
			return builder.build();
		}
		StringBuilder form = new StringBuilder();
		for (Object[] param : bodyParams) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(encode((String) param[0])).append('=').append(encode((String) param[1]));
		}
		return new StringEntity(form.toString(),
				ContentType.create("application/x-www-form-urlencoded", StandardCharsets.UTF_8));
	}

	/**
	 * Form-encodes one name or value as UTF-8; a null value is sent empty.
	 */
	public static String encode(String text) {
		try {
			return text == null ? "" : URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
