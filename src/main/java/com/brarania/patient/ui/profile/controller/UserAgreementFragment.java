/*
 * Shows the user agreement from an HTML file bundled in the app's assets. It appears in a WebView
 * under a patient-colored title bar whose next button is hidden.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;

public class UserAgreementFragment extends AbsBaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View v = inflater.inflate(R.layout.fragment_agreement, container, false);
		initView(v);
		return v;
	}
	
	void initView(View v){
		FrameLayout fl = (FrameLayout) v.findViewById(R.id.frameLayout_navigation);
		fl.setBackgroundResource(R.color.bg_title_patient);
		v.findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);
		
		// initate a web view
		final WebView webView = (WebView) v.findViewById(R.id.web_agreement);
		
		// get setting of web view
		WebSettings settings = webView.getSettings();
		// JavaScript stays off here; these two settings only make the page fit the view's width.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		
		v.findViewById(R.id.imgBtn_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back pops the activity's support fragment back stack directly rather than going
				// through performBack, so the activity must be a FragmentActivity.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		((TextView)v.findViewById(R.id.txt_title)).setText(getResources().getString(R.string.user_agreement));
		// load a url
		webView.loadUrl("file:///android_asset/agreement_both.html");
	}
}
