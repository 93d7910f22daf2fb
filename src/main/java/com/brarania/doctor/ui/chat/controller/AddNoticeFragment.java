/*
 * Composes a doctor's notice: the text is emoji-filtered, and a live counter shows how many of 200
 * characters remain. The receiver picker is opened with the action "gotoPatientAndTagSelectList".
 * Its SELECT_PATIENT result replaces selectPatients and is turned into NoticeReceiver entries in
 * receivers. sendNotice checks the network and the content, then sends either to those receivers
 * or to all patients. Sending to all happens only when the locally stored patient list exists;
 * otherwise a tip popup is built. noticeDataHandler takes the server reply, may list the returned
 * patients, records the sent text, and then navigates.
 */
package com.brarania.doctor.ui.chat.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.EmojiFilter;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.ReturnResult;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.NoticeManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.NoticeReceiver;
import com.brarania.common.model.Patient;
import com.brarania.common.model.Tag;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.ui.common.dialog.ListSelectPopUpWindow;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.KeyBoardUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加公告
 */
public class AddNoticeFragment extends AbsBaseFragment {
    private TextView txtCountTip;
    private TextView numberTip;
    private View view;
    private ImageView backImg;
    private EditText inputEdt;
    private TextView annouceNoticeTxt;
    /**
     * Always assigned in onCreate, falling back to false when there are no arguments or the key is
     * absent, so the later unboxing sees a value.
     */
    private Boolean isFromChatsession;
    /**
     * Rebuilt from selectPatients after each picker result; an empty list means the notice goes to
     * all patients.
     */
    private List<NoticeReceiver> receivers=new ArrayList<NoticeReceiver>();
    private ArrayList<Tag> selectTags=new ArrayList<Tag>();
    private ArrayList<Patient> selectPatients=new ArrayList<Patient>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle=getArguments();
        isFromChatsession = bundle != null ? bundle.getBoolean("IS_FROM_CHATSESSION", false) : false;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_add_notice,container,false );
        init();
        return  view;
    }

    void init(){
        numberTip= (TextView) view.findViewById(R.id.txt_number_tip);
        RelativeLayout layoutSendTip= (RelativeLayout) view.findViewById(R.id.layout_sendTip);
        layoutSendTip.setOnClickListener(listener);

        txtCountTip= (TextView) view.findViewById(R.id.txt_tip);

        backImg= (ImageView) view.findViewById(R.id.imgView_title_back);
        annouceNoticeTxt= (TextView) view.findViewById(R.id.txt_title_send);
        inputEdt= (EditText) view.findViewById(R.id.edt_add_notice);
        inputEdt.setFilters(new InputFilter[]{new EmojiFilter()});

        backImg.setOnClickListener(listener);
        annouceNoticeTxt.setOnClickListener(listener);

        //输入框的输入监听，控制显示剩余多少字符
        inputEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String temp = s.toString();
                // The remaining count is 200 minus the current length. For 150 characters it shows
                // tip1 + 50 + tip2; at 200 or more it shows num_tip instead.
                int lenght=200- temp.length();
                if (lenght>0){
                    numberTip.setText(getString(R.string.text_count_tip1)+lenght+getString(R.string.text_count_tip2));
                }else {
                    numberTip.setText(getString(R.string.num_tip));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    View.OnClickListener listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyBoardUtil.hide(getActivity());
            switch (v.getId()){
                case R.id.layout_sendTip:
                    Bundle bundle=new Bundle();
                    // The current selections go under SELECT_PATIENT and SELECT_TAG, the same key
                    // the result is read back from.
                    bundle.putSerializable("SELECT_PATIENT",selectPatients);
                    bundle.putSerializable("SELECT_TAG",selectTags);
                    performGoAction("gotoPatientAndTagSelectList", bundle, new ReturnResult() {
                        @Override
                        public void onResult(int resultCode, Bundle resultData) {
                            // Both lists are cleared first, so each picker result replaces the
                            // earlier selection instead of adding to it.
                            selectPatients.clear();
                            receivers.clear();

                            ArrayList<Patient> result= (ArrayList<Patient>) resultData.getSerializable("SELECT_PATIENT");
                            // A missing result becomes an empty list, which falls back to sending
                            // to all patients.
                            selectPatients.addAll(result==null? new ArrayList<Patient>():result);
                            //赋值
                            int count=0;
                            if (selectPatients.size()>0){
                                for (Patient patient:selectPatients){
                                    NoticeReceiver noticeReceiver=new NoticeReceiver();
                                    noticeReceiver.setReceiveId(patient.getUserInfo().getUserId());
                                    noticeReceiver.setReceiveName(patient.getUserInfo().getNickName());
                                    // Each picked patient becomes a receiver keyed by its user id,
                                    // with type 1 passed as is.
                                    noticeReceiver.setType(1);
                                    receivers.add(noticeReceiver);
                                }
                                count +=selectPatients.size();
                            }

                            // For example, three picked patients show "3" followed by the people
                            // string, and none shows the all-patients text.
                            txtCountTip.setText(count>0?count+getString(R.string.people):getString(R.string.all_patient));
                        }
                    });


                    break;
                case R.id.imgView_title_back:
                    performBack();
                    break;
                case R.id.txt_title_send:
                    sendNotice();
            }
        }
    };

    /**
     * 发送公告
     */
    void  sendNotice(){
        // The keyboard is hidden here too, since sendNotice may be reached by the send button.
        KeyBoardUtil.hideSoftKeyBoard(getActivity(), view);

        // The network check runs only while the fragment is attached to an activity.
        if (getActivity()!=null&& !CheckNetUtil.checkNetWork(getActivity())){
            Toast.makeText(getActivity(), R.string.network_unreached, Toast.LENGTH_SHORT).show();
            return;
        }
        //公告内容不可空
        if ( inputEdt.getText().toString().equals("")){
            Toast.makeText(getActivity(),getString(R.string.notice_content_cannot_null),Toast.LENGTH_SHORT).show();
            return;
        }

        // The current user must be a Doctor, or this cast throws.
        Doctor doctor= (Doctor) AppContext.getAppContext().getCurrentUser();
        //选择了具体病人时按id发送，否则发给所有病人
        if(receivers.size()>0){

            ArrayList<String> ids = new ArrayList<String>();
            for (NoticeReceiver item : receivers) {
                ids.add(item.getReceiveId()+"");
            }

            //发送公告
            NoticeManager.getInstance().addNoticeDoctor(getActivity(),doctor.getDoctorId(),inputEdt.getText().toString(),false,receivers,noticeDataHandler);
        }else {
            //判断是否有病人
            List<Patient>patientList=DoctorManager.getInstance().getPatientListfromDB(doctor.getDoctorId());
            // Only a null list counts as having no patients; an empty list still sends the notice
            // to all.
            if (patientList!=null){
                // true with null receivers asks for delivery to all patients.
                NoticeManager.getInstance().addNoticeDoctor(getActivity(),doctor.getDoctorId(),inputEdt.getText().toString(),true,null,noticeDataHandler);
            } else {
                //当没有病人时弹出无法发送的提示框
                CommonPopUpWindow tipPop=new CommonPopUpWindow(getActivity(),R.layout.dialog_common_tip);
                // The popup's text is replaced with the no-patients message, and both the
                // background and the right button dismiss it.
                TextView txt_content= (TextView) tipPop.getPoPView().findViewById(R.id.txt_content);
               txt_content.setText(getString(R.string.no_patients_tip));
                tipPop.registerDismissClick(R.id.layout_bg);
                tipPop.registerDismissClick(R.id.btn_right);

            }
        }
    }

   DataHandler callBack=new DataHandler() {
       @Override
       public void onData(int state, String msg, Object obj) {
           if (state==1){
               Toast.makeText(getActivity(),R.string.sendSuccess,Toast.LENGTH_SHORT).show();
              performBack();
           }else{
               Toast.makeText(getActivity(),R.string.sendFailure,Toast.LENGTH_SHORT).show();
           }
       }
   };




    /**
     * The reply's object is a patient list. Null gives a plain success toast; otherwise the
     * patients' nicknames are shown in a list popup that the background or the yes button
     * dismisses.
     */
    DataHandler noticeDataHandler = new DataHandler<List<Patient>>() {

        public void onData(int state, String msg, List<Patient> obj) {

            if (state == 1) {
                if (obj == null) {
                    Toast.makeText(getActivity(), getString(R.string.add_notice_success), Toast.LENGTH_SHORT).show();
                } else {
                    List<String> titles = new ArrayList<String>();
                    for (Patient patient : obj) {
                        titles.add(patient.getUserInfo().getNickName());
                    }
                    ListSelectPopUpWindow listPopWindow = new ListSelectPopUpWindow(getActivity(),
                            R.layout.dialog_block_list, titles);
                    listPopWindow.getPoPView();
                    listPopWindow.registerDismissClick(R.id.layout_bg);
                    listPopWindow.registerDismissClick(R.id.txt_yes);
                }
                // The sent text is stored before leaving, while the input is still readable.
                NoticeManager.getInstance().setLastContent(inputEdt.getText().toString());
                // Opened from a chat session, the screen moves to the notice list; otherwise it
                // simply goes back.
                if (isFromChatsession) {
                    performGoAction("gotoNoticeList", null);
                }else {
                    performBack();
                }
            } else {
                // Failures go to the shared error handler along with the code 236.
                HttpResponseManager.getInstance().handleError(getActivity(),236,state);
            }
        }
    };



}
