/*
 * Shows the user agreement page from Constants.AgreeMent_Url in a WebView, with the title set to
 * the agreement string and a back button that pops the activity's fragment back stack.
 */
package com.brarania.doctor.ui.profile.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.constant.Constants;

public class UserAgreementFragment extends AbsBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement, container, false);
        initView(view);
        return view;
    }

    void initView(View view) {
        // The layout's next button is hidden on this screen.
        view.findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);
        //加载网页

        WebView webView = (WebView) view.findViewById(R.id.web_agreement);
        WebSettings webSettings = webView.getSettings();
        // Together these two settings zoom the page out to fit the screen width and respect the
        // page's viewport width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        view.findViewById(R.id.imgBtn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        ((TextView) view.findViewById(R.id.txt_title)).setText(getResources().getString(R.string.user_agreement));


        webView.loadUrl(Constants.AgreeMent_Url);
    }

}
