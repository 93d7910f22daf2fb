/*
 * Collects a doctor's phone number, name, titles and hospital/department for registration,
 * validates them and starts SMS verification. Titles are chosen through dialogs. The hospital is
 * chosen through a province request that, on success, fills the static provinceList and opens the
 * region selector. The selector and any added hospital write back into the static doctor, and
 * onResume copies those values onto the labels. The next button runs checkInfo, then asks whether
 * the number is registered; an unregistered result shows a confirmation dialog whose OK calls
 * sendCheckCode, and a successful code request moves on to finishing registration. The static
 * doctor and provinceList are shared with RegionSelectorFragment and keep their state beyond this
 * fragment's view.
 */
package com.brarania.doctor.ui.login.controller;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.EmojiFilter;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.CommonManager;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.LoginManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.HospitalAndDepartment;
import com.brarania.common.model.Province;
import com.brarania.common.model.UserInfo;
import com.brarania.common.ui.common.ConfirmPhoneDialog;
import com.brarania.common.ui.common.OnAlertDialogListener;
import com.brarania.common.ui.common.OnTitleChoiceDialogListner;
import com.brarania.common.ui.common.PhoneTextWatcher;
import com.brarania.common.ui.common.TeachingTitleDialog;
import com.brarania.common.ui.common.TechnicalTitleDialog;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.common.util.RegexUtil;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册时获取用户信息
 */
public class RegisterUserInfoFragment extends AbsBaseFragment {
    public static String TAG = RegisterUserInfoFragment.class.getName();
    @Nullable
    private View view;

    /**
     * Shared with RegionSelectorFragment, which writes the chosen hospital and department straight
     * into it. Being static, it keeps earlier values across visits to this screen.
     */
    public static Doctor doctor = new Doctor();

    /**
     * Both flags are set only when the arguments contain "register". first suppresses the label
     * restore on the initial onResume, when the views have just been inflated.
     */
    private boolean fromRegister = false;

    private boolean first = false;

    private EditText edt_phone_number, edt_name;//手机号输入框，用户名输入框

    private Button btnNext;

    private ProgressDialog dialog;

    private String phone_number, name, job_title, department;

    private TextView teachTxt, technicalTxt, regionTxt;

    private ImageButton btnBack;//返回

    private TextView nextTxt;

    /*省份集合*/
    public static List<Province> provinceList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // The arguments bundle is required here, since containsKey is called on it without a null
        // check.
        if (bundle.containsKey("register")) {
            fromRegister = true;
            first = true;
        }

        // One progress dialog is reused: it is shown before the registration check and the
        // province request, and dismissed in their handlers.
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.loading));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_register_doctor_info, container, false);
        init();
        return view;
    }

    private void init() {
        TextView txtAgreement = (TextView) view.findViewById(R.id.txt_agreement);
        txtAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performGoAction("gotoUserAgree", null);
            }
        });

        FrameLayout layout_title = (FrameLayout) view.findViewById(R.id.frameLayout_navigation);
        TextView title = (TextView) layout_title.findViewById(R.id.txt_title);
        title.setText(getString(R.string.register_fill_info));
        btnBack = (ImageButton) layout_title.findViewById(R.id.imgBtn_back);

        btnNext = (Button) view.findViewById(R.id.btn_next);
        teachTxt = (TextView) view.findViewById(R.id.txt_teaching_title);
        technicalTxt = (TextView) view.findViewById(R.id.txt_technical_title);
        regionTxt = (TextView) view.findViewById(R.id.txt_hospital_choice);
        edt_phone_number = (EditText) view.findViewById(R.id.edt_phone_number);
        edt_phone_number.addTextChangedListener(new PhoneTextWatcher(edt_phone_number, null));

        edt_name = (EditText) view.findViewById(R.id.edt_name);
        // EmojiFilter is installed as the name field's only input filter.
        edt_name.setFilters(new InputFilter[]{new EmojiFilter()});
        nextTxt = (TextView) view.findViewById(R.id.txt_title_next);

        teachTxt.setOnClickListener(listener);
        technicalTxt.setOnClickListener(listener);
        btnNext.setOnClickListener(listener);
        regionTxt.setOnClickListener(listener);
        btnBack.setOnClickListener(listener);
    }

    @Override
    public void onResume() {
        // A hospital and department added in AddHospitalFragment are shown and copied into the
        // shared doctor once, so a later pick in the region selector is not overwritten.
        if (AppContext.getAppContext().getHospitalAndDepartment() != null) {
            HospitalAndDepartment hospitalAndDepartment = AppContext.getAppContext().getHospitalAndDepartment();
            regionTxt.setText(hospitalAndDepartment.getHospitalName() + "\n" + hospitalAndDepartment.getDepartmentName());

            doctor.setDepartmentId(hospitalAndDepartment.getDepartmentId());
            doctor.setHospitalId(hospitalAndDepartment.getHospitalId());
            doctor.setHospitalName(hospitalAndDepartment.getHospitalName());
            doctor.setDepartmentName(hospitalAndDepartment.getDepartmentName());
            AppContext.getAppContext().setHospitalAndDepartment(null);
        }

        // Example: when opened with "register", the first onResume only clears first. After the
        // user returns from the region selector, fromRegister is true and first is false, so the
        // doctor's hospital, department and titles are put back on the labels. The region label is
        // restored only when a non-empty department name exists.
        if (fromRegister && !first) {
            if (doctor.getDepartmentName() != null && !doctor.getDepartmentName().equals("")) {
                regionTxt.setText(doctor.getHospitalName() + "\n" + doctor.getDepartmentName());
            }

            if (doctor.getJobTitle() != null) {
                technicalTxt.setText(doctor.getJobTitle());
            }

            if (doctor.getTeachingTitle() != null) {
                teachTxt.setText(doctor.getTeachingTitle());
            }
        }

        if (first) {
            first = false;
        }

        super.onResume();
    }

    /*
    * 检查本地注册信息
    */
    boolean checkInfo() {
        // Checks run in a fixed order, and only the first failing one shows a toast: phone empty,
        // name empty, name length, phone format, technical title, then region. Spaces are stripped
        // from both inputs first, so "Wang Li" is checked as "WangLi" with length 6; lengths 2 to
        // 20 pass. The values are read from the labels, not from the doctor, and are stored in
        // fields that checkRegistered and sendCheckCode later read.
        boolean isOk = false;
        phone_number = edt_phone_number.getText().toString().replace(" ", "");//手机号
        name = edt_name.getText().toString().replace(" ", "");//用户名
        job_title = technicalTxt.getText().toString();
        department = regionTxt.getText().toString();

        if (StringUtils.isEmpty(phone_number)) {
            Toast.makeText(getActivity(), getString(R.string.phone_cannot_null), Toast.LENGTH_SHORT).show();
        } else if (name.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.name_please), Toast.LENGTH_SHORT).show();
        } else if (name.length() < 2 || name.length() > 20) {
            Toast.makeText(getActivity(), getString(R.string.name_lenth_tip), Toast.LENGTH_SHORT).show();
        } else if (!RegexUtil.checkPhoneNum(phone_number)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.is_not_phone_number), Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isEmpty(job_title)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.jot_title_can_not_null), Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isEmpty(department)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.department_can_not_null), Toast.LENGTH_SHORT).show();
        } else {
            isOk = true;
        }

        return isOk;
    }

    /*
    * 点击事件
    */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every click hides the keyboard before it is handled.
            KeyBoardUtil.hide(getActivity());
            switch (v.getId()) {

                // 下一步按钮　
                case R.id.btn_next:
                    // The progress dialog is shown only after the local checks pass, and
                    // checkRegisterDataHandler dismisses it when the server answers.
                    boolean result = checkInfo();

                    if (result) {
                        if (dialog != null) {
                            dialog.show();
                        }

                        // 检查手机号是否注册
                        checkRegistered(checkRegisterDataHandler);
                    }
                    break;

                // 职称
                case R.id.txt_teaching_title:
                    TeachingTitleDialog.creatAlertDialog(getActivity());
                    // The chosen value is read from the dialog's static field when its listener
                    // fires, and a null choice leaves the doctor and label unchanged.
                    TeachingTitleDialog.setOnTitleChoiceDialogListner(new OnTitleChoiceDialogListner() {
                        @Override
                        public void choiceTitleClick() {
                            if (TeachingTitleDialog.choice_teach_title != null) {
                                doctor.setTeachingTitle(TeachingTitleDialog.choice_teach_title);
                                teachTxt.setText(TeachingTitleDialog.choice_teach_title);
                            }
                        }
                    });
                    break;

                // 技术职务
                case R.id.txt_technical_title:
                    TechnicalTitleDialog.creatAlertDialog(getActivity());
                    TechnicalTitleDialog.setOnTitleChoiceDialogListner(new OnTitleChoiceDialogListner() {
                        @Override
                        public void choiceTitleClick() {
                            if (TechnicalTitleDialog.choice_technical_title != null) {
                                doctor.setJobTitle(TechnicalTitleDialog.choice_technical_title);
                                technicalTxt.setText(TechnicalTitleDialog.choice_technical_title);
                            }
                        }
                    });
                    break;

                // 医疗机构选择　
                case R.id.txt_hospital_choice:
                    // The dialog stays up until provinceDataHandler dismisses it. Every tap makes
                    // a fresh province request, and the selector opens with the list from that
                    // response.
                    if (dialog != null) {
                        dialog.show();
                    }

                    getProvincesList(provinceDataHandler);

                    break;

                // 返回按钮
                case R.id.imgBtn_back:
                    performBack();
                    break;
            }
        }
    };

    void sendCheckCode() {
        // Fills the doctor's UserInfo from the validated fields before asking for the SMS code.
        // Long.parseLong relies on checkInfo having stripped spaces and passed
        // RegexUtil.checkPhoneNum; a non-numeric value would throw NumberFormatException.
        UserInfo userInfo = doctor.getUserInfo();

        userInfo.setMobile(Long.parseLong(phone_number));
        userInfo.setNickName(name);//昵称
        // Gender, location code and birthday are fixed values, not user input.
        userInfo.setGender(0);//性别
        userInfo.setLocationCode("001011");

        doctor.setBirthday("1980-01-01");

        //获取手机发送短信
        getMobileCheckCode(phone_number, checkCodeDataHandler);
    }

    /*
    * 检查手机号是否注册
    */
    void checkRegistered(DataHandler<JSONObject> dataHandler) {

        // Uses the phone_number field set by checkInfo, so checkInfo must run first. The trailing
        // 1 is passed through to LoginManager as is.
        LoginManager.getInstance().checkRegistered(getActivity(), phone_number, dataHandler, 1);
    }

    void getProvincesList(DataHandler<JSONObject> dataHandler) {
        CommonManager.getInstance().getProvincesList(getActivity(), dataHandler);
    }

    /*
    * 检查手机号是否已经注册（返回数据判断）选择是否发送验证码
    */
    DataHandler checkRegisterDataHandler = new DataHandler() {
        @Override
        public void onData(int Status, String reason, Object object) {

            // Dismissed before branching, so every outcome, errors included, removes the spinner.
            if (dialog != null) {
                dialog.dismiss();
            }

            // Only the unregistered result (21) leads on: the confirmation dialog shows the
            // number, and only its OK button sends the code. Dismissing it does nothing, so the
            // user can edit the form and press next again.
            if (Status == 21) { // 未注册
                ConfirmPhoneDialog.creatAlertDialog(getActivity(), phone_number, getString(R.string.sign_in_dlg_identify_code_tip));
                ConfirmPhoneDialog.setOnAlertDialoglistener(new OnAlertDialogListener() {
                    @Override
                    public void handleOkClick() {
                        sendCheckCode();
                    }

                    @Override
                    public void handleDismissClick() {

                    }
                });
            } else if (Status == 20) { //手机号已经注册　
                Toast.makeText(getActivity(), getString(R.string.tip_has_register), Toast.LENGTH_SHORT).show();
            } else if (Status == 159) {
                Toast.makeText(getActivity(), getString(R.string.tip_phone_error), Toast.LENGTH_SHORT).show();
            } else {
                HttpResponseManager.getInstance().handleError(getActivity(), 201, Status);
            }
        }
    };

    /*
    * 获取手机验证码
    */
    void getMobileCheckCode(String mobileId, DataHandler<JSONObject> dataHandler) {
        LoginManager.getInstance().getMobileCheckCode(getActivity(), mobileId, false, dataHandler);
    }

    /*
    * 获取验证码的返回结果
    */
    DataHandler checkCodeDataHandler = new DataHandler() {
        @Override
        public void onData(int Status, String reason, Object object) {
            // On status 1 the user moves on to finishing registration, with the collected data
            // still in the static doctor. Other statuses go to the shared handler with code 102,
            // and the user stays here.
            if (Status == 1) {
                performGoAction("gotoFinishRegister", null);
            } else {//加载失败
                HttpResponseManager.getInstance().handleError(getActivity(), 102, Status);
            }
        }
    };

    DataHandler provinceDataHandler = new DataHandler() {
        @Override
        public void onData(int Status, String reason, Object object) {
            if (dialog != null) {
                dialog.dismiss();
            }

            if (Status == 1) {
                KeyBoardUtil.hideSoftKeyBoard(getActivity(), view);
                // provinceList is assigned before performGoAction, so
                // RegionSelectorFragment.onCreate sees the new data when it falls back to this
                // static list. The keyboard is hidden before leaving the screen.
                provinceList = parseProvinceToList((JSONObject) object);
                performGoAction("gotoRegionSelector", null);
            } else {
                // On failure (code 106) the selector is not opened.
                HttpResponseManager.getInstance().handleError(getActivity(), 106, Status);
            }
        }
    };

    /**
     * Reads each entry of "provinces" into a Province in response order. A JSONException is logged
     * and the provinces read so far are returned, so a missing array gives an empty list and the
     * selector opens with nothing to show.
     */
    private List<Province> parseProvinceToList(JSONObject jsonObject) {
        List<Province> list = new ArrayList<>();

        try {
            JSONArray provinces = jsonObject.getJSONArray("provinces");

            for (int i = 0; i < provinces.length(); i++) {
                Province province = new Province();
                JSONObject provinceObj = provinces.getJSONObject(i);
                province.setId(provinceObj.getString("id"));
                province.setName(provinceObj.getString("name"));
                list.add(province);
            }

        } catch (JSONException e) {
            logger.error("JSONException", e.toString());
        }
        return list;
    }
}
