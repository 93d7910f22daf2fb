/*
 * Shows the current doctor's notices in a list. onCreate seeds the notices list from
 * NoticeManager's cache, and init binds that same list to a NoticesAdapter and asks NoticeManager
 * for fresh notices. When the reply arrives, noticeDataHandler replaces the list's contents in
 * place and refreshes the adapter. The click listener sends the announcement text to the
 * add-notice screen and the back image to the main root.
 */
package com.brarania.doctor.ui.chat.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.ReturnResult;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.NoticeManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Notice;
import com.brarania.doctor.ui.adapter.NoticesAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 公告列表
 */
public class NoticeListFragment extends AbsBaseFragment {
	private View view;
	private ListView listView;
	private TextView announceNotice;
	private ProgressBar progressBar;
	private TextView noticeTip;
	private NoticesAdapter adapter;
	/**
	 * Shared by reference with the adapter, so the code changes its contents rather than
	 * reassigning the field, and the adapter keeps showing the current data.
	 */
	private List<Notice> notices = new ArrayList<Notice>();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageView backImg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached notices let the list show something before the network reply arrives; if the
		// cache gives null, the list starts empty.
		if (null != NoticeManager.getInstance().getNoticeListFromCacheDoctor(getActivity())) {
			notices.addAll(NoticeManager.getInstance().getNoticeListFromCacheDoctor(getActivity()));
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_notices, container, false);
		init();
		return view;
	}

	void init() {
		// Configures the shared ImageLoader instance with defaults before the adapter uses it to
		// load images.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
		listView = (ListView) view.findViewById(R.id.lstView_notices);
		announceNotice = (TextView) view.findViewById(R.id.txt_announcement);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar_wait);
		noticeTip = (TextView) view.findViewById(R.id.txt_notice_tip);
		adapter = new NoticesAdapter(getActivity(), notices, imageLoader);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		backImg.setOnClickListener(listener);
		announceNotice.setOnClickListener(listener);
		Doctor doctor = (Doctor) AppContext.getInstance().getCurrentUser();
		// With no current doctor, no request is made and the list keeps only the cached notices.
		if (null != doctor)
			NoticeManager.getInstance().getNoticesDoctor(getActivity(), doctor.getDoctorId(), noticeDataHandler);
		// Scrolls to the first item when cached notices are present.
		if (notices.size() > 0)
			listView.setSelection(0);

	}

	DataHandler<List<Notice>> noticeDataHandler = new DataHandler<List<Notice>>() {

		@Override
		public void onData(int code, String reason, List<Notice> obj) {
			// Hidden on every reply, whether it succeeds or fails.
			progressBar.setVisibility(View.GONE);
			// Code 1 is treated as success; a null payload leaves the existing, possibly cached,
			// notices in place.
			if (code == 1) {
				if (null != obj) {
					notices.clear();
					notices.addAll(obj);
					adapter.notifyDataSetChanged();
					if (notices.size() > 0)
						listView.setSelection(0);
				}
			} else {
				HttpResponseManager.getInstance().handleError(getActivity(), 237, code);
			}

		}

	};
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txt_announcement:
				// Opens the add-notice screen; its returned result is ignored.
				performGoAction("gotoAddNotice", null, new ReturnResult() {

					@Override
					public void onResult(int resultCode, Bundle resultData) {
					}
				});

				break;
			case R.id.imgView_title_back:
				performBackToMainRoot();
				break;
			}

		}
	};

}
