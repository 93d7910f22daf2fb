/*
 * Shows one chat session's messages and sends new text and image messages through ChatManager.
 * onCreate registers chatMessageHandler with AppContext before reading the stored history into
 * chatMessages, which is the list ChattingAdapter draws. onCreateView inflates the doctor or
 * patient layout, and init looks up the widgets and wires them. Every outgoing or resent message
 * goes through send, which hands it to ChatManager and appends it once. The handler later appends
 * received messages and swaps in the updated copies of sent ones. onDestroyView detaches the
 * handler only while AppContext still holds this fragment's instance.
 */
package com.brarania.common.ui.chat.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.ReturnResult;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.NoteManager;
import com.brarania.common.business.PatientManager;
import com.brarania.common.business.StorageManager;
import com.brarania.common.business.chat.MessageBuilder;
import com.brarania.common.business.chat.ChatDAO;
import com.brarania.common.business.chat.ChatManager;
import com.brarania.common.model.ChatMessage;
import com.brarania.common.model.ChatSession;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Media;
import com.brarania.common.model.ShortCut;
import com.brarania.common.model.User;
import com.brarania.common.model.UserInfo;
import com.brarania.common.ui.common.ImageItem;
import com.brarania.common.ui.common.ImageLoaderUtil;
import com.brarania.common.ui.common.dialog.DialogSelectdItemListener;
import com.brarania.common.ui.common.dialog.ShortcutDialog;
import com.brarania.common.util.BimpUtils;
import com.brarania.common.util.DateUtil;
import com.brarania.common.util.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welsanex.askdr.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * ClassName: ChattingFragment <br>
 * Function: 医生与患者的聊天界面（两端共用，医生端 fragment_chatting，患者端 fragment_chatting_patient）：
 * 显示本地历史，发送与接收文字和图片（相册选图，或拍照确认后发送），发送失败可重发，插入常用语；医生端可把消息加入病历、查看病历，
 * 患者端可投诉医生；点击自己的头像看自己的资料. 参数 "chat_session"（必有）、"user_info"（对方，可无）. <br>
 */
public class ChattingFragment extends AbsBaseFragment {

	/** 拍照的请求码 */
	private static final int REQUEST_TAKE_PHOTO = 1;

	/**
	 * The inflated root; init finds every widget in it, so onCreateView must assign it before
	 * calling init.
	 */
	private View view;
	private ListView chatListView;
	private EditText inputEdt;
	private ChatSession chatSession;
	/**
	 * The adapter's data and the list the handler checks for duplicates; filled in onCreate,
	 * before any view exists.
	 */
	private List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
	private ChattingAdapter chattingAdapter;
	/**
	 * The shared loader from AppContext, handed to ImageLoaderUtil for every image row.
	 */
	private ImageLoader imageLoader = AppContext.getAppContext().getImageLoader();

	/** 本界面打开的会话的新消息（104）与发送结果（106/107） */
	private Handler chatMessageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// AppContext holds one chat handler at a time, so anything without a chat_message or
			// from another session is dropped here.
			ChatMessage message = (ChatMessage) msg.getData().getSerializable("chat_message");
			if (message == null || message.getSessionId() != chatSession.getSessionId()) {
				return;
			}
			if (msg.what == ChatManager.CHAT_MESSAGE_RECEIVED) {
				// Skips a received message whose xmpp id is already shown, since it may have been
				// read from the local store as well; a message with a null id never matches and is
				// always appended.
				for (ChatMessage shown : chatMessages) {
					// 打开界面时已从本地库读出
					if (message.getXmppMsgId() != null && message.getXmppMsgId().equals(shown.getXmppMsgId())) {
						return;
					}
				}
				chatMessages.add(message);
				// The new message is on screen, so the session is marked read at once.
				ChatManager.getInstance().readChatSession(chatSession);
			} else {
				// Every other what is a send result: each shown message with an equal msgTime is
				// replaced by the incoming copy, so its new state drives the progress and resend
				// icons; the loop does not stop at the first match.
				for (int i = 0; i < chatMessages.size(); i++) {
					if (chatMessages.get(i).getMsgTime().equals(message.getMsgTime())) {
						chatMessages.set(i, message);
					}
				}
			}
			chattingAdapter.notifyDataSetChanged();
			chatListView.setSelection(chatMessages.size() - 1);
		}
	};

	private void init() {
		TextView titleTxt = (TextView) view.findViewById(R.id.txt_chat_title_name);
		chatListView = (ListView) view.findViewById(R.id.lstView_chat);
		inputEdt = (EditText) view.findViewById(R.id.edt_chat_input);
		Button sendBtn = (Button) view.findViewById(R.id.btn_send_message);
		ImageView backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
		ImageView nativePhotoImg = (ImageView) view.findViewById(R.id.imgView_upload_native_photo);
		ImageView takePhotoImg = (ImageView) view.findViewById(R.id.imgView_take_photo);
		ImageView starImg = (ImageView) view.findViewById(R.id.imgView_star);
		TextView noteTxt = (TextView) view.findViewById(R.id.txt_title_note);
		ImageView complainImg = (ImageView) view.findViewById(R.id.imgView_complain);

		// The other party's info is optional; without it the title falls back to the session's
		// nickname.
		UserInfo userInfo = (UserInfo) getArguments().getSerializable("user_info");
		titleTxt.setText(userInfo != null ? userInfo.getNickName() : chatSession.getUserNickName());
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performBack();
			}
		});
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whitespace-only input returns before the box is cleared, so nothing is sent and
				// the spaces stay in the box.
				String content = inputEdt.getText().toString().trim();
				if (content.length() == 0) {
					return;
				}
				ChatMessage message = new ChatMessage();
				message.setMessageType(1);
				message.setContent(content);
				inputEdt.setText("");
				send(message);
			}
		});
		nativePhotoImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// At most nine images can be picked; each selected path is then sent as its own
				// image message, in the order of the returned list.
				bundle.putInt("max_allow_select_Number", 9);
				performGoAction("gotoAlbum", bundle, new ReturnResult() {
					@Override
					public void onResult(int resultCode, Bundle data) {
						ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializable("Selected_Image_List");
						for (ImageItem image : images) {
							sendImage(image.imagePath);
						}
					}
				});
			}
		});
		takePhotoImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No output file is given, so the camera returns only a small bitmap in the "data"
				// extra, which onActivityResult saves and forwards.
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO);
			}
		});
		// 常用语：选中的句子插入输入框
		starImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShortcutDialog dialog = new ShortcutDialog();
				dialog.setDialogSelectdItemListener(new DialogSelectdItemListener<ShortCut>() {
					@Override
					public void onItemSelected(int position, ShortCut shortCut) {
						// The sentence goes in at the cursor; text already typed is kept.
						inputEdt.getText().insert(inputEdt.getSelectionStart(), shortCut.getSentence());
					}
				});
				dialog.show(getFragmentManager(), "shortcut");
			}
		});
		// Only the current side's control gets a listener; the other one is looked up but left
		// unused.
		if (isDoctor()) {
			// 医生端：患者的病历记录
			noteTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					// The patient comes from the local database by the session's user id.
					bundle.putSerializable("patient", DoctorManager.getInstance().getPatientfromDB(chatSession.getUserId()));
					performGoAction("gotoNoteList", bundle);
				}
			});
		} else {
			// 患者端：投诉医生
			complainImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Doctor doctor = PatientManager.getInstance().getDoctorfromDB(chatSession.getUserId());
					Bundle bundle = new Bundle();
					bundle.putString("patient_id", String.valueOf(chatSession.getHostUserId()));
					bundle.putString("doctor_id", String.valueOf(chatSession.getUserId()));
					bundle.putString("doctor_name", chatSession.getUserNickName());
					// A doctor missing from the local database gives product level 0.
					bundle.putInt("product_level", doctor == null ? 0 : doctor.getProduct_level());
					performGoAction("gotoComplainDoctor", bundle);
				}
			});
		}
		chattingAdapter = new ChattingAdapter();
		chatListView.setAdapter(chattingAdapter);
		// Opens scrolled to the newest message.
		chatListView.setSelection(chatMessages.size() - 1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		chatSession = (ChatSession) getArguments().getSerializable("chat_session");
		// 先接收新消息再读本地历史：其间到达的消息不会漏掉
		AppContext.getAppContext().setChatMessageHandler(chatMessageHandler);
		// A null history leaves the list empty.
		List<ChatMessage> history = ChatDAO.getInstance().getChatMessages(chatSession.getSessionId());
		if (history != null) {
			chatMessages.addAll(history);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must agree with the isDoctor checks in init, which pick the side's widgets by
		// id.
		if (!isDoctor()) {
			view = inflater.inflate(R.layout.fragment_chatting_patient, container, false);
		} else {
			view = inflater.inflate(R.layout.fragment_chatting, container, false);
		}
		init();
		return view;
	}

	/**
	 * 相机返回的照片存为文件，确认（PhotoConfirmFragment）后发送.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A different request, a cancelled capture or a result without data sends nothing.
		if (requestCode != REQUEST_TAKE_PHOTO || resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		Bundle bundle = new Bundle();
		// The saved file path goes to the confirm screen as "body", and the confirmed path comes
		// back under the same key.
		bundle.putString("body", FileUtils.saveBitmap((Bitmap) data.getExtras().get("data"), "chatCamera"));
		performGoAction("gotoPhotoConfirm", bundle, new ReturnResult() {
			@Override
			public void onResult(int resultCode, Bundle result) {
				// A failed save gives no path; nothing is sent.
				if (result.getString("body") != null) {
					sendImage(result.getString("body"));
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers the handler again, since another screen may have replaced it while this one
		// was paused, and marks the session read.
		AppContext.getAppContext().setChatMessageHandler(chatMessageHandler);
		ChatManager.getInstance().readChatSession(chatSession);
	}

	@Override
	public void onDestroyView() {
		// Clears the handler only if it is still this fragment's, so a newer chat screen keeps
		// receiving.
		if (AppContext.getAppContext().getChatMessageHandler() == chatMessageHandler) {
			AppContext.getAppContext().setChatMessageHandler(null);
		}
		super.onDestroyView();
	}

	private boolean isDoctor() {
		// Application type 1 is the doctor side; every other value counts as the patient side.
		return AppContext.getAppContext().getApplicationType() == 1;
	}

	/** 医生端长按消息：加入患者的病历记录（文字为类型4，图片为类型5，内容为图片的对象id） */
	private void showAddToNote(View anchor, final ChatMessage message) {
		View menuView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_add_to_notes, null);
		final PopupWindow popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		TextView addTxt = (TextView) menuView.findViewById(R.id.txt_add_to_note);
		addTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				boolean image = message.getMessageType() == 2;
				NoteManager.getInstance().addNote(getActivity(), String.valueOf(chatSession.getUserId()),
						image ? message.getMedia().getObjectId() : message.getContent(), image ? 5 : 4, new DataHandler<JSONObject>() {
							@Override
							public void onData(int what, String msg, JSONObject data) {
								// A what of 1 means the note was added; any other code goes to
								// AppCommonService's error handling.
								if (what == 1) {
									Toast.makeText(AppContext.getAppContext(), R.string.note_add_success, Toast.LENGTH_SHORT).show();
								} else {
									AppCommonService.getInstance().handleError(getActivity(), what);
								}
							}
						});
			}
		});
		popupWindow.showAsDropDown(anchor);
	}

	/** 图片消息：本地图片压缩后随消息上传 */
	private void sendImage(String path) {
		// Style 1 (not the original image) and size 0 (unknown); the path stays as the full name
		// so the sent row can show the local file.
		Media media = MessageBuilder.buildImageMedia(path, 1, 0L);
		// The image is resized with 720 by 720 as the target and compressed, and those bytes
		// become the media content that is uploaded.
		media.setContent(BimpUtils.compressImage2Bytes(BimpUtils.resizeImageWithSize(path, 720.0F, 720.0F)));
		ChatMessage message = new ChatMessage();
		message.setMessageType(2);
		// An empty string rather than null, so the row's text views get plain empty text.
		message.setContent("");
		message.setMedia(media);
		send(message);
	}

	private void send(ChatMessage message) {
		// Also the resend path: ChatMessage does not override equals, so contains compares
		// identity and a failed message sent again is not listed twice.
		ChatManager.getInstance().sendMessage(chatSession, message);
		if (!chatMessages.contains(message)) {
			chatMessages.add(message);
		}
		chattingAdapter.notifyDataSetChanged();
		chatListView.setSelection(chatMessages.size() - 1);
	}

	/**
	 * ClassName: ChattingAdapter <br>
	 * Function: 聊天消息行 item_chatting_list：收到的在左，发出的在右（发送中显示进度，失败显示重发）. <br>
	 */
	class ChattingAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return chatMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return chatMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Items have no ids of their own; the position serves as one.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the visibility of every part is set again below for each
			// message.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_chatting_list, parent, false);
			}
			final ChatMessage message = chatMessages.get(position);
			// Direction 2 is a received message; every other value is drawn as sent from here.
			boolean received = message.getDirection() == 2;
			TextView timeTxt = (TextView) convertView.findViewById(R.id.chat_time);
			TextView receiveTxt = (TextView) convertView.findViewById(R.id.txt_receive_chatting_content);
			TextView senderTxt = (TextView) convertView.findViewById(R.id.txt_sender_chatting_content);
			ImageView receivePhoto = (ImageView) convertView.findViewById(R.id.imgView_receive_photo);
			ImageView senderPhoto = (ImageView) convertView.findViewById(R.id.imgView_sender_photo);
			ImageView receiveHeader = (ImageView) convertView.findViewById(R.id.imgView_receive_header);
			ImageView senderHeader = (ImageView) convertView.findViewById(R.id.imgView_sender_header);
			ProgressBar sendingPb = (ProgressBar) convertView.findViewById(R.id.pb_sender_text_resend);
			ImageView resendImg = (ImageView) convertView.findViewById(R.id.imgView_sender_text_resend);
			// Both text views get the content; the visibility settings below pick the one shown.
			timeTxt.setText(DateUtil.formatTime(message.getMsgTime()));
			receiveTxt.setText(message.getContent());
			senderTxt.setText(message.getContent());
			boolean image = message.getMessageType() == 2;
			receivePhoto.setVisibility(received && image ? View.VISIBLE : View.GONE);
			senderPhoto.setVisibility(!received && image ? View.VISIBLE : View.GONE);
			if (image) {
				// 收到的图片按缩略图id下载，发出的图片显示本地文件
				ImageLoaderUtil.getInstance().loadImage(imageLoader, received
						? AppCommonService.getInstance().getObjectDownloadUrl(message.getMedia().getThumbnailImageId())
						: StorageManager.getInstance().getFormatFileName(message.getMedia().getFullName()),
						received ? receivePhoto : senderPhoto, AppContext.getAppContext().getDisplayImgOptions());
			}
			// 点击图片：浏览本会话的全部图片
			View.OnClickListener photoListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("chat_message", message);
					bundle.putString("chat_session", String.valueOf(chatSession.getSessionId()));
					// Received images open by their large image id, sent ones by their local file
					// path.
					if (message.getDirection() == 2) {
						bundle.putString("objectId", message.getMedia().getLargeImageId());
					} else {
						bundle.putString("attachFile", message.getMedia().getFullName());
					}
					performGoAction("gotoPhotoDisplay", bundle);
				}
			};
			receivePhoto.setOnClickListener(photoListener);
			senderPhoto.setOnClickListener(photoListener);
			// Only the doctor side can long-press, and only text (1) and image (2) messages, to
			// add them to the patient's notes.
			if (isDoctor() && message.getMessageType() <= 2) {
				View.OnLongClickListener noteListener = new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						showAddToNote(v, message);
						return true;
					}
				};
				for (View content : new View[]{receiveTxt, senderTxt, receivePhoto, senderPhoto}) {
					content.setOnLongClickListener(noteListener);
				}
			}
			// 点击自己的头像：医生看自己的资料，患者看自己的个人信息
			senderHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					// The current user is passed under "doctor" or "patient" to match the screen
					// opened for that side.
					User user = AppContext.getAppContext().getCurrentUser();
					bundle.putSerializable(isDoctor() ? "doctor" : "patient", user);
					performGoAction(isDoctor() ? "gotoDoctorDetailFromChat" : "gotoEditProfileFromChat", bundle);
				}
			});
			receiveTxt.setVisibility(received && !image ? View.VISIBLE : View.GONE);
			receiveHeader.setVisibility(received ? View.VISIBLE : View.GONE);
			// The sent text bubble is hidden for received messages and for images, which show the
			// photo view instead.
			senderTxt.setVisibility(received || image ? View.GONE : View.VISIBLE);
			senderHeader.setVisibility(received ? View.GONE : View.VISIBLE);
			// State 1 shows the progress bar and state 2 the resend icon; both stay hidden for
			// received messages.
			sendingPb.setVisibility(!received && message.getState() == 1 ? View.VISIBLE : View.GONE);
			resendImg.setVisibility(!received && message.getState() == 2 ? View.VISIBLE : View.GONE);
			resendImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resends the same object, so the list keeps one row that updates when its new
					// result arrives.
					send(message);
				}
			});
			return convertView;
		}
	}
}
