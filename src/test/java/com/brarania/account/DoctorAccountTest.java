/*
 * Drives the doctor app through its account screens the way a user would, always from
 * WelcomeActivity and with a fresh number from newMobile. The flows covered are registration
 * through the hospital picker, with an added hospital, or with security questions. Also covered
 * are three ways to recover a password, editing the security questions, restoring a saved login, a
 * forced logoff after a second login, the main tabs, and sign-in validation. The static helpers at
 * the top click views, fill fields, wait for toasts and dialogs, and click list rows.
 * PatientAccountTest imports several of them, and restores and assertTabs take the app's classes
 * and preference name so both apps share one check. Check codes are read back from BackendServer
 * instead of from an SMS.
 */
package com.brarania.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.brarania.AppTest;
import com.brarania.common.AppContext;
import com.brarania.common.business.LoginManager;
import com.brarania.common.model.Doctor;
import com.brarania.doctor.ui.MainTabActivity;
import com.brarania.doctor.ui.chat.controller.ChatSessionFragment;
import com.brarania.doctor.ui.patients.controller.PatientListFragment;
import com.brarania.doctor.ui.profile.controller.ProfileFragment;
import com.brarania.doctor.ui.login.LoginActivity;
import com.brarania.doctor.ui.login.controller.RegisterUserInfoFragment;
import com.brarania.doctor.ui.login.controller.protection.fogetPwd.FindPwdByArtificialFragment;
import com.brarania.doctor.ui.login.controller.protection.fogetPwd.FindPwdByPhoneFragment;
import com.brarania.doctor.ui.login.controller.protection.fogetPwd.FindPwdByProtectionFragment;
import com.brarania.doctor.ui.wellcome.WelcomeActivity;
import com.welsanex.askdr.R;

import androidx.test.platform.app.InstrumentationRegistry;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Doctor app account jobs, each from the app's start against the backend stand-in.
 */
public class DoctorAccountTest extends AppTest {
	/**
	 * Sets the text of an EditText on the activity; throws ClassCastException if the id names a
	 * view of another type.
	 */
	static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** clicks after the app's double-click guard (CommonUtil.isFastClick, 500 ms) */
	static void click(Activity activity, int id) throws Exception {
		// 510 ms is just past the 500 ms guard, so a click right after the previous one is not
		// dropped as a double click.
		Thread.sleep(510);
		activity.findViewById(id).performClick();
		// The condition is already true; the call is kept for what waitUntil does around its check
		// before the caller reads the click's effect.
		waitUntil(() -> true);
	}

	static void toast(String text) throws Exception {
		// Compares with the most recent toast only, waiting until its text matches exactly.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** clicks view id in row pos of the list list (rows get their listeners in getView) */
	static void row(Activity activity, int list, int pos, int id) throws Exception {
		AbsListView lv = (AbsListView) activity.findViewById(list);
		// Builds the row straight from the adapter with no recycled view, because the listeners to
		// be clicked are attached in getView and not to the list's own children.
		View row = lv.getAdapter().getView(pos, null, lv);
		// An id of 0 means the whole row: the list's item click goes through with both position
		// and id set to pos.
		if (id == 0) {
			lv.performItemClick(row, pos, pos);
		} else {
			row.findViewById(id).performClick();
		}
		waitUntil(() -> true);
	}

	static void dialogClick(int id) throws Exception {
		// Waits for the dialog and also for the view inside it, since a dialog can be the latest
		// before it holds that id.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		waitUntil(() -> true);
	}

	static String dialogText() {
		// Returns "" when no dialog has been shown, so callers can use contains without a null
		// check.
		return ShadowDialog.getLatestDialog() == null ? "" : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	static PopupWindow popup() {
		// The latest PopupWindow recorded by Robolectric's shadow of the application; null if none
		// has been shown.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static TextView text(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	/** registration up to the hospital pick: name, technical and (optional) teaching titles, the region selector */
	static Activity startRegistration(String phone, boolean teachingTitle) throws Exception {
		Activity login = start(WelcomeActivity.class);
		click(login, R.id.btn_register);
		fill(login, R.id.edt_phone_number, phone);
		fill(login, R.id.edt_name, "李医生");
		// Next is pressed before any technical title is picked, so the title-required toast must
		// appear and the form stays put.
		click(login, R.id.btn_next);
		toast(login.getString(R.string.jot_title_can_not_null));
		click(login, R.id.txt_technical_title);
		// Titles are chosen by view id in a dialog; with teachingTitle false, the teaching title
		// is never picked.
		dialogClick(R.id.txt_senior_doctor);
		if (teachingTitle) {
			click(login, R.id.txt_teaching_title);
			dialogClick(R.id.txt_professor);
		}
		click(login, R.id.txt_hospital_choice);
		// The hospital picker is ready once its province list view exists.
		waitUntil(() -> login.findViewById(R.id.lstView_province) != null);
		return login;
	}

	/** registration up to its last step (FinishRegisterFragment), the first hospital and department picked */
	static Activity toFinishRegister(String phone, boolean teachingTitle) throws Exception {
		Activity login = startRegistration(phone, teachingTitle);
		// The title is captured before each row click so the wait can tell when the screen has
		// moved on. The same list id, lstView_province, shows provinces, then hospitals, then
		// departments, and row 0 is picked at each level.
		String title = text(login, R.id.txt_title_name).getText().toString();
		row(login, R.id.lstView_province, 0, R.id.relLayout_left);
		waitUntil(() -> !title.equals(text(login, R.id.txt_title_name).getText().toString()));
		String hospitals = text(login, R.id.txt_title_name).getText().toString();
		row(login, R.id.lstView_province, 0, R.id.txt_hospital_name);
		waitUntil(() -> !hospitals.equals(text(login, R.id.txt_title_name).getText().toString()));
		row(login, R.id.lstView_province, 0, R.id.txt_hospital_name);
		// After the department pick, the picker closes and the registration form with its hospital
		// field is back, showing hospital and department on two lines.
		waitUntil(() -> login.findViewById(R.id.txt_hospital_choice) != null);
		assertEquals("北京协和医院\n心血管内科", text(login, R.id.txt_hospital_choice).getText().toString());
		click(login, R.id.btn_next);
		// Next opens a confirm dialog, and ok leads to the last step, recognised by its
		// identify-code field.
		dialogClick(R.id.ok);
		waitUntil(() -> login.findViewById(R.id.edt_identify_code) != null);
		return login;
	}

	@Test
	public void register() throws Exception {
		String phone = newMobile();
		Activity login = toFinishRegister(phone, true);
		fill(login, R.id.edt_password, "abc123");
		// A seven-digit wrong code comes first to see the CODE_ERROR toast, then the code
		// BackendServer last issued for this number.
		fill(login, R.id.edt_identify_code, "1234567");
		click(login, R.id.txt_title_finish);
		toast(login.getString(R.string.CODE_ERROR));
		fill(login, R.id.edt_identify_code, BackendServer.getLastCheckCode(phone));
		click(login, R.id.txt_title_finish);
		// Registration ends on the doctor MainTabActivity with the entered name and the department
		// picked in the list.
		assertEquals(MainTabActivity.class, next(login).getClass());
		Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
		assertEquals("李医生", doctor.getUserInfo().getNickName());
		assertEquals("心血管内科", doctor.getDepartmentName());
	}

	@Test
	public void registerWithAddedHospital() throws Exception {
		Activity login = startRegistration(newMobile(), true);
		// btn_notFound opens the added-hospital form. Saving it with btn_right before a region is
		// chosen must show the province-and-city prompt in a dialog.
		click(login, R.id.btn_notFound);
		click(login, R.id.btn_right);
		assertTrue(dialogText().contains("请选择省&市"));
		click(login, R.id.txt_location);
		waitUntil(() -> ((GridView) login.findViewById(R.id.region_country_grid_view)).getAdapter() != null);
		// Row 0 is clicked twice in the region grid: once at the top level and once at the level
		// that click opens. After that, the location field is filled.
		row(login, R.id.region_country_grid_view, 0, 0);
		row(login, R.id.region_country_grid_view, 0, 0);
		waitUntil(() -> login.findViewById(R.id.edt_hospital) != null && text(login, R.id.txt_location).length() > 0);
		fill(login, R.id.edt_hospital, "东城社区医院");
		fill(login, R.id.edt_depart, "全科");
		click(login, R.id.txt_hospital_category);
		ListView categories = (ListView) popup().getContentView().findViewById(R.id.listView);
		// Picks category 6 by position alone, passing no row view.
		categories.performItemClick(null, 6, 6);
		click(login, R.id.btn_right);
		waitUntil(() -> login.findViewById(R.id.txt_hospital_choice) != null);
		assertEquals("东城社区医院\n全科", text(login, R.id.txt_hospital_choice).getText().toString());
	}

	/** picks row pos in the question list that each of the fields ids opens */
	static void pickQuestions(Activity screen, int pos, int... ids) throws Exception {
		for (int id : ids) {
			// Clicks the field again on each pass until its question popup is showing, then
			// selects row pos in that popup's list.
			waitUntil(() -> {
				screen.findViewById(id).performClick();
				return popup() != null && popup().isShowing();
			});
			((ListView) popup().getContentView().findViewById(R.id.dataListView)).performItemClick(null, pos, pos);
		}
	}

	@Test
	public void registerByProtection() throws Exception {
		String phone = newMobile();
		// RegisterUserInfoFragment.doctor is static, so a title picked in an earlier test in the
		// same process would carry over. Resetting it lets the last assertion expect an empty
		// teaching title.
		RegisterUserInfoFragment.doctor = new Doctor(); // as in a new app process: no title picked in an earlier test
		Activity login = toFinishRegister(phone, false);
		// At the last step, the send-code button's dialog, confirmed with btn_right, opens a
		// separate activity where the account is completed with security questions instead of a
		// code.
		click(login, R.id.btn_send_identify_code);
		dialogClick(R.id.btn_right);
		Activity protection = next(login);
		// Row 1 is picked in the popup for both question fields.
		pickQuestions(protection, 1, R.id.layout_spiner, R.id.layout_spiner_q2);
		fill(protection, R.id.edt_password, "abc123");
		// Saving with a password but no answers must give the answer_please toast.
		click(protection, R.id.encrypt_save);
		toast(protection.getString(R.string.answer_please));
		fill(protection, R.id.encrypt_answer1, "王芳");
		fill(protection, R.id.encrypt_answer2, "北京");
		click(protection, R.id.encrypt_save);
		assertEquals(MainTabActivity.class, next(protection).getClass());
		assertTrue(((Doctor) AppContext.getAppContext().getCurrentUser()).isHasQuestion());
		// Reads the stored account directly from BackendServer to check that no teaching title was
		// sent.
		assertEquals("", BackendServer.store().findByMobile(phone).teachingTitle); // none chosen
	}

	/** the view of the page of class page in a ViewPager screen */
	static View page(Activity activity, Class<?> page) {
		// Returns the view of the first support fragment that is an instance of page, or null if
		// none is. This reaches a ViewPager page's views without swiping to it.
		for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				return f.getView();
			}
		}
		return null;
	}

	static void fill(View view, int id, String text) {
		((EditText) view.findViewById(id)).setText(text);
	}

	@Test
	public void forgotPassword() throws Exception {
		String phone = newMobile();
		Activity login = start(WelcomeActivity.class);
		// The account gets password abc123 and the security answers from Accounts.registerDoctor,
		// so each recovery route below has something to check against.
		Accounts.registerDoctor(login, phone, "abc123");
		click(login, R.id.btn_login);
		click(login, R.id.txt_forget_password);
		Activity find = next(login);
		View byPhone = page(find, FindPwdByPhoneFragment.class);
		fill(byPhone, R.id.edt_phone, phone);
		// Page buttons are clicked directly, not through click, so the 500 ms guard is not waited
		// out. The wait ends once BackendServer holds a code for this number.
		byPhone.findViewById(R.id.btn_code).performClick();
		waitUntil(() -> BackendServer.getLastCheckCode(phone) != null);
		fill(byPhone, R.id.edtCheckCode, "1234567");
		fill(byPhone, R.id.edt_newPwd, "new123");
		fill(byPhone, R.id.edt_newPwd_confirm, "new123");
		byPhone.findViewById(R.id.btn_confirm).performClick();
		toast(find.getString(R.string.CODE_ERROR));
		fill(byPhone, R.id.edtCheckCode, BackendServer.getLastCheckCode(phone));
		byPhone.findViewById(R.id.btn_confirm).performClick();
		// Success shows a dialog whose btn_right must close the recovery activity.
		waitUntil(() -> dialogText().contains(login.getString(R.string.update_success_tip)));
		dialogClick(R.id.btn_right);
		assertTrue(find.isFinishing());

		click(login, R.id.txt_forget_password);
		find = next(login);
		click(find, R.id.txt_pwd);
		View byQuestions = page(find, FindPwdByProtectionFragment.class);
		fill(byQuestions, R.id.edt_phone, phone);
		byQuestions.findViewById(R.id.txt_confirm).performClick();
		// Entering the number loads the account's questions and shows the new-password section.
		// The first question is expected to be the one Accounts.registerDoctor registered as
		// question 1.
		waitUntil(() -> byQuestions.findViewById(R.id.layout_renewPwd).getVisibility() == View.VISIBLE);
		assertEquals("您母亲的姓名是？", ((TextView) byQuestions.findViewById(R.id.txt_q1)).getText().toString());
		fill(byQuestions, R.id.edt_a1, "王芳");
		// A wrong second answer must show answer_error in a dialog; the right answer then sets the
		// password to abc789.
		fill(byQuestions, R.id.edt_a2, "上海");
		fill(byQuestions, R.id.edt_newPwd, "abc789");
		fill(byQuestions, R.id.edt_newPwd_confirm, "abc789");
		byQuestions.findViewById(R.id.txt_confirm_renew).performClick();
		waitUntil(() -> dialogText().contains(login.getString(R.string.answer_error)));
		fill(byQuestions, R.id.edt_a2, "北京");
		byQuestions.findViewById(R.id.txt_confirm_renew).performClick();
		waitUntil(() -> dialogText().contains(login.getString(R.string.update_success_tip)));
		dialogClick(R.id.btn_right);
		assertTrue(find.isFinishing());

		click(login, R.id.txt_forget_password);
		find = next(login);
		click(find, R.id.txt_artificial);
		page(find, FindPwdByArtificialFragment.class).findViewById(R.id.txt_phone).performClick();
		// The phone link on the third page starts an activity with a tel: URI. Robolectric records
		// that intent instead of dialling.
		assertEquals("tel:4000-123-456", shadowOf(find).getNextStartedActivity().getDataString());

		// Signing in with abc789 shows that the change made last, through the security questions,
		// is the one in force.
		fill(login, R.id.edt_phone_number, phone);
		fill(login, R.id.edt_password, "abc789");
		click(login, R.id.btn_login);
		assertEquals(MainTabActivity.class, next(login).getClass());
	}

	/** a new doctor signed in through the sign-in screen: the doctor MainTabActivity */
	static Activity signedIn(String phone) throws Exception {
		Activity login = start(WelcomeActivity.class);
		Accounts.registerDoctor(login, phone, "abc123");
		return signIn(login, phone);
	}

	/** signs phone (password abc123) in from the landing screen login: the doctor MainTabActivity */
	static Activity signIn(Activity login, String phone) throws Exception {
		// The first btn_login leaves the landing screen for the sign-in form; the second, after
		// filling, submits it.
		click(login, R.id.btn_login);
		fill(login, R.id.edt_phone_number, phone);
		fill(login, R.id.edt_password, "abc123");
		click(login, R.id.btn_login);
		return next(login);
	}

	/** the security questions screen, opened from the settings of main's profile tab */
	static Activity securityQuestions(Activity main) throws Exception {
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(2);
		// Tab 2 is the profile tab; its settings entry exists only once that tab's fragment has
		// built its view.
		waitUntil(() -> main.findViewById(R.id.txt_setup) != null);
		click(main, R.id.txt_setup);
		Activity settings = next(main);
		click(settings, R.id.txt_update_protection);
		return next(settings);
	}

	@Test
	public void modifySecurityQuestions() throws Exception {
		Activity modify = securityQuestions(signedIn(newMobile()));
		// The question saved at registration is shown first; only question 2 is changed, to row 2
		// of its list.
		waitUntil(() -> text(modify, R.id.encrypt_problem_text1).getText().toString().equals("您母亲的姓名是？"));
		pickQuestions(modify, 2, R.id.encrypt_problem2);
		assertEquals("您最喜欢的一本书是？", text(modify, R.id.encrypt_problem_text2).getText().toString());
		fill(modify, R.id.encrypt_answer1, "王芳");
		click(modify, R.id.encrypt_save);
		// Saving with the second answer still empty must give the answer_please toast.
		toast(modify.getString(R.string.answer_please));
		fill(modify, R.id.encrypt_answer2, "红楼梦");
		click(modify, R.id.encrypt_save);
		// A confirmation dialog follows the save, and closing it must finish the screen.
		waitUntil(() -> dialogText().contains("您的密保问题已经完成修改"));
		dialogClick(R.id.btn_right);
		assertTrue(modify.isFinishing());
	}

	@Test
	public void firstSecurityQuestionsStaySet() throws Exception {
		String phone = newMobile();
		register(true, phone, "李医生");
		Activity main = signIn(start(WelcomeActivity.class), phone);
		Activity first = securityQuestions(main);
		// Both questions get row 0; the first question's text is kept to compare after the screen
		// is reopened.
		pickQuestions(first, 0, R.id.encrypt_problem1, R.id.encrypt_problem2);
		String question = text(first, R.id.encrypt_problem_text1).getText().toString();
		fill(first, R.id.encrypt_answer1, "王芳");
		fill(first, R.id.encrypt_answer2, "北京");
		click(first, R.id.encrypt_save);
		dialogClick(R.id.btn_right);
		Activity again = securityQuestions(main);
		waitUntil(() -> text(again, R.id.encrypt_problem_text1).getText().toString().equals(question));
		// Restarting the app reloads the current user, who must still report that questions are
		// set.
		start(WelcomeActivity.class);
		assertTrue(((Doctor) AppContext.getAppContext().getCurrentUser()).isHasQuestion());
	}

	@Test
	public void restoreLogin() throws Exception {
		String phone = newMobile();
		restores(signedIn(phone), phone, WelcomeActivity.class, MainTabActivity.class, LoginActivity.class, "doctor_login_config");
	}

	/** saved login -> main screen; no network -> offline entry; a refused token -> login screen, login cleared */
	static void restores(Activity main, String phone, Class<? extends Activity> welcome, Class<?> mainTab, Class<?> login,
			String prefsName) throws Exception {
		// With a saved login and a network, start goes straight to mainTab as the same mobile
		// number.
		assertEquals(mainTab, start(welcome).getClass());
		assertEquals(phone, String.valueOf(AppContext.getAppContext().getCurrentUser().getUserInfo().getMobile()));

		ConnectivityManager net = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, start takes the offline path: still mainTab, but flagged as an
		// offline login.
		shadowOf(net).setActiveNetworkInfo(null);
		assertEquals(mainTab, start(welcome).getClass());
		assertTrue(AppContext.getAppContext().isLoginOffLine());
		// Wi-Fi is restored before the token check, because refusing a token needs a server reply.
		shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		SharedPreferences prefs = main.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// The saved token inside user_info is replaced with "old", and commit writes it
		// synchronously before start reads it. The refused token must send start to the login
		// screen and set isLogin false.
		prefs.edit().putString("user_info", new JSONObject(prefs.getString("user_info", "")).put("user_token", "old").toString()).commit();
		assertEquals(login, start(welcome).getClass());
		assertFalse(prefs.getBoolean("isLogin", false));
	}

	@Test
	public void forcedLogoff() throws Exception {
		String phone = newMobile();
		MainTabActivity main = (MainTabActivity) signedIn(phone);
		// A second login with the same account makes the server issue a new token. The old token
		// is then put back on the current user, so this session acts as the one that was replaced.
		String token = AppContext.getAppContext().getCurrentUser().getUserToken();
		int[] code = {0};
		LoginManager.getInstance().login(main, phone, "abc123", (c, r, o) -> code[0] = c);
		waitUntil(() -> code[0] == 1);
		((Doctor) AppContext.getAppContext().getCurrentUser()).setUserToken(token); // this device keeps the old token
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(2);
		// Opening the profile tab sends a request with the old token; the alert that follows is
		// confirmed with its positive button.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
		// Confirming must start LoginActivity, finish the main screen and clear isLogin in
		// doctor_login_config.
		assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertFalse(main.getSharedPreferences("doctor_login_config", Context.MODE_PRIVATE).getBoolean("isLogin", false));
	}

	/** the three tabs (kept by Robolectric's ShadowTabHost): their labels, and the fragment each one opens */
	static void assertTabs(FragmentActivity main, int[] labels, Class<?>[] pages) throws Exception {
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		// Exactly three tabs are checked, so labels and pages need at least three entries each.
		for (int i = 0; i < 3; i++) {
			tabs.setCurrentTab(i);
			waitUntil(() -> true);
			// The indicator view is read through Robolectric's shadows of TabHost and TabSpec; the
			// test takes the label from it.
			View indicator = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getIndicatorAsView();
			assertEquals(main.getString(labels[i]), ((TextView) indicator.findViewById(R.id.txt_tab_name)).getText().toString());
			// After each switch, the fragment in realtabcontent must be an instance of that tab's
			// page class.
			assertTrue(pages[i].isInstance(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)));
		}
	}

	@Test
	public void mainScreen() throws Exception {
		MainTabActivity main = (MainTabActivity) signedIn(newMobile());
		assertTabs(main, new int[] {R.string.tab_chat, R.string.tab_patient, R.string.tab_my},
				new Class<?>[] {ChatSessionFragment.class, PatientListFragment.class, ProfileFragment.class});
		// back in the foreground on the first tab: the hidden tabs resume too, and the shown one stays current
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(0);
		// A pause then a resume while tab 0 is shown; the current fragment must still be
		// ChatSessionFragment afterwards.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		waitUntil(() -> true);
		assertTrue(main.getCurrentFragment() instanceof ChatSessionFragment);
		// The test ends only after the profile tab's request has stored jobTitleTxt in
		// doctor_login_config.
		waitUntil(() -> main.getSharedPreferences("doctor_login_config", 0).contains("jobTitleTxt")); // the profile tab's request has come back
	}

	@Test
	public void signIn() throws Exception {
		String phone = newMobile();
		Activity login = start(WelcomeActivity.class);
		Accounts.registerDoctor(login, phone, "abc123");
		click(login, R.id.btn_login);
		fill(login, R.id.edt_phone_number, phone);
		click(login, R.id.btn_login);
		// An empty password, then a three-character one, then a wrong one each give their own
		// toast. Only abc123 signs in, after which isLogin is stored as true.
		toast(login.getString(R.string.password_cannot_null));
		fill(login, R.id.edt_password, "abc");
		click(login, R.id.btn_login);
		toast(login.getString(R.string.password_not_fit_law));
		fill(login, R.id.edt_password, "abc124");
		click(login, R.id.btn_login);
		toast("密码错误");
		fill(login, R.id.edt_password, "abc123");
		click(login, R.id.btn_login);
		Activity main = next(login);
		assertEquals(MainTabActivity.class, main.getClass());
		assertEquals(phone, String.valueOf(((Doctor) AppContext.getAppContext().getCurrentUser()).getUserInfo().getMobile()));
		assertTrue(login.getSharedPreferences("doctor_login_config", Context.MODE_PRIVATE).getBoolean("isLogin", false));
	}
}
