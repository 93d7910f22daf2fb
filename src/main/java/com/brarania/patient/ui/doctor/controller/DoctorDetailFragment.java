/*
 * Shows one doctor's profile to the current patient and drives the actions offered from it: chat,
 * phone call, rating and ending the relationship. onCreate takes the doctor passed in the
 * arguments, and onCreateView fills the header from it straight away while it requests the full
 * details asynchronously. doctorDataHandler stores the reply in doctor and checkReleaseCode, then
 * init fills the rating, product, review and tag views, so init depends on both the inflated view
 * and a loaded doctor. Clicks go through listener; when checkReleaseCode is 119, the call, more
 * and send actions show the released-relationship popup instead. A successful call sets
 * isCallPhone, and the next onResume uses it to refresh the remaining call minutes.
 */
package com.brarania.patient.ui.doctor.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.LocationManager;
import com.brarania.common.business.PatientManager;
import com.brarania.common.business.chat.ChatManager;
import com.brarania.common.model.ChatSession;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.model.RemainDuration;
import com.brarania.common.model.Tag;
import com.brarania.common.model.ToDoctorRattring;
import com.brarania.common.model.UserInfo;
import com.brarania.common.ui.common.ImageLoaderUtil;
import com.brarania.common.ui.common.TagListView;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.HttpRequestUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 医生详情
 */
public class DoctorDetailFragment extends AbsBaseFragment {

	/**
	 * Full details from the server. Stays null until doctorDataHandler gets code 1, which is why
	 * zoomImage and callPhone test it first.
	 */
	private Doctor doctor;
	/**
	 * Doctor passed in the arguments. The header, chat, rating and popups read it, so they work
	 * before the detail request returns.
	 */
	private Doctor passDoctor;
	private Patient currentUserPatient;
	private TextView patientNumberTxt;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private TextView txtview_phonenum;
	private TagListView tagListView;

	private View view;
	/**
	 * Code of the last detail response. It stays 0 until that response arrives, so until then the
	 * call, more and send clicks take their normal branch.
	 */
	private int checkReleaseCode;

	/**
	 * Set only after a call intent starts; onResume reads it and clears it.
	 */
	private boolean isCallPhone = false;

	private RelativeLayout realtive_callphone;
	private RelativeLayout relative_phone;
	private RelativeLayout relative_major;
	private RelativeLayout relativelayoutReview;
	private TextView txt_call_phone;
	private ImageView backImg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Only the "doctor" key is read. onCreateView uses passDoctor without a null check, so
			// this argument is a precondition.
			if (bundle.containsKey("doctor")) {
				passDoctor = (Doctor) bundle.getSerializable("doctor");
			}
		}
		// The current user is cast to Patient; its patient id keys the detail, call and rating
		// requests.
		currentUserPatient = (Patient) AppContext.getAppContext().getCurrentUser();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_doctor_detail, container, false);
		tagListView = (TagListView) view.findViewById(R.id.tagListView_tags);
		TextView callPhoneTxt = (TextView) view.findViewById(R.id.txt_call_phone);
		TextView moreTxt = (TextView) view.findViewById(R.id.txt_more);
		backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
		TextView sendMessageTxt = (TextView) view.findViewById(R.id.txt_send_message);
		txt_call_phone = (TextView) view.findViewById(R.id.txtview_phone_num);
		txtview_phonenum = (TextView) view.findViewById(R.id.txtview_phonenum);
		relative_major = (RelativeLayout) view.findViewById(R.id.relative_major);
		relative_phone = (RelativeLayout) view.findViewById(R.id.relative_phone);
		relativelayoutReview = (RelativeLayout) view.findViewById(R.id.relativelayout_review);

		// One listener serves these views and the header; it picks the action by view id.
		moreTxt.setOnClickListener(listener);
		callPhoneTxt.setOnClickListener(listener);
		sendMessageTxt.setOnClickListener(listener);

		ImageView header = (ImageView) view.findViewById(R.id.imgView_header);
		// The header picture comes from the passed doctor's thumbnail id, resolved to a download
		// URL before it is loaded.
		String url = AppCommonService.getInstance().getObjectDownloadUrl(passDoctor.getUserInfo().getProfilePictureThumbnailId());
		ImageLoaderUtil.getInstance().loadImage(imageLoader, url, header, AppContext.getAppContext().getDisplayImgOptions());
		header.setOnClickListener(listener);
		TextView txtName = (TextView) view.findViewById(R.id.txt_name);
		txtName.setText(passDoctor.getUserInfo().getNickName());
		TextView jobTitleTxt = (TextView) view.findViewById(R.id.job_title);
		jobTitleTxt.setText(this.passDoctor.getJobTitle());
		TextView teachingTitleTxt = (TextView) view.findViewById(R.id.txt_teaching_title);
		teachingTitleTxt.setText(this.passDoctor.getTeachingTitle());
		TextView departmentTxt = (TextView) view.findViewById(R.id.txt_department);
		TextView hospitalTxt = (TextView) view.findViewById(R.id.txt_hospital_name);
		patientNumberTxt = (TextView) view.findViewById(R.id.txt_patient_number);

		departmentTxt.setText(passDoctor.getDepartmentName());
		hospitalTxt.setText(passDoctor.getHospitalName());

		view.findViewById(R.id.pingfen).setOnClickListener(giveamarkOnclick);

		// Product and review rows are first hidden according to the passed doctor; init decides
		// again from the fresh details.
		if (passDoctor.getProduct_info() == null) {
			relative_major.setVisibility(View.GONE);
			relative_phone.setVisibility(View.GONE);
		}
		if (passDoctor.getFirstRatting() == null) {
			relativelayoutReview.setVisibility(View.GONE);
		}
		// The result arrives later in doctorDataHandler. The fields above are already filled from
		// passDoctor, so the screen is not blank while it waits.
		PatientManager.getInstance().getDoctorDetailAsync(getActivity(), currentUserPatient.getPatientId(), passDoctor.getDoctorId(), doctorDataHandler);

		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performBack();
			}
		});
		return view;
	}

	/**
	 * 接收医生详情
	 */
	DataHandler doctorDataHandler = new DataHandler<Doctor>() {

		@Override
		public void onData(int code, String reason, Doctor obj) {
			// Kept for every code, not only success, so that later clicks can test for 119.
			checkReleaseCode = code;
			if (code == 1) {
				doctor = obj;
				// Tags are set here before init; init then restyles the same tags and sets them
				// again.
				tagListView.setTags(doctor.getTags());
				init();
			} else if (code == 119) {
				// For 119, the local relation between this patient and doctor is updated with
				// status value 5, and init is not run.
				PatientManager.getInstance().updateDoctorRelation(currentUserPatient.getUserInfo().getUserId(), passDoctor.getUserInfo().getUserId(), 5);
			} else {
				// Any other code goes to the shared error handler with the value 323.
				HttpResponseManager.getInstance().handleError(getActivity(), 323, code);
			}
		}

	};
	/**
	 * 界面点击事件
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.imgView_header:
				zoomImage();
				break;
			case R.id.txt_send_message:
				sendMesage();
				break;
			case R.id.txt_call_phone:
				// With code 119 the popup about the ended relationship replaces the call.
				if (checkReleaseCode == 119) {
					showRelieveRelationShipDialog();
				} else {
					callPhone();
				}
				break;
			case R.id.txt_more:
				if (checkReleaseCode == 119) {
					showRelieveRelationShipDialog();
				} else {
					popupDetailMoreMenu(arg0);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Fills the detail views from doctor. It is called only from doctorDataHandler on code 1, so
	 * doctor is non-null here.
	 */
	void init() {
		RelativeLayout relativelayout_review = (RelativeLayout) view.findViewById(R.id.relativelayout_review);
		realtive_callphone = (RelativeLayout) view.findViewById(R.id.realtive_callphone);
		// This row calls callPhone directly; it does not go through the click switch in listener.
		realtive_callphone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				callPhone();
			}
		});
		relativelayout_review.setOnClickListener(giveamarkOnclick);

		RatingBar ratingBar = (RatingBar) view.findViewById(R.id.small_ratingbar);
		TextView txt_procuct_catergory = (TextView) view.findViewById(R.id.txt_procuct_catergory);
		TextView txtview_name_graid = (TextView) view.findViewById(R.id.txtview_name_graid);
		TextView txtview_deadline = (TextView) view.findViewById(R.id.txtview_deadline);
		TextView txtviewfloat = (TextView) view.findViewById(R.id.txtviewfloat);
		ImageView tubiao = (ImageView) view.findViewById(R.id.tubiao);
		// The composite grade is shown both as text and as the rating bar value.
		txtviewfloat.setText(String.valueOf(doctor.getRattingInfo().getComposite_grade()));
		TextView txtviewpeople = (TextView) view.findViewById(R.id.txtviewpeople);
		txtviewpeople.setText("(" + doctor.getRattingInfo().getNumber() + "条)");
		TextView txtview_phonenum_deadline = (TextView) view.findViewById(R.id.txtview_phonenum_deadline);
		TextView txtview_content = (TextView) view.findViewById(R.id.txtview_content);
		ratingBar.setRating((float) doctor.getRattingInfo().getComposite_grade());
		if (doctor.getProduct_info() != null) {
			relative_major.setVisibility(View.VISIBLE);
			relative_phone.setVisibility(View.VISIBLE);
			// call_duration is in seconds and integer division gives minutes: 150 gives "(2分钟)"
			// and 45 gives "(0分钟)". callPhone treats a label that starts with "(0" as having no
			// minutes left.
			txt_call_phone.setText("(" + doctor.getProduct_info().call_duration / 60 + "分钟)");
			txt_procuct_catergory.setText(doctor.getProduct_info().getProduct_name());
			// Both dates go through formatData, so the server must send them dash-separated.
			txtview_deadline.setText("( 有效期至" + formatData(doctor.getProduct_info().getEnd_time()) + ")");
			txtview_phonenum.setText("电话：" + doctor.getProduct_info().getCall_duration() / 60 + "分钟");
			txtview_phonenum_deadline.setText("(" + formatData(doctor.getProduct_info().getPeriod_end_date()) + "过期 )");
			ImageLoader.getInstance().displayImage(AppContext.getAppContext().getDownloadUrl(doctor.getProduct_info().getProduct_icon_id()), tubiao);
		} else {
			relative_major.setVisibility(View.GONE);
			relative_phone.setVisibility(View.GONE);
		}
		// The review row shows the first rating's user name, score and text, or is hidden when
		// there is none.
		if (doctor.getFirstRatting() == null) {
			relativelayoutReview.setVisibility(View.GONE);
		} else {
			txtview_name_graid.setText(doctor.getFirstRatting().getUser_name() + "( 等级" + doctor.getFirstRatting().getRatting_value() + "分)");
			txtview_content.setText(doctor.getFirstRatting().getText());
			relativelayoutReview.setVisibility(View.VISIBLE);
		}

		// The patient count is placed between two string resources.
		patientNumberTxt.setText(getString(R.string.show_contact_number_part_one) + doctor.getTotalPatient() + getString(R.string.show_contact_number_part_two_patient));
		TextView txtArea = (TextView) view.findViewById(R.id.txt_area);
		txtArea.setText(new LocationManager().getLocationName(doctor.getUserInfo().getLocationCode()));

		// Every tag of the doctor gets white text and a green background before the list is shown.
		// The tag objects themselves are changed.
		tagListView = (TagListView) view.findViewById(R.id.tagListView_tags);
		if(doctor.getTags()!=null){
			for(int i=0;i<doctor.getTags().size();i++){
				doctor.getTags().get(i).setColor(getResources().getColor(R.color.white));
				doctor.getTags().get(i).setDrawable(R.drawable.tag_bg_green);
			}
		}
		tagListView.setTags(doctor.getTags());
		parseToTags();

		TextView txtCareer = (TextView) view.findViewById(R.id.txt_career);
		txtCareer.setText(doctor.getExperiense());

	}

	/**
	 * 点击图片进入浏览
	 */
	private void zoomImage() {
		// Does nothing until the details are loaded.
		if (doctor != null) {
			Bundle displayBundle = new Bundle();
			// The photo display is given the thumbnail id as "objectId", not a URL.
			displayBundle.putString("objectId", doctor.getUserInfo().getProfilePictureThumbnailId());
			performGoAction("gotoPhotoDisplay", displayBundle);
		}

	}

	/**
	 * 发送消息
	 */
	private void sendMesage() {
		// 当该病人已经解除了该医生时，在这里显示提示框
		if (checkReleaseCode == 119) {
			showRelieveRelationShipDialog();
		} else {
			Bundle bundle = new Bundle();
			UserInfo userInfo = passDoctor.getUserInfo();
			// The product icon id is set on the UserInfo taken from passDoctor before that
			// UserInfo is used for the session and the bundle.
			userInfo.productIconId = passDoctor.product_icon_id;
			// The session is looked up or created from the current user's id and the doctor's user
			// info, then passed on with that info to the chat screen.
			ChatSession chatSession = ChatManager.getInstance().getOrCreateChatSession(AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId(), passDoctor.getUserInfo());
			bundle.putSerializable("chat_session", chatSession);
			bundle.putSerializable("user_info", passDoctor.getUserInfo());
			performGoAction("gotoChatting", bundle);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// isCallPhone is set only when a call intent has been started, and it is cleared here.
		// Only the first resume after a call fetches the remaining call duration.
		if (isCallPhone == true) {
			isCallPhone = false;
			// Asks for the remaining call duration of this patient with this doctor.
			PatientManager.getInstance().getRemainDuration(getActivity(), currentUserPatient.getPatientId(), passDoctor.getDoctorId(), new DataHandler<RemainDuration>() {
				@Override
				public void onData(int code, String str, RemainDuration obj) {
					if(code==1){
					// "800" refreshes the remaining-minutes label. Any other rating code opens the
					// rating page of this doctor. Non-1 response codes are ignored.
					if(obj.rating_code.equals("800")){
						// The remaining duration is in seconds and is shown as whole minutes, in
						// the same format init uses.
						txtview_phonenum.setText("电话：" + obj.call_duration / 60 + "分钟");
					}  else {
						giveamarkOnclick.onClick(null);
					}
					}
				}
			});
		}

	}

	/**
	 * 拨打电话。如果不能打开，则做出相应提示，供用户充值
	 */
	private void callPhone() {
		// Calls are possible only after the details have loaded.
		if (doctor == null) {
			return;
		}
		if (!CheckNetUtil.checkNetWork(getActivity())) {
			Toast.makeText(getActivity(), "请检查网络状态再尝试拨打", Toast.LENGTH_SHORT).show();
		} else {
			// A label starting with "(0" (for example 45 seconds shown as "(0分钟)") opens the
			// upgrade popup without any network request.
			if (txt_call_phone.getText().toString().startsWith("(0")) {
				showDialog();
			} else {
				// The call is prepared for this doctor and patient with type 1; the reply code
				// decides what happens next.
				PatientManager.getInstance().getCallPrepare(getActivity(), doctor.getDoctorId(), currentUserPatient.getPatientId(), 1, new DataHandler() {

					@Override
					public void onData(int code, String str, Object obj) {
						switch (code) {
						case 1:
							// The number dialled comes from AppContext, not from the doctor.
							// ACTION_CALL places the call directly, which Android allows only with
							// the call permission.
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + AppContext.getAppContext().getCallNum()));
							startActivity(intent);
							// The flag is set after the call screen starts, so returning to this
							// fragment triggers the refresh in onResume.
							isCallPhone = true;
							break;
						case 702:
							Toast.makeText(getActivity(), "类型错误", Toast.LENGTH_SHORT).show();
							break;
						// Code 701 opens the same upgrade popup as the zero-minute case. Codes not
						// listed here are ignored.
						case 701:
							showDialog();
							break;
						case 700:
							Toast.makeText(getActivity(), "抱歉，" + doctor.getUserInfo().getNickName() + "医生还未开通电话功能。", Toast.LENGTH_SHORT).show();
							break;
						default:
							break;
						}
					}
				});

			}
		}

	}

	/**
	 * 显示注册升级dialog
	 */
	private void showDialog() {
		// Both the background and the left button close the popup.
		final CommonPopUpWindow hasReleaseTip = new CommonPopUpWindow(getActivity(), R.layout.dialog_has_release_tip);
		hasReleaseTip.registerDismissClick(R.id.layout_bg);
		hasReleaseTip.registerDismissClick(R.id.btn_left);

		TextView txtContent = (TextView) hasReleaseTip.getPoPView().findViewById(R.id.txt_tip_content);
		Button btnUpdate = (Button) hasReleaseTip.getPoPView().findViewById(R.id.btn_deletePatient);
		Button btngood = (Button) hasReleaseTip.getPoPView().findViewById(R.id.btn_left);
		txtContent.setGravity(Gravity.CENTER);
		// The message depends on the product level. Level 1 shows longer text aligned left; any
		// level other than 0 to 2 keeps the layout's own text.
		switch (passDoctor.getProduct_level()) {
		case 0:
			txtContent.setText("你可以付费升级来直接与" + passDoctor.getUserInfo().getNickName() + "医生电话咨询");
			break;
		case 1:
			txtContent.setText(getString(R.string.phone_deepupdata));
			txtContent.setGravity(Gravity.LEFT);
			break;
		case 2:
			txtContent.setText(getString(R.string.phone_family));
			break;
		default:
			break;
		}

		btnUpdate.setText(getString(R.string.goupdate));
		btngood.setText(getString(R.string.good));

		// The upgrade button opens the VIP service screen and then closes the popup.
		btnUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				performGoAction("gotoVipServiceFragment", null);
				hasReleaseTip.dismiss();
			}
		});

	}

	/**
	 * 显示已经解除的dialog
	 */
	private void showRelieveRelationShipDialog() {
		// Uses the same layout as showDialog, with a message about the ended relationship and a
		// delete button.
		final CommonPopUpWindow hasReleaseTip = new CommonPopUpWindow(getActivity(), R.layout.dialog_has_release_tip);
		hasReleaseTip.registerDismissClick(R.id.layout_bg);
		hasReleaseTip.registerDismissClick(R.id.btn_left);
		TextView txtContent = (TextView) hasReleaseTip.getPoPView().findViewById(R.id.txt_tip_content);
		Button btnDelete = (Button) hasReleaseTip.getPoPView().findViewById(R.id.btn_deletePatient);
		txtContent.setText(getString(R.string.relieve_relation_part_one) + passDoctor.getUserInfo().getNickName() + "医生" + getString(R.string.relieve_relation_part));
		btnDelete.setText(getString(R.string.del_doctor));
		hasReleaseTip.registerClick(R.id.btn_deletePatient, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Delete updates the local relation with status 4. It then sends what=652 to the
				// new-relation handler if one is set, closes the popup and leaves this screen.
				PatientManager.getInstance().updateDoctorRelation(AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId(), passDoctor.getUserInfo().getUserId(), 4);
				Message msg = new Message();
				msg.what = 652;
				if (null != AppContext.getAppContext().getNewRelationHandle()) {
					AppContext.getAppContext().getNewRelationHandle().sendMessage(msg);
				}
				hasReleaseTip.dismiss();
				performBack();
			}
		});

	}

	/**
	 * 解除关系
	 */
	private void popupDetailMoreMenu(View v) {
		final Patient patient = (Patient) AppContext.getInstance().getCurrentUser();
		final CommonPopUpWindow morePopMenu = new CommonPopUpWindow(getActivity(), R.layout.dialog_doctor_detail_more);
		View mMenuView = morePopMenu.getPoPView();

		morePopMenu.registerDismissClick(R.id.layout_bg);
		morePopMenu.registerDismissClick(R.id.cancel);

		TextView relieveTxt = (TextView) mMenuView.findViewById(R.id.txt_relieve_relationship);
		relieveTxt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The menu closes before the release request. A null patient or doctor is sent as
				// an empty id, and the reply goes to relieveRelationShipDataHandler.
				morePopMenu.dismiss();
				// 点击了解除关系
				PatientManager.getInstance().release(getActivity(), (null == patient ? "" : patient.getPatientId()), (null == doctor ? "" : doctor.getDoctorId()), relieveRelationShipDataHandler);

			}
		});

	}

	/**
	 * 解除关系管控
	 */
	DataHandler relieveRelationShipDataHandler = new DataHandler() {

		@Override
		public void onData(int code, String reason, Object obj) {
			// On success the local relation is set to status 4 only if the details had loaded, and
			// the screen always goes back. A network error shows a message; other codes are
			// ignored.
			if (code == 1) {
				if (doctor != null) {
					PatientManager.getInstance().updateDoctorRelation(AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId(), doctor.getUserInfo().getUserId(), 4);
				}
				performBack();
			} else if (code == HttpRequestUtil.NETWORK_ERROR) {
				Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 给评价的跳转管控
	 */
	View.OnClickListener giveamarkOnclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without a network only a message is shown and nothing opens.
			if (!CheckNetUtil.checkNetWork(getActivity())) {
				Toast.makeText(getActivity(), R.string.network_unreached, Toast.LENGTH_SHORT).show();
			} else {
				Bundle bundle = new Bundle();
				ToDoctorRattring toDoctorRattring = new ToDoctorRattring();
				// A missing or empty product icon id is sent as "0". This handler uses passDoctor, so
				// rating works before the detail request returns.
				toDoctorRattring.doctor_icon = passDoctor.getProduct_icon_id() == null || passDoctor.getProduct_icon_id().isEmpty() ? "0" : passDoctor.getProduct_icon_id();
				toDoctorRattring.doctorid = passDoctor.getDoctorId();
				toDoctorRattring.doctorname = passDoctor.getUserInfo().getNickName();
				toDoctorRattring.product_name = passDoctor.getProduct_name();
				// The patient id comes from the user read in onCreate, not from the doctor.
				toDoctorRattring.patientid = currentUserPatient.getPatientId();

				bundle.putSerializable("toDoctorRattring", toDoctorRattring);
				performGoAction("gotoGiveaMarkFragment", bundle);
			}
		}
	};

	/**
	 * Parses doctor's JSON tags as an array of strings, one Tag per entry with the selected
	 * background and white text; for example ["a","b"] gives two tags. It returns an empty list
	 * when doctor or the JSON is null or empty, or when parsing fails, and logs the failure.
	 */
	private List<Tag> parseToTags() {
		List<Tag> tags = new ArrayList<Tag>();
		try {
			if (doctor != null && doctor.getJsonTags() != null && !doctor.getJsonTags().isEmpty()) {
				JSONArray array = new JSONArray(doctor.getJsonTags());
				for (int i = 0; i < array.length(); i++) {
					Tag tag = new Tag();
					tag.setTagText(array.getString(i));
					tag.setDrawable(R.drawable.patient_bg_tag_sel);
					tag.setColor(getResources().getColor(R.color.white));
					tags.add(tag);
				}
			}
		} catch (JSONException e) {
			logger.error(e.toString(), e);
		}
		return tags;
	}

	/**
	 * Splits on "-" and joins the first three parts with 年, 月 and 日, so "Y-M-D" becomes "Y年M月D日".
	 * With fewer than three parts the indexing throws.
	 */
	private String formatData(String date) {
		String s = "";
		String[] c = date.split("-");
		s = c[0] + "年" + c[1] + "月" + c[2] + "日";
		return "" + s;

	}
}
