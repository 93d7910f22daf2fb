/*
 * Shows the About Us screen. onCreate first reads the installed version name and compares it with
 * the version held by AppContext. onCreateView then builds the header, logo, agreement link and
 * version label from that state. The comparison result, isNewVersion, is read by initViews, which
 * relabels the check button when the versions differ, and by downloadNewVersion, which opens an
 * app market only in that case. Navigation goes through performGoAction and performBack from the
 * base fragment.
 */
package com.brarania.patient.ui.profile.controller;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;

public class AboutUsFragment extends AbsBaseFragment {
    private String version; // 版本号
    /**
     * True when the installed version name equals the one from AppContext, or when that lookup
     * fails; false means an update can be offered.
     */
    private boolean isNewVersion = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before onCreateView, so version and isNewVersion are set
        // by the time initViews reads them.
        initData();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_about_us, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initData() {
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            version = info.versionName;
            String newVersion = AppContext.getAppContext().getVersion().getString("version");
            // Example: installed "2.1" against stored "2.2" gives false, which enables the market
            // button; equal strings give true.
            isNewVersion = newVersion.equals(version);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in either lookup counts as up to date, so the button keeps its default
            // text and its click does nothing.
            isNewVersion = true;
        }
    }

    /**
     * 显示服务协议
     */
    void showAgreement() {
        performGoAction("gotoUserAgree", null);
    }

    /**
     * 跳应用市场
     */
    private void downloadNewVersion() {
        if (!isNewVersion) {
            try {
                // Opens whatever handles the app-market category; if no activity resolves,
                // startActivity throws and the catch only logs it.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_APP_MARKET);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void goBack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    void initViews(View view) {
        ((FrameLayout) view.findViewById(R.id.frameLayout_navigation)).setBackgroundResource(R.color.bg_title_patient);
        int txtPatientColor = getResources().getColor(R.color.txt_patient);
        view.findViewById(R.id.imgBtn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBack();
            }
        });
        view.findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);
        ((ImageView) view.findViewById(R.id.imgView_logo)).setBackgroundResource(R.drawable.patient_about_logo);

        TextView txtAgreement = (TextView) view.findViewById(R.id.txt_agreement);
        txtAgreement.setTextColor(txtPatientColor);
        txtAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgreement();
            }
        });
        ((TextView) view.findViewById(R.id.txt_title)).setText(getResources().getString(R.string.about_us));
        TextView txtClientVersion = ((TextView) view.findViewById(R.id.txt_version));
        txtClientVersion.setText(version + getResources().getString(R.string.version));

        /** 检查版本 */
        Button btnCheckVersion = (Button) view.findViewById(R.id.btn_check_version);
        btnCheckVersion.setBackgroundResource(R.drawable.login_patient_selector);
        // Relabels only when an update is available; otherwise the layout's own button text stays.
        if (!isNewVersion) {
            btnCheckVersion.setText(getResources().getString(R.string.get_new_version));
        }
        btnCheckVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadNewVersion();
            }
        });
    }

    /**
     * Saves nothing extra; on recreation onCreate calls initData again and rebuilds both fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
