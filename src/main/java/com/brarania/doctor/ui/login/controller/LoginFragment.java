/*
 * Shows the doctor login screen with two image buttons. Each one hands navigation to the base
 * class through performGoAction: registration with a bundle flag, and sign-in with no arguments.
 */
package com.brarania.doctor.ui.login.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginFragment extends AbsBaseFragment {

	/**
	 * Public tag holding the fully qualified class name.
	 */
	public static String TAG = LoginFragment.class.getName();
	private static Logger logger = LoggerFactory
			.getLogger(LoginFragment.class);

	private ImageButton registerBtn;
	private ImageButton loginBtn;
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_login_doctor, container, false);
		((RelativeLayout) view.findViewById(R.id.layout_bg))
				.setBackgroundResource(R.drawable.bg_login_doctor);
		init();
		return view;
	}

	private void init() {
		loginBtn = (ImageButton) view.findViewById(R.id.btn_login);
		registerBtn = (ImageButton) view.findViewById(R.id.btn_register);
		loginBtn.setOnClickListener(listener);
		registerBtn.setOnClickListener(listener);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_register:
						// The bundle carries a "register" key whose value is also "register",
						// passed with the "gotoRegister" action.
						Bundle bundle = new Bundle();
						bundle.putString("register", "register");
						performGoAction("gotoRegister", bundle);
					break;

				case R.id.btn_login:
					// Sign-in passes a null bundle, so it sends no extra data.
					performGoAction("gotoSignIn", null);
					break;

				default:
					break;
			}
		}
	};
}
