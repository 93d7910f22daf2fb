/*
 * Shows a help page in a WebView under a title bar. The page is the server's doctor or patient
 * FAQ, picked by the app type, and a button opens the feedback screen with no arguments.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class UpdataAdvantageFragment extends AbsBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_common_problem, null);
        initView(view);
        ImageButton btnLeft = (ImageButton) view.findViewById(R.id.txtview_left);
        TextView textViewRight = (TextView) view.findViewById(R.id.txtview_right);
        textViewRight.setVisibility(View.INVISIBLE);
        TextView textViewTitle = (TextView) view.findViewById(R.id.txt_title);
        textViewTitle.setText(R.string.help);
        btnLeft.setOnClickListener(onBackLisener);
        Button btnadvance = (Button) view.findViewById(R.id.btnadvance);
        btnadvance.setOnClickListener(adviceClick);
        // Called after initView has set up the WebView, so initial focus sits on the button.
        btnadvance.requestFocus();
        return view;
    }

    void initView(View view) {
        WebView vipserviceWebView = (WebView) view.findViewById(R.id.web_agreement);

        WebSettings webSettings = vipserviceWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // With the wide viewport on, the page's own viewport setting is honored, and overview mode
        // zooms out so the page fits the view's width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        AppContext appContext = AppContext.getAppContext();
        // Application type 1 selects the doctor FAQ and any other value the patient one, so the
        // URL is getWebUrl() followed by "/doctor_faq.htm" or "/patient_faq.htm".
        Boolean isDoctor = appContext.getApplicationType() == 1;
        String webUrl = appContext.getWebUrl();
        String url = webUrl + ((isDoctor) ? "/doctor_faq.htm" : "/patient_faq.htm");
        vipserviceWebView.loadUrl(url);

    }

    private OnClickListener onBackLisener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            KeyBoardUtil.hideSoftKeyBoard(getActivity(), v);
            performBack();
        }
    };

    private OnClickListener adviceClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            performGoAction("gotoPatientFeedBack", null);
        }
    };
}
