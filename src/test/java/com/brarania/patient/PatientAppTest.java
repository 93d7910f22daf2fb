/*
 * Robolectric tests of the patient app after sign-in, run against the in-process BackendServer.
 * Static helpers write into the shared BackendStore under its monitor: relate adds a relation and
 * a doctor profile with VIP and calls on, plan adds a paid one-month order, change records a
 * doctor's accept or release and moves the relation's status, and rate posts a rating over HTTP
 * from a fresh patient. doctorsTab saves the patient's login, starts WelcomeActivity and waits on
 * the doctors tab; tests then click through screens, wait on texts, toasts and dialogs, and check
 * the records the server stored. Relation objects returned by the helpers are the ones in the
 * store, so tests read the server's later changes on them directly.
 */
package com.brarania.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.brarania.AppTest;
import com.brarania.common.AppContext;
import com.brarania.common.business.PatientManager;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.XGNotification;
import com.brarania.common.ui.common.WheelView;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.common.util.MD5Utils;
import com.brarania.patient.ui.MainTabActivity;
import com.brarania.patient.ui.wellcome.WelcomeActivity;
import com.welsanex.askdr.R;
import com.weixin.lepu.pay.wxapi.WxPay;

import org.json.JSONObject;
import java.time.Duration;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.BackendStore;
import backend.ProfileArea;

/**
 * Patient app after sign-in: my doctors, doctor detail, ratings, relation changes, VIP plans, refunds.
 */
public class PatientAppTest extends AppTest {
	/**
	 * Starts from the nanosecond clock modulo 10,000,000 so order ids differ between runs; plan
	 * reads and advances it, e.g. 1234567 gives order "T1234567" and leaves 1234568, while rate
	 * reads it without advancing.
	 */
	private static long seq = System.nanoTime() % 10000000L;

	static long id(JSONObject account) {
		// Patient accounts carry user_id and doctor accounts doctor_id; an object with neither
		// yields 0 from optLong.
		return account.has("user_id") ? account.optLong("user_id") : account.optLong("doctor_id");
	}

	/** relates doctor and patient in the stand-in's store; the doctor has opened his VIP service and calls */
	static BackendStore.Relation relate(JSONObject doctor, JSONObject patient) {
		ProfileArea.Profile profile = new ProfileArea.Profile();
		profile.openVip = profile.enableCallMe = true;
		// putIfAbsent leaves a doctor's existing profile as it is when relate runs again for the
		// same doctor.
		BackendServer.store().profiles.putIfAbsent(id(doctor), profile);
		BackendStore.Relation relation = new BackendStore.Relation();
		relation.doctorId = id(doctor);
		relation.patientId = id(patient);
		// Status 2 is also what change writes on an accept, so the patient sees the doctor as
		// related.
		relation.status = 2;
		relation.createdTime = System.currentTimeMillis();
		// The add takes the store's monitor because the server thread reads the same list.
		synchronized (BackendServer.store()) {
			BackendServer.store().relations.add(relation);
		}
		// The returned object is the one in the store, so a test can change its status later or
		// read the status the server set.
		return relation;
	}

	/** the patient app started with the patient's saved login, on the "my doctors" tab showing names */
	static MainTabActivity doctorsTab(JSONObject patient, String... names) throws Exception {
		PatientManager.getInstance().savePatient(AppContext.getAppContext(), patient);
		MainTabActivity main = (MainTabActivity) start(WelcomeActivity.class);
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
		for (String name : names) {
			waitUntil(() -> texts(main.findViewById(R.id.lstView_doctor)).contains(name));
		}
		return main;
	}

	/** the screen of the doctor at row (1 = first) of the doctors tab, once the server's detail is shown */
	static Activity detail(MainTabActivity main, int row) throws Exception {
		((ListView) main.findViewById(R.id.lstView_doctor)).performItemClick(null, row, 0);
		Activity detail = next(main);
		// The patient count text appears only once the server's detail reply is shown, so later
		// reads see the server's data.
		waitUntil(() -> texts(detail.findViewById(R.id.txt_patient_number)).contains("patients"));
		return detail;
	}

	/** another related patient rates the doctor through the stand-in */
	static void rate(JSONObject doctor, String grade, String text, String diseases) throws Exception {
		// The rater is related to the doctor before rating, which also adds one to the doctor's
		// patient count.
		JSONObject rater = register(false, "Rater " + seq);
		relate(doctor, rater);
		// The grade goes as a string, e.g. "4", which the detail screen shows as 4.0.
		HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/ratings/to_doctor/add", new JSONObject().put("doctor_id", id(doctor))
				.put("patient_id", id(rater)).put("rating", grade).put("rating_text", text).put("patient_diseases", diseases), null);
	}

	/** a paid month of 深度咨询 (30 call minutes) with the doctor, put in the stand-in's store */
	static void plan(JSONObject patient, JSONObject doctor) {
		BackendStore.Order order = new BackendStore.Order();
		order.orderId = "T" + seq++;
		order.patientId = id(patient);
		order.doctorId = id(doctor);
		order.level = 1;
		order.productName = "深度咨询";
		order.months = 1;
		order.paid = true;
		order.start = System.currentTimeMillis();
		// 30 days in milliseconds, 2,592,000,000, is more than an int holds, so the 30L keeps the
		// product long.
		order.end = order.start + 30L * 24 * 3600 * 1000;
		// 1800 seconds are the 30 call minutes the detail screen shows for the plan.
		order.callSeconds = 1800;
		synchronized (BackendServer.store()) {
			BackendServer.store().orders.add(order);
		}
	}

	static String dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Empty when no dialog was shown or the latest one is dismissed, so waits on contains keep
		// polling.
		return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
	}

	@Test
	public void myDoctorsAToZ() throws Exception {
		JSONObject patient = register(false, "Pat"), zhang = register(true, "Zhang Wei");
		relate(zhang, patient);
		relate(register(true, "Li Na"), patient);
		// A doctor related only to another patient, who must not show in this patient's list.
		relate(register(true, "Other Doc"), register(false, "Someone"));
		MainTabActivity main = doctorsTab(patient, "Zhang Wei", "Li Na");
		String list = texts(main.findViewById(R.id.lstView_doctor));
		// The list is grouped under first letters, each heading on the line above its names, so
		// the L group comes before the Z group.
		assertTrue(list, list.indexOf("L\nLi Na") < list.indexOf("Z\nZhang Wei"));
		assertFalse(list.contains("Other Doc"));
		assertEquals(2, PatientManager.getInstance().getDoctorListfromDB(id(patient)).size());
		// a reply that fails to parse (one doctor without a picture id) releases no one
		BackendServer.store().findAccount(id(zhang)).profilePictureThumbnailId = null;
		int[] code = {0};
		PatientManager.getInstance().getDoctorList(main, patient.getString("patient_id"), (c, reason, doctors) -> code[0] = c);
		waitUntil(() -> code[0] == 1);
		for (Doctor doctor : PatientManager.getInstance().getDoctorListfromDB(id(patient))) {
			assertEquals(2, doctor.getStatus());
		}
	}

	@Test
	public void doctorDetailCallAndRelease() throws Exception {
		JSONObject patient = register(false, "Pat"), li = register(true, "Li Na"), zhang = register(true, "Zhang Wei");
		relate(li, patient);
		BackendStore.Relation relation = relate(zhang, patient);
		// The rater gives this doctor a second patient, hence "Has 2 patients"; the plan adds its
		// product name and 30 call minutes to the detail.
		rate(li, "4", "Kind and clear", "Cough");
		plan(patient, li);
		MainTabActivity main = doctorsTab(patient, "Li Na", "Zhang Wei");
		Activity detail = detail(main, 1);
		String screen = texts(detail.getWindow().getDecorView());
		assertTrue(screen, screen.contains("Has 2 patients") && screen.contains("Kind and clear") && screen.contains("4.0")
				&& screen.contains("深度咨询") && screen.contains("电话：30分钟"));
		// With a plan, the call button starts a dial intent to the number the server gave.
		detail.findViewById(R.id.txt_call_phone).performClick();
		Intent[] call = new Intent[1];
		waitUntil(() -> (call[0] = shadowOf(detail).getNextStartedActivity()) != null);
		assertEquals("tel:4000000000", call[0].getData().toString());
		// Pausing and resuming the detail, as coming back from a call does, makes it show the
		// prompt to rate the doctor.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(detail);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(detail);
		waitUntil(() -> texts(detail.getWindow().getDecorView()).contains("我要打分"));

		// Row 2 is the second doctor, who has no plan, so the call button shows an upgrade dialog;
		// btn_left closes it.
		Activity zhangDetail = detail(main, 2);
		zhangDetail.findViewById(R.id.txt_call_phone).performClick();
		waitUntil(() -> dialogTexts().contains("Upgrade"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
		zhangDetail.findViewById(R.id.txt_more).performClick();
		// Releasing from the more menu finishes the screen, and the server sets the stored
		// relation's status to 4.
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_relieve_relationship).performClick();
		waitUntil(() -> zhangDetail.isFinishing());
		assertEquals(4, relation.status);
	}

	@Test
	public void ratingsListAndAddRating() throws Exception {
		JSONObject patient = register(false, "Pat"), doctor = register(true, "Li Na");
		relate(doctor, patient);
		rate(doctor, "3", "Patient and careful", "Fever");
		Activity detail = detail(doctorsTab(patient, "Li Na"), 1);
		// pingfen opens the ratings list; txtview_right there opens the form to add a rating.
		detail.findViewById(R.id.pingfen).performClick();
		waitUntil(() -> texts(detail.getWindow().getDecorView()).contains("Patient and careful"));
		assertTrue(texts(detail.getWindow().getDecorView()).contains("Fever"));
		detail.findViewById(R.id.txtview_right).performClick();
		waitUntil(() -> detail.findViewById(R.id.editer_sick) != null);
		((EditText) detail.findViewById(R.id.edt_content)).setText("Very helpful");
		((EditText) detail.findViewById(R.id.editer_sick)).setText("Asthma");
		detail.findViewById(R.id.txtview_right).performClick();
		// Sent without touching the rating bar, the rating is refused with the app's server-error
		// toast; after setting five stars it is accepted.
		waitUntil(() -> "服务端出现异常,请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		((RatingBar) detail.findViewById(R.id.progress)).setRating(5);
		detail.findViewById(R.id.txtview_right).performClick();
		waitUntil(() -> detail.findViewById(R.id.refreshlistview) != null
				&& texts(detail.findViewById(R.id.refreshlistview)).contains("Very helpful"));
		String list = texts(detail.getWindow().getDecorView());
		// The new rating is listed above the existing one, with its disease text above the
		// other's.
		assertTrue(list, list.contains("Li Na") && list.indexOf("Very helpful") < list.indexOf("Patient and careful")
				&& list.indexOf("Asthma") < list.indexOf("Fever"));
		// Pressing txtview_right again now shows a dialog with layout_bg instead of another form.
		detail.findViewById(R.id.txtview_right).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.layout_bg) != null);
	}

	@Test
	public void relationChangesShowPopupsAndUpdateList() throws Exception {
		JSONObject patient = register(false, "Pat"), zhang = register(true, "Zhang Wei"), wu = register(true, "Wu Lei");
		BackendStore.Relation wuRelation = relate(wu, patient);
		plan(patient, wu);
		// The app starts with only the second doctor related; the first doctor's relation is added
		// afterwards with status 1, then change accepts it.
		MainTabActivity main = doctorsTab(patient, "Wu Lei");
		BackendStore.Relation zhangRelation = relate(zhang, patient);
		zhangRelation.status = 1;
		change(zhangRelation, 1);
		change(wuRelation, 2);
		// A push with the go_recommendation action, then pause and resume, makes the foreground
		// app fetch relation changes; each change gives its own dialog.
		XGNotification push = new XGNotification();
		push.setCustomAction("go_recommendation");
		AppContext.getAppContext().setXgNotification(push);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		waitUntil(() -> ShadowDialog.getShownDialogs().size() >= 2);
		String popups = texts(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView())
				+ texts(ShadowDialog.getShownDialogs().get(1).getWindow().getDecorView());
		assertTrue(popups, popups.contains("Wu Lei医生决定于你解除医患关系") && popups.contains("Zhang Wei\n已经添加你了"));
		waitUntil(() -> texts(main.findViewById(R.id.lstView_doctor)).contains("Zhang Wei"));
		// a list reply sent before the release can still land after it; the one sent on resume marks Wu released again
		waitUntil(() -> PatientManager.getInstance().getDoctorfromDB(id(wu)).getStatus() == 5);
		// The last relation change record on the server has trigger type 5.
		assertEquals("5", BackendServer.store().relationChanges.get(BackendServer.store().relationChanges.size() - 1).triggerType + "");
	}

	@Test
	public void newRelationPopsUpAfterReleasePopupConfirmed() throws Exception {
		JSONObject patient = register(false, "Pat"), wu = register(true, "Wu Lei"), zhang = register(true, "Zhang Wei");
		MainTabActivity main = doctorsTab(patient);
		change(relate(wu, patient), 2);
		relationPopup(main, "Wu Lei医生决定与你解除医患关系");
		// btn_right confirms the release popup before the next change is added.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		// the stand-in marks changes read to the second: the new relation comes a second later
		change(relate(zhang, patient), 1).time += 1000;
		relationPopup(main, "Zhang Wei\n已经添加你了");
	}

	/** the relation push reaching the app in the foreground, until its popup shows text */
	static void relationPopup(MainTabActivity main, String text) throws Exception {
		// Setting the push and then pausing and resuming the main tab repeats what a push reaching
		// the foreground app does; the wait ends once the latest shown dialog contains text.
		XGNotification push = new XGNotification();
		push.setCustomAction("go_recommendation");
		AppContext.getAppContext().setXgNotification(push);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		waitUntil(() -> dialogTexts().contains(text));
	}

	@Test
	public void rateDoctorAddedByRelationChange() throws Exception {
		JSONObject patient = register(false, "Pat"), zhang = register(true, "Zhang Wei");
		change(relate(zhang, patient), 1);
		MainTabActivity main = doctorsTab(patient, "Zhang Wei");
		waitUntil(() -> dialogTexts().contains("已经添加你了"));
		Activity detail = detail(main, 1);
		detail.findViewById(R.id.pingfen).performClick();
		waitUntil(() -> detail.findViewById(R.id.refreshlistview) != null);
	}

	/** the doctor accepting (1) or releasing (2) the patient, as the doctor's side of the stand-in records it */
	static BackendStore.RelationChange change(BackendStore.Relation relation, int changeType) {
		BackendStore.RelationChange change = new BackendStore.RelationChange();
		change.doctorId = relation.doctorId;
		change.patientId = relation.patientId;
		change.changeType = changeType;
		// Trigger type is 1 for an accept and 4 otherwise, and the relation's status moves to 2 or
		// 4 to match; any changeType other than 1 counts as a release.
		change.triggerType = changeType == 1 ? 1 : 4;
		change.time = System.currentTimeMillis();
		// Status and record change under one monitor hold, so the server never sees one without
		// the other.
		synchronized (BackendServer.store()) {
			relation.status = changeType == 1 ? 2 : 4;
			BackendServer.store().relationChanges.add(change);
		}
		return change;
	}

	@Test
	public void vipUpgradeUnpaidThenPaidAndCurrentPlan() throws Exception {
		JSONObject patient = register(false, "Pat"), li = register(true, "Li Na");
		relate(li, patient);
		MainTabActivity main = doctorsTab(patient, "Li Na");
		Activity vip = vipService(main, "Li Na");
		// find locates the row whose text is exactly "Upgrade service", and clicking it opens the
		// upgrade page with its ￥300.00 price.
		find(vip.findViewById(R.id.refreshlistview), "Upgrade service").performClick();
		waitUntil(() -> texts(vip.getWindow().getDecorView()).contains("￥300.00"));
		EditText months = vip.findViewById(R.id.editer_month);
		// With the month field cleared, plus gives "2"; after a second plus the final price still
		// reads ￥300.00.
		months.setText("");
		vip.findViewById(R.id.imgview_plus).performClick();
		assertEquals("2", months.getText().toString());
		vip.findViewById(R.id.imgview_plus).performClick();
		assertEquals("￥300.00", ((TextView) vip.findViewById(R.id.textview_final_price)).getText().toString());
		vip.findViewById(R.id.btn_gotopay).performClick();
		// After go-to-pay only the weixin row stays visible; the Alipay, bank and test rows are
		// gone.
		waitUntil(() -> vip.findViewById(R.id.relative_weixin) != null);
		waitUntil(() -> vip.findViewById(R.id.relative_zhifubao).getVisibility() == View.GONE);
		assertEquals(View.GONE, vip.findViewById(R.id.relative_bank).getVisibility());
		assertEquals(View.GONE, vip.findViewById(R.id.relative_test).getVisibility());
		assertEquals(View.VISIBLE, vip.findViewById(R.id.relative_weixin).getVisibility());
		// Before setPaidForTest the payment does not complete, so the app asks whether it was paid
		// and the newest order in the store stays unpaid; txtview_left leaves that question.
		vip.findViewById(R.id.relative_weixin).performClick();
		waitUntil(() -> texts(vip.getWindow().getDecorView()).contains("已支付？"));
		BackendStore.Order order = BackendServer.store().orders.get(BackendServer.store().orders.size() - 1);
		assertFalse(order.paid);
		vip.findViewById(R.id.txtview_left).performClick();
		// The flag is reset in finally so later tests start with payments not completing.
		WxPay.setPaidForTest(true);
		try {
			vip.findViewById(R.id.relative_weixin).performClick();
			waitUntil(() -> texts(vip.getWindow().getDecorView()).contains("恭喜您成为Li Na医生的深度咨询用户！"));
		} finally {
			WxPay.setPaidForTest(false);
		}
		assertTrue(BackendServer.store().orders.get(BackendServer.store().orders.size() - 1).paid);
		vip.findViewById(R.id.btn_paysuccess).performClick();
		assertTrue(vip.isFinishing());
		// The VIP screen, reopened, now lists the bought plan with the text 过期.
		Activity again = vipService(main, "过期");
		// txtview_notify opens the current plan; btn_xufei starts a renewal, paid through the same
		// weixin row.
		again.findViewById(R.id.txtview_notify).performClick();
		waitUntil(() -> texts(again.getWindow().getDecorView()).contains("您购买了\"Li Na\"医生的\"深度咨询\"服务"));
		again.findViewById(R.id.btn_xufei).performClick();
		waitUntil(() -> texts(again.getWindow().getDecorView()).contains(again.getString(R.string.xufei)));
		again.findViewById(R.id.btn_gotopay).performClick();
		waitUntil(() -> again.findViewById(R.id.relative_weixin) != null);
		WxPay.setPaidForTest(true);
		try {
			again.findViewById(R.id.relative_weixin).performClick();
			waitUntil(() -> texts(again.getWindow().getDecorView()).contains("支付成功"));
		} finally {
			WxPay.setPaidForTest(false);
		}
		BackendStore.Order renewal = BackendServer.store().orders.get(BackendServer.store().orders.size() - 1);
		// The renewal covers 180 days: (end - start) divided by 86,400,000 ms per day.
		assertEquals(180, (renewal.end - renewal.start) / (24 * 3600 * 1000L));
	}

	/** the VIP services screen opened from the profile tab, once it shows text */
	static Activity vipService(MainTabActivity main, String text) throws Exception {
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(2);
		waitUntil(() -> main.findViewById(R.id.txtview_vip) != null);
		main.findViewById(R.id.txtview_vip).performClick();
		Activity vip = next(main);
		waitUntil(() -> texts(vip.findViewById(R.id.refreshlistview)).contains(text));
		return vip;
	}

	/** the first view under root that shows text */
	static View find(View root, String text) {
		// Depth-first search in child order, matching the whole text exactly; returns null when no
		// view matches, or when root is neither a matching TextView nor a ViewGroup.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void terminatePlanWithRefundAndCashBackAfterRelease() throws Exception {
		JSONObject patient = register(false, "Pat"), li = register(true, "Li Na"), wu = register(true, "Wu Lei");
		relate(li, patient);
		BackendStore.Relation wuRelation = relate(wu, patient);
		// Two paid plans; the first doctor's is second-to-last in the orders list and the second
		// doctor's is last.
		plan(patient, li);
		plan(patient, wu);
		MainTabActivity main = doctorsTab(patient, "Li Na", "Wu Lei");
		Activity vip = vipService(main, "过期");
		vip.findViewById(R.id.txtview_notify).performClick();
		waitUntil(() -> vip.findViewById(R.id.txtview_terminal_service) != null);
		vip.findViewById(R.id.txtview_terminal_service).performClick();
		waitUntil(() -> vip.findViewById(R.id.checkbox_two) != null);
		((CheckBox) vip.findViewById(R.id.checkbox_two)).setChecked(true);
		((EditText) vip.findViewById(R.id.edt_content)).setText(new String(new char[201]).replace('\0', 'x'));
		vip.findViewById(R.id.btn_gotopay).performClick();
		// Idling the main looper lets the toast and any screen change settle before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("太长啦~") && vip.findViewById(R.id.btn_next) == null);
		((EditText) vip.findViewById(R.id.edt_content)).setText("Slow");
		vip.findViewById(R.id.btn_gotopay).performClick();
		refundForm(vip);
		BackendStore.Order liPlan = BackendServer.store().orders.get(BackendServer.store().orders.size() - 2);
		// The refund is "100", the reasons include "102", the memo is the text typed, and the bank
		// field ends with the card number and card name entered in refundForm.
		assertEquals("100", liPlan.refund);
		assertTrue(liPlan.reasons + liPlan.memo + liPlan.bank, liPlan.refundAsked && liPlan.reasons.contains("102")
				&& liPlan.memo.equals("Slow") && liPlan.bank.endsWith("6222020200112233445 Pat"));
		vip.findViewById(R.id.btn_paysuccess).performClick();

		// Releasing the second doctor while that doctor's plan is still paid makes the popup's
		// confirm button open the refund form for that plan.
		change(wuRelation, 2);
		XGNotification push = new XGNotification();
		push.setCustomAction("go_recommendation");
		AppContext.getAppContext().setXgNotification(push);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		waitUntil(() -> dialogTexts().contains("Wu Lei医生决定于你解除医患关系"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		refundForm(next(main));
		assertTrue(BackendServer.store().orders.get(BackendServer.store().orders.size() - 1).refundAsked);
	}

	/** the refund form for ￥100: a bank from the picker, one mistake per step, then the result screen */
	static void refundForm(Activity screen) throws Exception {
		// Waits for the ￥100 price first, so each click below lands on a loaded form.
		waitUntil(() -> texts(screen.findViewById(R.id.txtview_price)).contains("￥100"));
		// Next with empty fields gives the missing-info toast; picking the first bank in the
		// picker and typing card number and name lets next move on.
		screen.findViewById(R.id.btn_next).performClick();
		assertEquals("请输入退款相关信息", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.edit_bankname).performClick();
		waitUntil(() -> screen.findViewById(R.id.lstView_doctor) != null && ((ListView) screen.findViewById(R.id.lstView_doctor)).getCount() > 0);
		((ListView) screen.findViewById(R.id.lstView_doctor)).performItemClick(null, 0, 0);
		waitUntil(() -> screen.findViewById(R.id.edit_cardnumber) != null);
		((EditText) screen.findViewById(R.id.edit_cardnumber)).setText("6222020200112233445");
		((EditText) screen.findViewById(R.id.edit_cardname)).setText("Pat");
		screen.findViewById(R.id.btn_next).performClick();
		waitUntil(() -> screen.findViewById(R.id.btn_apply) != null);
		// Apply without a password toasts, a wrong one gets the passworerror toast from the
		// server, and "abc123" completes the request.
		screen.findViewById(R.id.btn_apply).performClick();
		assertEquals("请输入询医密码", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.edit_password)).setText("wrong1");
		screen.findViewById(R.id.btn_apply).performClick();
		waitUntil(() -> screen.getString(R.string.passworerror).equals(ShadowToast.getTextOfLatestToast()));
		((EditText) screen.findViewById(R.id.edit_password)).setText("abc123");
		screen.findViewById(R.id.btn_apply).performClick();
		waitUntil(() -> texts(screen.getWindow().getDecorView()).contains("询医会在10个工作日内处理退款"));
	}

	@Test
	public void recommendDoctorToFriends() throws Exception {
		JSONObject patient = register(false, "Pat"), li = register(true, "Li Na"), friend = register(false, "Friend");
		relate(li, patient);
		MainTabActivity main = doctorsTab(patient, "Li Na");
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(2);
		waitUntil(() -> main.findViewById(R.id.txt_recommendation) != null);
		main.findViewById(R.id.txt_recommendation).performClick();
		Activity choose = next(main);
		waitUntil(() -> texts(choose.findViewById(R.id.lstView_doctor)).contains("Li Na"));
		((ListView) choose.findViewById(R.id.lstView_doctor)).performItemClick(null, 1, 0);
		waitUntil(() -> choose.findViewById(R.id.edt_phone) != null);
		EditText phone = choose.findViewById(R.id.edt_phone);
		phone.setText("123");
		// "123" is refused as a phone number; icon_edit_delete clears the field before each new
		// number.
		choose.findViewById(R.id.btn_invite).performClick();
		assertEquals(choose.getString(R.string.is_not_phone_number), ShadowToast.getTextOfLatestToast());
		choose.findViewById(R.id.icon_edit_delete).performClick();
		// A registered user's mobile leads to a confirm dialog with a message field; confirming
		// stores a recommendation that the doctor's new_recommendation list then returns with the
		// friend's name and the message.
		phone.setText(friend.optString("mobile"));
		choose.findViewById(R.id.btn_invite).performClick();
		waitUntil(() -> dialogTexts().contains("确定向Li Na医生推荐你的好友吗?"));
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_content)).setText("A good doctor");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		waitUntil(() -> dialogTexts().contains("推荐成功！"));
		String referrals = HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/doctor/new_recommendation/list",
				new JSONObject().put("doctor_id", li.get("doctor_id")), null).getJsonObject().toString();
		assertTrue(referrals, referrals.contains("Friend") && referrals.contains("A good doctor"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();

		// A number from newMobile belongs to no account, so the app offers an SMS invite;
		// confirming shows the message screen with that number and the doctor's name.
		String stranger = newMobile();
		choose.findViewById(R.id.icon_edit_delete).performClick();
		phone.setText(stranger);
		choose.findViewById(R.id.btn_invite).performClick();
		waitUntil(() -> dialogTexts().contains("您的好友还未使用询医"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		waitUntil(() -> choose.findViewById(R.id.txt_send) != null);
		String sms = texts(choose.getWindow().getDecorView());
		assertTrue(sms, sms.contains(stranger) && sms.contains("我想推荐我的医生Li Na给你"));
	}

	@Test
	public void editProfileShownAfterNewStart() throws Exception {
		JSONObject patient = register(false, "Pat");
		MainTabActivity main = doctorsTab(patient);
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(2);
		waitUntil(() -> main.findViewById(R.id.relLayout_head) != null);
		main.findViewById(R.id.relLayout_head).performClick();
		Activity edit = next(main);
		edit.findViewById(R.id.layout_area).performClick();
		waitUntil(() -> edit.findViewById(R.id.region_country_grid_view) != null
				&& ((GridView) edit.findViewById(R.id.region_country_grid_view)).getCount() > 0);
		// The first item at each of two levels of the region grid, which the store later holds as
		// location code 001011001.
		for (int level = 0; level < 2; level++) {
			((GridView) edit.findViewById(R.id.region_country_grid_view)).performItemClick(null, 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitUntil(() -> edit.findViewById(R.id.layout_birthday) != null);
		edit.findViewById(R.id.layout_birthday).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog date = (AlertDialog) ShadowDialog.getLatestDialog();
		((WheelView) date.findViewById(R.id.year)).setCurrentItem(1990 - 1900);
		((WheelView) date.findViewById(R.id.month)).setCurrentItem(4);
		((WheelView) date.findViewById(R.id.day)).setCurrentItem(19);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		edit.findViewById(R.id.layout_gender).performClick();
		// The female button of the gender popup, stored as gender 2.
		shadowOf(edit.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.imgbtn_female).performClick();
		EditText name = edit.findViewById(R.id.edt_name);
		// An empty name is refused with a toast and the screen stays; with a name, save finishes
		// the screen.
		name.setText("");
		edit.findViewById(R.id.txt_title_save).performClick();
		assertEquals("请输入您的姓名，不可以保存成功", ShadowToast.getTextOfLatestToast());
		name.setText("WangFang");
		edit.findViewById(R.id.txt_title_save).performClick();
		waitUntil(() -> edit.isFinishing());
		BackendStore.Account account = BackendServer.store().findAccount(id(patient));
		// The server update can land after the screen finishes, so the name is awaited in the
		// store.
		waitUntil(() -> "WangFang".equals(account.name));
		assertEquals("WangFang 2 1990-5-20 001011001", account.name + " " + account.gender + " " + account.birthday + " " + account.locationCode);

		// A second WelcomeActivity start reads the profile again and shows the saved name, the
		// female label and the chosen area.
		MainTabActivity again = (MainTabActivity) start(WelcomeActivity.class);
		((TabHost) again.findViewById(R.id.tabhost)).setCurrentTab(2);
		waitUntil(() -> again.findViewById(R.id.txt_age) != null && texts(again.findViewById(R.id.txt_age)).startsWith("36"));
		String profile = texts(again.getWindow().getDecorView());
		assertTrue(profile, profile.contains("WangFang") && profile.contains(again.getString(R.string.female)) && profile.contains("东城"));
	}

	@Test
	public void settingsPasswordMobileCacheChatsAndLogout() throws Exception {
		JSONObject patient = register(false, "Pat");
		BackendStore.Account account = BackendServer.store().findAccount(id(patient));
		MainTabActivity main = doctorsTab(patient);
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(2);
		waitUntil(() -> main.findViewById(R.id.txt_setup) != null);
		main.findViewById(R.id.txt_setup).performClick();
		Activity settings = next(main);
		// An empty file in the cache dir; clearing the cache removes it and shows "0KB".
		new java.io.File(settings.getCacheDir(), "cached.txt").createNewFile();
		settings.findViewById(R.id.txt_clear_local_cache).performClick();
		assertEquals("0KB", ((TextView) settings.findViewById(R.id.txt_cache_size)).getText().toString());
		assertFalse(new java.io.File(settings.getCacheDir(), "cached.txt").exists());

		settings.findViewById(R.id.txt_fix_pwd).performClick();
		waitUntil(() -> settings.findViewById(R.id.edt_original_pwd) != null);
		((EditText) settings.findViewById(R.id.edt_original_pwd)).setText("abc123");
		((EditText) settings.findViewById(R.id.edt_new_pwd)).setText("xyz789");
		((EditText) settings.findViewById(R.id.edt_new_pwd_sure)).setText("xyz788");
		// Mismatched new passwords are refused with pwd_is_not_same; once they match, the server
		// stores the lowercase MD5 hex of the new password.
		settings.findViewById(R.id.txt_title_finish).performClick();
		assertEquals(settings.getString(R.string.pwd_is_not_same), ShadowToast.getTextOfLatestToast());
		((EditText) settings.findViewById(R.id.edt_new_pwd_sure)).setText("xyz789");
		settings.findViewById(R.id.txt_title_finish).performClick();
		waitUntil(() -> settings.findViewById(R.id.txt_fix_phone) != null);
		assertEquals(MD5Utils.getStringDigest("xyz789").toLowerCase(), account.password);
		// leaving before the reply: the old password is wrong now, and the reply finds the screen gone
		settings.findViewById(R.id.txt_fix_pwd).performClick();
		waitUntil(() -> settings.findViewById(R.id.edt_original_pwd) != null);
		((EditText) settings.findViewById(R.id.edt_original_pwd)).setText("abc123");
		((EditText) settings.findViewById(R.id.edt_new_pwd)).setText("xyz790");
		((EditText) settings.findViewById(R.id.edt_new_pwd_sure)).setText("xyz790");
		synchronized (BackendServer.store()) { // the reply waits until the screen has gone
			settings.findViewById(R.id.txt_title_finish).performClick();
			settings.onBackPressed();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the leaving slide ends
		}
		// One second of wall time for the held-back reply to be handled after the screen left; the
		// stored password must be unchanged.
		long end = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > end);
		assertEquals(MD5Utils.getStringDigest("xyz789").toLowerCase(), account.password);

		String mobile = newMobile();
		settings.findViewById(R.id.txt_fix_phone).performClick();
		waitUntil(() -> settings.findViewById(R.id.edt_new_mobile_phone) != null);
		// With empty fields the send-code button only toasts and stays enabled; with the original
		// mobile, password and a new mobile it starts its countdown.
		settings.findViewById(R.id.txt_send_identify).performClick();
		assertEquals(settings.getString(R.string.phone_cannot_null), ShadowToast.getTextOfLatestToast());
		assertTrue(settings.findViewById(R.id.txt_send_identify).isEnabled());
		((EditText) settings.findViewById(R.id.edt_original_mobile_phone)).setText(account.mobile);
		((EditText) settings.findViewById(R.id.edt_original_pwd)).setText("xyz789");
		((EditText) settings.findViewById(R.id.edt_new_mobile_phone)).setText(mobile);
		settings.findViewById(R.id.txt_send_identify).performClick();
		waitUntil(() -> ((TextView) settings.findViewById(R.id.txt_send_identify)).getText().toString().endsWith("秒后重发"));
		((EditText) settings.findViewById(R.id.edt_identify)).setText(BackendServer.getLastCheckCode(mobile));
		((EditText) settings.findViewById(R.id.edt_new_pwd)).setText("abc123");
		((EditText) settings.findViewById(R.id.edt_new_pwd_sure)).setText("abc123");
		settings.findViewById(R.id.txt_title_finish).performClick();
		waitUntil(() -> settings.findViewById(R.id.txt_fix_phone) != null);
		assertEquals(mobile, account.mobile);

		settings.findViewById(R.id.txt_clear_chat_records).performClick();
		// btn_left confirms both dialogs: clearing chats toasts clear_success, and exit opens
		// LoginActivity and clears the last login state.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
		assertEquals(settings.getString(R.string.clear_success), ShadowToast.getTextOfLatestToast());
		settings.findViewById(R.id.txt_exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
		assertEquals(com.brarania.patient.ui.login.LoginActivity.class, next(settings).getClass());
		assertFalse(com.brarania.common.business.LoginManager.getInstance().getLastLoginState(settings));
	}

	@Test
	public void helpAboutAgreementAndFeedback() throws Exception {
		JSONObject patient = register(false, "Pat");
		relate(register(true, "Li Na"), patient);
		MainTabActivity main = doctorsTab(patient, "Li Na");
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(2);
		waitUntil(() -> main.findViewById(R.id.txt_about_us) != null);
		main.findViewById(R.id.txt_about_us).performClick();
		Activity about = next(main);
		// The about screen shows the version string; the agreement view loads the bundled asset,
		// whose text is read straight from the assets to check its title.
		assertTrue(texts(about.getWindow().getDecorView()).contains(about.getString(R.string.version)));
		about.findViewById(R.id.txt_agreement).performClick();
		waitUntil(() -> about.findViewById(R.id.web_agreement) != null);
		assertEquals("file:///android_asset/agreement_both.html", shadowOf((WebView) about.findViewById(R.id.web_agreement)).getLastLoadedUrl());
		// The \A delimiter makes Scanner return the whole stream as one token.
		assertTrue(new java.util.Scanner(about.getAssets().open("agreement_both.html"), "UTF-8").useDelimiter("\\A").next().contains("询医用户协议"));

		Activity vip = vipService(main, "Li Na");
		// txtview_unfriend shows the benefits page; each btnadvance moves on, first to the FAQ
		// page, then to the feedback form.
		vip.findViewById(R.id.txtview_unfriend).performClick();
		waitUntil(() -> vip.findViewById(R.id.btnadvance) != null);
		assertPage(shadowOf((WebView) vip.findViewById(R.id.web_agreement)).getLastLoadedUrl(), "/benefits_joinvip.htm", "深度咨询");
		vip.findViewById(R.id.btnadvance).performClick();
		waitUntil(() -> shadowOf((WebView) vip.findViewById(R.id.web_agreement)).getLastLoadedUrl().endsWith("/patient_faq.htm"));
		assertPage(shadowOf((WebView) vip.findViewById(R.id.web_agreement)).getLastLoadedUrl(), "/patient_faq.htm", "退款");
		vip.findViewById(R.id.btnadvance).performClick();
		waitUntil(() -> vip.findViewById(R.id.btn_submit) != null);
		// Empty feedback toasts; filled in, the server stores content, contact and original_id,
		// the last being the patient's id.
		vip.findViewById(R.id.btn_submit).performClick();
		assertEquals(vip.getString(R.string.feedback_content_not_empty), ShadowToast.getTextOfLatestToast());
		((EditText) vip.findViewById(R.id.edt_content)).setText("Please add video calls");
		((EditText) vip.findViewById(R.id.edt_account)).setText("pat@mail.example");
		vip.findViewById(R.id.btn_submit).performClick();
		waitUntil(() -> vip.getString(R.string.feedback_successed).equals(ShadowToast.getTextOfLatestToast()));
		JSONObject feedback = BackendServer.store().suggestions.get(BackendServer.store().suggestions.size() - 1);
		assertEquals("Please add video calls pat@mail.example " + id(patient), feedback.getString("content") + " "
				+ feedback.getString("contact") + " " + feedback.getString("original_id"));
	}

	/** the help page at url is the stand-in's page of that name and shows text */
	static void assertPage(String url, String name, String text) throws Exception {
		// The page must lie under Constants.SERVER and end with name; it is fetched again over
		// HttpURLConnection to check its text.
		assertTrue(url, url.startsWith(Constants.SERVER) && url.endsWith(name));
		java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		assertTrue(new java.util.Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains(text));
	}

	@Test
	public void complainAboutDoctorFromChat() throws Exception {
		JSONObject patient = register(false, "Pat"), li = register(true, "Li Na");
		relate(li, patient);
		Activity detail = detail(doctorsTab(patient, "Li Na"), 1);
		detail.findViewById(R.id.txt_send_message).performClick();
		waitUntil(() -> detail.findViewById(R.id.imgView_complain) != null);
		detail.findViewById(R.id.imgView_complain).performClick();
		waitUntil(() -> detail.findViewById(R.id.btn_tousu) != null);
		assertTrue(texts(detail.getWindow().getDecorView()).contains("选择投诉Li Na医生的理由"));
		((CheckBox) ((ViewGroup) detail.findViewById(R.id.relative_checkbox)).getChildAt(1)).setChecked(true);
		((EditText) detail.findViewById(R.id.edt_content)).setText(new String(new char[201]).replace('\0', 'x'));
		// 201 characters are refused with a toast; a short text is then accepted.
		detail.findViewById(R.id.btn_tousu).performClick();
		assertEquals("太长啦~ 请删掉1个字再发送", ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.edt_content)).setText("Unanswered");
		detail.findViewById(R.id.btn_tousu).performClick();
		waitUntil(() -> "投诉成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject complaint = BackendServer.store().complaints.get(BackendServer.store().complaints.size() - 1);
		assertEquals(id(li) + " [\"001\",\"002\"] Unanswered", complaint.getLong("doctor_id") + " " + complaint.get("reason_codes") + " "
				+ complaint.getString("description"));
		// After 100 ms on the main looper the complaint form is gone.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertTrue(detail.findViewById(R.id.btn_tousu) == null);
		// A second complaint against the same doctor opens the form again, but submitting it shows
		// a dialog asking to wait.
		detail.findViewById(R.id.imgView_complain).performClick();
		waitUntil(() -> detail.findViewById(R.id.btn_tousu) != null);
		((EditText) detail.findViewById(R.id.edt_content)).setText("No answer yet");
		detail.findViewById(R.id.btn_tousu).performClick();
		waitUntil(() -> dialogTexts().contains("请耐心等待"));
	}
}
