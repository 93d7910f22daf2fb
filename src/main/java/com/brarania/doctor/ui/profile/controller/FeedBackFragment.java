/*
 * Collects a feedback text and a contact account, then submits them through DoctorManager.advice.
 * Two TextWatchers copy the fields into content and account, and the account watcher also shows
 * the clear button only while the account field has text. submitFeedback checks both fields before
 * sending. On a code of 1 it shows a success toast and leaves the screen; any other code shows a
 * failure toast and the user stays on the screen.
 */
package com.brarania.doctor.ui.profile.controller;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.EmojiFilter;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.util.KeyBoardUtil;

public class FeedBackFragment extends AbsBaseFragment {
    /**
     * Kept in step with edtAccount by accountLisn; submit reads the field directly rather than
     * this copy.
     */
    private String account;
    /**
     * Raw feedback text set by contentLisn; this is what advice sends, untrimmed, and it stays
     * null until the field first changes.
     */
    private String content;
    private EditText edtContent,edtAccount;
    private ImageButton imgBtnDelAccount;

    private View.OnClickListener delLisn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the text fires accountLisn, which then hides this button.
            edtAccount.setText("");
        }
    };
    private TextWatcher contentLisn = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            content = s.toString();
        }
    };



    private TextWatcher accountLisn = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            account = s.toString();
            // s.toString() never returns null, so visibility depends only on whether the text is
            // empty.
            if (account!=null&&account.length()!=0){
                imgBtnDelAccount.setVisibility(View.VISIBLE);
            }else{
                imgBtnDelAccount.setVisibility(View.GONE);
            }
        }
    };
    private View.OnClickListener submitLisn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitFeedback();
        }
    };
    private View.OnClickListener backLisn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyBoardUtil.hideSoftKeyBoard(getActivity(),v);
            performBack();
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_feedback, container, false);
        ((TextView)view.findViewById(R.id.txt_title)).setText(getString(R.string.feedback));
        view.findViewById(R.id.imgView_title_back).setOnClickListener(backLisn);
        edtContent = (EditText) view.findViewById(R.id.edt_content);
        edtContent.setFilters(new InputFilter[]{new EmojiFilter()});
        edtAccount = (EditText) view.findViewById(R.id.edt_account);
        imgBtnDelAccount = (ImageButton) view.findViewById(R.id.imgbtn_del_account);
        // Hidden at first because the account field starts empty.
        imgBtnDelAccount.setVisibility(View.GONE);
        view.findViewById(R.id.btn_submit).setOnClickListener(submitLisn);
        edtContent.addTextChangedListener(contentLisn);
        edtAccount.addTextChangedListener(accountLisn);
        imgBtnDelAccount.setOnClickListener(delLisn);

        return view;
    }



    private void submitFeedback(){

        // Empty content and content made only of whitespace are rejected.
        if (TextUtils.isEmpty(edtContent.getText().toString().trim())){
            promptContent(getString(R.string.feedback_content_not_empty));
            return;
        }
        // Only plain spaces are removed before the emptiness check, so "12 34" is accepted and
        // sent as "1234", while a field holding only spaces is rejected.
        if (edtAccount.getText() == null  ||edtAccount.getText().toString()
                .replaceAll(" ", "").equals("")){
            promptContent(getString(R.string.phone_error));
            return;
        }
        // content is known to be non-empty here, because the trimmed check above passed after the
        // watcher had copied the text.
        DoctorManager.getInstance().advice(content,edtAccount.getText().toString().replaceAll(" ", ""), new DataHandler() {
            @Override
            public void onData(int code, String reason, Object obj) {
                if (code == 1) {
                    Toast.makeText(getActivity(), getString(R.string.feedback_successed), Toast.LENGTH_SHORT).show();
                    performBack();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.feedback_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
    private void promptContent(String message){
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
