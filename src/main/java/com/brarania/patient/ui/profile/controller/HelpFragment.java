/*
 * Shows a web page in a WebView under a title bar, with the right-hand title action hidden. The
 * page is chosen by app type and built from the app context's web base URL plus one of two fixed
 * paths. The back arrow leaves the screen, and the bottom button opens another screen.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.util.KeyBoardUtil;

/**
 * 为什么要上传处方单: 以网页形式显示会员权益说明
 */
public class HelpFragment extends AbsBaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.fragment_common_problem, null);

        initView(view);

        ImageButton btnLeft = (ImageButton) view.findViewById(R.id.txtview_left);
        TextView textViewRight = (TextView) view
                .findViewById(R.id.txtview_right);
        // INVISIBLE rather than GONE, so the hidden right-hand view still takes up its place in
        // the title bar.
        textViewRight.setVisibility(View.INVISIBLE);
        TextView textViewTitle = (TextView) view.findViewById(R.id.txt_title);
        textViewTitle.setText(R.string.whyupload);
        btnLeft.setOnClickListener(onBackLisener);
        Button btnAdvance = (Button) view.findViewById(R.id.btnadvance);
        btnAdvance.setText("常见问题");
        btnAdvance.setOnClickListener(adviceClick);
        btnAdvance.requestFocus();
        return view;
    }

    void initView(View view) {
        final WebView webView = (WebView) view.findViewById(R.id.web_agreement);

        WebSettings webSettings = webView.getSettings();
        // 触摸焦点起作用
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Focus is requested on each touch; returning false lets the WebView still handle the
            // touch itself.
            public boolean onTouch(View v, MotionEvent event) {
                webView.requestFocus();
                return false;
            }
        });
        // JavaScript is enabled, and overview mode with a wide viewport zooms the page out to fit
        // the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        AppContext context = AppContext.getAppContext();
        // 应用类型 1 为医生端
        Boolean isDoctorType = context.getApplicationType() == 1;
        String url = context.getWebUrl()
                + (isDoctorType ? "/benefits_openvip.htm" : "/benefits_joinvip.htm");
        webView.loadUrl(url);
    }

    /**
     * 该方法主要是为了点击返回.
     */
    private View.OnClickListener onBackLisener = new View.OnClickListener() {
        public void onClick(View view) {
        	KeyBoardUtil.hideSoftKeyBoard(getActivity(), view);
            performBack();
        };
    };

    /**
     * 常用问题界面.
     */
    private View.OnClickListener adviceClick = new View.OnClickListener() {
        public void onClick(View view) {
            // Opens the next screen by action name with no arguments.
            performGoAction("gotoUpdataAdvantageFragment", null);
        };
    };

}
