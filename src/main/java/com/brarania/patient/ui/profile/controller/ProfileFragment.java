/*
 * Shows the signed-in patient's profile (avatar, nickname, gender, age and location) and sends
 * taps on its rows to other screens through performGoAction. init fills the views once from the
 * context's current user. feathData then asks PatientManager for fresh data, both when the view is
 * created and on every resume. The reply arrives in patientInfoDataHandler, which replaces the
 * patient field, copies it back into the context user and repaints through setValues. setValues
 * writes into the views that init looks up, so init must run before any reply is handled.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.LocalImageLoader;
import com.brarania.common.business.LocationManager;
import com.brarania.common.business.PatientManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.ui.common.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ProfileFragment extends AbsBaseFragment {

	private TextView nameTxt, genderTxt, ageTxt, locationTxt, txtViewVip;
	private TextView setUpTxt, aboutUsTxt, suggestTxt;
	private ImageView header;
	/**
	 * Starts as the context's current user and is replaced by each successful fetch; the click
	 * listener reads it to build the edit and preview bundles.
	 */
	Patient patient;
	private View view;
	private RelativeLayout headRel;
	/**
	 * Used only for the first avatar load in init; later repaints in setValues go through
	 * LocalImageLoader instead.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_profile_patient, container, false);
		init();
		// The fetch starts only after init, so the views exist when the reply arrives; onResume
		// fetches again, so a first display normally sends two requests.
		feathData();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refetches each time the fragment resumes, so profile changes made on other screens show
		// up here.
		feathData();
	}

	void init() {
		// The cast assumes the current user is a Patient; any other user type throws
		// ClassCastException here.
		patient = (Patient) AppContext.getAppContext().getCurrentUser();
		header = (ImageView) view.findViewById(R.id.imgView_header);
		header.setOnClickListener(listener);
		// The avatar URL is built from the thumbnail id, not the original picture id.
		String url = AppCommonService.getInstance().getObjectDownloadUrl(patient.getUserInfo().getProfilePictureThumbnailId());
		ImageLoaderUtil.getInstance().loadImage(imageLoader, url, header, AppContext.getAppContext().getDisplayImgOptions());

		nameTxt = (TextView) view.findViewById(R.id.txt_name);
		nameTxt.setText(patient.getUserInfo().getNickName());

		genderTxt = (TextView) view.findViewById(R.id.txt_gender);
		// Gender is compared as text, so only a value whose string form is "1" selects the man
		// string, and every other value selects female.
		genderTxt.setText(String.valueOf(patient.getUserInfo().getGender()).equals("1") ? R.string.man : R.string.female);

		RelativeLayout relLayoutHead = (RelativeLayout) view.findViewById(R.id.relLayout_head);
		relLayoutHead.setOnClickListener(listener);

		txtViewVip = (TextView) view.findViewById(R.id.txtview_vip);

		txtViewVip.setOnClickListener(listener);

		ageTxt = (TextView) view.findViewById(R.id.txt_age);
		// The age number is shown with a fixed suffix character appended.
		ageTxt.setText(patient.getUserInfo().getAge() + "岁");

		locationTxt = (TextView) view.findViewById(R.id.txt_location);
		locationTxt.setText(new LocationManager().getLocationName(patient.getUserInfo().getLocationCode()));

		setUpTxt = (TextView) view.findViewById(R.id.txt_setup);
		aboutUsTxt = (TextView) view.findViewById(R.id.txt_about_us);
		suggestTxt = (TextView) view.findViewById(R.id.txt_suggest);

		TextView txt_recommendation = (TextView) view.findViewById(R.id.txt_recommendation);
		txt_recommendation.setOnClickListener(listener);

		setUpTxt.setOnClickListener(listener);
		aboutUsTxt.setOnClickListener(listener);
		suggestTxt.setOnClickListener(listener);
	}

	/**
	 * One shared listener dispatches on the clicked view's id; ids without a case fall to default
	 * and do nothing.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.relLayout_head:
				Bundle bundle = new Bundle();
				if (patient != null) {
					// The edit screen receives the whole serializable patient under the key
					// "patient".
					bundle.putSerializable("patient", patient);
				} else {
					bundle.putSerializable("patient", (Doctor) AppContext.getAppContext().getCurrentUser());
				}

				performGoAction("gotoEditProfile", bundle);
				break;
			case R.id.txt_setup:
				performGoAction("gotoSettings", null);
				break;
			case R.id.txt_about_us:
				performGoAction("gotoAboutUs", null);
				break;
			case R.id.txt_suggest:
				performGoAction("gotoFeedBack", null);
				break;

			case R.id.imgView_header:
				Bundle bund = new Bundle();

				if (patient != null && !(patient.getProfilePicOriginalId().equals("")))

				{
					bund.putString("PROFILE_PIC_ID", patient.getUserInfo().getProfilePictureThumbnailId());
				} else {
					bund.putString("PROFILE_PIC_ID", ((Patient) AppContext.getAppContext().getCurrentUser()).getUserInfo().getProfilePictureThumbnailId());
				}
				// The preview screen always gets isPatient set to true, together with a thumbnail
				// id under PROFILE_PIC_ID.
				bund.putBoolean("isPatient", true);
				performGoAction("gotoPreview", bund);

				break;

			case R.id.txtview_vip:
				performGoAction("gotoVipService", null);
				break;

			case R.id.txt_recommendation:
				Bundle recommendationBundle = new Bundle();
				// The doctor list is opened with FROM_PROFILE_TO_RECOM set to true.
				recommendationBundle.putBoolean("FROM_PROFILE_TO_RECOM", true);
				performGoAction("gotoDoctorList", recommendationBundle);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Repaints the same fields that init sets, reading from the refreshed patient; it relies on
	 * init having already found every view.
	 */
	void setValues() {
		nameTxt.setText(patient.getUserInfo().getNickName());
		genderTxt.setText(String.valueOf(patient.getUserInfo().getGender()).equals("1") ? R.string.man : R.string.female);
		ageTxt.setText(patient.getUserInfo().getAge() + "岁");
		locationTxt.setText(new LocationManager().getLocationName(patient.getUserInfo().getLocationCode()));
		LocalImageLoader.getInstance().displayImage(AppContext.getAppContext().getDownloadUrl(patient.getUserInfo().getProfilePictureThumbnailId()), header,
				AppContext.getAppContext().getDisplayImgOptions());
	}

	DataHandler patientInfoDataHandler = new DataHandler<Patient>() {

		@Override
		public void onData(int code, String reason, Patient obj) {
			// Only code 1 is treated as success and updates the screen.
			if (code == 1) {
				patient = obj;
				// Copying into the context user keeps getCurrentUser in step with the fetched
				// data, which init and feathData read later.
				PatientManager.getInstance().copy2ContextUser(patient);
				setValues();
			} else {
				// Any other code goes to the shared error handler, together with the fixed value
				// 222.
				HttpResponseManager.getInstance().handleError(getActivity(), 222, code);
			}
		}
	};

	private void feathData() {
		// The id comes from the context user rather than from the patient field; the reply is
		// handled later, in patientInfoDataHandler.
		PatientManager.getInstance().getPatientInfo(getActivity(), ((Patient) AppContext.getAppContext().getCurrentUser()).getPatientId(), patientInfoDataHandler);

	}
}
