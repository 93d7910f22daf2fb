/*
 * Declares a fragment with no members of its own beyond AbsBaseFragment.
 */
package com.brarania.doctor.ui.login.controller;

import com.brarania.common.base.AbsBaseFragment;

public class PatientAppInfoFragment extends AbsBaseFragment {


}
