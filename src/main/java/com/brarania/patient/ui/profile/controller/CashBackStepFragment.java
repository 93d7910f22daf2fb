/*
 * First refund step, where the patient enters a card number, bank and card holder name. It runs in
 * one of two modes chosen from its arguments. With a WithDraw, the amount comes from
 * withDraw.back_amount. Otherwise a CashBack argument supplies doctor and patient ids, and the
 * amount is fetched from PatientManager and posted to the price view through the handler. On Next
 * the entered details are copied into a CashBack, the amount is attached, and the object goes to
 * the next step under "cashBack".
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.ReturnResult;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.PatientManager;
import com.brarania.common.model.CashBack;
import com.brarania.common.model.Patient;
import com.brarania.common.model.VipBank;
import com.brarania.common.model.WithDraw;
import com.brarania.common.uiflow.UITransition;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 请求退款流程
 */
public class CashBackStepFragment extends AbsBaseFragment {

    private EditText editerCardNum;

    private TextView txtViewBankName;

    private EditText editerCardName;

    private TextView txtview_price;

    private CashBack cashBack;
    /**
     * Amount returned by getCrasBack; empty until a fetch completes.
     */
    private String backMoney = "";

    /**
     * A Handler built with no looper argument binds to the looper of the thread that creates the
     * fragment, so the price text is updated there whatever thread delivers the fetched data.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            txtview_price.setText("\uffe5" + backMoney);
        }
    };

    /**
     * 病人退款
     */
    private WithDraw withDraw = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            withDraw = (WithDraw) getArguments().getSerializable("withdraw");

            // Without a withdraw, the "cashBack" argument is read and its ids drive the first
            // amount fetch.
            if (withDraw == null) {
                cashBack = (CashBack) getArguments().getSerializable("cashBack");
                FetchData(cashBack.doctorid, cashBack.patientid);
            }
        }
    }

    private void FetchData(String doctor_id, String patient_id) {
        PatientManager.getInstance().getCrasBack(getActivity(), doctor_id, patient_id, new DataHandler<String>() {
            @Override
            public void onData(int code, String str, String relValue) {
                // backMoney is written before the message is queued, and handleMessage reads the
                // field when it runs, so the message itself carries nothing.
                backMoney = relValue;
                handler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_askdoc_backmoneyt, null);
        txtview_price = (TextView) view.findViewById(R.id.txtview_price);
        ImageButton btnLeft = (ImageButton) view.findViewById(R.id.txtview_left);
        TextView textViewRight = (TextView) view.findViewById(R.id.txtview_right);

        Button btnNext = (Button) view.findViewById(R.id.btn_next);
        editerCardNum = (EditText) view.findViewById(R.id.edit_cardnumber);
        txtViewBankName = (TextView) view.findViewById(R.id.edit_bankname);
        editerCardName = (EditText) view.findViewById(R.id.edit_cardname);
        txtViewBankName.setOnClickListener(bankNameClick);

        btnNext.setOnClickListener(nextClick);
        textViewRight.setVisibility(View.INVISIBLE);
        ((TextView) view.findViewById(R.id.txt_title)).setText(R.string.inputcardnum);
        btnLeft.setOnClickListener(onBackLisener);

        // In the withdraw mode the amount is known now; in the other mode the handler fills it in
        // later.
        if (withDraw != null) {
            txtview_price.setText("\uffe5" + withDraw.back_amount);
        }
        return view;
    }
    
    /**
     * 取得账号信息
     */
    private boolean getEditInfo(CashBack cashBack) {
        boolean isNext = true;
        // Each field is trimmed, so whitespace-only input counts as empty.
        if (StringUtils.isEmpty(editerCardNum.getText().toString().trim())
                || StringUtils.isEmpty(txtViewBankName.getText().toString().trim())
                || StringUtils.isEmpty(editerCardName.getText().toString().trim())) {
            isNext = false;
        } else {
            // Fields are written only when all three are present, so on failure the target
            // CashBack keeps its earlier values.
            cashBack.cardNumber = editerCardNum.getText().toString().trim();
            cashBack.bankName = txtViewBankName.getText().toString().trim();
            cashBack.cardName = editerCardName.getText().toString().trim();
        }
        return isNext;
    }

    private View.OnClickListener onBackLisener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Delegates to the activity's back handling, then applies the right-out transition.
            getActivity().onBackPressed();
            UITransition.setActivityFinishRightOut(getActivity());
        }
    };

    /**
     * 银行名称
     */
    private View.OnClickListener bankNameClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isPatient", true);
            performGoAction("gotoBankSelect", bundle, new ReturnResult() {
                @Override
                public void onResult(int resultCode, Bundle resultData) {
                    // The bank picker returns a VipBank under "VIPBANK". Its name fills the field,
                    // in the patient colour, and getEditInfo later reads it as the bank name.
                    VipBank bank = (VipBank) resultData.getSerializable("VIPBANK");
                    txtViewBankName.setText(bank.getBankName());
                    txtViewBankName.setTextColor(getResources().getColor(R.color.txt_patient));
                }
            });
        }
    };

    /**
     * 下一步
     */
    private View.OnClickListener nextClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle bundle = new Bundle();
            // A CashBack argument marks the doctor-based mode; its ids and any existing fields
            // travel on, with the fetched amount added.
            if (cashBack != null) {
                boolean isNext = getEditInfo(cashBack);
                if (!isNext) {
                    Toast.makeText(getActivity(), "请输入退款相关信息", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                cashBack.backMoney = backMoney;
                bundle.putSerializable("cashBack", cashBack);
            } else {
                Patient patient = (Patient) AppContext.getAppContext().getCurrentUser();
                CashBack backCash = new CashBack();
                boolean isNext = getEditInfo(backCash);
                if (!isNext) {
                    Toast.makeText(getActivity(), "请输入退款相关信息", Toast.LENGTH_SHORT).show();
                    return;
                }
                // In the withdraw mode a fresh CashBack takes the current patient's id plus the
                // amount and order id from the withdraw; a non-null order id later selects the
                // refund call in the next step.
                backCash.patientid = patient.getPatientId();
                backCash.backMoney = withDraw.back_amount;
                backCash.withdrew_order_id = withDraw.withdrew_order_id;
                bundle.putSerializable("cashBack", backCash);

            }
            performGoAction("gotoCashBackStepNextFragment", bundle);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Refetches the amount on every resume in the CashBack mode, so on first display the fetch
        // from onCreate runs a second time.
        if (cashBack != null) {
            FetchData(cashBack.doctorid, cashBack.patientid);
        }
    }

}
