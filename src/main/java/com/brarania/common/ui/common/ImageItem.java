/*
 * Serializable picture record: an id, width and height as strings, a size, thumbnail and original
 * paths, and a selection flag that starts false.
 */
package com.brarania.common.ui.common;

import java.io.Serializable;

/**
 * 封装一个图片对象
 */

public class ImageItem implements Serializable {

	public String imageId;
	public String width; // 图片宽度
	public String height; // 图片高度
	public int size; // 图片大小
	public String thumbnailPath; // 缩略图路径
	public String imagePath; // 图片原始路径
	public boolean isSelected = false;

	public ImageItem() {
		super();
	}

}
