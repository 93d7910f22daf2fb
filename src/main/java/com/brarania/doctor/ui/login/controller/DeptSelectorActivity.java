/*
 * Declares an activity that adds no members to BaseFragmentActivity.
 */
package com.brarania.doctor.ui.login.controller;

import com.brarania.common.base.BaseFragmentActivity;

public class DeptSelectorActivity extends BaseFragmentActivity {
}
