/*
 * Lets the signed-in doctor add a patient by mobile number. The invite button strips spaces,
 * requires 11 characters and asks the server about that number; the reply decides which
 * confirmation dialog appears. Confirming calls invite() with 1 when the reply carries a true name
 * and 2 when it does not. invite() later uses that flag to choose the success toast and how result
 * code 12 is handled. The address row opens contacts invitation and the back icon leaves through
 * the base fragment.
 */
package com.brarania.doctor.ui.patients.controller;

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
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.InviteManager;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.Doctor;
import com.brarania.common.ui.common.LoginUIInterface;
import com.brarania.common.ui.common.PhoneTextWatcher;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.ui.common.dialog.TipsToast;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.JSONUtils;
import com.brarania.common.util.KeyBoardUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;

public class AddPatientFragment extends AbsBaseFragment {
    /**
     * Root view, kept so init() can look up its children.
     */
    View view;

    Button inviteBtn;
    ImageView icEditDelete;
    RelativeLayout addressRel;
    EditText phoneEdt;
    /**
     * Read once in onCreate; its doctor id is sent with every invite.
     */
    Doctor doctor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current user is cast to Doctor, so this screen expects a doctor to be signed in.
        doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_add_patient, container, false);
        init();
        return view;
    }

    void init() {
        icEditDelete = (ImageView) view.findViewById(R.id.icon_edit_delete);
        phoneEdt = (EditText) view.findViewById(R.id.edt_phone);
        addressRel = (RelativeLayout) view.findViewById(R.id.relLayout_address_list);
        ImageView imgBack = (ImageView) view.findViewById(R.id.imgView_title_back);
        imgBack.setOnClickListener(listener);
        inviteBtn = (Button) view.findViewById(R.id.btn_invite);

        phoneEdt.addTextChangedListener(new PhoneTextWatcher(phoneEdt,icEditDelete));
        // The clear icon shows only while the field has focus and holds text; losing focus always
        // hides it.
        phoneEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !phoneEdt.getText().toString().equals("")) {
                    icEditDelete.setVisibility(View.VISIBLE);
                } else {
                    icEditDelete.setVisibility(View.GONE);
                }
            }
        });
        inviteBtn.setOnClickListener(listener);
        addressRel.setOnClickListener(listener);

        icEditDelete = (ImageView) view.findViewById(R.id.icon_edit_delete);
        // Clearing the text also hides the icon directly, without waiting for a focus change.
        icEditDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneEdt.setText("");
                icEditDelete.setVisibility(View.GONE);
            }
        });
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden before every action, including back.
            KeyBoardUtil.hide(getActivity());
            switch (v.getId()) {
                case R.id.btn_invite:
                    invitePatient();
                     break;
                case R.id.relLayout_address_list:
                    performGoAction("gotoContactsInvite", null);
                    break;
                case R.id.imgView_title_back:
                    performBack();
                    break;
            }
        }
    };

    void invitePatient() {
        // Spaces are removed before counting, so 138 0000 0000 counts as 11 and passes, while 10
        // or 12 digits show the error toast.
        if (phoneEdt.getText().toString().replace(" ", "").length() != 11) {
            Toast.makeText(getActivity(), R.string.tip_phone_error, Toast.LENGTH_SHORT).show();
        }else if (!phoneEdt.getText().toString().equals("")) {
            String url = Constants.ServiceDev + "/user/checkMobilePhoneIsAvailable";
            RequestParams params = new RequestParams();
            // The shared common JSON gets a LoginID holding the number without spaces, and the
            // whole object is serialized into the ht query parameter of a POST.
            JSONObject jsonObjContetn = DoctorManager.getInstance().handleCommonJson();
            JSONUtils.addJSONParam(jsonObjContetn, "LoginID", phoneEdt.getText().toString().replace(" ", ""));
            params.addQueryStringParameter("ht", jsonObjContetn.toString());
            HttpUtils http = new HttpUtils();
            http.send(HttpRequest.HttpMethod.POST, url, params,
                    new RequestCallBack<Object>() {
                        @Override
                        public void onSuccess(ResponseInfo<Object> responseInfo) {
                            if (responseInfo.result != null) {
                                try {
                                    // The raw result is cast to String and parsed; a body that is
                                    // not JSON throws into the catch below and nothing is shown.
                                    final JSONObject returnJson = new JSONObject((String) responseInfo.result);
                                    JSONObject jsonResult = returnJson.optJSONObject("Result");
                                    // DetailInfo is read only when Result exists, so detail is
                                    // null if either one is missing.
                                    final JSONObject detail = jsonResult == null ? null : jsonResult.optJSONObject("DetailInfo");
                                    if (jsonResult != null) {
                                        // Status is checked before DetailInfo: 108 and 105 are
                                        // passed to logoffUI with the same code, and no dialog
                                        // appears even if details are present.
                                        int code = jsonResult.optInt("Status");
                                        if (code == 108) {
                                            LoginUIInterface.logoffUI(108);
                                        }else if (code == 105) {
                                            LoginUIInterface.logoffUI(105);
                                        }else if (detail != null) {
                                            String nickName = detail.optString("TrueName");
                                            // An empty TrueName is treated as an unregistered
                                            // number and leads to invite type 2; a non-empty one
                                            // names an existing user and leads to type 1.
                                            if (nickName == null || nickName.equals("")) {
                                                // This tip closes on the background or the left
                                                // button; the right button, relabelled yes, sends
                                                // the invite.
                                                final CommonPopUpWindow addPatientTip = new CommonPopUpWindow(getActivity(), R.layout.dialog_common);
                                                addPatientTip.registerDismissClick(R.id.layout_bg);
                                                addPatientTip.registerDismissClick(R.id.btn_left);

                                                TextView textView = (TextView) addPatientTip.getPoPView().findViewById(R.id.txt_title);
                                                Button btn_yes = (Button) addPatientTip.getPoPView().findViewById(R.id.btn_right);
                                                btn_yes.setText(getString(R.string.yes));
                                                textView.setText(getString(R.string.sign_in_dlg_identify_code_title));
                                                TextView txtContent = (TextView) addPatientTip.getPoPView().findViewById(R.id.txt_content);
                                                // The body shows the number as typed, spaces
                                                // included, while the invite sends it without
                                                // spaces.
                                                txtContent.setText(getString(R.string.invite_tip) + phoneEdt.getText().toString());
                                                addPatientTip.registerClick(R.id.btn_right, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        invite(doctor.getDoctorId(), phoneEdt.getText().toString().replace(" ", ""), 2);
                                                        addPatientTip.dismiss();
                                                    }
                                                });
                                            }
                                            else {
                                                final CommonPopUpWindow addPatientTip = new CommonPopUpWindow(getActivity(), R.layout.dialog_common);
                                                TextView textView = (TextView) addPatientTip.getPoPView().findViewById(R.id.txt_title);
                                                // Both the title and the body include the found true
                                                // name, e.g. the confirm text, the name and a
                                                // question mark.
                                                textView.setText(getString(R.string.add_confirm) + nickName + "?");
                                                TextView txtContent = (TextView) addPatientTip.getPoPView().findViewById(R.id.txt_content);
                                                txtContent.setText(nickName + getString(R.string.has_use) + getString(R.string.manager) + getString(R.string.has_use_two));
                                                Button btnYes = (Button) addPatientTip.getPoPView().findViewById(R.id.btn_right);
                                                btnYes.setText(getString(R.string.add));
                                                addPatientTip.registerDismissClick(R.id.layout_bg);
                                                addPatientTip.registerDismissClick(R.id.btn_left);
                                                addPatientTip.registerClick(R.id.btn_right, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        invite(doctor.getDoctorId(), phoneEdt.getText().toString().replace(" ", ""), 1);
                                                        addPatientTip.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            // A failure is shown only when the device has no network; server or
                            // other failures stay silent.
                            if (getActivity() != null && !CheckNetUtil.checkNetWork(getActivity())) {
                                Toast.makeText(getActivity(), R.string.network_unreached, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.phone_cannot_null),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // registed: 1 = already registered user, 2 = not yet registered
    private void invite(String doctorId, String phone, final int registed) {
        // The doctor id, the phone without spaces and a DataHandler go to InviteManager, and the
        // result code comes back in onData.
        InviteManager.getInstance().invite(getActivity(), doctorId, phone, new DataHandler() {
            @Override
            public void onData(int retcode, String msg, Object object) {
                // Code 1 is success: each of the two handlers that is set receives empty message
                // 605, then the fragment goes back.
                if (retcode == 1) {
                    if (AppContext.getInstance().getNewCountDoctorHandle() != null) {
                        AppContext.getInstance().getNewCountDoctorHandle()
                                .sendEmptyMessage(605);
                    }
                    if (AppContext.getInstance().getChatsessionNewPatientHandler() != null) {
                        AppContext.getInstance().getChatsessionNewPatientHandler()
                                .sendEmptyMessage(605);
                    }
                    // Only type 1 gets the success toast; type 2 goes back without one.
                    if (registed == 1) TipsToast.showTips(R.drawable.icon_add_success, R.string.add_success);

                    performBack();

                } else if (retcode == 12) {
                    // Code 12 shows the has-invite dialog only for type 2; for type 1 it shows
                    // nothing.
                    if (registed == 2) {
                        final CommonPopUpWindow addPatientTip = new CommonPopUpWindow(getActivity(), R.layout.dialog_has_invite);
                        addPatientTip.registerDismissClick(R.id.layout_bg);
                        addPatientTip.registerDismissClick(R.id.txt_i_known);
                    }
                } else if (retcode == 25) {

                    // Codes 25, 316 and 320 each show their own toast and keep the screen open.
                    Toast.makeText(getActivity(), R.string.has_ship, Toast.LENGTH_SHORT).show();
                } else if (retcode == 316) {

                    Toast.makeText(getActivity(), R.string.patient_has_invite, Toast.LENGTH_SHORT).show();
                } else if (retcode == 320) {
                    Toast.makeText(getActivity(), R.string.invite_type_error, Toast.LENGTH_SHORT).show();
                } else {

                    // Any other code goes to the shared error handler together with the fixed 238.
                    HttpResponseManager.getInstance().handleError(getActivity(), 238, retcode);
                }

            }
        });
    }

    /**
     * Handles SMS invite results with its own mapping: 1 shows the has-invite dialog and goes
     * back, 316 shows a fixed text in the send-success layout, and anything else goes to the
     * shared handler with the same 238.
     */
    DataHandler smsInvitePatientDataHandler = new DataHandler() {
        @Override
        public void onData(int code, String errorMsg, Object object) {
            if (code == 1) {
                final CommonPopUpWindow sendSuccessDialog = new CommonPopUpWindow(
                        getActivity(), R.layout.dialog_has_invite);
                sendSuccessDialog.registerDismissClick(R.id.layout_bg);
                sendSuccessDialog.registerDismissClick(R.id.txt_i_known);

                // performBack runs right after the dialog is created and does not wait for it to
                // be dismissed.
                performBack();
            } else if (code == 316) {
                // 316， 已经推荐过该患者
                final CommonPopUpWindow hasRecommendDialog = new CommonPopUpWindow(
                        getActivity(), R.layout.dialog_send_success);
                TextView txtContent = (TextView) hasRecommendDialog.getPoPView().findViewById(R.id.txt_content);
                txtContent.setText(R.string.has_recommended_patient);
                hasRecommendDialog.registerDismissClick(R.id.txt_yes);
                hasRecommendDialog.registerDismissClick(R.id.layout_bg);
            } else {
                HttpResponseManager.getInstance().handleError(getActivity(), 238, code);
            }
        }
    };

}
