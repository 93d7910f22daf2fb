/*
 * Runs the patient app's account tasks from its WelcomeActivity: registration with gender,
 * birthday and region, password reset by SMS code, restoring a saved login, logout, the main tabs,
 * and sign-in. It reuses DoctorAccountTest's static helpers for clicks, fields, dialogs, popups,
 * list rows and toasts. Its restores and assertTabs checks run with the patient classes and
 * patient_login_config in place of the doctor's. Accounts come from Accounts.registerPatient with
 * password abc123 and a fresh number from newMobile, and check codes are read from BackendServer.
 */
package com.brarania.account;

import static com.brarania.account.DoctorAccountTest.assertTabs;
import static com.brarania.account.DoctorAccountTest.click;
import static com.brarania.account.DoctorAccountTest.dialogClick;
import static com.brarania.account.DoctorAccountTest.popup;
import static com.brarania.account.DoctorAccountTest.restores;
import static com.brarania.account.DoctorAccountTest.row;
import static com.brarania.account.DoctorAccountTest.text;
import static com.brarania.account.DoctorAccountTest.fill;
import static com.brarania.account.DoctorAccountTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.TabHost;

import com.brarania.AppTest;
import com.brarania.common.AppContext;
import com.brarania.common.business.LoginManager;
import com.brarania.common.model.Patient;
import com.brarania.patient.ui.MainTabActivity;
import com.brarania.patient.ui.chat.controller.ChatSessionFragment;
import com.brarania.patient.ui.doctor.controller.DoctorListFragment;
import com.brarania.patient.ui.profile.controller.ProfileFragment;
import com.brarania.patient.ui.login.LoginActivity;
import com.brarania.patient.ui.wellcome.WelcomeActivity;
import com.welsanex.askdr.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/**
 * Patient app account jobs, each from the app's start against the backend stand-in.
 */
public class PatientAccountTest extends AppTest {

	@Test
	public void register() throws Exception {
		String phone = newMobile();
		Activity login = start(WelcomeActivity.class);
		click(login, R.id.btn_register);
		fill(login, R.id.edt_phone_number, phone);
		fill(login, R.id.edt_name, "小李");
		// Next without a gender shows gender_please in a popup rather than a toast, so the text is
		// read from the popup's content view.
		click(login, R.id.txt_title_next);
		assertTrue(texts(popup().getContentView()).contains(login.getString(R.string.gender_please)));
		click(login, R.id.txt_gender);
		// The male button is pressed here, and the saved patient's gender is later expected to be
		// 1.
		popup().getContentView().findViewById(R.id.imgbtn_male).performClick();
		click(login, R.id.edt_birthday);
		// The birthday dialog is accepted with its default date; the resulting text is kept to
		// compare with the stored patient.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> text(login, R.id.edt_birthday).length() > 0);
		String birthday = text(login, R.id.edt_birthday).getText().toString();
		click(login, R.id.edt_area);
		waitUntil(() -> login.findViewById(R.id.region_country_grid_view) != null
				&& ((GridView) login.findViewById(R.id.region_country_grid_view)).getAdapter() != null);
		// Row 0 is clicked once per region level, twice in all; the area field must then be
		// filled, and the location code is later expected to be 001011001.
		for (int i = 0; i < 2; i++) {
			row(login, R.id.region_country_grid_view, 0, 0);
		}
		waitUntil(() -> login.findViewById(R.id.edt_area) != null && text(login, R.id.edt_area).length() > 0);
		click(login, R.id.txt_title_next);
		dialogClick(R.id.ok);
		waitUntil(() -> login.findViewById(R.id.edt_identify_code) != null);
		fill(login, R.id.edt_password, "abc123");
		// A seven-digit wrong code first, to see CODE_ERROR, then the code BackendServer last
		// issued.
		fill(login, R.id.edt_identify_code, "1234567");
		click(login, R.id.txt_title_finish);
		toast(login.getString(R.string.CODE_ERROR));
		fill(login, R.id.edt_identify_code, BackendServer.getLastCheckCode(phone));
		click(login, R.id.txt_title_finish);
		// The stored patient must carry the entered name, the gender, the region code and the same
		// birthday text as shown on the form.
		assertEquals(MainTabActivity.class, next(login).getClass());
		Patient patient = (Patient) AppContext.getAppContext().getCurrentUser();
		assertEquals("小李", patient.getUserInfo().getNickName());
		assertEquals(1, patient.getUserInfo().getGender());
		assertEquals("001011001", patient.getUserInfo().getLocationCode());
		assertEquals(birthday, patient.getBirthday());
	}

	@Test
	public void forgotPassword() throws Exception {
		String phone = newMobile();
		Activity login = start(WelcomeActivity.class);
		Accounts.registerPatient(login, phone, "abc123");
		click(login, R.id.btn_login);
		click(login, R.id.txt_forget_password);
		click(login, R.id.txt_title_next);
		// Next with no number shows phone_cannot_null in a popup, checked through the popup's
		// content view.
		assertTrue(texts(popup().getContentView()).contains(login.getString(R.string.phone_cannot_null)));
		fill(login, R.id.edt_phone_number, phone);
		click(login, R.id.txt_title_next);
		// The confirm dialog's ok leads to the step with the new password and the code field.
		dialogClick(R.id.ok);
		waitUntil(() -> login.findViewById(R.id.edt_identify_code) != null);
		fill(login, R.id.edt_password, "new123");
		fill(login, R.id.edt_identify_code, "1234567");
		click(login, R.id.txt_title_finish);
		toast(login.getString(R.string.CODE_ERROR));
		fill(login, R.id.edt_identify_code, BackendServer.getLastCheckCode(phone));
		click(login, R.id.txt_title_finish);
		// A correct code returns to the sign-in form, recognised by its forget-password link,
		// where new123 must now work.
		waitUntil(() -> login.findViewById(R.id.txt_forget_password) != null);
		fill(login, R.id.edt_phone_number, phone);
		fill(login, R.id.edt_password, "new123");
		click(login, R.id.btn_login);
		assertEquals(MainTabActivity.class, next(login).getClass());
	}

	/** a new patient signed in through the sign-in screen: the patient MainTabActivity */
	static Activity signedIn(String phone) throws Exception {
		Activity login = start(WelcomeActivity.class);
		Accounts.registerPatient(login, phone, "abc123");
		// The first btn_login leaves the landing screen; the second submits the filled form.
		click(login, R.id.btn_login);
		fill(login, R.id.edt_phone_number, phone);
		fill(login, R.id.edt_password, "abc123");
		click(login, R.id.btn_login);
		return next(login);
	}

	@Test
	public void restoreLogin() throws Exception {
		String phone = newMobile();
		// Same checks as the doctor app, with the patient classes and patient_login_config.
		restores(signedIn(phone), phone, WelcomeActivity.class, MainTabActivity.class, LoginActivity.class, "patient_login_config");
	}

	@Test
	public void logout() throws Exception {
		MainTabActivity main = (MainTabActivity) signedIn(newMobile());
		Patient patient = (Patient) AppContext.getAppContext().getCurrentUser();
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(2);
		waitUntil(() -> main.findViewById(R.id.txt_setup) != null);
		click(main, R.id.txt_setup);
		Activity settings = next(main);
		// In the exit dialog, btn_left confirms the logout, as the LoginActivity that follows
		// shows.
		click(settings, R.id.txt_exit);
		dialogClick(R.id.btn_left);
		assertEquals(LoginActivity.class, next(settings).getClass());
		assertFalse(settings.getSharedPreferences("patient_login_config", Context.MODE_PRIVATE).getBoolean("isLogin", false));
		// The tokens held before logout are passed to autoPatientAuth, which the test expects to
		// return 4.
		assertEquals(4, LoginManager.getInstance().autoPatientAuth(patient.getUserInfo().getUserId(), patient.getUserToken(), patient.getAccessToken()));
	}

	@Test
	public void mainScreen() throws Exception {
		MainTabActivity main = (MainTabActivity) signedIn(newMobile());
		assertTabs(main, new int[] {R.string.tab_chat, R.string.tab_doctor, R.string.tab_my},
				new Class<?>[] {ChatSessionFragment.class, DoctorListFragment.class, ProfileFragment.class});
		// Five rounds of a 200 ms sleep and a waitUntil pass, about one second in all, give the
		// profile tab's requests time to come back before the test ends.
		for (int i = 0; i < 5; i++) { // the profile tab's two requests come back before the test ends
			Thread.sleep(200);
			waitUntil(() -> true);
		}
	}

	@Test
	public void signIn() throws Exception {
		String phone = newMobile();
		Activity login = start(WelcomeActivity.class);
		Accounts.registerPatient(login, phone, "abc123");
		click(login, R.id.btn_login);
		fill(login, R.id.edt_phone_number, phone);
		fill(login, R.id.edt_password, "abc124");
		click(login, R.id.btn_login);
		// The patient app reports a wrong password with account_or_password_error, a different
		// text from the doctor app's toast.
		toast(login.getString(R.string.account_or_password_error));
		fill(login, R.id.edt_password, "abc123");
		click(login, R.id.btn_login);
		assertEquals(MainTabActivity.class, next(login).getClass());
		assertEquals(phone, String.valueOf(((Patient) AppContext.getAppContext().getCurrentUser()).getUserInfo().getMobile()));
		// A successful sign-in stores isLogin as true in patient_login_config.
		assertTrue(login.getSharedPreferences("patient_login_config", Context.MODE_PRIVATE).getBoolean("isLogin", false));
	}
}
