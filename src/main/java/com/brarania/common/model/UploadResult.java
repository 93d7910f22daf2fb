/*
 * Carries the result of a cloud storage upload: media type, object name, image style, and
 * thumbnail and large image ids, read and written through plain getters and setters. The five
 * string constants are snake_case names that match these fields; nothing in this class reads them.
 */
package com.brarania.common.model;

/**
 * 云存储上传的结果
 * 
 */
public class UploadResult {
	
	public static final String MIME_TYPE = "mime_type";
	public static final String OBJECT = "object";
	public static final String IMAGE_STYLE = "image_style";
	public static final String THUMBNAIL_IMG = "thumbnail_img";
	public static final String LARGE_IMG = "large_img";
	
	/**
	 * 媒体类型
	 */
	private String mimeType = "";
	/**
	 * 文件名
	 */
	private String object = "";
	/**
	 * 图片样式
	 */
	private String imageStyle = "";
	/**
	 * 缩略图ID
	 */
	private String thumbnailImg;
	/**
	 * 大图ID
	 */
	private String largeImg;
	
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public String getObject() {
		return object;
	}
	public void setObject(String object) {
		this.object = object;
	}
	public String getImageStyle() {
		return imageStyle;
	}
	public void setImageStyle(String imageStyle) {
		this.imageStyle = imageStyle;
	}
	/**
	 * The first three fields start as empty strings, but thumbnailImg and largeImg return null
	 * until they are set.
	 */
	public String getThumbnailImg() {
		return thumbnailImg;
	}
	public void setThumbnailImg(String thumbnailImg) {
		this.thumbnailImg = thumbnailImg;
	}
	public String getLargeImg() {
		return largeImg;
	}
	public void setLargeImg(String largeImg) {
		this.largeImg = largeImg;
	}
	
}
