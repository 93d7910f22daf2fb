/*
 * Lets a doctor recommend the patient passed in the arguments to another phone number, or open a
 * contacts screen to do it from there. Invite validates the typed number, then asks LoginManager
 * about it through checkRegisterDataHandler. Status 20 continues to recommendPatient, status 21
 * opens the SMS app with a prefilled message, and any other status goes to the shared error
 * handler. recommendPatient fetches the numbers already recommended for this doctor and patient. A
 * match shows a notice; otherwise a dialog collects an optional note and submits through
 * RecommendationManager, whose result invitePatientDataHandler shows as a success popup or an
 * error. Spaces are stripped from the number each time it is read.
 */
package com.brarania.doctor.ui.patients.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.LoginManager;
import com.brarania.common.business.RecommendationManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.ui.common.PhoneTextWatcher;
import com.brarania.common.ui.common.dialog.TipPopWindow;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.common.util.RegexUtil;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class RecommendationCreateFragment extends AbsBaseFragment {
    EditText phoneEdt;
    RelativeLayout addressRel;
    ImageView icEditDelete;
    Button inviteBtn;
    View view;
    private Patient patient;
    private Boolean isFromRecommend = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // If the key is missing, patient stays null, yet both the contacts action and
        // recommendPatient pass it on or read its id.
        if (data != null && data.containsKey("patient")) {
            patient = (Patient) data.getSerializable("patient");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_create_recommendation, container, false);
        init();
        return view;
    }

    void init() {
        icEditDelete = (ImageView) view.findViewById(R.id.icon_edit_delete);
        phoneEdt = (EditText) view.findViewById(R.id.edt_phone);
        addressRel = (RelativeLayout) view.findViewById(R.id.relLayout_address_list);

        ImageView cancel = (ImageView) view.findViewById(R.id.imgView_title_back);
        cancel.setOnClickListener(listener);

        inviteBtn = (Button) view.findViewById(R.id.btn_invite);

        // The watcher is also given the delete icon.
        phoneEdt.addTextChangedListener(new PhoneTextWatcher(phoneEdt, icEditDelete));
        phoneEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear icon shows only while the field has focus and holds text.
                if (hasFocus && !phoneEdt.getText().toString().equals("")) {
                    icEditDelete.setVisibility(View.VISIBLE);
                } else {
                    icEditDelete.setVisibility(View.GONE);
                }
            }
        });

        inviteBtn.setOnClickListener(listener);
        addressRel.setOnClickListener(listener);
        icEditDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneEdt.setText("");
                icEditDelete.setVisibility(View.GONE);
            }
        });
    }

    /**
     * One listener serves the invite button, the address row and the back arrow, dispatching on
     * view id. Each branch hides the keyboard first.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_invite:
                    KeyBoardUtil.hide(getActivity());

                    if (checkPhone()) {
                        // Spaces are removed before the check, so "138 0000 0000" is sent as
                        // "13800000000".
                        LoginManager.getInstance().checkRegistered(getActivity(), phoneEdt.getText().toString().replace(" ", ""), checkRegisterDataHandler, 1);
                    }
                    break;

                case R.id.relLayout_address_list:
                    KeyBoardUtil.hide(getActivity());
                    Bundle data = new Bundle();
                    data.putBoolean("RECOMMEND", true);
                    // Forwards this screen's patient so the contacts screen can recommend the same
                    // patient.
                    data.putSerializable("patient", patient);
                    performGoAction("gotoContactsInvite", data);
                    break;

                case R.id.imgView_title_back:
                    KeyBoardUtil.hide(getActivity());
                    performBack();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * On status 1 a success popup opens; its confirm button dismisses it and leaves this screen.
     * Other statuses go to the error handler.
     */
    DataHandler invitePatientDataHandler = new DataHandler() {
        @Override
        public void onData(int status, String info, Object data) {
            if (status == 1) {
                final TipPopWindow tip = new TipPopWindow(getActivity(), R.layout.dialog_send_success);
                View popView = tip.getPoPView();

                TextView txtYes = (TextView) popView.findViewById(R.id.txt_yes);

                txtYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tip.dismiss();
                        performBack();
                    }
                });
            } else {
                HttpResponseManager.getInstance().handleError(getActivity(), 238, status);
            }
        }
    };


    DataHandler checkRegisterDataHandler = new DataHandler() {
        @Override
        public void onData(int status, String info, Object data) {
            if (status == 20) {
                recommendPatient();
            } else if (status == 21) {
                //未注册的号码发送短信
                String phone = phoneEdt.getText().toString().replace(" ", "");
                Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
                // The message is a greeting followed by the doctor's hospital, department and
                // nickname, then the sms_tip string.
                SendSMS(phone, "你好！我是" + doctor.getHospitalName() + doctor.getDepartmentName() + doctor.getUserInfo().getNickName() + getString(R.string.sms_tip));
            } else {
                HttpResponseManager.getInstance().handleError(getActivity(), 201, status);
            }
        }
    };

    /**
     * Rejects an empty number and then one that fails RegexUtil's phone pattern, toasting a
     * different message for each. It returns true only if both checks pass.
     */
    boolean checkPhone() {
              /* 检查手机合法性 */
        String phone_number = phoneEdt.getText().toString().replace(" ", "");
        if (StringUtils.isEmpty(phone_number)) {
            Toast.makeText(getActivity(), getString(R.string.phone_cannot_null), Toast.LENGTH_SHORT).show();
            return false;
        }

        // 验证手机合法性
        if (!RegexUtil.checkPhoneNum(phone_number)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.is_not_phone_number), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Final so the nested handler can read the doctor's id when the dialog is confirmed.
     */
    void recommendPatient() {
        final Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();

        DataHandler checkRecommendDataHandler = new DataHandler() {
            @Override
            public void onData(int status, String info, Object data) {
                if (status == 1) {
                    // With status 1 but null data, no dialog is shown at all.
                    if (data != null) {
                        List<String> phoneList = (List<String>) data;
                        // Compares each returned number with the current stripped input. The first
                        // match shows the already-recommended popup and returns before the submit
                        // dialog is built.
                        for (String phone : phoneList) {
                            if (phone.equals(phoneEdt.getText().toString().replace(" ", ""))) {
                                final TipPopWindow tip = new TipPopWindow(getActivity(), R.layout.dialog_has_recommend);
                                View tipView = tip.getPoPView();
                                TextView txtYes = (TextView) tipView.findViewById(R.id.txt_yes);
                                txtYes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tip.dismiss();
                                    }
                                });
                                return;
                            }
                        }
                        final TipPopWindow tip = new TipPopWindow(getActivity(), R.layout.dialog_recommendation);
                        View tipView = tip.getPoPView();
                        Button btn_yes = (Button) tipView.findViewById(R.id.btn_right);
                        final EditText edt_content = (EditText) tipView.findViewById(R.id.edt_content);
                        btn_yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String content = "";
                                // The note defaults to an empty string when the dialog field has
                                // no text.
                                if (edt_content.getText() != null && !edt_content.getText().equals("")) {
                                    content = edt_content.getText().toString();
                                }
                                // The phone field is read again at click time, so the submitted
                                // number is whatever the field holds then.
                                RecommendationManager.getInstance().addRecommendationbyDoctor(
                                        getActivity(),
                                        doctor.getDoctorId(),
                                        patient.getPatientId(),
                                        phoneEdt.getText().toString().replace(" ", ""),
                                        content,
                                        invitePatientDataHandler);
                                tip.dismiss();
                            }
                        });
                    }

                } else {
                    HttpResponseManager.getInstance().handleError(getActivity(), 266, status);
                }
            }
        };
        //检查是否已经给当前用户推荐过这个号码
        RecommendationManager.getInstance().getRecommendationDoctorPhone(getActivity(), doctor.getDoctorId(), patient.getPatientId(), checkRecommendDataHandler);
    }

    /**
     * Only opens the device's SMS app addressed to the number, with the text prefilled as
     * sms_body; the user sends it from there.
     */
    public void SendSMS(String number, String aContent) {
        Intent iIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        iIntent.putExtra("sms_body", aContent);
        startActivity(iIntent);
    }
}
