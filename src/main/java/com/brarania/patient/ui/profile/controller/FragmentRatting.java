package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.PatientManager;
import com.brarania.common.model.ToDoctorRattring;
import com.brarania.common.util.KeyBoardUtil;

/**
 * 给医生评分
 */
public class FragmentRatting extends AbsBaseFragment {
    private EditText edtText, editerSick;
    private RatingBar ratingBar;
    private ToDoctorRattring toDoctorRattring;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toDoctorRattring = (ToDoctorRattring) this.getArguments()
                .getSerializable("passGiveMark");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied from a
        // container.
        View view = inflater.inflate(R.layout.fragment_rating, null);
        ImageButton btnLeft = (ImageButton) view.findViewById(R.id.txtview_left);
        TextView textViewRight = (TextView) view
                .findViewById(R.id.txtview_right);
        textViewRight.setText(R.string.complete);
        TextView textViewTitle = (TextView) view.findViewById(R.id.txt_title);
        edtText = (EditText) view.findViewById(R.id.edt_content);
        editerSick = (EditText) view.findViewById(R.id.editer_sick);
        ratingBar = (RatingBar) view.findViewById(R.id.progress);
        textViewTitle.setText(toDoctorRattring.doctorname);
        btnLeft.setOnClickListener(onBackLisener);
        textViewRight.setOnClickListener(completeClick);
        return view;
    }

    /**
     * 该方法主要是为了点击返回.
     */
    private View.OnClickListener onBackLisener = new View.OnClickListener() {
        public void onClick(View view) {
        	KeyBoardUtil.hideSoftKeyBoard(getActivity(), view);
            performBack();
        };
    };

    /**
     * 该方法主要是为了点击完成.
     */
    private View.OnClickListener completeClick = new View.OnClickListener() {
        public void onClick(View view) {
            // Adding 0.5 before the int cast rounds half up: 3.5 stars gives 4.0 and becomes 4,
            // while 3.4 gives 3.9 and becomes 3.
            int rattingCount = (int) (ratingBar.getRating() + 0.5);// 四舍五入
            // Both inputs are trimmed, and the edt_content text is passed to setMarkNum before the
            // editer_sick text.
            String editerContent = editerSick.getText().toString().trim();
            String edtTextContent = edtText.getText().toString().trim();
            // The rounded rating is sent as a string, with the comment as rating_text and the
            // illness as patient_diseases.
            PatientManager.getInstance().setMarkNum(getActivity(),
                    toDoctorRattring.doctorid, toDoctorRattring.patientid,
                    String.valueOf(rattingCount),
                    toDoctorRattring.doctor_icon,
                    toDoctorRattring.product_name, edtTextContent,
                    editerContent, new DataHandler() {
                        public void onData(int code, String str, Object obj) {
                            if (code == 1) {
                            	// The keyboard is hidden through the fragment's root view, because
                            	// the clicked view is not available in this callback.
                            	KeyBoardUtil.hideSoftKeyBoard(getActivity(), getView());
                                performBack();
                            } else {
                                Toast.makeText(getActivity(), "服务端出现异常,请稍后再试",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    };
}
