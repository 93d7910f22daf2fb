/*
 * Smack extension provider that fills a ServerReceiptExtension from the text of its id and type
 * child elements. It reads events until the closing received-extension tag.
 */
package com.brarania.common.business.chat;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class ServerReceiptPacketExtensionProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		ServerReceiptExtension receipt = new ServerReceiptExtension();
		String elementName = "";
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				elementName = parser.getName();
			} else if (eventType == XmlPullParser.TEXT) {
				// Text is attributed to the most recent start tag, because elementName is not
				// reset at end tags.
				if (elementName.equals("id"))
					receipt.setMessageId(parser.getText());
				else if (elementName.equals("type")) {
					receipt.setContent(parser.getText());
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("received-extension")) {
					break;
				}
			}
		}
		return receipt;
	}

}
