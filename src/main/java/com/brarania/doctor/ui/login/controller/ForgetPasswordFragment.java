/*
 * Collects a phone number for a password reset and runs it through three steps: local validation,
 * a registration check through LoginManager, and a request for a verification code after the user
 * confirms the number in a dialog. Each server step reports back through a DataHandler field, and
 * each handler either starts the next step or passes the code to HttpResponseManager. The static
 * phone_number is the state shared across the steps. checkPhone must run before checkRegistered
 * because checkPhone is what writes phone_number, and both later requests read it. A code of 1
 * from the verification request replaces the container with FinishResetPwdFragment.
 */
package com.brarania.doctor.ui.login.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.LoginManager;
import com.brarania.common.ui.common.ConfirmPhoneDialog;
import com.brarania.common.ui.common.OnAlertDialogListener;
import com.brarania.common.ui.common.PhoneTextWatcher;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.common.util.RegexUtil;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class ForgetPasswordFragment extends AbsBaseFragment {

    private View view;
    private EditText edt_phone_number;
    private ImageView ic_editDelete, backImg;
    private TextView txt_next;
    /**
     * Written by checkPhone with spaces removed and read by every later step instead of the
     * EditText, so it holds the number as it was last validated. Because it is static it also
     * outlives this fragment instance.
     */
    public static String phone_number;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_forget_password, container, false);
        init();
        return view;
    }

    private void init() {
        ic_editDelete = ((ImageView) view.findViewById(R.id.icon_edit_delete));
        backImg = ((ImageView) view.findViewById(R.id.imgView_title_back));
        txt_next = ((TextView) view.findViewById(R.id.txt_title_next));
        edt_phone_number = ((EditText) view.findViewById(R.id.edt_phone_number));
        edt_phone_number.addTextChangedListener(new PhoneTextWatcher(edt_phone_number, ic_editDelete));
        edt_phone_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The delete icon shows only while the field has focus and holds text; losing
                // focus hides it even when text remains.
                if (hasFocus && !edt_phone_number.getText().toString().equals("")) {
                    ic_editDelete.setVisibility(View.VISIBLE);
                } else {
                    ic_editDelete.setVisibility(View.GONE);
                }
            }
        });
        txt_next.setOnClickListener(listener);
        backImg.setOnClickListener(listener);
        ic_editDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text does not hide the icon by itself here, so the icon is hidden
                // explicitly.
                edt_phone_number.setText("");
                ic_editDelete.setVisibility(View.GONE);
            }
        });
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden for every click routed here, before the branch, including the
            // back button.
            KeyBoardUtil.hide(getActivity());
            switch (v.getId()) {
                case R.id.imgView_title_back:
                    performBack();
                    break;
                case R.id.txt_title_next:
                    // The registration check is sent only when checkPhone passes, and that call
                    // also refreshes the phone_number the check sends.
                    if (checkPhone()) {
                        checkRegistered(checkRegisterDataHandler);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Strips spaces, then applies two rules in order: empty input shows one toast, and input that
     * fails RegexUtil.checkPhoneNum shows another. Only input passing both returns true. For
     * example, "12 34" becomes "1234" before either rule is applied.
     */
    boolean checkPhone() {
        boolean flag = false;
        phone_number = edt_phone_number.getText().toString().replace(" ", "");
        if (StringUtils.isEmpty(phone_number)) {
            Toast.makeText(getActivity(), getString(R.string.phone_cannot_null), Toast.LENGTH_SHORT).show();
        } else if (!(RegexUtil.checkPhoneNum(phone_number))) {
            Toast.makeText(getActivity(), this.getResources().getString(R.string.is_not_phone_number), Toast.LENGTH_SHORT).show();
        } else {
            flag = true;
        }
        return flag;
    }

    DataHandler<JSONObject> checkRegisterDataHandler = new DataHandler<JSONObject>() {
        @Override
        public void onData(int code, String msg, JSONObject data) {
            // Only code 20 opens the confirmation dialog. Any other code, including 1, goes to
            // HttpResponseManager with 201 as its second argument.
            if (code == 20) {
                ConfirmPhoneDialog.creatAlertDialog(getActivity(),
                        phone_number, getString(R.string.sign_in_dlg_identify_code_tip));
                // The listener is attached after the dialog is created. Dismissing does nothing,
                // so the flow stops there until the user taps Next again.
                ConfirmPhoneDialog.setOnAlertDialoglistener(new OnAlertDialogListener() {
                    @Override
                    public void handleOkClick() {
                        // Runs only when the user presses OK in the confirmation dialog.
                        sendCheckCode();
                    }

                    @Override
                    public void handleDismissClick() {
                    }
                });
            } else {
                HttpResponseManager.getInstance().handleError(getActivity(), 201, code);
            }
        }
    };

    void sendCheckCode() {
        // Sends the stored static number, not the current text of the field.
        getMobileCheckCode(phone_number, checkCodeDataHandler);
    }

    void getMobileCheckCode(String phone_number, DataHandler<JSONObject> dataHandler) {
        LoginManager.getInstance().getMobileCheckCode(getActivity(),
                phone_number, true, dataHandler);
    }

    DataHandler<JSONObject> checkCodeDataHandler = new DataHandler<JSONObject>() {

        @Override
        public void onData(int code, String msg, JSONObject data) {
            // Only code 1 moves on to the next screen. addToBackStack lets the back action return
            // to this fragment with phone_number still set.
            if (code == 1) {
                FinishResetPwdFragment finishResetPwdFragment = new FinishResetPwdFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, finishResetPwdFragment).addToBackStack(null).commit();
            } else {
                // Failures here pass 102 instead of the 201 used by the registration handler.
                HttpResponseManager.getInstance().handleError(getActivity(), 102, code);
            }
        }
    };


    void checkRegistered(DataHandler<JSONObject> dataHandler) {
        // The trailing 1 is passed through to LoginManager unchanged.
        LoginManager.getInstance().checkRegistered(getActivity(), phone_number, dataHandler, 1);
    }

}
