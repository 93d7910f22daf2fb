/*
 * Shows the doctor's patients in an A–Z list with two header rows, plus a letter strip that jumps
 * to the first patient under a letter and briefly shows that letter in a floating overlay.
 * patientList is the single list shared with the AtozAdapter. loadPatients refills it in place
 * from DoctorManager's cache, and updateCount then writes its size to the doctor, to AppContext
 * and to the header label. The list is reloaded on onResume and whenever the Handler registered
 * with AppContext receives one of its message codes. The overlay is a separate window view that
 * initOverlay adds and onDestroy removes, and it needs the WindowManager that onCreate obtains.
 */
package com.brarania.doctor.ui.patients.controller;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Invite;
import com.brarania.common.model.Patient;
import com.brarania.common.model.User;
import com.brarania.common.ui.adapter.AtozAdapter;
import com.brarania.common.ui.common.LetterListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PatientListFragment extends AbsBaseFragment {

    private View view;
    private ListView patientListView;
    private View headerView;
    private View markView;
    private TextView newInviteCount;
    private static final String TAG = PatientListFragment.class.getName();
    private AtozAdapter atozAdapter;
    private Handler handler;
    private OverlayThread overlayThread;
    private LetterListView letterListView;
    private TextView overlay;
    private List<User> users;
    private List<Patient> patientList = new ArrayList<Patient>();
    private HashMap cachePatientsMap = new HashMap();

    private WindowManager windowManager;

    private Doctor currentDoctor;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;

    DataHandler<List<Patient>> patientsDataHandler = new DataHandler<List<Patient>>() {
        @Override
        public void onData(int code, String reason, List<Patient> patients) {
            if (code == 1) {
                patientList.clear();
                Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
                patientList.addAll(DoctorManager.getInstance().getPatientListfromDB(Long.valueOf(doctor.getDoctorId())));
                atozAdapter.notifyDataSetChanged();
            } else {
                HttpResponseManager.getInstance().handleError(getActivity(), 221, code);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The current user must be a Doctor, otherwise the cast throws.
        currentDoctor = (Doctor) AppContext.getInstance().getCurrentUser();
        imageLoader = ImageLoader.getInstance();
        // Sets up the shared ImageLoader with its default configuration before init hands it to
        // the adapter.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        options = AppContext.getInstance().getDisplayImgOptions();
        // initOverlay and onDestroy both use this, so onCreate has to run before onCreateView.
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a new-patients request, then immediately refreshes the badge and reloads the list
        // from the cache without waiting for the request.
        DoctorManager.getInstance().getNewPatients(AppContext.getAppContext(),
                currentDoctor.getDoctorId(), 0);

        updateNewPatientCount();
        loadPatients();

        // Guards against a call made before init has created the adapter.
        if(atozAdapter != null) {
            atozAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the shared new-patient count on a tab badge found in the activity's layout, not in
     * this fragment's view. A count of 3 shows "3", and a count of 0 or below hides the badge.
     */
    private void updateNewPatientCount() {
        int count = AppContext.getAppContext().newPatient;

        TextView txtTip = (TextView) getActivity().findViewById(
                R.id.tab_tip_two);

        if (count > 0) {
            txtTip.setVisibility(View.VISIBLE);
            txtTip.setText(count+"");
        } else {
            txtTip.setVisibility(View.GONE);
        }
    }

    /**
     * A null result from loadAndCachePatients is treated as an empty list. patientList is cleared
     * and refilled in place because the adapter holds this exact list.
     */
    private void loadPatients(){
        List<Patient> tempPatients = DoctorManager.getInstance().loadAndCachePatients();
        if(tempPatients != null) {
            patientList.clear();
            patientList.addAll(tempPatients);
        } else {
            patientList.clear();
        }
        updateCount();
    }

    /**
     * Writes the same size to the doctor and AppContext and, once the header exists, to the header
     * label. With 12 patients the label reads "共有12位患者".
     */
    private void updateCount(){
        currentDoctor.setTotalPatient(patientList.size());
        AppContext.getAppContext().setTotalPatient(patientList.size());
        if(headerView != null) {
            TextView contactTxt = (TextView) headerView.findViewById(R.id.txt_contact_number);
        if(contactTxt != null) {
            contactTxt.setText("共有" + patientList.size() + "位患者");
        }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_patient_list, container, false);
        // Inflated without a parent because init attaches it to the ListView as a header row.
        headerView = inflater.inflate(R.layout.chatting_header_view, null);
        markView = inflater.inflate(R.layout.header_view_patiens_mark,null);
        // init must run first: it attaches the headers and creates the adapter, and the following
        // loadPatients then fills the header label.
        init();
        loadPatients();

        TextView txtAddPatient = (TextView) view.findViewById(R.id.txt_add_patient);
        txtAddPatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performGoAction("gotoAddPatient", null);
            }
        });

        return view;
    }

    void init() {

        // Runs on the main thread and is used to hide the overlay after a delay.
        handler = new Handler();
        overlayThread = new OverlayThread();
        users=new ArrayList<User>();
        initOverlay();
        patientListView = (ListView)view.findViewById(R.id.lstView_patient);
        // The order matters. headerView becomes position 0 and markView becomes position 1, which
        // is what the item-click offset of 2 and the letter-jump offset assume.
        patientListView.addHeaderView(headerView);
        patientListView.addHeaderView(markView);
        newInviteCount = (TextView)headerView.findViewById(R.id.txt_new_invite_number);

        RelativeLayout relativeLayoutMark = (RelativeLayout) markView.findViewById(R.id.layout_mark);
        relativeLayoutMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performGoAction("gotoTagGroup",null);
            }
        });

        letterListView = (LetterListView) view.findViewById(R.id.letterLstView);
        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());

        // Registers this fragment's Handler with AppContext so that refresh messages can reach it.
        setNewCountDoctorHandle();

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performGoAction("gotoPatientInvite", null);
            }
        });

        atozAdapter = new AtozAdapter(getActivity(), patientList, imageLoader, options);
        patientListView.setAdapter(atozAdapter);

        patientListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // the first two rows are the header views
                if(position >1)
                {
                    Bundle bundle = new Bundle();
                    // Skips the two header rows, so tapping position 5 opens patientList.get(3).
                    Patient patient = patientList.get(position-2);
                    bundle.putSerializable("patient", patient);
                    bundle.putSerializable("Icon_Map", cachePatientsMap);
                    performGoAction("gotoPatientDetail", bundle);
                }
            }
        });

    }

    /**
     * AppContext keeps this Handler. Code 332 reloads only when the message carries the success
     * flag set to true, while codes 602, 605 and 606 always reload. Each reload refreshes the
     * header count and the adapter.
     */
    private void setNewCountDoctorHandle() {
        Handler h = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();

                switch (msg.what) {
                    case 332:
                        boolean getNoticeListSuccess = data.getBoolean(Constants.Notice.GET_NEW_NOTICES_LIST_SUCCESS);
                        if(getNoticeListSuccess) {
                            loadPatients();
                            atozAdapter.notifyDataSetChanged();
                        }
                        break;

                    case 602:
                        loadPatients();
                        atozAdapter.notifyDataSetChanged();
                        break;

                    case 605:
                        loadPatients();
                        atozAdapter.notifyDataSetChanged();
                        break;

                    case 606:
                        loadPatients();
                        atozAdapter.notifyDataSetChanged();
                        break;

                    default:
                        break;
                }
            }
        };
        AppContext.getInstance().setNewCountDoctorHandle(h);
    }

    private Date getInvitedTime(List<Invite> invites) {
        if (invites != null) {
            for (int i = 0; i < invites.size(); i++) {
                if (invites.get(i).getStatus() == 2L && invites.get(i).getInvitedTime()!=null) {

                    return invites.get(i).getInvitedTime();
                }
            }

            return null;
        }
        return null;
    }

    /**
     * Removes any overlay already added so that a repeated call does not leave a second one in the
     * window. The new overlay starts invisible, and its flags let touches and focus pass through
     * to the list underneath.
     */
    private void initOverlay() {
        if (overlay != null) {
            windowManager.removeView(overlay);
        }
        overlay = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.overlay, null);
        overlay.setVisibility(View.INVISIBLE);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        windowManager.addView(overlay, lp);
    }

    @Override
    public void onDestroy() {
        // Removes the overlay view from the window, which would otherwise keep it after the
        // fragment is destroyed.
        if(overlay != null) {
            windowManager.removeView(overlay);
        }
        super.onDestroy();
    }

    /**
     * Scans patientList for the first patient whose upper-cased alpha equals the touched letter
     * and offsets by the header count. A first "M" at index 7 selects row 9. If no patient
     * matches, the list does not move, but the overlay is still shown.
     */
    private class LetterListViewListener implements LetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(String s) {
            if (patientList != null) {
                for (int i = 0; i < patientList.size(); i++) {
                    if (patientList.get(i).getUserInfo().getAlpha().toUpperCase().equals(s)) {
                        patientListView.setSelection(i + patientListView.getHeaderViewsCount());
                        break;
                    }
                }
            }

            overlay.setText(s);
            overlay.setVisibility(View.VISIBLE);
            // Cancelling before reposting restarts the 1.5-second timer on every letter change, so
            // the overlay hides 1.5 seconds after the last change.
            handler.removeCallbacks(overlayThread);
            handler.postDelayed(overlayThread, 1500);
        }
    }

    /**
     * A Runnable posted to the main-thread handler, not a separate thread. It hides the letter
     * overlay.
     */
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            overlay.setVisibility(View.GONE);

        }

    }
}
