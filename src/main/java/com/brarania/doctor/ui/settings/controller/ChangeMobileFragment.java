/*
 * Lets a signed-in user move the account to a new mobile number, confirmed by an SMS code and a
 * new password. The send button is disabled on tap, and sendCheckCode asks LoginManager for a code
 * for the new number. On success, checkCodeDataHandler starts the shared MyCount countdown, which
 * keeps the button disabled and shows the seconds left; on failure it re-enables the button. The
 * finish button runs check() and then sends the current user's id, tokens and all the stripped
 * inputs to changeAccount. accountDataHandler then either returns to the previous screen or hands
 * the error code on.
 */
package com.brarania.doctor.ui.settings.controller;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.LoginManager;
import com.brarania.common.model.User;
import com.brarania.common.util.KeyBoardUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ChangeMobileFragment extends AbsBaseFragment{
    private View view;
    /**
     * Inputs read by check() and changeAccount; spaces are stripped only when values are sent,
     * while check() tests the raw text.
     */
    private EditText originalMobileEdt,originalPwd,newMobileEdt,newPwdEdt,newPwdSureEdt,identifyEdt;
    private ImageView backImg;
    private TextView finishTxt;
    private TextView sendIdentifyTxt;
    private int SUBNUMBER = 1,RESULT = 2;
    /**
     * Created once in onCreate, started only by checkCodeDataHandler after a successful code
     * request, and cancelled in onDestroy.
     */
    private MyCount mc;
    private int secondTotal = 60;
    TimerTask task;
    private Timer timer;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs for 60000 ms with a tick every 1000 ms, so the send button shows whole seconds
        // left, counting down toward 1 before onFinish restores it.
        mc = new MyCount(60000, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ticks before the fragment is detached, because onTick and onFinish call
        // getActivity(), which is null once the fragment is detached.
        mc.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_change_mobile, container, false);
        // init must run after view is assigned, because every lookup goes through
        // view.findViewById.
        init();
        return view;
    }

    /**
     * Binds the inflated layout's views to fields and routes the back, finish and send-code views
     * through the one shared listener.
     */
    void init(){
        backImg = (ImageView)view.findViewById(R.id.imgView_title_back);
        finishTxt = (TextView)view.findViewById(R.id.txt_title_finish);

        originalMobileEdt = (EditText)view.findViewById(R.id.edt_original_mobile_phone);
        originalPwd = (EditText)view.findViewById(R.id.edt_original_pwd);

        newMobileEdt = (EditText)view.findViewById(R.id.edt_new_mobile_phone);
        identifyEdt = (EditText)view.findViewById(R.id.edt_identify);

        newPwdEdt = (EditText)view.findViewById(R.id.edt_new_pwd);
        newPwdSureEdt = (EditText)view.findViewById(R.id.edt_new_pwd_sure);

        sendIdentifyTxt = (TextView)view.findViewById(R.id.txt_send_identify);
        sendIdentifyTxt.setOnClickListener(listener);
        backImg.setOnClickListener(listener);
        finishTxt.setOnClickListener(listener);
    }

    /**
     * Tests fields in on-screen order and stops at the first problem, showing a single toast. For
     * example, if every field is filled except the code, only identify_cannot_null is shown and
     * false is returned. A field holding only spaces is not empty here, although it is sent as an
     * empty string.
     */
    boolean check(){
        boolean isCheckFinish = false;
        if (originalMobileEdt.getText().toString().equals("")){
            Toast.makeText(getActivity(),getString(R.string.original_mobile_phone),Toast.LENGTH_SHORT).show();
        }
        else if (originalPwd.getText().toString().equals("")){
            Toast.makeText(getActivity(),getString(R.string.original_pwd_cannot_null),Toast.LENGTH_SHORT).show();
        }
        else if (newMobileEdt.getText().toString().equals("")){
            Toast.makeText(getActivity(),getString(R.string.new_mobile_cannot_null),Toast.LENGTH_SHORT).show();
        }
        else if (identifyEdt.getText().toString().equals("")){
            Toast.makeText(getActivity(),getString(R.string.identify_cannot_null),Toast.LENGTH_SHORT).show();
        }
        else if (newPwdEdt.getText().toString().equals("")){
            Toast.makeText(getActivity(),getString(R.string.new_pwd_cannot_null),Toast.LENGTH_SHORT).show();
        }
        else if (newPwdSureEdt.getText().toString().equals("")){
            Toast.makeText(getActivity(),getString(R.string.new_pwd_sure_cannot_null),Toast.LENGTH_SHORT).show();
        }
        else if (!newPwdEdt.getText().toString().equals(newPwdSureEdt.getText().toString()))
            Toast.makeText(getActivity(),getString(R.string.pwd_is_not_same),Toast.LENGTH_SHORT).show();
        else{
            isCheckFinish = true;
        }
        return isCheckFinish;
    }

    /**
     * Runs after the listener has already disabled the send button, so the empty-number branch
     * must re-enable it to allow a retry. Otherwise spaces are removed before the request, e.g.
     * "123 456" becomes "123456".
     */
    void sendCheckCode(){
        if (newMobileEdt.getText().toString().equals("")){
            Toast.makeText(getActivity(),getString(R.string.phone_cannot_null),Toast.LENGTH_SHORT).show();
            sendIdentifyTxt.setEnabled(true);
        }
        else{
            LoginManager.getInstance().getMobileCheckCode(getActivity(),newMobileEdt.getText().toString().replace(" ", ""),false,checkCodeDataHandler);
        }
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the soft keyboard on every click before dispatching on the view id.
            KeyBoardUtil.hide(getActivity());
            switch (v.getId()){
                case R.id.imgView_title_back://返回
                    performBack();
                    break;
                case R.id.txt_title_finish://完成
                    // Takes the user id, user token and access token from the current user held by
                    // AppContext; the request is sent only after every check() rule passes.
                    if (check() == true){
                        User u = AppContext.getAppContext().getCurrentUser();
                        LoginManager.getInstance().changeAccount(getActivity(),
                                String.valueOf(u.getUserInfo().getUserId()),
                                u.getUserToken(),
                                u.getAccessToken(),originalMobileEdt.getText().toString().replace(" ", "")
                                ,newMobileEdt.getText().toString().replace(" ", "")
                                ,originalPwd.getText().toString().replace(" ", ""),
                                newPwdEdt.getText().toString().replace(" ", ""),
                                newPwdSureEdt.getText().toString().replace(" ", ""),
                                identifyEdt.getText().toString().replace(" ", ""),
                                accountDataHandler);
                    }
                    break;
                case R.id.txt_send_identify:
                    // Disabled before the request so repeated taps cannot send several codes; it
                    // becomes enabled again only through sendCheckCode's empty branch, the failure
                    // handler or the countdown's onFinish.
                    sendIdentifyTxt.setEnabled(false);
                    sendCheckCode();
                    break;
            }
        }
    };
    /**
     * resultCode 1 means the change succeeded; any other code goes to HttpResponseManager together
     * with the fixed value 206.
     */
    DataHandler accountDataHandler = new DataHandler() {
        @Override
        public void onData(int resultCode,String msg, Object result) {
            if (resultCode == 1){
                Toast.makeText(getActivity(),getString(R.string.fix_success),Toast.LENGTH_SHORT).show();
                performBack();
            }
            else{
                HttpResponseManager.getInstance().handleError(getActivity(),206,resultCode);
            }
        }
    };
    /**
     * On success the countdown takes over the button state; on failure the button is enabled again
     * at once, so the user can retry without waiting.
     */
    DataHandler checkCodeDataHandler = new DataHandler() {
        @Override
        public void onData(int resultCode,String msg, Object result) {
            if (resultCode == 1)
            {//成功
                mc.start();
            }else
            {
                HttpResponseManager.getInstance().handleError(getActivity(),102,resultCode);
                sendIdentifyTxt.setEnabled(true);
            }
        }
    };
    /**
     * Each tick restyles the send button and keeps it disabled; onFinish switches it to orange
     * with the resend text and enables it.
     */
    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            sendIdentifyTxt.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_btn_send_identify_code));
            sendIdentifyTxt.setTextColor(getActivity().getResources().getColor(R.color.white));
            // Integer division truncates the remaining time, e.g. 45300 ms left shows 45.
            sendIdentifyTxt.setText ((millisUntilFinished / 1000) + "秒后重发");
            sendIdentifyTxt.setEnabled(false);
        }
        @Override
        public void onFinish() {
            sendIdentifyTxt.setBackgroundColor(getActivity().getResources().getColor(R.color.orange));
            sendIdentifyTxt.setTextColor(getActivity().getResources().getColor(R.color.white));
            sendIdentifyTxt.setText(getActivity().getResources().getString(R.string.sign_in_resend_identify_code));
            sendIdentifyTxt.setEnabled(true);
        }
    }
}
