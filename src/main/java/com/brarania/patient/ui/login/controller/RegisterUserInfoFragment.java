/*
 * Registers a new patient in two server steps, starting from the phone number, name, gender,
 * birthday and area entered on one screen. Tapping next runs checkInfo, and if it passes,
 * LoginManager checks whether the phone is already registered; checkRegisterDataHandler handles
 * the reply. Once the user confirms the number in a dialog, sendCheckCode copies the values into
 * the static patient and requests a check code, and checkCodeDataHandler moves on to
 * FinishRegisterFragment. Gender comes from a popup, the birthday from DateSelectDialogFragment
 * through setDate, and the area from a location callback. The values are held in fields so
 * onResume can put them back into the views.
 */
package com.brarania.patient.ui.login.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.LoginManager;
import com.brarania.common.model.Patient;
import com.brarania.common.model.Province;
import com.brarania.common.model.UserInfo;
import com.brarania.common.ui.common.ConfirmPhoneDialog;
import com.brarania.common.ui.common.OnAlertDialogListener;
import com.brarania.common.ui.common.PhoneTextWatcher;
import com.brarania.common.ui.common.dialog.TipPopWindow;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.common.util.RegexUtil;
import com.brarania.patient.ui.profile.controller.DateSelectDialogFragment;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

public class RegisterUserInfoFragment extends AbsBaseFragment implements DateSelectDialogFragment.DateSelectInterface {
    public static ArrayList<Province> provinceList;
    public static String TAG = RegisterUserInfoFragment.class.getName();

    /**
     * Static, so every instance of this fragment writes into the same Patient; setDate and
     * sendCheckCode fill it, and values from an earlier attempt stay in it until they are
     * overwritten.
     */
    public static Patient patient = new Patient();

    private TextView regionTxt;
    private TextView teachTxt;
    private TextView technicalTxt;
    private View view;

    private EditText edtPhone;
    private EditText edtName;
    private TextView edtGender;
    private TextView edtBirthday;
    private TextView edtArea;

    /**
     * Set only by the location callback; if no area was picked that way it stays null, and
     * sendCheckCode passes it on as it is.
     */
    private String locationCode;

    /**
     * Zero means no gender has been chosen yet; the gender popup sets 1 or 2.
     */
    private int genderCode;
    /**
     * checkInfo refreshes these five strings from the views with all spaces removed, so they hold
     * the values from the last press of next.
     */
    private String gender;
    private String birthday;
    private String area;
    private String name;
    private String phoneNumber;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_register_patient_info, container, false);

        // init looks up views through the view field, so it must run after the inflate above.
        init();

        return view;
    }


    private void init() {

        ImageView backImg = (ImageView) view.findViewById(R.id.imgView_title_back);

        TextView txtNext = (TextView) view.findViewById(R.id.txt_title_next);

        TextView txtAgreement = (TextView) view.findViewById(R.id.txt_agreement);

        backImg.setOnClickListener(listener);

        txtNext.setOnClickListener(listener);

        txtAgreement.setOnClickListener(listener);


        edtPhone = (EditText) view.findViewById(R.id.edt_phone_number);

        // Passes null where SignInFragment passes its clear icon.
        edtPhone.addTextChangedListener(new PhoneTextWatcher(edtPhone, null));

        edtName = (EditText) view.findViewById(R.id.edt_name);

        edtGender = (TextView) view.findViewById(R.id.txt_gender);

        edtBirthday = (TextView) view.findViewById(R.id.edt_birthday);

        edtArea = (TextView) view.findViewById(R.id.edt_area);

        edtArea.setOnClickListener(listener);

        edtGender.setOnClickListener(listener);

        edtBirthday.setOnClickListener(listener);
    }


    @Override
    public void onResume() {
        // Puts saved values back into the views after the fragment returns, for example from the
        // location or agreement screen, when onCreateView inflates fresh, empty views. A code of 1
        // shows one label and any other nonzero code shows the other.
        if (genderCode != 0) {
            edtGender.setText(String.valueOf(genderCode).equals("1") ? "男" : "女");
        }
        if(area != null){
            edtArea.setText(area);
        }
        if(birthday != null){
            edtBirthday.setText(birthday);
        }
        super.onResume();
    }


    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Hides the keyboard before every action, including those that open popups, dialogs or
            // other screens.
            KeyBoardUtil.hide(getActivity());

            switch (view.getId()) {
                case R.id.imgView_title_back:
                    performBack();
                    break;
                case R.id.edt_birthday:
                    showDateSelectDialog();
                    break;
                case R.id.edt_area:
                    // The callback has to be registered before leaving this screen so that the
                    // location screen's choice comes back through setLocationInfo.
                    AppContext.getAppContext().setLocationSelectCallback(callback);
                    performGoAction("gotoLocation", null);
                    break;
                case R.id.txt_agreement:
                    performGoAction("gotoUserAgree", null);
                    break;

                case R.id.txt_gender:

                    // Each button in the popup sets both the shown text and genderCode, 1 for the
                    // male button and 2 for the female button, then closes the popup.
                    final TipPopWindow tip = new TipPopWindow(getActivity(), R.layout.popwindow_gender);
                    View tipView = tip.getPoPView();
                    ImageButton imgbtn_male = (ImageButton) tipView.findViewById(R.id.imgbtn_male);
                    ImageButton imgbtn_female = (ImageButton) tipView.findViewById(R.id.imgbtn_female);

                    imgbtn_male.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            edtGender.setText(getString(R.string.man));
                            genderCode = Integer.valueOf("1");
                            tip.dismiss();
                        }
                    });

                    imgbtn_female.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            edtGender.setText(getString(R.string.female));
                            genderCode = Integer.valueOf("2");
                            tip.dismiss();
                        }
                    });
                    break;
                case R.id.txt_title_next:
                    // The server is contacted only after every local check passes. The 2 is passed
                    // through unchanged.
                    if (checkInfo()) {
                        LoginManager.getInstance().checkRegistered(getActivity(), phoneNumber, checkRegisterDataHandler, 2);
                    }
                    break;
            }
        }
    };



    DataHandler checkRegisterDataHandler = new DataHandler() {
        @Override
        public void onData(int what, String data, Object extend) {
            // A reply of 21 asks the user to confirm the number, and only OK goes on to
            // sendCheckCode; dismissing leaves the form as it is. 20 and 159 each show their own
            // toast, and any other code goes to the common error handler.
            if (what == 21) {
                ConfirmPhoneDialog.creatAlertDialog(getActivity(), phoneNumber, getString(R.string.sign_in_dlg_identify_code_tip));
                ConfirmPhoneDialog.setOnAlertDialoglistener(new OnAlertDialogListener() {
                    @Override
                    public void handleOkClick() {
                        sendCheckCode();
                    }

                    @Override
                    public void handleDismissClick() {

                    }
                });
            } else if (what == 20) {
                Toast.makeText(getActivity(), getString(R.string.tip_has_register), Toast.LENGTH_SHORT).show();
            } else if (what == 159) {
                Toast.makeText(getActivity(), getString(R.string.tip_phone_error), Toast.LENGTH_SHORT).show();
            } else {
                AppCommonService.getInstance().handleError(getActivity(), what);
            }
        }
    };

    DataHandler checkCodeDataHandler = new DataHandler() {
        @Override
        public void onData(int what, String data, Object extend) {
            if (what == 1) {
                FinishRegisterFragment finishRegisterFragment = new FinishRegisterFragment();
                // Uses replace with addToBackStack, so going back returns to this form with its
                // field values still held.
                getFragmentManager().beginTransaction().replace(R.id.container, finishRegisterFragment).addToBackStack(null).commit();
            } else {
                AppCommonService.getInstance().handleError(getActivity(), what);
            }
        }
    };

    /**
     * Checks run in this order: empty phone, phone pattern, empty name, name longer than 5
     * characters, empty gender, empty area. The first failure shows a tip and returns false.
     * Because spaces are stripped first, a name typed as "Li Ming Hua" becomes "LiMingHua", 9
     * characters, and is rejected. An area shown only with spaces counts as empty.
     */
    boolean checkInfo(){
        boolean ok = false;
        phoneNumber = edtPhone.getText().toString().replace(" ", "");
        name = edtName.getText().toString().replace(" ","");
        area = edtArea.getText().toString().replace(" ","");
        birthday = edtBirthday.getText().toString().replace(" ","");
        gender = edtGender.getText().toString().replace(" ","");
        if (StringUtils.isEmpty(phoneNumber)) {
            TipPopWindow error = new TipPopWindow(getActivity(), getString(R.string.phone_cannot_null));
        } else if (!RegexUtil.checkPhoneNum(phoneNumber)) {
            Toast.makeText(getActivity(),getResources().getString(R.string.is_not_phone_number), Toast.LENGTH_SHORT).show();
        } else if(StringUtils.isEmpty(name)) {
            TipPopWindow error = new TipPopWindow(getActivity(), getString(R.string.name_please));
        }else if(name.length() > 5 ) {
            TipPopWindow error = new TipPopWindow(getActivity(), getString(R.string.name_lenth_tip));
        }else if(StringUtils.isEmpty(gender)) {
            TipPopWindow error = new TipPopWindow(getActivity(), getString(R.string.gender_please));
        }else if(StringUtils.isEmpty(area)) {
            TipPopWindow error = new TipPopWindow(getActivity(), getString(R.string.area_please));
        }else {
            ok = true;
        }
        return ok;
    }

    /**
     * Long.parseLong throws NumberFormatException unless phoneNumber is an optional sign followed
     * by digits, so this relies on checkInfo having passed first. Gender is sent as genderCode,
     * not as the shown text.
     */
    void sendCheckCode(){
        UserInfo userInfo = patient.getUserInfo();
        userInfo.setMobile(Long.parseLong(phoneNumber));
        userInfo.setNickName(name);
        userInfo.setGender(genderCode);
        userInfo.setLocationCode(locationCode);
        LoginManager.getInstance().getMobileCheckCode(getActivity(), phoneNumber, false, checkCodeDataHandler);
    }

    /**
     * Stores both the display name and the code, and updates the view at once because this runs
     * while the fragment is showing.
     */
    LocationDialogFragment.LocationInterface callback = new LocationDialogFragment.LocationInterface() {
        @Override
        public void setLocationInfo(String locationName, String locationcode) {
            area = locationName;
            locationCode =locationcode;
            edtArea.setText(area);
        }
    };



    @Override
    public void setDate(int year, int month, int day) {
        // For example, setDate(1990, 5, 3) gives "1990-5-3", with no zero padding. The date is
        // saved both in the field, for onResume, and in the shared patient.
        birthday = year + "-" + month + "-" + day;
        edtBirthday.setText(birthday);
        patient.setBirthday(birthday);
    }


    private void showDateSelectDialog(){

        DateSelectDialogFragment dateSelectDialogFragment = new DateSelectDialogFragment();

        // Makes this fragment the dialog's target so that the chosen date can reach setDate here.
        dateSelectDialogFragment.setTargetFragment(this, 0);

        Bundle profile = new Bundle();
        profile.putInt("year", 0);
        profile.putInt("month",0);
        profile.putInt("day", 0);

        dateSelectDialogFragment.setArguments(profile);

        // Shown through the activity's support fragment manager with no tag.
        dateSelectDialogFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), null);
    }
}
