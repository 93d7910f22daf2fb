/*
 * Collects an account name, a card number and a bank chosen on a separate picker screen, validates
 * them, and forwards them with the incoming MONEY value to the confirm screen. onCreate reads
 * UPDATE and MONEY from the arguments, and onCreateView routes three clicks to one shared
 * listener. The bank label's own text serves as the selection state: while it still equals the
 * bank placeholder string, no bank has been chosen.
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
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.ReturnResult;
import com.brarania.common.model.VipBank;
import com.brarania.common.util.KeyBoardUtil;

/**
 * AddAccountFragment is used for bank info setting(at first) and modification(the second time)
 */

public class AddAccountFragment extends AbsBaseFragment {

    private View homeView;
    /**
     * Changes only the title here, and is passed on to the confirm screen.
     */
    private Boolean isUpdate = false;
    /**
     * Not used on this screen; it is forwarded as-is under MONEY.
     */
    private String money;
    private TextView txtBank;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != getArguments()) {
            isUpdate = getArguments().getBoolean("UPDATE", false);
            money = getArguments().getString("MONEY");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        homeView = inflater.inflate(R.layout.fragment_add_count, container, false);
        // back to the upper layer
        ImageView imgBack = (ImageView) homeView.findViewById(R.id.imgView_title_back);
        imgBack.setOnClickListener(listener);
        TextView txtTitle = (TextView) homeView.findViewById(R.id.txt_title);
        TextView txtNext = (TextView) homeView.findViewById(R.id.txt_next);
        txtNext.setOnClickListener(listener);
        txtBank = (TextView) homeView.findViewById(R.id.txt_bank);
        txtBank.setOnClickListener(listener);
        if (isUpdate) {
            txtTitle.setText(R.string.update_count);
        }
        return homeView;
    }

    /**
     * event listener
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden before any of the three actions is handled.
            KeyBoardUtil.hide(getActivity());
            switch (v.getId()) {
                case R.id.imgView_title_back:
                    performBack();
                    break;
                case R.id.txt_next:
                    EditText edtAccountName = (EditText) homeView.findViewById(R.id.edt_count_name);
                    EditText edtAccountNum = (EditText) homeView.findViewById(R.id.edt_count_num);

                    // Both fields must be non-empty; && stops at the first empty field, so only
                    // one toast appears.
                    if (checkText(edtAccountName, getString(R.string.account_name_tip))
                            && checkText(edtAccountNum, "\u5361\u53f7\u4e0d\u80fd\u4e3a\u7a7a")) {
                        // While the label still shows the placeholder, no bank was picked and the
                        // form is rejected.
                        if (txtBank.getText().toString().equals(getString(R.string.bank))) {
                            Toast.makeText(getActivity(), R.string.bank_null_tip, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The card number must be 15 to 19 characters inclusive: 14 and 20 are
                        // rejected, 16 passes. Characters are counted, not digits.
                        if (edtAccountNum.getText().length() > 19 || edtAccountNum.getText().length() < 15) {
                            Toast.makeText(getActivity(), R.string.account_num_tip, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The confirm screen reads these keys back, showing bank_name as the
                        // account name, bank_account_number as the number and name_on_card as the
                        // bank.
                        Bundle bundle = new Bundle();
                        // transmit Bank info to the next layer
                        bundle.putString("bank_name", edtAccountName.getText().toString());
                        bundle.putString("bank_account_number", edtAccountNum.getText().toString());
                        bundle.putString("name_on_card", txtBank.getText().toString());
                        bundle.putString("MONEY", money);

                        // Both branches open the same screen; only the UPDATE flag differs.
                        if (isUpdate) {
                            bundle.putBoolean("UPDATE", true);
                            performGoAction("gotoConfirmCount", bundle);
                        } else {
                            performGoAction("gotoConfirmCount", bundle);
                        }

                    }
                    break;
                case R.id.txt_bank:

                    // The bank picker returns a VipBank under VIPBANK; its name replaces the
                    // placeholder, and the color change marks the label as filled.
                    performGoAction("gotoBankSelect", null, new ReturnResult() {
                        @Override
                        public void onResult(int resultCode, Bundle result) {
                            VipBank bank = (VipBank) result.getSerializable("VIPBANK");
                            txtBank.setText(bank.getBankName());
                            txtBank.setTextColor(getResources().getColor(R.color.txt_doctor));
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Null or empty text counts as missing and shows the given error; whitespace-only text passes.
     */
    private Boolean checkText(EditText edt, String error) {
        if ((edt.getText() == null) || (edt.getText().toString().equals(""))) {
            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

}
