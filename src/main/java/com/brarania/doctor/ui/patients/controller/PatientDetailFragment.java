/*
 * Shows a doctor's detail view of one patient, starting from the Patient passed in the fragment
 * arguments and refreshing it from two asynchronous requests. onCreate reads the arguments and
 * requests the patient profile, which parsePatientDetail copies into the patient before initNew
 * redraws the contact, surgery, hospital and illness rows. onCreateView inflates the layout, then
 * init fills the header and tags from the argument data and starts a relation check whose result
 * code is stored in checkReleaseCode. That stored code, or the patient's status for messaging,
 * decides whether a click runs its action or opens the release dialog. The remaining methods
 * handle calling, chatting, tag and note navigation, and releasing the patient relation through
 * DoctorManager.
 */
package com.brarania.doctor.ui.patients.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.ReturnResult;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.CommonManager;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.TagManager;
import com.brarania.common.business.chat.ChatManager;
import com.brarania.common.model.ChatSession;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.model.Tag;
import com.brarania.common.model.TagIcon;
import com.brarania.common.model.UserInfo;
import com.brarania.common.ui.common.ImageLoaderUtil;
import com.brarania.common.ui.common.TagListView;
import com.brarania.common.ui.common.TagView;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.KeyBoardUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientDetailFragment extends AbsBaseFragment {

    /**
     * Root of the inflated layout; init, initNew, initProductInfoView and setUpTagData all look
     * views up through it, so they only work once onCreateView has assigned it.
     */
    View view;
    ImageView headerImg, backImg;
    TextView callPhoneTxt, sendMessageTxt, addTagTxt, moreTxt;
    TextView nameTxt, genderTxt, ageTxt, noteTxt, titleTxt;
    TagListView tagListView;
    /**
     * Shared patient state: set from the arguments, replaced by the relation-check result on code
     * 1, re-read from the arguments after the tag screen returns, and mutated in place by
     * parsePatientDetail and sendMessage.
     */
    Patient patient;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Last list built by parseToTags, including the trailing add-tag entry when parsing succeeded.
     */
    List<Tag> mTags;
    List<String> tagsList;
    private String url = AppContext.getAppContext().getServiceAddress("object_download") + "/objects/download/?object_id=";
    private Doctor currentUserDoctor;
    private Boolean isFromChat;
    private HashMap icMap;
    /**
     * Last code from the relation check; it stays 0 until that callback runs, so clicks made
     * before then are never routed to the release dialog.
     */
    private int checkReleaseCode;

    /**
     * Result of the relation check: code 1 swaps in the returned Patient, hides the level row and
     * rebuilds the tags; code 119 records relation status 5 from the doctor's and patient's user
     * IDs; any other code goes to the shared error handler with 223.
     */
    DataHandler checkRelationDataHandler = new DataHandler() {
        @Override
        public void onData(int code, String reason, Object obj) {

            // Stored before branching so later clicks can see the code on every path, not only the
            // code-1 one.
            checkReleaseCode = code;
            if (code == 1) {
                patient = (Patient) obj;
                initProductInfoView();
                setUpTagData(patient);
            } else if (code == 119) {
                DoctorManager.getInstance().updatePatientRelation(currentUserDoctor.getUserInfo().getUserId(), patient.getUserInfo().getUserId(), 5);
            } else {
                HttpResponseManager.getInstance().handleError(getActivity(), 223, code);
            }
        }
    };

    /**
     * Runs before the view exists; isFromChat defaults to false when the flag is absent, and the
     * profile request below reads the patient ID from the argument patient.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUserDoctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("patient")) {
            patient = (Patient) bundle.getSerializable("patient");
            isFromChat = bundle.getBoolean("IS_FROM_CHAT", false);
            icMap = (HashMap) bundle.getSerializable("Icon_Map");
        }

        // On code 1 the profile is parsed into the patient and the profile rows are redrawn; any
        // exception from parsing or drawing is printed and dropped, leaving the rows as the
        // argument data filled them.
        DoctorManager.getInstance().getPatientProfile(patient.getPatientId(), new DataHandler<JSONObject>() {

            @Override
            public void onData(int code, String reason, JSONObject obj) {
                if (code == 1) {
                    try {
                        parsePatientDetail(obj);
                        initNew();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });
    }

    /**
     * init and initNew both run on the just-inflated view, so the screen first shows the argument
     * data and is redrawn when the network results arrive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_patient_detail, container, false);
        init();
        initNew();
        return view;
    }

    /**
     * Fills the contact phone, surgery type, surgery time and hospital plus department rows from
     * the current patient. The illness-history row is shown only for a non-empty tag list, each
     * tag text followed by a space, so tags "A" and "B" give "A B ". It runs once from
     * onCreateView and again after each successful profile parse.
     */
    private void initNew() {

        RelativeLayout layout_history = (RelativeLayout) view.findViewById(R.id.layout_history);
        TextView txt_historyDetail = (TextView) view.findViewById(R.id.txt_historyDetail);
        TextView txt_phone = (TextView) view.findViewById(R.id.txt_phone);
        TextView txt_Instrument = (TextView) view.findViewById(R.id.txt_Instrument);
        TextView txt_Instrument_time = (TextView) view.findViewById(R.id.txt_Instrument_time);
        TextView txt_hospital = (TextView) view.findViewById(R.id.txt_hospital);

        // The mobile value is numeric (callPhone compares it with 0), so it prints as a number and
        // an absent phone shows as 0.
        txt_phone.setText("联系电话: " + patient.getUserInfo().getMobile());
        txt_Instrument.setText("手术类型: " + patient.getInstrument());
        txt_Instrument_time.setText("手术时间: " + patient.getSurgicalTime());
        txt_hospital.setText("就诊医院: " + patient.getHospitalName() + " " + patient.getDepartmentName());
        if (patient.getIllnessTags() != null && patient.getIllnessTags().size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (com.brarania.common.model.Tag tag : patient.getIllnessTags()) {
                builder.append(tag.getTagText() + " ");
            }
            layout_history.setVisibility(View.VISIBLE);
            txt_historyDetail.setText(builder.toString());
        } else {
            layout_history.setVisibility(View.GONE);
        }

    }

    /**
     * Binds the header, action and tag views, wires the shared click listener, fills name, title,
     * age, gender, avatar and tags when a patient is present, and finally requests the relation
     * check.
     */
    void init() {

        // The shared loader is initialised with default settings for this activity before any
        // avatar load is requested below.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        headerImg = (ImageView) view.findViewById(R.id.imgView_header);
        backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
        callPhoneTxt = (TextView) view.findViewById(R.id.txt_call_phone);
        sendMessageTxt = (TextView) view.findViewById(R.id.txt_send_message);
        addTagTxt = (TextView) view.findViewById(R.id.txt_add_tag);
        moreTxt = (TextView) view.findViewById(R.id.txt_more);
        nameTxt = (TextView) view.findViewById(R.id.txt_name);
        genderTxt = (TextView) view.findViewById(R.id.txt_gender);
        ageTxt = (TextView) view.findViewById(R.id.txt_age);
        noteTxt = (TextView) view.findViewById(R.id.txt_note);
        titleTxt = (TextView) view.findViewById(R.id.txt_title);
        tagListView = (TagListView) view.findViewById(R.id.tagListView_tags);

        headerImg.setOnClickListener(listener);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performBack();
            }
        });

        moreTxt.setOnClickListener(listener);
        callPhoneTxt.setOnClickListener(listener);
        noteTxt.setOnClickListener(listener);
        addTagTxt.setOnClickListener(listener);

        if (patient != null) {
            nameTxt.setText(patient.getUserInfo().getNickName());
            titleTxt.setText(patient.getUserInfo().getNickName());
            ageTxt.setText(patient.getUserInfo().getAge() + getString(R.string.age_tip));
            // The message action is wired only when a patient exists, unlike the other action
            // listeners set above.
            sendMessageTxt.setOnClickListener(listener);
            // Gender 0, 1 and 2 map to the unknown, man and female strings; any other value leaves
            // the gender text as the layout had it.
            switch (patient.getUserInfo().getGender()) {
                case 0:
                    genderTxt.setText(getString(R.string.unknown));
                    break;
                case 1:
                    genderTxt.setText(getString(R.string.man));
                    break;
                case 2:
                    genderTxt.setText(getString(R.string.female));
                    break;
            }
            // This local url comes from the thumbnail ID through AppCommonService, not from the
            // url field.
            String url = AppCommonService.getInstance().getObjectDownloadUrl(patient.getUserInfo().getProfilePictureThumbnailId());
            ImageLoaderUtil.getInstance().loadImage(imageLoader, url, headerImg, AppContext.getInstance().getDisplayImgOptions());
            setUpTagData(patient);
        }

        // The result arrives in checkRelationDataHandler, which sets checkReleaseCode and may
        // replace the patient.
        DoctorManager.getInstance().getPatientDetailAsync(getActivity(), currentUserDoctor.getDoctorId(), patient.getPatientId(), checkRelationDataHandler);
    }

    /**
     * Every click first hides the keyboard and checks the network; without a network it shows a
     * toast and stops. Call, more, add-tag and note clicks open the release dialog when the
     * relation check returned 119, while the message click tests the patient's status instead.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            KeyBoardUtil.hide(getActivity());

            if (!CheckNetUtil.checkNetWork(getActivity())) {
                Toast.makeText(getActivity(), R.string.network_unreached, Toast.LENGTH_SHORT).show();
                return;
            }
            switch (view.getId()) {

                case R.id.txt_call_phone:
                    if (checkReleaseCode == 119) {
                        showRelieveRelationShipDialog();
                    } else {
                        callPhone();
                    }
                    break;

                case R.id.txt_more:
                    if (checkReleaseCode == 119) {
                        showRelieveRelationShipDialog();
                    } else {
                        popupMoreMenuWindow();
                    }
                    break;
                case R.id.txt_send_message:
                    // Status 5 on the patient blocks messaging and shows the release dialog,
                    // whatever checkReleaseCode holds.
                    if (patient.getStatus() == 5) {
                        showRelieveRelationShipDialog();
                        return;
                    }
                    sendMessage();
                    break;
                case R.id.txt_add_tag:
                    if (checkReleaseCode == 119) {
                        showRelieveRelationShipDialog();
                    } else {
                        Bundle b = new Bundle();
                        b.putSerializable("patient", patient);
                        // On return the patient is read again from this fragment's arguments
                        // rather than from resultData, so tags are rebuilt only from what the
                        // arguments hold; a missing or null patient leaves the current tags.
                        performGoAction("gotoTag", b, new ReturnResult() {
                            @Override
                            public void onResult(int resultCode, Bundle resultData) {
                                Bundle bundle = getArguments();
                                if (bundle != null && bundle.containsKey("patient")) {
                                    patient = (Patient) bundle.getSerializable("patient");
                                    if (patient != null) {
                                        setUpTagData(patient);
                                    }
                                }
                            }
                        });
                    }
                    break;
                case R.id.txt_note:
                    if (checkReleaseCode == 119) {
                        showRelieveRelationShipDialog();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("patient", patient);
                        performGoAction("gotoNoteList", bundle);
                    }
                    break;

            }

        }
    };

    /**
     * Popup whose text is two string resources around the nickname; the background and left button
     * only dismiss it, while the delete button releases the relation for the current doctor.
     */
    void showRelieveRelationShipDialog() {

        final CommonPopUpWindow hasReleaseTip = new CommonPopUpWindow(getActivity(), R.layout.dialog_has_release_tip);
        hasReleaseTip.registerDismissClick(R.id.layout_bg);
        hasReleaseTip.registerDismissClick(R.id.btn_left);
        TextView txtContent = (TextView) hasReleaseTip.getPoPView().findViewById(R.id.txt_tip_content);
        txtContent.setText(getString(R.string.relieve_relation_part_one) + patient.getUserInfo().getNickName() + getString(R.string.relieve_relation_part));

        hasReleaseTip.registerClick(R.id.btn_deletePatient, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                release(currentUserDoctor, hasReleaseTip);
                hasReleaseTip.dismiss();
            }
        });

    }

    /**
     * Before opening the chat it overwrites the patient's user ID with the patient ID and the
     * current user's user ID with the doctor ID, then gets or creates a session keyed by the
     * doctor ID. Those overwrites persist, so later updatePatientRelation calls that read
     * patient.getUserInfo().getUserId() see the patient ID.
     */
    void sendMessage() {
        Bundle bundle = new Bundle();
        UserInfo userInfo = patient.getUserInfo();
        userInfo.setUserId(Long.valueOf(patient.getPatientId()));
        AppContext.getAppContext().getCurrentUser().getUserInfo().setUserId(Long.valueOf(currentUserDoctor.getDoctorId()));
        ChatSession chatSession = ChatManager.getInstance().getOrCreateChatSession(Long.valueOf(currentUserDoctor.getDoctorId()), userInfo);
        bundle.putSerializable("chat_session", chatSession);
        bundle.putSerializable("user_info", patient.getUserInfo());
        performGoAction("gotoChatting", bundle);
    }

    /**
     * Called only on a code-1 relation result; it hides the level row.
     */
    private void initProductInfoView() {
        RelativeLayout layoutLevel = (RelativeLayout) view.findViewById(R.id.layout_level);
        layoutLevel.setVisibility(View.GONE);
    }

    /**
     * A mobile value of 0 counts as no number and shows a toast without any request. Otherwise
     * checkCall runs with type 2: code 1 goes on to handleFreeAndPay, codes 701, 700 and 702 each
     * show their own toast, and other codes go to the error handler with 266.
     */
    void callPhone() {
        if (patient.getUserInfo().getMobile() != 0) {
            CommonManager.getInstance().checkCall(getActivity(), currentUserDoctor.getDoctorId(), patient.getPatientId(), 2, new DataHandler<JSONObject>() {
                @Override
                public void onData(int code, String reason, JSONObject obj) {
                    if (code == 1) {
                        handleFreeAndPay();
                    } else if (code == 701) {
                        Toast.makeText(getActivity(), "剩余分钟数不够", Toast.LENGTH_SHORT).show();
                    } else if (code == 700) {
                        Toast.makeText(getActivity(), "拨打的号码(不存在)", Toast.LENGTH_SHORT).show();
                    } else if (code == 702) {
                        Toast.makeText(getActivity(), "类型错误", Toast.LENGTH_SHORT).show();
                    } else {
                        HttpResponseManager.getInstance().handleError(getActivity(), 266, code);
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.phone_number_null), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Both branches dial the number from AppContext.getCallNum, not the patient's mobile, using
     * ACTION_CALL, which on Android needs the CALL_PHONE permission. Without product info it dials
     * at once; with product info it first shows a tip naming the product's monthly call_duration
     * minutes and dials only from the right button.
     */
    private void handleFreeAndPay() {
        if (patient.getProductInfo() == null) {
            Intent intent = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + AppContext.getAppContext().getCallNum()));
            startActivity(intent);
        } else {
            final CommonPopUpWindow callTip = new CommonPopUpWindow(getActivity(), R.layout.dialog_common);
            callTip.registerDismissClick(R.id.layout_bg);
            callTip.registerDismissClick(R.id.btn_left);
            String tip = "您可以无限量给" + patient.getUserInfo().getNickName() + "主动打电话，不会计算到:" + patient.getUserInfo().getNickName() + "每月" + patient.getProductInfo().call_duration + "分钟限额中.";
            callTip.setTextContent(R.id.txt_title, tip);
            callTip.registerClick(R.id.btn_right, "打电话", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + AppContext.getAppContext().getCallNum()));
                    startActivity(intent);
                    callTip.dismiss();
                }
            });
        }
    }

    /**
     * Menu with two actions: create recommendation opens that screen with the patient, and release
     * opens a second confirmation popup whose right button releases for the doctor read here from
     * AppContext.
     */
    public void popupMoreMenuWindow() {
        final Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        final CommonPopUpWindow moreMenuWindow = new CommonPopUpWindow(getActivity(), R.layout.dialog_action_common);
        moreMenuWindow.registerClick(R.id.btn_createRecommendation, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("patient", patient);
                performGoAction("gotoCreateRecommendation", bundle);
                moreMenuWindow.dismiss();
            }
        });

        moreMenuWindow.registerClick(R.id.btn_releaseRelationship, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Boolean isFree = patient.getProductInfo() != null ? true : false;
                final CommonPopUpWindow relieveRelationShipMenuWindow = new CommonPopUpWindow(getActivity(), R.layout.dialog_release_relationship);
                relieveRelationShipMenuWindow.registerClick(R.id.btn_right, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        release(doctor, relieveRelationShipMenuWindow);
                    }
                });
                relieveRelationShipMenuWindow.registerDismissClick(R.id.btn_left);
                // The menu closes before the confirmation text is set, so only the confirmation
                // popup stays on screen.
                moreMenuWindow.dismiss();
                String freeTip = getString(R.string.release_relation_1) + patient.getUserInfo().getNickName() + getString(R.string.release_relation_2);
                relieveRelationShipMenuWindow.setTextContent(R.id.txt_tip_content, freeTip);
            }
        });
        moreMenuWindow.registerDismissClick(R.id.btn_left);
        moreMenuWindow.registerDismissClick(R.id.layout_bg);
    }

    /**
     * On code 1 it records relation status 4, posts message 605 to the new-count handler if one is
     * registered, and returns to the main root. On failure the reason shows as a toast only while
     * the fragment is still attached to an activity.
     */
    private void release(Doctor doctor, final CommonPopUpWindow relieveRelationShipMenuWindow) {
        DoctorManager.getInstance().release(getActivity(), doctor.getDoctorId(), patient.getPatientId(), new DataHandler() {
            @Override
            public void onData(int code, String reason, Object obj) {
                if (code == 1) {
                    DoctorManager.getInstance().updatePatientRelation(currentUserDoctor.getDoctorId(), patient.getUserInfo().getUserId(), 4);
                    if (AppContext.getInstance().getNewCountDoctorHandle() != null) {
                        AppContext.getInstance().getNewCountDoctorHandle().sendEmptyMessage(605);
                    }
                    performBackToMainRoot();
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), reason, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The window closes as soon as the request is sent, without waiting for the response. On
        // failure the server's reason is shown to the user.
        relieveRelationShipMenuWindow.dismiss();
    }

    /**
     * Because parseToTags appends the add-tag entry after a successful parse, an empty list occurs
     * only when parsing failed before the list existed; then the add-tag text is shown and the
     * list is hidden.
     */
    private void setUpTagData(final Patient patient) {
        mTags = parseToTags(patient);
        if (mTags.size() == 0) {
            addTagTxt.setVisibility(View.VISIBLE);
            tagListView.setVisibility(View.GONE);

        } else {
            addTagTxt.setVisibility(View.GONE);
            tagListView.setVisibility(View.VISIBLE);

            tagListView.setTags(mTags);
            // Tag clicks, including the add-tag entry, open the tag screen without a result
            // callback, so unlike the add-tag text path the tags are not rebuilt on return.
            tagListView.setOnTagClickListener(new TagListView.OnTagClickListener() {
                @Override
                public void onTagClick(TagView tagView, TagIcon tag) {
                    if (checkReleaseCode == 119) {
                        showRelieveRelationShipDialog();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("patient", patient);
                        performGoAction("gotoTag", bundle);
                    }
                }
            });
        }
    }

    /**
     * JSON tags are styled as selected with white text. A trailing "add tag" entry is always
     * appended, so a patient with no tags still yields one item. If parsing throws before the list
     * exists, this returns an empty list.
     */
    private List<Tag> parseToTags(Patient patient) {
        List<Tag> tags = null;

        try {

            // A null or empty JSON tag string skips TagManager, leaving a list holding only the
            // add-tag entry.
            if (patient != null && patient.getJsonTags() != null && !patient.getJsonTags().isEmpty()) {
                tags = TagManager.getInstance().parseJsonTags(patient.getJsonTags());

            }

            if (tags == null) {
                tags = new ArrayList<Tag>();
            } else {
                // getResources needs an attached fragment; if it throws here, the catch keeps the
                // partly styled list without the add-tag entry.
                for (int i = 0; i < tags.size(); i++) {
                    tags.get(i).setDrawable(R.drawable.patient_bg_tag_sel);
                    tags.get(i).setColor(getResources().getColor(R.color.white));
                }
            }
            Tag tag = new Tag();
            tag.setTagText(getString(R.string.add_tag));
            tag.setDrawable(R.drawable.patient_bg_tag_nor);
            tag.setColor(getResources().getColor(R.color.list_right_tip));
            tags.add(tag);
        } catch (Exception e) {

            logger.error(e.toString(), e);
            if (tags == null) {
                tags = new ArrayList<Tag>();
            }
        }
        return tags;
    }

    /**
     * Copies the DetailInfo object into the patient and its UserInfo. The opt getters give an
     * empty string or 0 for missing keys, so a missing Phone sets mobile to 0, which callPhone
     * treats as no number.
     */
    private void parsePatientDetail(JSONObject obj) throws JSONException {
        JSONObject json = obj.optJSONObject("DetailInfo");
        UserInfo userInfo = patient.getUserInfo();
        userInfo.setNickName(json.optString("TrueName"));
        userInfo.setGender(json.optInt("Gender"));
        userInfo.setAge(json.optInt("Age"));
        userInfo.setMobile(json.optLong("Phone"));

        userInfo.setLocationCode(json.optString("AreaID"));
        patient.setLocation(json.optString("AreaName"));
        userInfo.setProfilePictureThumbnailId(json.optString("Avatar"));

        // The illness tag list is replaced in full on every parse; a missing or empty IllnessTags
        // array leaves it empty, which hides the history row in initNew.
        ArrayList<Tag> tags = new ArrayList<>();
        JSONArray jsonTags = json.optJSONArray("IllnessTags");
        if (jsonTags != null && jsonTags.length() > 0) {
            for (int i = 0; i < jsonTags.length(); i++) {
                com.brarania.common.model.Tag tag = new com.brarania.common.model.Tag();
                // Each element is cast to JSONObject; a non-object element throws, and the
                // caller's catch then skips the remaining fields and the initNew redraw.
                JSONObject jsonNodeTag = (JSONObject) jsonTags.get(i);
                tag.setTagIdstr(jsonNodeTag.optString("TagID"));
                tag.setTagText(jsonNodeTag.optString("TagTitle"));
                tags.add(tag);
            }
        }
        patient.setIllnessTags(tags);

        patient.setHospitalID(json.optString("HospitalID"));
        patient.setHospitalName(json.optString("HospitalName"));
        patient.setDepartmentID(json.optString("DepartmentID"));
        patient.setDepartmentName(json.optString("DepartmentName"));
        patient.setInstrument(json.optString("Instrument"));
        patient.setSurgicalTime(json.optString("SurgicalTime"));

    }

}
