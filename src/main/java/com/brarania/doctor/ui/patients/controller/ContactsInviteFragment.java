/*
 * Lists the device's phone contacts so a doctor can either invite one as a patient or, when the
 * fragment arguments contain "RECOMMEND", refer a given patient to a contact. onCreate fixes the
 * mode. onCreateView builds the list and the alphabet side bar. init loads the contacts and asks
 * the server which numbers are already handled, then marks each contact's status in the shared
 * contacts list that backs the adapter. Tapping a row reaches handlePatient through
 * HandleContacts, which runs either the invite flow (availability check, confirm dialog, invite)
 * or the referral flow (registration check, then a referral dialog or an SMS). The floating letter
 * overlay is added to the window in initOverlay and has to be removed in onDestroy.
 */
package com.brarania.doctor.ui.patients.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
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
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.InviteManager;
import com.brarania.common.business.LoginManager;
import com.brarania.common.business.RecommendationManager;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Invite;
import com.brarania.common.model.Patient;
import com.brarania.common.ui.common.Contacts;
import com.brarania.common.ui.common.LetterListView;
import com.brarania.common.ui.common.LoginUIInterface;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.ui.common.dialog.TipsToast;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.CommonUtil;
import com.brarania.common.util.ContactsUtil;
import com.brarania.common.util.JSONUtils;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.doctor.ui.adapter.ContactsAdapter;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsInviteFragment extends AbsBaseFragment {
	View view;
	ImageView backImg;
	/**
	 * Backing list of the adapter; it is filled in place with clear/addAll so the adapter keeps
	 * the same instance, and row positions index into it.
	 */
	List<Contacts> contacts = new ArrayList<Contacts>();
	/**
	 * Invite numbers from the server, each given status 1; checkStatus copies these statuses onto
	 * matching contacts.
	 */
	List<Invite> invites;
	List<Contacts> invitePhones = new ArrayList<Contacts>();

	ListView listView;
	ContactsAdapter adapter;
	ProgressBar progressBar;

	Doctor doctor;
	/**
	 * Chosen once in onCreate from the arguments; it decides the adapter flag, which server query
	 * init makes and which flow handlePatient runs.
	 */
	private boolean isFromRecommend = false;
	private Patient patient;
	/**
	 * Numbers the patient has already been referred to, filled by recommendDataHandler and read by
	 * checkRecommendStatus.
	 */
	private ArrayList<String> phoneList = new ArrayList<String>();
	
	private LetterListView letterListView;	// 右侧字母列表的View
	TextView overlay;	// 对话框首字母textview
	private OverlayThread overlayThread;	// 显示首字母对话框
	Handler handler;
	private WindowManager windowManager;	// 设置对话框的首字母的参数

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		handler = new Handler();
		overlayThread = new OverlayThread();
		Bundle bundle = this.getArguments();
		// Only the presence of the "RECOMMEND" key matters, not its value; in this mode a
		// "patient" must also be supplied, because init and addRecommendation read its id without
		// a null check.
		if (bundle != null && bundle.containsKey("RECOMMEND")) {
			isFromRecommend = true;
			patient = (Patient) bundle.getSerializable("patient");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_contacts_invite, container,
				false);

		// init must run first because it sets up listView and contacts, which the letter side bar
		// listener uses.
		init();
		ininLetterView();
		return view;
	}

	void init() {
		backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
		listView = (ListView) view.findViewById(R.id.lstView_contacts);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar_wait);

		backImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				performBack();
			}
		});
		// The two branches differ only in the boolean passed to the adapter; both route a row tap
		// at position id to handlePatient with that contact.
		if(!isFromRecommend){
			adapter = new ContactsAdapter(getActivity(), false, contacts,
					new HandleContacts() {
						@Override
						public void handle(int id) {
							handlePatient(id, contacts.get(id));
						}
					});
		}else{
			adapter = new ContactsAdapter(getActivity(), true, contacts,
					new HandleContacts() {
						@Override
						public void handle(int id) {
							handlePatient(id, contacts.get(id));
						}
					});
		}
		listView.setAdapter(adapter);
		// With no readable contacts the list stays empty and no server query is made.
		if(ContactsUtil.getPhoneContacts(getActivity())==null){
			progressBar.setVisibility(View.GONE);
		}else{
		
		contacts.clear();
		// The contacts are read again here, so the list holds the result of this second call.
		contacts.addAll(ContactsUtil.getPhoneContacts(getActivity()));
		
		doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
		if (isFromRecommend) {
			// 转诊：已转诊过的号码为1，其余为2（可转诊）
			RecommendationManager.getInstance().getRecommendationDoctorPhone(getActivity(),
					doctor.getDoctorId(), patient.getPatientId(), recommendDataHandler);
			// Referral mode stops here; its statuses are applied later by recommendDataHandler.
			return;
		}
		DoctorManager.getInstance().queryInvitationList(
				new RequestCallBack<Object>() {
					@Override
					public void onSuccess(ResponseInfo<Object> responseInfo) {
						try {
							progressBar.setVisibility(View.GONE);
							JSONObject jsonObject = new JSONObject(
									(String) responseInfo.result);
							String state = jsonObject.optJSONObject("Result")
									.optString("Status");
							// Cleared before parsing so that a non-200 reply still leads to
							// checkStatus with no invite marks, and only known patients get status
							// 2.
							invitePhones.clear();
							if (state.equals("200")) {
								JSONArray jsonArray = jsonObject
										.optJSONObject("Result").optJSONArray(
												"ListInfo");
								// An empty or missing ListInfo is treated as an empty list, so
								// checkStatus still marks existing patients.
								if (jsonArray == null || jsonArray.length() == 0) {
									jsonArray = new JSONArray();
								}
								int count = jsonArray.length();
								for (int i = 0; i < count; i++) {
									// Each entry keeps only its InvitedPhone; every invited number
									// is given status 1.
									JSONObject object = (JSONObject) jsonArray
											.get(i);
									Contacts contact = new Contacts();
									contact.setNumber(object
											.optString("InvitedPhone"));
									contact.setStatus(1);
									invitePhones.add(contact);
								}
							}
							// checkStatus runs before the refresh so the redrawn rows show the
							// merged statuses.
							checkStatus();
							adapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException e, String message) {
						// On failure the contacts remain with whatever status they already had.
						progressBar.setVisibility(View.GONE);
					}
				});
		}
	}
	
	/**
	 * 初始化有关sideBar
	 */
	private void ininLetterView() {
		letterListView = (LetterListView) view.findViewById(R.id.letterLstView);
		initOverlay();
		letterListView.setOnTouchingLetterChangedListener(new LetterSortChanged());
	}

	/**
	 * Scrolls the list to the first contact whose sort letter matches the touched letter and shows
	 * that letter in the floating overlay.
	 */
	private class LetterSortChanged implements LetterListView.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(final String s) {
			if(contacts!=null){
				for(int i= 0 ;i<contacts.size();i++){
					
					// Comparison is on the upper-cased sort letter, so a contact sorted under "a"
					// is found when the bar reports "A"; if none match, the list does not move but
					// the overlay still shows.
					if(contacts.get(i).getSortLetters().toUpperCase().equals(s)){
						listView.setSelection(i);
						break;
					}
					
				}
			}
			
			overlay.setText(s);
			overlay.setVisibility(View.VISIBLE);
			// Each touch replaces the pending hide, so the letter hides 1500 ms after the latest touch.
			handler.removeCallbacks(overlayThread);
			handler.postDelayed(overlayThread, 1500);
		}
	}
	
	/**
	 * 添加悬浮提示字母
	 * 
	 */
	private void initOverlay() {
		// Removing an earlier overlay first keeps a second call from leaving an orphan view in the
		// window.
		if (overlay != null) {
			windowManager.removeView(overlay);
		}
		overlay = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// The overlay sits in an application-level window that takes neither touches nor focus, so
		// the list and side bar under it stay usable.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(overlay, lp);
	}

	/**
	 * Posted with a delay by the side bar listener to hide the overlay; it runs on the handler's
	 * thread, the one that created the fragment.
	 */
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Merges two sources into contact statuses: first invited numbers (status 1), then the
	 * doctor's stored patients (status 2). The patient pass runs second, so a number that is both
	 * invited and a patient ends at 2. Numbers are compared as exact strings, so formatting such
	 * as spaces prevents a match.
	 */
	void checkStatus() {
		int i;
		for (i = 0; i < contacts.size(); i++) {
			for (int j = 0; j < invitePhones.size(); j++) {
				if (invitePhones.get(j).getNumber()
						.equals(contacts.get(i).getNumber())) {
					contacts.get(i).setStatus(invitePhones.get(j).getStatus());
				}
			}
		}

		 Doctor doctorCurrent = (Doctor)
		 AppContext.getAppContext().getCurrentUser();
		 // Patients come from the local database for the current doctor; a null result skips the
		 // patient pass.
		 List<Patient> patients =
		 DoctorManager.getInstance().getPatientListfromDB(doctorCurrent.getDoctorId());
		 if (patients != null)
		 {
		 for (i = 0; i < contacts.size(); i++)
		 {
		 for (int j = 0; j < patients.size(); j++)
		 {
			 String phone = String.valueOf(patients.get(j).getUserInfo().getMobile());
			 // A contact saved with a leading 86, for example "8613800000000", also matches a
			 // patient whose mobile is "13800000000".
			 String phoneex ="86" + phone;
		 if (phone.equals(contacts.get(i).getNumber()) || phoneex.equals(contacts.get(i).getNumber()))
		 {
		 contacts.get(i).setStatus(2);
		 }
		 }
		 }
	 }
	}
	/**
	 * Every contact gets a status here: 1 if its number is in phoneList, otherwise 2, so a row's
	 * earlier status is always overwritten. Matching is on the exact string, as in checkStatus.
	 */
	void checkRecommendStatus() {
		// get recommendation patient by phone
		for (int i = 0; i < contacts.size(); i++) {
			boolean hasRecommed = false;
			for (int j = 0; j < phoneList.size(); j++) {
				if (String.valueOf(phoneList.get(j)).equals(
						contacts.get(i).getNumber())) {
					contacts.get(i).setStatus(1);
					hasRecommed=true;
				}
			}
			if(!hasRecommed){
				contacts.get(i).setStatus(2);
			}

		}
	}

	/**
	 * Entry point for a row tap. Numbers that are empty or rejected by CommonUtil.isPhone are
	 * ignored with no message; spaces are removed before the number goes to the server.
	 */
	void handlePatient(final int id, final Contacts contact) {
		final String phone = contact.getNumber();
		if (phone.equals("") || !CommonUtil.isPhone(phone))
			return;

		if (isFromRecommend) {
			// Registration is checked first because a registered contact can receive the referral
			// in the app, while an unregistered one is sent an SMS instead.
			LoginManager.getInstance().checkRegistered(getActivity(),
					phone.replace(" ", ""),
					new DataHandler<JSONObject>() {

						@Override
						public void onData(int status, String description,
								JSONObject responses) {
							switch (status) {
							// 已经注册了
							case 20:
								// 添加推荐
								addRecommendation(doctor, contact);
								break;
							// 未注册
							case 21:
								handleNotRegister(phone);
								break;
							// 手机号未匹配到
							case 159:
								handleNotMatch();
								break;
							default:
								// Any other status is passed to the shared error handler, using
								// 201 as the request code.
								HttpResponseManager.getInstance().handleError(
										getActivity(), 201, status);
								break;
							}
						}

					}, 1);
		}else{
			invitePatient(phone.replace(" ", ""), id);
		}
	}

	/**
	 * Invite flow. Requires exactly 11 digits once spaces are removed, then asks the server about
	 * the number. A reply of Status 200 with DetailInfo opens one of two confirm dialogs, and the
	 * chosen one decides the registed flag passed to invite.
	 */
	void invitePatient(final String phoneEdt, final int id) {
		if(phoneEdt.replace(" ", "").length()!=11){
			Toast.makeText(getActivity(), R.string.tip_phone_error, 0).show();
			return;
		}
		
		if (!phoneEdt.equals("")) {
			String url = Constants.ServiceDev + "/user/checkMobilePhoneIsAvailable";
			final RequestParams params = new RequestParams();
			// The request body is the common JSON from DoctorManager plus LoginID, sent as the
			// "ht" query parameter of a POST.
			JSONObject jsonObjContetn = DoctorManager.getInstance().handleCommonJson();
			JSONUtils.addJSONParam(jsonObjContetn, "LoginID", phoneEdt.replace(" ", ""));

			params.addQueryStringParameter("ht", jsonObjContetn.toString());
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<Object>() {
						@Override
						public void onSuccess(ResponseInfo<Object> responseInfo) {
							try {
								if (responseInfo.result != null) {
									JSONObject returnJson;
									returnJson = new JSONObject(
											(String) responseInfo.result);
									JSONObject jsonResult = returnJson
											.optJSONObject("Result");
									JSONObject detail = jsonResult == null ? null
											: jsonResult.optJSONObject("DetailInfo");
									if (jsonResult != null) {
										int code = jsonResult.optInt("Status");
										if (code == 200) {
											if (detail != null) {
												String nickName = detail
														.optString("TrueName");
												// A non-empty TrueName is used to pick the dialog:
												// asking to add the named user, then invite with
												// registed 1.
												if (nickName != null && !nickName.equals("")) {
													final CommonPopUpWindow addPatientTip = new CommonPopUpWindow(
															getActivity(),
															R.layout.dialog_common);
													TextView textView = (TextView) addPatientTip
															.getPoPView()
															.findViewById(
																	R.id.txt_title);
													textView.setText(getString(R.string.add_confirm)
															+ nickName + "?");
													TextView txtContent = (TextView) addPatientTip
															.getPoPView()
															.findViewById(
																	R.id.txt_content);
													txtContent
															.setText(nickName
																	+ getString(R.string.has_use)
																	+ getString(R.string.manager)
																	+ getString(R.string.has_use_two));

													Button btnYes = (Button) addPatientTip
															.getPoPView()
															.findViewById(
																	R.id.btn_right);
													btnYes.setText(getString(R.string.add));
													addPatientTip
															.registerDismissClick(R.id.layout_bg);
													addPatientTip
															.registerDismissClick(R.id.btn_left);

													addPatientTip
															.registerClick(
																	R.id.btn_right,
																	new View.OnClickListener() {

																		@Override
																		public void onClick(
																				View arg0) {
																			invite(doctor.getDoctorId(), phoneEdt.replace(" ", ""), id,1);
																			addPatientTip.dismiss();
																		}
																	});
												} else {

													// With no TrueName, the dialog offers to invite by
													// number instead, then invite with registed 2.
													final CommonPopUpWindow addPatientTip = new CommonPopUpWindow(
															getActivity(),
															R.layout.dialog_common);
													addPatientTip
															.registerDismissClick(R.id.layout_bg);
													addPatientTip
															.registerDismissClick(R.id.btn_left);
													TextView textView = (TextView) addPatientTip
															.getPoPView()
															.findViewById(
																	R.id.txt_title);
													Button btn_yes = (Button) addPatientTip
															.getPoPView()
															.findViewById(
																	R.id.btn_right);
													btn_yes.setText(getString(R.string.yes));
													textView.setText(getString(R.string.sign_in_dlg_identify_code_title));
													TextView txtContent = (TextView) addPatientTip
															.getPoPView()
															.findViewById(
																	R.id.txt_content);
													txtContent
															.setText(getString(R.string.invite_tip)
																	+ phoneEdt);
													addPatientTip
															.registerClick(
																	R.id.btn_right,
																	new View.OnClickListener() {

																		@Override
																		public void onClick(
																				View arg0) {
																			invite(doctor.getDoctorId(), phoneEdt.replace(" ", ""), id,2);
																			addPatientTip.dismiss();
																		}
																	});

												}
											} else if (code == 108) {
												LoginUIInterface.logoffUI(108);
											} else if (code == 105) {
												LoginUIInterface.logoffUI(105);
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							// A failure is reported only when the device has no network; other
							// failures are silent. The getActivity check covers a reply that
							// arrives after the fragment has detached.
							if (getActivity() != null) {
								if (!CheckNetUtil.checkNetWork(getActivity())) {
									Toast.makeText(getActivity(),
											R.string.network_unreached, 0).show();
									return;
								}
							}
						}
					});

		}else{
			Toast.makeText(getActivity(), getString(R.string.phone_cannot_null),
				0).show();
		}
	}

	/**
	 * Sends the invite and maps the result status to UI. id is the row position in contacts, and
	 * registed is 1 or 2 depending on which confirm dialog led here.
	 */
	private void invite(String doctorId, String phoneEdt, final int id,final int registed) {
		InviteManager.getInstance().invite(getActivity(), doctorId,
				phoneEdt.replace(" ", ""), new DataHandler() {
					@Override
					public void onData(int status, String description,
							Object responses) {
						// On success, message 605 goes to each app-wide handler that is set, so
						// other screens can refresh, and the row is marked 2 like an existing
						// patient.
						if (status == 1) {
							if (AppContext.getInstance()
									.getNewCountDoctorHandle() != null) {
								AppContext.getInstance()
										.getNewCountDoctorHandle()
										.sendEmptyMessage(605);
							}
							if (AppContext.getInstance()
									.getChatsessionNewPatientHandler() != null) {
								AppContext.getInstance()
										.getChatsessionNewPatientHandler()
										.sendEmptyMessage(605);
							}
							TipsToast.showTips(R.drawable.icon_add_success, R.string.add_success);
							contacts.get(id).setStatus(2);
							adapter.notifyDataSetChanged();
						} else if (status == 12) {
							// Status 12 is shown, and the row marked 1, only for registed 2; for
							// registed 1 nothing happens.
							if(registed==2){
								final CommonPopUpWindow addPatientTip = new CommonPopUpWindow(
									getActivity(), R.layout.dialog_has_invite);
								addPatientTip
									.registerDismissClick(R.id.layout_bg);
								addPatientTip
									.registerDismissClick(R.id.txt_i_known);
								contacts.get(id).setStatus(1);
								adapter.notifyDataSetChanged();
							}
							
						} else if (status == 25) {
							Toast.makeText(getActivity(),
									R.string.has_ship, 0).show();
						} 
						else if (status == 316) {
							Toast.makeText(getActivity(),
									R.string.patient_has_invite, 0).show();
						}  else if (status == 320) {
							Toast.makeText(getActivity(),
									R.string.invite_type_error, 0).show();
						} else {
							// Statuses not handled above go to the shared error handler, using 238
							// as the request code.
							HttpResponseManager.getInstance().handleError(
									getActivity(), 238, status);
						}						
					}
				});
	}

	/**
	 * Receives the referred-number list from init in referral mode. The progress bar is hidden on
	 * every reply, and the list is replaced and statuses recomputed only on status 1 with data.
	 */
	DataHandler recommendDataHandler = new DataHandler() {

		@Override
		public void onData(int status, String description, Object datas) {
			progressBar.setVisibility(View.GONE);
			if (status == 1) {
				if (datas != null) {

					phoneList.clear();
					phoneList.addAll((List<String>) datas);
					checkRecommendStatus();
					adapter.notifyDataSetChanged();
				}
			} else {
				HttpResponseManager.getInstance().handleError(getActivity(),
						239, status);
			}
		}
	};

	/**
	 * Unlike recommendDataHandler, this replaces the invitePhones reference with the received list
	 * instead of copying into it, then merges and refreshes.
	 */
	DataHandler invitePhoneDataHandler = new DataHandler() {

		@Override
		public void onData(int status, String description, Object datas) {
			progressBar.setVisibility(View.GONE);
			if (status == 1) {
				if (datas != null) {
					invitePhones = (ArrayList<Contacts>) datas;
					checkStatus();
					adapter.notifyDataSetChanged();
				}
			} else {
				HttpResponseManager.getInstance().handleError(getActivity(),
						239, status);
			}
		}
	};

	/**
	 * Opens a tip dialog whose text depends on the mode; tapping the background or the right
	 * button closes it.
	 */
	private void handleNotMatch() {
		CommonPopUpWindow tipPop = new CommonPopUpWindow(getActivity(),
				R.layout.dialog_common_tip);
		TextView txt_content = (TextView) tipPop.getPoPView().findViewById(
				R.id.txt_content);
		txt_content.setText(isFromRecommend ? getString(R.string.error_recommendation_tip)
				: getString(R.string.error_invite_tip));
		tipPop.registerDismissClick(R.id.layout_bg);
		tipPop.registerDismissClick(R.id.btn_right);
	}

	/**
	 * Builds a greeting from the doctor's hospital, department and nickname, adds the mode's tip
	 * string, and passes it to SendSMS with spaces removed from the number.
	 */
	private void handleNotRegister(String phone) {
		String phoneNum = phone.replace(" ", "");
		if (isFromRecommend) {
			SendSMS(phoneNum,  "你好！我是"+doctor.getHospitalName()+doctor.getDepartmentName()+doctor.getUserInfo().getNickName()+getString(R.string.sms_tip));
		} else {
			SendSMS(phoneNum,  "你好！我是"+doctor.getHospitalName()+doctor.getDepartmentName()+doctor.getUserInfo().getNickName()+getString(R.string.sms_invite_tip));
		}
	}

	/**
	 * Opens a referral dialog with an optional message. On confirm it sends the referral for the
	 * fragment's patient to this contact's number. The dialog is dismissed and the keyboard hidden
	 * right after the request is sent, so the reply is shown in a new dialog.
	 */
	private void addRecommendation(final Doctor doctor,
			final Contacts contact) {		
		final String phone = contact.getNumber();
		final CommonPopUpWindow addRecommendationPopUpWindow = new CommonPopUpWindow(
				getActivity(), R.layout.dialog_recommendation);
		final EditText edt_content = (EditText) addRecommendationPopUpWindow
				.getPoPView().findViewById(R.id.edt_content);
		addRecommendationPopUpWindow.registerClick(R.id.btn_right,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// An empty note is sent as "" rather than null.
						String content = "";
						if (edt_content.getText() != null
								&& !edt_content.getText().equals("")) {
							content = edt_content.getText().toString();
						}
						RecommendationManager.getInstance()
								.addRecommendationbyDoctor(getActivity(),
										doctor.getDoctorId(),
										patient.getPatientId(),
										phone.replace(" ", ""), content,
										new DataHandler() {
											@Override
											public void onData(int status,
													String description,
													Object responses) {
												if (status == 1) {
													CommonPopUpWindow successDialog = new CommonPopUpWindow(
															getActivity(),
															R.layout.dialog_send_success);
													successDialog
															.registerDismissClick(R.id.txt_yes);
													successDialog
															.registerDismissClick(R.id.layout_bg);
													// The contact object itself is updated, so the row
													// shows status 1 without looking up its position.
													contact.setStatus(1);
													adapter.notifyDataSetChanged();
												}else if (status == 318) {
													CommonPopUpWindow hasRecommendDialog = new CommonPopUpWindow(
															getActivity(),
															R.layout.dialog_send_success);
												((TextView)hasRecommendDialog.getPoPView().findViewById(R.id.txt_content)).setText("已经转诊过了");
													hasRecommendDialog.registerDismissClick(R.id.txt_yes);
													hasRecommendDialog
															.registerDismissClick(R.id.layout_bg);
											} else {
													HttpResponseManager
															.getInstance()
															.handleError(
																	getActivity(),
																	261, status);
												}
											}
										});
						addRecommendationPopUpWindow.dismiss();
						KeyBoardUtil.hide(getActivity());
					}
				});
		// Tapping the background and the left button both cancel in the same way as confirm does,
		// but without sending.
		addRecommendationPopUpWindow.registerClick(R.id.layout_bg,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						addRecommendationPopUpWindow.dismiss();
						KeyBoardUtil.hide(getActivity());
					}
				});
		addRecommendationPopUpWindow.registerClick(R.id.btn_left,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						addRecommendationPopUpWindow.dismiss();
						KeyBoardUtil.hide(getActivity());
					}
				});
	}

	/**
	 * Opens the messaging app with the number and body filled in; the user still has to send the
	 * message, so nothing confirms delivery here.
	 */
	public void SendSMS(String number, String aContent) {
		Intent iIntent = new Intent(Intent.ACTION_SENDTO,
				Uri.parse("smsto:" + number));
		iIntent.putExtra("sms_body", aContent);
		startActivity(iIntent);
	}

	/**
	 * On status 1 it opens the invited dialog and leaves the screen; status 316 reuses the success
	 * layout with the already-recommended text.
	 */
	DataHandler smsInvitePatientDataHandler = new DataHandler() {

		@Override
		public void onData(int status, String description, Object data) {
			if (status == 1) {
				final CommonPopUpWindow addPatientTip = new CommonPopUpWindow(
						getActivity(), R.layout.dialog_has_invite);
				addPatientTip.registerDismissClick(R.id.layout_bg);
				addPatientTip.registerDismissClick(R.id.txt_i_known);
				performBack();
			} else if (status == 316) {
				final CommonPopUpWindow hasRecommendDialog = new CommonPopUpWindow(
						getActivity(), R.layout.dialog_send_success);
				((TextView) hasRecommendDialog.getPoPView().findViewById(
						R.id.txt_content)).setText(R.string.has_recommended_patient);
				hasRecommendDialog.registerDismissClick(R.id.txt_yes);
				hasRecommendDialog.registerDismissClick(R.id.layout_bg);
			} else {
				HttpResponseManager.getInstance().handleError(getActivity(),
						238, status);
			}
		}
	};

	@Override
	public void onDestroy() {
		// The overlay lives in the window, not in the fragment's views, so it has to be removed
		// here or the window would keep it after the fragment is gone.
		if (overlay != null) {
			windowManager.removeView(overlay);
		}
		super.onDestroy();
	}
	
	/**
	 * Callback from the adapter for a row tap; id is the row position in contacts.
	 */
	public interface HandleContacts {
		void handle(int id);
	}
}
