/*
 * Serves as the patient entry screen, whose two buttons open either registration or sign-in. Each
 * choice replaces the container content and is added to the back stack, so pressing back returns
 * here. A data handler is also declared that opens the main tab screen on a success state and
 * passes any other state to the common error handler.
 */
package com.brarania.patient.ui.login.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.DataHandler;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.patient.ui.MainTabActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginFragment extends AbsBaseFragment{

    public static String TAG = LoginFragment.class.getName();

    private static Logger logger = LoggerFactory.getLogger(LoginFragment.class);

    ImageButton loginBtn;
    ImageButton registerBtn;

    private View view;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_login_patient,
                container, false);
        init();
        return view;
    }

    private void init() {

        loginBtn = (ImageButton) view.findViewById(R.id.btn_login);
        registerBtn = (ImageButton) view.findViewById(R.id.btn_register);

        loginBtn.setOnClickListener(listener);
        registerBtn.setOnClickListener(listener);
    }

    /**
     * One listener serves both buttons and dispatches on the clicked view's id.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The soft keyboard is hidden before switching screens so that it does not stay open
            // over the next fragment.
            KeyBoardUtil.hide(getActivity());
            switch (v.getId()) {
            case R.id.btn_register://跳转注册
                RegisterUserInfoFragment registerFragment
                    = new RegisterUserInfoFragment();
                // addToBackStack(null) keeps this screen underneath, so back returns to it.
                getFragmentManager().beginTransaction()
                  .replace(R.id.container, registerFragment,
                    RegisterUserInfoFragment.TAG).addToBackStack(null)
                  .commit();
                break;
            case R.id.btn_login://跳转登录
                SignInFragment loginFragment = new SignInFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, loginFragment, SignInFragment.TAG)
                        .addToBackStack(null)
                        .commit();
                break;
            default:
                break;
            }
        }
    };

    /**
     * 监听服务处理成功
     */
    DataHandler autoAuthDataHandler = new DataHandler() {
        @Override
        public void onData(int state, String message, Object postData) {
            if (state == 1) {
                /**
                 * 登录成功,进入主界面.
                 */
                getActivity().finish();
                Intent intent = new Intent(getActivity(), MainTabActivity.class);
                startActivity(intent);
            } else {
                // Every non-success state goes to the shared error handler along with the current
                // activity.
                AppCommonService.getInstance().handleError(getActivity(), state);
            }
        }
    };

}
