/*
 * Form for adding a hospital. The location comes from a picker screen, the category from a popup
 * list, and the name, address and department are typed in. Submitting checks the required fields
 * in order, maps the category text to a number through getGrade, and sends everything with
 * CommonManager.AddHospital. On success, addHandler stores the result on AppContext and backs out
 * twice. locationCallback must be registered on AppContext before the picker opens; it fills both
 * the location text and locationcode.
 */
package com.brarania.doctor.ui.login.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.CommonManager;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.model.HospitalAndDepartment;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.ui.common.dialog.ListSelectPopUpWindow;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.patient.ui.login.controller.LocationDialogFragment.LocationInterface;

import java.util.ArrayList;
import java.util.List;

public class AddHospitalFragment extends AbsBaseFragment {
	private View addHospitalview;
	private TextView txtLocation;
	private TextView txtHospitalCategory;
	private EditText edtHospital, edtAddress, edtDepart;
	/**
	 * Set only by locationCallback, at the same time as the location text, so a non-empty location
	 * text means a code was received.
	 */
	private String locationcode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Back from the location picker reuses the form, which the picker's callback has filled.
		if (addHospitalview != null) return addHospitalview;
		addHospitalview = inflater.inflate(R.layout.fragment_add_hospital,
				container, false);
		ImageView imgBack = (ImageView) addHospitalview
				.findViewById(R.id.imgView_title_back);
		Button btnYes = (Button) addHospitalview.findViewById(R.id.btn_right);
		btnYes.setOnClickListener(listener);
		txtLocation = (TextView) addHospitalview
				.findViewById(R.id.txt_location);
		txtLocation.setHint("省&市");
		txtHospitalCategory = (TextView) addHospitalview
				.findViewById(R.id.txt_hospital_category);
		edtHospital = (EditText) addHospitalview
				.findViewById(R.id.edt_hospital);
		edtAddress = (EditText) addHospitalview.findViewById(R.id.edt_address);
		edtDepart = (EditText) addHospitalview
				.findViewById(R.id.edt_depart);
		imgBack.setOnClickListener(listener);
		txtLocation.setOnClickListener(listener);
		txtHospitalCategory.setOnClickListener(listener);

		return addHospitalview;
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Hides the keyboard first so that popups and navigation are not covered by it.
			KeyBoardUtil.hide(getActivity());
			switch (v.getId()) {
			case R.id.txt_location:
				// Must be registered before navigating, because the picker reports back through
				// this AppContext callback and not through a result.
				AppContext.getAppContext().setLocationSelectCallback(
						locationCallback);
				Bundle b = new Bundle();
				b.putBoolean("IS_FROM_DOCTOR", true);
				performGoAction("gotoLocation",
						b);
				break;
			case R.id.txt_hospital_category:
				// Each entry's text is what getGrade later compares, so the entries and getGrade's
				// mapping must use the same string resources.
				final List<String> list = new ArrayList<String>();
				list.add(getString(R.string.hospital_level3));
				list.add(getString(R.string.hospital_level2));
				list.add(getString(R.string.hospital_level1));
				list.add(getString(R.string.special_hospital));
				list.add(getString(R.string.health_center));
				list.add(getString(R.string.maternal_and_child_hospital));
				list.add(getString(R.string.Community_Health_Centre));
				list.add(getString(R.string.Private_clinic));
				list.add(getString(R.string.Military_Hospital));
				list.add(getString(R.string.enterprise_hospital));
				list.add(getString(R.string.other));
				final ListSelectPopUpWindow listSelectPopWindow = new ListSelectPopUpWindow(
						getActivity(), R.layout.dialog_hospital_categroy, list);
				View contain = listSelectPopWindow.getPoPView();
				listSelectPopWindow.registerDismissClick(R.id.layout_bg);
				ListView listView = (ListView) contain
						.findViewById(R.id.listView);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						listSelectPopWindow.dismiss();
						// Only the display text is stored; the numeric level is derived at submit
						// time.
						txtHospitalCategory.setText(list.get(position));

					}
				});
				break;
			case R.id.btn_right:
				// Each check stops at the first empty required field, shows its tip and returns
				// without sending; the address is the only optional field.
				if (txtLocation.getText() != null
						&& !txtLocation.getText().toString().equals(""))
					;
				else {
					showTip("请选择省&市");
					return;
				}
				if (edtHospital.getText() != null
						&& !edtHospital.getText().toString().equals(""))
					;
				else {
					showTip(getString(R.string.txtHospital));
					return;
				}

				if (txtHospitalCategory.getText() != null
						&& !txtHospitalCategory.getText().toString()
								.equals(""))
					;
				else {
					showTip(getString(R.string.txtHospitalCategory));
					return;
				}

				if (edtDepart.getText() != null
						&& !edtDepart.getText().toString().equals(""))
					;
				else {
					showTip(getString(R.string.txtDepartTip));
					return;
				}
				String address = edtAddress.getText() == null ? "" : edtAddress
						.getText().toString();
				// Text that is not in the category list would map to 0, but only list entries can
				// be set here.
				int levelType = getGrade(txtHospitalCategory.getText()
						.toString());
				CommonManager.getInstance().AddHospital(getActivity(),
						edtHospital.getText().toString(), locationcode,
						levelType, address, edtDepart.getText().toString(),
						addHandler);
				break;
			case R.id.imgView_title_back:
				// Asks for confirmation only if any field has content; an empty form goes straight
				// back.
				if (!(txtLocation.getText().length() == 0
						&& edtHospital.getText().length() == 0
						&& txtHospitalCategory.getText().length() == 0
						&& edtDepart.getText().length() == 0 && edtAddress.getText().length() == 0)) {
					CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(
							getActivity(), R.layout.dialog_common);
					View popView = tipPopWindow.getPoPView();
					tipPopWindow.registerDismissClick(R.id.layout_bg);
					// The left button only dismisses the dialog, while the right button confirms
					// giving up.
					tipPopWindow.registerDismissClick(R.id.btn_left);
					TextView title = (TextView) popView
							.findViewById(R.id.txt_title);
					TextView content = (TextView) popView
							.findViewById(R.id.txt_content);
					content.setVisibility(View.GONE);
					title.setText(getString(R.string.tip_give_up));
					tipPopWindow.registerClick(R.id.btn_right,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									performBack();
								}
							});
				} else {
					performBack();
				}
				break;
			}

		}
	};
	DataHandler<HospitalAndDepartment> addHandler = new DataHandler<HospitalAndDepartment>() {

		@Override
		public void onData(int code, String str, HospitalAndDepartment obj) {

			if (code == 1) {
				Toast.makeText(getActivity(), getString(R.string.update_success),
						Toast.LENGTH_SHORT).show();
				// Stores the created hospital and department on the shared AppContext before
				// leaving.
				AppContext.getAppContext().setHospitalAndDepartment(obj);
				// Backs out twice, leaving this form and the screen beneath it.
				performBack();
				performBack();
			} else {
				HttpResponseManager.getInstance().handleError(getActivity(),
						266, code);
			}

		}
	};
	LocationInterface locationCallback = new LocationInterface() {

		@Override
		public void setLocationInfo(String _location, String _locationCode) {
			txtLocation.setText(_location);
			locationcode = _locationCode;

		}
	};

	/**
	 * Compares against the same string resources used to fill the category list. For example,
	 * hospital_level2's text gives 3, other's text gives 27, and unmatched text gives 0.
	 */
	private int getGrade(String levelType) {
		return (levelType.equals(getString(R.string.hospital_level3)) ? 5
				: (levelType.equals(getString(R.string.hospital_level2)) ? 3
						: (levelType.equals(getString(R.string.hospital_level1)) ? 1
								: (levelType
										.equals(getString(R.string.special_hospital)) ? 20
										: (levelType
												.equals(getString(R.string.health_center)) ? 21
												: (levelType
														.equals(getString(R.string.maternal_and_child_hospital)) ? 22
														: (levelType
																.equals(getString(R.string.Community_Health_Centre)) ? 23
																: (levelType
																		.equals(getString(R.string.Private_clinic)) ? 24
																		: (levelType
																				.equals(getString(R.string.Military_Hospital)) ? 25
																				: (levelType
																						.equals(getString(R.string.enterprise_hospital)) ? 26
																						: (levelType
																								.equals(getString(R.string.other)) ? 27
																								: 0)))))))))));
	}

	/**
	 * Shows a tip popup with the given message; tapping the background or the acknowledge text
	 * dismisses it.
	 */
	private void showTip(String str) {
		CommonPopUpWindow addPopUpWindow = new CommonPopUpWindow(getActivity(),
				R.layout.dialog_has_invite);
		View conainter = addPopUpWindow.getPoPView();
		addPopUpWindow.registerDismissClick(R.id.layout_bg);
		addPopUpWindow.registerDismissClick(R.id.txt_i_known);
		TextView title = (TextView) conainter.findViewById(R.id.title);
		TextView contentTxt = (TextView) conainter.findViewById(R.id.content);
		title.setText(getString(R.string.tip));
		contentTxt.setText(str);
	}

}
