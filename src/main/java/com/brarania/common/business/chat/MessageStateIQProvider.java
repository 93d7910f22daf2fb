/*
 * Smack IQ provider that re-serializes the contents of a query element, with escaped attribute
 * values and text, and stops at the closing query tag. The result is wrapped in a new query
 * element with a fixed namespace and returned as a MessageStateIQ.
 */
package com.brarania.common.business.chat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MessageStateIQProvider implements IQProvider {

	public MessageStateIQProvider() {
		super();
	}

	private static String escape(String s) {
		// Null becomes the empty string; the ampersand is replaced first so that entities produced
		// later are not escaped twice, e.g. a<b becomes a&lt;b.
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	// rebuilds the inner XML of the query element and wraps it in a new query element
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		StringBuffer buf = new StringBuffer();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
			    buf.append("<" + parser.getName());
			    for (int i=0; i<parser.getAttributeCount(); i++) {
			        buf.append(" " + parser.getAttributeName(i) + "='" + escape(parser.getAttributeValue(i)) + "'");
			    }
			 	buf.append('>');
			}
			else if (eventType == XmlPullParser.END_TAG) {
			    if ("query".equals(parser.getName())) {
			    	done = true;
			    }
			    else {
			    	buf.append("</" + parser.getName() + ">");
			    }
			}
			else if (eventType == XmlPullParser.TEXT) {
			    buf.append(escape(parser.getText()));
			}
		}
		// trim removes whitespace text that sits at the edges of the query content.
		return new MessageStateIQ("<query xmlns='http://chat.example/protocol/offlinemessage#exist'>" + buf.toString().trim() + "</query>");
	}
}
