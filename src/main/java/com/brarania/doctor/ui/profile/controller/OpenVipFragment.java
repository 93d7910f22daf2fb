/*
 * Shows the doctor FAQ page loaded from the app's web URL and a button that opens VIP service. On
 * code 1 the cached doctor is marked as VIP and navigation moves to the gotoVipUpdate action. Any
 * other code is passed to the shared HTTP error handler.
 */
package com.brarania.doctor.ui.profile.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.model.Doctor;

import org.json.JSONObject;

/**
 * ClassName: OpenVipFragment <br>
 * Function: 开通VIP服务：显示服务说明，开通后进入VIP服务页. <br>
 */
public class OpenVipFragment extends AbsBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_open_vip, container, false);
		((TextView) view.findViewById(R.id.txt_title)).setText(R.string.openVip);
		((WebView) view.findViewById(R.id.web_agreement)).loadUrl(AppContext.getAppContext().getWebUrl() + "/doctor_faq.htm");
		view.findViewById(R.id.imgView_title_back).setOnClickListener(listener);
		view.findViewById(R.id.btn_next).setOnClickListener(listener);
		return view;
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only back and next are wired in onCreateView; any other id does nothing.
			switch (v.getId()) {
				case R.id.imgView_title_back:
					performBack();
					break;
				case R.id.btn_next:
					// The request runs with the host activity. The local VIP flag is set only
					// after code 1, so a failure leaves the cached doctor unchanged.
					DoctorManager.getInstance().openVip(getActivity(), new DataHandler<JSONObject>() {
						@Override
						public void onData(int code, String reason, JSONObject data) {
							if (code == 1) {
								((Doctor) AppContext.getAppContext().getCurrentUser()).setOpenVip(true);
								// The flag is set before navigating, so the cached doctor already
								// reads as VIP when gotoVipUpdate runs.
								performGoAction("gotoVipUpdate", null);
							} else {
								HttpResponseManager.getInstance().handleError(getActivity(), 266, code);
							}
						}
					});
					break;
			}
		}
	};
}
