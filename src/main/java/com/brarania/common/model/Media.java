/*
 * Carries one media item as plain fields with a getter and setter each: its local file, the bytes
 * it uploads and the image ids it gets on the server. It is Serializable, so every instance field
 * goes along when a Media is serialised, the byte array included.
 */
package com.brarania.common.model;

import java.io.Serializable;

/**
 * ClassName: Media <br>
 * Function: 聊天或头像的媒体文件: 本地文件, 上传的内容和服务器上的图片ID. <br>
 */
public class Media implements Serializable {

	/**
	 * A fixed serial version, so serialised Media stay readable while the fields keep a compatible
	 * shape.
	 */
	private static final long serialVersionUID = 1L;

	private String fullName;//本地文件完整路径
	private String objectId;//服务器对象ID
	private long objectSize;//对象大小(字节)
	private int duration;//语音/视频时长
	private int imgStyle;//图片样式 2 = 原图, 1 = 其他
	private String thumbnailImageId;//缩略图ID
	private String largeImageId;//大图ID
	/**
	 * setContent stores the array and getContent returns that same array without a copy, so a
	 * change made through one reference shows in the other.
	 */
	private byte[] content;//上传的内容

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public long getObjectSize() {
		return objectSize;
	}

	public void setObjectSize(long objectSize) {
		this.objectSize = objectSize;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getImgStyle() {
		return imgStyle;
	}

	public void setImgStyle(int imgStyle) {
		this.imgStyle = imgStyle;
	}

	public String getThumbnailImageId() {
		return thumbnailImageId;
	}

	public void setThumbnailImageId(String thumbnailImageId) {
		this.thumbnailImageId = thumbnailImageId;
	}

	public String getLargeImageId() {
		return largeImageId;
	}

	public void setLargeImageId(String largeImageId) {
		this.largeImageId = largeImageId;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
