/*
 * Final step of the forgotten-password flow: the user enters an SMS code and a new password for
 * the number in ForgetPasswordFragment.phone_number. After a successful reset the fragment logs in
 * with that number and the new password, then sets up the chat service and calls
 * doctorLoginSuccess. A CountDownTimer subclass locks the send-code button for sixty seconds and
 * shows the seconds left, while onStop and onStart pause and rebuild it through remainingMillis.
 * Server replies arrive through DataHandler callbacks, and each returns early once the fragment
 * has no activity.
 */
package com.brarania.doctor.ui.login.controller;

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
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.common.util.MD5Utils;
import com.brarania.common.util.RegexUtil;

public class FinishResetPwdFragment extends AbsBaseFragment {

    private View view;
    private ImageView backImg;
    private TextView finishTxt;
    private Button sendIdentifyCodeBtn;
    private EditText checkCodeEdt;
    private EditText passwordEdt;

    /**
     * Sixty-second resend countdown. It starts in onCreate and after each successful code request,
     * is cancelled in onStop, and resumes in onStart with the time that was left.
     */
    private MyCount mc;
    /**
     * Time left at the last tick; zero after onFinish, which keeps onStart from rebuilding the
     * timer.
     */
    private long remainingMillis;

    private int SUBNUMBER = 1;
    private int RESULT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The countdown runs from creation, so the button stays locked for the first 60 seconds
        // without any request being made here.
        mc = new MyCount(60 * 1000, 1000);
        mc.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Example: stopped at 25,000 ms, the screen returns with a new 25-second timer.
        if (remainingMillis > 0) {
            mc = new MyCount(remainingMillis, 1000);
            mc.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel skips onFinish, so the button keeps its locked look while the fragment is
        // stopped.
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
                    renewPassword();
                    break;
                case R.id.btn_send_identify_code:
                    // No pop-up here: the button is disabled and the code requested at once, and
                    // checkCodeDataHandler re-enables it only on failure.
                    sendIdentifyCodeBtn.setEnabled(false);
                    sendCheckCode();
                    break;
            }
        }
    };

    /*修改密码*/
    void renewPassword() {
        // Validation order: empty password, empty code, under six characters, then
        // RegexUtil.checkPassword; the first failure shows its toast and nothing is sent.
        if (TextUtils.isEmpty(passwordEdt.getText())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.password_cannot_null), Toast.LENGTH_SHORT)
                    .show();
        } else if (TextUtils.isEmpty(checkCodeEdt.getText())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.checkword_cannot_null), Toast.LENGTH_SHORT)
                    .show();
        } else if (passwordEdt.getText().toString().length()<6) {
            Toast.makeText(getActivity(), getString(R.string.pwd_too_short), Toast.LENGTH_SHORT)
                    .show();
        }else {
            String reNewcheckCode = checkCodeEdt.getText().toString();
            String password = passwordEdt.getText().toString();

            if (!RegexUtil.checkPassword(password)) {
                Toast.makeText(getActivity(), getResources().getString(R.string.password_not_fit_law),
                        Toast.LENGTH_SHORT).show();
            } else {
                // No progress dialog is shown for this request; the reply arrives in
                // reNewPassWordDataHandler.
                LoginManager.getInstance().renewPassword(getActivity(), ForgetPasswordFragment.phone_number, password, reNewcheckCode,
                        reNewPassWordDataHandler);
            }
        }
    }

    DataHandler reNewPassWordDataHandler = new DataHandler() {
        @Override
        public void onData(final int code, final String msg, final Object obj) {
            // A reply can arrive after the fragment is detached; without an activity there is
            // nothing to toast or start.
            if (getActivity() == null) {
                return;
            }

            if (code == 1) {
                // After a successful reset it logs in at once with the same phone and the password
                // still in the field, so the user does not sign in separately.
                DataHandler dataHandler = new DataHandler() {
                    @Override
                    public void onData(final int code, final String msg, final Object obj) {
                        if (getActivity() == null) {
                            return;
                        }
                        if (code == 1) {
                            // The current user in AppContext is cast to Doctor and its id goes
                            // through Integer.valueOf.
                            Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();

                            // The chat service gets the MD5 digest of the new password, not the
                            // plain text.
                            AppCommonService.getInstance().setupChatService(Integer.valueOf(doctor.getDoctorId()),
                                    MD5Utils.getStringDigest(passwordEdt.getText().toString()));
                            AppCommonService.getInstance().doctorLoginSuccess(getActivity());
                        } else if (code == 159) {
                            Toast.makeText(getActivity(), getString(R.string.tip_patient_account),
                                    Toast.LENGTH_SHORT).show();
                        } else if (code == 21) {
                            Toast.makeText(getActivity(), "账号不存在",
                                    Toast.LENGTH_SHORT).show();
                        } else if (code == 22) {
                            Toast.makeText(getActivity(), "密码错误",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                LoginManager.getInstance().login(getActivity(), ForgetPasswordFragment.phone_number, passwordEdt.getText().toString(),
                                dataHandler);
            } else if (code == 155) {
                Toast.makeText(getActivity(), getString(R.string.ILLEGAL),
                        Toast.LENGTH_SHORT).show();
            } else if (code == 24) {
                Toast.makeText(getActivity(), getString(R.string.PHONE_ILLEGAL),
                        Toast.LENGTH_SHORT).show();
            } else if (code == 163) {
                Toast.makeText(getActivity(), getString(R.string.CODE_ERROR),
                        Toast.LENGTH_SHORT).show();
            }else if (code == 21) {
                Toast.makeText(getActivity(), "账号不存在",
                        Toast.LENGTH_SHORT).show();
            }else {
                HttpResponseManager.getInstance().handleError(getActivity(), 204, code);
            }

        }
    };

    void sendCheckCode() {
        // The code is requested for the same number the reset request later sends.
        LoginManager.getInstance().getMobileCheckCode(getActivity(), ForgetPasswordFragment.phone_number, false,
                checkCodeDataHandler);
    }

    DataHandler checkCodeDataHandler = new DataHandler() {
        @Override
        public void onData(final int code, final String msg, final Object data) {
            if (getActivity() == null) {
                return;
            }
            // Success starts a new 60-second lock; failure toasts checkCode_send_error and
            // re-enables the button for a retry.
            if (code == 1) {
                mc = new MyCount(60 * 1000, 1000);
                mc.start();
            } else {
                Toast.makeText(getActivity(), getString(R.string.checkCode_send_error),
                        Toast.LENGTH_SHORT).show();
                sendIdentifyCodeBtn.setEnabled(true);
            }

        }
    };

    /**
     * Restyles the send button: locked with the seconds left while running, back to the resend
     * label and pressable once finished.
     */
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
            remainingMillis = millisUntilFinished;
            sendIdentifyCodeBtn.setBackgroundColor(getActivity().getResources()
                    .getColor(R.color.bg_btn_send_identify_code));
            sendIdentifyCodeBtn.setTextColor(getActivity().getResources()
                    .getColor(R.color.white));
            // Seconds shown are truncated: 1,999 ms left displays (1).
            sendIdentifyCodeBtn.setText(getActivity().getResources()
                    .getString(R.string.code_send) + "(" + millisUntilFinished / 1000 + ")");
            // Disabled on every tick so the button cannot be pressed while the timer runs.
            sendIdentifyCodeBtn.setEnabled(false);
        }
    }
}
