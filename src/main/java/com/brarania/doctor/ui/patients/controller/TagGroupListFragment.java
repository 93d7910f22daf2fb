/*
 * Lists the current doctor's patient tags in one of two modes: a browser where tapping a tag opens
 * its patients for editing, or, when the arguments contain IS_FROM_PATIENT_AND_TAG_SELECT, a
 * multi-select picker. onCreate reads the mode and any preselected tags, then starts the
 * asynchronous tag fetch; the reply replaces the shared tags list, and updateTagGroup flags
 * entries whose id is in selectTags. The adapter holds that same tags list, so each change to it
 * is followed by notifyDataSetChanged. In picker mode, row clicks add or remove tags in
 * selectTags, and the confirm button hands that list back through performBack.
 */
package com.brarania.doctor.ui.patients.controller;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.ReturnResult;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.TagManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.model.Tag;

import java.util.ArrayList;
import java.util.List;

public class TagGroupListFragment extends AbsBaseFragment {

    /**
     * UI
     */
    private TextView txtNoTagTip;
    private ListView listViewTags;
    /**
     * Wraps the tags list object itself, so edits made to tags here show up in the list after a
     * refresh.
     */
    private TagListAdapter adapter;

    /**
     * Data
     */
    private List<Tag> tags = new ArrayList<Tag>();
    private Doctor doctor;
    /**
     * Set to true only when the picker key is present in the arguments; it switches the tip text,
     * the title buttons, the row click handling and the select icons.
     */
    private Boolean isFrom_PatientAndTagSelect = false;
    /**
     * Tags chosen in picker mode, seeded from SELECT_TAG and returned under the same key;
     * membership is tested by tag id, not by object identity.
     */
    private ArrayList<Tag> selectTags = new ArrayList<Tag>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        Bundle bundle = getArguments();
        if (null != bundle) {
            if (bundle.containsKey("IS_FROM_PATIENT_AND_TAG_SELECT")) {
                isFrom_PatientAndTagSelect = true;
                if (null != bundle.getSerializable("SELECT_TAG")) {
                    selectTags.addAll((ArrayList<Tag>) bundle.getSerializable("SELECT_TAG"));
                }
            }
        }
        // The request starts before any view exists; updateTagGroup and updateNoTagTip check
        // adapter and views for null, so an early reply only fills the list.
        TagManager.getInstance().getPatientTags(getActivity(), doctor.getDoctorId(), patientTagListHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_patient_taglist, container, false);
        Button btnYes = (Button) convertView.findViewById(R.id.btn_right);
        ImageView imgViewAdd = (ImageView) convertView.findViewById(R.id.imgView_title_add);
        txtNoTagTip = (TextView) convertView.findViewById(R.id.no_tag_tips);
        // Picker mode hides the add icon and wires the confirm button; browse mode does the
        // reverse.
        if (isFrom_PatientAndTagSelect) {
            txtNoTagTip.setText(getString(R.string.no_tag_tip));
            imgViewAdd.setVisibility(View.GONE);
            btnYes.setOnClickListener(listener);
        } else {
            btnYes.setVisibility(View.GONE);
            imgViewAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The stored tag is cleared before the selection flow, so when this view is
                    // rebuilt only a tag set by that flow gets prepended.
                    AppContext.getAppContext().setTag(null);
                    performGoAction("gotoPatientSelectList", null);
                }
            });
        }

        ImageView imgViewBack = (ImageView) convertView.findViewById(R.id.imgView_title_back);
        imgViewBack.setOnClickListener(listener);
        listViewTags = (ListView) convertView.findViewById(R.id.lstView_tag_list);
        adapter = new TagListAdapter(getActivity(), tags);
        listViewTags.setAdapter(adapter);
        listViewTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picker-mode rows use the click listeners set in handleSelectView instead.
                if (!isFrom_PatientAndTagSelect) {
                    gotoTagGroupEdit(i);
                }
            }
        });

        // from building process
        if (null != getArguments() && getArguments().getBoolean("isFromBuild", false)) {
            // The tag is inserted at the top so a just-built tag shows first; these arguments are
            // read again each time the view is created.
            Tag tag = (Tag) getArguments().getSerializable("TAG");
            if (null != tag) {
                tags.add(0, tag);
                adapter.notifyDataSetChanged();
            }
        }

        // new tag kept in the app context
        if (null != AppContext.getAppContext().getTag()) {
            tags.add(0, AppContext.getAppContext().getTag());
            adapter.notifyDataSetChanged();
            // Cleared after use so the same context tag is prepended only once.
            AppContext.getAppContext().setTag(null);
        }
        return convertView;
    }

    /**
     * Shared by back and confirm: back returns no data, while confirm returns the current
     * selectTags.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgView_title_back:
                    performBack();
                    break;
                case R.id.btn_right:
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SELECT_TAG", selectTags);
                    performBack(bundle);
                    break;
            }
        }
    };

    /**
     * update the view if variable changes
     */
    private void updateTagGroup() {
        // When either list is empty, selection flags are left as they are. Otherwise each tag is
        // reset first, then flagged if any selected tag has the same id. The list and tip are
        // refreshed in both cases.
        if (tags.size() > 0 && selectTags.size() > 0) {
            for (int i = 0; i < tags.size(); i++) {
                tags.get(i).setSelected(false);
                for (int j = 0; j < selectTags.size(); j++) {
                    // Example: tags with ids 1, 2 and 3 and selectTags holding id 2 leave only the
                    // tag with id 2 selected.
                    if (selectTags.get(j).getTagId() == tags.get(i).getTagId()) {
                        tags.get(i).setSelected(true);
                    }
                }
            }
        }
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
        updateNoTagTip();
    }

    private void updateNoTagTip() {
        if (null != txtNoTagTip && null != listViewTags) {
            // With an empty list the tip shows and the list hides; INVISIBLE keeps both in the
            // layout rather than removing them.
            txtNoTagTip.setVisibility(tags.size() == 0 ? View.VISIBLE : View.INVISIBLE);
            listViewTags.setVisibility(tags.size() == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Handlers
     */
    DataHandler patientTagListHandler = new DataHandler() {
        @Override
        public void onData(int code, String desc, Object bizData) {
            // Code 1 means success; a null payload leaves the current list untouched.
            if (code == 1) {
                if (bizData != null) {
                    tags.clear();
                    tags.addAll((List<Tag>) bizData);
                    // In picker mode, tags with zero patients are marked isUnClick so their rows
                    // ignore taps; the copy loop keeps the original order.
                    if (isFrom_PatientAndTagSelect) {
                        List<Tag> tempTag = new ArrayList<Tag>();
                        for (Tag tag : tags) {
                            if (tag.getPatientCount() == 0) {
                                tag.isUnClick = true;
                            }
                            tempTag.add(tag);
                        }
                        tags.clear();
                        tags.addAll(tempTag);
                    }
                    updateTagGroup();
                }
            } else {
                // Any non-success code goes to the shared error handler with the fixed value 266.
                HttpResponseManager.getInstance().handleError(getActivity(), 266, code);
            }
        }
    };

    /**
     * jump to target page
     */
    private void gotoTagGroupEdit(final int i) {
        // The tag and index i are captured for handleResult: UPDATE replaces by index, while ADD
        // and DELETE remove the captured object.
        final Tag tag = tags.get(i);
        Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        // The tag's patients are fetched by its text before the edit screen opens, so the editor
        // starts with the current members.
        TagManager.getInstance().getPatientsByTag(getActivity(), doctor.getDoctorId(), tag.getTagText(), new
                DataHandler() {
                    @Override
                    public void onData(int code, String desc, Object bizData) {
                        if (code == 1) {
                            ArrayList<Patient> patients = (ArrayList<Patient>) bizData;
                            Bundle bundle = new Bundle();
                            // The patient list and the tag go to the edit screen, whose
                            // ReturnResult reports the outcome through handleResult.
                            bundle.putSerializable("SELECT_PATIENT", patients);
                            bundle.putSerializable("TAG", tag);
                            performGoAction("gotoTagGroupEdit", bundle,
                                    new ReturnResult
                                            () {
                                        @Override
                                        public void onResult(int resultCode, Bundle result) {
                                            handleResult(result, tag, i);
                                        }
                                    });
                        } else if (null != getActivity()) {
                            Toast.makeText(getActivity(), desc, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    /**
     * returned process
     */
    private void handleResult(Bundle result, Tag tag, int i) {
        // A null result leaves the list unchanged; otherwise the ACTION string selects one of
        // three updates.
        if (null != result) {
            Tag returnTag = (Tag) result.getSerializable("TAG");
            String action = result.getString("ACTION");
            // ADD acts only if some tag already has returnTag's id: the tapped tag is removed and
            // returnTag goes to the top. Example: tapping id 5 at index 3 with returnTag id 5
            // moves it to index 0.
            if (action.equals("ADD")) {
                Tag updateTag = getUpdateTag(returnTag);
                if (null != updateTag) {
                    tags.remove(tag);
                    tags.add(0, returnTag);
                    adapter.notifyDataSetChanged();
                }
            } else if (action.equals("DELETE")) {
                // DELETE removes the tapped tag only when a tag with returnTag's id is still in
                // the list.
                Tag updateTag = getUpdateTag(returnTag);
                if (null != updateTag) {
                    tags.remove(tag);
                    adapter.notifyDataSetChanged();
                }
            } else if (action.equals("UPDATE")) {
                // UPDATE swaps in returnTag at the tapped position, keeping the order.
                tags.set(i, returnTag);
                adapter.notifyDataSetChanged();

            }
        }
    }

    /**
     * Get changed Tag
     */
    public Tag getUpdateTag(Tag returnTag) {
        // Linear search by id that returns the first match, or null when no tag has that id.
        for (Tag tag : tags) {
            if (tag.getTagId() == returnTag.getTagId()) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Adapter for ListView of tag
     */
    class TagListAdapter extends BaseAdapter {

        Context context;
        List<Tag> list;

        public TagListAdapter(Context context, List<Tag> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // View-holder reuse: the child views are looked up once per inflated row and stored in
            // the row's tag.
            ViewHodler hodler = null;
            if (null == convertView) {
                hodler = new ViewHodler();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_patient_tag_list, null);
                hodler.txt_tag = (TextView) convertView.findViewById(R.id.txt_tag);
                hodler.txt_count = (TextView) convertView.findViewById(R.id.txt_count);
                hodler.imgView_select = (ImageView) convertView.findViewById(R.id.imgView_select);
                convertView.setTag(hodler);
            } else {
                hodler = (ViewHodler) convertView.getTag();
            }
            final Tag item = list.get(i);
            hodler.txt_tag.setText(item.getTagText());
            // The patient count is shown followed by a fixed suffix string.
            hodler.txt_count.setText(item.getPatientCount() + "人");
            // The select icon is set up only in picker mode; in browse mode imgView_select keeps
            // its layout state.
            if (isFrom_PatientAndTagSelect) {
                handleSelectView(convertView, hodler, item, i);
            }
            return convertView;
        }

        /**
         * Handle the select action, add and remove of tag with select
         */
        private void handleSelectView(View convertView, final ViewHodler hodler, final Tag item, int i) {
            hodler.imgView_select.setVisibility(View.VISIBLE);
            // The icon follows the item's selected flag, which updateTagGroup set from selectTags.
            hodler.imgView_select.setImageResource(item.isSelected() ? R.drawable.icon_data_select : R.drawable
                    .icon_data_unselect);
            // The listener is replaced on every bind, because a recycled row may now show a
            // different tag.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tags with no patients (isUnClick) ignore taps entirely.
                    if (!item.isUnClick) {
                        if (item.isSelected()) {
                            item.setSelected(false);
                            hodler.imgView_select.setImageResource(R.drawable.icon_data_unselect);
                            // Removal goes by id because entries seeded from arguments are
                            // different objects from the fetched tags.
                            removeTagById(item);
                        } else if (!item.isSelected()) {
                            item.setSelected(true);
                            hodler.imgView_select.setImageResource(R.drawable.icon_data_select);
                            // The isHave check keeps selectTags free of duplicate ids when a tag
                            // is selected again.
                            if (!isHave(item)) {
                                selectTags.add(item);
                            }
                        }
                    }
                }
            });
        }

        /**
         * deselect the tag
         */
        private void removeTagById(Tag item) {
            // Scans the whole list and keeps the last match; only that one entry is removed.
            Tag removeTag = null;
            for (Tag tag : selectTags) {
                if (tag.getTagId() == item.getTagId()) {
                    removeTag = tag;
                }
            }
            if (null != removeTag) {
                selectTags.remove(removeTag);
            }
        }

        /**
         * judge if the tag is selected
         */
        private boolean isHave(Tag item) {
            // Returns true on the first entry whose id matches.
            for (Tag tag : selectTags) {
                if (tag.getTagId() == item.getTagId()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Caches a row's child views.
         */
        class ViewHodler {
            TextView txt_tag;
            TextView txt_count;
            ImageView imgView_select;
        }
    }

}
