/*
 * Serializes the attachment details of a media chat message into an XMPP packet extension. The
 * root element name and namespace come from the constructor, and the attachment fields are filled
 * through setters. toXML writes a type child, then a child named attachName that holds only the
 * fields that have values. Null numbers and null or empty strings produce no child element, and
 * img-style appears only when messageType is 2.
 */
package com.brarania.common.business.chat;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * ClassName: MediaPacketExtension <br>
 * Function: 媒体消息的扩展元素 &lt;body-extension&gt;：消息类型加附件（对象id、大小、时长、缩略图/大图id、图片样式）.
 * 输出紧凑XML，空值的子元素不输出（MediaPacketExtensionProvider 按“最后的元素名”解析，空元素会串值）. <br>
 */
public class MediaPacketExtension implements PacketExtension {
	public static final String ELEMENT_NAME = "body-extension";
	public static final String NAMESPACE = "jabber:fenrinor:extbody:oob";

	private final String elementName;
	private final String namespace;
	/**
	 * Name of the wrapper element written inside the root; toXML opens it before the attachment
	 * fields and closes it after them.
	 */
	private final String attachName;

	/** 2 图片, 3 语音, 4 视频 */
	private int messageType;
	private String objectId;
	private Long objectSize;
	private Integer duration;
	private String thumbnailImgId;
	private String largeImgId;
	/** 2 原图（raw）, 1 其他 */
	private int imgStyle;

	public MediaPacketExtension(String elementName, String namespace, String attachName) {
		this.elementName = elementName;
		this.namespace = namespace;
		this.attachName = attachName;
	}

	@Override
	public String getElementName() {
		return elementName;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	@Override
	public CharSequence toXML() {
		// The builder opens the root tag with getElementName and getNamespace, so the constructor
		// arguments decide what is written, not the constants above. rightAngelBracket ends the
		// start tag before the children follow.
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.rightAngelBracket();
		// Any messageType other than 3 or 4, including the default 0, is written as image.
		xml.element("type", getTypeName());
		xml.openElement(attachName);
		xml.optElement("object-id", emptyToNull(objectId));
		xml.optElement("object-size", objectSize == null ? null : String.valueOf(objectSize));
		xml.optElement("duration", duration == null ? null : String.valueOf(duration));
		xml.optElement("thumbnail-img-id", emptyToNull(thumbnailImgId));
		xml.optElement("large-img-id", emptyToNull(largeImgId));
		// imgStyle 2 writes raw; every other value, including the default 0, writes normal.
		if (messageType == 2) {
			xml.element("img-style", imgStyle == 2 ? "raw" : "normal");
		}
		xml.closeElement(attachName);
		xml.closeElement(this);
		return xml;
	}

	private String getTypeName() {
		switch (messageType) {
			case 3:
				return "audio";
			case 4:
				return "video";
			default:
				return "image";
		}
	}

	private static String emptyToNull(String value) {
		return (value == null || value.isEmpty()) ? null : value;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public Long getObjectSize() {
		return objectSize;
	}

	public void setObjectSize(Long objectSize) {
		this.objectSize = objectSize;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public String getThumbnailImgId() {
		return thumbnailImgId;
	}

	public void setThumbnailImgId(String thumbnailImgId) {
		this.thumbnailImgId = thumbnailImgId;
	}

	public String getLargeImgId() {
		return largeImgId;
	}

	public void setLargeImgId(String largeImgId) {
		this.largeImgId = largeImgId;
	}

	public int getImgStyle() {
		return imgStyle;
	}

	public void setImgStyle(int imgStyle) {
		this.imgStyle = imgStyle;
	}
}
