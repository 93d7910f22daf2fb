package com.brarania.account;

import static com.brarania.AppTest.waitUntil;

import android.content.Context;

import com.brarania.common.business.LoginManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;

import backend.BackendServer;

/**
 * Test helper: makes accounts through the app's LoginManager, then leaves the app signed out.
 */
class Accounts {

	/** registers a doctor at 北京协和医院 (hospital 1001, department 1) with security questions 1 and 2 answered 王芳, 北京 */
	static void registerDoctor(Context context, String phone, String password) throws Exception {
		int[] code = {0};
		Doctor doctor = new Doctor();
		doctor.getUserInfo().setMobile(Long.parseLong(phone));
		doctor.getUserInfo().setNickName("张医生");
		doctor.setJobTitle("主任医师");
		doctor.setTeachingTitle("教授");
		doctor.setHospitalId(1001);
		doctor.setDepartmentId(1);
		LoginManager.getInstance().registerDoctor(context, password, true, "", 1, 2, "王芳", "北京", doctor, (c, r, o) -> code[0] = c);
		waitUntil(() -> code[0] == 1);
		LoginManager.getInstance().clearLoginInfo();
	}

	/** registers a patient (the check code as the SMS brings it), then signs out */
	static void registerPatient(Context context, String phone, String password) throws Exception {
		int[] code = {0};
		LoginManager.getInstance().getMobileCheckCode(context, phone, false, (c, r, o) -> code[0] = c);
		waitUntil(() -> code[0] == 1);
		Patient patient = new Patient();
		patient.getUserInfo().setMobile(Long.parseLong(phone));
		patient.getUserInfo().setNickName("小王");
		patient.getUserInfo().setGender(1);
		patient.getUserInfo().setLocationCode("001011001");
		LoginManager.getInstance().registerPatient(context, password, BackendServer.getLastCheckCode(phone), patient, (c, r, o) -> code[0] = c + 1);
		waitUntil(() -> code[0] == 2);
		LoginManager.getInstance().clearLoginInfo();
	}
}
