/*
 * Doctor splash screen. It sets the app type to 1, then on a worker thread initialises the app
 * and, when a last login is saved, re-authenticates the stored doctor. The result is posted back
 * to the UI thread. There enter goes to the doctor home on success, or offline on a network error.
 * In every other case it opens LoginActivity, first clearing stored login info when a saved doctor
 * existed.
 */
package com.brarania.doctor.ui.wellcome;

import android.content.Intent;
import android.os.Bundle;

import com.brarania.common.AppContext;
import com.brarania.common.base.BaseFragmentActivity;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.LoginManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.doctor.ui.login.LoginActivity;
import com.welsanex.askdr.R;

/**
 * 欢迎界面（医生端）：初始化应用，恢复上次登录，进入主页签或登录页
 */
public class WelcomeActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_doctor_welcome);
		AppContext.getInstance().setApplicationType(1);
		new Thread(new Runnable() {
			public void run() {
				AppCommonService.getInstance().initApp();
				Doctor doctor = null;
				int code = 0;
				// Without a saved login, code stays 0 and doctor stays null, which enter treats as
				// going to login.
				if (LoginManager.getInstance().getLastLoginState(WelcomeActivity.this)) {
					doctor = DoctorManager.getInstance().getDoctorFromPrefs(WelcomeActivity.this);
					code = LoginManager.getInstance().autoDoctorAuth(doctor.getDoctorId(), doctor.getUserToken());
				}
				// Copied into finals so the UI-thread Runnable can read them.
				final Doctor lastDoctor = doctor;
				final int state = code;
				runOnUiThread(new Runnable() {
					public void run() {
						enter(lastDoctor, state);
					}
				});
			}
		}).start();
	}

	private void enter(Doctor doctor, int code) {
		if (code == 1 || code == HttpRequestUtil.NETWORK_ERROR) {
			// 10001：无网络时以缓存的用户离线进入
			AppContext.getInstance().setLoginOffLine(code == HttpRequestUtil.NETWORK_ERROR);
			// Only a real auth success starts chat with the stored password; offline entry skips
			// it.
			if (code == 1) {
				AppCommonService.getInstance().setupChatService(Integer.valueOf(doctor.getDoctorId()), doctor.getPassword());
			}
			AppCommonService.getInstance().doctorLoginSuccess(this);
			return;
		}
		// Stored login info is cleared only when a saved doctor was loaded, meaning auto-auth ran
		// and did not give 1 or a network error.
		if (doctor != null) {
			LoginManager.getInstance().clearLoginInfo();
		}
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
