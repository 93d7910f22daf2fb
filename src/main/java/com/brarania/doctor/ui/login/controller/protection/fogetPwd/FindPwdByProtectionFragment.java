/*
 * Runs a two-step password reset that uses security questions. The first confirm button checks the
 * phone and asks for that user's questions. When at least two come back, their texts fill the two
 * question labels, their SQIDs go into q1Id and q2Id, and the answer and new-password section
 * replaces the button. The second confirm button checks the phone again, checks the answers and
 * passwords on the device, then sends the phone, the new password and both id/answer pairs. It
 * therefore relies on the question load having stored the ids first. Both buttons share one click
 * listener that stops early when there is no network.
 */
package com.brarania.doctor.ui.login.controller.protection.fogetPwd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.business.LoginManager;
import com.brarania.common.model.Question;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.ui.common.dialog.ViewProgressDialog;
import com.brarania.common.util.AsyncRequest;
import com.brarania.common.util.CheckNetUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindPwdByProtectionFragment extends Fragment {

    /**
     * Kept as a field so the question callback can look up the two question labels long after
     * inflation.
     */
    private View mainView;
    private EditText edtPhone;
    private TextView txtConfirm;
    private LinearLayout layoutRenewPwd;
    private TextView txtConfirmRenew;
    private EditText edtA1, edtA2, edtNewPwd, edtNewPwdConfirm;
    private ArrayList<Question> dataList = new ArrayList<>();
    /**
     * SQIDs of the two loaded questions. They stay 0 until a list with two entries arrives, and the
     * reset request sends them as decimal strings.
     */
    private int q1Id, q2Id;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout params on the layout's root element are not applied;
        // this is the lint warning that the annotation suppresses.
        mainView = inflater.inflate(R.layout.fragment_findby_protection, null, false);
        // Views must be bound here before any click, because the listener and both request
        // callbacks read these fields.
        init();
        return mainView;
    }

    private void init() {
        edtPhone = (EditText) mainView.findViewById(R.id.edt_phone);

        txtConfirm = (TextView) mainView.findViewById(R.id.txt_confirm);
        txtConfirm.setOnClickListener(listener);

        txtConfirmRenew = (TextView) mainView.findViewById(R.id.txt_confirm_renew);
        txtConfirmRenew.setOnClickListener(listener);

        layoutRenewPwd = (LinearLayout) mainView.findViewById(R.id.layout_renewPwd);

        edtA1 = (EditText) mainView.findViewById(R.id.edt_a1);
        edtA2 = (EditText) mainView.findViewById(R.id.edt_a2);
        edtNewPwd = (EditText) mainView.findViewById(R.id.edt_newPwd);
        edtNewPwdConfirm = (EditText) mainView.findViewById(R.id.edt_newPwd_confirm);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The network check runs for both buttons before any validation; when the fragment is
            // detached, getActivity() is null and the check is skipped rather than failing.
            if (getActivity() != null && !CheckNetUtil.checkNetWork(getActivity())) {
                Toast.makeText(getActivity(), R.string.network_unreached, Toast.LENGTH_SHORT).show();
                return;
            }
            switch (v.getId()) {

                case R.id.txt_confirm:
                    // Only the phone is validated at this step; answers and passwords are checked
                    // only on the second button.
                    if (checkPhone()) {
                        getQuestionS();
                    }
                    break;

                case R.id.txt_confirm_renew:
                    // checkPhone runs first and short-circuits, so at most one toast appears: a
                    // bad phone hides any answer or password problem.
                    if (checkPhone() && check()) {
                        final ViewProgressDialog dialog = new ViewProgressDialog(getActivity());
                        AsyncRequest request = new AsyncRequest() {
                            @Override
                            public void RequestComplete(Object urlHandle, Object content) {
                                // The progress dialog is dismissed on every completion, before the
                                // status is looked at.
                                dialog.dismiss();
                                if (content != null) {
                                    // Status is compared as a string; a missing field gives an
                                    // empty string, which matches neither branch and shows
                                    // nothing.
                                    String status = ((JSONObject) content).optString("Status");
                                    if (status.equals("200")) {
                                        // 200 means the reset was accepted; the tip's right button
                                        // finishes the whole hosting activity.
                                        CommonPopUpWindow tipPop = new CommonPopUpWindow(getActivity(), R.layout.dialog_common_tip);
                                        View contentView = tipPop.getPoPView();
                                        TextView txt_content = (TextView) contentView.findViewById(R.id.txt_content);
                                        txt_content.setText(getString(R.string.update_success_tip));
                                        tipPop.registerClick(R.id.btn_right, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                getActivity().finish();
                                            }
                                        });
                                    } else if (status.equals("112")) {
                                        // 112 means the server rejected the answers; this tip only
                                        // dismisses itself and leaves the entered fields for
                                        // correction.
                                        CommonPopUpWindow tipPop = new CommonPopUpWindow(getActivity(), R.layout.dialog_common_tip);
                                        View contentView = tipPop.getPoPView();
                                        TextView txt_content = (TextView) contentView.findViewById(R.id.txt_content);
                                        txt_content.setText(getString(R.string.answer_error));
                                        tipPop.registerDismissClick(R.id.btn_right);
                                    }
                                }
                            }

                            @Override
                            public void RequestError(Object urlHandle, int status, String msg) {
                                // A request error only closes the progress dialog; the user gets
                                // no message.
                                dialog.dismiss();
                            }
                        };
                        // Ids go as decimal strings, e.g. SQID 3 is sent as the string 3; only
                        // edtNewPwd is sent, because check() already required the confirmation to
                        // match it.
                        LoginManager.getInstance().resetPasswordByProtection(request, edtPhone.getText().toString(), edtNewPwd.getText().toString(),
                                q1Id + "", edtA1.getText().toString(), q2Id + "", edtA2.getText().toString());
                    }
                    break;
            }
        }
    };

    /**
     * Loads the questions for the phone as typed. A list with two or more entries hides the first confirm
     * button and shows the answers and new-password section.
     */
    private void getQuestionS() {
        LoginManager.getInstance().getUserSecurityQuestionList(new AsyncRequest() {
            @Override
            public void RequestComplete(Object urlHandle, Object content) {
                try {
                    // Both fields are read with optString, so absent fields become empty strings
                    // instead of throwing.
                    String message = ((JSONObject) content).optString("Message");
                    String status = ((JSONObject) content).optString("Status");
                    // Status 2 means the account has no security questions; a fixed notice, not a
                    // string resource, tells the user to recover the password another way.
                    if (status.equals("2")) {

                        CommonPopUpWindow tipPop = new CommonPopUpWindow(getActivity(), R.layout.dialog_common_tip);
                        View contentView = tipPop.getPoPView();
                        TextView txt_content = (TextView) contentView.findViewById(R.id.txt_content);
                        txt_content.setText("未设置密保问题，请使用其他方式找回");
                        tipPop.registerDismissClick(R.id.btn_right);
                    } else if (!status.equals("200") && !message.isEmpty()){
                        Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
                    }

                    // The list is parsed whatever the status, so a reply that carries both an
                    // error status and questions still opens the reset section.
                    JSONArray array = ((JSONObject) content).optJSONArray("ListInfo");
                    // Only the first two entries are used; any later entries are ignored, and a
                    // single entry leaves the form unchanged.
                    if (array.length() > 1) {
                        txtConfirm.setVisibility(View.GONE);
                        layoutRenewPwd.setVisibility(View.VISIBLE);

                        TextView txtQ1 = (TextView) mainView.findViewById(R.id.txt_q1);
                        TextView txtQ2 = (TextView) mainView.findViewById(R.id.txt_q2);

                        JSONObject item1 = (JSONObject) array.get(0);
                        JSONObject item2 = (JSONObject) array.get(1);

                        // optInt gives 0 when SQID is absent, which is the same as the unloaded
                        // default.
                        q1Id = item1.optInt("SQID");
                        q2Id = item2.optInt("SQID");

                        txtQ1.setText(item1.optString("Question"));
                        txtQ2.setText(item2.optString("Question"));
                    }
                } catch (Exception e) {
                    // Any exception while reading the reply is only printed, and the form stays as
                    // it was.
                    e.printStackTrace();
                }
            }

            // Request errors are ignored, so the form stays unchanged and no message is shown.
            @Override
            public void RequestError(Object urlHandle, int status, String msg) {
            }
        }, edtPhone.getText().toString());
    }

    /**
     * Validates the trimmed text: empty gives one toast and any length other than 11 gives
     * another; e.g. 11 digits followed by a space passes.
     */
    private boolean checkPhone() {
        boolean checkResult = false;
        if (edtPhone.getText().toString().trim().equals("")) {
            Toast.makeText(getActivity(), R.string.phone_cannot_null,
                    Toast.LENGTH_SHORT).show();
        } else {
            if (edtPhone.getText().toString().trim().length() != 11) {
                Toast.makeText(getActivity(), R.string.phone_must_11,
                        Toast.LENGTH_SHORT).show();
            } else {
                checkResult = true;
            }
        }
        return checkResult;
    }

    /**
     * Checks in this order: both answers filled, both password fields filled, then the two
     * passwords equal; it stops at the first failure and shows that failure's toast, so abc
     * against abd fails only at the last step.
     */
    private boolean check() {
        boolean checkResult = true;
        if (TextUtils.isEmpty(edtA1.getText()) || TextUtils.isEmpty(edtA2.getText())) {
            checkResult = false;
            Toast.makeText(getActivity(), R.string.answer_please,
                    Toast.LENGTH_SHORT).show();
        } else {
            if (TextUtils.isEmpty(edtNewPwd.getText()) || TextUtils.isEmpty(edtNewPwdConfirm.getText())) {
                checkResult = false;
                Toast.makeText(getActivity(), R.string.pwd_cannot_null,
                        Toast.LENGTH_SHORT).show();
            } else {
                if (!edtNewPwd.getText().toString().equals(edtNewPwdConfirm.getText().toString())) {
                    checkResult = false;
                    Toast.makeText(getActivity(), R.string.pwd_not_same,
                            Toast.LENGTH_SHORT).show();
                }
            }

        }
        return checkResult;
    }
}
