/*
 * Builds a phone-and-password sign-in screen. onCreateView inflates the layout and wires the two
 * clear icons, then init binds the fields and sends the back, login, forgot-password and register
 * taps through one shared listener. Each field's clear icon shows only while that field has focus
 * or is being edited and holds text, and onResume hides both icons again. login stops on a rapid
 * repeat tap, no network, or empty or rule-breaking input, then passes the space-stripped phone
 * and password to LoginManager. Its callback dismisses the dialog and, on result 1, starts the
 * chat service with the doctor id and an MD5 digest of the password before finishing the doctor
 * login.
 */
package com.brarania.doctor.ui.login.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.LoginManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.ui.common.PhoneTextWatcher;
import com.brarania.common.ui.common.dialog.ViewProgressDialog;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.CommonUtil;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.common.util.MD5Utils;
import com.brarania.common.util.RegexUtil;
import com.brarania.doctor.ui.login.controller.protection.fogetPwd.FindPwdActivity;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 登录模块
 */
public class SignInFragment extends AbsBaseFragment {
    public static String TAG = SignInFragment.class.getName();

    private EditText edt_phone_number, edt_pwd;
    private Button btn_login;
    private ImageView ic_editDelete, ic_editDeletePwd;
    private TextView txt_forget_pwd, txt_register;
    /**
     * Both are set by login from the fields with spaces removed; the login callback reads
     * pass_word when it fires, not when the request was sent.
     */
    private String pass_word;
    private String phone_number;
    /**
     * Root of the inflated layout, kept so init can find child views and login can hide the
     * keyboard against it.
     */
    private View view;
    private ImageView backImg;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_signin, container, false);
        RelativeLayout layout_bg = (RelativeLayout) view.findViewById(R.id.layout_bg);
        // Tapping the background hides the soft keyboard, so the user can close it by touching
        // outside the fields.
        layout_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyBoardUtil.hide(getActivity());
            }

        });
        ic_editDelete = (ImageView) view.findViewById(R.id.icon_edit_delete);
        ic_editDeletePwd = (ImageView) view.findViewById(R.id.icon_edit_delete_pwd);
        // Both clear icons share deletelistener, which tells them apart by view id.
        ic_editDelete.setOnClickListener(deletelistener);
        ic_editDeletePwd.setOnClickListener(deletelistener);

        // init must run after the clear icons are looked up, because the watcher and focus
        // listeners it installs use them.
        init();
        return view;
    }

    /**
     * 初始化View控件
     */
    private void init() {
        backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
        // When this is the only fragment in the manager, the back arrow is hidden; INVISIBLE keeps
        // its layout space, so the title bar does not shift.
        if (getFragmentManager().getFragments().size() == 1) {
            backImg.setVisibility(View.INVISIBLE);
        }

        edt_phone_number = (EditText) view.findViewById(R.id.edt_phone_number);
        // The phone watcher is handed the clear icon along with the field it watches.
        edt_phone_number.addTextChangedListener(new PhoneTextWatcher(edt_phone_number, ic_editDelete));
        edt_phone_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The icon shows only when the field gains focus and already holds text; losing
                // focus always hides it.
                if (hasFocus && !edt_phone_number.getText().toString().equals("")) {
                    ic_editDelete.setVisibility(View.VISIBLE);
                } else {
                    ic_editDelete.setVisibility(View.GONE);
                }
            }
        });

        edt_pwd = (EditText) view.findViewById(R.id.edt_password);
        edt_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus && !edt_pwd.getText().toString().equals("")) {
                    ic_editDeletePwd.setVisibility(View.VISIBLE);
                } else {
                    ic_editDeletePwd.setVisibility(View.GONE);
                }
            }
        });

        // Each edit hides the icon before the change and shows it again afterwards if text
        // remains, so deleting the last character leaves it hidden.
        edt_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                ic_editDeletePwd.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!edt_pwd.getText().toString().equals("")) {
                    ic_editDeletePwd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        txt_forget_pwd = (TextView) view.findViewById(R.id.txt_forget_password);
        txt_register = (TextView) view.findViewById(R.id.txt_my_register);

        btn_login = (Button) view.findViewById(R.id.btn_login);
        // One listener serves all four clickable views and picks the action by view id.
        btn_login.setOnClickListener(listener);
        txt_forget_pwd.setOnClickListener(listener);
        txt_register.setOnClickListener(listener);
        backImg.setOnClickListener(listener);

    }

    @Override
    public void onResume() {
        super.onResume();
        //隐藏输入框的X删除按钮
        ic_editDelete.setVisibility(View.GONE);
        ic_editDeletePwd.setVisibility(View.GONE);
    }


    View.OnClickListener deletelistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clears the tapped icon's field and hides that icon; other ids are ignored.
            switch (view.getId()) {
                case R.id.icon_edit_delete:
                    edt_phone_number.setText("");
                    ic_editDelete.setVisibility(View.GONE);
                    break;
                case R.id.icon_edit_delete_pwd:
                    edt_pwd.setText("");
                    ic_editDeletePwd.setVisibility(View.GONE);
                    break;
            }
        }

    };
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden before every action, including taps that do nothing else.
            KeyBoardUtil.hide(getActivity());
            switch (v.getId()) {
                case R.id.imgView_title_back://返回
                    performBack();
                    break;
                case R.id.btn_login://登录
                    login();
                    break;
                case R.id.txt_forget_password:
                    startActivity(new Intent(getActivity(), FindPwdActivity.class));
                    break;
                case R.id.txt_my_register:
                    Bundle bundle = new Bundle();
                    // The register screen is reached through performGoAction with the
                    // "gotoRegister" action and a bundle whose "register" key carries the same
                    // word.
                    bundle.putString("register", "register");
                    performGoAction("gotoRegister", bundle);
                    break;
            }
        }
    };

    /**
     * 登录的方法
     */
    void login() {
        //防连续点击
        if (CommonUtil.isFastClick()) return;
        //检查网络，没网络无法登陆
        if (getActivity() != null && !CheckNetUtil.checkNetWork(getActivity())) {
            // The toast and early return happen only when an activity is attached and has no
            // network; with no activity the check is skipped and login carries on.
            Toast.makeText(this.getActivity(), R.string.network_unreached, Toast.LENGTH_SHORT).show();
            return;
        }


        // Spaces are removed from both inputs, so "12 34" is used as "1234"; spaces typed inside
        // the password are dropped before validation and login as well.
        phone_number = edt_phone_number.getText().toString().replace(" ", "");
        pass_word = edt_pwd.getText().toString().replace(" ", "");

        // The checks run in order: phone empty, password empty, password rule; only the first
        // failure shows a toast and nothing is sent.
        if (StringUtils.isEmpty(phone_number)) {
            Toast.makeText(getActivity(), getString(R.string.phone_cannot_null), Toast.LENGTH_SHORT).show();
        } else {
            if (StringUtils.isEmpty(pass_word)) {
                Toast.makeText(getActivity(), getString(R.string.password_cannot_null), Toast.LENGTH_SHORT).show();
            } else {
                if (!RegexUtil.checkPassword(pass_word)) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.password_not_fit_law), Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is captured by the handler so the response can dismiss it.
                    final ViewProgressDialog dialog = new ViewProgressDialog(getActivity());
                    DataHandler dataHandler = new DataHandler() {

                        @Override
                        public void onData(int result_code, String reason, Object obj) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // Result 1 is success; 159, 21 and 22 each show their own toast; any
                            // other code only dismisses the dialog, with no message.
                            if (result_code == 1) {
                                Doctor doc = (Doctor) AppContext.getAppContext().getCurrentUser();
                                // The doctor id string is parsed with Integer.valueOf, and the
                                // chat service receives the MD5 digest of the password rather than
                                // the password itself.
                                AppCommonService.getInstance().setupChatService(Integer.valueOf(doc.getDoctorId()), MD5Utils.getStringDigest(pass_word));
                                AppCommonService.getInstance().doctorLoginSuccess(getActivity());
                            } else if (result_code == 159) {
                                Toast.makeText(getActivity(), getString(R.string.tip_patient_account), Toast.LENGTH_SHORT).show();
                            } else if (result_code == 21) {
                                Toast.makeText(getActivity(), "账号不存在", Toast.LENGTH_SHORT).show();
                            } else if (result_code == 22) {
                                Toast.makeText(getActivity(), "密码错误", Toast.LENGTH_SHORT).show();
                            }
                        }

                    };
                    //隐藏软键盘
                    KeyBoardUtil.hideSoftKeyBoard(getActivity(), view);
                    // Sent after the keyboard is hidden; dataHandler runs later, when LoginManager
                    // reports the result.
                    LoginManager.getInstance().login(getActivity(), phone_number, pass_word, dataHandler);
                }
            }
        }

    }
}
