/*
 * Lets the signed-in user change their password. Tapping finish runs check(), and only if every
 * rule passes does renewPassword send the old password, the new one and the confirmation to
 * LoginManager.changePassword. The reply comes back to changePwdDataHandler: status 1 shows a
 * success toast and goes back, six known failure codes each show their own message, and every
 * other code goes to HttpResponseManager.
 */
package com.brarania.patient.ui.settings.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.LoginManager;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.util.RegexUtil;

/**
 * 微聊病人端---修改密码.
 */
public class ChangePwdFragment extends AbsBaseFragment{
	View view;
	EditText originalPwd,newPwd,newPwdSure;
	ImageView backImg;
	TextView finishTxt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_change_pwd, container, false);
		init();
		return view;
	}

	/**
	 * Finds the three password fields and gives them the patient text colour. The back button
	 * returns to the previous screen, and the finish button sends the request only after check()
	 * passes.
	 */
	void init() {
		((RelativeLayout) view.findViewById(R.id.relLayout_title))
				.setBackgroundResource(R.color.bg_title_patient);
		int txtPatientColor = getResources().getColor(R.color.txt_patient);
		originalPwd = (EditText) view.findViewById(R.id.edt_original_pwd);
		newPwd = (EditText) view.findViewById(R.id.edt_new_pwd);
		newPwdSure = (EditText) view.findViewById(R.id.edt_new_pwd_sure);
		originalPwd.setTextColor(txtPatientColor);
		newPwd.setTextColor(txtPatientColor);
		newPwdSure.setTextColor(txtPatientColor);
		backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				performBack();
			}
		});

		finishTxt = (TextView) view.findViewById(R.id.txt_title_finish);
		finishTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (check()) {
					renewPassword();
				}
			}
		});

	}


	/* 修改密码的异步回调 */
	DataHandler changePwdDataHandler = new DataHandler() {

		@Override
		public void onData(int statusCode, String message, Object object) {
			// The reply can arrive after the fragment has been detached. In that case
			// getActivity() is null and a toast could not be shown, so the reply is ignored.
			if (getActivity() == null) {
				return;
			}
			if (statusCode == 1) {
				Toast.makeText(getActivity(),
						getString(R.string.fix_pwd_success),
						Toast.LENGTH_SHORT).show();
				performBack();
			}else if (statusCode ==22) {
				Toast.makeText(getActivity(), "原密码不正确", Toast.LENGTH_SHORT).show();
			}else if (statusCode ==158) {
				Toast.makeText(getActivity(), "用户不存在", Toast.LENGTH_SHORT).show();
			}else if (statusCode == 167) {
				Toast.makeText(getActivity(), "该用户被禁用了", Toast.LENGTH_SHORT).show();
			}else if (statusCode ==155) {
				Toast.makeText(getActivity(), "新密码非法字符", Toast.LENGTH_SHORT).show();
			}else if (statusCode ==156) {
				Toast.makeText(getActivity(), "新密码长度太长", Toast.LENGTH_SHORT).show();
			}else if (statusCode ==159) {
				Toast.makeText(getActivity(), "用户账号类型不正确", Toast.LENGTH_SHORT).show();
			}else {
				// Any status not handled above goes to the shared error handler together with the
				// fixed value 205.
				HttpResponseManager.getInstance().handleError(getActivity(),
						205, statusCode);
			}
		}
	};

	void renewPassword() {
		// Unlike the mobile-change screen, the text is sent exactly as typed, with spaces kept.
		LoginManager.getInstance().changePassword(getActivity(), originalPwd.getText().toString(),
				newPwd.getText().toString(), newPwdSure.getText().toString(), changePwdDataHandler);
	}

	// 检查密码填写是否符合规范
	boolean check() {
		// Applies the rules in order and shows the toast for the first one that fails. For
		// example, a new password "abc" fails the length rule before the match and pattern rules
		// are checked.
		boolean isChange = false;
		if (originalPwd.getText().toString().equals("")) {
			Toast.makeText(getActivity(),
					getString(R.string.original_pwd_cannot_null),
					Toast.LENGTH_SHORT).show();
		} else if (newPwd.getText().toString().equals("")) {
			Toast.makeText(getActivity(),
					getString(R.string.new_pwd_cannot_null),
					Toast.LENGTH_SHORT).show();
		} else if (newPwdSure.getText().toString().equals("")) {
			Toast.makeText(getActivity(),
					getString(R.string.new_pwd_sure_cannot_null),
					Toast.LENGTH_SHORT).show();
		} else if (originalPwd.getText().toString().length() < 6
				|| newPwd.getText().toString().length() < 6
				|| newPwdSure.getText().toString().length() < 6) {
			Toast.makeText(getActivity(), getString(R.string.pwd_too_short),
					Toast.LENGTH_SHORT).show();
		} else if (!newPwdSure.getText().toString()
				.equals(newPwd.getText().toString())) {
			Toast.makeText(getActivity(), getString(R.string.pwd_is_not_same),
					Toast.LENGTH_SHORT).show();
		} else if (!RegexUtil.checkPassword(newPwd.getText().toString())) {
			Toast.makeText(
					getActivity(),
					getResources()
							.getString(R.string.password_not_fit_law), Toast.LENGTH_SHORT)
					.show();
		} else {
			isChange = true;
		}
		return isChange;

	}

}
