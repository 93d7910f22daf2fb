/*
 * Shows the patient's home tab: the newest doctor notice as a list header and the chat sessions
 * below it. Sessions are loaded from ChatManager into one list shared with the adapter, so every
 * change is an in-place edit followed by notifyDataSetChanged. Live updates come through three
 * Handlers that this screen registers with AppContext, replacing any others. It registers them on
 * create and again on resume. After each change, handleNewMessageCount recounts the unread badge
 * on the tab, and a received message also rings or vibrates.
 */
package com.brarania.patient.ui.chat.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.NoticeManager;
import com.brarania.common.business.chat.ChatDAO;
import com.brarania.common.business.chat.ChatManager;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.ChatSession;
import com.brarania.common.model.Notice;
import com.brarania.common.model.Patient;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.DateUtil;
import com.brarania.doctor.ui.adapter.ChatSessionAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * ClassName: ChatSessionFragment <br>
 * Function: 患者首页（tab 0）：医生公告的最新一条（点击进入公告列表）和患者的聊天会话列表（点击进入聊天，长按删除）.
 * 会话取自本地库；新消息（104）、会话变化（105）、新公告数（651）、公告列表（650）和VIP或关系变化（606）经 AppContext 的 Handler 到达. <br>
 */
public class ChatSessionFragment extends AbsBaseFragment {

	/** 每次请求的公告条数 */
	private static final int NOTICE_PAGE_SIZE = 20;

	private AudioManager audioManager;
	private Vibrator vibrator;

	private View view;
	private View headerView;
	private ListView chatSessionListView;
	/**
	 * The same instance is given to the adapter, so it is only cleared and refilled, never
	 * replaced.
	 */
	private List<ChatSession> chatSessionList = new ArrayList<ChatSession>();
	private ChatSessionAdapter chatSessionAdapter;
	private ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("[chatting] patient onCreate");
		this.audioManager = (AudioManager) this.getActivity().getSystemService(Context.AUDIO_SERVICE);
		this.vibrator = (Vibrator) this.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// Shared loader instance, passed on to the session adapter.
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_chat_session_patient, container, false);
		headerView = inflater.inflate(R.layout.item_chat_session_notice, null);
		// init must run before setChatSession, because it creates the adapter. The handlers are
		// registered before getNotices so that the 650 reply reaches this screen.
		init();
		registerHandlers();
		// Shows the cached first notice at once, before the fresh page arrives.
		setHeaderView(NoticeManager.getInstance().getFirstNotice());
		getNotices();
		setChatSession();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		logger.debug("[chatting] patient onResume");
		// Without a signed-in user nothing is refreshed.
		if (AppContext.getAppContext().getCurrentUser() != null) {
			// Other screens may have taken over the shared handlers while this one was hidden.
			registerHandlers();
			setHeaderView(NoticeManager.getInstance().getFirstNotice());
			setChatSession();
			// The badge is recounted because sessions may have changed while the screen was
			// hidden.
			handleNewMessageCount();
		}
	}

	private void init() {
		chatSessionListView = (ListView) view.findViewById(R.id.lstView_chat_session);
		// The header is added before setAdapter, as older ListView versions require.
		chatSessionListView.addHeaderView(headerView);
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performGoAction("gotoNoticeList", null);
			}
		});

		chatSessionAdapter = new ChatSessionAdapter(getActivity(), chatSessionList, imageLoader);
		chatSessionListView.setAdapter(chatSessionAdapter);

		// Positions count the notice header, so session i is at list position i + 1.
		chatSessionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// With one header, list position 3 maps to session index 2. The header itself
				// gives -1, which is skipped because it has its own click listener.
				int index = position - chatSessionListView.getHeaderViewsCount();
				if (index >= 0 && index < chatSessionList.size()) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("chat_session", chatSessionList.get(index));
					performGoAction("gotoChatting", bundle);
				}
			}
		});
		chatSessionListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				int index = position - chatSessionListView.getHeaderViewsCount();
				if (index >= 0 && index < chatSessionList.size()) {
					popupDelMenu(v, chatSessionList.get(index));
				}
				// Returning true consumes the long press, so no ordinary item click follows it.
				return true;
			}
		});
	}

	private void popupDelMenu(View v, final ChatSession session) {
		CommonPopUpWindow.setLongclickDeletePopView(getActivity(), v, new DataHandler() {
			@Override
			public void onData(int tag, String data, Object object) {
				// Tag 3 is the delete choice: the session and its messages leave the database and
				// the list.
				if (tag == 3) {
					// The database is cleared first, then the in-memory list, and the badge is
					// recounted without the deleted session.
					ChatDAO.getInstance().clearChatHistoryBySession(session.getSessionId());
					// Removes by equals. The session object came from this list, so it matches.
					chatSessionList.remove(session);
					chatSessionAdapter.notifyDataSetChanged();
					handleNewMessageCount();
				}
			}
		});
	}

	private void setChatSession() {
		List<ChatSession> sessions = ChatManager.getInstance().getChatSessions();
		// A null result from the manager leaves the current list untouched.
		if (sessions != null) {
			chatSessionList.clear();
			chatSessionList.addAll(sessions);
			chatSessionAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks for the newest page of notices; the answer arrives as message 650.
	 */
	private void getNotices() {
		Patient patient = (Patient) AppContext.getAppContext().getCurrentUser();
		if (patient != null) {
			// Cursor 0 requests the newest page of 20.
			NoticeManager.getInstance().getNewNoticePatient(AppContext.getAppContext(), patient.getPatientId(),
					NOTICE_PAGE_SIZE, 0);
		}
	}

	private void setHeaderView(Notice notice) {
		TextView txtContent = (TextView) headerView.findViewById(R.id.txt_content);
		TextView txtTime = (TextView) headerView.findViewById(R.id.txt_time);
		// A null notice blanks the header instead of leaving old text.
		if (notice == null) {
			txtContent.setText("");
			txtTime.setText("");
		} else {
			txtContent.setText(notice.getContent());
			txtTime.setText(DateUtil.formatTime(notice.getCreatedTime()));
		}
	}

	private void registerHandlers() {
		// AppContext holds one handler of each kind, so this replaces whatever another screen set.
		AppContext.getInstance().setChatSessionHandler(chatSessionHandler);
		AppContext.getInstance().setNewNoticeHandler(newNoticeHandler);
		AppContext.getInstance().setNewNoticeListHandler(newNoticeListHandler);
	}

	/**
	 * 104: a message arrived, so its session moves to the top (or is added) and the phone rings.
	 * 105: a session changed in place.
	 */
	private final Handler chatSessionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// A message without a session is logged and dropped, and nothing is refreshed.
			ChatSession chatSession = bundle == null ? null : (ChatSession) bundle.getSerializable("chat_session");
			if (chatSession == null) {
				logger.error("[chatting] handleMessage: session is null for msg " + msg.what);
				return;
			}
			switch (msg.what) {
				case ChatManager.CHAT_MESSAGE_RECEIVED:
					setRingType();
					// Moves the session to the top. With ids [5, 7, 9], a message for 7 gives [7,
					// 5, 9]. An unknown id 3 gives [3, 5, 7, 9].
					for (int i = 0; i < chatSessionList.size(); i++) {
						if (chatSessionList.get(i).getSessionId() == chatSession.getSessionId()) {
							chatSessionList.remove(i);
							break;
						}
					}
					chatSessionList.add(0, chatSession);
					break;
				case ChatManager.CHAT_SESSION_CHANGED:
					// A changed session that is not in the list is ignored, but the list is still
					// refreshed.
					for (int i = 0; i < chatSessionList.size(); i++) {
						if (chatSessionList.get(i).getSessionId() == chatSession.getSessionId()) {
							chatSessionList.set(i, chatSession);
							break;
						}
					}
					break;
				default:
					// Unknown codes return here, so they skip the refresh and recount.
					return;
			}
			chatSessionAdapter.notifyDataSetChanged();
			handleNewMessageCount();
		}
	};

	/**
	 * 651: the server counts new notices; the header shows the count while the newest page is fetched (not while the
	 * notice list is open: it fetches its own pages). 606: a VIP service
	 * or a relation changed, which may change a session's doctor.
	 */
	private final Handler newNoticeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 651:
					((TextView) headerView.findViewById(R.id.txt_content)).setText(getString(R.string.new_notice_tips) + "("
							+ msg.getData().getInt(Constants.Counts.NEW_NOTICE_COUNT) + ")");
					// while the notice list is open it takes the notice replies, and a page it did not ask for would disturb it
					if (AppContext.getInstance().getNewNoticeListHandler() == newNoticeListHandler) {
						getNotices();
					}
					break;
				case 606:
					// Reloads every session from ChatManager, because a changed relation may alter
					// any of them.
					setChatSession();
					handleNewMessageCount();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 650: the notice request finished; with a success flag the newest notice is shown.
	 */
	private final Handler newNoticeListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 650) {
				Bundle bundle = msg.getData();
				// On failure or a missing bundle, the header keeps what it showed before.
				if (bundle != null && bundle.getBoolean(Constants.Notice.GET_NEW_NOTICES_LIST_SUCCESS, false)) {
					setHeaderView(NoticeManager.getInstance().getFirstNotice());
				}
			}
		}
	};

	/**
	 * Tab badge: unread messages of all sessions, a new-relation session counting as 1.
	 */
	private void handleNewMessageCount() {
		int total = 0;
		for (ChatSession session : chatSessionList) {
			// A new-relation session adds exactly 1, whatever its message count. Sessions with
			// counts 2 and 3 plus one new relation give 6.
			if (Constants.Counts.NEW_PATIENT_FLAG.equals(session.getLastMsgContent())) {
				total = total + 1;
			} else {
				total = total + session.getNewMsgCount();
			}
		}
		// The badge view is in the activity's layout, so it cannot be reached while the fragment
		// is detached.
		if (getActivity() != null) {
			TextView txtTip = (TextView) getActivity().findViewById(R.id.tab_tip);
			if (txtTip != null) {
				if (total > 0) {
					txtTip.setVisibility(View.VISIBLE);
					txtTip.setText("" + total);
				} else {
					txtTip.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Plays the notification sound in normal ringer mode, otherwise vibrates once.
	 */
	private void setRingType() {
		// Normal ringer mode plays the notification sound. Silent and vibrate modes only vibrate.
		if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			MediaPlayer mp = new MediaPlayer();
			try {
				mp.setDataSource(this.getActivity(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						// Each player releases itself when its sound ends.
						player.release();
					}
				});
				mp.prepare();
				mp.start();
			} catch (Exception e) {
				logger.error(e.toString(), e);
				// If setup fails, the player is released at once, so it is not left open.
				mp.release();
			}
		} else if (vibrator != null) {
			// Waits 100 ms, then vibrates for 500 ms. A repeat index of -1 plays the pattern once.
			long[] pattern = {100, 500};
			vibrator.vibrate(pattern, -1);
		}
	}
}
