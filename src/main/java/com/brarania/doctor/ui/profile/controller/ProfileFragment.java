/*
 * Shows the signed-in doctor's profile summary and sends each tappable item to a named navigation
 * action. onCreate loads the cached patient list and stores its size in the app context as the
 * total patient count. onCreateView binds the views and requests fresh doctor info, and setValues
 * fills the views from the context's current user on every resume and again after a successful
 * info response. That response is copied into the context user, saved, and kept in the doctor
 * field for the edit-profile action.
 */
package com.brarania.doctor.ui.profile.controller;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ProfileFragment extends AbsBaseFragment {

    private ImageView header;
    private TextView nameTxt;
    private TextView jobTitleTxt;
    private TextView teachingTitleTxt;
    private TextView departmentTxt;
    private TextView hospitalTxt;
    private TextView patientNumberTxt;
    private TextView setUpTxt;
    private TextView aboutUsTxt;
    private TextView suggestTxt;
    private TextView zxing;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private RelativeLayout headRel;
    private View view;
    /**
     * Set only by a successful info response; until then the head click falls back to the context
     * user.
     */
    private Doctor doctor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null list counts as zero patients; setValues reads this total later.
        List<Patient> tempPatients = DoctorManager.getInstance().loadAndCachePatients();
        AppContext.getAppContext().setTotalPatient(tempPatients == null ? 0 : tempPatients.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        init();
        // Requested each time the view is created; the handler passes the response to
        // copy2ContextUser before redrawing, since setValues reads the context user.
        DoctorManager.getInstance().getDoctorInfo(getActivity(), ((Doctor) AppContext.getAppContext().getCurrentUser()).getDoctorId(), "-1", doctorInfoDataHandler);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so the views are bound and the stored user data
        // appears before the network response arrives.
        setValues();
    }

    /**
     * Requires view to be inflated first; it binds every field and attaches the shared click
     * listener.
     */
    void init() {
        headRel = (RelativeLayout) view.findViewById(R.id.relLayout_head);
        headRel.setOnClickListener(listener);
        TextView txtVip=(TextView) view.findViewById(R.id.txt_vip);
        txtVip.setOnClickListener(listener);
        nameTxt = (TextView) view.findViewById(R.id.txt_name);
        zxing = (TextView) view.findViewById(R.id.zxing);
        zxing.setOnClickListener(listener);
        jobTitleTxt = (TextView) view.findViewById(R.id.job_title);
        teachingTitleTxt = (TextView) view.findViewById(R.id.txt_teaching_title);
        departmentTxt = (TextView) view.findViewById(R.id.txt_department);
        hospitalTxt = (TextView) view.findViewById(R.id.txt_hospital_name);
        patientNumberTxt = (TextView) view.findViewById(R.id.txt_patient_number);
        header = (ImageView) view.findViewById(R.id.imgView_header);
        header.setOnClickListener(listener);

        setUpTxt = (TextView) view.findViewById(R.id.txt_setup);
        aboutUsTxt = (TextView) view.findViewById(R.id.txt_about_us);
        suggestTxt = (TextView) view.findViewById(R.id.txt_suggest);

        setUpTxt.setOnClickListener(listener);
        aboutUsTxt.setOnClickListener(listener);
        suggestTxt.setOnClickListener(listener);
    }

    void setValues() {
        // Reads the context user, not the doctor field, so the views reflect what has been copied
        // into the context.
        Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        // view is null before onCreateView, so an earlier call does nothing.
        if (view != null && doctor != null) {
            nameTxt.setText(doctor.getUserInfo().getNickName());
            jobTitleTxt.setText(doctor.getJobTitle());
            teachingTitleTxt.setText(doctor.getTeachingTitle());
            departmentTxt.setText(doctor.getDepartmentName());
            hospitalTxt.setText(doctor.getHospitalName());
            // The count is followed by a localized suffix string.
            String patientCount = String.valueOf(AppContext.getAppContext().getTotalPatient()) + getString(R.string.show_contact_number_part_two_patient);
            patientNumberTxt.setText(patientCount);

            ImageLoader.getInstance().displayImage(doctor.getProfilePicOriginalId(), header, AppContext.getAppContext().getDisplayImgOptions());
        }
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @TargetApi(16)
        @Override
        public void onClick(View view) {
            Bundle bundle;
            switch (view.getId()) {
                case R.id.txt_vip:
                    Doctor currentUserDoctor=(Doctor) AppContext.getAppContext().getCurrentUser();
                    // The VIP entry leads to the update screen when VIP is already open, otherwise
                    // to the opening screen.
                    if (currentUserDoctor.isOpenVip()) {
                        performGoAction("gotoVipUpdate", null);
                    }else {
                        performGoAction("gotoOpenVip", null);
                    }
                    break;
                case R.id.relLayout_head:
                    bundle = new Bundle();
                    // Prefers the freshly fetched doctor and falls back to the context user when
                    // no response has arrived.
                    if (doctor != null) {
                        bundle.putSerializable("doctor", doctor);
                    }else {
                        bundle.putSerializable("doctor", (Doctor)AppContext.getAppContext().getCurrentUser());
                    }
                    performGoAction("gotoEditProfile", bundle);
                    break;
                case R.id.zxing:
                    performGoAction("gotoZxingProfileFragment", null);
                    break;
                case R.id.imgView_header:
                    bundle = new Bundle();
                    // The preview screen receives the current user's original picture id under
                    // this key.
                    bundle.putString("PROFILE_PIC_ID",
                            AppContext.getAppContext()
                                    .getCurrentUser()
                                    .getProfilePicOriginalId());
                    performGoAction("gotoPreview",bundle);
                    break;
                case R.id.txt_setup:
                    performGoAction("gotoSettings", null);
                    break;
                case R.id.txt_about_us:
                    performGoAction("gotoAboutUs", null);
                    break;
                case R.id.txt_suggest:
                    performGoAction("gotoFeedBack", null);
                    break;
            }
        }
    };

    DataHandler doctorInfoDataHandler = new DataHandler() {
        @Override
        public void onData(int status, String reason, Object t) {
            // The response can arrive after the fragment has detached; with no activity there is
            // nothing to save into or show, so it returns.
            if (getActivity() == null) {
                return;
            }

            if (status == 1) {
                doctor = (Doctor) t;
                DoctorManager.getInstance().copy2ContextUser(doctor);
                DoctorManager.getInstance().saveDoctor(getActivity(), doctor.getJobTitle(), doctor.getTeachingTitle());
                setValues();
            } else {
                // Failure statuses go to the shared error handler with code 222; the views keep
                // their current values.
                HttpResponseManager.getInstance().handleError(getActivity(), 222, status);
            }
        }
    };
}
