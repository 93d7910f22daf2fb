/*
 * Empty fragment that adds nothing to the base fragment's behaviour.
 */
package com.brarania.patient.ui.login.controller;

import com.brarania.common.base.AbsBaseFragment;

public class PatientAppInfoFragment extends AbsBaseFragment {
}
