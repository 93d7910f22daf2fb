/*
 * Runs password recovery by phone: the user requests a check code for an 11-character phone entry,
 * then submits that code with a new password typed twice. Both buttons share listener, which
 * checks the network first and then validates input with checkPhone and check before calling
 * LoginManager. Replies come back through two DataHandlers: checkCodeDataHandler starts a
 * 60-second MyCount that keeps the code button disabled, and reNewPassWordDataHandler turns the
 * result code into a success popup or an error toast. The timer held in mc is cancelled in
 * onDestroy.
 */
package com.brarania.doctor.ui.login.controller.protection.fogetPwd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.LoginManager;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.AsyncRequest;
import com.brarania.common.util.CheckNetUtil;

import org.json.JSONObject;

public class FindPwdByPhoneFragment extends Fragment {
	private Button btnCode;
	private EditText edtPhone; // 输入的手机号
	private EditText edtCheckCode; // 输入的验证码
	private EditText edtNewPwd; // 输入的新密码
	private EditText edtNewPwdConfirm; // 输入的确认密码

	private MyCount mc;

	private View mainView;

	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_findby_phone, null,
				false);

		edtPhone = (EditText) mainView.findViewById(R.id.edt_phone);
		edtCheckCode = (EditText) mainView.findViewById(R.id.edtCheckCode);
		edtNewPwd = (EditText) mainView.findViewById(R.id.edt_newPwd);
		edtNewPwdConfirm = (EditText) mainView
				.findViewById(R.id.edt_newPwd_confirm);
		btnCode = (Button) mainView.findViewById(R.id.btn_code);
		Button btnConfirm = (Button) mainView.findViewById(R.id.btn_confirm);

		btnCode.setOnClickListener(listener);
		btnConfirm.setOnClickListener(listener);
		return mainView;

	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// When no activity is attached the network check is skipped and the click falls
			// through to the button handling below.
			if (getActivity()!=null && !CheckNetUtil.checkNetWork(getActivity())) {

				Toast.makeText(getActivity(), R.string.network_unreached,Toast.LENGTH_SHORT).show();

			} else {
				switch (view.getId()) {
				case R.id.btn_code:
					if (checkPhone()) {
						sendCheckCode();
					}

					break;
				case R.id.btn_confirm:
					// The && short-circuits, so check() runs only for a valid phone and each tap
					// shows at most one error toast.
					if (checkPhone() && check()) {
						resetPwd();
					}
					break;
				default:
					break;
				}
			}
		}

	};
	DataHandler reNewPassWordDataHandler = new DataHandler() {
		@Override
		public void onData(int code, String reason, Object obj) {
			// Code 1 is success; codes 155, 24, 163 and 21 each get their own message, and any
			// other code falls back to a generic failure toast.
			if (code == 1) {
				CommonPopUpWindow tipPop = new CommonPopUpWindow(getActivity(),
						R.layout.dialog_common_tip);
				TextView txt_content = (TextView) tipPop.getPoPView()
						.findViewById(R.id.txt_content);
				txt_content.setText(getString(R.string.update_success_tip));

				// Pressing the popup's right button closes the whole recovery screen, not just the
				// popup.
				tipPop.registerClick(R.id.btn_right, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				});

			} else if (code == 155) {
				Toast.makeText(getActivity(), getString(R.string.ILLEGAL),
						Toast.LENGTH_SHORT).show();
			} else if (code == 24) {
				Toast.makeText(getActivity(),
						getString(R.string.PHONE_ILLEGAL), Toast.LENGTH_SHORT)
						.show();
			} else if (code == 163) {
				Toast.makeText(getActivity(), getString(R.string.CODE_ERROR),
						Toast.LENGTH_SHORT).show();
			} else if (code == 21) {
				Toast.makeText(getActivity(), "账号不存在", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(getActivity(), "修改失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 重置密码
	 */
	private void resetPwd() {

		AsyncRequest resetPwdRequest = new AsyncRequest() {

			@Override
			public void RequestComplete(Object obj, Object result) {
				int status = ((JSONObject) result).optInt("Status");
				if (status == 200) {
					Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT)
							.show();
					getActivity().finish();
				} else if (status == 109) {
					Toast.makeText(getActivity(),
							((JSONObject) result).optInt("Message"),
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void RequestError(Object obj, int errorId, String msg) {

			}
		};
		// The phone is trimmed, but the new password and the code are sent exactly as typed,
		// matching check(), where the password length counts spaces too.
		LoginManager.getInstance().renewPassword(getActivity(),
				edtPhone.getText().toString().trim(),
				edtNewPwd.getText().toString(),
				edtCheckCode.getText().toString(), reNewPassWordDataHandler);

	}

	DataHandler checkCodeDataHandler = new DataHandler() {
		@Override
		public void onData(int code, String reason, Object other) {
			// Re-enabled on every reply so a failed request can be retried; on success the timer's
			// ticks disable it again for the countdown.
			btnCode.setEnabled(true);
			if (code == 1) {
				// 60000 ms with a 1000 ms interval gives a once-per-second label counting down
				// from 59 before onFinish restores the button.
				mc = new MyCount(60000, 1000);
				mc.start();
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.checkCode_send_error),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	void sendCheckCode() {
		// Disabled before the request goes out so repeated taps cannot start a second request
		// while waiting for checkCodeDataHandler.
		btnCode.setEnabled(false);
		LoginManager.getInstance().getMobileCheckCode(getActivity(),
				edtPhone.getText().toString().trim(), true, checkCodeDataHandler);
	}

	private void requestCheckCode() {
		AsyncRequest requestCheck = new AsyncRequest() {
			@Override
			public void RequestComplete(Object obj, Object result) {
				String stringMessage = ((JSONObject) result)
						.optString("Message");
				if (!stringMessage.isEmpty()) {
					Toast.makeText(getActivity(), stringMessage,
							Toast.LENGTH_SHORT).show();
				}
				if (((JSONObject) result).optInt("Status") == 200) {
					mc = new MyCount(60000, 1000);
					mc.start();
				}

			}

			@Override
			public void RequestError(Object obj, int errorId, String msg) {
			}
		};
		LoginManager.getInstance().sendCheckCodeForFindPwd(requestCheck,
				edtPhone.getText().toString().trim());
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops pending ticks, which would otherwise keep calling getResources and updating
		// btnCode after the fragment is gone.
		if (mc != null) {
			mc.cancel();
		}
	}

	/**
	 * 验证输入的手机号是否合法
	 * 
	 */
	private boolean checkPhone() {
		// Rejects an entry that is empty after trimming, then any whose trimmed length is not 11;
		// only the length is checked, so " 1234567890a " trims to 11 characters and passes.
		if (edtPhone.getText().toString().trim().equals("")) {
			Toast.makeText(getActivity(), R.string.phone_cannot_null,
					Toast.LENGTH_SHORT).show();
		} else if (edtPhone.getText().toString().trim().length() != 11) {
			Toast.makeText(getActivity(), R.string.phone_must_11,
					Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;

	}

	private boolean check() {
		// Checks in order: code present, both passwords present, passwords equal, then 6 to 20
		// characters; the first failure shows its toast and returns false, so "abc12" in both
		// fields shows only the length message. The code is not trimmed, so one made only of
		// spaces passes.
		if (edtCheckCode.getText().toString().equals("")) {
			Toast.makeText(getActivity(), R.string.checkCode_please,
					Toast.LENGTH_SHORT).show();
		} else {
			if (TextUtils.isEmpty(edtNewPwd.getText())
					|| TextUtils.isEmpty(edtNewPwdConfirm.getText())) {
				Toast.makeText(getActivity(), R.string.pwd_cannot_null,
						Toast.LENGTH_SHORT).show();
			} else {
				if (!edtNewPwd.getText().toString()
						.equals(edtNewPwdConfirm.getText().toString())) {
					Toast.makeText(getActivity(), R.string.pwd_not_same,
							Toast.LENGTH_SHORT).show();
				} else {
					if (edtNewPwd.getText().toString().length() < 6
							|| edtNewPwd.getText().toString().length() > 20
							|| edtNewPwdConfirm.getText().toString().length() < 6
							|| edtNewPwdConfirm.getText().toString().length() > 20) {
						Toast.makeText(getActivity(), R.string.pwd_must_6_20,
								Toast.LENGTH_SHORT).show();
					} else {
						return true;
					}
				}
			}

		}
		return false;
	}

	/**
	 * Drives the code button during the wait: onTick shows the whole seconds left (45500 ms gives
	 * 45) on a disabled button with the waiting background, and onFinish restores the title colour
	 * and the request label and enables the button.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			btnCode.setBackgroundColor(getResources().getColor(
					R.color.bg_title));
			btnCode.setTextColor(getResources().getColor(R.color.white));
			btnCode.setText("获取验证码");
			btnCode.setEnabled(true);

		}

		@Override
		public void onTick(long millisUntilFinished) {
			btnCode.setBackgroundColor(getResources().getColor(
					R.color.bg_btn_send_identify_code));
			btnCode.setTextColor(getResources().getColor(R.color.white));
			btnCode.setText("已发送(" + millisUntilFinished / 1000 + ")");
			btnCode.setEnabled(false);

		}
	}

}
