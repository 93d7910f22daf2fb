/*
 * Shows the current patient's doctors as an A–Z indexed list and sends a tapped doctor to another
 * screen. onCreate seeds doctorList from the local database, then onCreateView and onResume each
 * ask PatientManager for the list. A success callback, or message 652 on the handler registered
 * with AppContext, calls loadDoctors to refill doctorList and refresh the adapter. Touching a
 * letter on the side index scrolls to the first doctor with that alpha and briefly shows the
 * letter in an overlay. The FROM_PROFILE_TO_RECOM argument changes the title bar and the tap
 * destination.
 */
package com.brarania.patient.ui.doctor.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.PatientManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.ui.common.LetterListView;
import com.brarania.patient.ui.adapter.AtozAdapterPatient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class DoctorListFragment extends AbsBaseFragment {
	private static final String TAG = DoctorListFragment.class.getName();

	public static final int DOCTOR_LOADER_ID = 0x01;

	public static final int PATIENT_LOADER_ID = 0x02;

	// 右侧a~z的列表
	private LetterListView letterListView;

	// 显示logo和人员数量的headView
	View headerView;

	private ListView doctorListView; // 医生 列表
	private AtozAdapterPatient atozAdapter;

	View view;

	// 悬浮的字母
	TextView overlay;
	private OverlayThread overlayThread;
	// 延时隐藏悬浮字母
	private Handler handler;

	ImageLoader imageLoader;
	DisplayImageOptions options;

	TextView contactTxt;

	/**
	 * Handed to the adapter in init; every refresh clears and refills this same object instead of
	 * replacing it, so the list the adapter was given stays the one that holds current data.
	 */
	private List<Doctor> doctorList = new ArrayList<Doctor>();
	/**
	 * Set from the FROM_PROFILE_TO_RECOM argument in onCreate; stays false when the fragment has
	 * no arguments.
	 */
	Boolean is_FROM_PROFILE_TO_RECOM = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		options = AppContext.getInstance().getDisplayImgOptions();

		// Seeds the list from the database for the logged-in user so it has content before the
		// network reply; a null result leaves it empty.
		List<Doctor> savedDoctors = PatientManager.getInstance().getDoctorListfromDB(AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId());
		if (savedDoctors != null) {
			doctorList.clear();
			doctorList.addAll(savedDoctors);
		}
		if (getArguments() != null) {
			is_FROM_PROFILE_TO_RECOM = getArguments().getBoolean(
					"FROM_PROFILE_TO_RECOM", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_doctor_list, container, false);
		headerView = inflater.inflate(R.layout.patient_header, null);

		overlay = (TextView) view.findViewById(R.id.overlay);
		// init reads view, headerView and overlay, so it must run after the three assignments
		// above.
		init();

		if (is_FROM_PROFILE_TO_RECOM) {
			ImageView ic_back = (ImageView) view
					.findViewById(R.id.imgView_title_back);
			ic_back.setVisibility(View.VISIBLE);
			ic_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					performBack();
				}
			});

			TextView txt_tip = (TextView) view.findViewById(R.id.txt_tip);
			txt_tip.setVisibility(View.VISIBLE);

			TextView txtTitle = (TextView) view
					.findViewById(R.id.txt_chat_title_name);
			txtTitle.setText(getString(R.string.choose_doctor));
		}

		PatientManager.getInstance().getDoctorList(getActivity(),
				((Patient) AppContext.getAppContext().getCurrentUser())
						.getPatientId(), doctorsDataHandler);
		return view;
	}

	/**
	 * 医生列表http请求的回调
	 */
	DataHandler<List<Doctor>> doctorsDataHandler = new DataHandler<List<Doctor>>() {
		@Override
		public void onData(int code, String reason, List<Doctor> data) {
			// Only code 1 counts as success; the data argument is not used, and loadDoctors reads
			// the doctors from PatientManager instead. Any other code goes to HttpResponseManager
			// with 321 and the failing code.
			if (code == 1) {
				loadDoctors();
			} else {
				HttpResponseManager.getInstance().handleError(getActivity(),
						321, code);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		PatientManager.getInstance().getDoctorList(getActivity(),
				((Patient) AppContext.getAppContext().getCurrentUser())
						.getPatientId(), doctorsDataHandler);
	}

	void init() {

		handler = new Handler();
		overlayThread = new OverlayThread();
		overlay.setVisibility(View.INVISIBLE);
		contactTxt = (TextView) headerView
				.findViewById(R.id.txt_doctor_number);
		contactTxt.setVisibility(View.GONE);

		doctorListView = (ListView) view.findViewById(R.id.lstView_doctor);
		// The header is added before setAdapter, which older ListView versions require; because of
		// it, list positions run one ahead of doctorList indexes.
		doctorListView.addHeaderView(headerView);

		letterListView = (LetterListView) view.findViewById(R.id.letterLstView);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());

		this.setNewRelationCountHandle();

		atozAdapter = new AtozAdapterPatient(getActivity(), doctorList,
				imageLoader, options);
		doctorListView.setAdapter(atozAdapter);
		doctorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
				// 点击的是headerView
				if (pos < 1) {
					return;
				}
				Bundle bundle = new Bundle();

				if (is_FROM_PROFILE_TO_RECOM) {
					// The header takes position 0, so position 1 maps to doctorList index 0.
					Doctor doctor = doctorList.get(pos - 1);
					bundle.putSerializable("doctor", doctor);
					performGoAction("gotoRecommendPatient", bundle);
				} else {
					Doctor doctor = doctorList.get(pos - 1);
					bundle.putSerializable("doctor", doctor);
					performGoAction("gotoDoctorDetail", bundle);
				}
			}

		});
	}

	void loadDoctors() {
		// A null result keeps the previous doctors, but the adapter is still notified.
		List<Doctor> temp = PatientManager.getInstance().loadAndCacheDoctors();
		if (temp != null) {
			doctorList.clear();
			doctorList.addAll(temp);
		}
		atozAdapter.notifyDataSetChanged();
	}

	private class LetterListViewListener implements LetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			if (doctorList != null) {
				for (int i = 0; i < doctorList.size(); i++) {
					// Takes the first doctor whose alpha matches; with one header and the first
					// "C" doctor at index 3, the list jumps to position 4. No match leaves the
					// scroll as it was, though the overlay still shows.
					if (doctorList.get(i).getUserInfo().getAlpha().equals(s)) {
						doctorListView.setSelection(i + doctorListView.getHeaderViewsCount());
						break;
					}
				}
			}
			overlay.setText(s);
			overlay.setVisibility(View.VISIBLE);
			// Cancelling the pending hide restarts the 1500 ms timer, so the letter stays visible
			// while the finger moves and disappears 1.5 s after the last change.
			handler.removeCallbacks(overlayThread);
			handler.postDelayed(overlayThread, 1500);
		}
	}

	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Set up Action Handle when new doctor add
	 */
	private void setNewRelationCountHandle() {
		// Only message code 652 triggers a reload; other codes are ignored. A new handler replaces
		// the one in AppContext each time init runs.
		Handler newRelationHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				msg.getData();
				switch (msg.what) {
				case 652:
					loadDoctors();
					break;
				}
			}
		};
		AppContext.getInstance().setNewRelationHandle(newRelationHandler);
	}

}
