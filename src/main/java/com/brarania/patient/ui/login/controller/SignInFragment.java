/*
 * Signs a patient in with a phone number and password, and links to password recovery and
 * registration. onCreateView wires a background tap and two clear icons before init runs. init
 * colours the title and text, hides the back arrow when this is the manager's only fragment, and
 * adds focus and text listeners that show or hide the clear icons. The login button runs login,
 * which strips spaces, validates locally and calls LoginManager.login. Its handler either finishes
 * this activity and opens MainTabActivity, or reports the error. The forgot-password and register
 * links replace the container with their fragments on the back stack.
 */
package com.brarania.patient.ui.login.controller;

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
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.LoginManager;
import com.brarania.common.ui.common.PhoneTextWatcher;
import com.brarania.common.ui.common.dialog.TipPopWindow;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.common.util.RegexUtil;
import com.brarania.patient.ui.MainTabActivity;

import org.jivesoftware.smack.util.StringUtils;

public class SignInFragment extends AbsBaseFragment {
    public static String TAG = SignInFragment.class.getName();
    private ImageView backImg;
    private View view;

    private EditText edt_phone_number;
    private EditText edt_pwd;
    private TextView txt_forget_pwd;
    private TextView txt_register;
    private Button btn_login;
    private String phone_number;
    private String pass_word;

    private ImageView ic_editDelete;
    private ImageView ic_editDeletePwd;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_signin, container, false);
        // A tap on the background hides the soft keyboard.
        RelativeLayout layout_bg = (RelativeLayout) view.findViewById(R.id.layout_bg);
        layout_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyBoardUtil.hide(getActivity());
            }
        });
        ic_editDelete = (ImageView)view.findViewById(R.id.icon_edit_delete);
        ic_editDeletePwd = (ImageView)view.findViewById(R.id.icon_edit_delete_pwd);
        // The icon fields must be set before init runs, because init passes ic_editDelete to
        // PhoneTextWatcher and would otherwise pass null.
        ic_editDelete.setOnClickListener(deletelistener);
        ic_editDeletePwd.setOnClickListener(deletelistener);
        // init looks up views through the view field, so it must come after the inflate.
        init();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides both clear icons on every resume, whatever the fields hold; focus or typing shows
        // them again.
        ic_editDelete.setVisibility(View.GONE);
        ic_editDeletePwd.setVisibility(View.GONE);
    }

    private void init() {
        RelativeLayout relLayoutTitle = (RelativeLayout) view.findViewById(R.id.relLayout_title);
        relLayoutTitle.setBackgroundResource(R.color.bg_title_patient);
        int txtPatientColor = this.getResources().getColor(R.color.txt_patient);
        // This back listener is replaced at the end of init by listener, which also hides the
        // keyboard before performBack.
        OnTitleClick(view);
        backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
        // If the manager holds only this fragment, the arrow is made INVISIBLE rather than GONE,
        // so it keeps its space in the title bar and does not take clicks.
        if (getFragmentManager().getFragments().size() == 1) {
            backImg.setVisibility(View.INVISIBLE);
        }

        edt_phone_number = (EditText) view.findViewById(R.id.edt_phone_number);
        edt_phone_number.addTextChangedListener(new PhoneTextWatcher(edt_phone_number,ic_editDelete));
        edt_phone_number.setTextColor(txtPatientColor);

        edt_pwd = (EditText) view.findViewById(R.id.edt_password);
        edt_pwd.setTextColor(txtPatientColor);

        edt_phone_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The phone clear icon shows only while the field has focus and text; losing focus
                // always hides it.
                if (hasFocus && !edt_phone_number.getText().toString().equals("")) {
                    ic_editDelete.setVisibility(View.VISIBLE);
                } else {
                    ic_editDelete.setVisibility(View.GONE);
                }
            }
        });

        edt_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus && !edt_pwd.getText().toString().equals("")){
                    ic_editDeletePwd.setVisibility(View.VISIBLE);
                }else{
                    ic_editDeletePwd.setVisibility(View.GONE);
                }
            }
        });

        edt_pwd.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Hiding before every change and showing again only when text remains means that
                // deleting the last character leaves the icon hidden. Unlike the focus listener,
                // this ignores focus.
                ic_editDeletePwd.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(! edt_pwd.getText().toString().equals("")){
                    ic_editDeletePwd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        TextView tvVerticalLine = (TextView)view.findViewById(R.id.tv_vertical_line);
        tvVerticalLine.setTextColor(txtPatientColor);


        txt_forget_pwd = (TextView) view.findViewById(R.id.txt_forget_password);
        txt_forget_pwd.setTextColor(txtPatientColor);


        txt_register = (TextView) view.findViewById(R.id.txt_my_register);
        txt_register.setTextColor(txtPatientColor);

        btn_login = (Button) view.findViewById(R.id.btn_login);
        btn_login.setBackgroundResource(R.drawable.login_patient_selector);
        btn_login.setOnClickListener(listener);

        txt_forget_pwd.setOnClickListener(listener);
        txt_register.setOnClickListener(listener);
        backImg.setOnClickListener(listener);
    }

    public void OnTitleClick(View view) {
        if (view.findViewById(R.id.imgView_title_back) != null) {
            ImageView imgView = (ImageView) view.findViewById(R.id.imgView_title_back);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performBack();
                }
            });
        }
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyBoardUtil.hide(getActivity());
            switch (v.getId()) {
                case R.id.imgView_title_back:
                    performBack();
                    break;
                case R.id.btn_login:
                    login();
                    break;
                case R.id.txt_forget_password:
                    ForgetPasswordFragment forgetPasswordFragment = new ForgetPasswordFragment();
                    // Added to the back stack so that back returns to sign-in.
                    getFragmentManager().beginTransaction().replace(R.id.container, forgetPasswordFragment).addToBackStack(null).commit();
                    break;
                case R.id.txt_my_register:
                    RegisterUserInfoFragment registerUserInfoFragment = new RegisterUserInfoFragment();
                    // Added under its TAG so that it can be found again by tag.
                    getFragmentManager().beginTransaction().replace(R.id.container, registerUserInfoFragment, RegisterUserInfoFragment.TAG).addToBackStack(null).commit();
                    break;

            }
        }
    };
    /**
     * 删除按钮的监听的方法
     * */
    View.OnClickListener deletelistener = new  View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.icon_edit_delete:
                    // Clearing the text also fires the field's text watchers; the icon is then
                    // hidden explicitly.
                    edt_phone_number.setText("");
                    ic_editDelete.setVisibility(View.GONE);
                    break;
                case R.id.icon_edit_delete_pwd:
                    edt_pwd.setText("");
                    ic_editDeletePwd.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

    };

    void login() {

        // Spaces are stripped from both values, so "12 34ab" becomes "1234ab" before it is checked
        // and sent. Checks run in this order: empty phone, empty password, phone pattern, password
        // rule. The first failure shows a tip and sends nothing.
        phone_number = edt_phone_number.getText().toString().replace(" ", "");
        pass_word = edt_pwd.getText().toString().replace(" ", "");

        if (StringUtils.isEmpty(phone_number)) {
            TipPopWindow tip = new TipPopWindow(getActivity(), getString(R.string.phone_cannot_null));
        } else if (StringUtils.isEmpty(pass_word)) {
            TipPopWindow tip = new TipPopWindow(getActivity(), getString(R.string.password_cannot_null));
        } else if (!RegexUtil.checkPhoneNum(phone_number)) {
            TipPopWindow tip = new TipPopWindow(getActivity(), getString(R.string.is_not_phone_number));
        } else if (!RegexUtil.checkPassword(pass_word)) {
            TipPopWindow tip = new TipPopWindow(getActivity(), getString(R.string.password_not_fit_law));
        } else {
            DataHandler dataHandler = new DataHandler() {
                @Override
                public void onData(int what, String data, Object extend) {
                    // 1 opens the main screen. 159 shows the doctor-account tip, and every other
                    // code goes to the common handler with 303 (the patient table).
                    if (what != 1) {
                        if (what == 159) {
                            Toast.makeText(getActivity(), getString(R.string.tip_doctor_account), Toast.LENGTH_SHORT).show();
                        } else {
                            HttpResponseManager.getInstance().handleError(getActivity(), 303, what);
                        }
                    } else {
                        // Finishing the sign-in activity means back from the main screen does not
                        // return here.
                        getActivity().finish();
                        startActivity(new Intent(getActivity(), MainTabActivity.class));
                    }
                }
            };
            // The outcome arrives only through dataHandler's onData.
            LoginManager.getInstance().login(getActivity(), phone_number, pass_word, dataHandler);
        }
    }
}
