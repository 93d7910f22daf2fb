/*
 * Shows a purchased VIP service, with the doctor name, product name and validity dates taken from
 * the DocProduces passed as "doctorInfo". The renew button forwards that same object, with
 * "update" false, to the VIP update screen. The terminal-service link sends the current patient's
 * id plus the doctor's id and name under the keys TerminalServiceFragment reads.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.model.DocProduces;
import com.brarania.common.model.Patient;
import com.brarania.common.util.KeyBoardUtil;

public class VipNotifyFragment extends AbsBaseFragment {

    private DocProduces docProduces;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // onCreateView reads this object's fields, so the arguments must carry one under
        // "doctorInfo".
        docProduces = (DocProduces) bundle.getSerializable("doctorInfo");
    }

    ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vipnotify, null);
        ImageButton btnLeft = (ImageButton) view.findViewById(R.id.txtview_left);
        TextView textViewRight = (TextView) view.findViewById(R.id.txtview_right);
        TextView textViewTitle = (TextView) view.findViewById(R.id.txt_title);
        Button btn_xufei = (Button) view.findViewById(R.id.btn_xufei);
        TextView txtview_buyserice = (TextView) view.findViewById(R.id.txtview_buyserice);
        TextView txtviewTerminalService = (TextView) view.findViewById(R.id.txtview_terminal_service);
        TextView txtview_validitytime = (TextView) view.findViewById(R.id.txtview_validitytime);
        textViewTitle.setText(docProduces.doctor_name);
        txtviewTerminalService.setOnClickListener(termimalServiceLisener);
        textViewRight.setVisibility(View.INVISIBLE);
        btnLeft.setOnClickListener(onBackLisener);
        txtview_buyserice.setText("您购买了\"" + docProduces.doctor_name + "\"医生的\"" + docProduces.product_name + "\"服务");
        // Both dates go through getDataFormat, so each must be a "-"-separated string.
        txtview_validitytime.setText("有效期" + getDataFormat(docProduces.start_time) + "至" + getDataFormat(docProduces.service_end_time));
        btn_xufei.setOnClickListener(xufeilisener);
        return view;
    }

    private OnClickListener onBackLisener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            KeyBoardUtil.hideSoftKeyBoard(getActivity(), view);
            performBack();
        }
    };

    /**
     * Splits on "-" and joins the first three parts with year, month and day characters, keeping
     * each part as given, so "a-b-c" becomes "a年b月c日". Anything after a third "-" is dropped,
     * other trailing text stays in the third part, and fewer than three parts makes the index
     * access throw.
     */
    private String getDataFormat(String date) {
        String[] chipArray = date.split("-");
        String dataStr = chipArray[0] + "年" + chipArray[1] + "月" + chipArray[2] + "日";
        return dataStr + "";
    }

    private OnClickListener xufeilisener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("update", false);
            bundle.putSerializable("doctorInfo", docProduces);
            performGoAction("gotoVipUpdateFragment", bundle);
        }
    };

    private OnClickListener termimalServiceLisener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            AppContext mContext = AppContext.getAppContext();
            // The current user is cast to Patient, so this link requires a patient to be logged
            // in.
            Patient patient = (Patient) mContext.getCurrentUser();
            Bundle bundle = new Bundle();
            bundle.putString("patient_id", patient.getPatientId());
            bundle.putString("doctor_id", docProduces.doctor_id);
            bundle.putString("doctor_name", docProduces.doctor_name);
            performGoAction("gotoTerminalServiceFragment", bundle);
        }
    };
}
