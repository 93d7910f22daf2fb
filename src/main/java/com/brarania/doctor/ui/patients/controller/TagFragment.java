/*
 * Lets a doctor edit one patient's tags against the doctor's full tag list and upload the result.
 * onCreate builds the patient list from the patient's JSON tags, ending in an editable input slot,
 * and keeps a second copy as the unchanged baseline. It also loads the full list from the local
 * database and replaces it when the network fetch succeeds. Taps on the full list toggle a tag in
 * or out of the patient list, taps on a patient tag offer a delete popup, and typed text is added
 * just before the input slot. Each change restyles the full list by text match and rebinds both
 * views, and saving sends the texts to the server and returns with the updated patient.
 */
package com.brarania.doctor.ui.patients.controller;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.TagManager;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.model.Tag;
import com.brarania.common.model.TagIcon;
import com.brarania.common.ui.common.TagListView;
import com.brarania.common.ui.common.TagView;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.KeyBoardUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagFragment extends AbsBaseFragment {
    View view;
    TextView cancelImg;
    TextView saveTagTxt;

    TagListView patientTagListView;
    TagListView allTagListView;

    Doctor doctor;
    /**
     * True only when the arguments carry a "patient" entry; updateTagDataHandler reacts to a
     * successful upload only in that case.
     */
    boolean isPatient = false;

    Patient patient;

    List<Tag> patientTagList;

    List<Tag> allTagList;
    /**
     * Tag last matched by text in HandleTagToPatient, then added to or removed from the patient
     * list.
     */
    Tag addTag;
    /**
     * Tag chosen by popupTagDelMenu and read later by the popup's delete click.
     */
    Tag deleteTag;
    List<String> updateList;

    /**
     * Input slot: parseToTags appends this same object to each list it builds, so it is last in
     * both patientTagList and OriginalPatientTags, and insertions go at size() - 1 to keep it
     * last.
     */
    private Tag editTag;

    private TextView txt_tip;

    private String tagString;

    /**
     * Baseline from a second parseToTags call, so adding to or removing from patientTagList leaves
     * it as loaded; hadleIsChange compares the two by text.
     */
    List<Tag> OriginalPatientTags;

    private PopupWindow popWindow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be non-null here. A "patient" entry also sets the doctor to the
        // current user, and a "doctor" entry, checked second, overrides that.
        Bundle bundle = this.getArguments();
        if (bundle.containsKey("patient")) {
            isPatient = true;
            patient = ((Patient) bundle.getSerializable("patient"));
            doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        }
        if (bundle.containsKey("doctor")) {
            doctor = (Doctor) bundle.getSerializable("doctor");
        }

        editTag = new Tag();
        editTag.isEdit = true;
        editTag.setTagText("输入标签");

        // Local copy of the doctor's tags keyed by user id; null becomes an empty list so the
        // loops and clear() below work on it.
        allTagList = TagManager.getInstance().getTagsFromDB(doctor.getUserInfo().getUserId());
        if (allTagList == null)
            allTagList = new ArrayList<Tag>();
        patientTagList = parseToTags();

        OriginalPatientTags = parseToTags();

        if (patientTagList == null)
            patientTagList = new ArrayList<Tag>();

        // The fetch answers later through patientTagListHandler, which swaps in the fetched list.
        TagManager.getInstance().getPatientTags(getActivity(), doctor.getDoctorId(), patientTagListHandler);

    }


    DataHandler patientTagListHandler = new DataHandler() {
        @Override
        public void onData(int what, String errMsg, Object obj) {
            // Only code 1 with a non-null list replaces the contents; clear and addAll keep the
            // same list object already bound to the view, then the styles and views are refreshed.
            if (what == 1) {
                if (obj != null) {
                    allTagList.clear();
                    allTagList.addAll((List<Tag>) obj);
                    setAllTagBackGroundByPatientTag();
                    setTagsByPatient();
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_tag, container, false);
        txt_tip = (TextView) view.findViewById(R.id.txt_tip);
        init();

        return view;
    }

    void init() {
        updateList = new ArrayList<String>();
        ImageView cancel = (ImageView) view.findViewById(R.id.imgView_title_back);
        cancel.setOnClickListener(listener);

        saveTagTxt = (TextView) view.findViewById(R.id.txt_title_save);

        patientTagListView = (TagListView) view.findViewById(R.id.tagListView_add_tag);
        allTagListView = (TagListView) view.findViewById(R.id.tagListView_all_tags);

        saveTagTxt.setOnClickListener(listener);

        setAllTagBackGroundByPatientTag();
        setTagsByPatient();

        // Code 1 delivers the typed text as obj to be saved; code 2 shows the count tip only when
        // errMsg equals TXT_COUNT_TIP_SHOW and hides it otherwise.
        patientTagListView.setTagListener(new DataHandler() {
            @Override
            public void onData(int what, String errMsg, Object obj) {
                if (what == 1) {
                    tagString = (String) obj;
                    saveTag(tagString);
                } else if (what == 2) {
                    txt_tip.setVisibility(errMsg.equals(Constants.Counts.TXT_COUNT_TIP_SHOW)?View.VISIBLE:View.INVISIBLE);
                }
            }
        });
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
		// The keyboard is hidden before either button acts.
		KeyBoardUtil.hide(getActivity());
            switch (view.getId()) {
                case R.id.imgView_title_back:
                    patientTagListView.removeTagListener();
                    // 判断是否更新过
                    if (hadleIsChange()) {
                        // In the prompt, cancel leaves without uploading, save uploads and leaves
                        // only once updateTagDataHandler sees a result, and a tap on layout_bg
                        // just closes the prompt and stays on the page.
                        final CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(getActivity(),
                                R.layout.dialog_edit_tip);

                        tipPopWindow.registerDismissClick(R.id.layout_bg);
                        tipPopWindow.registerClick(R.id.btn_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tipPopWindow.dismiss();
                                performBack();
                            }
                        });
                        tipPopWindow.registerClick(R.id.btn_save, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tipPopWindow.dismiss();
                                uploadPatientTag();
                            }
                        });
                    } else {
                        performBack();
                    }
                    break;
                case R.id.txt_title_save:
                    uploadPatientTag();
                    break;
            }
        }
    };

    public void onStop() {
        super.onStop();
        // popWindow is set only after a delete popup has been shown; an open one is closed when
        // the fragment stops.
        if (popWindow != null) {
            popWindow.dismiss();
        }
    }


    /**
     * Returns false if either list is null. Same size and every current text in the original set
     * means unchanged, unless text is still typed in the input slot. Both lists include editTag,
     * so its text is on both sides. Texts, since typed tags and the patient's own carry no id.
     */
    public boolean hadleIsChange() {
        boolean isChange = true;
        if (OriginalPatientTags == null || patientTagList == null) {
            isChange = false;
        } else if (OriginalPatientTags.size() == patientTagList.size()) {
            Set<String> idSet = new HashSet<>();
            for (Tag item : OriginalPatientTags) {
                idSet.add(item.getTagText());
            }
            boolean isHasTheSame = true;
            for (Tag item : patientTagList) {
                if (!idSet.contains(item.getTagText())) {
                    isHasTheSame = false;
                    break;
                }
            }
            // Example: original [A, slot] and current [A, slot] match; "B" still typed in the slot
            // gives true, an empty slot gives false.
            if (isHasTheSame) {
                if (patientTagListView.getEditTagText() != null && !patientTagListView.getEditTagText().equals(""))
                    isChange = true;
                else
                    isChange = false;
            }
        }
        return isChange;
    }

    DataHandler updateTagDataHandler = new DataHandler() {
        @Override
        public void onData(int what, String errMsg, Object obj) {
            if (what == 1) {
                // On success with a patient edit and a returned patient: toast, go back passing
                // the new patient under "patient", then send message 605 to the app's count
                // handler if one is registered. Other codes go to handleError.
                if (isPatient) {
                    if (obj != null) {
                        Patient patientNew = (Patient) obj;
                        Toast.makeText(getActivity(), getString(R.string.update_success), Toast.LENGTH_SHORT).show();

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("patient", patientNew);
                        performBack(bundle);

                        Message msg = new Message();
                        msg.what = 605;
                        if (AppContext.getAppContext().getNewCountDoctorHandle() != null) {
                            AppContext.getAppContext().getNewCountDoctorHandle().sendMessage(msg);
                        }
                    }
                }
            } else {
                HttpResponseManager.getInstance().handleError(getActivity(), 121, what);
            }
        }
    };

    private List<Tag> uploadTags = new ArrayList<>();

    void uploadPatientTag() {
        // uploadTags is reused across calls, so it is emptied first.
        uploadTags.clear();
        for (int i = 0; i < patientTagList.size(); i++) {
            // The last index is the input slot: its placeholder text is never sent, and the typed
            // text takes its place when not empty. Example: [A, B, slot] with "C" typed uploads A,
            // B, C; with nothing typed, A and B. Each uploaded Tag is new and carries only text.
            if (i == patientTagList.size() - 1) {
                if (patientTagListView.getEditTagText() != null && !patientTagListView.getEditTagText().equals("")) {
                    Tag tag = new Tag();
                    tag.setTagText(patientTagListView.getEditTagText());
                    uploadTags.add(tag);
                }
            } else {
                Tag tag = new Tag();
                tag.setTagText(patientTagList.get(i).getTagText());
                uploadTags.add(tag);
            }
        }
        TagManager.getInstance().updatePatientTags(getActivity(), doctor.getDoctorId(), patient, uploadTags, updateTagDataHandler);
    }


    void setAllTagBackGroundByPatientTag() {
        // Two passes: reset every tag to the plain black style, then give the blue style to each
        // whose text equals any patient tag text. Example: full [A, B, C], patient [B, slot]
        // leaves only B blue. Cost grows as the product of the two sizes.
        for (int i = 0; i < allTagList.size(); i++) {
            allTagList.get(i).setDrawable(R.drawable.patient_bg_tag_nor);
            allTagList.get(i).setColor(getResources().getColor(R.color.black));
        }

        for (int i = 0; i < allTagList.size(); i++) {
            for (int j = 0; j < patientTagList.size(); j++) {
                if (patientTagList.get(j).getTagText().equals(allTagList.get(i).getTagText())) {
                    allTagList.get(i).setColor(getResources().getColor(R.color.txt_doctor));
                    allTagList.get(i).setDrawable(R.drawable.tag_bg_blue_2);
                }
            }
        }
    }

    /**
     * save the entered tag
     */
    private void saveTag(String tagText) {

        // Null or empty text shows a toast and changes nothing.
        if (tagText != null && !tagText.equals("")) {

            addTagsWithPatient(tagText);
            setTagsByPatient();

        } else {
            Toast.makeText(getActivity(), getString(R.string.tag_cannot_null), Toast.LENGTH_SHORT).show();
        }
    }

    void addTagsWithPatient(String tagText) {
        boolean isHasTag = false;
        boolean isContainsDB = false;
        for (int k = 0; k < allTagList.size(); k++) {
            if (allTagList.get(k).getTagText().equals(tagText)) {
                isContainsDB = true;
                break;
            }
        }

        // The duplicate check compares text with every patient tag, slot included. Example: [A,
        // slot] plus "B" gives [A, B, slot]; plus "A" leaves it unchanged. The new tag gets the
        // blue style and the doctor's user id as creator, and is added to the patient list only,
        // not to allTagList.
        for (int j = 0; j < patientTagList.size(); j++) {
            if (patientTagList.get(j).getTagText().equals(tagText)) {
                isHasTag = true;
                break;
            }
        }
        if (!isHasTag) {
            Tag tag = new Tag();
            tag.setTagText(tagText);
            tag.setColor(getResources().getColor(R.color.txt_doctor));
            tag.setDrawable(R.drawable.tag_bg_blue_2);
            tag.setCreatorId(doctor.getUserInfo().getUserId());

            patientTagList.add(patientTagList.size() - 1, tag);
        }
    }

    private void setTagsByPatient() {
        // Both views get the same list objects each time, and the click listeners are set again on
        // every call.
        allTagListView.setTags(allTagList);
        patientTagListView.setTags(patientTagList);
        patientTagListView.setOnTagClickListener(new TagListView.OnTagClickListener() {
            @Override
            public void onTagClick(final TagView v, final TagIcon tag) {
                // 0 is View.VISIBLE, so only tags showing their txt_tag text open the delete
                // popup.
                if (v.findViewById(R.id.txt_tag).getVisibility() == 0) {
                    popupTagDelMenu(v);
                }
            }
        });
        allTagListView.setOnTagClickListener(new TagListView.OnTagClickListener() {
            @Override
            public void onTagClick(final TagView v, final TagIcon tag) {
                // Taps on the full list toggle membership in the patient list.
                HandleTagToPatient(v);
            }
        });
    }

    private List<Tag> parseToTags() {
        List<Tag> tags = null;
        try {
            // A null patient or missing or empty JSON gives an empty list; parsed tags get the
            // blue selected style.
            if (patient != null && patient.getJsonTags() != null && !patient.getJsonTags().isEmpty()) {
                tags = TagManager.getInstance().parseJsonTags(patient.getJsonTags());
            }

            if (tags == null)
                tags = new ArrayList<Tag>();
            else {
                for (int i = 0; i < tags.size(); i++) {
                    tags.get(i).setColor(getResources().getColor(R.color.txt_doctor));
                    tags.get(i).setDrawable(R.drawable.tag_bg_blue_2);
                }
            }
            tags.add(editTag);

        } catch (Exception exp) {
            // Anything thrown is logged and tags is returned as it stands, possibly null, so
            // onCreate replaces a null patientTagList.
            logger.error(exp.toString(), exp);
        }
        return tags;
    }


    void popupTagDelMenu(View popupTextView) {
        // deleteTag is looked up by text among the tags of the list that was tapped.
        for (int i = 0; i < patientTagList.size(); i++) {


            // If no text matches, deleteTag keeps whatever it held before.
            if (patientTagList.get(i).getTagText().equals(((TextView) popupTextView.findViewById(R.id.txt_tag)).getText().toString())) {
                deleteTag = patientTagList.get(i);
                break;
            }
        }

        View popView = LayoutInflater.from(getActivity()).inflate(R.layout.popwindow_del_tag, null);
        TextView delTagTxt = (TextView) popView.findViewById(R.id.txt_del_tag);

        popWindow = new PopupWindow(popView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // measure(0, 0) passes unspecified specs, so the content reports its natural size before
        // the window is shown; that size positions the popup below.
        popWindow.getContentView().measure(0, 0);
        int popupWindow_height = popWindow.getContentView().getMeasuredHeight();
        int popupWindow_width = popWindow.getContentView().getMeasuredWidth();

        delTagTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popWindow.dismiss();

                // delete tag
                patientTagList.remove(deleteTag);
                // The full list is restyled so the removed text loses its blue, and the local
                // record is deleted by the tag's id before the views are rebound.
                setAllTagBackGroundByPatientTag();
                TagManager.getInstance().deleteTagFromDBbyTagId(deleteTag.getTagId());
                setTagsByPatient();
            }
        });

        popWindow.setOutsideTouchable(true);
        // PopupWindow reacts to outside touches only when it has a background, so an empty
        // drawable is set.
        popWindow.setBackgroundDrawable(new BitmapDrawable());

        int[] location = new int[2];
        popupTextView.getLocationOnScreen(location);
        // Centered above the tapped view: x = left + width / 2 - popup width / 2, y = top - popup
        // height. Example: a view at (100, 500) with width 80 and a popup 60 wide and 40 high
        // gives (110, 460).
        popWindow.showAtLocation(popupTextView, Gravity.NO_GRAVITY, location[0] + popupTextView.getWidth() / 2 - popupWindow_width / 2, location[1] - popupWindow_height);
    }

    void HandleTagToPatient(View v) {
        for (int i = 0; i < allTagList.size(); i++) {
            // If no text matches, addTag keeps its earlier value.
            if (allTagList.get(i).getTagText().equals(((TextView) v.findViewById(R.id.txt_tag)).getText().toString())) {
                addTag = allTagList.get(i);
                break;
            }
        }
        boolean hasTag = isHasTagByPatient(addTag);

        // When absent, the same Tag object from the full list is styled blue and inserted before
        // the slot, so both lists share it. When present, patient tags with that text are removed,
        // the tag is reset to plain, and the full list is restyled.
        if (!hasTag) {
            addTag.setColor(getResources().getColor(R.color.txt_doctor));
            patientTagList.add(patientTagList.size() - 1, addTag);
            addTag.setDrawable(R.drawable.tag_bg_blue_2);
            setTagsByPatient();

        } else {
            removeTagByContent(addTag.getTagText());

            addTag.setColor(getResources().getColor(R.color.black));
            addTag.setDrawable(R.drawable.patient_bg_tag_nor);
            setTagsByPatient();

            setAllTagBackGroundByPatientTag();
        }
    }

    private void removeTagByContent(String tag) {
        // Removes entries whose text equals tag; the slot matches only when tag equals its
        // placeholder text.
        for (int i = 0; i < patientTagList.size(); i++) {
            if (patientTagList.get(i).getTagText().equals(tag)) {
                patientTagList.remove(i);
            }
        }
    }

    boolean isHasTagByPatient(Tag tag) {
        boolean isHasIt = false;
        // The bound size() - 1 skips the slot at the end; with only the slot present, the loop
        // never runs and the result is false.
        for (int i = 0; i < patientTagList.size() - 1; i++) {
            if (patientTagList.get(i).getTagText().equals(tag.getTagText())) {
                isHasIt = true;
                break;
            }
        }
        return isHasIt;
    }
}
