/*
 * Lets the signed-in doctor edit their own tag list and upload it. On creation the doctor's
 * existing tags, followed by one editable placeholder tag, are copied into doctorTagList, and a
 * snapshot is kept in OriginalPatientTags. The TagListView shows doctorTagList and reports typed
 * tags, count-tip changes and taps back to this fragment. Adding a tag, or deleting one through a
 * popup, changes doctorTagList and then re-sets it on the view. Saving sends every tag except the
 * placeholder, plus any text still in the input; leaving with pending changes first asks whether
 * to discard or save.
 */
package com.brarania.doctor.ui.profile.controller;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class ProfileTagFragment extends AbsBaseFragment {
	TextView saveTagTxt;

	private PopupWindow popWindow;
	/**
	 * Tag found by text for the most recent tap in popupTagDelMenu; the popup's delete button
	 * removes this one.
	 */
	Tag deleteTag;
	/**
	 * Placeholder marked isEdit and kept as the last element of doctorTagList, which
	 * addToTagsByDoctor and uploadDoctorTag both rely on.
	 */
	private Tag editTag;
	View view;
	List<String> updateList;
	List<Tag> doctorTagList = new ArrayList<Tag>();
	/**
	 * Snapshot of the starting list, read only by hadleIsChange to detect edits; it holds the same
	 * Tag objects as doctorTagList, not copies.
	 */
	List<Tag> OriginalPatientTags = new ArrayList<>();

	/**
	 * Rebuilt on every save; on success it becomes the current user's tag list.
	 */
	private List<Tag> uploadTags = new ArrayList<Tag>();
	private TextView numberTip;

	private TagListView tagListView;
	Doctor doctor;

	private String tagString;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		doctor = (com.brarania.common.model.Doctor) AppContext.getAppContext().getCurrentUser();
		editTag = new Tag();
		editTag.isEdit = true;
		editTag.setTagText("输入标签");
		// Runs before the view exists, so setTags only fills the lists here; onCreateView later
		// hands them to the TagListView.
		setTags();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_tag_profile, container,
				false);
		numberTip=(TextView)view.findViewById(R.id.txt_number_tip);
		init();
		
		return view;
	}

	///// 初始化一些资源
	void init() {
		updateList = new ArrayList<String>();
		saveTagTxt = (TextView) view.findViewById(R.id.txt_title_save);
		tagListView = (TagListView) view.findViewById(R.id.tagListView_add_tag);
		saveTagTxt.setOnClickListener(listener);
		ImageView cancel = (ImageView) view
				.findViewById(R.id.imgView_title_back);
		cancel.setOnClickListener(listener);
		setAllTagBackGround();
		setTagsByDoctor();
		// Code 1 carries a newly typed tag string to add; code 2 toggles the count tip, which is
		// shown only when msg equals TXT_COUNT_TIP_SHOW.
		tagListView.setTagListener(new DataHandler() {

			@Override
			public void onData(int result, String msg, Object data) {
				if (result == 1) {
					tagString = (String) data;
					saveTag(tagString);
				}
				else if(result==2){
					numberTip.setVisibility(msg.equals(Constants.Counts.TXT_COUNT_TIP_SHOW)?View.VISIBLE:View.INVISIBLE);
				}
			}
		});

	}

	// /////////事件处理//////////
	View.OnClickListener listener = new View.OnClickListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View view) {
			// Hides the keyboard before either action, so it is closed whichever button was hit.
			KeyBoardUtil.hide(getActivity());
			switch (view.getId()) {
			case R.id.txt_title_save:
				uploadDoctorTag();
				break;
			case R.id.imgView_title_back:
				// With unsaved edits a dialog offers discard (btn_cancel goes back without saving)
				// or save (upload, which goes back only on success); tapping the background just
				// dismisses it.
				if (hadleIsChange()) {
					final CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(
							getActivity(), R.layout.dialog_edit_tip);
					tipPopWindow.registerDismissClick(R.id.layout_bg);
					tipPopWindow.registerClick(R.id.btn_cancel,
							new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									tipPopWindow.dismiss();
									performBack();
								}
							});
					tipPopWindow.registerClick(R.id.btn_save,
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									tipPopWindow.dismiss();
									uploadDoctorTag();
								}
							});
				} else {
					performBack();
				}
				break;
			}
		}
	};

	void uploadDoctorTag() {
		KeyBoardUtil.hideSoftKeyBoard(getActivity(), view);
		uploadTags.clear();
		// Index size-1 is the placeholder, so it is never uploaded itself; at that index the text
		// still in the input is sent as a new tag instead. E.g. [A, B, placeholder] with input C
		// uploads [A, B, C]; with an empty input it uploads [A, B]. The new Tag objects carry only
		// the text.
		for (int i = 0; i < doctorTagList.size(); i++) {
			if (i == doctorTagList.size() - 1
					&& tagListView.getEditTagText() != null
					&& !tagListView.getEditTagText().equals("")) {
				Tag tag = new Tag();
				tag.setTagText(tagListView.getEditTagText());
				uploadTags.add(tag);
			} else if (i != doctorTagList.size() - 1) {
				Tag tag = new Tag();
				tag.setTagText(doctorTagList.get(i).getTagText());
				uploadTags.add(tag);
			}
		}

		// The result arrives in updateTagDataHandler.
		TagManager.getInstance().updateDoctorTags(getActivity(),
				doctor.getDoctorId(), uploadTags, updateTagDataHandler);

	}

	// 将tag标签恢复成初始颜色
	void setAllTagBackGround() {
		// Resets every tag in the working list to the default blue background and doctor text
		// color.
		for (int m = 0; m < doctorTagList.size(); ++m) {
			doctorTagList.get(m).setDrawable(R.drawable.tag_bg_blue_2);
			doctorTagList.get(m).setColor(
					getResources().getColor(R.color.txt_doctor));
		}
	}

	/**
	 * On success the uploaded list replaces the current user's tags and
	 * EditProfileFragment.isTagUpdate is raised before closing; any other code goes to
	 * HttpResponseManager and the screen stays open.
	 */
	DataHandler updateTagDataHandler = new DataHandler() {

		@Override
		public void onData(int resultCode, String resultMessage, Object data) {
			if (resultCode == 1) {

				Doctor doctor = (com.brarania.common.model.Doctor) AppContext
						.getAppContext().getCurrentUser();
				doctor.setTags(uploadTags);
				EditProfileFragment.isTagUpdate = true;
				Toast.makeText(getActivity(),
						getString(R.string.update_success), Toast.LENGTH_SHORT)
						.show();
				performBack();
			} else {
				HttpResponseManager.getInstance().handleError(getActivity(), 121, resultCode);
			}
		}
	};

	private void setTagsByDoctor() {

		// Called again after every add or delete so the view redraws from the changed list.
		tagListView.setTags(doctorTagList);

		tagListView.setOnTagClickListener(new TagListView.OnTagClickListener() {

			@Override
			public void onTagClick(TagView view, TagIcon data) {
				// Only taps on a tag whose text view is visible open the delete popup.
				if (view.findViewById(R.id.txt_tag).getVisibility() == View.VISIBLE) {
					popupTagDelMenu(view);
				}
			}
		});

	}

	private void saveTag(String tagString) {
		// Null or empty input only shows a toast; nothing is added.
		if (tagString == null || tagString.equals("")) {
			Toast.makeText(getActivity(),
					getString(R.string.tag_cannot_null), Toast.LENGTH_SHORT).show();
		} else {
			addToTagsByDoctor(tagString);
			setTagsByDoctor();
		}
	}

	void addToTagsByDoctor(String tagString) {
		boolean isDoctorTagsNone = true;
		// Text already in the list leaves it unchanged, so duplicates are dropped without notice.
		for (int i = 0; i < doctorTagList.size(); i++) {
			Tag tag = doctorTagList.get(i);
			if (tag.getTagText().equals(tagString)) {
				isDoctorTagsNone = false;
				break;
			}
		}
		if (isDoctorTagsNone) {
			Tag tag = new Tag();
			tag.setTagText(tagString);
			tag.setColor(getResources().getColor(R.color.txt_doctor));
			tag.setDrawable(R.drawable.tag_bg_blue_2);
			tag.setCreatorId(doctor.getUserInfo().getUserId());
			// Inserting at size-1 keeps the placeholder last; e.g. [A, placeholder] becomes [A, C,
			// placeholder].
			doctorTagList.add(doctorTagList.size() - 1, tag);
		}
	}

	/**
	 * True when the sizes differ, when the sizes match but some current tag's id (as a string) is
	 * missing from the original ids, or when the input holds text. E.g. original [id 1,
	 * placeholder] against current [id 2, placeholder] has equal sizes, but 2 is absent, so the
	 * result is true. Same-size edits are judged by id only, not by text.
	 */
	public boolean hadleIsChange() {
		boolean tag = false;
		if (OriginalPatientTags == null || doctorTagList == null) {
			return false;
		}
		if (OriginalPatientTags.size() != doctorTagList.size()) {
			return true;
		} else {
			tag = false;
			Set<String> originalTagSet = new HashSet<String>();
			for (Tag t : OriginalPatientTags) {
				originalTagSet.add(t.getTagId() + "");
			}
			for (Tag t : doctorTagList) {
				if (!originalTagSet.contains(t.getTagId() + "")) {
					tag = true;
					break;
				}
			}
		}

		if (tagListView.getEditTagText() != null
				&& !tagListView.getEditTagText().equals("")) {
			tag = true;
		}
		return tag;
	}

	private void setTags() {
		// parseToTags recolors the doctor's own Tag objects in place and returns them, so the
		// snapshot and the working list share those objects.
		OriginalPatientTags = parseToTags();
		doctorTagList.addAll(OriginalPatientTags);
		if (tagListView != null) {
			tagListView.setTags(doctorTagList);
		}
	}

	private List<Tag> parseToTags() {
		List<Tag> tags = new ArrayList<Tag>();
		if (doctor.getTags() != null) {
			for (int i = 0; i < doctor.getTags().size(); i++) {
				doctor.getTags().get(i)
						.setColor(getResources().getColor(R.color.txt_doctor));
				doctor.getTags().get(i)
						.setDrawable(R.drawable.tag_bg_blue_2);
			}
			tags.addAll(doctor.getTags());
		}
		// The placeholder is appended last, so both lists start with it at the end.
		tags.add(editTag);
		return tags;
	}

	// 弹出删除window
	void popupTagDelMenu(View view) {

		// Matches by displayed text; with no match, deleteTag keeps its earlier value.
		for (int i = 0; i < doctorTagList.size(); i++) {
			if (doctorTagList.get(i).getTagText()
					.equals(((TextView) view.findViewById(R.id.txt_tag))
							.getText().toString())) {
				deleteTag = doctorTagList.get(i);
				break;
			}
		}

		View vipSelectView = LayoutInflater.from(getActivity()).inflate(
				R.layout.popwindow_del_tag, null);
		TextView delTagTxt = (TextView) vipSelectView
				.findViewById(R.id.txt_del_tag);
		popWindow = new PopupWindow(vipSelectView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// measure(0, 0) passes unspecified specs, so the content reports its natural size before
		// the window is shown; that size is needed to center the popup.
		popWindow.getContentView().measure(0, 0);
		int popupWindowHeight = popWindow.getContentView()
				.getMeasuredHeight();
		int popupWindowWidth = popWindow.getContentView()
				.getMeasuredWidth();
		delTagTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removes the tag by text, deletes its local record by id, then redraws.
				popWindow.dismiss();
				doctorTagListremove(deleteTag.getTagText());
				setAllTagBackGround();
				TagManager.getInstance()
						.deleteTagFromDBbyTagId(deleteTag.getTagId());
				setTagsByDoctor();
			}
		});
		popWindow.setOutsideTouchable(true);
		// A background drawable lets setOutsideTouchable dismiss the window on outside taps.
		popWindow.setBackgroundDrawable(new BitmapDrawable());
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Centers the popup above the tapped tag: e.g. a tag at x=100, width 80, with a 60x40
		// popup and top y=300, gives x=100+40-30=110 and y=300-40=260.
		popWindow.showAtLocation(
				view,
				Gravity.NO_GRAVITY,
				location[0] + (view.getWidth() / 2) - (popupWindowWidth / 2),
				location[1] - popupWindowHeight);

	}

	private void doctorTagListremove(String name) {
		// Matches by text, not by id.
		for (int i = 0; i < doctorTagList.size(); ++i) {
			if (doctorTagList.get(i).getTagText().equals(name)) {
				doctorTagList.remove(i);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes the delete popup, if one was opened, so it does not outlive the fragment while it
		// is stopped.
		if (popWindow != null) {
			popWindow.dismiss();
		}
	}

}
