/*
 * Declares an activity that adds nothing to BaseFragmentActivity.
 */
package com.brarania.doctor.ui.login.controller;

import com.brarania.common.base.BaseFragmentActivity;

public class HospitalAndDeptSelectorActivity extends BaseFragmentActivity {

}
