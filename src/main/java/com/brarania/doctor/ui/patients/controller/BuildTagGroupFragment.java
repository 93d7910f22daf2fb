/*
 * Builds a tag group from the patients handed in through the arguments under "SELECT_PATIENT" and
 * a tag name typed into edtMark. The grid shows each selected patient followed by two control
 * cells: one returns to the patient list with the current selection, the other puts every patient
 * into removal mode. Saving sends the tag text and patient ids to TagManager. On success the tag
 * is stored in AppContext and the fragment returns with it. Going back asks for confirmation once
 * a name is typed or any patient is selected.
 */
package com.brarania.doctor.ui.patients.controller;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.EmojiFilter;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.TagManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.model.Tag;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.doctor.ui.adapter.EditTagGroupAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签 --添加、修改联系人
 */
public class BuildTagGroupFragment extends AbsBaseFragment {

    private View view;
    private TextView txtYes, txt_tip;
    /**
     * Owned by this fragment and shared by reference with the adapter, so removals and refills
     * here show up in the grid after notifyDataSetChanged.
     */
    private ArrayList<Patient> selectList = new ArrayList<>();
    private EditTagGroupAdapter adapter;
    private EditText edtMark;
    private ImageView ic_editDelete;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_patient_select_confirm, container, false);
        initView();
        // Bound after initView, so the text watcher added there can only touch this icon once the
        // user types. Clicking it empties the name and hides the icon.
        ic_editDelete = (ImageView) view.findViewById(R.id.icon_edit_delete);
        ic_editDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtMark.setText("");
                ic_editDelete.setVisibility(View.GONE);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    void initView() {
        Bundle bundle = getArguments();
        // The list is replaced only when the key exists; a key mapped to null leaves it empty.
        if (bundle != null && bundle.containsKey("SELECT_PATIENT")) {
            selectList.clear();
            if (bundle.getSerializable("SELECT_PATIENT") != null) {
                selectList.addAll((ArrayList<Patient>) bundle.getSerializable("SELECT_PATIENT"));
            }
        }
        GridView gridviewSelectPatiens = (GridView) view.findViewById(R.id.gridview_selectPatiens);
        txtYes = (TextView) view.findViewById(R.id.txt_yes);
        txtYes.setOnClickListener(listener);
        // When the view is rebuilt, the existing adapter and its list are attached to the new grid
        // instead of being recreated.
        if (adapter == null) {
            DataHandler deleteHandler = new DataHandler() {
                @Override
                public void onData(int from, String msg, Object obj) {
                    // Code 3 is the adapter asking to drop one patient. List.remove matches by
                    // equals, so the Patient passed back must compare equal to an entry.
                    if (from == 3) {
                        //移除已选择的患者
                        Patient mPatient = (Patient) obj;
                        selectList.remove(mPatient);
                        adapter.notifyDataSetChanged();
                    }
                }
            };

            // Clears removal mode so a new adapter always starts in normal mode.
            for (int j = 0; j < selectList.size(); j++) {
                selectList.get(j).getUserInfo().isDelete = false;
            }
            adapter = new EditTagGroupAdapter(getActivity(), selectList, deleteHandler);
            gridviewSelectPatiens.setAdapter(adapter);
        } else {
            gridviewSelectPatiens.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        gridviewSelectPatiens.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {

                // The two control cells follow the patients. With 3 patients, positions 0–2 are
                // patients, 3 is the plus cell and 4 is the minus cell.
                if (position == selectList.size()) {//点击加号进入患者列表
                    Bundle selectBundle = new Bundle();
                    // The same list object goes back to the previous screen, so patients already
                    // chosen stay chosen there.
                    selectBundle.putSerializable("SELECT_PATIENT", selectList);
                    performBack(selectBundle);
                } else if (position == selectList.size() + 1) {//点击减号删除
                    // Setting the flag on every patient switches the whole grid into removal mode
                    // at once.
                    for (int j = 0; j < selectList.size(); j++) {
                        selectList.get(j).getUserInfo().isDelete = true;
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
        ImageView imgBack = (ImageView) view.findViewById(R.id.imgView_title_back);
        imgBack.setOnClickListener(listener);
        Button btnDelete = (Button) view.findViewById(R.id.btn_delete);
        // INVISIBLE hides the button but keeps its place in the layout.
        btnDelete.setVisibility(View.INVISIBLE);
        edtMark = (EditText) view.findViewById(R.id.edt_mark);
        edtMark.setFilters(new InputFilter[]{new EmojiFilter()});
        edtMark.addTextChangedListener(textChangeListener);
        txt_tip = (TextView) view.findViewById(R.id.txt_tip);
    }

    /**
     * Shows the save label with the count appended, for example "(3)" for three patients, and
     * hides it when the list is empty.
     */
    private void updateSelectCount(TextView txtYes) {
        if (selectList.size() > 0) {
            txtYes.setVisibility(View.VISIBLE);
            txtYes.setText(getString(R.string.save) + "(" + selectList.size() + ")");
        } else {
            txtYes.setVisibility(View.GONE);
        }
    }

    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View clickedView) {
            // The keyboard is hidden before any click is handled.
            KeyBoardUtil.hide(getActivity());
            switch (clickedView.getId()) {
                case R.id.txt_yes://完成
                    // Only an empty name is rejected; a name of spaces is sent as typed.
                    if (edtMark.getText() != null && !edtMark.getText().toString().equals("")) {
                        Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
                        final Tag tag = new Tag();
                        tag.setTagText(edtMark.getText().toString());
                        List<String> patientIdList = new ArrayList<>();
                        for (int i = 0; i < selectList.size(); i++) {
                            // Patient ids are sent as strings built by concatenation.
                            patientIdList.add("" + selectList.get(i).getPatientId());
                        }
                        // The count is the number of ids sent, which is the current selection
                        // size.
                        tag.setPatientCount(patientIdList.size());
                        TagManager.getInstance().updateTagText(getActivity(), doctor.getDoctorId(),
                                tag, patientIdList, null, new DataHandler<Tag>() {

                                    @Override
                                    public void onData(int from, String msg, Tag obj) {
                                        // Code 1 is success and 317 means the tag name already
                                        // exists; any other code is ignored and the screen stays
                                        // as it is.
                                        if (from == 1) {
                                            Toast.makeText(getActivity(), "更新成功", Toast.LENGTH_SHORT).show();
                                            KeyBoardUtil.hide(getActivity());
                                            Bundle mBundle = new Bundle();
                                            // The tag is stored in AppContext before returning,
                                            // and the bundle carries it with isFromBuild set so
                                            // the receiver can tell where it came from.
                                            AppContext.getAppContext().setTag(tag);
                                            mBundle.putSerializable("TAG", tag);
                                            mBundle.putBoolean("isFromBuild", true);
                                            performBack(mBundle);
                                        } else if (from == 317) {//修改时标签组存在
                                            // The error shows in txt_tip, the same view the length
                                            // warning uses, so later typing can hide it.
                                            txt_tip.setText(getString(R.string.tag_exist));
                                            txt_tip.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                    } else {
                        Toast.makeText(getActivity(), "标签不能为空", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.imgView_title_back://返回
                    // Without unsaved input the fragment goes back at once; otherwise a popup asks
                    // first.
                    if (hadleIsChange()) {
                        final CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(getActivity(),
                                R.layout.dialog_common);
                        tipPopWindow.setTextContent(R.id.txt_title, "确定要放弃修改吗");
                        // The right button dismisses the popup and leaves; the left one only
                        // dismisses it and keeps the edits.
                        tipPopWindow.registerClick(R.id.btn_right, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tipPopWindow.dismiss();
                                performBack();
                            }
                        });
                        tipPopWindow.registerClick(R.id.btn_left, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                tipPopWindow.dismiss();
                            }
                        });
                    } else {
                        performBack();
                    }
                    break;
            }
        }
    };
    /**
     * On code 1 it shows a toast, hides the keyboard, then calls performBackToRoot followed by
     * performBack; other codes do nothing.
     */
    DataHandler deleteTagGroupHandler = new DataHandler() {

        @Override
        public void onData(int from, String msg, Object obj) {
            if (from == 1) {
                Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
                KeyBoardUtil.hide(getActivity());
                performBackToRoot();
                performBack();
            }
        }
    };

    //是否填写了标签或选择了患者
    private boolean hadleIsChange() {
        // True when the name has any text or at least one patient is selected, even if nothing
        // differs from the starting state.
        if ((edtMark.getText() != null && edtMark.getText().length() > 0) || selectList.size() > 0) {
            return true;
        }
        return false;
    }

    TextWatcher textChangeListener = new TextWatcher() {
        // Holds the text reference captured before each change so onTextChanged can measure it.
        private CharSequence temp;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
            // The clear icon is hidden on every change and shown again only when the length check
            // allows it.
            ic_editDelete.setVisibility(View.GONE);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The icon returns only for lengths 1 to 18. At 0 or 19 and above it stays hidden.
            if (temp.length() > 0 && temp.length() < 19) {
                ic_editDelete.setVisibility(View.VISIBLE);
            }
            // A length of 19 shows neither the icon nor the warning, while 20 or more shows the
            // warning. INVISIBLE in the else branch keeps the tip's space in the layout.
            if (temp.length() > 19) {//标签长度超出限制
                txt_tip.setText(getString(R.string.tag_lenth_tip));
                txt_tip.setVisibility(View.VISIBLE);
            } else {
                txt_tip.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
