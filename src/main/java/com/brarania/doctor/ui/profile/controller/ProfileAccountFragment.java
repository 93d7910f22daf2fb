/*
 * Shows the current doctor's bank account name, account number and bank, and leads to the screen
 * for updating them. setBankValue reads these values from the AppContext current user and writes
 * them into homeView. It runs once from onCreateView with whatever values are already held, then
 * again when getBankInfo reports code 1, showing whatever the current user holds by then.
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
import com.brarania.common.business.BankManager;
import com.brarania.common.business.DataHandler;
import com.brarania.common.model.Doctor;

import org.json.JSONObject;

public class ProfileAccountFragment extends AbsBaseFragment {

    private View homeView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        homeView = inflater.inflate(R.layout.fragment_profiel_account, container, false);

        ImageView imgBack = (ImageView) homeView.findViewById(R.id.imgView_title_back);
        imgBack.setOnClickListener(listener);

        TextView txtNext = (TextView) homeView.findViewById(R.id.txt_next);
        txtNext.setOnClickListener(listener);

        //设置银行账户信息
        setBankValue();
        // The callback ignores the returned data and re-reads the current user; any code other
        // than 1 leaves the earlier values on screen.
        BankManager.getInstance().getBankInfo(getActivity(), new DataHandler<JSONObject>() {
            @Override
            public void onData(int code, String msg, JSONObject data) {
                if (code == 1) {
                    setBankValue();
                }
            }
        });
        return homeView;
    }

    /**
     * Looks up its views in homeView, so it only works after onCreateView has inflated the layout.
     */
    private void setBankValue() {

        Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();

        TextView txtAccountName = (TextView) homeView.findViewById(R.id.txt_count_name);
        TextView txtAccountNum = (TextView) homeView.findViewById(R.id.txt_num);
        TextView txtBank = (TextView) homeView.findViewById(R.id.txt_bank);

        txtAccountName.setText(doctor.getBankCardName());
        txtAccountNum.setText(doctor.getBankAccountNum());
        txtBank.setText(doctor.getBankName());
    }

    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.imgView_title_back: {
                    performBack();
                }
                break;

                case R.id.txt_next: {
                    Bundle bundle = new Bundle();
                    // The "UPDATE" flag set to true is handed to the account update screen
                    // together with the navigation action.
                    bundle.putBoolean("UPDATE", true);
                    performGoAction("gotoUpdateAccount", bundle);
                }
                default:
                    break;
            }
        }
    };
}
