/*
 * Builds the server receipt extension with a fixed element name and namespace, holding a message
 * id and a content value set through setters. toXML writes an id child and a type child, each only
 * when its field is not null.
 */
package com.brarania.common.business.chat;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * ClassName: ServerReceiptExtension <br>
 * Function: 服务器回执 &lt;received-extension&gt;&lt;id/&gt;&lt;type/&gt;：id 为已收到的消息id，type 为回执内容. <br>
 */
public class ServerReceiptExtension implements PacketExtension {
	public static final String ELEMENT_NAME = "received-extension";
	public static final String NAMESPACE = "jabber:fenrinor:received";

	private String messageId;
	private String content;

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.rightAngelBracket();
		xml.optElement("id", messageId);
		// content is written under the element name type, so a reader maps type back to content.
		xml.optElement("type", content);
		xml.closeElement(this);
		return xml;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
