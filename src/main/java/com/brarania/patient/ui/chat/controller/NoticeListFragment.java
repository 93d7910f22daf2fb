/*
 * Lists the patient's doctor notices one page at a time. getNotices(0) asks for the newest page.
 * Scrolling to the last row asks for the page at nextCursor. The loading flag allows only one
 * request in flight. Each reply arrives as message 650 on the handler this screen registers with
 * AppContext. The handler then reads the page from NoticeManager's cache and either replaces the
 * list or appends to it.
 */
package com.brarania.patient.ui.chat.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.NoticeManager;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.Notice;
import com.brarania.common.model.Patient;
import com.brarania.doctor.ui.adapter.NoticesAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * ClassName: NoticeListFragment <br>
 * Function: 患者的医生公告列表：先取最新一页（同时标记为已读），滑到底部时按上一页的游标取更早的一页；
 * 每页经 NoticeManager 的缓存交来，结果以消息 650 到达. <br>
 */
public class NoticeListFragment extends AbsBaseFragment {

	/** 每次请求的公告条数 */
	private static final int PAGE_SIZE = 20;

	private View view;
	private ListView listView;
	private ProgressBar progressBar;
	private TextView noticeTip;
	private NoticesAdapter adapter;
	/**
	 * Shared with the adapter and changed only in place.
	 */
	private List<Notice> notices = new ArrayList<Notice>();
	/** cursor of the page being fetched, 0 = the newest */
	private int cursor;
	/** cursor of the next older page, null when there is none */
	private String nextCursor;
	/**
	 * onScroll fires many times while the end is in sight, and this flag turns the extra calls
	 * into no-ops.
	 */
	private boolean loading;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_notices_patient, container, false);
		((TextView) view.findViewById(R.id.txt_title)).setText(R.string.doctor_notice);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar_wait);
		noticeTip = (TextView) view.findViewById(R.id.txt_notice_tip);
		listView = (ListView) view.findViewById(R.id.lstView_notices);
		adapter = new NoticesAdapter(getActivity(), notices, ImageLoader.getInstance());
		listView.setAdapter(adapter);
		view.findViewById(R.id.imgView_title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performBack();
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The last row in sight asks for the next older page.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && nextCursor != null) {
					getNotices(Integer.parseInt(nextCursor));
				}
			}
		});
		getNotices(0);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The chat session list takes the handler over while it is shown.
		AppContext.getInstance().setNewNoticeListHandler(noticeListHandler);
	}

	private void getNotices(int cursor) {
		if (loading) {
			return;
		}
		loading = true;
		// Remembered so the reply can tell the first page, which replaces the list, from an older
		// page, which is appended.
		this.cursor = cursor;
		progressBar.setVisibility(View.VISIBLE);
		// Registered on every request so the reply lands here even if another screen took the
		// handler over.
		AppContext.getInstance().setNewNoticeListHandler(noticeListHandler);
		Patient patient = (Patient) AppContext.getAppContext().getCurrentUser();
		NoticeManager.getInstance().getNewNoticePatient(AppContext.getAppContext(), patient.getPatientId(), PAGE_SIZE, cursor);
	}

	/**
	 * 650: the page is in the notice cache; a failure or an empty page ends the paging.
	 */
	private final Handler noticeListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 650) {
				return;
			}
			// The flag is cleared on every reply, success or failure, so the next scroll can ask
			// again.
			loading = false;
			progressBar.setVisibility(View.GONE);
			Bundle bundle = msg.getData();
			List<Notice> page = null;
			if (bundle != null && bundle.getBoolean(Constants.Notice.GET_NEW_NOTICES_LIST_SUCCESS, false)) {
				page = NoticeManager.getInstance().getNoticeListFromCachePatient(getActivity());
			}
			if (page == null) {
				// A failed request ends paging and keeps the notices already shown.
				nextCursor = null;
			} else {
				if (cursor == 0) {
					notices.clear();
				}
				notices.addAll(page);
				// A short page is the last one. A page of 12 sets null, while a full page of 20
				// takes the cursor from the bundle.
				nextCursor = page.size() < PAGE_SIZE ? null : bundle.getString(Constants.Notice.NEW_NOTICES_CURSOR);
				adapter.notifyDataSetChanged();
			}
			// The empty-state tip is shown only while no notice is listed.
			noticeTip.setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
		}
	};
}
