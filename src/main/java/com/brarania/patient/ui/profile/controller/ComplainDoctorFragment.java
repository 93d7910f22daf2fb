/*
 * Lets a patient file a complaint about a doctor and reacts to the server's verdict. onCreate
 * reads the patient id, doctor id, doctor name and product level from the arguments, and
 * onCreateView binds the checkbox container and text field that the click handlers later read. The
 * complain button gathers the checked reasons and the cleaned text, sends them through
 * PatientManager, and branches on the returned code. Code 1 shows an apology popup for paid levels
 * or resets the form and leaves for level 0; code 900 shows a popup built from the plan's promised
 * hours; 404 shows a network toast.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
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
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.PatientManager;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.KeyBoardUtil;

import org.json.JSONArray;

public class ComplainDoctorFragment extends AbsBaseFragment {
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; used only to delay the back
	 * navigation after a successful complaint.
	 */
	private Handler handler = new Handler();
	private String patient_id, doctor_id;
	private String doctor_name;
	private RelativeLayout relativeLayoutCheckbox;
	private EditText editText;
	private Button btn_tousu;
	/**
	 * Read with getInt, so a missing key gives 0, which takes the reset-and-leave path on success;
	 * levels 1 and 2 also name a plan in the code 900 popup.
	 */
	private int product_level;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created with an arguments Bundle, since getArguments() is
		// dereferenced without a null check.
		patient_id = getArguments().getString("patient_id");
		doctor_id = getArguments().getString("doctor_id");
		doctor_name = getArguments().getString("doctor_name");
		product_level = getArguments().getInt("product_level");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_complain_doctor, null);
		
		ImageButton btnLeft = (ImageButton) view.findViewById(R.id.txtview_left);
		TextView textViewRight = (TextView) view.findViewById(R.id.txtview_right);
		TextView textViewTitle = (TextView)view.findViewById(R.id.txt_title);
		
		TextView txtviewComplain = (TextView) view.findViewById(R.id.txtview_complain);
		relativeLayoutCheckbox = (RelativeLayout) view.findViewById(R.id.relative_checkbox);
		editText = (EditText) view.findViewById(R.id.edt_content);
		
		btn_tousu = (Button) view.findViewById(R.id.btn_tousu);
		btn_tousu.setOnClickListener(btnTouSuClick);
		
		textViewTitle.setText(R.string.complain);
		textViewRight.setVisibility(View.INVISIBLE);
		
		btnLeft.setOnClickListener(onBackLisener);
		// String concatenation turns a missing doctor name into the literal text "null".
		txtviewComplain.setText("选择投诉" + doctor_name + "医生的理由(可多选)：");
		
		return view;
	}
	
	private OnClickListener onBackLisener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			KeyBoardUtil.hideSoftKeyBoard(getActivity(), v);
			performBack();
		}
	};
	
	private OnClickListener btnTouSuClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reasons are gathered before the text. Text over 200 characters shows a toast and
			// nothing is sent.
			JSONArray arraylist = getTosuReason();
			// Returns null when the text is over the limit, which ends the click here so no
			// request is sent.
			String description = readCommentText();
			if(description == null){
				return;
			}
			PatientManager.getInstance().setPatientComplain(getActivity(), patient_id, doctor_id, arraylist, description, new DataHandler() {
				@Override
				public void onData(int code, String reason, Object data) {
					if(code == 1){
						if(product_level > 0){//高级服务
							showDialog();
						} else {
							setDefault();
						}
					} else if(code == 900){
						showWithinPromisedHoursDialog();
					} else if(code == 404){
						Toast.makeText(getActivity(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
    };
    
    /**
     * Restores the form's default state: the first child is checked and every other child is
     * unchecked, so after a reset at least the first reason is selected. Each child is cast to
     * CheckBox, so the container must hold only CheckBoxes.
     */
    private void setDefault(){
		Toast.makeText(getActivity(), "投诉成功", Toast.LENGTH_SHORT).show();
		
		int count = relativeLayoutCheckbox.getChildCount();
		for(int i=0; i<count; i++){
			CheckBox checkBox = (CheckBox) relativeLayoutCheckbox.getChildAt(i);
			if(i == 0){
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
		}
		editText.setText("");
		
		// The 100 ms delay posts performBack to the handler rather than calling it inside the
		// network callback.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				performBack();
			}
		}, 100);
    }
    
    /**
     * Each checked box becomes a code built from its position, "00" plus its 1-based index: child
     * 0 gives "001", child 2 gives "003", and child 9 gives "0010". An empty array is returned,
     * and still sent, when nothing is checked.
     */
    private JSONArray getTosuReason(){
    	JSONArray jsonArray = new JSONArray();
    	int count = relativeLayoutCheckbox.getChildCount();
		for(int i=0; i<count; i++){
			CheckBox checkBox = (CheckBox) relativeLayoutCheckbox.getChildAt(i);
			if(checkBox.isChecked()){
				jsonArray.put("00" + (i+1));
			}
		}
		return jsonArray;
    }
    
    /**
     * The limit counts String.length(), which is UTF-16 units. 230 units gives "delete 30" and
     * returns null. Shorter text is trimmed, and each whitespace run, including newlines, becomes
     * two spaces.
     */
    private String readCommentText() {
		String voteContent = editText.getText().toString();
		int length = voteContent.toString().length();
		if (length > 200) {
			Toast.makeText(getActivity(), "太长啦~ 请删掉" + (length - 200) + "个字再发送", Toast.LENGTH_LONG).show();
			return null;
		} else {
			// trim runs first so leading and trailing whitespace is dropped rather than turned
			// into spaces; for example " hi\n\nthere " becomes "hi  there".
			voteContent = voteContent.trim().replaceAll("\\s{1,}", "  ");
		}
		return voteContent;
    }
    
    /**
     * Shown for paid levels on success; unlike setDefault it leaves the form filled in and keeps
     * the fragment open, and the right button only dismisses the popup.
     */
    private void showDialog() {
    	final CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(getActivity(),
				R.layout.dialog_common_tip_patient);
		View popView = tipPopWindow.getPoPView();
		TextView textViewTitle = (TextView) popView.findViewById(R.id.txt_title);
		textViewTitle.setText("发送成功");
		textViewTitle.setVisibility(View.VISIBLE);
		TextView textView = (TextView) popView.findViewById(R.id.txt_content);
		textView.setText("询医正在联系" + doctor_name + "医生。我们为您造成的困扰向您致歉！");
		textView.setTextColor(getResources().getColor(R.color.txt_patient));
		textView.setGravity(Gravity.LEFT);
		tipPopWindow.registerClick(R.id.btn_right, new OnClickListener() {
			@Override
			public void onClick(View v) {
				tipPopWindow.dismiss();
			}
		});
    }
    
    private void showWithinPromisedHoursDialog() {
    	final CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(getActivity(), R.layout.dialog_common_tip_patient);
		View popView = tipPopWindow.getPoPView();
		TextView textViewTitle = (TextView) popView.findViewById(R.id.txt_title);
		textViewTitle.setText("发送成功");
		textViewTitle.setVisibility(View.VISIBLE);
		TextView textView = (TextView) popView.findViewById(R.id.txt_content);
		// Any level other than 1 or 2 leaves both strings empty, so the message is built with
		// nothing in those two places.
		String planName = "", promisedHours="";
		if(product_level == 1){
			planName = "深度咨询";
			promisedHours = "24";
		} else if(product_level == 2){
			planName = "家庭医生";
			promisedHours = "12";
		}
		textView.setText("不过抱歉，系统检测到还未超过您的" + planName + "方案里承诺的" + promisedHours + "小时，请耐心等待。");
		textView.setTextColor(getResources().getColor(R.color.txt_patient));
		textView.setGravity(Gravity.LEFT);
		tipPopWindow.registerClick(R.id.btn_right, new OnClickListener() {
			@Override
			public void onClick(View v) {
				tipPopWindow.dismiss();
			}
		});
    }
}
