/*
 * Lets the signed-in user move their account to a new mobile number. Tapping the send control
 * checks that a new number was typed, asks LoginManager for a code, and on success starts a
 * 60-second countdown that keeps the control disabled and shows the seconds left; on failure the
 * control is enabled again. Tapping finish runs check() and then passes the user id, both tokens,
 * the old and new numbers, the old password, the new password twice and the code to changeAccount,
 * whose handler shows a toast and goes back on success. The countdown and the lifecycle share
 * remainingMillis: onStop cancels the timer, and onStart rebuilds it with the time that was left.
 */
package com.brarania.patient.ui.settings.controller;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.LoginManager;
import com.brarania.common.model.User;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 修改手机号界面.
 */
public class ChangeMobileFragment extends AbsBaseFragment{
	View view;
	EditText originalMobileEdt, originalPwd, newMobileEdt, identifyEdt,
			newPwdEdt, newPwdSureEdt;
	ImageView backImg;
	TextView finishTxt,sendIdentifyTxt;
	/**
	 * The countdown that is running or was built last. onStop cancels it without a null check, so
	 * it must exist from onCreate onward.
	 */
	private MyCount mc;
	/**
	 * Milliseconds left on the countdown. Each tick sets it and onFinish resets it to 0, so a
	 * value above 0 means a countdown was cut short by onStop and should be resumed.
	 */
	private long remainingMillis = 0;

	private int SUBNUMBER = 1, RESULT = 2;

	// 定时器
	Timer timer;
	TimerTask task;
	private int secondTotal = 60;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The countdown lasts 60 s and ticks every 1 s. It is built here and rebuilt with the time
		// left when the fragment starts again, so that onStop cancels the timer that is running.
		mc = new MyCount(60 * 1000, 1000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_change_mobile, container, false);
		init();
		return view;
	}

	/**
	 * Finds the views in the inflated layout, gives the six input fields the patient text colour,
	 * and routes the send, back and finish taps to the single listener below.
	 */
	void init() {
		((RelativeLayout) view.findViewById(R.id.relLayout_title))
				.setBackgroundResource(R.color.bg_title_patient);
		int txtPatientColor = getResources().getColor(R.color.txt_patient);
		backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
		finishTxt = (TextView) view.findViewById(R.id.txt_title_finish);
		originalMobileEdt = (EditText) view
				.findViewById(R.id.edt_original_mobile_phone);
		originalPwd = (EditText) view.findViewById(R.id.edt_original_pwd);
		newMobileEdt = (EditText) view.findViewById(R.id.edt_new_mobile_phone);
		identifyEdt = (EditText) view.findViewById(R.id.edt_identify);
		newPwdEdt = (EditText) view.findViewById(R.id.edt_new_pwd);
		newPwdSureEdt = (EditText) view.findViewById(R.id.edt_new_pwd_sure);
		sendIdentifyTxt = (TextView) view.findViewById(R.id.txt_send_identify);
		originalMobileEdt.setTextColor(txtPatientColor);
		originalPwd.setTextColor(txtPatientColor);
		newMobileEdt.setTextColor(txtPatientColor);
		identifyEdt.setTextColor(txtPatientColor);
		newPwdEdt.setTextColor(txtPatientColor);
		newPwdSureEdt.setTextColor(txtPatientColor);
		sendIdentifyTxt.setOnClickListener(listener);
		backImg.setOnClickListener(listener);
		finishTxt.setOnClickListener(listener);
	}


	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The handler picks its action from the id of the tapped view. Any id not listed here
			// does nothing.
			switch (v.getId()) {
			case R.id.txt_send_identify:
				// The control is disabled before the request goes out, so repeated taps cannot
				// send several codes. It is enabled again by sendCheckCode when no number was
				// typed, by the failure branch of checkCodeDataHandler, or by onFinish when the
				// countdown ends.
				sendIdentifyTxt.setEnabled(false);
				sendCheckCode();
				break;
			case R.id.imgView_title_back:
				performBack();
				break;
			case R.id.txt_title_finish:// 完成修改
				if (check()) {

					// The user id and both tokens come from the current user and go with the
					// request. The user id is sent as a string.
					User u = AppContext.getAppContext().getCurrentUser();
					// Spaces are removed from every field before sending. For example, "12 34" is
					// sent as "1234".
					LoginManager.getInstance().changeAccount(getActivity(),
							String.valueOf(u.getUserInfo().getUserId()),
							u.getUserToken(), u.getAccessToken(),
							originalMobileEdt.getText().toString().replace(" ", ""),
							newMobileEdt.getText().toString().replace(" ", ""),
							originalPwd.getText().toString().replace(" ", ""),
							newPwdEdt.getText().toString().replace(" ", ""),
							newPwdSureEdt.getText().toString().replace(" ", ""),
							identifyEdt.getText().toString().replace(" ", ""),
							accountDataHandler);
				}
				break;
			default:
				break;
			}
		}
	};

	// 联网修改信息事件
	DataHandler accountDataHandler = new DataHandler() {

		@Override
		public void onData(int statusCode, String message, Object object) {
			// Status 1 means success: a toast is shown and the screen goes back. Any other status
			// is passed to HttpResponseManager together with the fixed value 206.
			if (statusCode == 1) {
				Toast.makeText(getActivity(), getString(R.string.fix_success),
						Toast.LENGTH_SHORT).show();
				performBack();
			} else {
				HttpResponseManager.getInstance().handleError(getActivity(),
						206, statusCode);
			}
		}
	};
	// 检查个人信息填写是否符合规范
	boolean check() {
		// Checks the rules in order and stops at the first one that fails, showing its toast. It
		// returns true only if all six fields are filled and the two new passwords match.
		boolean isAvailable = false;
		// The raw text is tested, so a field that holds only spaces counts as filled here,
		// although it is sent as empty once the spaces are removed.
		if (originalMobileEdt.getText().toString().equals("")) {
			Toast.makeText(getActivity(),
					getString(R.string.original_mobile_phone),
					Toast.LENGTH_SHORT).show();

		} else if (originalPwd.getText().toString().equals("")) {
			Toast.makeText(getActivity(),
					getString(R.string.original_pwd_cannot_null),
					Toast.LENGTH_SHORT).show();

		} else if (newMobileEdt.getText().toString().equals("")) {
			Toast.makeText(getActivity(),
					getString(R.string.new_mobile_cannot_null),
					Toast.LENGTH_SHORT).show();

		} else if (identifyEdt.getText().toString().equals("")) {
			Toast.makeText(getActivity(),
					getString(R.string.identify_cannot_null),
					Toast.LENGTH_SHORT).show();
		} else if (newPwdEdt.getText().toString().equals("")) {
			Toast.makeText(getActivity(),
					getString(R.string.new_pwd_cannot_null),
					Toast.LENGTH_SHORT).show();
		} else if (newPwdSureEdt.getText().toString().equals("")) {
			Toast.makeText(getActivity(),
					getString(R.string.new_pwd_sure_cannot_null),
					Toast.LENGTH_SHORT).show();
		} else if (!newPwdEdt.getText().toString()
				.equals(newPwdSureEdt.getText().toString())) {
			Toast.makeText(getActivity(), getString(R.string.pwd_is_not_same),
					Toast.LENGTH_SHORT).show();
		}  else {
			isAvailable = true;
		}
		return isAvailable;
	}

	/**
	 * The only check on the new number is that it is not empty. The number is sent without spaces,
	 * and the false flag is passed on to getMobileCheckCode as it is.
	 */
	void sendCheckCode(){
		if(newMobileEdt.getText().toString().equals("")){
			Toast.makeText(getActivity(), getString(R.string.phone_cannot_null), Toast.LENGTH_SHORT).show();
			// No request was sent, so the control is enabled again right away.
			sendIdentifyTxt.setEnabled(true);
		} else {
			LoginManager.getInstance().getMobileCheckCode(getActivity(), newMobileEdt.getText().toString().replace(" ", ""), false, checkCodeDataHandler);
		}
	}

	/* 异步回调-发送验证码 */
	DataHandler checkCodeDataHandler = new DataHandler() {

		@Override
		public void onData(int statusCode, String message, Object object) {
			if(statusCode==1){
				// Each successful send builds a new 60-second countdown and replaces mc, so onStop
				// cancels this one.
				mc = new MyCount(60 * 1000, 1000);
				mc.start();
			}else {
				HttpResponseManager.getInstance().handleError(getActivity(),
						102, statusCode);
				// Enabling the control again lets the user retry at once.
				sendIdentifyTxt.setEnabled(true);
			}
		}
	};

	/**
	 * Updates the send control on every tick and records the time left, which onStart uses to
	 * resume the countdown.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Setting this to 0 stops onStart from restarting a countdown that has already ended.
			remainingMillis = 0;
			sendIdentifyTxt.setBackgroundColor(getActivity().getResources().getColor(R.color.orange));
			sendIdentifyTxt.setTextColor(getActivity().getResources().getColor(R.color.white));
			sendIdentifyTxt.setText(getActivity().getResources().getString(
					R.string.sign_in_resend_identify_code));
			sendIdentifyTxt.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			remainingMillis = millisUntilFinished;
			sendIdentifyTxt.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_btn_send_identify_code));
			sendIdentifyTxt.setTextColor(getActivity().getResources().getColor(R.color.white));
			// Integer division drops the fraction, so 45300 ms shows as "45秒后重发".
			sendIdentifyTxt.setText(millisUntilFinished / 1000 + "秒后重发");
			sendIdentifyTxt.setEnabled(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// For example, if onStop ran with 30000 ms left, the countdown restarts at 30 s. A
		// countdown that ended or never ran leaves the value at 0 and nothing starts.
		if (remainingMillis > 0) {
			mc = new MyCount(remainingMillis, 1000);
			mc.start();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling stops ticks from touching the views while the fragment is stopped.
		// remainingMillis keeps the time left for onStart.
		mc.cancel();
	}

}
