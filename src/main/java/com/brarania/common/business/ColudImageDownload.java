/*
 * Gives the image loader a stock BaseImageDownloader bound to the application context. Each call
 * builds a new downloader.
 */
package com.brarania.common.business;

import com.brarania.common.AppContext;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

/**
 * ClassName: ColudImageDownload <br>
 * Function: 图片下载器：本地文件与服务器对象下载地址（http）. <br>
 */
public class ColudImageDownload {

	public static ImageDownloader getImageDownload() {
		return new BaseImageDownloader(AppContext.getAppContext());
	}
}
