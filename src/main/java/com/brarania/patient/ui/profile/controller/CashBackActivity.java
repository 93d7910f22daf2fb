/*
 * Hosts the refund flow. It takes an optional WithDraw from the launching intent and hands it to a
 * new CashBackStepFragment in the common holder layout. Key presses go to the current fragment
 * before the activity handles back itself.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.view.KeyEvent;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.BaseFragmentActivity;
import com.brarania.common.model.WithDraw;
import com.brarania.common.uiflow.UITransition;

/**
 * 请求退款流程
 */
public class CashBackActivity extends BaseFragmentActivity {

    private WithDraw withDraw;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() != null) {
            withDraw = (WithDraw) getIntent().getExtras().getSerializable("withdraw");
        }

        setContentView(R.layout.activity_common);
        CashBackStepFragment cashBackStepFragment = new CashBackStepFragment();
        Bundle bundle = new Bundle();
        // The arguments bundle is set even without a withdraw, so the fragment always sees
        // non-null arguments.
        if (withDraw != null) {
            bundle.putSerializable("withdraw", withDraw);
        }
        cashBackStepFragment.setArguments(bundle);
        findViewById(R.id.layout_common_holder);
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_common_holder, cashBackStepFragment)
                .commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AbsBaseFragment currentFragtment = getCurrentFragment();
        boolean rez = false;
        // The visible fragment gets the key first; a true result from it stops all handling here.
        if (currentFragtment != null) {
            rez = currentFragtment.onKeyDown(keyCode, event);
        }

        if (!rez) {
            // Only a back press with an empty fragment back stack closes the activity, with the
            // right-out transition; other keys, and back presses while fragments are stacked, fall
            // to the default handler.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                    && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                finish();
                UITransition.setActivityFinishRightOut(this);
                rez = true;
            } else {
                rez = super.onKeyDown(keyCode, event);
            }
        }

        return rez;
    }
}
