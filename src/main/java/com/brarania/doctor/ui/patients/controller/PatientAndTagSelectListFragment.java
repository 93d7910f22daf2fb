/*
 * Lets the current doctor pick message recipients from the locally stored patient list and shows
 * each pick as a removable chip along with a running recipient count. onCreate loads the patients
 * and any preselected patients and tags from the arguments; onCreateView inflates the layout and
 * init attaches the adapter and marks the preselected rows. Adapter check events, the tag-group
 * screen's result and chip deletions all edit the shared selectList and selectTags, and each edit
 * rebuilds the chip list. The back arrow and the confirm button both return selectList to the
 * caller.
 */
package com.brarania.doctor.ui.patients.controller;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import com.brarania.common.model.TagIcon;
import com.brarania.common.model.UserInfo;
import com.brarania.common.ui.adapter.AtozAdapter;
import com.brarania.common.ui.common.TagListView;
import com.brarania.common.ui.common.TagView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PatientAndTagSelectListFragment extends AbsBaseFragment {

    private static final String TAG = PatientAndTagSelectListFragment.class.getName();
	/**
	 * Replaced in onCreate by the database list; the adapter is built on this same list, so the
	 * positions reported through selectHandler index into it.
	 */
	private List<Patient> patients = new ArrayList<Patient>();
	private ListView patientListView;
	private TextView txtYes;

	private Handler handler;
	private AtozAdapter atozAdapter;

	ImageLoader imageLoader;
	DisplayImageOptions options;

	View view;

	private TagListView tagListView;

	/**
	 * May hold Patient objects deserialized from the arguments rather than the instances in
	 * patients, which is why every lookup compares patient ids instead of object references.
	 */
	private ArrayList<Patient> selectList = new ArrayList<>(); // 选中的病人列表
	private ArrayList<Tag> selectTags = new ArrayList<>(); // 标签选中的对象列表
	// complete tag view for send
	private List<TagIcon> tagIcons = new ArrayList<TagIcon>();
	/**
	 * Patient chips and tag chips are kept in separate lists so that each kind can be removed from
	 * tagIcons and rebuilt without touching the other kind.
	 */
	private List<TagIcon> tagPatientIcons = new ArrayList<TagIcon>();
	private List<TagIcon> tagGroupIcons = new ArrayList<TagIcon>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageLoader = ImageLoader.getInstance(); // Get singleton instance
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		options = AppContext.getInstance().getDisplayImgOptions();


		// The cast requires the logged-in user to be a Doctor; that doctor's id selects which
		// stored patients are listed.
		Doctor currentDoctor = (Doctor) AppContext.getAppContext().getCurrentUser();
		patients = DoctorManager.getInstance().getPatientListfromDB(currentDoctor.getDoctorId());

		Bundle args = getArguments();
		// SELECT_TAG is only read when SELECT_PATIENT is present, and each list is replaced only
		// when its value is non-null.
		if (args != null && args.containsKey("SELECT_PATIENT")) {
			if (args.getSerializable("SELECT_PATIENT") != null) {
				selectList.clear();
				selectList.addAll((ArrayList<Patient>) args.getSerializable("SELECT_PATIENT"));
			}
			if (args.getSerializable("SELECT_TAG") != null) {
				selectTags.clear();
				selectTags.addAll((ArrayList<Tag>) args.getSerializable("SELECT_TAG"));
			}


		}
	}

	/**
	 * 检查selectList中的数据来更新patients中的选中状态isSelect
	 */
	private void updateSelectedPatients(){
		// Each flag is reset before matching, so a patient stays selected only if its id appears
		// in selectList. Must run after atozAdapter exists, which init guarantees.
		if(patients != null){
			for(int i = 0; i < patients.size(); i++){
				patients.get(i).getUserInfo().isSelected = false;
				for(int j = 0; j < selectList.size(); j++){
					if(selectList.get(j).getPatientId().equals(patients.get(i).getPatientId())){
						patients.get(i).getUserInfo().isSelected = true;
					}
				}
			}
		}
		atozAdapter.notifyDataSetChanged();
		// Both chip groups are rebuilt so preselected patients and tags show up on first display.
		updateTagviewByPatients(selectList);
		// 刷新选中的标签
		updateTagviewByTags(selectTags);

	}


	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater
				.inflate(R.layout.fragment_patient_select_list, container, false);
		// Looked up before init because init attaches the chip click listener to it.
		tagListView = (TagListView) view.findViewById(R.id.tagListView);
		init();

		// Opens the tag-group screen with the current tags; its result is handled in the callback
		// below.
		RelativeLayout layoutChooseTag = (RelativeLayout) view.findViewById(R.id.layout_sendTip);
		layoutChooseTag.setVisibility(View.VISIBLE);
		layoutChooseTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("IS_FROM_PATIENT_AND_TAG_SELECT", true);
				bundle.putSerializable("SELECT_TAG", selectTags);
				performGoAction("gotoTagGroup", bundle, new ReturnResult() {
					@Override
					public void onResult(int resultCode, Bundle resData) {
						if (resData.getSerializable("SELECT_TAG") != null) {
							selectTags.clear();
							// Every user id of every returned tag is collected into the set, so
							// duplicates collapse: tags with ids {p1,p2} and {p2,p3} give
							// {p1,p2,p3}.
							set.clear();
							List<Tag>tags = (ArrayList<Tag>) resData.getSerializable("SELECT_TAG");
							if (tags != null){
								Iterator<Tag> itr =  tags.iterator();
								while ((itr.hasNext())) {
									List<String> ids = itr.next().getUserIds();
									Iterator<String> iter = ids.iterator();
									while(iter.hasNext()){
										set.add(iter.next());
									}
								}
								// Merges the collected ids into the patient selection.
								updatePatients(selectTags);
							}
						}
					}
				});
			}
		});
		return view;
	}

	/**
	 * Filled from the tag-group result and trimmed in place by updatePatients.
	 */
	private Set<String> set = new HashSet<String>();
	private void updatePatients(ArrayList<Tag> selectTags) {
		// Ids already selected are dropped first to avoid adding them twice: with p2 selected and
		// the set {p1,p2,p3}, only p1 and p3 remain.
		for (Patient patient: selectList) {
			if (set.contains(patient.getPatientId())) {
				set.remove(patient.getPatientId());
			}
		}
		List<Patient> temp = new ArrayList<>();
		// Ids with no matching entry in patients are skipped; matches are flagged and then
		// appended to selectList in a single step.
		for (String id : set) {
			for(Patient item : patients) {
				if (id.equals(item.getPatientId())) {
					item.getUserInfo().isSelected = true;
					temp.add(item);
				}
			}
		}
		selectList.addAll(temp);
		// update composite tag view
		updateTagviewByPatients(selectList);
		atozAdapter.notifyDataSetChanged();
	}

	void init() {
		handler = new Handler();

		patientListView = (ListView) view.findViewById(R.id.listView_patient);
		ImageView imgBack = (ImageView) view.findViewById(R.id.imgView_title_back);
		txtYes = (TextView) view.findViewById(R.id.txt_yes);
		imgBack.setOnClickListener(listener());
        txtYes.setOnClickListener(listener());

		// The adapter reports row check changes through selectHandler, passing the row position.
		atozAdapter = new AtozAdapter(getActivity(), patients, selectHandler,imageLoader,options);
		patientListView.setAdapter(atozAdapter);

		// 更新选中状态
		updateSelectedPatients();

		patientListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
			}
		});

		// 选择标签列表
		tagListView.setOnTagClickListener(new TagListView.OnTagClickListener() {
			@Override
			public void onTagClick(TagView tagView, TagIcon tag) {
				// Tapping a chip opens a delete popup positioned above that chip.
				popupTagDelMenu(tagView);
			}
		});
	}

	private void initOverlay() {

	}



	PopupWindow popWindow;
	private void popupTagDelMenu(final TagView tagView) {
		View popWindowView = LayoutInflater.from(getActivity()).inflate(R.layout.popwindow_del_tag, null);
		TextView delTagTxt = (TextView) popWindowView.findViewById(R.id.txt_del_tag);
		popWindow = new PopupWindow(popWindowView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Measuring with unspecified specs gives the popup's natural size before it is shown,
		// which is needed to centre it over the chip.
		popWindow.getContentView().measure(0, 0);
		final int popupWindowHeight = popWindow.getContentView().getMeasuredHeight();
		final int popupWindowWidth = popWindow.getContentView().getMeasuredWidth();

		delTagTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWindow.dismiss();

				// The chip's displayed text is matched against tag names and then against patient
				// nicknames, so a tag and a patient with the same text are both removed; within
				// each list, only the first match is removed.
				for (int i = 0; i < selectTags.size(); i++) {
					if (selectTags.get(i).getTagText().equals(((TextView) tagView.findViewById(R.id.txt_tag)).getText().toString())) {
						selectTags.remove(i);
						updateTagviewByTags(selectTags);
						break;
					}
				}
				for (int i = 0; i < selectList.size(); i++) {
					if (selectList.get(i).getUserInfo().getNickName().equals(((TextView) tagView.findViewById(R.id.txt_tag)).getText().toString())) {

						selectList.get(i).getUserInfo().isSelected = false;
						// The flag is also cleared on the instance held in patients, because the
						// selectList entry may be a different object with the same id.
						for (Patient item : patients) {
							if (item.getPatientId().equals(selectList.get(i).getPatientId())) {
								item.getUserInfo().isSelected = false;
							}
						}
						atozAdapter.notifyDataSetChanged();

						// Removed only after index i has been used for the id lookup above.
						selectList.remove(i);
						updateTagviewByPatients(selectList);
						break;
					}
				}
			}
		});

		// 控制popupwindow点击屏幕其他地方消失
		popWindow.setOutsideTouchable(true);
		// 设置空白背景，点击窗口外的区域，程序自动帮你dismiss掉该窗口
		popWindow.setBackgroundDrawable(new BitmapDrawable());

		int[] location = new int[2];
		tagView.getLocationOnScreen(location);

		 // x centres the popup on the chip and y puts its bottom at the chip's top: a chip at
		 // x=100 that is 80 wide, with a popup 60 wide, gives 100+40-30=110.
		 popWindow.showAtLocation(tagView, Gravity.NO_GRAVITY, location[0]
		 + tagView.getWidth() / 2 - popupWindowWidth / 2, location[1]
		 - popupWindowHeight);
	}

	/**
	 * Only the patient selection is returned; selectTags is not put into the result bundle.
	 */
	private View.OnClickListener listener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("SELECT_PATIENT", selectList);

				performBack(bundle);
			}
		};
	}



	/**
	 * Action 1 checks and action 2 unchecks the patient at the position given in value; the key is
	 * ignored, and any other action only rebuilds the chips.
	 */
	DataHandler selectHandler = new DataHandler() {
		@Override
		public void onData(int action, String key, Object value) {
			if (action == 1) {
				// The value arrives as an Object holding an Integer and is unboxed into a
				// position.
				int groupPosition = (int) value;
				UserInfo userInfo = patients.get(groupPosition).getUserInfo();
				userInfo.isSelected=true;
				addPatientById(patients.get(groupPosition));
			} else if (action == 2) {
				int groupPosition = (int) value;
				UserInfo userInfo = patients.get(groupPosition).getUserInfo();
				userInfo.isSelected=false;
				removePatientById(patients.get(groupPosition));
			}
			updateTagviewByPatients(selectList);
		}

	};

	/**
	 * Matching by id lets this find an entry even when selectList holds a different object; if
	 * several entries match, the last one is removed.
	 */
	private void removePatientById(Patient selectPatient) {
		Patient tempPatient = null;
		for (Patient patient : selectList) {
			if (patient.getPatientId().equals(selectPatient.getPatientId())) {
				tempPatient = patient;
			}
		}
		if (tempPatient != null) {
			selectList.remove(tempPatient);
		}
	}

	/**
	 * Adds the patient only if no entry with the same id exists, so checking an already selected
	 * row creates no duplicate.
	 */
	private void addPatientById(Patient selectPatient) {
		Boolean isHave = false;
		for (Patient patient : selectList) {
			if (patient.getPatientId().equals(selectPatient.getPatientId())) {
				isHave = true;
			}
		}
		if (!isHave) {
			selectList.add(selectPatient);
		}
	}

	/**
	 * 更新标签view，通过selectList中的Patient
	 * @param patients
	 */
	private void updateTagviewByPatients(ArrayList<Patient> patients) {
		// 删除之前添加的Patient标签
		tagIcons.removeAll(tagPatientIcons);
		// Only the patient chips are rebuilt from scratch; tag chips already in tagIcons are left
		// as they are.
		tagPatientIcons.clear();
		if (patients != null && patients.size() > 0) {
			for (Patient patient : patients) {
				TagIcon tagIcon = new TagIcon();
				// 标记是病人，点击时删除选中用户
				tagIcon.isPatient = true;
				tagIcon.setTagText(patient.getUserInfo().getNickName());
				tagIcon.setDrawable(R.drawable.arror_rect_default);
				tagIcon.setColor(AppContext.getAppContext().getResources().getColor(R.color.txt_doctor));
				tagPatientIcons.add(tagIcon);
			}
		}
		// Patient chips are appended after any chips already present, so they follow the tag
		// chips.
		tagIcons.addAll(tagPatientIcons);

		// Passing zero makes the count step fall back to summing the patient counts of selectTags.
		updateTagViewAndSelectCount(0);
	}

	/**
	 * 通过标签更新界面
	 * @param tags
	 */
	private void updateTagviewByTags(ArrayList<Tag> tags) {
		// 累加所有Tag的总人数
		int tagsPatientCount = 0;

		// 删除之前添加的标签
		tagIcons.removeAll(tagGroupIcons);
		tagGroupIcons.clear();
		if (tags != null && tags.size() > 0) {
			for (Tag tag : tags) {
				TagIcon tagIcon = new TagIcon();
				tagIcon.isPatient = false;
				// The tag total comes from each tag's stored patient count, not from its list of
				// user ids.
				tagsPatientCount += tag.getPatientCount();
				tagIcon.setTagText(tag.getTagText());
				tagIcon.setDrawable(R.drawable.icon_doctor_arrow);
				tagIcon.setColor(AppContext.getAppContext().getResources().getColor(R.color.txt_doctor));
				tagGroupIcons.add(tagIcon);
			}
		}
		tagIcons.addAll(tagGroupIcons);
		updateTagViewAndSelectCount(tagsPatientCount);
	}

	/**
	 * 刷新标签和选中人数
	 * @param patientsCountInTag : Tag标签中累加的人数
	 */
	private void updateTagViewAndSelectCount(int patientsCountInTag) {
		// 标签列表
		RelativeLayout layoutTagView = (RelativeLayout) view.findViewById(R.id.layout_tagView);
		if (tagIcons.size() > 0) {
			layoutTagView.setVisibility(View.VISIBLE);
			tagListView.setTags(tagIcons);
			// 标签发送的人数

			TextView txtTagviewCount= (TextView) view.findViewById(R.id.txt_tagview_count);

			// Each patient chip counts as one recipient.
			int sendUserCount = tagPatientIcons.size();
			// 判断是否有标签
			if (patientsCountInTag == 0 && tagGroupIcons.size() > 0) {
				for (Tag tag : selectTags) {
					patientsCountInTag += tag.getPatientCount();
				}
			}

			sendUserCount += patientsCountInTag;
			txtTagviewCount.setText("共"+sendUserCount+"人");

			layoutTagView.setVisibility(View.VISIBLE);

            txtYes.setVisibility(View.VISIBLE);
            // The confirm button shows the same total, for example the yes string followed by
            // "(10)".
            txtYes.setText(getString(R.string.yes)+"("+sendUserCount+")");

		} else {
			// With no chips at all, the bar is hidden and the confirm text loses its count.
			layoutTagView.setVisibility(View.GONE);
            txtYes.setText(getString(R.string.yes));
		}
	}
}
