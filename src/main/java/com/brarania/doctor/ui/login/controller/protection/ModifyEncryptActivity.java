/*
 * Lets a doctor set, or replace, two security questions and their answers. onCreate reads the
 * current doctor and whether they already have questions. For a doctor with questions, init loads
 * their current two into the labels and ids; for every doctor it fetches the question pool and
 * splits it into one list per picker. Tapping a question row opens a popup from that row's list
 * and stores the pick in question1 or question2. Save validates through doUpdate or doSave, then
 * upload sends ids and answers through LoginManager and, on success, marks the doctor and the
 * stored login info as having questions before showing a tip whose button closes the screen.
 */
package com.brarania.doctor.ui.login.controller.protection;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.business.LoginManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Question;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.AsyncRequest;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.KeyBoardUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此页面为密保修改页面
 */
public class ModifyEncryptActivity extends FragmentActivity {


    private TextView encryptProblemText1;
    private TextView encryptProblemText2;
    private EditText encryptAnswer1;
    private EditText encryptAnswer2;
    /**
     * One popup is shared by both pickers; tapping either row while it is showing only dismisses
     * it.
     */
    private PopupWindow mPopWindow;
    /**
     * Questions picked in the popup; each stays null until its row is used.
     */
    private Question question1, question2;
    /**
     * Ids of the doctor's current questions, filled by getQuestionS; they stay at the int default
     * 0 when nothing was loaded, which doUpdate treats as no question.
     */
    private int q1Id, q2Id;
    /**
     * The first half of the question pool, filled by asyncRequest; questionList2 holds the rest.
     */
    private ArrayList<Question> questionList1 = new ArrayList<>();
    private ArrayList<Question> questionList2 = new ArrayList<>();

    private ImageView ic_q1, ic_q2;
    private Doctor doctor;
    /**
     * Read once in onCreate and never reassigned here, even after a successful upload; it chooses
     * the update path over the save path.
     */
    private boolean isHaveQuestion = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_encrypt);
        doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        isHaveQuestion = doctor.isHasQuestion();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化
     */
    private void init() {
        // Current questions are fetched only for a doctor who already has them; the labels start
        // empty otherwise.
        if (isHaveQuestion) {
            getQuestionS();
        }
        View imgBack = findViewById(R.id.imgView_title_back);
        RelativeLayout encryptProblem1 = (RelativeLayout) findViewById(R.id.encrypt_problem1);
        RelativeLayout encryptProblem2 = (RelativeLayout) findViewById(R.id.encrypt_problem2);
        encryptProblemText1 = (TextView) findViewById(R.id.encrypt_problem_text1);
        encryptProblemText2 = (TextView) findViewById(R.id.encrypt_problem_text2);
        encryptAnswer1 = (EditText) findViewById(R.id.encrypt_answer1);
        encryptAnswer2 = (EditText) findViewById(R.id.encrypt_answer2);
        ic_q1 = (ImageView) findViewById(R.id.ic_q1);
        ic_q2 = (ImageView) findViewById(R.id.ic_q2);

        Button encrySave = (Button) findViewById(R.id.encrypt_save);
        TextView txt_tip = (TextView) findViewById(R.id.txt_tip);


        // The tip tells a returning doctor to pick again, and a first-time doctor to give real
        // answers for later password recovery.
        txt_tip.setText(isHaveQuestion ? "请重新选择问题，并填写答案" : "为避免遗忘,请您填写真实信息，这将帮助您以后通过回答问题快速找回密码。");

        // Each view gets its own listener instance; all of them dispatch on the view id.
        imgBack.setOnClickListener(new MyViewOnclicklistener());
        encryptProblem1.setOnClickListener(new MyViewOnclicklistener());
        encryptProblem2.setOnClickListener(new MyViewOnclicklistener());
        encrySave.setOnClickListener(new MyViewOnclicklistener());

        // The full pool is requested for every doctor, whether setting or updating.
        LoginManager.getInstance().getSecurityQuestion(asyncRequest);

    }

    private void getQuestionS() {
        LoginManager.getInstance().getUserSecurityQuestionList(new AsyncRequest() {
            @Override
            public void RequestComplete(Object sender, Object result) {

                try {
                    String message = ((JSONObject) result).optString("Message");

                    // A response counts as success when Status is 200 or Message is empty;
                    // otherwise the server's Message is shown as a toast.
                    if (((JSONObject) result).optInt("Status") == 200 || message.isEmpty()) {

                        JSONArray array = ((JSONObject) result).optJSONArray("ListInfo");

                        // The first two entries are taken as the doctor's current questions: their
                        // SQIDs go into q1Id and q2Id and their text into the labels. Later
                        // entries are ignored.
                        if (array.length() > 0) {
                            JSONObject q1 = (JSONObject) array.get(0);
                            JSONObject q2 = (JSONObject) array.get(1);

                            q1Id = q1.optInt("SQID");
                            q2Id = q2.optInt("SQID");

                            encryptProblemText1.setText(q1.optString("Question"));
                            encryptProblemText2.setText(q2.optString("Question"));
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void RequestError(Object sender, int errorCode, String message) {

            }
        }, "" + doctor.getUserInfo().getMobile());
    }


    private AsyncRequest asyncRequest = new AsyncRequest() {
        @Override
        public void RequestComplete(Object sender, Object result) {

            try {
                JSONArray array = ((JSONObject) result).optJSONArray("ListInfo");

                // Integer division splits the pool: with 7 entries number is 3, so list 1 gets
                // indices 0 to 2 and list 2 gets 3 to 6; an odd count puts the extra question in
                // list 2.
                int number = (int) Math.floor(array.length() / 2);

                for (int i = 0; i < number; i++) {
                    JSONObject q1 = (JSONObject) array.get(i);
                    Question q1_question = new Question();
                    q1_question.setSQID(q1.optInt("SQID"));
                    q1_question.setQuestion(q1.optString("Question"));
                    questionList1.add(q1_question);
                }

                for (int i = number; i < array.length(); i++) {
                    JSONObject q2 = (JSONObject) array.get(i);
                    Question q2_question = new Question();
                    q2_question.setSQID(q2.optInt("SQID"));
                    q2_question.setQuestion(q2.optString("Question"));
                    questionList2.add(q2_question);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void RequestError(Object sender, int errorCode, String message) {

        }
    };

    /**
     * 设置密保的点击
     */
    class MyViewOnclicklistener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The keyboard is hidden on every tap, before the action is chosen.
            KeyBoardUtil.hide(ModifyEncryptActivity.this);
            int rid = v.getId();
            switch (rid) {
                case R.id.imgView_title_back:
                    finish();
                    break;
                case R.id.encrypt_problem1:

                    if (!CheckNetUtil.checkNetWork(ModifyEncryptActivity.this)) {
                        Toast.makeText(ModifyEncryptActivity.this, R.string.network_unreached, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A tap while the popup is open only closes it, so the rows act as toggles.
                    if (mPopWindow != null && mPopWindow.isShowing()) {
                        mPopWindow.dismiss();
                        return;
                    }


                    // The row icon switches to its selected image before the popup opens and back
                    // only when a question is picked, so closing without a choice leaves the
                    // selected image.
                    ic_q1.setImageResource(R.drawable.gls_select_time_right_selected);

                    // The picker calls back with the chosen Question as the result object.
                    showQuestionAndgetQuestion(v, encryptProblemText1, questionList1, new AsyncRequest() {
                        @Override
                        public void RequestComplete(Object sender, Object result) {
                            question1 = ((Question) result);
                            ic_q1.setImageResource(R.drawable.gls_select_time_right);
                        }

                        @Override
                        public void RequestError(Object sender, int errorCode, String message) {

                        }
                    });
                    break;
                case R.id.encrypt_problem2:

                    if (!CheckNetUtil.checkNetWork(ModifyEncryptActivity.this)) {
                        Toast.makeText(ModifyEncryptActivity.this, R.string.network_unreached, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (mPopWindow != null && mPopWindow.isShowing()) {
                        mPopWindow.dismiss();
                        return;
                    }

                    ic_q2.setImageResource(R.drawable.gls_select_time_right_selected);

                    showQuestionAndgetQuestion(v, encryptProblemText2, questionList2, new AsyncRequest() {
                        @Override
                        public void RequestComplete(Object sender, Object result) {
                            question2 = ((Question) result);
                            ic_q2.setImageResource(R.drawable.gls_select_time_right);
                        }

                        @Override
                        public void RequestError(Object sender, int errorCode, String message) {

                        }
                    });
                    break;
                case R.id.encrypt_save:

                    if (!CheckNetUtil.checkNetWork(ModifyEncryptActivity.this)) {
                        Toast.makeText(ModifyEncryptActivity.this, R.string.network_unreached, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Users with existing questions go through doUpdate, which requires new picks
                    // only for questions whose ids were not loaded.
                    if (isHaveQuestion) {
                        doUpdate();
                    } else {
                        doSave();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 显示问题列表
     *
     * @param topView   依附的控件
     * @param txtQuestion 显示所选问题的控件
     * @param questions 问题的列表
     * @param request 问题的回调
     */
    @SuppressLint("InflateParams")
    private void showQuestionAndgetQuestion(View topView, final TextView txtQuestion, final List<Question> questions, final AsyncRequest request) {
        // Nothing opens while the list is empty, as before asyncRequest has answered or after it
        // failed.
        if (questions.size() == 0) return;
        View view = getLayoutInflater().inflate(R.layout.list_popwindow, null, false);
        // A touch on the popup's root closes it; returning false lets the touch carry on to the
        // list as well.
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mPopWindow.dismiss();
                return false;
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.dataListView);

        // strs keeps the order of questions, so a clicked position maps straight back to its
        // Question.
        final String[] strs = new String[questions.size()];
        for (int i = 0; i < questions.size(); i++) {
            strs[i] = questions.get(i).getQuestion();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.list_simple, strs);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPopWindow.dismiss();
                txtQuestion.setText(strs[position]);
                // The callback runs at once, on the click, with an empty string as sender.
                request.RequestComplete("", questions.get(position));
            }
        });

        // The popup is focusable, full width and as tall as its content, anchored below the tapped
        // row.
        mPopWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.showAsDropDown(topView);
    }


    /**
     * 保存密保的方法
     */
    private void doUpdate() {

        // Updating needs both answers to be non-blank after trimming. Unpicked questions fall
        // back to the loaded ids, and must be picked when no id was loaded.
        if (question1 == null && q1Id == 0) {
            Toast.makeText(this, "请选择问题1", Toast.LENGTH_SHORT).show();
        } else if (question2 == null && q2Id == 0) {
            Toast.makeText(this, "请选择问题2", Toast.LENGTH_SHORT).show();
        } else if (!TextUtils.isEmpty(encryptAnswer1.getText().toString().trim()) && !TextUtils.isEmpty(encryptAnswer2.getText().toString().trim())) {
            upload();
        } else {
            Toast.makeText(getApplicationContext(), R.string.answer_please, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 保存密保的方法,做条件判断
     */
    private void doSave() {
        // With no loaded ids to fall back on, both questions must be picked in this session before
        // the answers are checked.
        if (question1 == null) {
            Toast.makeText(this, "请选择问题1", Toast.LENGTH_SHORT).show();
        } else if (question2 == null) {
            Toast.makeText(this, "请选择问题2", Toast.LENGTH_SHORT).show();
        } else {
            if (!TextUtils.isEmpty(encryptAnswer1.getText().toString().trim()) && !TextUtils.isEmpty(encryptAnswer2.getText().toString().trim())) {
                upload();
            } else {
                Toast.makeText(getApplicationContext(), R.string.answer_please, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 上传
     */
    private void upload() {

        AsyncRequest listener = new AsyncRequest() {
            @Override
            public void RequestComplete(Object sender, final Object result) {

                String message = ((JSONObject) result).optString("Message");

                // Only Status 200 counts as success here; otherwise a non-empty Message is toasted
                // and an empty one shows nothing.
                if (((JSONObject) result).optInt("Status") == 200) {
                    // The doctor and the saved login now both have questions set.
                    doctor.setHasQuestion(true);
                    try {
                        // The saved login JSON under "user_info" gets has_security_question set to
                        // 1, keeping it in step with the doctor object; a JSONException is printed
                        // and the tip still appears.
                        SharedPreferences doctorLoginConfig = getSharedPreferences("doctor_login_config", 0x0000);
                        doctorLoginConfig.edit().putString("user_info", new JSONObject(doctorLoginConfig.getString("user_info", null))
                                .put("has_security_question", 1).toString()).apply();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The tip's right button finishes the activity; nothing else closes it on
                    // success.
                    CommonPopUpWindow tipPop = new CommonPopUpWindow(ModifyEncryptActivity.this, R.layout.dialog_common_tip);
                    TextView txtCon = (TextView) tipPop.getPoPView().findViewById(R.id.txt_content);
                    txtCon.setText("您的密保问题已经完成修改，非常感谢！");

                    tipPop.registerClick(R.id.btn_right, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                } else if (!message.isEmpty()) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void RequestError(Object sender, int errorCode, String message) {
                // An error shows a toast only when the network is now unreachable; other errors
                // pass silently.
                boolean is = CheckNetUtil.checkNetWork(ModifyEncryptActivity.this);
                if (!is) {
                    Toast.makeText(ModifyEncryptActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }
        };

        if (isHaveQuestion) {

            // Each id comes from a fresh pick when there is one, else from the loaded id: if q1Id
            // is 3 and only question 2 was re-picked with SQID 5, "3" and "5" are sent. Answers
            // are sent untrimmed, though validation trimmed them.
            String q1, q2;

            if (question1 == null)
                q1 = "" + q1Id;
            else
                q1 = "" + question1.getSQID();

            if (question2 == null)
                q2 = "" + q2Id;
            else
                q2 = "" + question2.getSQID();


            LoginManager.getInstance().modifyEncrypt(listener, q1, q2,
                    encryptAnswer1.getText().toString(), encryptAnswer2.getText().toString());
        } else {
            // This path reads both picks directly, which doSave has already required to be
            // non-null.
            LoginManager.getInstance().modifyEncrypt(listener, String.valueOf(question1.getSQID()), String.valueOf(question2.getSQID()),
                    encryptAnswer1.getText().toString(), encryptAnswer2.getText().toString());
        }
    }
}
