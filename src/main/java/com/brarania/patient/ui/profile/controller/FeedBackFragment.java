/*
 * Collects a feedback text and an optional contact entry and sends them to the server through
 * CommonManager.suggest. Text watchers keep the content and account fields in step with the two
 * inputs. They also show the contact field's clear button only while that field has text. To
 * submit, the content must hold a non-whitespace character and the user must be logged in. The
 * server reply then becomes either a success toast that closes the screen or a failure toast.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.CommonManager;
import com.brarania.common.business.DataHandler;
import com.brarania.common.util.KeyBoardUtil;

/**
 *  问题反馈
 */

public class FeedBackFragment extends AbsBaseFragment {

    /** 输入内容 / 输入联系方式 **/
    private EditText edtContent, edtAccount;
    /** 设置"输入联系方式"后的小叉叉 **/
    private ImageButton imgBtnDelAccount;
    /** 问题反馈参数内容传参数 **/
    private String content, account;

    /** 清空"输入联系方式" **/
    private View.OnClickListener delLisn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            edtAccount.setText("");
        }
    };

    /** "输入反馈内容"文本监听 **/
    private TextWatcher contentLisn = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // content mirrors the input after each edit and stays null until the first edit;
            // submitFeedback treats null like empty text.
            content = s.toString();
        }
    };

    /** "输入联系方式"文本监听 **/
    private TextWatcher accountLisn = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // account likewise stays null until the contact field is first edited, and is sent as
            // it is, null or empty included.
            account = s.toString();
            // The clear button is shown once text is entered and hidden again when the text is
            // cleared.
            if (null != account && 0 != account.length())
                imgBtnDelAccount.setVisibility(View.VISIBLE);
            else
                imgBtnDelAccount.setVisibility(View.GONE);
        }
    };

    /** 提交问题 **/
    private View.OnClickListener submitLisn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitFeedback();
        }
    };

    /** 返回键 **/
    private View.OnClickListener backLisn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden using the clicked view before going back, so it does not stay
            // open over the previous screen.
            KeyBoardUtil.hideSoftKeyBoard(getActivity(), v);
            performBack();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_feedback,
                container, false);

        /** 顶部 */
        RelativeLayout layoutTitle = (RelativeLayout) view
                .findViewById(R.id.relLayout_title);
        layoutTitle.setBackgroundResource(R.color.bg_title_patient);
        getResources().getColor(R.color.txt_patient);
        ((TextView) view.findViewById(R.id.txt_title))
                .setText(getString(R.string.feedback));
        view.findViewById(R.id.imgView_title_back).setOnClickListener(
                backLisn);

        /** 问题反馈 */
        edtContent = (EditText) view.findViewById(R.id.edt_content);
        edtAccount = (EditText) view.findViewById(R.id.edt_account);
        imgBtnDelAccount = (ImageButton) view
                .findViewById(R.id.imgbtn_del_account);
        // Hidden at start because the contact field begins empty; accountLisn shows it once text
        // is typed.
        imgBtnDelAccount.setVisibility(View.GONE);
        Button btnSubmit = (Button) view.findViewById(R.id.btn_submit);
        btnSubmit.setBackgroundResource(R.color.bg_title_patient);

        /** 相应监听 */
        btnSubmit.setOnClickListener(submitLisn);
        // The watchers are attached only here, so content and account change only through edits
        // made after onCreateView.
        edtContent.addTextChangedListener(contentLisn);
        edtAccount.addTextChangedListener(accountLisn);
        imgBtnDelAccount.setOnClickListener(delLisn);

        return view;
    }

    /**
     * 提交反馈问题
     */
    private void submitFeedback() {
        // Null or empty content shows the same prompt as whitespace-only content.
        if (null != content && !content.isEmpty()) {
            // All whitespace is removed, so text made only of spaces, tabs or line breaks is
            // rejected.
            if (content.replaceAll("\\s", "").isEmpty()) {
                promptContent(getString(R.string.feedback_content_not_empty));
            } else {
                // Sending needs a logged-in user, because the request carries the current user's
                // id. A guest only sees the not-logged-in toast, and only while the fragment is
                // attached.
                boolean isLogin = AppContext.getAppContext().isLogin();
                if (isLogin) {
                    DataHandler dataHandler = new DataHandler() {
                        @Override
                        public void onData(int code, String message,
                                Object object) {
                            // isAdded guards the reply: if the user has left the screen before the
                            // server answers, no toast or back navigation is attempted.
                            if (isAdded())
                                promptResult(code);
                        }
                    };
                    // 已登录
                    CommonManager.getInstance().suggest(
                                    getActivity(),
                                    AppContext.getAppContext().getCurrentUser()
                                            .getUserInfo().getUserId(),
                                    content, account,
                                    1,
                                    dataHandler);
                } else if (isAdded())
                    // 未登录
                    Toast.makeText(getActivity(),
                            getString(R.string.not_login), Toast.LENGTH_SHORT)
                            .show();
            }
        } else
            promptContent(getString(R.string.feedback_content_not_empty));
    }

    /**
     * 判断问题反馈请求是否成功
     * 
     * @param code
     *            返回码
     */
    private void promptResult(int code) {
        // Both 1 and 200 count as success. Any other code shows the failure toast and keeps the
        // screen open, so the text can be sent again.
        if (code == 1 || code == 200) {
            Toast.makeText(getActivity(),
                    getString(R.string.feedback_successed), Toast.LENGTH_SHORT)
                    .show();
            performBack();
        } else {
            Toast.makeText(getActivity(), getString(R.string.feedback_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 提示信息
     * 
     * @param str
     *            打印信息
     */
    private void promptContent(String str) {
        Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
