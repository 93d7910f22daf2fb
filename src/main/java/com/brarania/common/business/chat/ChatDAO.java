/*
 * Local chat store run through the DbQueryRunner singleton. There is one ChatSession row per pair
 * of host user and peer, holding the peer's name and pictures, a preview of the last message and
 * an unread count. ChatMessage rows belong to a session through SessionId. Times are written as
 * epoch milliseconds and read back as Date. Every database method catches and logs its own
 * exceptions: reads report failure by returning null, and writes fail silently. Writes made of
 * several statements run inside one transaction.
 */
package com.brarania.common.business.chat;

import android.database.Cursor;

import com.brarania.common.db.DbQueryRunner;
import com.brarania.common.model.ChatMessage;
import com.brarania.common.model.ChatSession;
import com.brarania.common.model.Media;
import com.brarania.common.model.Patient;
import com.brarania.common.model.UserInfo;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: ChatDAO <br>
 * Function: 聊天会话（ChatSession表）与聊天消息（ChatMessage表）的本地存取. 时间以毫秒保存. <br>
 */
public class ChatDAO {
	private static Logger logger = LoggerFactory.getLogger(ChatDAO.class);

	/**
	 * ClassName: ChatDAOHolder <br>
	 * Function: 单例模式. <br>
	 */
	static class ChatDAOHolder {
		static ChatDAO dao = new ChatDAO();
	}

	public static ChatDAO getInstance() {
		return ChatDAOHolder.dao;
	}

	private ChatDAO() {
	}

	/**
	 * Row mapper shared by both session queries. Columns are looked up by name, so it works with
	 * SELECT * whatever the column order.
	 */
	private static final DbQueryRunner.RowHandler<ChatSession> SESSION_HANDLER = new DbQueryRunner.RowHandler<ChatSession>() {
		@Override
		public ChatSession handle(Cursor c) {
			ChatSession session = new ChatSession();
			session.setSessionId(c.getLong(c.getColumnIndex("SessionId")));
			session.setHostUserId(c.getLong(c.getColumnIndex("HostUserId")));
			session.setUserId(c.getLong(c.getColumnIndex("UserId")));
			session.setUserNickName(c.getString(c.getColumnIndex("UserNickName")));
			session.setUserProfilePictureId(c.getString(c.getColumnIndex("UserProfilePictureId")));
			session.setProductIconId(c.getString(c.getColumnIndex("ProductIconId")));
			session.setLastMsgType(c.getInt(c.getColumnIndex("LastMsgType")));
			session.setLastMsgContent(c.getString(c.getColumnIndex("LastMsgContent")));
			session.setLastMsgTime(new Date(c.getLong(c.getColumnIndex("LastMsgTime"))));
			session.setNewMsgCount(c.getInt(c.getColumnIndex("NewMsgCount")));
			return session;
		}
	};

	/**
	 * 当前用户的所有会话，最近的在前. 出错时返回null.
	 */
	public List<ChatSession> getChatSessions(long hostUserId) {
		try {
			// SessionId gives sessions with an equal LastMsgTime a fixed order, with the higher id
			// first.
			String sql = "SELECT * FROM ChatSession WHERE HostUserId=? ORDER BY LastMsgTime DESC, SessionId DESC";
			return DbQueryRunner.getInstance().query(sql, SESSION_HANDLER, new String[]{String.valueOf(hostUserId)});
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		return null;
	}

	/**
	 * 会话不存在或出错时返回null.
	 */
	public ChatSession getChatSession(long hostUserId, long peerUserId) {
		try {
			String sql = "SELECT * FROM ChatSession WHERE HostUserId=? AND UserId=?";
			String[] params = {String.valueOf(hostUserId), String.valueOf(peerUserId)};
			List<ChatSession> sessions = DbQueryRunner.getInstance().query(sql, SESSION_HANDLER, params);
			// Only the first row is used. An empty list means this pair has no session yet.
			if (sessions.size() > 0) {
				return sessions.get(0);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		return null;
	}

	/**
	 * 新建会话，对方的名字、头像和产品图标取自peer. 同一对用户已有会话时不做改动.
	 *
	 * @param lastMsgType 最后一条消息的类型（1文字 2图片 3语音 4视频 100新关系）
	 */
	public void insertChatSession(long hostUserId, UserInfo peer, int lastMsgType, String lastMsgContent, Date lastMsgTime) {
		try {
			// INSERT OR IGNORE makes SQLite skip a row that breaks a table constraint instead of
			// failing, which leaves an existing pair's session untouched. No id is returned, so
			// callers read the session back afterwards, as getOrCreateChatSession does.
			String sql = "INSERT OR IGNORE INTO ChatSession (HostUserId, UserId, UserNickName, UserProfilePictureId, ProductIconId, "
					+ "LastMsgType, LastMsgContent, LastMsgTime, NewMsgCount) values(?,?,?,?,?,?,?,?,?)";
			// A null preview is stored as an empty string and a null time as the current time.
			// Every new session starts with zero unread messages.
			Object[] params = {
					hostUserId,
					peer.getUserId(),
					peer.getNickName(),
					peer.getProfilePictureThumbnailId(),
					peer.productIconId,
					lastMsgType,
					lastMsgContent == null ? "" : lastMsgContent,
					lastMsgTime == null ? System.currentTimeMillis() : lastMsgTime.getTime(),
					0};
			DbQueryRunner.getInstance().update(sql, params);
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * 按SessionId保存会话的对方信息、最后一条消息和未读数.
	 */
	public void updateChatSession(ChatSession session) {
		try {
			// Rows are matched by SessionId only, so the session must first have been read from
			// the table. HostUserId and UserId are never rewritten here.
			String sql = "UPDATE ChatSession SET UserNickName=?, UserProfilePictureId=?, ProductIconId=?, LastMsgType=?, "
					+ "LastMsgContent=?, LastMsgTime=?, NewMsgCount=? WHERE SessionId=?";
			Object[] params = {
					session.getUserNickName(),
					session.getUserProfilePictureId(),
					session.getProductIconId(),
					session.getLastMsgType(),
					session.getLastMsgContent() == null ? "" : session.getLastMsgContent(),
					session.getLastMsgTime() == null ? System.currentTimeMillis() : session.getLastMsgTime().getTime(),
					session.getNewMsgCount(),
					session.getSessionId()};
			DbQueryRunner.getInstance().update(sql, params);
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * 用服务器返回的患者名字和头像更新会话；会话的对方id即患者id.
	 */
	public void updatePatientProfilePicId(List<Patient> patients) {
		if (patients == null || patients.size() <= 0) {
			return;
		}
		DbQueryRunner queryRunner = DbQueryRunner.getInstance();
		try {
			// setTransactionSuccessful is reached only after every update has run. endTransaction
			// in finally closes the transaction on both the success and the failure path.
			queryRunner.beginTransaction();
			for (Patient patient : patients) {
				// No HostUserId condition, so every local session with this patient as its peer is
				// renamed, whichever user owns it.
				String sql = "UPDATE ChatSession SET UserNickName=?, UserProfilePictureId=? WHERE UserId=?";
				Object[] params = {patient.getUserInfo().getNickName(), patient.getUserInfo().getProfilePictureThumbnailId(),
						Long.valueOf(patient.getPatientId())};
				queryRunner.update(sql, params);
			}
			queryRunner.setTransactionSuccessful();
		} catch (Exception e) {
			logger.error(e.toString(), e);
		} finally {
			queryRunner.endTransaction();
		}
	}

	/**
	 * 删除一个会话及其全部消息.
	 */
	public void clearChatHistoryBySession(long sessionId) {
		DbQueryRunner queryRunner = DbQueryRunner.getInstance();
		try {
			queryRunner.beginTransaction();
			// Both deletes share one transaction, and it is marked successful only after both have
			// run.
			queryRunner.update("DELETE FROM ChatMessage WHERE SessionId=?", new Object[]{sessionId});
			queryRunner.update("DELETE FROM ChatSession WHERE SessionId=?", new Object[]{sessionId});
			queryRunner.setTransactionSuccessful();
			logger.debug("clearChatHistoryBySession " + sessionId);
		} catch (Exception e) {
			logger.error(e.toString(), e);
		} finally {
			queryRunner.endTransaction();
		}
	}

	/**
	 * 删除本机全部会话和消息.
	 */
	public void clearAllChatHistory() {
		DbQueryRunner queryRunner = DbQueryRunner.getInstance();
		try {
			queryRunner.beginTransaction();
			queryRunner.update("DELETE FROM ChatMessage");
			queryRunner.update("DELETE FROM ChatSession");
			queryRunner.setTransactionSuccessful();
			logger.debug("clearAllChatHistory");
		} catch (Exception e) {
			logger.error(e.toString(), e);
		} finally {
			queryRunner.endTransaction();
		}
	}

	/**
	 * 会话的全部消息，按时间先后. 出错时返回null.
	 */
	public List<ChatMessage> getChatMessages(long sessionId) {
		try {
			// MessageId breaks ties between messages that share the same MsgTime.
			String sql = "SELECT * FROM ChatMessage WHERE SessionId=? ORDER BY MsgTime, MessageId";
			return DbQueryRunner.getInstance().query(sql, new DbQueryRunner.RowHandler<ChatMessage>() {
				@Override
				public ChatMessage handle(Cursor c) {
					ChatMessage message = new ChatMessage();
					message.setXmppMsgId(c.getString(c.getColumnIndex("XmppMsgId")));
					message.setSessionId(c.getLong(c.getColumnIndex("SessionId")));
					message.setMessageType(c.getInt(c.getColumnIndex("MessageType")));
					message.setDirection(c.getInt(c.getColumnIndex("Direction")));
					message.setContent(c.getString(c.getColumnIndex("Content")));
					message.setMsgTime(new Date(c.getLong(c.getColumnIndex("MsgTime"))));
					// 文字消息没有媒体
					if (message.getMessageType() != 1) {
						// A message saved without a Media has null media columns, but it still
						// gets a Media object here unless its type is 1.
						Media media = new Media();
						media.setFullName(c.getString(c.getColumnIndex("MediaFullName")));
						media.setObjectId(c.getString(c.getColumnIndex("ObjectId")));
						media.setObjectSize(c.getLong(c.getColumnIndex("ObjectSize")));
						media.setDuration(c.getInt(c.getColumnIndex("Duration")));
						media.setThumbnailImageId(c.getString(c.getColumnIndex("ThumbnailImageId")));
						media.setLargeImageId(c.getString(c.getColumnIndex("LargeImageId")));
						media.setImgStyle(c.getInt(c.getColumnIndex("ImgStyle")));
						message.setMedia(media);
					}
					return message;
				}
			}, new String[]{String.valueOf(sessionId)});
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		return null;
	}

	/**
	 * 保存一条消息（message.getSessionId()所属会话）.
	 */
	public void insertChatMessage(ChatMessage message) {
		try {
			// The message must already carry its SessionId. ChatManager sets it from the session
			// before it calls this method.
			Media media = message.getMedia();
			String sql = "INSERT INTO ChatMessage (XmppMsgId, SessionId, MessageType, Direction, Content, MsgTime, MediaFullName, "
					+ "ObjectId, ObjectSize, Duration, ThumbnailImageId, LargeImageId, ImgStyle) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// For a message without a Media, such as plain text, all seven media columns are bound
			// as null.
			Object[] params = {
					message.getXmppMsgId(),
					message.getSessionId(),
					message.getMessageType(),
					message.getDirection(),
					message.getContent(),
					message.getMsgTime() == null ? System.currentTimeMillis() : message.getMsgTime().getTime(),
					media == null ? null : media.getFullName(),
					media == null ? null : media.getObjectId(),
					media == null ? null : media.getObjectSize(),
					media == null ? null : media.getDuration(),
					media == null ? null : media.getThumbnailImageId(),
					media == null ? null : media.getLargeImageId(),
					media == null ? null : media.getImgStyle()};
			DbQueryRunner.getInstance().update(sql, params);
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}
}
