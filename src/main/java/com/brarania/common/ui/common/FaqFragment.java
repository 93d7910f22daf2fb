/*
 * Shows the FAQ page in a web view, reusing the agreement layout with its next button hidden and
 * the title set to the FAQ text. The back button pops the activity's fragment back stack.
 */
package com.brarania.common.ui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;

/**
 * 常见问题
 */
public class FaqFragment extends AbsBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_agreement, container, false);
		initView(view);
		return view;
	}

	void initView(View view) {
		view.findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);
		WebView webView = (WebView) view.findViewById(R.id.web_agreement);
		WebSettings webSettings = webView.getSettings();
		// Overview mode together with a wide viewport fits the page's width to the screen.
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		View btnBack = view.findViewById(R.id.imgBtn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		TextView tvTitle = (TextView) view.findViewById(R.id.txt_title);
		tvTitle.setText("常见问题");

		AppContext appContext = AppContext.getAppContext();
		Boolean isDoctorType = (appContext.getApplicationType() == 1);
		// Application type 1 selects the doctor page: a base of B gives B/doctor_faq.htm, and any
		// other type gives B/patient_faq.html.
		String strUrl = appContext.getWebUrl() + (isDoctorType ? "/doctor_faq.htm" : "/patient_faq.html");
		webView.loadUrl(strUrl);
	}
}
