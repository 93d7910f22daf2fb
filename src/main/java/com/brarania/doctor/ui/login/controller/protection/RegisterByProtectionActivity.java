/*
 * Registers the doctor filled in by RegisterUserInfoFragment using two security questions and a
 * password instead of a verification code. onCreate shows the phone from AppContext in the title
 * and fetches the question bank once, splitting it into two lists. Each picker opens a popup over
 * its own list and stores the chosen Question in question1 or question2. register checks both
 * picks, both answers and the password in that order, showing a toast for the first failure, then
 * submits. On success it starts the chat service and continues as a logged-in doctor.
 */
package com.brarania.doctor.ui.login.controller.protection;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.LoginManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Question;
import com.brarania.common.util.AsyncRequest;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.common.util.MD5Utils;
import com.brarania.common.util.RegexUtil;
import com.brarania.doctor.ui.login.controller.RegisterUserInfoFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ClassName: RegisterByProtectionActivity <br>
 * Function: 收不到验证码时用密保问题注册：选两个问题、填答案和密码，提交RegisterUserInfoFragment中填好的医生. <br>
 */
public class RegisterByProtectionActivity extends FragmentActivity {

	private TextView problemText1;
	private TextView problemText2;
	private EditText answer1;
	private EditText answer2;
	private EditText passwordEdt;
	private PopupWindow mPopWindow;
	/**
	 * Null until the user picks from the matching popup; register will not submit while either is
	 * null.
	 */
	private Question question1, question2;
	/**
	 * Filled only by the question request; both stay empty if the reply is null or has no ListInfo
	 * array, and then the pickers open nothing.
	 */
	private ArrayList<Question> questionList1 = new ArrayList<>();
	private ArrayList<Question> questionList2 = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_set_protection_activity);
		((TextView) findViewById(R.id.txt_title)).setText("密保问题注册 " + AppContext.getInstance().getPhone());
		problemText1 = (TextView) findViewById(R.id.encrypt_problem_text1);
		problemText2 = (TextView) findViewById(R.id.encrypt_problem_text2);
		answer1 = (EditText) findViewById(R.id.encrypt_answer1);
		answer2 = (EditText) findViewById(R.id.encrypt_answer2);
		passwordEdt = (EditText) findViewById(R.id.edt_password);
		findViewById(R.id.imgView_title_back).setOnClickListener(listener);
		findViewById(R.id.layout_spiner).setOnClickListener(listener);
		findViewById(R.id.layout_spiner_q2).setOnClickListener(listener);
		findViewById(R.id.encrypt_save).setOnClickListener(listener);
		// 问题库前一半给问题1，其余给问题2（同ModifyEncryptActivity）
		LoginManager.getInstance().getSecurityQuestion(new AsyncRequest() {
			@Override
			public void RequestComplete(Object sender, Object result) {
				// A null result or a missing ListInfo leaves array null, so the loop adds nothing.
				JSONArray array = result == null ? null : ((JSONObject) result).optJSONArray("ListInfo");
				// Indexes below half the length go to list 1: with 7 questions, 7 / 2 is 3, so
				// indexes 0 to 2 go to list 1 and 3 to 6 to list 2.
				for (int i = 0; array != null && i < array.length(); i++) {
					Question question = new Question();
					question.setSQID(array.optJSONObject(i).optInt("SQID"));
					question.setQuestion(array.optJSONObject(i).optString("Question"));
					(i < array.length() / 2 ? questionList1 : questionList2).add(question);
				}
			}

			@Override
			public void RequestError(Object sender, int errorCode, String message) {
			}
		});
	}

	/**
	 * One listener serves back, both pickers and save; it hides the soft keyboard before any of
	 * them acts.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			KeyBoardUtil.hide(RegisterByProtectionActivity.this);
			switch (v.getId()) {
			case R.id.imgView_title_back:
				finish();
				break;
			case R.id.layout_spiner:
				showQuestions(v, problemText1, questionList1, 1);
				break;
			case R.id.layout_spiner_q2:
				showQuestions(v, problemText2, questionList2, 2);
				break;
			case R.id.encrypt_save:
				register();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 弹出问题列表，选中的问题记为第which个
	 */
	@SuppressLint("InflateParams")
	private void showQuestions(View topView, final TextView txtQuestion, final List<Question> questions, final int which) {
		// With no questions loaded, the tap opens nothing.
		if (questions.size() == 0) return;
		View view = getLayoutInflater().inflate(R.layout.list_popwindow, null, false);
		ListView listView = (ListView) view.findViewById(R.id.dataListView);
		// strs has the same order as questions, so a clicked position maps straight back to its
		// Question.
		final String[] strs = new String[questions.size()];
		for (int i = 0; i < questions.size(); i++) {
			strs[i] = questions.get(i).getQuestion();
		}
		listView.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.list_simple, strs));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// mPopWindow is assigned below before the popup is shown, so it is already set
				// when a row can be clicked.
				mPopWindow.dismiss();
				txtQuestion.setText(strs[position]);
				if (which == 1) {
					question1 = questions.get(position);
				} else {
					question2 = questions.get(position);
				}
			}
		});
		// A new popup is built on each open and kept in mPopWindow so the item click can dismiss
		// it.
		mPopWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopWindow.showAsDropDown(topView);
	}

	/**
	 * 检查问题、答案和密码后注册（不带验证码）
	 */
	private void register() {
		// The password is not trimmed. checkPassword accepts only 6 to 20 visible ASCII
		// characters, so any space makes it fail.
		final String password = passwordEdt.getText().toString();
		if (question1 == null) {
			Toast.makeText(this, "请选择问题1", Toast.LENGTH_SHORT).show();
		} else if (question2 == null) {
			Toast.makeText(this, "请选择问题2", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(answer1.getText().toString().trim()) || TextUtils.isEmpty(answer2.getText().toString().trim())) {
			Toast.makeText(this, R.string.answer_please, Toast.LENGTH_SHORT).show();
		} else if (!RegexUtil.checkPassword(password)) {
			Toast.makeText(this, R.string.password_not_fit_law, Toast.LENGTH_SHORT).show();
		} else {
			// Submits with an empty code string. The doctor data comes from the static
			// RegisterUserInfoFragment.doctor, which must already be filled when this screen is
			// used.
			LoginManager.getInstance().registerDoctor(this, password, true, "", question1.getSQID(), question2.getSQID(),
					answer1.getText().toString(), answer2.getText().toString(), RegisterUserInfoFragment.doctor, new DataHandler() {
						@Override
						public void onData(int code, String reason, Object obj) {
							// On code 1 the current user from AppContext is cast to Doctor. Its
							// id, turned into an Integer, and the MD5 digest of the typed password
							// set up the chat service.
							if (code == 1) {
								Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
								AppCommonService.getInstance().setupChatService(Integer.valueOf(doctor.getDoctorId()), MD5Utils.getStringDigest(password));
								AppCommonService.getInstance().doctorLoginSuccess(RegisterByProtectionActivity.this);
							} else {
								// Any other code gives one generic error toast; reason is not
								// shown.
								Toast.makeText(RegisterByProtectionActivity.this, R.string.register_error, Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
	}
}
