/*
 * First step of password recovery: takes a phone number and validates it, then asks LoginManager
 * whether the number is registered. After the user confirms in a dialog, it requests a
 * verification code and shows FinishResetPwdFragment. The cleaned number is kept in the public
 * static phone_number, which the later requests here and the next screen read. The calls run in
 * sequence: checkRegistered first, then getMobileCheckCode on OK, each answering through its own
 * DataHandler.
 */
package com.brarania.patient.ui.login.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.LoginManager;
import com.brarania.common.ui.common.ConfirmPhoneDialog;
import com.brarania.common.ui.common.OnAlertDialogListener;
import com.brarania.common.ui.common.PhoneTextWatcher;
import com.brarania.common.ui.common.dialog.TipPopWindow;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.common.util.RegexUtil;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * 找回密码
 */
public class ForgetPasswordFragment extends AbsBaseFragment {
  
	ImageView backImg;
	private TextView txt_next;
	private View view;
	/**
	 * Overwritten on every Next tap, even when validation then fails. The next screen reads this
	 * field rather than receiving the number as an argument.
	 */
	public static String phone_number;
    private EditText edt_phone_number; 
    ImageView icEditDelete;
    
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_forget_password, container, false);
		init(); 
		return view;
	}

	private void init() {
		icEditDelete = (ImageView) view.findViewById(R.id.icon_edit_delete);
		RelativeLayout relLayout_title = (RelativeLayout)view.findViewById(R.id.relLayout_title);
		relLayout_title.setBackgroundResource(R.color.bg_title_patient);
		int txtPatientColor = getResources().getColor(R.color.txt_patient);
		backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
		txt_next = (TextView) view.findViewById(R.id.txt_title_next); 
		edt_phone_number = (EditText) view.findViewById(R.id.edt_phone_number);
		
		// PhoneTextWatcher receives the delete icon along with the field, so it can update the
		// icon as the text changes.
		edt_phone_number.addTextChangedListener(
	             new PhoneTextWatcher(edt_phone_number, icEditDelete));
	     edt_phone_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The clear icon shows only while the field has focus and is not empty.
				if (hasFocus
						&& !edt_phone_number.getText().toString().equals("")) {
					icEditDelete.setVisibility(View.VISIBLE);
				} else {
					icEditDelete.setVisibility(View.GONE);
				}
			}
		});
		edt_phone_number.setTextColor(txtPatientColor); 
		 
		txt_next.setOnClickListener(listener);
		backImg.setOnClickListener(listener);
		icEditDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text also hides the icon, since the field is now empty.
				edt_phone_number.setText("");
				icEditDelete.setVisibility(View.GONE);
			}
		});
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			KeyBoardUtil.hide(getActivity());
			switch (v.getId()) {
			case R.id.imgView_title_back: 
				performBack();
				break;
			case R.id.txt_title_next: 
		        if(checkPhone()){
		        	checkRegistered(checkRegisterDataHandler);   
			    } 
				break; 
			}
		}
	};  
	 
    boolean checkPhone(){
    	boolean canDo = true;
		// Spaces are stripped before checking and storing, so "123 4567" becomes "1234567".
		final String phoneNum = edt_phone_number.getText().toString().replace(" ", "");
		phone_number = phoneNum;
		// The empty check comes first so an empty field shows its own tip instead of the
		// invalid-number one.
		if (StringUtils.isEmpty(phoneNum)) {
			new TipPopWindow(getActivity(), getString(R.string.phone_cannot_null));
			canDo = false;
		} else if (!RegexUtil.checkPhoneNum(phoneNum)) {
			new TipPopWindow(getActivity(), getString(R.string.is_not_phone_number));
			canDo = false;
		}
		return canDo;
		
	}
	  
	DataHandler checkCodeDataHandler = new DataHandler() {

		@Override
		public void onData(int taskId, String message, Object userData) {
			if (taskId == 1) {
				FinishResetPwdFragment finishResetPwdFragment = new FinishResetPwdFragment();
				// Added to the back stack so that back returns to this screen.
				// FinishResetPwdFragment pops it after a successful reset.
				getFragmentManager().beginTransaction()
					.replace(R.id.container, finishResetPwdFragment).addToBackStack(null).commit();
			} else {
                AppCommonService.getInstance().handleError(getActivity(), taskId);
			}
		}
		
	};
	
	DataHandler checkRegisterDataHandler = new DataHandler() {

		@Override
		public void onData(int taskId, String message, Object userData) {
			// Only task id 20 leads on to the confirm dialog. Every other id, 1 included, goes to
			// the error handler.
			if (taskId == 20) {
				ConfirmPhoneDialog.creatAlertDialog(getActivity(), phone_number,
						getString(R.string.sign_in_dlg_identify_code_tip));
				ConfirmPhoneDialog
						.setOnAlertDialoglistener(new OnAlertDialogListener() {

							@Override
							public void handleOkClick() {
								// OK requests the code for the stored number; dismissing the
								// dialog does nothing.
								sendCheckCode();
							}

							@Override
							public void handleDismissClick() {
							}

						});
			} else {
                AppCommonService.getInstance().handleError(getActivity(), taskId);
			}
		} 
	};
	
	void sendCheckCode() {
		getMobileCheckCode(phone_number, checkCodeDataHandler);
	}
	
	void getMobileCheckCode(String mobileId,DataHandler<JSONObject> dataHandler) {
		LoginManager.getInstance().getMobileCheckCode(getActivity(), mobileId, false, dataHandler);
	}
	
	void checkRegistered(DataHandler<JSONObject> dataHandler) {
		LoginManager.getInstance().checkRegistered(getActivity(), phone_number, dataHandler, 2);
	}
}
