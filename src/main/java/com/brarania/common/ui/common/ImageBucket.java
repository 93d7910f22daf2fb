/*
 * Serializable album record with a name, folder path, image count and ImageItem list. The list
 * starts empty, and count is not derived from it.
 */
package com.brarania.common.ui.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 封装一个相册对象专辑
 */

public class ImageBucket implements Serializable {

	public int count = 0; // 图片总数
	public String bucketName; // 专辑名称
	public List<ImageItem> imageList; // 图片集合
	public String bucketFolder; // 图片所在文件夹路径

	public ImageBucket() {
		imageList = new ArrayList<ImageItem>();
	}

}
