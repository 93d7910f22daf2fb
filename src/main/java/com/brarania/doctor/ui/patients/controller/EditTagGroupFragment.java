/*
 * Lets the doctor edit one existing patient tag by renaming it, changing which patients carry it,
 * or deleting it. onCreate reads the selected patients and the tag from the fragment arguments,
 * and initView then binds a patient grid, the tag name field and the buttons. The grid adapter,
 * its remove handler and the patient picker result all work on the selection list, and the adapter
 * is notified after each change. Saving calls TagManager.updateTagText and deleting calls
 * deletePatientTag; on success their handlers go back with a bundle holding the tag and an ACTION
 * of ADD, UPDATE or DELETE. Leaving by the back icon first runs hadleIsChange and asks before
 * discarding edits.
 */
package com.brarania.doctor.ui.patients.controller;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.EmojiFilter;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.ReturnResult;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.TagManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.model.Tag;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.doctor.ui.adapter.EditTagGroupAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditTagGroupFragment extends AbsBaseFragment
{

	/**
	 * Working selection shown in the grid. It is a separate list filled from the argument, so
	 * removing patients here leaves orignalPatientList intact as the baseline for change
	 * detection.
	 */
	private ArrayList<Patient> selectList = new ArrayList<Patient>();
	private TextView txtYes;
	private ImageView ic_editDelete;
	private EditText edtMark;
	private InputMethodManager inputManager;
	private EditTagGroupAdapter adapter;
	/**
	 * Patients as passed in the arguments; stays null when the SELECT_PATIENT entry is missing or
	 * null, which hadleIsChange treats as no patient change.
	 */
	private ArrayList<Patient> orignalPatientList;
	/**
	 * Tag being edited. The save path, the delete dialog text and hadleIsChange all dereference
	 * it, so the TAG argument must be present for them.
	 */
	private Tag tag;
	private TextView txt_tip;
	private Doctor currentDoctor;
	/**
	 * Built by saveTagGroup and read by uploadDatahandler to compare the new text with the old
	 * one.
	 */
	private Tag newTag;
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getArguments();
		// The selection is only reset when the caller sends SELECT_PATIENT. TAG is read only
		// inside this branch too.
		if (bundle != null && bundle.containsKey("SELECT_PATIENT"))
		{
			selectList.clear();
			if (bundle.getSerializable("SELECT_PATIENT") != null)
			{
				selectList.addAll((ArrayList<Patient>)bundle
						.getSerializable("SELECT_PATIENT"));
				orignalPatientList = (ArrayList<Patient>)bundle
						.getSerializable("SELECT_PATIENT");
			}
			if (bundle.containsKey("TAG"))
			{
				this.tag = (Tag)bundle.getSerializable("TAG");
			}
		}

		inputManager = (InputMethodManager)getActivity().getSystemService(
				getActivity().INPUT_METHOD_SERVICE);
		// The doctor id supplies the owner for the update request in saveTagGroup.
		currentDoctor = (Doctor)AppContext.getAppContext().getCurrentUser();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_patient_select_confirm,
				container, false);
		initView();
		return view;
	}

	@Override
	public void onResume()
	{
		// The clear icon starts hidden each time the fragment resumes.
		ic_editDelete.setVisibility(View.GONE);
		super.onResume();
		if (edtMark != null)
		{
			// Replaces the focus listener set in initView. onResume runs after onCreateView, so
			// from here the icon shows on focus even when the field is empty.
			edtMark.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
					{
						ic_editDelete.setVisibility(View.VISIBLE);
					}
					else
					{
						ic_editDelete.setVisibility(View.GONE);
					}
				}
			});
		}

	}

	private void hiddenInputSoft()
	{
		inputManager.hideSoftInputFromWindow(edtMark.getWindowToken(), 0);

	}

	void initView()
	{

		txtYes = (TextView)view.findViewById(R.id.txt_yes);
		txtYes.setOnClickListener(listener);
		GridView gridviewSelectPatiens = (GridView)view
				.findViewById(R.id.gridview_selectPatiens);

		// The adapter reports through this handler. Only code 3 changes the selection, and in that
		// case the object is the patient to drop.
		DataHandler deleteHandler = new DataHandler() {

			@Override
			public void onData(int code, String reason, Object obj)
			{
				TextView view = (TextView)EditTagGroupFragment.this.view
						.findViewById(R.id.txt_yes);
				if (code == 3)
				{
					Patient patient = (Patient)obj;
					selectList.remove(patient);
					adapter.notifyDataSetChanged();
				}
				updateSelectCount();

			}

		};
		// Clears every patient's isDelete flag before the adapter is built. The cell after the add
		// cell sets them all true again.
		for (int j = 0; j < selectList.size(); j++)
		{
			selectList.get(j).getUserInfo().isDelete = false;
		}
		adapter = new EditTagGroupAdapter(getActivity(), selectList,
				deleteHandler);
		gridviewSelectPatiens.setAdapter(adapter);
		updateSelectCount();
		gridviewSelectPatiens
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View v, int position, long id)
					{
						KeyBoardUtil.hide(getActivity());
						// Cells after the patients are extra controls. With 3 patients, position 3
						// opens the picker and position 4 sets the delete flags.
						if (position == selectList.size())
						{
							Bundle bundle = new Bundle();
							bundle.putSerializable("SELECT_PATIENT",
									selectList);
							bundle.putBoolean("IS_FROM_EDIT_TAG_GROUP", true);
							// The picker gets the current selection. Its result replaces the list
							// in place so the adapter keeps the same list, and a null result
							// leaves the selection as it was.
							performGoAction("gotoSelectList", bundle,
									new ReturnResult() {
										@Override
										public void onResult(int resultCode,
												Bundle resultData)
										{
											ArrayList<Patient> patients = (ArrayList<Patient>)resultData
													.getSerializable("SELECT_PATIENT");
											if (patients != null)
											{
												selectList.clear();
												selectList.addAll(patients);
												updateSelectCount();
												adapter.notifyDataSetChanged();
											}
										}
									});
						}
						else if (position == selectList.size() + 1)
						{
							for (int j = 0; j < selectList.size(); j++)
							{
								selectList.get(j).getUserInfo().isDelete = true;
							}

							adapter.notifyDataSetChanged();
						}
					}
				});

		ImageView imgBack = (ImageView)view
				.findViewById(R.id.imgView_title_back);
		imgBack.setOnClickListener(listener);

		Button btnDelete = (Button)view.findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(listener);
		edtMark = (EditText)view.findViewById(R.id.edt_mark);
		// EmojiFilter is the only input filter on the tag name.
		edtMark.setFilters(new InputFilter[] { new EmojiFilter() });
		if (tag != null)
		{
			// The field is prefilled with the current name, so hadleIsChange sees no text change
			// until the user edits it.
			edtMark.setText(tag.getTagText());
		}
		ic_editDelete = (ImageView)view.findViewById(R.id.icon_edit_delete);
		edtMark.addTextChangedListener(textChangeListener);
		// This focus listener is replaced in onResume, so it only applies before the first resume.
		edtMark.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus
						&& !edtMark.getText().toString().equals(""))
				{
					ic_editDelete.setVisibility(View.VISIBLE);
				}
				else
				{
					ic_editDelete.setVisibility(View.GONE);
				}
			}
		});
		edtMark.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event)
			{
				boolean rtn = false;
				// The keyboard's done action saves, the same as the confirm text.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					saveTagGroup();
					rtn = true;
				}
				return rtn;
			}
		});

		txt_tip = (TextView)view.findViewById(R.id.txt_tip);
		ic_editDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Clearing the text also fires the text watcher.
				edtMark.setText("");
				ic_editDelete
						.setVisibility(View.GONE);
			}
		});

	}

	private void updateSelectCount()
	{

	}

	/**
	 * One listener serves the confirm text, the back icon and the delete button, with a switch on
	 * the view id.
	 */
	OnClickListener listener = new OnClickListener() {

		public void onClick(View v)
		{
			KeyBoardUtil.hide(getActivity());
			switch (v.getId())
			{
			case R.id.txt_yes:
				saveTagGroup();
				break;
			case R.id.imgView_title_back:
				// When something changed, a popup offers to discard, which goes back without
				// saving, or to save. Tapping its background only dismisses it.
				if (hadleIsChange())
				{
					final CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(
							getActivity(), R.layout.dialog_edit_tip);
					tipPopWindow.registerDismissClick(R.id.layout_bg);
					tipPopWindow.registerClick(R.id.btn_cancel,
							new OnClickListener() {

								@Override
								public void onClick(View v)
								{
									tipPopWindow.dismiss();
									performBack();
								}
							});

					tipPopWindow.registerClick(R.id.btn_save,
							new OnClickListener() {

								@Override
								public void onClick(View v)
								{
									tipPopWindow.dismiss();
									saveTagGroup();
								}
							});
				}
				else
				{
					performBack();
				}
				break;
			case R.id.btn_delete:
			{
				KeyBoardUtil.hide(getActivity());
				// Confirmation dialog. The left button is relabelled as delete and the right one
				// as cancel, and only the left one sends a request.
				final CommonPopUpWindow tip = new CommonPopUpWindow(
						getActivity(), R.layout.dialog_common);
				View rootView = tip.getPoPView();
				TextView txtTitle = (TextView)rootView
						.findViewById(R.id.txt_title);
				txtTitle.setText(getString(R.string.tag_delete_tip));
				TextView txtContent = (TextView)rootView
						.findViewById(R.id.txt_content);
				// Builds the message from the current tag text, so tag must be non-null here even
				// though the click handler below checks it.
				txtContent.setText("所有患者主页中的\"" + tag.getTagText() + "\""
						+ getString(R.string.tag_delete_tip2));
				Button btnRight = (Button)rootView.findViewById(R.id.btn_right);
				Button btnLeft = (Button)rootView.findViewById(R.id.btn_left);
				btnLeft.setText("删除");
				btnRight.setText("取消");

				tip.registerDismissClick(R.id.btn_right);
				tip.registerDismissClick(R.id.layout_bg);
				tip.registerClick(R.id.btn_left, new OnClickListener() {

					@Override
					public void onClick(View v)
					{
						Doctor doctor = (Doctor)AppContext.getAppContext()
								.getCurrentUser();
						// The request is sent only when there is a tag, and the dialog closes
						// either way.
						if (tag != null)
						{
							TagManager.getInstance().deletePatientTag(
									getActivity(), doctor.getDoctorId(), tag,
									deleteTagGroupHandler);
						}

						tip.dismiss();

					}
				});
			}
			}
		}
	};

	/**
	 * Result of updateTagText. Code 1 returns to the caller. Code 317 shows the tag_exist tip and
	 * stays on the screen. Other codes do nothing.
	 */
	DataHandler uploadDatahandler = new DataHandler<Tag>() {

		@Override
		public void onData(int code, String reason, Tag obj)
		{

			if (code == 1)
			{
				Toast.makeText(getActivity(), "更新成功", Toast.LENGTH_SHORT).show();
				KeyBoardUtil.hide(getActivity());
				Bundle bundle = new Bundle();
				// A changed name is reported as ADD and the same name as UPDATE, both with newTag.
				// For example, renaming "A" to "B" sends ADD, while keeping "A" and changing only
				// the patients sends UPDATE.
				if (!tag.getTagText().equals(newTag.getTagText()))
				{
					bundle.putSerializable("TAG", newTag);
					bundle.putString("ACTION", "ADD");
				}
				else
				{
					bundle.putString("ACTION", "UPDATE");
					bundle.putSerializable("TAG", newTag);
				}
				performBack(bundle);

			}
			else if (code == 317)
			{
				txt_tip.setText(getString(R.string.tag_exist));
				txt_tip.setVisibility(View.VISIBLE);
			}

		}

	};

	/**
	 * Result of deletePatientTag. Only code 1 acts, and it returns the old tag with ACTION DELETE.
	 * Failures leave the screen open with no message.
	 */
	DataHandler deleteTagGroupHandler = new DataHandler() {

		@Override
		public void onData(int code, String reason, Object obj)
		{
			if (code == 1)
			{
				Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
				KeyBoardUtil.hide(getActivity());
				Bundle bundle = new Bundle();
				bundle.putSerializable("TAG", tag);
				bundle.putString("ACTION", "DELETE");
				performBack(bundle);

			}
		}

	};
	TextWatcher textChangeListener = new TextWatcher() {
		// Holds the text seen in beforeTextChanged. onTextChanged reads its length.
		private CharSequence temp;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
			temp = s;
			// The icon is hidden before each change, so onTextChanged only has to show it again.
			ic_editDelete
					.setVisibility(View.GONE);

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
			txt_tip.setVisibility(View.INVISIBLE);

			// Lengths 1 to 13 show the clear icon, and 0 hides it. A length of exactly 14 falls
			// through both checks, so the icon stays hidden from beforeTextChanged.
			if (temp.length() > 0 && temp.length() < 14)
			{
				ic_editDelete
						.setVisibility(View.VISIBLE);
			}
			else
			{
				if (temp.length() == 0)
				{
					ic_editDelete
							.setVisibility(View.GONE);
				}
			}
			// Above 14 characters the length tip and the icon are shown. Otherwise the tip is
			// hidden, which also hides a tag_exist message left by a failed save.
			if (temp.length() > 14)
			{

				txt_tip.setText(getString(R.string.tag_lenth_tip));
				txt_tip.setVisibility(View.VISIBLE);
				ic_editDelete
						.setVisibility(View.VISIBLE);

			}
			else
			{
				txt_tip.setVisibility(View.INVISIBLE);

			}

		}

		@Override
		public void afterTextChanged(Editable s)
		{

		}

	};

	/**
	 * Decides whether leaving needs a confirmation. A changed text counts as changed. Otherwise
	 * the patients are compared by id. For example, original {a, b} and
	 * selected {b, a} count as unchanged, and a missing original list also counts as unchanged.
	 */
	private boolean hadleIsChange()
	{
		// Starts as changed. Each early return below reports a change, apart from the one for a
		// missing original list.
		boolean isChanged = true;
		// This branch covers an unchanged text, and also a null field text or a null tag text.
		// Only there are the patients compared.
		if (edtMark.getText() == null || tag.getTagText() == null
				|| edtMark.getText().toString().equals(tag.getTagText()))
		{
			if (orignalPatientList != null)
			{
				// Different sizes count as changed right away. With equal sizes, any selected id
				// missing from the original ids counts as changed.
				if (orignalPatientList.size() == selectList.size())
				{
					Set<String> idSet = new HashSet<String>();
					for (Patient item : orignalPatientList)
					{
						idSet.add(item.getPatientId());
					}
					for (Patient item : selectList)
					{
						if (!idSet.contains(item.getPatientId()))
						{
							return isChanged;
						}
					}
					// Same patients as originally selected
					isChanged = false;
				}
				else
				{
					return isChanged;
				}

			}
			else
			{
				return false;
			}
		}
		else
		{
			if (edtMark.getText().toString().equals(tag.getTagText()))
			{
				isChanged = false;
			}
		}

		return isChanged;
	}

	private void saveTagGroup()
	{
		KeyBoardUtil.hide(getActivity());
		// An empty name is rejected with a toast and no request is sent.
		if (edtMark.getText() != null && !edtMark.getText().toString().equals(""))
		{
			newTag = new Tag();
			newTag.setTagText(edtMark.getText().toString());
			// Keeps the edited tag's id with the new text. The old text is passed separately to
			// updateTagText.
			newTag.setTagId(tag.getTagId());
			List<String> patientIdList = new ArrayList<String>();
			for (int i = 0; i < selectList.size(); i++)
			{
				// Patient ids are converted with String.valueOf, and the count set on newTag
				// equals the number of ids sent.
				patientIdList.add(String.valueOf(selectList.get(i)
						.getPatientId()));
			}
			newTag.setPatientCount(patientIdList.size());
			TagManager.getInstance().updateTagText(getActivity(),
					currentDoctor.getDoctorId(), newTag, patientIdList,
					tag.getTagText(), uploadDatahandler);

		}
		else
		{
			Toast.makeText(getActivity(), "标签不能为空", Toast.LENGTH_SHORT).show();
		}
	}

	private void updatePatientsTag(Tag obj)
	{
		handleRemove(obj);
		for (Patient patient : selectList)
		{
			handlePatientTag(obj, patient);
		}

		if (AppContext.getInstance().getNewCountDoctorHandle() != null)
		{
			AppContext
					.getInstance()
					.getNewCountDoctorHandle()
					.sendEmptyMessage(605);
		}
	}

	private void handleRemove(Tag obj)
	{
		if (orignalPatientList != null)
		{
			Set<String> idSet = new HashSet<String>();
			for (Patient info : selectList)
			{
				idSet.add(info.getPatientId() + "");
			}
			for (int i = orignalPatientList.size() - 1; i >= 0; i--)
			{
				if (idSet.contains(orignalPatientList.get(i).getPatientId()))
				{
					orignalPatientList.remove(i);
				}
			}
			for (Patient patientOrignal : orignalPatientList)
			{
				List<Tag> tags = TagManager.getInstance().parseJsonTags(
						patientOrignal.getJsonTags());
				for (int i = 0; i < tags.size(); i++)
				{
					if (tags.get(i).getTagId() == obj.getTagId())
					{
						tags.remove(obj);
						break;
					}
				}
				String jsonTag = TagManager.getInstance().generateJsonTags(tags);

				patientOrignal.setJsonTags(jsonTag);

				DoctorManager.getInstance().updatePatientJsonTag(
						currentDoctor.getUserInfo().getUserId(),
						patientOrignal.getUserInfo().getUserId(),
						patientOrignal.getJsonTags());

			}
		}
	}

	private void handlePatientTag(Tag obj, Patient patient)
	{
		Boolean isHaveTag = false;
		List<Tag> tags = TagManager.getInstance().parseJsonTags(
				patient.getJsonTags());
		for (int i = 0; i < tags.size(); i++)
		{
			if (tags.get(i).getTagId() == obj.getTagId())
			{
				tags.set(i, obj);
				isHaveTag = true;
				break;
			}
		}

		if (!isHaveTag)
		{
			tags.add(0, obj);
		}
		String jsonTag = TagManager.getInstance().generateJsonTags(tags);

		patient.setJsonTags(jsonTag);

		DoctorManager.getInstance().updatePatientJsonTag(
				currentDoctor.getUserInfo().getUserId(),
				patient.getUserInfo().getUserId(), patient.getJsonTags());

	}

}
