/*
 * Lists the phone's contacts with a letter index and lets the current patient recommend one doctor
 * to a chosen contact. onCreate takes the current user as a Patient and the doctor from the
 * arguments; onCreateView inflates the list, loads the contacts, asks the server which numbers are
 * already recommended, and adds a letter overlay to the window. Tapping a row validates the number
 * and asks LoginManager whether it is registered. Status 20 opens a confirmation dialog that sends
 * the recommendation, and status 21 offers an SMS invite that leads to the same dialog once
 * sending succeeds. The overlay lives in the WindowManager, so onDestroy removes it.
 */
package com.brarania.patient.ui.profile.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.ReturnResult;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.LoginManager;
import com.brarania.common.business.RecommendationManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Invite;
import com.brarania.common.model.Patient;
import com.brarania.common.ui.common.Contacts;
import com.brarania.common.ui.common.LetterListView;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.CommonUtil;
import com.brarania.common.util.ContactsUtil;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.doctor.ui.adapter.ContactsAdapter;
import com.brarania.doctor.ui.patients.controller.ContactsInviteFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContactsRecommendFragment extends AbsBaseFragment {
	View view;
	ListView listView;
	ImageView backImg;
	ProgressBar progressBar;

	/**
	 * The adapter is built on this same list instance, so it is changed in place with clear and
	 * addAll and never reassigned, otherwise the adapter would keep showing the old list.
	 */
	List<Contacts> contacts = new ArrayList<Contacts>();
	ContactsAdapter adapter;
	List<Contacts> invitePhones;
	List<Invite> invites;
	/**
	 * Set only when the arguments hold a "RECOMMEND" key, yet init and every dialog dereference
	 * it, so callers must pass both "RECOMMEND" and "doctor".
	 */
	Doctor recommendDoctor;

	private Patient patient;
	private LetterListView letterListView;
	private WindowManager windowManager;
	Handler handler;
	private OverlayThread overlayThread;
	TextView overlay;
	Patient currentUserPatient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		// The current user must be a Patient for this cast to succeed.
		currentUserPatient = (Patient) AppContext.getAppContext().getCurrentUser();
		handler = new Handler();
		// A single Runnable instance is kept so removeCallbacks can cancel a pending hide before a
		// new one is posted.
		overlayThread = new OverlayThread();

		Bundle bundle = getArguments();
		if(bundle !=null && bundle.containsKey("RECOMMEND")){
			recommendDoctor = (Doctor)bundle.getSerializable("doctor");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_contacts_invite_patient_type, container, false);
		init();
		ininLetterView();
		return view;
	}

	void init() {
		backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
		listView = (ListView) view.findViewById(R.id.lstView_contacts);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar_wait);

		backImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				performBack();
			}
		});
		// The int passed to handle is used as an index into contacts to pick the tapped contact.
		adapter = new ContactsAdapter(getActivity(), false, this.contacts, new ContactsInviteFragment.HandleContacts() {
			@Override
			public void handle(int type) {
				handlePatient(type,contacts.get(type));
			}
		});
		listView.setAdapter(adapter);

		// The list is a fragment field that outlives the view, so it is cleared here to keep a
		// recreated view from adding every contact a second time.
		if (contacts != null) {
			contacts.clear();
		}
		List<Contacts> phoneContactses = ContactsUtil.getPhoneContacts(getActivity());

		// A null or empty result is treated as missing permission; no server request is made, and
		// the progress bar is hidden only by the recommendation callback.
		if(null== phoneContactses || phoneContactses.size() == 0){
			Toast.makeText(getActivity(),R.string.no_contact_permission,Toast.LENGTH_SHORT).show();
		}else{
			contacts.addAll(phoneContactses);
			// The reply arrives in recommendPhoneDataHandler, which marks already recommended
			// contacts and refreshes the list.
			RecommendationManager.getInstance().getRecommendationPatientPhone(getActivity(), currentUserPatient.getPatientId(), recommendDoctor.getDoctorId(), recommendPhoneDataHandler);
		}
	}

	private void ininLetterView() {

		letterListView = (LetterListView) view.findViewById(R.id.letterLstView);
		initOverlay();

		letterListView.setOnTouchingLetterChangedListener(new LetterListView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				if (contacts != null) {
					for (int i = 0; i < contacts.size(); i++) {
						// Jumps to the first contact whose sort letter, upper-cased, equals the
						// touched letter; if none matches the list does not move, but the overlay
						// is still shown.
						if (contacts.get(i).getSortLetters().toUpperCase().equals(s)) {
							listView.setSelection(i);
							break;
						}
					}
				}
				overlay.setText(s);
				overlay.setVisibility(View.VISIBLE);
				// Cancelling and re-posting restarts the timer on every letter change, so the
				// overlay hides 1500 ms after the last change.
				handler.removeCallbacks(overlayThread);
				handler.postDelayed(overlayThread, 1500);
			}
		});
	}

	/**
	 * 推荐
	 */
	DataHandler recommendPhoneDataHandler = new DataHandler() {
		@SuppressWarnings("unchecked")
		@Override
		public void onData(int status, String description, Object object) {
			// Any other status, or a null payload, leaves the statuses, the list and the progress
			// bar as they were.
			if(status == 1 && object!=null){
				phoneList.clear();
				// The payload must be a List of String for this unchecked cast to hold when it is
				// read.
				phoneList.addAll((List<String>)object);
				progressBar.setVisibility(View.GONE);
				checkRecommendStatus();
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Declared after recommendPhoneDataHandler in field order, which works because the handler
	 * reads this list only when onData runs, after construction.
	 */
	private ArrayList<String> phoneList = new ArrayList<String>();

	/**
	 * For each contact the status is reset to 0 and then set to 1 on the first number that
	 * matches, by exact String equality. With phoneList ["123","456"], a contact "456" ends at 1
	 * and a contact "789" at 0. With an empty phoneList the inner loop never runs, so every status
	 * stays unchanged.
	 */
	void checkRecommendStatus(){
		for(int i=0;i<contacts.size();i++){
			for(int j=0;j<phoneList.size();j++){
				contacts.get(i).setStatus(0);
				if(String.valueOf(phoneList.get(j)).equals(contacts.get(i).getNumber())){
					contacts.get(i).setStatus(1);
					break;
				}
			}
		}
	}

	void handlePatient(final int type, final Contacts c){

		final String phone = c.getNumber();
		// A number that is empty or fails CommonUtil.isPhone ends the tap with no feedback.
		if(phone.equals("")||!CommonUtil.isPhone(phone)){
			return;
		}
		LoginManager.getInstance().checkRegistered(getActivity(), phone.replace(" ",""), new DataHandler<JSONObject>() {
			@Override
			public void onData(int status, String method, JSONObject obj) {
				// 21 leads to the SMS invite path, 20 to the confirmation dialog, 159 to a tip
				// popup, and any other status goes to HttpResponseManager.
				if (status == 21) {
					handleNotRegister(phone, c);
				} else if(status == 20){
					addRecommendation(recommendDoctor, c);
				} else if(status == 159){
					handleNotMatch();
				}else {
					HttpResponseManager.getInstance().handleError(getActivity(), 201, status);
				}
			}
		}, 2);
	}

	/**
	 * A tip popup that closes when either the background or the right button is tapped.
	 */
	private void handleNotMatch() {
		final CommonPopUpWindow tipPop = new CommonPopUpWindow(getActivity(), R.layout.dialog_common_tip_patient);
		TextView txt_content = (TextView) tipPop.getPoPView().findViewById(R.id.txt_content);
		txt_content.setText(getString(R.string.error_recommendation_tip_patient_type));
		tipPop.registerDismissClick(R.id.layout_bg);
		tipPop.registerDismissClick(R.id.btn_right);
	}

	/**
	 * Offers an SMS invite to an unregistered number, with spaces stripped from the number before
	 * it goes into the SMS bundle.
	 */
	private void handleNotRegister(String phone, final Contacts contact) {
		final String phoneNum = phone.replace(" ","");
		final CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(getActivity(), R.layout.dialog_common_patient);
		View popView = tipPopWindow.getPoPView();
		tipPopWindow.registerDismissClick(R.id.layout_bg);
		tipPopWindow.registerDismissClick(R.id.btn_right);
		Button btn_left = (Button) popView.findViewById(R.id.btn_left);
		btn_left.setText(getString(R.string.ok));
		Button btn_right = (Button) popView.findViewById(R.id.btn_right);
		btn_right.setText(getString(R.string.smsInvite));
		TextView txtTitle = (TextView) popView.findViewById(R.id.txt_title);
		txtTitle.setText("您的好友还未使用询医。当ta下载安装了询医后，"
				+ recommendDoctor.getUserInfo().getNickName() + "医生将会收到你的推荐。如医生选择接受推荐，你的好友会自动变为医生的患者。");
		tipPopWindow.registerClick(R.id.btn_left, new OnClickListener() {
			@Override
			public void onClick(View v) {
				tipPopWindow.dismiss();
			}
		});
		tipPopWindow.registerClick(R.id.btn_right, new OnClickListener() {
			@Override
			public void onClick(View v) {
				String smsContent = "你好！我是" +
						currentUserPatient.getUserInfo().getNickName()+
						"，最近我在用“询医”APP跟我的医生沟通。我想推荐我的医生"+
						recommendDoctor.getUserInfo().getNickName() +"给你，你只需下载“询医”并使用你的手机注册就可以与"+
						recommendDoctor.getUserInfo().getNickName()+"医生交流了。下载地址";

				final Bundle bundle = new Bundle();
				bundle.putString("PHONE", phoneNum);
				bundle.putString("CONTENT", smsContent);
				// The recommendation dialog opens only when the returned data reports "SUCCESS" as
				// true; a missing key reads as false through getBoolean.
				performGoAction("gotoSendSms", bundle, new ReturnResult() {
					@Override
					public void onResult(int resultCode, Bundle resultData) {
						Boolean success = resultData.getBoolean("SUCCESS");
						if(success){
							addRecommendation(recommendDoctor, contact);
						}
					}
				});
				// Dismisses the popup right after starting the SMS action, without waiting for its
				// result.
				tipPopWindow.dismiss();
			}
		});
	}

	/**
	 * Asks for an optional note and sends the recommendation with the contact's number, spaces
	 * removed. The title text uses recommendDoctor, while the request uses targetDoctor's id; both
	 * callers pass recommendDoctor.
	 */
	private void addRecommendation(final Doctor targetDoctor, final Contacts contact){
		final String phone = contact.getNumber();
		final CommonPopUpWindow addRecommendationPopUpWindow = new CommonPopUpWindow(getActivity(),R.layout.dialog_recommendation_patient);
		TextView textView = (TextView)addRecommendationPopUpWindow.getPoPView().findViewById(R.id.txt_title);
		textView.setText("确定向"+recommendDoctor.getUserInfo().getNickName()+"医生推荐你的好友吗?");
		final EditText edt_content = (EditText) addRecommendationPopUpWindow.getPoPView().findViewById(R.id.edt_content);
		addRecommendationPopUpWindow.registerClick(R.id.btn_right, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = "";
				if (edt_content.getText() != null && !edt_content.getText().equals("")) {
					content = edt_content.getText().toString();
				}
				RecommendationManager.getInstance().addRecommendationbyPatient(getActivity(),
						currentUserPatient.getPatientId(), targetDoctor.getDoctorId(),phone.replace(" ",""), content, new DataHandler() {
							@Override
							public void onData(int code, String reason, Object data) {
								// On code 1 a success popup is shown and the contact is marked 1,
								// so its row redraws as recommended. Code 318 shows an
								// already-recommended notice, 319 shows a toast, and any other
								// code does nothing.
								if (code == 1) {
									final CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(getActivity(),
											R.layout.dialog_common_tip_patient);
									View popView = tipPopWindow.getPoPView();
									TextView textViewTitle = (TextView) popView.findViewById(R.id.txt_title);
									textViewTitle.setVisibility(View.VISIBLE);
									textViewTitle.setText("推荐成功！");
									TextView textView = (TextView) popView.findViewById(R.id.txt_content);
									textView.setText(recommendDoctor.getUserInfo().getNickName() + "医生将会收到你的推荐。如果医生接受推荐，你的好友会自动变为医生的患者。");
									textView.setTextColor(getResources().getColor(R.color.txt_patient));
									textView.setGravity(Gravity.LEFT);
									tipPopWindow.registerClick(R.id.btn_right, new OnClickListener() {
										@Override
										public void onClick(View v) {
											tipPopWindow.dismiss();
										}
									});

									contact.setStatus(1);
									adapter.notifyDataSetChanged();
								} else if (code == 318) {
									final CommonPopUpWindow hasRecommendDialog = new CommonPopUpWindow(getActivity(), R.layout.dialog_send_success);
									View contentView = hasRecommendDialog.getPoPView();
									TextView txt_content = (TextView) contentView.findViewById(R.id.txt_content);
									txt_content.setText("已经推荐，请等待对方回应。");
									hasRecommendDialog.registerDismissClick(R.id.txt_yes);
								} else if (code == 319) {
									Toast.makeText(getActivity(), R.string.noRelation, Toast.LENGTH_SHORT).show();
								}
							}
						});
				// The dialog closes and the keyboard hides as soon as the request is sent, before
				// the reply arrives.
				addRecommendationPopUpWindow.dismiss();
				KeyBoardUtil.hide(getActivity());
			}
		});
		addRecommendationPopUpWindow.registerClick(R.id.btn_left, new OnClickListener() {
			@Override
			public void onClick(View v) {
				addRecommendationPopUpWindow.dismiss();
				KeyBoardUtil.hide(getActivity());
			}
		});
	}

	/**
	 * Opens an SMS composer for the number through an ACTION_SENDTO smsto: URI with the text in
	 * "sms_body"; startActivity throws ActivityNotFoundException if no app handles it.
	 */
	public void SendSMS(String number, String aContent) {
		Intent iIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		iIntent.putExtra("sms_body", aContent);
		startActivity(iIntent);
	}

	/**
	 * A Runnable, not a thread: it runs on the handler's looper and only hides the overlay.
	 */
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

	/**
	 * 初始化汉语拼音首字母弹出提示框
	 */
	private void initOverlay() {
		// An overlay left from an earlier view is removed first, so recreating the view does not
		// stack overlays in the window.
		if (overlay != null)
			windowManager.removeView(overlay);
		overlay = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// Not focusable and not touchable, so touches pass through the overlay to the list and the
		// letter bar.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(overlay, lp);
	}

	/**
	 * The overlay is attached to the WindowManager rather than the fragment's view, so it must be
	 * removed here or it would stay on screen after the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		// 移除字母提示框
		if (overlay != null)
			windowManager.removeView(overlay);
		super.onDestroy();
	}
}
