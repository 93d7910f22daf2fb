/*
 * Smack extension provider that reads a media attachment element into a MediaPacketExtension. It
 * walks parser events up to the closing body-extension tag, remembering the latest start-tag name
 * and its text, and on each end tag stores that text in the matching field. Type values image,
 * audio and video map to 2, 3 and 4. Any other type consumes the rest of the extension and returns
 * null.
 */
package com.brarania.common.business.chat;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

public class MediaPacketExtensionProvider implements PacketExtensionProvider {
	private static Logger logger = LoggerFactory.getLogger(MediaPacketExtensionProvider.class);
	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        MediaPacketExtension extension = new MediaPacketExtension("body-extension", "jabber:fenrinor:extbody:oob",
                "attach");
        
        String elementName = "";
        String elementValue = "";
        
        while(true) {
        	int eventType = parser.next();
            
            if(eventType == XmlPullParser.START_TAG) {
            	elementName = parser.getName();
            	// Clearing the value stops an empty element from inheriting the previous element's
            	// text.
            	elementValue = "";
            }else if(eventType == XmlPullParser.TEXT) {
            	elementValue = parser.getText();
            }else if(eventType == XmlPullParser.END_TAG) {
                if(parser.getName().equals("body-extension")) {              
                    break;
                }else {
                	if (elementName.equals("type")) {
                		if (elementValue.equals("image")) {
							extension.setMessageType(2);
						} else if(elementValue.equals("audio")){
							extension.setMessageType(3);
						}else if(elementValue.equals("video")){
							extension.setMessageType(4);
						}else{
							logger.error("invaid message type from received message");
							// Drains events up to the closing body-extension tag, so the caller's
							// parser is left just after the extension even though null is
							// returned.
							while (!(parser.next() == XmlPullParser.END_TAG && parser.getName().equals("body-extension"))) {
							}
							return null;
						}
					} else if (elementName
							.equals("object-id")) {
						extension.setObjectId(elementValue);
					} else if (elementName
							.equals("object-size")) {
						// An empty size is ignored; non-numeric text throws NumberFormatException
						// out of parseExtension.
						if (elementValue.length() > 0)
							extension.setObjectSize(Long.valueOf(elementValue));
					} else if (elementName
							.equals("duration")) {
						if (elementValue.length() > 0)
							extension.setDuration(Integer.valueOf(elementValue));
					} else if (elementName
							.equals("thumbnail-img-id")) {
						extension.setThumbnailImgId(elementValue);
					} else if (elementName
							.equals("large-img-id")) {
						extension.setLargeImgId(elementValue);
					} else if (elementName
							.equals("img-style")) {
                		// Only "raw" gives style 2; any other value, empty text included, gives 1.
                		if(elementValue.equals("raw"))
                			extension.setImgStyle(2);
                		else
                			extension.setImgStyle(1);
                	} 
                }
            }
        }
        
        return extension;
	}

}
