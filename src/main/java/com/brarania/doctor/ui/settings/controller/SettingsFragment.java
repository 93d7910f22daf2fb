/*
 * Doctor settings screen: links to phone, password and security-question changes, a call-me
 * toggle, cache and chat clearing, and logout. onCreateView inflates the layout, shows the current
 * cache size, wires one listener to all eight clickable ids and draws the toggle from the cached
 * doctor. The toggle and logout go to the server and change local state only after status 1.
 * Clearing the cache and chat history is local and immediate. A successful logout restarts at
 * LoginActivity in a fresh task.
 */
package com.brarania.doctor.ui.settings.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.CacheManager;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.LoginManager;
import com.brarania.common.business.chat.ChatDAO;
import com.brarania.common.model.Doctor;
import com.brarania.doctor.ui.login.LoginActivity;
import com.brarania.doctor.ui.login.controller.protection.ModifyEncryptActivity;

/**
 * ClassName: SettingsFragment <br>
 * Function: 医生设置：修改手机号、修改密码、密保问题、允许患者来电、清除缓存和聊天记录、退出登录. <br>
 */
public class SettingsFragment extends AbsBaseFragment {
	/**
	 * Kept so showCallMe can find the switch images after onCreateView returns.
	 */
	private View view;
	private TextView txtCacheSize;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_settings, container, false);
		((TextView) view.findViewById(R.id.txt_title)).setText(R.string.set_up);
		txtCacheSize = (TextView) view.findViewById(R.id.txt_cache_size);
		txtCacheSize.setText(CacheManager.getInstance().getCacheSize(getActivity()));
		// Every id here must exist in fragment_settings, or setOnClickListener is called on null
		// and throws.
		int[] ids = {R.id.imgView_title_back, R.id.txt_fix_phone, R.id.txt_fix_pwd, R.id.txt_update_protection,
				R.id.layout_phone, R.id.txt_clear_local_cache, R.id.txt_clear_chat_records, R.id.txt_exit};
		for (int id : ids) {
			view.findViewById(id).setOnClickListener(listener);
		}
		showCallMe();
		return view;
	}

	/** 允许来电开关 */
	private void showCallMe() {
		// Two images stand for the switch, and one is visible at a time, matching the cached
		// doctor's flag.
		boolean enabled = ((Doctor) AppContext.getAppContext().getCurrentUser()).isEnableCallMe();
		view.findViewById(R.id.image_switch_on).setVisibility(enabled ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.image_switch_off).setVisibility(enabled ? View.GONE : View.VISIBLE);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The doctor is read again on each click and made final, so the request handler below
			// updates that same object.
			final Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
			switch (v.getId()) {
				case R.id.imgView_title_back:
					performBack();
					break;
				case R.id.txt_fix_phone:
					performGoAction("gotoChangeMobile", null);
					break;
				case R.id.txt_fix_pwd:
					performGoAction("gotoChangePwd", null);
					break;
				case R.id.txt_update_protection:
					startActivity(new Intent(getActivity(), ModifyEncryptActivity.class));
					break;
				case R.id.layout_phone:
					// The wanted state is the opposite of the cached one. The cache and images
					// change only when the server answers 1, so on failure the switch stays as it
					// was.
					final boolean enable = !doctor.isEnableCallMe();
					DoctorManager.getInstance().enableCallMe(getActivity(), doctor.getDoctorId(), enable, new DataHandler() {
						@Override
						public void onData(int code, String reason, Object data) {
							if (code == 1) {
								doctor.setEnableCallMe(enable);
								showCallMe();
							} else {
								HttpResponseManager.getInstance().handleError(getActivity(), 266, code);
							}
						}
					});
					break;
				case R.id.txt_clear_local_cache:
					CacheManager.getInstance().clearCache(getActivity());
					// The label is set to 0KB directly rather than measured again.
					txtCacheSize.setText("0KB");
					break;
				case R.id.txt_clear_chat_records:
					// History is cleared at once, and the success toast shows after the call
					// returns.
					ChatDAO.getInstance().clearAllChatHistory();
					Toast.makeText(getActivity(), getString(R.string.clear_success), Toast.LENGTH_SHORT).show();
					break;
				case R.id.txt_exit:
					// Logout sends the user id, user token and access token, and the result goes
					// to logoutDataHandler.
					LoginManager.getInstance().logout(getActivity(), String.valueOf(doctor.getUserInfo().getUserId()),
							doctor.getUserToken(), doctor.getAccessToken(), logoutDataHandler);
					break;
			}
		}
	};

	DataHandler logoutDataHandler = new DataHandler() {
		@Override
		public void onData(int statusCode, String message, Object object) {
			if (statusCode == 1) {
				Toast.makeText(getActivity(), getString(R.string.logout_success), Toast.LENGTH_SHORT).show();
				Intent i = new Intent(getActivity(), LoginActivity.class);
				// NEW_TASK together with CLEAR_TASK removes every activity in the task, so back
				// from the login screen cannot return here.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				getActivity().finish();
			} else {
				// A failed logout passes the status code to AppCommonService's handler, and the
				// user stays on this screen.
				AppCommonService.getInstance().handleError(getActivity(), statusCode);
			}
		}
	};
}
