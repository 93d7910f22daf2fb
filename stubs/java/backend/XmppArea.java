/*
 * Stand-in: starts the chat server stand-in (xmpp.ChatServer) with the backend stand-in, signing in the
 * backend's accounts (the apps' own servers share their accounts).
 */
package backend;

import xmpp.ChatServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: XmppArea <br>
 * Function: 聊天服务器替身随后台替身启动（端口 askdr.xmpp.port），账号为医生id/患者用户id，密码为登录密码的MD5. <br>
 */
public class XmppArea {
	private static final Logger logger = LoggerFactory.getLogger(XmppArea.class);

	private final BackendStore store;

	public XmppArea(BackendStore store) {
		this.store = store;
	}

	public void register(BackendServer server) {
		try {
			new ChatServer(userId -> {
				synchronized (store) {
					BackendStore.Account account = store.findAccount(userId);
					return account == null ? null : account.password;
				}
			}).start(ChatServer.configuredPort());
		} catch (Exception alreadyRunning) {
			// another backend of this JVM serves the port
			logger.info("chat server stand-in not started: " + alreadyRunning);
		}
	}
}
