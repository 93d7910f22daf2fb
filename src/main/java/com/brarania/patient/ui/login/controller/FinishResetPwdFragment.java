/*
 * Last step of password recovery: sends a verification code and a new password for the number
 * stored in ForgetPasswordFragment.phone_number. It runs the same 60-second resend countdown as
 * registration, but records the remaining milliseconds on each tick. onStop cancels the timer and
 * onStart builds a new one for only the time left. On a successful reset it pops two back stack
 * entries; failures of either LoginManager call go to AppCommonService.
 */
package com.brarania.patient.ui.login.controller;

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

/**
 * 找回密码
 */
public class FinishResetPwdFragment extends AbsBaseFragment {

	private int SUBNUMBER = 1;
	private int RESULT = 2;
	private ImageView backImg;
	private TextView finishTxt;
	private Button sendIdentifyCodeBtn;
	private EditText checkCodeEdt;
	private EditText passwordEdt;
	private MyCount mc;
	/**
	 * Milliseconds left as of the last tick. It stays 0 before the first tick and is set back to 0
	 * when the countdown finishes, and onStart restarts nothing while it is 0.
	 */
	private long millisLeft;
	private View view;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mc = new MyCount(60000, 1000);
		mc.start();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_finish_reset_pwd, container, false);
		init();
		return view;
	}

	private void init() {
		RelativeLayout relLayout_title = (RelativeLayout)view.findViewById(R.id.relLayout_title);
		relLayout_title.setBackgroundResource(R.color.bg_title_patient);
		int txtPatientColor = getResources().getColor(R.color.txt_patient);
		backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
		finishTxt = (TextView) view.findViewById(R.id.txt_title_finish);
		sendIdentifyCodeBtn = (Button) view.findViewById(R.id.btn_send_identify_code);
		checkCodeEdt = (EditText) view.findViewById(R.id.edt_identify_code);
		passwordEdt = (EditText) view.findViewById(R.id.edt_password);
		checkCodeEdt.setTextColor(txtPatientColor);
		passwordEdt.setTextColor(txtPatientColor);
		finishTxt.setOnClickListener(listener);
		sendIdentifyCodeBtn.setOnClickListener(listener);
		backImg.setOnClickListener(listener);
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			KeyBoardUtil.hide(getActivity());
			switch (v.getId()) {
			case R.id.imgView_title_back: 
				performBack();
				break;
			case R.id.btn_send_identify_code: 
				//获取验证码。
				sendIdentifyCodeBtn.setEnabled(false);
				sendCheckCode();
				break;
			case R.id.txt_title_finish:
				renewPassword();
				break;
			}
		}
	};
	
	DataHandler reNewPassWordDataHandler = new DataHandler() {
		
		@Override
		public void onData(int taskId, String message, Object userData) {
			if(taskId == 1)
			{
				//重置密码成功，回到登录页
				Toast.makeText(getActivity(), getString(R.string.update_success), Toast.LENGTH_SHORT).show();
				// Each popBackStack call removes one entry, so these two calls undo this screen's
				// transaction and the one before it.
				getFragmentManager().popBackStack();
				getFragmentManager().popBackStack();
			}else
			{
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
				// After a successful resend, a timer counts down from 60 s again.
				mc = new MyCount(60000, 1000);
				mc.start();
			} else {
                AppCommonService.getInstance().handleError(getActivity(), taskId);
				sendIdentifyCodeBtn.setEnabled(true);
			}
		}
		
	}; 
	
	void sendCheckCode() {
		// Uses the number that ForgetPasswordFragment.checkPhone saved with its spaces removed.
		LoginManager.getInstance().getMobileCheckCode(getActivity(), ForgetPasswordFragment.phone_number, false, checkCodeDataHandler);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Example: stopped with 23400 ms left, the fragment returns with a fresh 23400 ms timer;
		// once the countdown has finished, nothing restarts.
		if (millisLeft > 0) {
			mc = new MyCount(millisLeft, 1000);
			mc.start();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping cancels the countdown so it no longer updates the button. It resumes with
		// the time left when the fragment returns.
		mc.cancel();
	}
	void renewPassword(){
		// Same validation order as registration: empty password, empty code, under 6 characters,
		// then RegexUtil.checkPassword. Only a password that passes every check is sent.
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
			String reNewcheckCode = checkCodeEdt.getText().toString();
            String password = passwordEdt.getText().toString(); 
            if (!RegexUtil.checkPassword(password)) {
            	Toast.makeText(getActivity(),
    					getResources().getString(R.string.password_not_fit_law), 0).show();
            } else {
            	LoginManager.getInstance().renewPassword(getActivity(), ForgetPasswordFragment.phone_number, password, reNewcheckCode, reNewPassWordDataHandler);
            }
			
		}
		
	}
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() { 
			millisLeft = 0;
			sendIdentifyCodeBtn.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
			sendIdentifyCodeBtn.setTextColor(getActivity().getResources().getColor(R.color.txt_doctor));
			sendIdentifyCodeBtn.setText(getActivity().getResources().getString(R.string.sign_in_resend_identify_code));
			sendIdentifyCodeBtn.setEnabled(true);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Saving the remaining time on every tick is what lets onStart resume the countdown
			// from where it stopped.
			millisLeft = millisUntilFinished;
			sendIdentifyCodeBtn.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_btn_send_identify_code));
			sendIdentifyCodeBtn.setTextColor(getActivity().getResources().getColor(R.color.white));
			sendIdentifyCodeBtn.setText("验证码已发送(" + millisUntilFinished / 1000 + ")");
			sendIdentifyCodeBtn.setEnabled(false);
		}   
	}

}
