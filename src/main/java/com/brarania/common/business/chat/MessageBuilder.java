package com.brarania.common.business.chat;

import com.brarania.common.model.Media;

/**
 * ClassName: MessageBuilder <br>
 * Function: 构建聊天/上传用的媒体对象. <br>
 */
public class MessageBuilder {

	private MessageBuilder() {
	}

	/**
	 * buildImageMedia:由本地图片文件构建图片媒体，内容（字节）由调用者压缩后再设置. <br>
	 *
	 * @param filePath   本地图片路径
	 * @param imageStyle 图片样式（2 原图，1 其他）
	 * @param objectSize 对象大小（字节），未知时为0
	 */
	public static Media buildImageMedia(String filePath, int imageStyle, long objectSize) {
		Media media = new Media();
		media.setFullName(filePath);
		media.setImgStyle(imageStyle);
		media.setObjectSize(objectSize);
		return media;
	}
}
