/*
 * Stand-in for the Tencent XG push SDK's XGPushTextMessage, which is not available here.
 * Built by XGPushBaseReceiver from a PUSH_MESSAGE broadcast (extras title, content, custom_content).
 */
package com.tencent.android.tpush;

/**
 * ClassName: XGPushTextMessage <br>
 * Function: 信鸽透传消息（标题、内容、自定义内容 JSON）. <br>
 */
public class XGPushTextMessage {

	private final String title;
	private final String content;
	private final String customContent;

	public XGPushTextMessage(String title, String content, String customContent) {
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	/**
	 * The custom key/value pairs as a JSON object text, or null when the message has none.
	 */
	public String getCustomContent() {
		return customContent;
	}

	@Override
	public String toString() {
		return "XGPushTextMessage [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
	}
}
