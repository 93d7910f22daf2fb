/*
 * Shows a list with a pinned header under a title bar whose back button hides the keyboard and
 * goes back. The items come from featchData and the adapter builds the rows; the adapter is also
 * the list's scroll listener.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.ui.common.PinnedHeaderListView;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.patient.ui.adapter.UpdateAdvantageAdapter;

import java.util.ArrayList;
import java.util.List;

public class UpdataAdvantageHtmlFragment extends AbsBaseFragment {

	private PinnedHeaderListView lstViewContact;
	private View headerView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_vipservice_updata, null);
		ImageButton btnLeft = (ImageButton) view.findViewById(R.id.txtview_left);
		TextView textViewRight = (TextView) view.findViewById(R.id.txtview_right);
		textViewRight.setVisibility(View.INVISIBLE);
		TextView textViewTitle = (TextView) view.findViewById(R.id.txt_title);
		textViewTitle.setText(R.string.whyupload);
		btnLeft.setOnClickListener(onBackLisener);
		
		lstViewContact = (PinnedHeaderListView) view.findViewById(R.id.listview_update);
		// Inflated against the list to get its layout params but not attached; the list receives
		// it through setPinnedHeader instead.
		headerView = inflater.inflate(R.layout.item_contact_floatitle, lstViewContact, false);
		lstViewContact.setPinnedHeader(headerView); 

		btnLeft.setOnClickListener(onBackLisener);
		
		List<String> test = featchData();
		UpdateAdvantageAdapter ad = new UpdateAdvantageAdapter(getActivity(), test);
		lstViewContact.setAdapter(ad);
		// The same adapter receives the scroll events, so the object that builds the rows is the
		// one notified as the list scrolls.
		lstViewContact.setOnScrollListener(ad);
		return view;
	}

	/**
	 * Builds ten entries locally, each the index 0 to 9 followed by the same fixed title text;
	 * nothing is loaded from elsewhere.
	 */
	private List<String> featchData() {

		List<String> test = new ArrayList<String>();
		for (int i = 0; i < 10; i ++) {
			test.add(i + "你好啊我是标题");
		}
		return test;
	}
	
	private OnClickListener onBackLisener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			KeyBoardUtil.hideSoftKeyBoard(getActivity(), v);
			performBack();
		}
	};
	
}
