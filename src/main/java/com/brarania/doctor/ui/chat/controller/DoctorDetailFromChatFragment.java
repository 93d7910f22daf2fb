/*
 * Shows a doctor's profile opened from a chat screen, first from the Doctor passed in the "doctor"
 * argument and then from a doctor-info request. onCreate reads the argument and starts the request
 * for the signed-in user's doctor id. onCreateView inflates the layout and calls init, which fills
 * the header image, name, titles, department, hospital, patient count, area, tags and experience.
 * When the reply holds a result it replaces doctor and calls init again on the same view. init
 * reads both view and doctor, so both must be set before it runs.
 */
package com.brarania.doctor.ui.chat.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.LocationManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Tag;
import com.brarania.common.ui.common.TagListView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DoctorDetailFromChatFragment extends AbsBaseFragment {

	/**
	 * Holds the argument value until the request replies, then the fetched Doctor; init
	 * dereferences it with no null check.
	 */
	private Doctor doctor;
	private View view;

	private TagListView tagListView;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = this.getArguments();
		if (args != null) {
			if (args.containsKey("doctor")) {
				doctor = (Doctor) args.getSerializable("doctor");
			}
		}

		// The signed-in user is cast to Doctor, so this screen needs a doctor account; the reply
		// goes to doctorDataHandler.
		DoctorManager.getInstance().getDoctorInfo(
				getActivity(),
				((Doctor) AppContext.getAppContext().getCurrentUser())
						.getDoctorId(), "-1", doctorDataHandler);

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_doctor_detail_from_chat,
				container, false);
		init();

		return view;
	}

	void init() {

		ImageView backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				performBack();
			}
		});
		
		ImageView header = (ImageView) view.findViewById(R.id.imgView_header);
		// The header shows the original-size picture id through the app-wide display options.
		imageLoader.displayImage(doctor.getProfilePicOriginalId(), header,
				AppContext.getAppContext().getDisplayImgOptions());
		
		header.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				// Passes the user info's thumbnail id under "objectId" to the "gotoPhotoDisplay"
				// action.
				bundle.putString("objectId", doctor.getUserInfo().getProfilePictureThumbnailId());
				performGoAction("gotoPhotoDisplay", bundle);
			}
		});

		// 名字
		TextView txtName = (TextView) view.findViewById(R.id.txt_name);
		txtName.setText(doctor.getUserInfo().getNickName());

		TextView jobTitleTxt = (TextView) view.findViewById(R.id.job_title);
		jobTitleTxt.setText(doctor.getJobTitle());
		// 职位
		TextView teachingTitleTxt = (TextView) view
				.findViewById(R.id.txt_teaching_title);
		teachingTitleTxt.setText(doctor.getTeachingTitle());

		// 部门，医院
		TextView departmentTxt = (TextView) view
				.findViewById(R.id.txt_department);
		TextView hospitalTxt = (TextView) view.findViewById(R.id.txt_hospital_name);
		TextView patientNumberTxt = (TextView) view.findViewById(R.id.txt_patient_number);
		departmentTxt.setText(doctor.getDepartmentName());
		hospitalTxt.setText(doctor.getHospitalName());
		// Joins two string resources around the count; a total of 12 gives part one, then "12",
		// then part two.
		patientNumberTxt.setText(getString(R.string.show_contact_number_part_one)+doctor.getTotalPatient()+getString(R.string.show_contact_number_part_two_patient));
		// 地区
		TextView txtArea = (TextView) view.findViewById(R.id.txt_area);
		// Turns the user info's location code into a display name through a new LocationManager.
		txtArea.setText(new LocationManager().getLocationName(doctor
				.getUserInfo().getLocationCode()));
		// 标签
		tagListView = (TagListView) view.findViewById(R.id.tagListView_tags);
		// Styles every tag with white text and the selected-tag background before the list reaches
		// the TagListView; a null list skips the loop, but setTags is still called with null.
		if (doctor.getTags() != null)
			for (int i = 0; i < doctor.getTags().size(); i++) {
				doctor.getTags().get(i)
						.setColor(getResources().getColor(R.color.white));
				doctor.getTags().get(i)
						.setDrawable(R.drawable.patient_bg_tag_sel);
			}
		tagListView.setTags(doctor.getTags());

		// 经验
		TextView txtCareer = (TextView) view.findViewById(R.id.txt_career);
		txtCareer.setText(doctor.getExperiense());

	}

	/**
	 * A non-null result replaces doctor and reruns init, which finds the same views again and sets
	 * fresh listeners; a null result goes to the shared error handler with 323 and the reply code.
	 */
	DataHandler doctorDataHandler = new DataHandler() {
		@Override
		public void onData(int code, String error, Object result) {
			// The reply can arrive after the fragment is detached (back pressed before it came).
			if (getActivity() == null) {
				return;
			}

			if (result != null) {
				doctor = (Doctor) result;
				init();
			} else {
				HttpResponseManager.getInstance().handleError(getActivity(),
						323, code);
			}

		}
	};

}
