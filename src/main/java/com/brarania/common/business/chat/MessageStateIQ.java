/*
 * Wraps a query element built by the caller as the child of an IQ: the string passed to the
 * constructor is returned unchanged by getChildElementXML, so the caller must supply the element
 * and its namespace.
 */
package com.brarania.common.business.chat;

import org.jivesoftware.smack.packet.IQ;

/**
 * ClassName: MessageStateIQ <br>
 * Function: 离线消息状态查询的IQ（query xmlns='http://chat.example/protocol/offlinemessage#exist'），子元素XML原样保存. <br>
 */
public class MessageStateIQ extends IQ {
	public static final String ELEMENT_NAME = "query";
	public static final String NAMESPACE = "http://chat.example/protocol/offlinemessage#exist";

	private final String childElementXML;

	public MessageStateIQ(String childElementXML) {
		this.childElementXML = childElementXML;
	}

	@Override
	public CharSequence getChildElementXML() {
		return childElementXML;
	}
}
