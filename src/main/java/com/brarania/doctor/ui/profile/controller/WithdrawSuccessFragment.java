/*
 * Shows the result of a withdraw. onCreate stores the current user and builds the amount text from
 * the "withDrawMoney" argument that WithDrawFragment passes. onCreateView fills the success line
 * and the bank line from those values. The back arrow goes back one step, while the complete
 * button returns to the main root.
 */
package com.brarania.doctor.ui.profile.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.model.Doctor;
import com.brarania.common.util.KeyBoardUtil;

/**
 * 提现成功界面
 */
public class WithdrawSuccessFragment extends AbsBaseFragment {
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyBoardUtil.hide(getActivity());
            switch (v.getId()) {
                case R.id.imgView_title_back:
                    performBack();
                    break;
                case R.id.txt_withdraw_complete:
                    // Returns to the main root rather than one step back, so the user does not
                    // land on the withdraw form again.
                    performBackToMainRoot();
                    break;

            }
        }
    };
    /**
     * Stays empty when no arguments are given, so the success line then shows no amount.
     */
    private String tip = "";
    private Doctor doctor;
    private TextView txt_bank;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, because onCreateView, which runs after onCreate, reads the bank tip
        // from it.
        doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        if (getArguments() != null) {
            // For example, "120.5" becomes " ¥ 120.5". If the key is absent, getString returns
            // null and string concatenation turns it into " ¥ null".
            tip = " ¥ " + getArguments().getString("withDrawMoney");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_withdraw_success, container, false);
        ImageView imgBack = (ImageView) view.findViewById(R.id.imgView_title_back);
        imgBack.setOnClickListener(listener);
        TextView txt_cash_tip = (TextView) view.findViewById(R.id.txt_cash_tip);
        txt_cash_tip.setText("成功提现" + tip);

        txt_bank = (TextView) view.findViewById(R.id.txt_bank);
        // Shows the bank tip held by the user object now, which is the same source
        // WithDrawFragment uses.
        txt_bank.setText("到" + doctor.getBankInfoTip());

        TextView txtWithdrawSuccess = (TextView) view.findViewById(R.id.txt_withdraw_complete);
        txtWithdrawSuccess.setOnClickListener(listener);
        return view;
    }
}
