/*
 * Chat layer that joins the local ChatDAO store to an XMPP server through smack. login and logout
 * hand connecting and disconnecting to background threads. connect, closeConnection and
 * receiveMessage share one lock, and at most one connection is held, together with the id it
 * logged in as. Incoming chat and normal messages are saved into the sender's session, its unread
 * count is raised, and the handlers held by AppContext are notified. sendMessage uploads any
 * media, sends the packet, waits for the server's receipt, then stores the message and reports the
 * result.
 */
package com.brarania.common.business.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brarania.common.AppContext;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.MediaManager;
import com.brarania.common.business.PatientManager;
import com.brarania.common.model.ChatMessage;
import com.brarania.common.model.ChatSession;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Media;
import com.brarania.common.model.Patient;
import com.brarania.common.model.ResultData;
import com.brarania.common.model.User;
import com.brarania.common.model.UserInfo;
import com.welsanex.askdr.R;

import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: ChatManager <br>
 * Function: 聊天业务：本地会话的查询与创建；XMPP（smack 4.0）登录/退出，收到的消息存入本地库，
 * 并以 what=104 通知会话列表（Bundle "chat_session"）和聊天界面（Bundle "chat_session"、"chat_message"）.
 * 服务器地址取系统属性 askdr.xmpp.host / askdr.xmpp.port（默认 127.0.0.1:5222），域名 askdr. <br>
 */
public class ChatManager {
	private static Logger logger = LoggerFactory.getLogger(ChatManager.class);

	public static final String XMPP_DOMAIN = "askdr";
	private static final String XMPP_RESOURCE = "android";

	/** 收到新消息 */
	public static final int CHAT_MESSAGE_RECEIVED = 104;

	/** 会话变化（已读） */
	public static final int CHAT_SESSION_CHANGED = 105;

	/** 消息已发出（收到服务器回执） */
	public static final int CHAT_MESSAGE_SENT = 106;

	/** 消息发送失败 */
	public static final int CHAT_MESSAGE_SEND_FAILED = 107;

	/** 消息方向：发出 */
	private static final int DIRECTION_SENT = 1;

	/** 消息方向：收到 */
	private static final int DIRECTION_RECEIVED = 2;

	/**
	 * ClassName: ChatManagerHolder <br>
	 * Function: 单例模式. <br>
	 */
	static class ChatManagerHolder {
		static ChatManager manager = new ChatManager();
	}

	public static ChatManager getInstance() {
		return ChatManagerHolder.manager;
	}

	private XMPPTCPConnection connection;
	/**
	 * The id the live connection logged in as. receiveMessage uses it as the host of every session
	 * it writes, and connect compares it to skip a repeat login.
	 */
	private long loginUserId;

	private ChatManager() {
		// Registers the packet providers with smack's global ProviderManager so that incoming
		// media, receipt and message-state payloads parse into these types. The holder builds the
		// singleton once, so registration happens once per process.
		ProviderManager.addExtensionProvider(MediaPacketExtension.ELEMENT_NAME, MediaPacketExtension.NAMESPACE,
				new MediaPacketExtensionProvider());
		ProviderManager.addExtensionProvider(ServerReceiptExtension.ELEMENT_NAME, ServerReceiptExtension.NAMESPACE,
				new ServerReceiptPacketExtensionProvider());
		ProviderManager.addIQProvider(MessageStateIQ.ELEMENT_NAME, MessageStateIQ.NAMESPACE, new MessageStateIQProvider());
	}

	/**
	 * 当前用户的会话列表（最近的在前）；没有登录用户或读库出错时为null.
	 */
	public List<ChatSession> getChatSessions() {
		User user = AppContext.getAppContext().getCurrentUser();
		if (user == null) {
			return null;
		}
		return ChatDAO.getInstance().getChatSessions(getHostUserId(user));
	}

	/**
	 * 取得 hostUserId 与 peer 之间的会话，没有时新建（最后消息为空）. 已有会话时用 peer 的名字、头像更新它.
	 *
	 * @return 会话；peer 无 id 或读库出错时为null
	 */
	public ChatSession getOrCreateChatSession(long hostUserId, UserInfo peer) {
		// An id of 0 marks an unknown peer, e.g. an empty UserInfo, and no session is made for it.
		if (peer == null || peer.getUserId() == 0) {
			logger.warn("getOrCreateChatSession: peer user id is missing");
			return null;
		}
		ChatDAO dao = ChatDAO.getInstance();
		ChatSession session = dao.getChatSession(hostUserId, peer.getUserId());
		if (session == null) {
			// Type 1 with an empty preview and the current time marks a fresh session. The row is
			// read back because the insert returns no SessionId, and the method returns null if
			// that read finds nothing.
			dao.insertChatSession(hostUserId, peer, 1, "", new Date());
			session = dao.getChatSession(hostUserId, peer.getUserId());
		} else if (peer.getNickName() != null && !peer.getNickName().isEmpty()) {
			session.setUserNickName(peer.getNickName());
			session.setUserProfilePictureId(peer.getProfilePictureThumbnailId());
			if (peer.productIconId != null) {
				session.setProductIconId(peer.productIconId);
			}
			dao.updateChatSession(session);
		}
		return session;
	}

	/**
	 * 在后台线程连接XMPP服务器并登录；用户名为医生id或患者的用户id（即会话的本方id），密码为登录密码的MD5. 同一用户已登录时保留原连接（断开它会丢掉刚送到它的离线消息），其他连接先断开.
	 */
	public void login(String userName, final String md5Password) {
		final long userId;
		try {
			// The user name must be a decimal id, e.g. "42". Anything else is logged and no thread
			// is started.
			userId = Long.parseLong(userName);
		} catch (NumberFormatException e) {
			logger.error("[xmpp] user name is not a user id: " + userName);
			return;
		}
		// Connecting blocks on the network, so it runs on its own thread. Overlapping logins wait
		// for each other on the connect lock.
		new Thread(new Runnable() {
			@Override
			public void run() {
				connect(userId, md5Password);
			}
		}, "xmpp-login").start();
	}

	/**
	 * 在后台线程断开XMPP连接（退出登录时）.
	 */
	public void logout() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				closeConnection();
			}
		}, "xmpp-logout").start();
	}

	/**
	 * 在后台线程把消息发给会话的对方：媒体先上传到对象存储，再经XMPP发出（媒体带 body-extension），等服务器回执.
	 * 发出的消息存入本地库并成为会话的最后消息；结果以 what=106（已发出）/107（失败）通知聊天界面（Bundle "chat_message"）.
	 */
	public void sendMessage(final ChatSession session, final ChatMessage message) {
		// These fields are set on the caller's thread before the worker starts. state 1 later
		// becomes 0 when the send is confirmed or 2 when it fails.
		message.setSessionId(session.getSessionId());
		message.setDirection(DIRECTION_SENT);
		message.setMsgTime(new Date());
		message.setState(1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				deliver(session, message);
			}
		}, "xmpp-send").start();
	}

	private void deliver(ChatSession session, ChatMessage message) {
		boolean sent = false;
		try {
			Media media = message.getMedia();
			// Media that already has an object id skips the upload.
			if (media != null && media.getObjectId() == null) {
				ResultData result = MediaManager.getInstance().uploadFile(media);
				// Any result code other than 1 throws, and the catch below then leaves the message
				// marked as failed.
				if (result.getCode() != 1) {
					throw new IllegalStateException("upload failed: " + result.getCode());
				}
				media.setObjectId(result.getJsonObject().getString("object_id"));
				media.setThumbnailImageId(result.getJsonObject().optString("thumbnail_img_id"));
				// The large image reuses the uploaded object. The raw bytes are dropped once their
				// size is recorded, so they are neither stored nor passed to the handler.
				media.setLargeImageId(media.getObjectId());
				media.setObjectSize(media.getContent().length);
				media.setContent(null);
			}
			// The field is read once into a local, because closeConnection on another thread may
			// set it to null while this send is running.
			XMPPTCPConnection current = connection;
			if (current == null) {
				throw new IllegalStateException("chat service is not signed in");
			}
			org.jivesoftware.smack.packet.Message packet = new org.jivesoftware.smack.packet.Message(
					session.getUserId() + "@" + XMPP_DOMAIN, org.jivesoftware.smack.packet.Message.Type.chat);
			packet.setBody(message.getContent());
			if (media != null) {
				MediaPacketExtension extension = new MediaPacketExtension(MediaPacketExtension.ELEMENT_NAME,
						MediaPacketExtension.NAMESPACE, "attach");
				extension.setMessageType(message.getMessageType());
				extension.setObjectId(media.getObjectId());
				extension.setObjectSize(media.getObjectSize());
				extension.setThumbnailImgId(media.getThumbnailImageId());
				extension.setLargeImgId(media.getLargeImageId());
				extension.setImgStyle(media.getImgStyle());
				packet.addExtension(extension);
			}
			final String packetId = packet.getPacketID();
			// The collector is created before sending, so a receipt that arrives right after
			// sendPacket is not missed. It accepts only receipts that name this packet's id.
			PacketCollector collector = current.createPacketCollector(new PacketFilter() {
				@Override
				public boolean accept(Packet received) {
					ServerReceiptExtension receipt = (ServerReceiptExtension) received.getExtension(
							ServerReceiptExtension.ELEMENT_NAME, ServerReceiptExtension.NAMESPACE);
					return receipt != null && packetId.equals(receipt.getMessageId());
				}
			});
			try {
				current.sendPacket(packet);
				// nextResult gives null when no receipt arrives within smack's default reply
				// timeout, and that counts as a failed send.
				sent = collector.nextResult(SmackConfiguration.getDefaultPacketReplyTimeout()) != null;
			} finally {
				// Cancelling in finally removes the collector from the connection even when
				// sendPacket throws.
				collector.cancel();
			}
			// This line runs whenever sendPacket does not throw, even if no receipt came back.
			message.setXmppMsgId(packetId);
		} catch (Exception e) {
			logger.error("[xmpp] send failed: " + e.toString(), e);
		}
		message.setState(sent ? 0 : 2);
		// Only confirmed messages are saved and become the session's last message. A failed one is
		// reported but not stored.
		if (sent) {
			ChatDAO.getInstance().insertChatMessage(message);
			// The session is read back by host and peer rather than saved from the argument, so an
			// unread count that receiveMessage changed in the meantime is kept.
			ChatSession stored = ChatDAO.getInstance().getChatSession(session.getHostUserId(), session.getUserId());
			if (stored != null) {
				stored.setLastMsgType(message.getMessageType());
				stored.setLastMsgContent(getPreview(message));
				stored.setLastMsgTime(message.getMsgTime());
				ChatDAO.getInstance().updateChatSession(stored);
			}
		}
		// When no chat screen handler is registered, the result is not reported anywhere.
		Handler messageHandler = AppContext.getAppContext().getChatMessageHandler();
		if (messageHandler != null) {
			Message msg = Message.obtain(messageHandler, sent ? CHAT_MESSAGE_SENT : CHAT_MESSAGE_SEND_FAILED);
			Bundle bundle = new Bundle();
			bundle.putSerializable("chat_message", message);
			msg.setData(bundle);
			messageHandler.sendMessage(msg);
		}
	}

	/**
	 * 会话已读：未读数清零并保存，以 what=105 通知会话列表（Bundle "chat_session"）.
	 */
	public void readChatSession(ChatSession session) {
		// The argument supplies only the host and peer ids. The stored row is the one that is
		// reset and sent to the list.
		ChatSession stored = ChatDAO.getInstance().getChatSession(session.getHostUserId(), session.getUserId());
		if (stored == null) {
			return;
		}
		stored.setNewMsgCount(0);
		ChatDAO.getInstance().updateChatSession(stored);
		Handler sessionHandler = AppContext.getAppContext().getChatSessionHandler();
		if (sessionHandler != null) {
			Message msg = Message.obtain(sessionHandler, CHAT_SESSION_CHANGED);
			Bundle bundle = new Bundle();
			bundle.putSerializable("chat_session", stored);
			msg.setData(bundle);
			sessionHandler.sendMessage(msg);
		}
	}

	private synchronized void connect(long userId, String md5Password) {
		// If the same user is already authenticated, the live connection is kept.
		if (connection != null && connection.isAuthenticated() && loginUserId == userId) {
			return;
		}
		// Any previous connection is closed first, so at most one is held.
		closeConnection();
		String host = System.getProperty("askdr.xmpp.host", "127.0.0.1");
		int port = Integer.parseInt(System.getProperty("askdr.xmpp.port", "5222"));
		ConnectionConfiguration config = new ConnectionConfiguration(host, port, XMPP_DOMAIN);
		// TLS is required, so the connection fails rather than continuing unencrypted when it
		// cannot be negotiated.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		config.setReconnectionAllowed(true);
		config.setSendPresence(true);
		XMPPTCPConnection newConnection = new XMPPTCPConnection(config);
		// The listener is attached before connect, so messages delivered as soon as the session
		// opens, offline ones included, already reach receiveMessage.
		newConnection.addPacketListener(messageListener, new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
		try {
			newConnection.connect();
			newConnection.login(String.valueOf(userId), md5Password, XMPP_RESOURCE);
			// The field is set only after login succeeds. After a failed attempt it stays null,
			// and later sends fail as not signed in.
			connection = newConnection;
			loginUserId = userId;
			logger.debug("[xmpp] logged in as " + userId + " at " + host + ":" + port);
		} catch (Exception e) {
			logger.error("[xmpp] login failed for " + userId + ": " + e.toString(), e);
			try {
				newConnection.disconnect();
			} catch (Exception ex) {
				logger.debug(ex.toString());
			}
		}
	}

	private synchronized void closeConnection() {
		if (connection != null) {
			try {
				// The listener is removed before disconnecting, so this connection stores no
				// further packets.
				connection.removePacketListener(messageListener);
				connection.disconnect();
			} catch (Exception e) {
				logger.error(e.toString(), e);
			}
			// The field is cleared even when disconnect throws. loginUserId keeps the old id, but
			// with no connection, connect will not treat that user as logged in.
			connection = null;
			logger.debug("[xmpp] disconnected " + loginUserId);
		}
	}

	private final PacketListener messageListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			// Exceptions are caught here, so a packet that fails to process is only logged.
			try {
				receiveMessage((org.jivesoftware.smack.packet.Message) packet);
			} catch (Exception e) {
				logger.error(e.toString(), e);
			}
		}
	};

	/**
	 * 收到的文字消息（body）或媒体消息（body-extension）存入发送者的会话，会话未读数加一，再通知界面.
	 * 其他消息（如服务器回执）不处理.
	 */
	private synchronized void receiveMessage(org.jivesoftware.smack.packet.Message packet) {
		org.jivesoftware.smack.packet.Message.Type type = packet.getType();
		// Other message types, such as groupchat, headline and error, are ignored.
		if (type != org.jivesoftware.smack.packet.Message.Type.chat
				&& type != org.jivesoftware.smack.packet.Message.Type.normal) {
			return;
		}
		MediaPacketExtension extension = (MediaPacketExtension) packet.getExtension(
				MediaPacketExtension.ELEMENT_NAME, MediaPacketExtension.NAMESPACE);
		String body = packet.getBody();
		// A packet with neither a body nor a media extension, e.g. a bare server receipt, is
		// dropped.
		if (extension == null && body == null) {
			return;
		}
		long peerUserId;
		try {
			// The sender id is the local part of the from address, e.g. 42@askdr/android gives 42.
			// A name that is not a number drops the message.
			peerUserId = Long.parseLong(StringUtils.parseName(packet.getFrom()));
		} catch (NumberFormatException e) {
			logger.warn("[xmpp] message from unknown user " + packet.getFrom());
			return;
		}

		ChatMessage message = new ChatMessage();
		message.setXmppMsgId(packet.getPacketID());
		message.setDirection(DIRECTION_RECEIVED);
		// The time recorded is the arrival time on this device, not the sending time.
		message.setMsgTime(new Date());
		if (extension != null) {
			Media media = new Media();
			media.setObjectId(extension.getObjectId());
			if (extension.getObjectSize() != null) {
				media.setObjectSize(extension.getObjectSize());
			}
			if (extension.getDuration() != null) {
				media.setDuration(extension.getDuration());
			}
			media.setThumbnailImageId(extension.getThumbnailImgId());
			media.setLargeImageId(extension.getLargeImgId());
			media.setImgStyle(extension.getImgStyle());
			message.setMessageType(extension.getMessageType());
			// A media message without a body is stored with an empty string instead of null.
			message.setContent(body == null ? "" : body);
			message.setMedia(media);
		} else {
			message.setMessageType(1);
			message.setContent(body);
		}

		// This method holds the same lock as connect, so loginUserId cannot change while a message
		// is being stored.
		ChatSession session = getOrCreateChatSession(loginUserId, getPeerUserInfo(peerUserId));
		if (session == null) {
			return;
		}
		message.setSessionId(session.getSessionId());
		ChatDAO.getInstance().insertChatMessage(message);

		session.setLastMsgType(message.getMessageType());
		session.setLastMsgContent(getPreview(message));
		session.setLastMsgTime(message.getMsgTime());
		// Each received message adds one to the unread count, and readChatSession sets it back to
		// zero.
		session.setNewMsgCount(session.getNewMsgCount() + 1);
		ChatDAO.getInstance().updateChatSession(session);

		// Both handlers get what=104: the chat screen receives the session and the message, and
		// the session list receives the session only.
		Handler messageHandler = AppContext.getAppContext().getChatMessageHandler();
		if (messageHandler != null) {
			Message msg = Message.obtain(messageHandler, CHAT_MESSAGE_RECEIVED);
			Bundle bundle = new Bundle();
			bundle.putSerializable("chat_session", session);
			bundle.putSerializable("chat_message", message);
			msg.setData(bundle);
			messageHandler.sendMessage(msg);
		}
		Handler sessionHandler = AppContext.getAppContext().getChatSessionHandler();
		if (sessionHandler != null) {
			Message msg = Message.obtain(sessionHandler, CHAT_MESSAGE_RECEIVED);
			Bundle bundle = new Bundle();
			bundle.putSerializable("chat_session", session);
			msg.setData(bundle);
			sessionHandler.sendMessage(msg);
		}
	}

	/**
	 * 会话列表中显示的最后消息：文字原文，媒体为类型名称.
	 */
	private String getPreview(ChatMessage message) {
		AppContext context = AppContext.getAppContext();
		switch (message.getMessageType()) {
			// Types 2 to 4 show a localised label. Type 1 and any other type, e.g. 100, show the
			// message content.
			case 2:
				return context.getString(R.string.notification_image);
			case 3:
				return context.getString(R.string.notification_audio);
			case 4:
				return context.getString(R.string.notification_video);
			default:
				return message.getContent();
		}
	}

	/**
	 * 对方的信息：医生端从本地患者表、患者端从本地医生表取，都没有时只有用户id.
	 */
	private UserInfo getPeerUserInfo(long peerUserId) {
		User user = AppContext.getAppContext().getCurrentUser();
		// A doctor's peers are patients and anyone else's peers are doctors. Each is looked up by
		// the peer's id in the local table.
		if (user instanceof Doctor) {
			Patient patient = DoctorManager.getInstance().getPatientfromDB(peerUserId);
			if (patient != null) {
				return patient.getUserInfo();
			}
		} else {
			Doctor doctor = PatientManager.getInstance().getDoctorfromDB(peerUserId);
			if (doctor != null) {
				return doctor.getUserInfo();
			}
		}
		// For an unknown peer only the id is set. That is enough to create a session but never
		// renames an existing one.
		UserInfo userInfo = new UserInfo();
		userInfo.setUserId(peerUserId);
		return userInfo;
	}

	/**
	 * 会话的本方id：医生为医生id，患者为用户id（与会话创建处一致）.
	 */
	private long getHostUserId(User user) {
		if (user instanceof Doctor) {
			// Doctor sessions are keyed by the doctor id, not by the doctor's user id.
			return Long.valueOf(((Doctor) user).getDoctorId());
		}
		return user.getUserInfo().getUserId();
	}
}
