/*
 * Final registration step for a doctor: the user enters an SMS code and a password, and these are
 * submitted with the profile held in RegisterUserInfoFragment.doctor. On success it sets up the
 * chat service and calls doctorLoginSuccess. A CountDownTimer subclass locks the send-code button
 * and shows the seconds left, and onStop and onStart pause and rebuild it through remainingMillis.
 * Pressing the send button builds a pop-up first: its right button opens
 * RegisterByProtectionActivity, and its left button resets a counter so the next press requests a
 * code.
 */
package com.brarania.doctor.ui.login.controller;

import android.app.ProgressDialog;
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
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.LoginManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.common.util.MD5Utils;
import com.brarania.common.util.RegexUtil;
import com.brarania.doctor.ui.login.controller.protection.RegisterByProtectionActivity;

public class FinishRegisterFragment extends AbsBaseFragment {

    private View view;
    private ImageView backImg;
    private TextView finishTxt;
    private Button sendIdentifyCodeBtn;
    private EditText checkCodeEdt;
    private EditText passwordEdt;
    private String phone;

    /**
     * Sixty-second resend countdown. It starts in onCreate and again after each successful code
     * request, is cancelled in onStop, and resumes in onStart with the time that was left.
     */
    private MyCount mc;
    /**
     * Milliseconds left on the countdown, written on every tick and zeroed by onFinish; onStart
     * uses it to rebuild the timer after onStop cancelled it.
     */
    private long remainingMillis;
    /**
     * Shown only when a registration request goes out, and dismissed when registerDataHandler gets
     * any reply.
     */
    private ProgressDialog dialog;

    private int SUBNUMBER = 1;
    private int RESULT = 2;
    /**
     * Counts send-button presses; starting at 1 means the first press already reaches 2 and takes
     * the pop-up branch instead of requesting a code.
     */
    private int sendTimes = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the send button for 60 seconds from creation, ticking once a second; no code
        // request is made here.
        mc = new MyCount(60 * 1000, 1000);
        mc.start();

        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.loading));
        // Appending an empty string turns the mobile into a String, so a null mobile becomes the
        // text null.
        phone = RegisterUserInfoFragment.doctor.getUserInfo().getMobile() + "";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Example: stopped with 42,000 ms left, the fragment starts a fresh 42-second timer here;
        // at zero, as after onFinish, nothing restarts.
        if (remainingMillis > 0) {
            mc = new MyCount(remainingMillis, 1000);
            mc.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel does not call onFinish, so remainingMillis keeps its last tick value for onStart.
        mc.cancel();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_finish_reset_pwd, container, false);
        init();

        return view;
    }

    private void init() {
        backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
        finishTxt = (TextView) view.findViewById(R.id.txt_title_finish);
        TextView titleTxt = (TextView) view.findViewById(R.id.txt_title);
        titleTxt.setText(R.string.edit_profile);
        sendIdentifyCodeBtn = (Button) view.findViewById(R.id.btn_send_identify_code);
        checkCodeEdt = (EditText) view.findViewById(R.id.edt_identify_code);
        passwordEdt = (EditText) view.findViewById(R.id.edt_password);

        finishTxt.setOnClickListener(listener);
        sendIdentifyCodeBtn.setOnClickListener(listener);
        backImg.setOnClickListener(listener);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            KeyBoardUtil.hide(getActivity());
            switch (v.getId()) {
                case R.id.imgView_title_back:
                    performBack();
                    break;
                case R.id.txt_title_finish:
                    register();
                    break;
                case R.id.btn_send_identify_code:

                    // Disabled at once; each pop-up button enables it again, and on the request
                    // path a failed reply re-enables it while a successful one leaves it to the
                    // countdown.
                    sendIdentifyCodeBtn.setEnabled(false);

                    // Trace: from 1 this becomes 2 and the pop-up branch runs; after the left
                    // button sets it to 0, the next press makes it 1, so sendCheckCode runs and
                    // sets it back to 1.
                    sendTimes = sendTimes + 1;
                    if (sendTimes > 1) {
                        final CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(getActivity(), R.layout.dialog_common_register);
                        View view = tipPopWindow.getPoPView();
                        tipPopWindow.registerDismissClick(R.id.layout_bg);
                        TextView tipTxt = (TextView) view.findViewById(R.id.txt_title);
                        // Asks whether the user, not having received the code in time, wants to
                        // skip this page and register with security questions.
                        tipTxt.setText("  手机未能及时查收到验证码,您是否需要跳过此页面,使用密保问题注册");
                        tipPopWindow.registerClick(R.id.btn_right, new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                sendIdentifyCodeBtn.setEnabled(true);
                                tipPopWindow.dismiss();
                                // The phone number is stored in the app-wide context; the intent
                                // carries no extras.
                                AppContext.getInstance().setPhone(phone);
                                startActivity(new Intent(getActivity(), RegisterByProtectionActivity.class));
                            }
                        });
                        tipPopWindow.registerClick(R.id.btn_left, new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                sendIdentifyCodeBtn.setEnabled(true);
                                tipPopWindow.dismiss();
                                sendTimes = 0;
                            }
                        });
                        tipPopWindow.setCancelable(false);
                    } else {
                        sendCheckCode();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //结束注册
    void register() {
        // Checks stop at the first failure in this order: empty password, empty code, fewer than
        // six characters, then RegexUtil.checkPassword; only a form that passes all four reaches
        // the network.
        if (TextUtils.isEmpty(passwordEdt.getText())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.password_cannot_null), Toast.LENGTH_SHORT)
                    .show();
        } else if (TextUtils.isEmpty(checkCodeEdt.getText())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.checkword_cannot_null), Toast.LENGTH_SHORT)
                    .show();
        } else if (passwordEdt.getText().toString().length() < 6) {
            Toast.makeText(getActivity(), getString(R.string.pwd_too_short), Toast.LENGTH_SHORT)
                    .show();
        } else {
            String checkCode = checkCodeEdt.getText().toString();
            String password = passwordEdt.getText().toString();

            if (!RegexUtil.checkPassword(password)) {
                Toast.makeText(getActivity(), getResources().getString(R.string.password_not_fit_law),
                        Toast.LENGTH_SHORT).show();
            } else {
                dialog.show();

                LoginManager.getInstance().registerDoctor(getActivity(), password, false, checkCode, 0, 0, "", "",
                        RegisterUserInfoFragment.doctor, registerDataHandler);
            }
        }
    }

    DataHandler registerDataHandler = new DataHandler() {
        @Override
        public void onData(final int code, final String msg, final Object obj) {

            // Dismissed before branching so every reply, success or error, clears the loading
            // dialog.
            if (dialog != null) {
                dialog.dismiss();
            }
            if (code == 1) {
                // The current user in AppContext is cast to Doctor and its id goes through
                // Integer.valueOf; the chat service gets the MD5 digest of the password still in
                // the field.
                AppCommonService.getInstance().setupChatService(Integer.valueOf(((Doctor) AppContext.getAppContext().getCurrentUser())
                        .getDoctorId()), MD5Utils.getStringDigest(passwordEdt.getText().toString()));
                AppCommonService.getInstance().doctorLoginSuccess(getActivity());
            } else if (code == 155) {
                Toast.makeText(getActivity(), getString(R.string.ILLEGAL),
                        Toast.LENGTH_SHORT).show();
            } else if (code == 156) {
                Toast.makeText(getActivity(), getString(R.string.TOO_LONG),
                        Toast.LENGTH_SHORT).show();
            } else if (code == 163) {
                Toast.makeText(getActivity(), getString(R.string.CODE_ERROR),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.register_error),
                        Toast.LENGTH_SHORT).show();
            }

        }
    };

    void sendCheckCode() {
        sendTimes = 1;
        LoginManager.getInstance().getMobileCheckCode(getActivity(),
                RegisterUserInfoFragment.doctor.getUserInfo().getMobile() + "", false, checkCodeDataHandler);
    }

    DataHandler checkCodeDataHandler = new DataHandler() {
        @Override
        public void onData(final int code, final String msg, final Object data) {
            // Only a successful request restarts the 60-second lock; on failure the shared error
            // handler reports the code and the button is enabled for a retry.
            if (code == 1) {
                mc = new MyCount(60 * 1000, 1000);
                mc.start();
            } else {
                HttpResponseManager.getInstance().handleError(getActivity(), 102, code);
                sendIdentifyCodeBtn.setEnabled(true);
            }

        }
    };

    class MyCount extends CountDownTimer {

        public MyCount(final long millisInFuture, final long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            remainingMillis = 0;
            sendIdentifyCodeBtn.setBackgroundColor(getActivity().getResources()
                    .getColor(R.color.white));
            sendIdentifyCodeBtn.setTextColor(getActivity().getResources()
                    .getColor(R.color.txt_doctor));
            sendIdentifyCodeBtn.setText(getActivity()
                    .getResources().getString(R.string.sign_in_resend_identify_code));
            sendIdentifyCodeBtn.setEnabled(true);
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            // Example: at 59,400 ms the label shows (59), as the division by 1000 truncates.
            remainingMillis = millisUntilFinished;
            sendIdentifyCodeBtn.setBackgroundColor(getActivity().getResources()
                    .getColor(R.color.bg_btn_send_identify_code));
            sendIdentifyCodeBtn.setTextColor(getActivity().getResources()
                    .getColor(R.color.white));
            sendIdentifyCodeBtn.setText(getActivity().getResources()
                    .getString(R.string.code_send) + "(" + millisUntilFinished / 1000 + ")");
            // Re-disabled on every tick, so even if a pop-up button enabled it, the next tick
            // locks it again until onFinish.
            sendIdentifyCodeBtn.setEnabled(false);
        }
    }
}
