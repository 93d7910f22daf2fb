/*
 * Shows the doctor's profile card with a QR code that is drawn on demand. onCreate sets up the
 * shared image loader and stores the current doctor. onCreateView inflates the layout, then init
 * binds views and listeners, then setValues fills them; setValues depends on the fields that init
 * assigns, so init must run first. The QR code is drawn only when btn_clean is pressed: the button
 * hides, the image shows, and a bitmap is built from the doctor's QR code string.
 */
package com.brarania.doctor.ui.profile.controller;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.model.Doctor;
import com.brarania.common.util.EncodingHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ZxingProfileFragment extends AbsBaseFragment {
    private ImageView textview_zxing;
    private Doctor doctor;
    private RelativeLayout headRel;
    /**
     * This holds the same singleton that setValues gets again through ImageLoader.getInstance().
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private View view;
    private TextView textview_zx;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is configured before setValues calls displayImage during onCreateView.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        this.doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_zxing_profile, container, false);
        init();
        setValues();
        return view;
    }

    /**
     * Binds the back arrow and draws the QR code at once, without the btn_clean step. A
     * WriterException leaves the image unset and only prints the stack trace.
     */
    private void initQcode() {
        ImageView back = (ImageView) view.findViewById(R.id.imgView_title_back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performBack();
            }
        });
        try {
            Bitmap bitmap = EncodingHandler.createQRCode(doctor.getUserInfo().getQrCode(), 150);
            textview_zxing = (ImageView) view.findViewById(R.id.textview_zxing);
            textview_zxing.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private RelativeLayout r;
    private TextView nameTxt;
    private TextView jobTitleTxt;
    private TextView teachingTitleTxt;
    private TextView departmentTxt;
    private TextView hospitalTxt;
    private TextView patientNumberTxt;
    private ImageView header;
    private Button btn_clean;

    void init() {
        ImageView back = (ImageView) view.findViewById(R.id.imgView_title_back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performBack();
            }
        });
        headRel = (RelativeLayout) view.findViewById(R.id.relLayout_head);
        // The header area, the avatar and btn_clean share one listener. Its switch has a case only
        // for btn_clean, so clicks on the other two fall through with no action.
        headRel.setOnClickListener(listener);
        btn_clean = (Button) view.findViewById(R.id.btn_clean);
        btn_clean.setOnClickListener(listener);
        // Bound here so the btn_clean handler can show it and set its bitmap.
        textview_zxing = (ImageView) view.findViewById(R.id.textview_zxing);
        r = (RelativeLayout) view.findViewById(R.id.relative_full);

        nameTxt = (TextView) view.findViewById(R.id.txt_name);
        jobTitleTxt = (TextView) view.findViewById(R.id.job_title);
        teachingTitleTxt = (TextView) view.findViewById(R.id.txt_teaching_title);
        departmentTxt = (TextView) view.findViewById(R.id.txt_department);
        hospitalTxt = (TextView) view.findViewById(R.id.txt_hospital_name);
        patientNumberTxt = (TextView) view.findViewById(R.id.txt_patient_number);
        header = (ImageView) view.findViewById(R.id.imgView_header);
        header.setOnClickListener(listener);
        textview_zx = (TextView) view.findViewById(R.id.textview_zx);
        // Hidden at start and shown only after a bitmap has been set in the btn_clean handler.
        textview_zx.setVisibility(View.GONE);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_clean:
                    // The button is hidden before encoding starts. If createQRCode throws, the
                    // button stays gone, the image is visible but empty, and the label stays
                    // hidden.
                    btn_clean.setVisibility(View.GONE);
                    textview_zxing.setVisibility(View.VISIBLE);
                    try {
                        Bitmap b = EncodingHandler.createQRCode(ZxingProfileFragment.this.doctor.getUserInfo().getQrCode(), 150);
                        textview_zxing.setImageBitmap(b);
                        // The label appears only after setImageBitmap succeeds, so it never shows
                        // next to an empty image.
                        textview_zx.setVisibility(View.VISIBLE);
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }
    };

    void setValues() {
        nameTxt.setText(doctor.getUserInfo().getNickName());
        jobTitleTxt.setText(doctor.getJobTitle());
        teachingTitleTxt.setText(doctor.getTeachingTitle());
        departmentTxt.setText(doctor.getDepartmentName());
        hospitalTxt.setText(doctor.getHospitalName());
        // The total patient count from AppContext is followed by a string resource. For example,
        // 12 gives "12" with that resource text appended.
        String patientCount = String.valueOf(AppContext.getAppContext().getTotalPatient()) + getString(R.string.show_contact_number_part_two_patient);
        patientNumberTxt.setText(patientCount);
        // Loads the avatar into header asynchronously, using the shared display options from
        // AppContext.
        ImageLoader.getInstance().displayImage(
                doctor.getProfilePicOriginalId(),
                header, AppContext.getAppContext().getDisplayImgOptions());
    }
}
