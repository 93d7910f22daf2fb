/*
 * Second refund step: it shows the card, bank and amount carried in the "cashBack" argument, asks
 * for a password, and submits the request. The password is trimmed and digested with MD5Utils
 * before sending. Whether withdrew_order_id is set chooses between the patient refund call and the
 * terminate-service call on PatientManager. Both calls open the success screen with a "cashBack"
 * flag on code 1 and show a toast for a few listed codes; other codes give no feedback.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.PatientManager;
import com.brarania.common.model.CashBack;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.common.util.MD5Utils;

/**
 * 第二步请求退款
 */
public class CashBackStepNextFragment extends AbsBaseFragment {

    /**
     * Set once in onCreate from the arguments; read by onCreateView and by both submit calls.
     */
    private CashBack cashBack;
    private TextView txtviewCardname;
    private TextView txtviewCardNum;
    private TextView txtviewBankName;
    private TextView txtview_price;
    private EditText edit_password;
    private Button btn_apply;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cashBack = (CashBack) getArguments().getSerializable("cashBack");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_askdoc_backmoneyt_detail, null);
        ImageButton btnLeft = (ImageButton) view.findViewById(R.id.txtview_left);
        TextView textViewRight = (TextView) view.findViewById(R.id.txtview_right);
        btn_apply = (Button) view.findViewById(R.id.btn_apply);
        btn_apply.setOnClickListener(applyClick);
        txtview_price = (TextView) view.findViewById(R.id.txtview_price);
        edit_password = (EditText) view.findViewById(R.id.edit_password);
        txtviewCardname = (TextView) view.findViewById(R.id.cardname);
        txtviewCardNum = (TextView) view.findViewById(R.id.cardnum);
        txtviewBankName = (TextView) view.findViewById(R.id.bankname);
        // With no argument the labels keep their layout text.
        if (cashBack != null) {
            txtviewCardname.setText(cashBack.cardName);
            txtviewCardNum.setText(cashBack.cardNumber);
            txtviewBankName.setText(cashBack.bankName);
            // Shows the amount set by the previous step: either the fetched value or
            // withdraw.back_amount.
            txtview_price.setText("\uffe5" + cashBack.backMoney);
        }

        textViewRight.setVisibility(View.INVISIBLE);
        ((TextView) view.findViewById(R.id.txt_title)).setText(R.string.inputcardnum);
        btnLeft.setOnClickListener(onBackLisener);

        return view;
    }

    private View.OnClickListener onBackLisener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hides the soft keyboard, which the password field may have opened, before leaving.
            KeyBoardUtil.hideSoftKeyBoard(getActivity(), view);
            performBack();
        }
    };

    /**
     * 申请退款
     */
    private View.OnClickListener applyClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String password = edit_password.getText().toString().trim();
            // An empty or whitespace-only password shows a toast and sends nothing.
            if (!password.isEmpty()) {
                String md5PassWord = MD5Utils.getStringDigest(password);
                // The previous step copies the order id from a WithDraw; a CashBack that arrives
                // without one goes to terminalServiceAction.
                if (cashBack.withdrew_order_id != null) {
                    patientRefundService(md5PassWord);
                } else {
                    terminalServiceAction(md5PassWord);
                }
            } else {
                Toast.makeText(getActivity(), "请输入询医密码", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 申请提现
     */
    private void patientRefundService(String md5PassWord) {
        // Sends the amount, order id, patient id and card details with the password digest, never
        // the raw password.
        PatientManager.getInstance().patientRefundService(getActivity(), cashBack.backMoney,
                cashBack.withdrew_order_id, cashBack.patientid, cashBack.bankName, cashBack.cardNumber,
                cashBack.cardName, md5PassWord, new DataHandler() {
                    @Override
                    public void onData(int code, String str, Object obj) {
                        // Code 1 leads to the success fragment; 325, 22 and 324 each map to their
                        // own string resource, and any other code is dropped silently.
                        if (code == 1) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("cashBack", true);
                            performGoAction("gotoVipPaySuccessFragment", bundle);
                        } else if (code == 325) {
                            Toast.makeText(getActivity(), R.string.backcasherror, Toast.LENGTH_SHORT).show();
                        } else if (code == 22) {
                            Toast.makeText(getActivity(), R.string.passworerror, Toast.LENGTH_SHORT).show();
                        } else if (code == 324) {
                            Toast.makeText(getActivity(), R.string.bankerror, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * 申请提现-终止服务
     */
    private void terminalServiceAction(String md5PassWord) {
        // Uses the doctor id and the complaint reason and content from the incoming CashBack
        // instead of an order id; the withdraw branch of the previous step does not set these
        // fields.
        PatientManager.getInstance().terminalService(getActivity(), cashBack.doctorid, cashBack.patientid,
                cashBack.bankName, cashBack.cardNumber, cashBack.cardName, cashBack.complaintReason,
                cashBack.complaintContent, md5PassWord, new DataHandler() {
                    @Override
                    public void onData(int code, String str, Object obj) {
                        if (code == 1) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("cashBack", true);
                            performGoAction("gotoVipPaySuccessFragment", bundle);
                        } else if (code == 323) {
                            Toast.makeText(getActivity(), R.string.nobuyservice, Toast.LENGTH_SHORT).show();
                        } else if (code == 22) {
                            Toast.makeText(getActivity(), R.string.passworerror, Toast.LENGTH_SHORT).show();
                        } else if (code == 324) {
                            Toast.makeText(getActivity(), R.string.bankerror, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }
}
