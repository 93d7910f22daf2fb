/*
 * Tests chat between doctor and patient: the app under test signs in as one side while a plain
 * XMPP client (peer) signs in to a local server as the other. Messages the peer sends must appear
 * in the app's session list and conversation, and messages the app sends are found in the peer's
 * inbox, a list of received messages as XML strings. The inbox is a CopyOnWriteArrayList because
 * Smack's listener thread adds to it while the test thread reads it. Helpers build the accounts,
 * run one exchange (converse), open a screen and come back (opens), or send the app to the
 * background and bring a message in by push (pushOpensConversation). Image tests reuse AlbumTest's
 * media store provider and pass the album's result back by hand, as AlbumTest does.
 */
package com.brarania.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarania.AppTest;
import com.brarania.album.AlbumTest;
import com.brarania.common.business.MediaManager;
import com.brarania.common.business.chat.ChatManager;
import com.brarania.common.business.chat.MediaPacketExtension;
import com.brarania.common.model.Media;
import com.brarania.common.model.ShortCut;
import com.brarania.common.ui.common.PhotoDisplayFragment;
import com.brarania.common.util.BimpUtils;
import com.brarania.doctor.ui.chat.controller.DoctorDetailFromChatFragment;
import com.brarania.patient.ui.chat.controller.EditProfileFromChatFragment;
import com.brarania.patient.ui.profile.controller.ComplainDoctorFragment;
import com.brarania.common.AppContext;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.LoginManager;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.Patient;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.common.util.MD5Utils;
import com.welsanex.askdr.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;
import com.tencent.android.tpush.XGPushBaseReceiver;

import backend.BackendServer;

/**
 * Chat between doctor and patient through the chat server stand-in: the app under test on one side,
 * the other side a plain XMPP client signed in with the peer's account.
 */
public class ChatTest extends AppTest {

	/** the other side: a plain XMPP client signed in as userId, keeping the messages it receives (as XML) */
	static XMPPTCPConnection peer(String userId, List<String> inbox) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1",
				Integer.parseInt(System.getProperty("askdr.xmpp.port", "5222")), "askdr");
		// With SecurityMode.required the connection fails if the server does not offer TLS.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		// Only Message packets are kept, as XML, so tests can search for body text and for
		// extension elements such as object-id.
		connection.addPacketListener(p -> inbox.add(p.toXML().toString()), p -> p instanceof Message);
		connection.connect();
		// The password is the digest of "abc123", the same digest the app is given for the doctor;
		// "test" is the resource of this session.
		connection.login(userId, MD5Utils.getStringDigest("abc123"), "test");
		return connection;
	}

	static void say(XMPPTCPConnection from, String to, String body) throws Exception {
		// A chat-type message to userId@askdr; sendPacket only queues it, so callers wait for its
		// effect.
		Message message = new Message(to + "@askdr", Message.Type.chat);
		message.setBody(body);
		from.sendPacket(message);
	}

	/** a patient registered through the app's LoginManager, as its registration screen does; returns its record */
	static JSONObject registerPatient() throws Exception {
		start(com.brarania.patient.ui.wellcome.WelcomeActivity.class);
		String mobile = newMobile();
		// Asks the server to send a check code for the new mobile; the code it recorded is read
		// back by getLastCheckCode below.
		HttpRequestUtil.sendRequestSync(Constants.REGUTH_SERVICE + "/v1/sms/checkcode/send", new JSONObject().put("mobile", mobile), null);
		Patient patient = new Patient();
		patient.getUserInfo().setMobile(Long.parseLong(mobile));
		patient.getUserInfo().setNickName("李四");
		patient.setBirthday("1980-1-1");
		// A one-element array lets the callback lambda hand its result back to this thread.
		JSONObject[] data = {null};
		LoginManager.getInstance().registerPatient(AppContext.getAppContext(), "abc123", BackendServer.getLastCheckCode(mobile), patient,
				(c, r, o) -> data[0] = c == 1 ? (JSONObject) o : null);
		waitUntil(() -> data[0] != null);
		return data[0];
	}

	/** runs the main looper, letting its clock move on (for layout passes), until the condition holds */
	static void until(Callable<Boolean> condition) throws Exception {
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.call();
		});
	}

	/** the texts of every row of a list */
	static String rows(ListView list) {
		// Each row is made by the adapter with no view to reuse, so rows off screen are read too;
		// rows whose texts are "A" and "B" give "A|B|".
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.append(texts(list.getAdapter().getView(i, null, list))).append('|');
		}
		return out.toString();
	}

	/** the conversation opened from the first row of the session list; sends text and gets the reply */
	static FragmentActivity converse(Activity main, String me, XMPPTCPConnection peer, List<String> inbox, String mine, String theirs, String reply) throws Exception {
		// The session list must already hold the peer's first message before anything is tapped.
		ListView sessions = (ListView) main.findViewById(R.id.lstView_chat_session);
		waitUntil(() -> rows(sessions).contains(theirs));
		TextView tip = (TextView) main.findViewById(R.id.tab_tip);
		// The tab badge shows one unread message.
		assertEquals("1", tip.getText().toString());
		// Header views count as positions, so the first session row sits just after them.
		sessions.performItemClick(null, sessions.getHeaderViewsCount(), 0);
		Activity chat = next(main);
		// Opening the conversation clears the unread badge, which is then hidden.
		waitUntil(() -> tip.getVisibility() == View.GONE);
		ListView list = (ListView) chat.findViewById(R.id.lstView_chat);
		assertTrue(rows(list).contains(theirs));
		EditText input = (EditText) chat.findViewById(R.id.edt_chat_input);
		// Send with the input still empty: the count below proves no row was added.
		chat.findViewById(R.id.btn_send_message).performClick();
		assertEquals(1, list.getAdapter().getCount());
		input.setText(mine);
		chat.findViewById(R.id.btn_send_message).performClick();
		// The peer must receive the text before the row's send state is checked.
		waitUntil(() -> inbox.toString().contains(mine));
		// Row 1 is the sent message: its progress spinner hides once sending ends, and its resend
		// icon must then be hidden too.
		waitUntil(() -> list.getAdapter().getView(1, null, list).findViewById(R.id.pb_sender_text_resend).getVisibility() == View.GONE);
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.imgView_sender_text_resend).getVisibility());
		assertTrue(rows(list).contains(mine));
		say(peer, me, reply);
		waitUntil(() -> rows(list).contains(reply));
		// Three rows: the peer's first message, the app's text and the peer's reply.
		assertEquals(3, list.getAdapter().getCount());
		return (FragmentActivity) chat;
	}

	/** taps a view of the conversation and waits for the screen it opens */
	static void opens(FragmentActivity chat, View view, Class<?> screen) throws Exception {
		view.performClick();
		// The screen opened counts when the fragment in the common holder is of the expected
		// class.
		waitUntil(() -> screen.isInstance(chat.getSupportFragmentManager().findFragmentById(R.id.layout_common_holder)));
		// Back pops that fragment, and the wait confirms the conversation list has returned.
		chat.onBackPressed();
		waitUntil(() -> chat.findViewById(R.id.lstView_chat) != null);
	}

	/** one's own picture in the conversation (row 1 is one's message) */
	static View ownPicture(FragmentActivity chat) {
		ListView list = (ListView) chat.findViewById(R.id.lstView_chat);
		// A fresh view of row 1 is made from the adapter, so its sender avatar can be tapped
		// without it being on screen.
		return list.getAdapter().getView(1, null, list).findViewById(R.id.imgView_sender_header);
	}

	@Test
	public void doctorAndPatientExchangeText() throws Exception {
		JSONObject doctor = register(true, "王医生"), patient = register(false, "李四");
		List<String> inbox = new CopyOnWriteArrayList<String>();
		XMPPTCPConnection peer = peer(patient.getString("user_id"), inbox);
		// The peer's message is sent before the doctor app starts, so the app must pick it up once
		// it signs in.
		say(peer, doctor.getString("doctor_id"), "医生您好");
		DoctorManager.getInstance().saveDoctor(AppContext.getAppContext(), doctor, MD5Utils.getStringDigest("abc123"));
		Activity main = start(com.brarania.doctor.ui.wellcome.WelcomeActivity.class);
		FragmentActivity chat = converse(main, doctor.getString("doctor_id"), peer, inbox, "请按时服药", "医生您好", "好的，谢谢");
		// In the doctor app, tapping one's own avatar in the conversation opens the doctor detail
		// screen.
		opens(chat, ownPicture(chat), DoctorDetailFromChatFragment.class);
		// long-press on the session, delete: its history goes
		ListView sessions = (ListView) main.findViewById(R.id.lstView_chat_session);
		int row = sessions.getHeaderViewsCount();
		// The session row must be laid out as a child before its view can be given to the
		// long-click listener.
		until(() -> sessions.getChildCount() > row);
		sessions.getOnItemLongClickListener().onItemLongClick(sessions, sessions.getChildAt(row), row, 0);
		// The delete entry of the popup the long press opened.
		shadowOf(AppContext.getAppContext()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_del_tag).performClick();
		assertFalse(rows(sessions).contains("好的，谢谢"));
		// Deleting the only session leaves the chat manager with none.
		assertTrue(ChatManager.getInstance().getChatSessions().isEmpty());
		peer.disconnect();
	}

	@Test
	public void patientAndDoctorExchangeText() throws Exception {
		JSONObject doctor = register(true, "王医生");
		// The patient is registered through the app's own manager, and the peer signs in as the
		// doctor.
		String me = registerPatient().getString("user_id");
		List<String> inbox = new CopyOnWriteArrayList<String>();
		XMPPTCPConnection peer = peer(doctor.getString("doctor_id"), inbox);
		say(peer, me, "请明天来复诊");
		Activity main = start(com.brarania.patient.ui.wellcome.WelcomeActivity.class);
		FragmentActivity chat = converse(main, me, peer, inbox, "好的，几点？", "请明天来复诊", "上午九点");
		// In the patient app the own avatar opens profile editing and the complain icon opens the
		// complaint screen.
		opens(chat, ownPicture(chat), EditProfileFromChatFragment.class);
		opens(chat, chat.findViewById(R.id.imgView_complain), ComplainDoctorFragment.class);
		peer.disconnect();
	}

	/** the app goes to the background; a message from peer comes by XMPP and by push, and the notification's tap opens it */
	static void pushOpensConversation(Activity main, String me, String peerId, Class<?> dispatch) throws Exception {
		// Pending main-looper work runs first, then the window loses focus and the activity is
		// stopped, which puts the app in the background.
		shadowOf(Looper.getMainLooper()).idle();
		main.onWindowFocusChanged(false);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
		// This peer's inbox is not read; only the message it sends matters.
		XMPPTCPConnection peer = peer(peerId, new CopyOnWriteArrayList<String>());
		say(peer, me, "化验结果出来了");
		// A push broadcast with title, text and a custom_content JSON naming the action, the type
		// and the "m_t" and "m_f" ids, filled with this side's id and the peer's id.
		Intent push = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).putExtra("title", "新消息").putExtra("content", "化验结果出来了")
				.putExtra("custom_content", new JSONObject().put("action", "go_chatting").put("type", "chat").put("m_t", me)
						.put("m_f", peerId).toString());
		// setPackage limits the broadcast to the app's own receivers.
		AppContext.getAppContext().sendBroadcast(push.setPackage(AppContext.getAppContext().getPackageName()));
		NotificationManager notifications = (NotificationManager) AppContext.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The receiver posts the notification under id 1; its text must be the pushed content.
		waitUntil(() -> shadowOf(notifications).getNotification(1) != null);
		Notification notification = shadowOf(notifications).getNotification(1);
		assertEquals("化验结果出来了", shadowOf(notification).getContentText().toString());
		// The intent saved in the notification's PendingIntent is the one a tap would start.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(dispatch.getName(), tap.getComponent().getClassName());
		// Builds the dispatch activity with the tap intent and takes it through create, start and
		// resume.
		Robolectric.buildActivity(dispatch.asSubclass(Activity.class), tap).setup();
		// the dispatch brings the app's main screen back to the front (not seen by Robolectric)
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		Activity chat = next(main);
		ListView list = (ListView) chat.findViewById(R.id.lstView_chat);
		waitUntil(() -> rows(list).contains("化验结果出来了"));
		peer.disconnect();
	}

	/** a registered patient whom the doctor invites: related at once */
	static JSONObject relatedPatient(JSONObject doctor) throws Exception {
		JSONObject patient = registerPatient();
		// The doctor invites the patient by id and phone, read from the patient's record.
		HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/doctor/patients/invites/invite", new JSONObject()
				.put("doctor_id", doctor.get("doctor_id")).put("patient_id", patient.get("user_id")).put("patient_phone", patient.get("mobile")), null);
		return patient;
	}

	@Test
	public void messagesWaitingForSignedOutDoctorShowInNamedSessions() throws Exception {
		JSONObject doctor = register(true, "王医生");
		List<XMPPTCPConnection> peers = new CopyOnWriteArrayList<XMPPTCPConnection>();
		// Two patients, each invited by the doctor and each sending two messages through its own
		// peer before the doctor app starts.
		for (String name : new String[]{"张三", "李四"}) {
			JSONObject patient = register(false, name);
			HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/doctor/patients/invites/invite", new JSONObject()
					.put("doctor_id", doctor.get("doctor_id")).put("patient_id", patient.get("user_id")).put("patient_phone", patient.get("mobile")), null);
			peers.add(peer(patient.getString("user_id"), new CopyOnWriteArrayList<String>()));
			say(peers.get(peers.size() - 1), doctor.getString("doctor_id"), name + "：头痛");
			say(peers.get(peers.size() - 1), doctor.getString("doctor_id"), name + "：发烧");
		}
		DoctorManager.getInstance().saveDoctor(AppContext.getAppContext(), doctor, MD5Utils.getStringDigest("abc123"));
		Activity main = start(com.brarania.doctor.ui.wellcome.WelcomeActivity.class);
		ListView sessions = (ListView) main.findViewById(R.id.lstView_chat_session);
		// each row: the patient's name, the newest message, its time, the unread count
		Pattern rowsShown = Pattern.compile("\\|李四\n李四：发烧\n[\\d:]+\n2\n\\|张三\n张三：发烧\n[\\d:]+\n2\n\\|");
		waitUntil(() -> rowsShown.matcher(rows(sessions)).find());
		for (XMPPTCPConnection peer : peers) {
			// Each peer is closed so no connection outlives the test.
			peer.disconnect();
		}
	}

	@Test
	public void doctorInsertsPhraseResendsAndAddsMessageToNotes() throws Exception {
		JSONObject doctor = register(true, "王医生"), patient = register(false, "李四");
		HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/doctor/patients/invites/invite", new JSONObject()
				.put("doctor_id", doctor.get("doctor_id")).put("patient_id", patient.get("user_id")).put("patient_phone", patient.get("mobile")), null);
		List<String> inbox = new CopyOnWriteArrayList<String>();
		XMPPTCPConnection peer = peer(patient.getString("user_id"), inbox);
		say(peer, doctor.getString("doctor_id"), "头痛三天了");
		DoctorManager.getInstance().saveDoctor(AppContext.getAppContext(), doctor, MD5Utils.getStringDigest("abc123"));
		Activity main = start(com.brarania.doctor.ui.wellcome.WelcomeActivity.class);
		ListView sessions = (ListView) main.findViewById(R.id.lstView_chat_session);
		waitUntil(() -> rows(sessions).contains("头痛三天了"));
		sessions.performItemClick(null, sessions.getHeaderViewsCount(), 0);
		FragmentActivity chat = (FragmentActivity) next(main);
		// a canned phrase of the first category goes into the input
		chat.findViewById(R.id.imgView_star).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView phrases = ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("shortcut")).getDialog()
				.findViewById(R.id.listView_right);
		// The first phrase of the right-hand list is what the click must put into the input.
		String phrase = ((ShortCut) phrases.getAdapter().getItem(0)).getSentence();
		phrases.performItemClick(null, 0, 0);
		assertEquals(phrase, ((EditText) chat.findViewById(R.id.edt_chat_input)).getText().toString());
		// sent while the chat service is signed out: the message shows resend, which sends it once signed in again
		AppCommonService.getInstance().logoutXGXMPP();
		// The sign-out runs off this thread, so a short pause lets it finish before the send.
		Thread.sleep(500);
		chat.findViewById(R.id.btn_send_message).performClick();
		ListView list = (ListView) chat.findViewById(R.id.lstView_chat);
		waitUntil(() -> list.getAdapter().getView(1, null, list).findViewById(R.id.imgView_sender_text_resend).getVisibility() == View.VISIBLE);
		// Signs the chat service in again with the doctor's id and password digest.
		AppCommonService.getInstance().setupChatService(doctor.getInt("doctor_id"), MD5Utils.getStringDigest("abc123"));
		// Each poll taps resend while the icon shows, so a resend tried before sign-in has
		// finished gets another go, until the peer has the phrase.
		waitUntil(() -> {
			View resend = list.getAdapter().getView(1, null, list).findViewById(R.id.imgView_sender_text_resend);
			if (resend.getVisibility() == View.VISIBLE) {
				resend.performClick();
			}
			Thread.sleep(100);
			return inbox.toString().contains(phrase);
		});
		// the message goes into the patient's notes
		waitUntil(() -> list.getChildCount() > 0);
		// The last laid-out row is taken as the sent message; a long press on its text opens the
		// popup.
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.txt_sender_chatting_content).performLongClick();
		shadowOf(AppContext.getAppContext()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_add_to_note).performClick();
		// The success toast shows that the note was added.
		waitUntil(() -> chat.getString(R.string.note_add_success).equals(ShadowToast.getTextOfLatestToast()));
		chat.findViewById(R.id.txt_title_note).performClick();
		// The notes screen replaces the conversation and must show the phrase.
		waitUntil(() -> texts(chat.getWindow().getDecorView()).contains(phrase) && chat.findViewById(R.id.lstView_chat) == null);
		peer.disconnect();
	}

	@Test
	public void imagesBothWays() throws Exception {
		JSONObject doctor = register(true, "王医生");
		String me = registerPatient().getString("user_id");
		List<String> inbox = new CopyOnWriteArrayList<String>();
		XMPPTCPConnection peer = peer(doctor.getString("doctor_id"), inbox);
		say(peer, me, "请发化验单照片");
		Activity main = start(com.brarania.patient.ui.wellcome.WelcomeActivity.class);
		ListView sessions = (ListView) main.findViewById(R.id.lstView_chat_session);
		waitUntil(() -> rows(sessions).contains("请发化验单照片"));
		sessions.performItemClick(null, sessions.getHeaderViewsCount(), 0);
		Activity chat = next(main);
		// a picture from the album goes up to the object store and out with its ids
		AlbumTest.MediaStoreProvider provider = new AlbumTest.MediaStoreProvider();
		provider.onCreate();
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/lab.png");
		file.getParentFile().mkdirs();
		// The bitmap is never filled, so the PNG only has to decode, not show a colour.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContentValues values = new ContentValues();
		values.put("_data", file.getPath());
		// Only the path and folder name are set; no bucket id is stored for this row.
		values.put("bucket_display_name", "Camera");
		AppContext.getAppContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		chat.findViewById(R.id.imgView_upload_native_photo).performClick();
		Activity album = next(chat);
		GridView grid = album.findViewById(R.id.gridview_photo);
		until(() -> grid.getChildCount() == 1);
		grid.getChildAt(0).findViewById(R.id.imgview_photo).performClick();
		waitUntil(() -> album.findViewById(R.id.item_iv_ok) != null);
		album.findViewById(R.id.item_iv_ok).performClick();
		album.findViewById(R.id.item_bottom).performClick();
		// The album's result goes to the conversation, which uploads the picture and sends it with
		// its object id.
		shadowOf(chat).receiveResult(album.getIntent(), shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		waitUntil(() -> inbox.toString().contains("<object-id>"));
		// The object id is read from the peer's copy of the message and used to download the
		// upload back.
		Matcher id = Pattern.compile("<object-id>(\\d+)</object-id>").matcher(inbox.toString());
		assertTrue(id.find());
		try (InputStream in = new URL(AppContext.getAppContext().getDownloadUrl(id.group(1))).openStream()) {
			assertNotNull(BitmapFactory.decodeStream(in));
		}
		ListView list = (ListView) chat.findViewById(R.id.lstView_chat);
		// Row 1, the sent picture, shows as an image.
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.imgView_sender_photo).getVisibility());
		// the doctor's picture comes back the same way and shows in the conversation
		Media media = new Media();
		media.setContent(BimpUtils.compressImage2Bytes(bitmap));
		// The peer side uploads its picture through the app's media manager and sends a message
		// carrying the returned ids in a media extension.
		JSONObject object = MediaManager.getInstance().uploadFile(media).getJsonObject();
		MediaPacketExtension extension = new MediaPacketExtension(MediaPacketExtension.ELEMENT_NAME, MediaPacketExtension.NAMESPACE, "attach");
		extension.setMessageType(2);
		extension.setObjectId(object.getString("object_id"));
		extension.setThumbnailImgId(object.getString("thumbnail_img_id"));
		extension.setLargeImgId(object.getString("object_id"));
		Message message = new Message(me + "@askdr", Message.Type.chat);
		message.addExtension(extension);
		peer.sendPacket(message);
		// Three rows: the request, the sent picture and the received one.
		waitUntil(() -> list.getAdapter().getCount() == 3);
		View received = list.getAdapter().getView(2, null, list).findViewById(R.id.imgView_receive_photo);
		assertEquals(View.VISIBLE, received.getVisibility());
		// the viewer pages through the conversation's pictures, opened at the one tapped
		FragmentActivity host = (FragmentActivity) chat;
		received.performClick();
		waitUntil(() -> host.getSupportFragmentManager().findFragmentById(R.id.layout_common_holder) instanceof PhotoDisplayFragment);
		ViewPager pager = host.findViewById(R.id.viewpager_photo);
		// Two pages, one per picture in the conversation; page 1 is the received picture that was
		// tapped.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, pager.getCurrentItem());
		chat.onBackPressed();
		waitUntil(() -> chat.findViewById(R.id.lstView_chat) != null);
		// a photo from the camera, confirmed, goes out too
		chat.findViewById(R.id.imgView_take_photo).performClick();
		// Robolectric records the camera intent without starting anything, so its result is
		// delivered by hand with a bitmap in the "data" extra.
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
		// Confirming the taken photo sends it.
		waitUntil(() -> chat.findViewById(R.id.imgView_use_photo) != null);
		chat.findViewById(R.id.imgView_use_photo).performClick();
		// Splitting on "<object-id>" gives 3 parts when the peer has two picture messages, and the
		// conversation has four rows.
		waitUntil(() -> inbox.toString().split("<object-id>").length == 3
				&& ((ListView) chat.findViewById(R.id.lstView_chat)).getAdapter().getCount() == 4);
		peer.disconnect();
	}

	@Test
	public void pushToBackgroundedPatientAppOpensConversation() throws Exception {
		JSONObject doctor = register(true, "王医生"), patient = relatedPatient(doctor);
		Activity main = start(com.brarania.patient.ui.wellcome.WelcomeActivity.class);
		pushOpensConversation(main, patient.getString("user_id"), doctor.getString("doctor_id"), com.brarania.patient.ui.NotifcationDispatchActivity.class);
	}

	@Test
	public void pushToBackgroundedDoctorAppOpensConversation() throws Exception {
		JSONObject doctor = register(true, "王医生"), patient = relatedPatient(doctor);
		// The login left by registering the patient through the app is cleared before the doctor
		// is saved, so the doctor app starts as the doctor.
		LoginManager.getInstance().clearLoginInfo();
		DoctorManager.getInstance().saveDoctor(AppContext.getAppContext(), doctor, MD5Utils.getStringDigest("abc123"));
		Activity main = start(com.brarania.doctor.ui.wellcome.WelcomeActivity.class);
		pushOpensConversation(main, doctor.getString("doctor_id"), patient.getString("user_id"), com.brarania.doctor.ui.NotifcationDispatchActivity.class);
	}
}
