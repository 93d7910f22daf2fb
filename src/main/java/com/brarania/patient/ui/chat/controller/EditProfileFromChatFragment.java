/*
 * Shows a read-only profile for a patient passed in from a chat screen. onCreate takes the Patient
 * from the fragment arguments. onCreateView then inflates the layout and calls init, which fills
 * in the title, avatar, name, gender, area and birthday from that Patient. Tapping the avatar
 * passes its thumbnail id on to a photo display action.
 */
package com.brarania.patient.ui.chat.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.LocationManager;
import com.brarania.common.model.Patient;
import com.brarania.common.ui.common.ImageItem;
import com.brarania.common.ui.common.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class EditProfileFromChatFragment extends AbsBaseFragment {
    /**
     * Library singleton; it is configured in onCreate before init loads the avatar through it.
     */
    ImageLoader imageLoader=ImageLoader.getInstance();
    Patient patient;
    private ImageView headerImg;



    private TextView txtGender;
    private TextView edt_area;
    private TextView edt_birthday;


    ImageItem imageItem;
    /**
     * Root view set in onCreateView. init finds every child view through it, so it must be
     * assigned before init runs.
     */
    View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        // The arguments must hold a serialized Patient under "patient", because every field that
        // init fills reads from it.
        patient = (Patient)getArguments().getSerializable("patient");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile_patient_from_chat, container, false);
        init();
        return view;
    }

    void init(){
        ImageView imgView_title_back=(ImageView)view.findViewById(R.id.imgView_title_back);
        imgView_title_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBack();
            }
        });
        TextView txtTitle=(TextView)view.findViewById(R.id.txt_title);
        txtTitle.setText(patient.getUserInfo().getNickName());
        headerImg = (ImageView) view.findViewById(R.id.imgView_header);
        String url = AppCommonService.getInstance().getObjectDownloadUrl(patient.getUserInfo().getProfilePictureThumbnailId());
        ImageLoaderUtil.getInstance().loadImage(imageLoader, url, headerImg,AppContext.getAppContext().getDisplayImgOptions());
        headerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // This is the same thumbnail id that the avatar URL was built from, sent under the
                // key "objectId".
                bundle.putString("objectId", patient.getUserInfo().getProfilePictureThumbnailId());
                performGoAction("gotoPhotoDisplay", bundle);
            }
        });

        EditText nameEdt = (EditText) view.findViewById(R.id.edt_name);
        nameEdt.setText(patient.getUserInfo().getNickName());
        txtGender = (TextView) view.findViewById(R.id.edt_gender);
        // Gender is compared as text. A value whose string form is "1" shows the man string, and
        // anything else shows the female string; for example, 2 shows female.
        txtGender.setText(String.valueOf(patient.getUserInfo().getGender()).equals("1")? getString(R.string.man): getString(R.string.female));
        edt_area = (TextView) view.findViewById(R.id.edt_area);
        // A stored location text is used first. If it is null or empty, the area name is looked up
        // from the user's location code instead.
        if (patient.getLocation() != null && !patient.getLocation().equals("")){
            edt_area.setText(patient.getLocation());

        } else {
            LocationManager locationManager=new LocationManager();
            String location=locationManager.getLocationName(patient.getUserInfo().getLocationCode());
            edt_area.setText(location);
        }
        edt_birthday = (TextView) view.findViewById(R.id.edt_birthday);
        edt_birthday.setText(patient.getBirthday());
    }

}
