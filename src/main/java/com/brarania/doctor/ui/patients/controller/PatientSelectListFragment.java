/*
 * Lets the doctor pick patients from their locally stored list and pass the picked set on.
 * onCreate loads the current doctor's patients from the database. onCreateView inflates the
 * layout, and init wires the list adapter, reads any preselection from the arguments and sets the
 * click handlers. selectHandler is given to the adapter and receives status 1 or 2 with a row
 * position. It keeps selectList and each patient's UserInfo.isSelected flag in step and refreshes
 * the count label. Confirm either returns the selection to the caller or forwards it to tag-group
 * building, and re-syncs when that screen returns a revised list.
 */
package com.brarania.doctor.ui.patients.controller;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.ReturnResult;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.model.Tag;
import com.brarania.common.model.UserInfo;
import com.brarania.common.ui.adapter.AtozAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class PatientSelectListFragment extends AbsBaseFragment {
    private static final String TAG = PatientSelectListFragment.class.getName();

    private ListView patientListView;

    /**
     * Replaced in onCreate by the database result. This same reference is handed to the adapter in
     * init, so it must be loaded before the view is built.
     */
    private List<Patient> patients = new ArrayList<Patient>();
    private AtozAdapter atozAdapter;
    private Handler handler;

    /**
     * The selection being built. Its size drives the confirm label, and the list itself is what
     * confirm puts in the result Bundle under SELECT_PATIENT.
     */
    private ArrayList<Patient> selectList = new ArrayList<Patient>();

    private TextView txtYes;
    /**
     * Set only when the arguments carry IS_FROM_EDIT_TAG_GROUP alongside SELECT_PATIENT. It
     * decides whether confirm goes back or forward to gotoBuildTagGroup.
     */
    private Boolean is_from_editTagGroup = false;

    ImageLoader imageLoader;
    DisplayImageOptions options;

    View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        // Initialises the shared loader with a default configuration built from the hosting
        // activity before the adapter uses it.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        options = AppContext.getInstance().getDisplayImgOptions();

        // Assumes the logged-in user is a Doctor; the cast fails for any other user type.
        Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        patients = DoctorManager.getInstance().getPatientListfromDB(doctor.getDoctorId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_patient_select_list, container, false);

        init();
        // Runs after init because init assigns txtYes. With three preselected patients the label
        // reads the yes string followed by "(3)".
        updateSelectCount(txtYes);

        return view;
    }

    /**
     * Rebuilds every row's checked flag from selectList. Each flag is first reset to false, then
     * set true when any selected entry has the same patient id. Matching by id means entries taken
     * from a Bundle, which may be different objects, still mark the right rows. Cost is patients
     * times selections.
     */
    private void updateSelectedPatients() {
        if (null != patients) {
            for (int i = 0; i < patients.size(); i++) {
                patients.get(i).getUserInfo().isSelected = false;

                for (int j = 0; j < selectList.size(); j++) {
                    if (selectList.get(j).getPatientId().equals(patients.get(i).getPatientId()))
                    {
                        patients.get(i).getUserInfo().isSelected = true;
                        // isConfirm is only ever set here, never cleared.
                        patients.get(i).getUserInfo().isConfirm = true;
                    }
                }
            }

            // Needs atozAdapter, so it may only run after init has created it.
            atozAdapter.notifyDataSetChanged();

            updateSelectCount(txtYes);
        }
    }

    private void initOverlay() {

    }

    /**
     * Status 1 checks the row at the boxed Integer position in data and appends that patient.
     * Status 2 unchecks it and removes it. Any other status only refreshes the label.
     */
    DataHandler selectHandler = new DataHandler() {
        @Override
        public void onData(int status, String info, Object data) {
            // Looks the label up from the inflated view on each call instead of using the field.
            TextView txtYes = (TextView) view.findViewById(R.id.txt_yes);
            if (status == 1) {
                int position = (int) data;
                UserInfo userInfo = patients.get(position).getUserInfo();
                userInfo.isSelected = true;
                selectList.add(patients.get(position));
            }
            else if (status == 2) {
                int position = (int) data;
                UserInfo userInfo = patients.get(position).getUserInfo();
                userInfo.isSelected = false;
                // Removes the first element equal to that patient object; nothing is removed if
                // none matches.
                selectList.remove(patients.get(position));
            }
            updateSelectCount(txtYes);
        }
    };


    void init() {
        handler = new Handler();

        patientListView = (ListView) view.findViewById(R.id.listView_patient);

        atozAdapter = new AtozAdapter(getActivity(), patients, selectHandler, imageLoader, options);
        patientListView.setAdapter(atozAdapter);

        ImageView imgBack = (ImageView) view.findViewById(R.id.imgView_title_back);
        txtYes = (TextView) view.findViewById(R.id.txt_yes);

        // The IS_FROM_EDIT_TAG_GROUP key only counts by its presence, and only when SELECT_PATIENT
        // is present too. A null SELECT_PATIENT value leaves the selection empty.
        Bundle data = getArguments();
        if (data != null && data.containsKey("SELECT_PATIENT")) {
            if (data.getSerializable("SELECT_PATIENT") != null) {
                selectList.clear();
                selectList.addAll((ArrayList<Patient>) data.getSerializable("SELECT_PATIENT"));
                updateSelectedPatients();
            }
            if (data.containsKey("IS_FROM_EDIT_TAG_GROUP")) {
                is_from_editTagGroup = true;
            }
        }

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBack();
            }
        });

        txtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, confirm does nothing.
                if (selectList.size() > 0 && is_from_editTagGroup) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SELECT_PATIENT", selectList);
                    performBack(bundle);
                }
                else if (selectList.size() > 0 && !is_from_editTagGroup) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SELECT_PATIENT", selectList);
                    // When building returns SELECT_PATIENT, that list replaces the selection and
                    // the rows are re-marked. When it returns TAG, the tag is passed back with
                    // isFromBuild set to true.
                    performGoAction("gotoBuildTagGroup", bundle, new ReturnResult() {
                        @Override
                        public void onResult(int what, Bundle obj) {
                            if (obj.containsKey("SELECT_PATIENT")) {
                                ArrayList<Patient> tempSelectList = (ArrayList<Patient>) obj.getSerializable("SELECT_PATIENT");
                                if (tempSelectList != null) {
                                    selectList.clear();
                                    selectList.addAll(tempSelectList);
                                    updateSelectedPatients();
                                }
                            }
                            else if (obj.containsKey("TAG")) {
                                Tag tempTag = (Tag) obj.getSerializable("TAG");
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("TAG", tempTag);
                                bundle.putBoolean("isFromBuild", true);
                                performBack(bundle);
                            }
                        }
                    });
                }
            }
        });

        patientListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    /**
     * A non-empty selection shows the label in white with the count in brackets. An empty one
     * shows the plain yes string in the hint colour; visibility is left as it was.
     */
    private void updateSelectCount(TextView txtYes) {
        if (selectList.size() > 0) {
            txtYes.setVisibility(View.VISIBLE);
            txtYes.setText(getString(R.string.yes) + "(" + selectList.size() + ")");
            txtYes.setTextColor(getResources().getColor(R.color.white));
        }
        else {
            txtYes.setText(getString(R.string.yes));
            txtYes.setTextColor(getResources().getColor(R.color.txt_hint));
        }
    }
}
