/*
 * Subclasses AbsBaseFragment without adding any fields or methods.
 */
package com.brarania.doctor.ui.patients.controller;

import com.brarania.common.base.AbsBaseFragment;

public class SearchPatientFragment extends AbsBaseFragment {
}
