/*
 * Final registration step: collects a verification code and a password and submits them with the
 * patient object held statically by RegisterUserInfoFragment. A 60-second CountDownTimer, started
 * as soon as the fragment is created, keeps the resend button disabled and shows the seconds left.
 * onStop cancels the timer, and onStart restarts it only while the counting flag is set. Sending a
 * code and registering both go through LoginManager, whose answers arrive in two DataHandlers:
 * task id 1 is success, and any other id goes to AppCommonService.
 */
package com.brarania.patient.ui.login.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.LoginManager;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.common.util.RegexUtil;
import com.brarania.patient.ui.MainTabActivity;

/**
 * 注册最后一步：输入验证码并设置密码
 */
public class FinishRegisterFragment extends AbsBaseFragment {

	private int SUBNUMBER = 1;
	private int RESULT = 2;
	private ImageView backImg;
	private TextView finishTxt;
	private Button sendIdentifyCodeBtn; //发送验证码的按钮
	private EditText checkCodeEdt;
	private EditText passwordEdt;
	private MyCount mc;
	private boolean counting; // true while the countdown is between its first tick and onFinish
	
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 60000 ms in total with a tick every 1000 ms. It starts before the view exists because
		// the code was just sent by the previous step.
		mc = new MyCount(60000, 1000);
		mc.start();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelled on stop so ticks stop touching the button and calling getActivity(). onStart
		// starts it again if it was still counting.
		mc.cancel();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (counting) {
			// CountDownTimer.start restarts from the full 60000 ms, not from the time left when
			// the fragment stopped.
			mc.start();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_finish_register, container, false);
		init();
		return view;
	}

	private void init() {
		RelativeLayout relLayout_title = (RelativeLayout) view
				.findViewById(R.id.relLayout_title);
		relLayout_title.setBackgroundResource(R.color.bg_title_patient);
		int txtPatientColor = getResources().getColor(R.color.txt_patient);
		backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
		finishTxt = (TextView) view.findViewById(R.id.txt_title_finish);
		sendIdentifyCodeBtn = (Button) view
				.findViewById(R.id.btn_send_identify_code);
		checkCodeEdt = (EditText) view.findViewById(R.id.edt_identify_code);
		passwordEdt = (EditText) view.findViewById(R.id.edt_password);
		checkCodeEdt.setTextColor(txtPatientColor);
		passwordEdt.setTextColor(txtPatientColor);
		finishTxt.setOnClickListener(listener);
		sendIdentifyCodeBtn.setOnClickListener(listener);
		backImg.setOnClickListener(listener);
	}

	/**
	 * Hides the soft keyboard before every action, then dispatches on the clicked view's id.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			KeyBoardUtil.hide(getActivity());
			switch (v.getId()) {
			case R.id.imgView_title_back:
				performBack();
				break;
			case R.id.btn_send_identify_code:
				// Disabled before the request so repeated taps cannot send twice. A failed request
				// re-enables it in checkCodeDataHandler, and on success the timer's onFinish
				// re-enables it.
				sendIdentifyCodeBtn.setEnabled(false);
				sendCheckCode();
				break;
			case R.id.txt_title_finish:
				register();
				break;
			}
		}
	};

	DataHandler registerDataHandler = new DataHandler() {

		@Override
		public void onData(int taskId, String message, Object userData) {
			// Task id 1 means success; every other id is passed to the shared error handler.
			if(taskId == 1) {
				//注册成功（LoginManager已保存患者），进入主界面
				getActivity().finish();
				startActivity(new Intent(getActivity(), MainTabActivity.class));
			} else {
                AppCommonService.getInstance().handleError(getActivity(), taskId);
			}
		}

	};

    /**
     * 发送验证码给手机
     * DataHandler
     */
    DataHandler checkCodeDataHandler = new DataHandler() {

        @Override
        public void onData(int taskId, String message, Object userData) {
            if (taskId == 1) {
                // A successful resend restarts the 60-second countdown, whose ticks keep the
                // button disabled.
                mc.start();
            } else {
                AppCommonService.getInstance().handleError(getActivity(), taskId);
                sendIdentifyCodeBtn.setEnabled(true);
            }
        }

    };


	void register(){
		// Checks run in order and stop at the first failure: empty password, empty code, password
		// under 6 characters, then RegexUtil.checkPassword. The request goes out only when all of
		// them pass. Example: password "abc" with a code filled in shows only the too-short
		// message.
		if (TextUtils.isEmpty(passwordEdt.getText())) {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.password_cannot_null), 0).show();
		} else if (TextUtils.isEmpty(checkCodeEdt.getText())) {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.checkword_cannot_null), 0).show();
		} else if (passwordEdt.getText().toString().length() < 6) {
			Toast.makeText(getActivity(),
					getString(R.string.pwd_too_short), 0).show();
		}else {
			String checkCode = checkCodeEdt.getText().toString();
			String password = passwordEdt.getText().toString();
            if (!RegexUtil.checkPassword(password)) {
            	Toast.makeText(getActivity(),
    					getResources().getString(R.string.password_not_fit_law), 0).show();
            } else {
				LoginManager.getInstance().registerPatient(getActivity(), password, checkCode, RegisterUserInfoFragment.patient, registerDataHandler);
            }

		}
	}
	
	void sendCheckCode() {
		// The mobile number comes from the shared patient object and is turned into text with
		// String.valueOf before the request.
		LoginManager.getInstance().getMobileCheckCode(getActivity(), String.valueOf(RegisterUserInfoFragment.patient.getUserInfo().getMobile()), false, checkCodeDataHandler);
	}

	/**
	 * onTick sets counting to true and onFinish clears it, and onStart reads that flag to decide
	 * whether to restart the timer.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// When the countdown ends, the button's colours and resend label are restored and it
			// becomes tappable again.
			sendIdentifyCodeBtn.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.white));
			sendIdentifyCodeBtn.setTextColor(getActivity().getResources()
					.getColor(R.color.txt_doctor));
			sendIdentifyCodeBtn.setText(getActivity().getResources().getString(
					R.string.sign_in_resend_identify_code));
			sendIdentifyCodeBtn.setEnabled(true);
			counting = false;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			counting = true;
			sendIdentifyCodeBtn.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.bg_btn_send_identify_code));
			sendIdentifyCodeBtn.setTextColor(getActivity().getResources()
					.getColor(R.color.white));
			// Integer division truncates the remaining time, so 45900 ms left shows as 45.
			sendIdentifyCodeBtn.setText("验证码已发送(" + millisUntilFinished / 1000
					+ ")");
			sendIdentifyCodeBtn.setEnabled(false);
		}
	}

}
