/*
 * Lets the current doctor withdraw money to a bank account. onCreate asks BankManager for bank
 * info before the view exists, and the callback refreshes the bank line only if onCreateView has
 * already bound it. onCreateView stores the balance from the current user in money and fills the
 * balance and bank text. The shared listener sends the typed amount to BankManager.withdraw. On
 * success it lowers the stored balance and opens the success screen with the amount; it can also
 * open the account screen with the balance. homeView must be inflated before any click, because
 * the listener reads the amount field from it.
 */
package com.brarania.doctor.ui.profile.controller;

import android.os.Bundle;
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

import org.json.JSONObject;

/**
 * 用户提现
 */
public class WithDrawFragment extends AbsBaseFragment {
    private TextView txt_bankTip;
    /**
     * Balance stored once in onCreateView. A successful withdraw writes money minus the amount to
     * the user object but does not change this field.
     */
    private float money;
    private View homeView;

    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Runs for every click, including back, so the keyboard is closed before any
            // navigation or toast.
            KeyBoardUtil.hide(getActivity());
            switch (v.getId()) {
                case R.id.imgView_title_back:
                    performBack();
                    break;
                case R.id.txt_withdraw: {
                    final EditText edtMoney = (EditText) homeView.findViewById(R.id.edt_money);
                    // Only null or empty text is rejected. Any other text, including text that is
                    // not a number, goes to the server unchanged as the amount string.
                    if (edtMoney.getText() != null && !edtMoney.getText().toString().equals("")) {
                        final String amount = edtMoney.getText().toString();
                        BankManager.getInstance().withdraw(getActivity(), amount, new DataHandler<JSONObject>() {
                            @Override
                            public void onData(int code, String msg, JSONObject data) {
                                // Code 1 is treated as success here, the same as in the bank info
                                // callback below.
                                if (code == 1) {
                                    Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
                                    // The new balance comes from the snapshot, not from the reply,
                                    // and the amount is the text that was sent. For example,
                                    // 500.0 minus "120.5" gives 379.5.
                                    Float value = money - Float.valueOf(amount);
                                    // Writes the new balance into the shared current user object,
                                    // where other screens that read it will see the change.
                                    doctor.setMoney(value);
                                    Bundle bundle = new Bundle();
                                    // WithdrawSuccessFragment reads this key in its onCreate to
                                    // build its success line.
                                    bundle.putString("withDrawMoney", amount);
                                    performGoAction("gotoSuccessWithdraw", bundle);
                                } else if (code == 324) {
                                    Toast.makeText(getActivity(), R.string.account_num_tip, Toast.LENGTH_SHORT).show();
                                } else if (code == 322) {
                                    Toast.makeText(getActivity(), R.string.NO_ENOUGH_MONEY, Toast.LENGTH_SHORT).show();
                                } else if (code == 321) {
                                    Toast.makeText(getActivity(), R.string.NO_BANK_BOUND, Toast.LENGTH_SHORT).show();
                                } else {
                                    HttpResponseManager.getInstance().handleError(
                                            getActivity(), 266, code);
                                }
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), "提现金额不能为空", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

                case R.id.txt_my_count: {
                    Bundle bundle = new Bundle();
                    // Float concatenation gives Java's float text. For example, 500f becomes
                    // "500.0" and 379.5f becomes "379.5".
                    bundle.putString("MONEY", money + "");
                    performGoAction("gotoMyAccount", bundle);
                }
                break;

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request starts before onCreateView. If the reply comes first, the null check skips
        // the update, and onCreateView then fills the bank line from the user object as it stands
        // at that time.
        BankManager.getInstance().getBankInfo(getActivity(), new DataHandler<JSONObject>() {
            @Override
            public void onData(int code, String msg, JSONObject data) {
                if (code == 1) {
                    if (txt_bankTip != null) {
                        Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
                        // The text is read again from the current user rather than from the JSON
                        // reply.
                        txt_bankTip.setText("到" + doctor.getBankInfoTip());
                    }
                } else {
                    HttpResponseManager.getInstance()
                            .handleError(getActivity(), 266, code);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        // The balance shown here and used by both the withdraw and account actions comes from this
        // one read.
        this.money = doctor.getMoney();
        homeView = inflater.inflate(R.layout.fragment_withdraw, container, false);
        ImageView imgBack = (ImageView) homeView.findViewById(R.id.imgView_title_back);
        imgBack.setOnClickListener(listener);
        TextView txtMoney = (TextView) homeView.findViewById(R.id.txt_money);
        // For example, a balance of 500.0 shows as "¥500.0".
        txtMoney.setText("¥" + money);
        txt_bankTip = (TextView) homeView.findViewById(R.id.txt_bankTip);
        txt_bankTip.setText("到" + doctor.getBankInfoTip());
        TextView txtWithdraw = (TextView) homeView.findViewById(R.id.txt_withdraw);
        txtWithdraw.setOnClickListener(listener);

        TextView txtMyCount = (TextView) homeView.findViewById(R.id.txt_my_count);
        txtMyCount.setOnClickListener(listener);
        return homeView;
    }
}
