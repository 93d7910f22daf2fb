/*
 * Builds a refund-request form for one doctor. The checked boxes under relativeLayoutCheckBox
 * become reason codes, and the typed text is length-checked and normalized. Both go, with the
 * doctor and patient ids, into a CashBack that is handed to the next step under "cashBack".
 * onCreate reads the ids from the arguments, which must be set. onCreateView must run before any
 * click, because it assigns the views the handlers read.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.model.CashBack;
import com.brarania.common.util.KeyBoardUtil;

import org.json.JSONArray;

public class TerminalServiceFragment extends AbsBaseFragment{
	private String patient_id;
	private String doctor_id;
	private String doctor_name;
	private EditText editText;
	private RelativeLayout relativeLayoutCheckBox;
	/**
	 * Created with the fragment, so it posts to that thread's looper; setDefault uses it to delay
	 * going back.
	 */
	private Handler handler = new Handler();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		patient_id = bundle.getString("patient_id");
		doctor_id = bundle.getString("doctor_id");
		doctor_name = bundle.getString("doctor_name");
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_terminalservice, null);
		ImageButton btnLeft = (ImageButton) view.findViewById(R.id.txtview_left);
		TextView textViewRight = (TextView) view.findViewById(R.id.txtview_right);
		TextView textViewTitle = (TextView) view.findViewById(R.id.txt_title);
		editText = (EditText) view.findViewById(R.id.edt_content);
		Button btnGoToPay = (Button) view.findViewById(R.id.btn_gotopay);
		relativeLayoutCheckBox = (RelativeLayout) view.findViewById(R.id.realtive_checkbox);
		btnGoToPay.setOnClickListener(btngotopayClick);
		textViewTitle.setText(doctor_name);
		textViewRight.setVisibility(View.INVISIBLE);
		btnLeft.setOnClickListener(onBackLisener);
		return view;
	}

	private OnClickListener onBackLisener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			KeyBoardUtil.hideSoftKeyBoard(getActivity(), v);
			performBack();
		}
	};

	private OnClickListener btngotopayClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			CashBack cashBack = new CashBack();
			cashBack.complaintReason = getTosuReason();
			cashBack.complaintContent = readCommentText();
			// Only an over-long text yields null, which keeps the user on this form; an empty text
			// is still sent as an empty string.
			if (cashBack.complaintContent == null) {
				return;
			}
			cashBack.doctorid = doctor_id;
			cashBack.patientid = patient_id;
			bundle.putSerializable("cashBack", cashBack);
			performGoAction("gotoCashBackStepFragment", bundle);
		}
	};

	/**
	 * The length is checked before trimming, so surrounding whitespace counts toward the 200
	 * limit. Over the limit it shows how many characters to delete (250 gives 50) and returns null;
	 * the caller then stays on the form.
	 */
	private String readCommentText() {
		String content = editText.getText().toString();
		int textLength = content.toString().length();
		if (textLength > 200) {
			Toast.makeText(getActivity(), "太长啦~ 请删掉" + (textLength - 200) + "个字再发送", Toast.LENGTH_LONG).show();
			return null;
		}
		content = content.trim();
		// Trimming first keeps the ends bare; then every run of whitespace, including line breaks,
		// becomes two spaces, so "a \n\n b" turns into "a  b".
		content = content.replaceAll("\\s{1,}", "  ");
		return content;
	}

	/**
	 * Resets the form: it shows a toast, leaves only the first child checked, clears the text, and
	 * steps back 100 ms later through handler.
	 */
	private void setDefault() {
		Toast.makeText(getActivity(), R.string.frequencysuccess, Toast.LENGTH_SHORT).show();
		int length = relativeLayoutCheckBox.getChildCount();
		for (int i = 0; i < length; i++) {
			CheckBox checkBox = (CheckBox) relativeLayoutCheckBox.getChildAt(i);
			if (i == 0) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
		}
		editText.setText("");
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				performBack();
			}
		}, 100);
	}

	/**
	 * Each checked child at index i adds the string "10" + (i + 1), so the first box gives "101",
	 * the third "103" and a tenth would give "1010". Every child of the layout is cast to
	 * CheckBox, and with none checked the array is empty.
	 */
	private JSONArray getTosuReason() {
		JSONArray data = new JSONArray();
		int length = relativeLayoutCheckBox.getChildCount();
		for (int i = 0; i < length; i++) {
			CheckBox checkBox = (CheckBox) relativeLayoutCheckBox.getChildAt(i);
			if (checkBox.isChecked()) {
				data.put("10" + (i + 1));
			}
		}
		return data;
	}
}
