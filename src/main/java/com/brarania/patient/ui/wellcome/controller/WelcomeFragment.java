/*
 * Starts the patient app on a background thread. It initialises the app and, when a login was
 * kept, reads the saved patient and re-authenticates with its id and tokens. The result code is
 * then posted to the main thread, where enter opens the main tabs or the login screen and finishes
 * the welcome activity.
 */
package com.brarania.patient.ui.wellcome.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.LoginManager;
import com.brarania.common.business.PatientManager;
import com.brarania.common.model.Patient;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.patient.ui.MainTabActivity;
import com.brarania.patient.ui.login.LoginActivity;
import com.welsanex.askdr.R;

/**
 * 欢迎界面（患者端）：初始化应用，恢复上次登录，进入主页签或登录页
 */
public class WelcomeFragment extends AbsBaseFragment {
	public static final String TAG = "WelcomeFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_patient_welcome, container, false);
		new Thread(new Runnable() {
			public void run() {
				AppCommonService.getInstance().initApp();
				Patient patient = null;
				// Code stays 0 when no login was kept, which leads to the login screen.
				int code = 0;
				if (LoginManager.getInstance().getLastLoginState(AppContext.getAppContext())) {
					patient = PatientManager.getInstance().getPatientFromPrefs(AppContext.getAppContext());
					code = LoginManager.getInstance().autoPatientAuth(patient.getUserInfo().getUserId(), patient.getUserToken(),
							patient.getAccessToken());
				}
				final Patient lastPatient = patient;
				final int state = code;
				// Starting activities must happen on the main thread, so the result is posted to
				// the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						enter(lastPatient, state);
					}
				});
			}
		}).start();
		return view;
	}

	private void enter(Patient patient, int code) {
		// The fragment may have been detached before the background work finished.
		if (getActivity() == null) {
			return;
		}
		Class<?> next = LoginActivity.class;
		if (code == 1 || code == HttpRequestUtil.NETWORK_ERROR) {
			// 10001：无网络时以缓存的用户离线进入
			AppContext.getInstance().setLoginOffLine(code == HttpRequestUtil.NETWORK_ERROR);
			next = MainTabActivity.class;
			if (code == 1) {
				// The chat service is set up only after an online login, using the password saved
				// in the login preferences.
				AppCommonService.getInstance().setupChatService((int) patient.getUserInfo().getUserId(), getActivity()
						.getSharedPreferences("patient_login_config", Context.MODE_PRIVATE).getString("password", null));
			}
		} else if (patient != null) {
			// A saved patient whose authentication failed has the kept login cleared before the
			// login screen opens.
			LoginManager.getInstance().clearLoginInfo();
		}
		startActivity(new Intent(getActivity(), next));
		// Finishing means Back does not return to the welcome screen.
		getActivity().finish();
	}
}
