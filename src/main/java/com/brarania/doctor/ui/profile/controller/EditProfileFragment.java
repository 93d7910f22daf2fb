/*
 * Lets the signed-in doctor edit their nickname, titles, hospital, department and experience, then
 * sends the edited Doctor to the server. onCreate takes the Doctor from the "doctor" argument and
 * starts two requests. One loads the province list into RegisterUserInfoFragment.provinceList for
 * the region selector. The other fetches the doctor's current profile, and its handler replaces
 * doctor and re-runs init so the form shows server values. The click listener writes each picked
 * title straight into the shared doctor object, and save or a picture upload hands that object to
 * updateDoctorInfo. On success, updateDoctorDataHandler copies it into the app's current user and
 * leaves the screen.
 */
package com.brarania.doctor.ui.profile.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.EmojiFilter;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.ReturnResult;
import com.brarania.common.business.CommonManager;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Province;
import com.brarania.common.model.ResultData;
import com.brarania.common.model.Tag;
import com.brarania.common.model.TagIcon;
import com.brarania.common.ui.common.ImageItem;
import com.brarania.common.ui.common.OnTitleChoiceDialogListner;
import com.brarania.common.ui.common.TagListView;
import com.brarania.common.ui.common.TagView;
import com.brarania.common.ui.common.TechnicalTitleDialog;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.ui.common.dialog.ListSelectPopUpWindow;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.doctor.ui.login.controller.RegisterUserInfoFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment extends AbsBaseFragment {

    /**
     * Working copy that the form edits and save sends; it starts as the argument copy and is
     * replaced by the server copy when doctorInfoDataHandler succeeds.
     */
    Doctor doctor;
    /**
     * Holds the result of the region selector; init copies its hospital and department names and
     * ids into doctor the next time it runs.
     */
    Doctor tempRegionDoctor;
    /**
     * Baseline that hadleIsChange compares the form text against; it is read only from the
     * "doctor" argument and is never replaced by the server copy.
     */
    Doctor originalDoctor;
    View view;

    public static boolean isTagUpdate = false;

    /**
     * Items shown in tagListView: the current user's tags, with addTag always last.
     */
    List<Tag> tags = new ArrayList<>();
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Placeholder entry labelled with the add_tag string; it is built in onCreate because
     * getString and getResources need the fragment to be attached.
     */
    private Tag addTag;
    ImageView backImg;
    TextView saveTxt;
    EditText nameEdt;
    TextView teachingTxt;
    TextView technicalTxt;
    TextView hospitalTxt;
    EditText careerEdt;
    TextView departmentTxt;
    ImageItem imageItem;
    TagListView tagListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets up the shared ImageLoader singleton with library defaults before any image is
        // requested.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

        addTag = new Tag();
        addTag.setTagText(getString(R.string.add_tag));
        addTag.setDrawable(R.drawable.patient_bg_tag_nor);
        addTag.setColor(getResources().getColor(R.color.list_right_tip));

        if (getArguments() != null) {
            originalDoctor = (Doctor) getArguments().getSerializable("doctor");
        }

        // The province list is fetched up front because the hospital row only opens the region
        // selector once RegisterUserInfoFragment.provinceList is non-null.
        CommonManager.getInstance().getProvincesList(getActivity(), provinceDataHandler);

        // Asks for the latest profile of the current user's doctor id, passing "-1" as given. The
        // reply may arrive before or after onCreateView, which is why the handler checks
        // tagListView and init checks view.
        DoctorManager.getInstance().getDoctorInfo(getActivity(),
                ((Doctor) AppContext.getAppContext().getCurrentUser()).getDoctorId(), "-1", doctorInfoDataHandler);

        // doctor starts as the argument copy so that init can fill the form before the server
        // reply arrives; init dereferences doctor directly.
        Bundle bundle = getArguments();
        if (bundle != null) {
            doctor = (Doctor) bundle.getSerializable("doctor");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        // The whole hospital row opens the region selector through the layout_choseHospital case;
        // this listener is set once, here, rather than in init.
        RelativeLayout layoutChoseHospital = (RelativeLayout) view.findViewById(R.id.layout_choseHospital);
        layoutChoseHospital.setOnClickListener(listener);

        //init UI
        init();

        return view;
    }

    /**
     * Binds the views and fills them from doctor. It runs from onCreateView and again after the
     * server profile arrives, so every call overwrites the field text with doctor's values,
     * replacing edits that were typed but not saved.
     */
    void init() {

        if (view != null) {
            backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
            saveTxt = (TextView) view.findViewById(R.id.txt_title_save);
            nameEdt = (EditText) view.findViewById(R.id.edt_name);
            nameEdt.setFilters(new InputFilter[]{new EmojiFilter()});
            teachingTxt = (TextView) view.findViewById(R.id.txt_teaching_title);
            technicalTxt = (TextView) view.findViewById(R.id.txt_technical_title);
            hospitalTxt = (TextView) view.findViewById(R.id.txt_hospital_name);
            departmentTxt = (TextView) view.findViewById(R.id.txt_section_office);
            careerEdt = (EditText) view.findViewById(R.id.edt_career);
            tagListView = (TagListView) view.findViewById(R.id.tagListView_tags);

            nameEdt.setText(doctor.getUserInfo().getNickName());
            technicalTxt.setText(doctor.getJobTitle());
            teachingTxt.setText(doctor.getTeachingTitle());

            //此处切换城市后保存信息
            if (tempRegionDoctor != null) {
                doctor.setDepartmentName(tempRegionDoctor.getDepartmentName());
                doctor.setHospitalName(tempRegionDoctor.getHospitalName());

                doctor.setDepartmentId(tempRegionDoctor.getDepartmentId());
                doctor.setHospitalId(tempRegionDoctor.getHospitalId());
            }


            hospitalTxt.setText(doctor.getHospitalName());
            departmentTxt.setText(doctor.getDepartmentName());

            careerEdt.setText(doctor.getExperiense());

            teachingTxt.setOnClickListener(listener);
            technicalTxt.setOnClickListener(listener);
            hospitalTxt.setOnClickListener(listener);

            saveTxt.setOnClickListener(listener);
            backImg.setOnClickListener(listener);

            // Tags come from the AppContext current user, not from doctor.
            setDoctorTags();

            // Tapping any tag, including addTag, opens the tag editor with the current doctor.
            tagListView.setOnTagClickListener(new TagListView.OnTagClickListener() {

                @Override
                public void onTagClick(TagView tagView, TagIcon tag) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("doctor", doctor);
                    performGoAction("gotoProfileTag", bundle);
                }
            });
        }
    }

    /**
     * Rebuilds the tag list from scratch. Each of the current user's tags is restyled as selected
     * (white text, selected background), which changes the Tag objects held by the current user,
     * and addTag is then added last. For example, two user tags give three items, and no tags give
     * only addTag.
     */
    private void setDoctorTags() {
        tags.clear();
        Doctor temp = (Doctor) AppContext.getAppContext().getCurrentUser();
        if (temp.getTags() != null && temp.getTags().size() > 0) {

            for (int i = 0; i < temp.getTags().size(); i++) {
                temp.getTags().get(i).setColor(getResources().getColor(R.color.white));
                temp.getTags().get(i).setDrawable(R.drawable.patient_bg_tag_sel);
            }

            tags.addAll(temp.getTags());
        }
        tags.add(addTag);

        tagListView.setTags(tags);
    }

    /**
     * 是否发生过变化
     */
    private boolean hadleIsChange() {
        // Returns true at the first field whose text differs from originalDoctor. The text is not
        // trimmed, so a trailing space counts as a change, and a null model value counts as
        // changed even for an empty field, since "".equals(null) is false.
        if (nameEdt.getText() != null && !nameEdt.getText().toString().equals(originalDoctor.getUserInfo().getNickName())) {
            return true;
        } else if (teachingTxt.getText() != null && !teachingTxt.getText().toString().equals(originalDoctor.getTeachingTitle())) {
            return true;
        } else if (technicalTxt.getText() != null && !technicalTxt.getText().toString().equals(originalDoctor.getJobTitle())) {
            return true;
        } else if (hospitalTxt.getText() != null && !hospitalTxt.getText().toString().equals(originalDoctor.getHospitalName())) {
            return true;
        } else if (departmentTxt.getText() != null && !departmentTxt.getText().toString().equals(originalDoctor.getDepartmentName())) {
            return true;
        } else if (careerEdt.getText() != null && !careerEdt.getText().toString().equals(originalDoctor.getExperiense())) {
            return true;
        }

        return false;
    }

    /**
     * Runs syncUploadProfilePic off the main thread, passing 1 unchanged. On success it stores the
     * two returned ids on doctor and on the current user, then saves the doctor.
     */
    private void uploadHeadProfile(final String clipImagePath) {
        AsyncTask<Void, Void, ResultData> uploadImageThread = new AsyncTask<Void, Void, ResultData>() {

            @Override
            protected ResultData doInBackground(Void... params) {
                ResultData resultData = CommonManager.getInstance().syncUploadProfilePic(clipImagePath, 1);
                return resultData;
            }

            @Override
            protected void onPostExecute(ResultData resultData) {
                try {
                    // A null result means the upload failed. A response missing either id key
                    // throws JSONException, which is logged below and shown as a failure.
                    if (resultData == null) {
                        Toast.makeText(getActivity(), getString(R.string.upload_head_image_fail), Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject msgObj = resultData.getJsonObject();
                        String thumbnailId = msgObj.getString("thumbnail_img_id");
                        String originalID = msgObj.getString("object_id");
                        // Only the experience text is taken from the form here; the nickname that
                        // is sent is whatever doctor already holds.
                        doctor.setExperiense(careerEdt.getText().toString());
                        doctor.getUserInfo().setProfilePictureThumbnailId(thumbnailId);
                        doctor.setProfilePicOriginalId(originalID);
                        DoctorManager.getInstance().updateDoctorInfo(getActivity(), doctor, updateDoctorDataHandler);
                        ((Doctor) AppContext.getAppContext().getCurrentUser()).setProfilePicOriginalId(originalID);
                        AppContext.getAppContext().getCurrentUser().getUserInfo().setProfilePictureThumbnailId(thumbnailId);
                        imageItem = null;
                    }
                } catch (Exception ex) {
                    Log.e("PhotoDisplayForProfilePictureFragment", ex.toString(), ex);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.upload_head_image_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            }

        };
        uploadImageThread.execute();
    }

    /**
     * Turns the "provinces" array into Province objects carrying an id and a name. It never
     * returns null. If a JSONException occurs partway through, for example when the second of
     * three items lacks "name", the result holds only the provinces parsed before it, here just
     * the first.
     */
    private List<Province> parseProvinceToList(JSONObject obj) {
        List<Province> list = new ArrayList<Province>();
        try {
            JSONArray array = obj.getJSONArray("provinces");
            for (int i = 0; i < array.length(); i++) {
                Province province = new Province();
                JSONObject itemObj = array.getJSONObject(i);
                province.setId(itemObj.getString("id"));
                province.setName(itemObj.getString("name"));
                list.add(province);
            }
        } catch (JSONException e) {
            logger.error("JSONException", e.toString());
        }
        return list;
    }

    DataHandler updateDoctorDataHandler = new DataHandler() {
        @Override
        public void onData(int code, String reason, Object obj) {

            if (code == 1) {
                // The doctor is copied into the app's current user before the attachment check, so
                // the app state is updated even when the fragment has been detached.
                DoctorManager.getInstance().copy2ContextUser(doctor);
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.update_success), Toast.LENGTH_SHORT).show();
                performBack();
            } else {
                // Any code other than 1 is passed to the shared error handler together with 225,
                // as given.
                HttpResponseManager.getInstance().handleError(getActivity(), 225, code);
            }
        }
    };


    /**
     * Ignores the reply once the fragment is detached. On success it replaces doctor, refreshes
     * the tags if the view exists, copies the doctor into the current user, stores the job and
     * teaching titles, and re-runs init.
     */
    DataHandler doctorInfoDataHandler = new DataHandler() {
        @Override
        public void onData(int code, String reason, Object obj) {

            if (getActivity() == null) {
                return;
            }

            if (code == 1) {
                doctor = (Doctor) obj;
                if (tagListView != null) {
                    setDoctorTags();
                }
                DoctorManager.getInstance().copy2ContextUser(doctor);
                DoctorManager.getInstance().saveDoctor(getActivity(), doctor.getJobTitle(), doctor.getTeachingTitle());

                init();
            } else {
                HttpResponseManager.getInstance().handleError(getActivity(), 222, code);
            }
        }
    };

    DataHandler provinceDataHandler = new DataHandler() {
        @Override
        public void onData(int code, String reason, Object obj) {

            if (code == 1) {
                // The list goes into a static field of RegisterUserInfoFragment; that field
                // decides whether the hospital row can open the region selector.
                RegisterUserInfoFragment.provinceList = parseProvinceToList((JSONObject) obj);
            } else {
                HttpResponseManager.getInstance().handleError(getActivity(), 106, code);
            }
        }
    };

    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The soft keyboard is hidden on every click, before the view id is checked.
            KeyBoardUtil.hide(getActivity());

            switch (v.getId()) {
                case R.id.txt_title_save: {

                    //非空判断
                    String name = nameEdt.getText().toString().trim();
                    if (name.isEmpty()) {
                        Toast.makeText(getActivity(), getString(R.string.name_please), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (name.length() < 2 || name.length() > 20) {
                        Toast.makeText(getActivity(), getString(R.string.name_lenth_tip), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Titles, hospital and department were already written into doctor when
                    // picked, so only the two free-text fields are copied here.
                    doctor.setExperiense(careerEdt.getText().toString());
                    doctor.getUserInfo().setNickName(nameEdt.getText().toString());
                    DoctorManager.getInstance().updateDoctorInfo(getActivity(), doctor, updateDoctorDataHandler);
                }
                break;

                case R.id.imgView_title_back: {
                    CommonPopUpWindow window;
                    // If anything changed, a popup asks whether to discard the changes: the right
                    // button closes it and leaves the screen, and the left button only closes it.
                    if (hadleIsChange()) {
                        window = new CommonPopUpWindow(getActivity(), R.layout.dialog_common);
                        window.setTextContent(R.id.txt_title, "确定要放弃修改吗");

                        window.registerClick(R.id.btn_right, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                window.dismiss();
                                performBack();
                            }
                        });

                        window.registerClick(R.id.btn_left, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                window.dismiss();
                            }
                        });
                    } else {
                        performBack();
                    }

                }
                break;

                case R.id.txt_technical_title: {
                    TechnicalTitleDialog.creatAlertDialog(getActivity());
                    // The chosen title is read from the dialog's static choice_technical_title
                    // field inside the callback; a null choice leaves both doctor and the text
                    // unchanged.
                    TechnicalTitleDialog.setOnTitleChoiceDialogListner(new OnTitleChoiceDialogListner() {

                        @Override
                        public void choiceTitleClick() {
                            if (TechnicalTitleDialog.choice_technical_title != null) {
                                doctor.setJobTitle(TechnicalTitleDialog.choice_technical_title);
                                technicalTxt.setText(TechnicalTitleDialog.choice_technical_title);
                            }
                        }
                    });
                }
                break;

                case R.id.txt_teaching_title: {
                    // Fixed list of four academic ranks (professor, associate professor, lecturer,
                    // teaching assistant); the chosen string itself is stored on doctor.
                    final List<String> list = new ArrayList<String>();

                    list.add("教授");
                    list.add("副教授");
                    list.add("讲师");
                    list.add("助教");

                    final ListSelectPopUpWindow popUpWindow = new ListSelectPopUpWindow(getActivity(), R.layout.dialog_hospital_categroy, list);
                    View containerView = popUpWindow.getPoPView();
                    // Tapping the popup background (layout_bg) closes it without a choice.
                    popUpWindow.registerDismissClick(R.id.layout_bg);

                    ListView listView = (ListView) containerView.findViewById(R.id.listView);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            popUpWindow.dismiss();
                            teachingTxt.setText(list.get(position));
                            doctor.setTeachingTitle(list.get(position));
                        }
                    });
                }

                break;

                case R.id.layout_choseHospital: {
                    // Until the province list has loaded, tapping the hospital row does nothing.
                    if (RegisterUserInfoFragment.provinceList != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("doctor", doctor);

                        // The result callback only stores tempRegionDoctor; the form shows the new
                        // values when init next runs.
                        performGoAction("gotoRegionSelector", bundle, new ReturnResult() {
                            @Override
                            public void onResult(int code, Bundle data) {
                                if (data != null) {
                                    tempRegionDoctor = (Doctor) data.getSerializable("doctor");
                                }
                            }
                        });
                    }
                }
                break;

                default:
                    break;
            }
        }
    };
}
