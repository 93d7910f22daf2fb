/*
 * Shows the bank details handed over by the add-account screen, asks for a password, and submits
 * everything through BankManager.updateBankInfo. On success it updates the current doctor object
 * with a masked bank tip and the bound flag, then opens the withdraw screen carrying MONEY. A
 * wrong password (code 22) gets its own toast, and other failures go to the shared error handler.
 * Back jumps to the main root rather than the previous screen.
 */
package com.brarania.doctor.ui.profile.controller;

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
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.BankManager;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.util.KeyBoardUtil;

/**
 * Confirm Account info
 */

public class ConfirmAccountFragment extends AbsBaseFragment {

    /**
     * UI
     */
    private View homeView;

    /**
     * Data
     */
    private Doctor currentUserDoctor;
    /**
     * These are set once in onCreate from the arguments and used both for display and for the
     * server call; they stay null when no arguments were given.
     */
    private String bankAccountName;
    private String cardName;
    private String bankAccountNum;
    private String money;
    private Boolean isUpdate = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != getArguments()) {
            isUpdate = getArguments().getBoolean("UPDATE", false);
            bankAccountName = getArguments().getString("bank_name");
            bankAccountNum = getArguments().getString("bank_account_number");
            cardName = getArguments().getString("name_on_card");
            money = getArguments().getString("MONEY");
        }
        // The setters in the success callback act on the object returned here.
        currentUserDoctor = (Doctor) AppContext.getAppContext().getCurrentUser();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        homeView = inflater.inflate(R.layout.fragment_confirm_count, container, false);
        //back to the upper layer
        ImageView imgBack = (ImageView) homeView.findViewById(R.id.imgView_title_back);
        imgBack.setOnClickListener(listener);

        TextView txtNext = (TextView) homeView.findViewById(R.id.txt_next);
        txtNext.setOnClickListener(listener);
        TextView txtAccountName = (TextView) homeView.findViewById(R.id.txt_count_name);
        TextView txtAccountNum = (TextView) homeView.findViewById(R.id.txt_num);
        TextView txtBank = (TextView) homeView.findViewById(R.id.txt_bank);
        // Read-only display of the values sent by the add-account screen.
        txtAccountName.setText(bankAccountName);
        txtAccountNum.setText(bankAccountNum);
        txtBank.setText(cardName);


        return homeView;
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyBoardUtil.hide(getActivity());
            switch (v.getId()) {
                case R.id.imgView_title_back:
                    // Back leaves the whole account flow instead of returning to the form.
                    performBackToMainRoot();
                    break;
                case R.id.txt_next:
                    final EditText pwd = (EditText) homeView.findViewById(R.id.edt_pwd);
                    // An empty or null password is rejected locally, before any request is made.
                    if ((pwd.getText() == null) || (pwd.getText().toString().equals(""))) {
                        Toast.makeText(getActivity(), R.string.pwd_please, Toast.LENGTH_SHORT).show();
                    } else {
                        //update Bank info to server
                        BankManager.getInstance().updateBankInfo(getActivity(), pwd.getText().toString(), cardName,
                                bankAccountNum, bankAccountName, new DataHandler() {
                                    @Override
                                    public void onData(int code, String desc, Object bizData) {
                                        // Code 1 means the server accepted the bank info and
                                        // password.
                                        if (code == 1) {
                                            //update the bank info tip of the current user
                                            String stringTip = cardName + "*" + bankAccountNum.substring
                                                    (bankAccountNum.length() - 4, bankAccountNum.length());
                                            // The tip is the bank name, "*" and the last four
                                            // characters of the number; for example, a number
                                            // ending 2222 gives bank name plus "*2222". The number
                                            // needs at least four characters, which the
                                            // 15-character minimum on the add screen ensures.
                                            currentUserDoctor.setBankInfoTip(stringTip);
                                            // Marks the doctor as having a bound account for the
                                            // screens that follow.
                                            currentUserDoctor.setBindAccount(true);
                                            Bundle bundle = new Bundle();
                                            // MONEY is passed through unchanged from the add
                                            // screen to the withdraw screen.
                                            bundle.putString("MONEY", money);
                                            //goto withdraw fragment to get the money
                                            performGoAction("gotoWithDraw", bundle);

                                        } else if (code == 22) {
                                            // A wrong password keeps the user on this screen so
                                            // they can retry.
                                            Toast.makeText(getActivity(), R.string.pwd_wrong_tip, Toast.LENGTH_SHORT)
                                                    .show();
                                        } else {
                                            // Other codes use the shared error handler with the
                                            // fixed value 266, the same as in the tag list.
                                            HttpResponseManager.getInstance().handleError(getActivity(),
                                                    266, code);
                                        }
                                    }
                                });
                    }

                    break;
            }
        }
    };


}
