/*
 * Hosts the password recovery screen as three fixed pages in a NoScrollViewPager, one fragment
 * each for phone verification, the protection option and manual help. init wires three tab
 * TextViews and the title back view to one shared click listener. A tab click hides the keyboard,
 * moves the pager to the matching index and restyles the tabs through updateChooseTitle. The views
 * list and fragmentList are filled in the same order, so index 0, 1 and 2 name the same choice in
 * both.
 */
package com.brarania.doctor.ui.login.controller.protection.fogetPwd;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.base.BaseFragmentActivity;
import com.brarania.common.util.KeyBoardUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 找回密码
 */
public class FindPwdActivity extends BaseFragmentActivity {

    private NoScrollViewPager viewPager;
    private ArrayList<Fragment> fragmentList = new ArrayList<>();
    private List<TextView> views;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        init();
    }


    @Override
    public void onBackPressed() {
        // Back closes the whole screen from whichever page is showing.
        finish();
    }

    private void init() {
        View imgBack = findViewById(R.id.imgView_title_back);
        imgBack.setOnClickListener(listener);
        TextView txtPhone = (TextView) findViewById(R.id.txt_phone);
        TextView txtPwd = (TextView) findViewById(R.id.txt_pwd);
        TextView txtArtificial = (TextView) findViewById(R.id.txt_artificial);
        views = new ArrayList<>();
        views.add(txtPhone);
        views.add(txtPwd);
        views.add(txtArtificial);
        txtPhone.setOnClickListener(listener);
        txtPwd.setOnClickListener(listener);
        txtArtificial.setOnClickListener(listener);
        FindPwdByPhoneFragment findPwdByPhoneFragment = new FindPwdByPhoneFragment();
        fragmentList.add(findPwdByPhoneFragment);
        FindPwdByProtectionFragment findPwdByProtectionFragment = new FindPwdByProtectionFragment();
        fragmentList.add(findPwdByProtectionFragment);
        FindPwdByArtificialFragment findPwdByArtificialFragment = new FindPwdByArtificialFragment();
        fragmentList.add(findPwdByArtificialFragment);
        viewPager = (NoScrollViewPager) findViewById(R.id.viewPager);
        // A limit of two pages around the current one covers all three pages, so no fragment is
        // torn down when switching tabs and text typed on one page stays there.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragmentList, null, null));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setNoScroll(true);
    }

    /**
     * Marks exactly one tab as chosen: the tab at item gets a white background with hint-gray text
     * and every other tab gets the reverse; for example item 1 turns the password tab white and
     * the phone and manual tabs gray with white text.
     */
    private void updateChooseTitle(int item) {
        for (int i = 0; i < views.size(); i++) {
            if (i == item) {
                views.get(i).setBackgroundColor(getResources().getColor(R.color.white));
                views.get(i).setTextColor(getResources().getColor(R.color.gray_text_hint));
            } else {
                views.get(i).setBackgroundColor(getResources().getColor(R.color.gray_text_hint));
                views.get(i).setTextColor(getResources().getColor(R.color.white));
            }
        }
    }


    private View.OnClickListener listener = new View.OnClickListener() {

        public void onClick(View v) {
            // Runs for every click, the back view included, so the keyboard is closed before the
            // page changes or the screen closes.
            KeyBoardUtil.hide(FindPwdActivity.this);
            switch (v.getId()) {
                case R.id.txt_phone:
                    viewPager.setCurrentItem(0);
                    updateChooseTitle(0);
                    break;
                case R.id.txt_pwd:
                    viewPager.setCurrentItem(1);
                    updateChooseTitle(1);
                    break;
                case R.id.txt_artificial:
                    viewPager.setCurrentItem(2);
                    updateChooseTitle(2);
                    break;
                case R.id.imgView_title_back:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

}
