package com.brarania.common.business;

import com.brarania.common.AppContext;
import com.brarania.common.model.Media;
import com.brarania.common.model.ResultData;
import com.brarania.common.util.HttpRequestUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: MediaManager <br>
 * Function: 附件（图片）上传到对象服务，返回object_id与thumbnail_img_id. <br>
 */
public class MediaManager {
	private static Logger logger = LoggerFactory.getLogger(MediaManager.class);
	private static MediaManager instance = new MediaManager();

	private MediaManager() {
	}

	public static MediaManager getInstance() {
		return instance;
	}

	/**
	 * 同步上传，不能在UI线程调用
	 */
	public ResultData uploadFile(Media media) {
		try {
			String url = AppContext.getAppContext().getServiceAddress("object_download") + "/objects/upload";
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = conn.getOutputStream();
			out.write(media.getContent());
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			JSONObject reply = new JSONObject(bytes.toString("UTF-8"));
			return new ResultData(reply.optInt("code"), reply.optString("reason"), reply.optJSONObject("data"));
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return new ResultData(HttpRequestUtil.NETWORK_ERROR, e.toString(), new JSONObject());
		}
	}
}
