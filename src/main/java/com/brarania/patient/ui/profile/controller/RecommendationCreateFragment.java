/*
 * Lets the current patient recommend a doctor, passed in the arguments under "doctor", to a friend
 * identified by phone number. Pressing invite first validates the number with checkPhone, then
 * asks LoginManager whether it is registered, and checkRegisterDataHandler branches on the reply
 * code. Code 20 opens the confirm popup from recommendPatient, and code 21 offers an SMS
 * invitation through the send-SMS screen. Both paths end in addRecommendationbyPatient, and
 * recommendPatientDataHandler turns its reply into a popup or a toast. Spaces are stripped from
 * the phone text everywhere it is read, because the field's text may contain them.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.brarania.common.model.Patient;
import com.brarania.common.ui.common.PhoneTextWatcher;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.common.util.RegexUtil;

import org.jivesoftware.smack.util.StringUtils;

/**
 * @ClassName: RecommendationCreateFragment
 * @Description:推荐医生给好友
 */
public class RecommendationCreateFragment extends AbsBaseFragment {
	private Doctor doctor; // 被推荐的医生
	/**
	 * Set once in onCreate; its patient id and nickname go into the recommendation request and
	 * into the SMS text.
	 */
	private Patient currentUserPatient;
	View view;
	EditText phoneEdt;
	RelativeLayout addressRel;
	Button inviteBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// A missing bundle or key leaves doctor null, and init then fails when it reads the
		// doctor's nickname, so the argument is required.
		if (bundle != null) {
			if (bundle.containsKey("doctor")) {
				doctor = (Doctor) bundle.getSerializable("doctor");
			}
		}
		currentUserPatient = (Patient) AppContext.getAppContext().getCurrentUser();

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_create_recommendation_patient, container, false);
		init();
		return view;
	}

	/**
	 * The clear-text icon next to the phone field; it is shown or hidden depending on focus and
	 * content.
	 */
	ImageView iconEditDelete;
	void init() {
		iconEditDelete = (ImageView) view.findViewById(R.id.icon_edit_delete);
		TextView txtTip = (TextView) view.findViewById(R.id.txt_tip);
		txtTip.setText("想把" + doctor.getUserInfo().getNickName() + "医生推荐给谁呢");
		phoneEdt = (EditText) view.findViewById(R.id.edt_phone);
		addressRel = (RelativeLayout) view.findViewById(R.id.relLayout_address_list);
		ImageView cancel = (ImageView) view.findViewById(R.id.imgView_title_back);
		cancel.setOnClickListener(listener);
		inviteBtn = (Button) view.findViewById(R.id.btn_invite);
		phoneEdt.addTextChangedListener(new PhoneTextWatcher(phoneEdt, iconEditDelete));
		phoneEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The icon shows only while the field has focus and holds text; losing focus
				// always hides it.
				if (hasFocus&& !phoneEdt.getText().toString().equals("")) {
					iconEditDelete.setVisibility(View.VISIBLE);
				} else {
					iconEditDelete.setVisibility(View.GONE);
				}
			}
		});
		inviteBtn.setOnClickListener(listener);
		addressRel.setOnClickListener(listener);
		iconEditDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the text also hides the icon right away, because the icon does not wait
				// for a focus change.
				phoneEdt.setText("");
				iconEditDelete.setVisibility(View.GONE);
			}
		});
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The keyboard is hidden before the switch runs, even for ids the switch does not
			// handle.
			KeyBoardUtil.hide(getActivity());
			switch (v.getId()) {

			case R.id.btn_invite:
				// The network check starts only after local validation passes, and its result
				// arrives asynchronously in checkRegisterDataHandler.
				if (checkPhone()) {
					// 传手机号,检测是否注册
					LoginManager.getInstance().checkRegistered(
							getActivity(),
							phoneEdt.getText().toString()
									.replace(" ", ""),
							checkRegisterDataHandler, 2);
				}
				break;
			case R.id.relLayout_address_list:
				Bundle bundle = new Bundle();
				bundle.putBoolean("RECOMMEND", true);
				bundle.putSerializable("doctor", doctor);
				performGoAction("gotoContactsRecommend", bundle);
				// Using return here has the same effect as break, because nothing follows the
				// switch.
				return;
			case R.id.imgView_title_back:
				performBack();
			default:
				break;
			}
		}
	};

	/**
	 * @Title: checkPhone
	 * @Description: 检测手机号
	 * @return
	 */
	boolean checkPhone() {
		// Spaces are removed before both checks, so for example "138 0013 8000" is tested as
		// "13800138000". An empty number and a number that fails RegexUtil each show their own
		// toast. The method returns true only when both checks pass.
		boolean result = false;
		String phone_number = phoneEdt.getText().toString().replace(" ", "");
		if (StringUtils.isEmpty(phone_number)) {
			Toast.makeText(getActivity(),
					getString(R.string.phone_cannot_null), Toast.LENGTH_SHORT)
					.show();
		} else if (RegexUtil.checkPhoneNum(phone_number) == false) {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.is_not_phone_number),
					Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * @Title: recommendPatient
	 * @Description: 添加推荐 弹出框
	 */
	void recommendPatient() {
		// The left button only dismisses the popup. The right button sends the recommendation with
		// an optional note and dismisses at once, without waiting for the reply.
		final CommonPopUpWindow recommendTip = new CommonPopUpWindow(getActivity(),
				R.layout.dialog_recommendation_patient);
		View tipView = recommendTip.getPoPView();
		final EditText edt_content = (EditText) tipView
				.findViewById(R.id.edt_content);
		TextView txt_title = (TextView) tipView.findViewById(R.id.txt_title);
		txt_title.setText("确定向" + doctor.getUserInfo().getNickName()
				+ "医生推荐你的好友吗?");

		recommendTip.registerDismissClick(R.id.btn_left);
		recommendTip.registerClick(R.id.btn_right, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The note defaults to an empty string, so the request is always sent with
				// non-null content.
				String content = "";
				if ((edt_content.getText() != null)
						&& (!edt_content.getText().equals("")))
					content = edt_content.getText().toString();
				// The phone number is read from the field again at the moment of the click, not
				// taken from the earlier check.
				RecommendationManager.getInstance().addRecommendationbyPatient(
						getActivity(), currentUserPatient.getPatientId(),
						doctor.getDoctorId(),
						phoneEdt.getText().toString()
								.replace(" ", ""),
						content, recommendPatientDataHandler);

				recommendTip.dismiss();
			}
		});
	}

	/**
	 * Shared by the confirm popup and the SMS path. Code 1 shows a success popup, 318 shows a
	 * separate popup and 319 shows a toast; any other code shows nothing.
	 */
	DataHandler recommendPatientDataHandler = new DataHandler() {
		@Override
		public void onData(int code, String reason, Object obj) {
			if (code == 1) {
				final CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(getActivity(),
						R.layout.dialog_common_tip_patient);
				View popView = tipPopWindow.getPoPView();

				TextView textViewTitle = (TextView) popView
						.findViewById(R.id.txt_title);
				textViewTitle.setVisibility(View.VISIBLE);
				textViewTitle.setText("推荐成功！");
				TextView textView = (TextView) popView
						.findViewById(R.id.txt_content);
				textView.setText(doctor.getUserInfo().getNickName()
						+ "医生将会收到你的推荐。如果医生接受推荐，你的好友会自动变为医生的患者。");
				textView.setTextColor(getResources().getColor(
						R.color.txt_patient));
				textView.setGravity(Gravity.LEFT);

				// Only the right button is wired on this tip, and it just closes the popup.
				tipPopWindow.registerClick(R.id.btn_right,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								tipPopWindow.dismiss();
							}
						});
			} else if (code == 318) {
				// 该患者已被推荐
				final CommonPopUpWindow hasRecommendDialog = new CommonPopUpWindow(
						getActivity(), R.layout.dialog_send_success);
				View contentView = hasRecommendDialog.getPoPView();

				TextView popText = (TextView) contentView
						.findViewById(R.id.txt_content);
				popText.setText(R.string.has_recommended_patient);
				// The popup can be closed either with the yes button or by tapping the background.
				hasRecommendDialog.registerDismissClick(R.id.txt_yes);
				hasRecommendDialog.registerDismissClick(R.id.layout_bg);

			} else if (code == 319) {
				Toast.makeText(getActivity(), R.string.noRelation,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	DataHandler checkRegisterDataHandler = new DataHandler() {
		@Override
		public void onData(int code, String reason, Object obj) {
			// Code 20 leads to the confirm popup, and the recommendation is sent from there.
			if (code == 20) {
				recommendPatient();
			} else if (code == 21) {
				final CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(getActivity(),
						R.layout.dialog_common_patient);
				View popView = tipPopWindow.getPoPView();
				tipPopWindow.registerDismissClick(R.id.layout_bg);
				tipPopWindow.registerDismissClick(R.id.btn_right);

				Button btn_left = (Button) popView.findViewById(R.id.btn_left);
				btn_left.setText(getString(R.string.ok));

				Button btn_right = (Button) popView.findViewById(R.id.btn_right);
				btn_right.setText(getString(R.string.smsInvite));

				TextView txtTitle = (TextView) popView
						.findViewById(R.id.txt_title);
				txtTitle.setText("您的好友还未使用询医。当ta下载安装了询医后，"
						+ doctor.getUserInfo().getNickName()
						+ "医生将会收到你的推荐。如医生选择接受推荐，你的好友会自动变为医生的患者。");

				tipPopWindow.registerClick(R.id.btn_left,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								phoneEdt.setText("");
								tipPopWindow.dismiss();
							}
						});
				tipPopWindow.registerClick(R.id.btn_right,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The number is captured as a final local, so the result callback
								// uses the number that was sent and not whatever the field holds
								// later.
								final String phoneNum = phoneEdt
										.getText()
										.toString()
										.replace(" ", "");
								// The message is built from the patient's and the doctor's
								// nicknames; the same text is later stored as the recommendation
								// content.
								final String content = "你好！我是"
										+ currentUserPatient
												.getUserInfo()
												.getNickName()
										+ "，最近我在用“询医”APP跟我的医生沟通。我想推荐我的医生"
										+ doctor.getUserInfo()
												.getNickName()
										+ "给你，你只需下载“询医”并使用你的手机注册就可以与"
										+ doctor.getUserInfo()
												.getNickName()
										+ "医生交流了。下载地址";
								Bundle sendSmsBundle = new Bundle();
								sendSmsBundle.putString("PHONE",
										phoneNum);
								sendSmsBundle.putString("CONTENT", content);

								performGoAction(
										"gotoSendSms",
										sendSmsBundle,
										new ReturnResult() {
											@Override
											public void onResult(int code, Bundle resultdata) {
												// The recommendation is added only when the SMS
												// screen reports SUCCESS as true; Bundle.getBoolean
												// returns false when the key is absent.
												Boolean success = resultdata.getBoolean("SUCCESS");
												if (success) {
													RecommendationManager.getInstance()
															.addRecommendationbyPatient(
																	getActivity(),
																	currentUserPatient
																			.getPatientId(),
																	doctor.getDoctorId(),
																	phoneNum,
																	content,
																	recommendPatientDataHandler);
												}
											}
										});
								// The popup closes as soon as the SMS screen is launched, before
								// its result comes back.
								tipPopWindow.dismiss();
							}
						});

			} else if (code == 320) {
				// Code 320 shows only a toast and leaves the entered number in place.
				Toast.makeText(getActivity(), R.string.type_error,
						Toast.LENGTH_SHORT).show();
			}else if(code == 159){
				// Code 159 shows a tip with the isdoctor string, which closes only through its
				// right button.
				final CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(getActivity(),
				R.layout.dialog_common_tip);
				View popView = tipPopWindow.getPoPView();
				TextView txtContent = (TextView) popView
						.findViewById(R.id.txt_content);
				txtContent.setText(R.string.isdoctor);
				txtContent.setGravity(Gravity.LEFT);
				txtContent.setTextColor(getResources().getColor(R.color.txt_patient));
				tipPopWindow.registerClick(R.id.btn_right,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								tipPopWindow.dismiss();
							}
						});
			}
			else {
				// Every other code goes to the shared error handler, together with the fixed value
				// 301.
				HttpResponseManager.getInstance().handleError(
						getActivity(), 301,
						code);
			}
		}
	};

}
