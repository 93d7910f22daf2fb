/*
 * Settings screen for the signed-in user. It shows the local cache size, opens the mobile and
 * password change screens through named go-actions, clears the cache at once, and asks for
 * confirmation in a pop-up before clearing all chat history or logging out. A successful logout
 * opens the login screen that matches the application type as a new task and closes the current
 * activity.
 */
package com.brarania.patient.ui.settings.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.CacheManager;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.LoginManager;
import com.brarania.common.business.chat.ChatDAO;
import com.brarania.common.model.Patient;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.KeyBoardUtil;

/**
 * 微聊病人端---设置界面.
 */
public class SettingsFragment extends AbsBaseFragment {
	View view;
	ImageView backImg;
	TextView fixPhoneTxt, fixPwdTxt, clearLocalCacheTxt, clearChatRecordsTxt,
			exitTxt;
	/**
	 * Shows the cache size. It is read once when the view is created and set to "0KB" after the
	 * cache is cleared.
	 */
	private TextView txtCacheSize;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_settings_patient, container,
				false);
		txtCacheSize = (TextView) view.findViewById(R.id.txt_cache_size);
		txtCacheSize.setText(CacheManager.getInstance().getCacheSize(getActivity()));
		init();
		return view;
	}

	void init() {
		backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
		fixPhoneTxt = (TextView) view.findViewById(R.id.txt_fix_phone);
		fixPwdTxt = (TextView) view.findViewById(R.id.txt_fix_pwd);
		clearLocalCacheTxt = (TextView) view
				.findViewById(R.id.txt_clear_local_cache);
		clearChatRecordsTxt = (TextView) view
				.findViewById(R.id.txt_clear_chat_records);
		exitTxt = (TextView) view.findViewById(R.id.txt_exit);
		fixPhoneTxt.setOnClickListener(listener);
		fixPwdTxt.setOnClickListener(listener);
		clearLocalCacheTxt.setOnClickListener(listener);
		clearChatRecordsTxt.setOnClickListener(listener);
		exitTxt.setOnClickListener(listener);
		backImg.setOnClickListener(listener);

	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The soft keyboard is hidden before any action, so it does not stay open over the
			// next screen or pop-up.
			KeyBoardUtil.hide(getActivity());
			switch (v.getId()) {
			case R.id.imgView_title_back:
				performBack();
				break;
			case R.id.txt_fix_phone:
				// The host screen receives the action name as a string, and no arguments are
				// passed with it.
				performGoAction("gotoChangeMobile", null);
				break;
			case R.id.txt_fix_pwd:
				performGoAction("gotoChangePwd", null);
				break;
			case R.id.txt_clear_local_cache:
				CacheManager.getInstance().clearCache(getActivity());
				// The label is set directly instead of asking CacheManager for the size again.
				txtCacheSize.setText("0KB");
				break;
			case R.id.txt_clear_chat_records:
				// A new pop-up is built on each tap. A tap on the background or the right button
				// only closes it, and the left button clears the history.
				final CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(
						getActivity(), R.layout.dialog_common);
				View popView = tipPopWindow.getPoPView();
				tipPopWindow.registerDismissClick(R.id.layout_bg);
				tipPopWindow.registerDismissClick(R.id.btn_right);
				TextView txtTitle = (TextView) popView
						.findViewById(R.id.txt_title);
				popView.findViewById(R.id.txt_content).setVisibility(View.GONE);
				((Button) popView.findViewById(R.id.btn_right)).setText("取消");
				((Button) popView.findViewById(R.id.btn_left)).setText("清空");
				txtTitle.setText(getString(R.string.clear_chat_records));
				tipPopWindow.registerClick(R.id.btn_left,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// All chat history is cleared, a toast is shown, and then the
								// pop-up is closed.
								ChatDAO.getInstance().clearAllChatHistory();
								Toast.makeText(getActivity(),
										getString(R.string.clear_success),
										Toast.LENGTH_SHORT).show();
								tipPopWindow.dismiss();
							}
						});

				break;
			case R.id.txt_exit:
				logout();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Uses the same confirmation pop-up as clearing chat history. The left button sends the logout
	 * request with the current user's id and tokens and closes the pop-up right away, without
	 * waiting for the reply.
	 */
	void logout() {
		final CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(
				getActivity(), R.layout.dialog_common);
		View popView = tipPopWindow.getPoPView();
		tipPopWindow.registerDismissClick(R.id.layout_bg);
		tipPopWindow.registerDismissClick(R.id.btn_right);
		TextView txtTitle = (TextView) popView.findViewById(R.id.txt_title);
		popView.findViewById(R.id.txt_content).setVisibility(View.GONE);
		((Button) popView.findViewById(R.id.btn_right)).setText("取消");
		((Button) popView.findViewById(R.id.btn_left)).setText("退出");
		txtTitle.setText("确定要退出登录吗？");
		tipPopWindow.registerClick(R.id.btn_left, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast throws a ClassCastException if the current user is not a Patient.
				Patient p = (Patient) AppContext.getAppContext()
						.getCurrentUser();
				LoginManager.getInstance().logout(getActivity(),
						String.valueOf(p.getUserInfo().getUserId()),
						p.getUserToken(), p.getAccessToken(),
						logoutDataHandler);
				tipPopWindow.dismiss();
			}
		});
	}

	/* 登出数据返回 */
	DataHandler logoutDataHandler = new DataHandler() {

		@Override
		public void onData(int statusCode, String message, Object object) {
			// Status 1 means the logout succeeded. Any other status goes to
			// AppCommonService.handleError.
			if (statusCode == 1) {
				Toast.makeText(getActivity(),
						getString(R.string.logout_success), Toast.LENGTH_SHORT)
						.show();
				Intent i = null;
				// Application type 1 opens the doctor login screen. Every other value opens the
				// patient login screen.
				if(AppContext.getAppContext().getApplicationType()==1){
					i = new Intent(getActivity(),
							com.brarania.doctor.ui.login.LoginActivity.class);
				}else{
					i = new Intent(getActivity(),
							com.brarania.patient.ui.login.LoginActivity.class);
				}
				// NEW_TASK together with CLEAR_TASK empties the existing task, so pressing back
				// from the login screen cannot return to the signed-in screens. The current
				// activity is finished as well.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				getActivity().finish();
			} else {
				AppCommonService.getInstance().handleError(getActivity(),
						statusCode);
			}
		}
	};

}
