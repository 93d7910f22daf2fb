/*
 * Singleton that posts a media item's raw bytes to the object service's upload endpoint and
 * returns the server's ResultData. ChatManager reads object_id and thumbnail_img_id from that
 * result's JSON.
 */
package com.brarania.common.business;

import com.brarania.common.AppContext;
import com.brarania.common.model.Media;
import com.brarania.common.model.ResultData;
import com.brarania.common.util.HttpRequestUtil;

/**
 * ClassName: MediaManager <br>
 * Function: 附件（图片）上传到对象服务，返回object_id与thumbnail_img_id. <br>
 */
public class MediaManager {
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
		String url = AppContext.getAppContext().getServiceAddress("object_download") + "/objects/upload";
		return HttpRequestUtil.post(url, "application/octet-stream", media.getContent());
	}
}
