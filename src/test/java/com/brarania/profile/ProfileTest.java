/*
 * Drives the doctor app through its profile tab end to end: each test registers a new doctor
 * account with the backend, saves that login on the device and starts the app, then taps through
 * screens and checks what they show. The helpers post JSON requests, read and tap views by id or
 * by shown text, and wait for replies. The field main holds the last started tab screen and mobile
 * the registered number, both set by signIn and restart, so tests must call signIn before using
 * them. Orders and money checks build on vipOverview, which leaves three paid VIP orders on the
 * server.
 */
package com.brarania.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brarania.AppTest;
import com.brarania.common.AppContext;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.ui.common.TagListView;
import com.brarania.common.constant.Constants;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.common.util.MD5Utils;
import com.brarania.doctor.ui.MainTabActivity;
import com.brarania.doctor.ui.login.LoginActivity;
import com.brarania.doctor.ui.login.controller.protection.ModifyEncryptActivity;
import com.brarania.doctor.ui.wellcome.WelcomeActivity;
import com.brarania.doctor.ui.login.controller.RegisterUserInfoFragment;
import com.welsanex.askdr.R;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.ProfileArea;

/**
 * The doctor's own profile, VIP income, bank account, withdrawals and settings (tab "我的").
 */
public class ProfileTest extends AppTest {
	/**
	 * Each run starts at a point picked from the clock, spaced in steps of 100. For a nonnegative
	 * nanoTime the start lies between 13700000000 and 13799999900. Doctors' numbers and patients'
	 * ids both take the next value, so none repeat within a run.
	 */
	private static long nextMobile = 13700000000L + System.nanoTime() % 1000000 * 100;
	/**
	 * The number the current doctor registered with; the mobile-change test types it as the old
	 * number.
	 */
	private String mobile;
	/**
	 * Set by restart, so tests can go back to the tab screen after opening other screens.
	 */
	private Activity main;

	/** registers a fresh doctor at the stand-in, keeps the login as LoginManager does and starts the app on tab "我的" */
	private Activity signIn() throws Exception {
		// An SMS code has to be requested first, because registration must send back the check
		// code that the server recorded for this number.
		mobile = String.valueOf(nextMobile++);
		post("/sms/checkcode/send", "mobile", mobile, "applicationID", "4");
		// The password is sent as its MD5 digest, and saveDoctor below gets the same digest, so
		// the saved login matches the account.
		JSONObject doctor = post("/register/doctor/account_reg2", "account", mobile, "password", MD5Utils.getStringDigest("abc123"),
				"check_code", BackendServer.getLastCheckCode(mobile), "doctor_name", "王明", "gender", 1, "birthday", "1975-05-01",
				"location_code", "001011001", "job_title", "主治医师", "teaching_title", 3, "hospital_id", 1001, "department_id", 1);
		DoctorManager.getInstance().saveDoctor(AppContext.getAppContext(), doctor, MD5Utils.getStringDigest("abc123"));
		return restart("王明");
	}

	/** starts the app from the saved login and waits for the profile the server keeps */
	private Activity restart(String name) throws Exception {
		// Both the field and the local variable are set; the lambda below needs the effectively
		// final local.
		Activity main = this.main = start(WelcomeActivity.class);
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(2);
		// A nonempty job title shows that the server's profile has arrived, not only the name held
		// in the saved login.
		waitUntil(() -> text(main, R.id.txt_name).equals(name) && !text(main, R.id.job_title).isEmpty());
		return main;
	}

	/** a patient pays the current doctor for months of a VIP product (the patient app's order) */
	private static void order(String patient, String product, int level, int price, int months) {
		ProfileArea.VipOrder order = new ProfileArea.VipOrder();
		// The order goes to whoever is logged in, so signIn must run first.
		order.doctorId = Long.parseLong(((Doctor) AppContext.getAppContext().getCurrentUser()).getDoctorId());
		// Patients draw their ids from the same counter as mobiles, so each order has its own
		// patient.
		order.patientId = nextMobile++;
		order.patientName = patient;
		order.productName = product;
		order.productLevel = level;
		order.unitPrice = BigDecimal.valueOf(price);
		order.months = months;
		order.paid = order.start = new Date();
		// 30L keeps the product in long: for 2 months, 2 × 30 × 24 × 3600 × 1000 = 5,184,000,000,
		// which is past the int limit.
		order.end = new Date(order.start.getTime() + months * 30L * 24 * 3600 * 1000);
		ProfileArea.addOrder(order);
	}

	/** signs in, opens the VIP service with its three paid orders (¥800) and shows the VIP overview */
	private Activity vipOverview() throws Exception {
		// The VIP screen is opened before any order exists; the orders are added before btn_next
		// is tapped, so the next screen loads with them.
		Activity vip = next(clickOn(signIn(), R.id.txt_vip));
		order("张三", "深度咨询", 1, 100, 2);
		order("赵六", "深度咨询", 1, 100, 1);
		order("李四", "家庭医生", 2, 500, 1);
		click(vip, R.id.btn_next);
		// Income: 100 × 2 + 100 × 1 + 500 × 1 = 800.
		waitUntil(() -> vip.findViewById(R.id.txt_money) != null && text(vip, R.id.txt_money).equals("¥800.0"));
		return vip;
	}

	/**
	 * pairs alternate key and value; keys must be Strings, and an odd count fails on pairs[i + 1].
	 */
	private static JSONObject post(String path, Object... pairs) throws Exception {
		JSONObject json = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			json.put((String) pairs[i], pairs[i + 1]);
		}
		// The request is sent synchronously to the REGUTH_SERVICE base with "/v1" and the path
		// added, and the JSON body of the reply is returned.
		return HttpRequestUtil.sendRequestSync(Constants.REGUTH_SERVICE + "/v1" + path, json, AppContext.getAppContext()).getJsonObject();
	}

	/**
	 * The id must name a TextView that is on screen; otherwise the cast or the call fails.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the same activity so a click can be chained into next or another call.
	 */
	static Activity clickOn(Activity a, int id) {
		click(a, id);
		return a;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** lets replies in flight arrive (and a second tap count as a new one) */
	static void settle() throws Exception {
		// The deadline is in wall-clock time, so waitUntil keeps polling for about one second.
		long end = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** waits for a row showing text in the list and taps it (its own click listener, else the list's item click) */
	static void pick(Activity a, int listId, String text) throws Exception {
		// Polls until the list exists and one of its rows shows the text, because list data
		// arrives with a server reply.
		waitUntil(() -> a.findViewById(listId) != null && row((ListView) a.findViewById(listId), text) >= 0);
		ListView list = (ListView) a.findViewById(listId);
		int position = row(list, text);
		// The row is built fresh from the adapter with no view to reuse, so it is not the view the
		// list is showing; its listeners still come from the adapter.
		View row = list.getAdapter().getView(position, null, list);
		if (!tap(row, text)) {
			// Both position and id are the row index here.
			list.performItemClick(row, position, position);
		}
	}

	/** taps the view showing text under root, or its nearest ancestor with a click listener; false if none has one */
	static boolean tap(View root, String text) {
		// The text must be present under root: find returns null otherwise, and the loop would
		// then fail.
		View target = find(root, text);
		// The walk stops at root, so a listener above root is never used.
		while (target != root && !target.hasOnClickListeners()) {
			target = (View) target.getParent();
		}
		return target.hasOnClickListeners() && target.performClick();
	}

	/** the texts of all rows of a list, as its adapter makes them */
	static String rows(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, so rows scrolled off screen count too.
			out.append(texts(list.getAdapter().getView(i, null, list)));
		}
		return out.toString();
	}

	private static int row(ListView list, String text) {
		// The adapter is checked on every pass, so a list with no adapter yet gives -1 and pick
		// keeps waiting.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (find(list.getAdapter().getView(i, null, list), text) != null) {
				return i;
			}
		}
		return -1;
	}

	private static View find(View view, String text) {
		// The match must be exact; depth-first, the first matching view in child order wins.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static String toast() {
		// valueOf turns a missing toast into "null", so the equals checks in waits never throw.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsOwnProfile() throws Exception {
		Activity main = signIn();
		assertEquals("王明", text(main, R.id.txt_name));
		assertEquals("主治医师", text(main, R.id.job_title));
		// The numeric titles, hospital and department ids sent at registration come back as the
		// names checked here.
		assertEquals("讲师", text(main, R.id.txt_teaching_title));
		assertEquals("北京协和医院", text(main, R.id.txt_hospital_name));
		assertEquals("心血管内科", text(main, R.id.txt_department));
		// A new doctor has no patients yet.
		assertTrue(text(main, R.id.txt_patient_number).startsWith("0"));
	}

	@Test
	public void editsProfileThatSurvivesRestart() throws Exception {
		Activity edit = next(clickOn(signIn(), R.id.relLayout_head));
		// The hospital picker needs the province list to have loaded, and settle lets other
		// replies for this screen arrive first.
		waitUntil(() -> RegisterUserInfoFragment.provinceList != null);
		settle();
		// A one-character name is refused before any request is made, so the toast can be checked
		// at once.
		type(edit, R.id.edt_name, "李");
		click(edit, R.id.txt_title_save);
		assertEquals(edit.getString(R.string.name_lenth_tip), toast());
		type(edit, R.id.edt_name, "李华");
		click(edit, R.id.txt_technical_title);
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_sub_senior_doctor).performClick();
		click(edit, R.id.txt_teaching_title);
		ListView titles = (ListView) popup().findViewById(R.id.listView);
		// Picks the second entry (index 1) of the teaching-title popup; the restart check expects
		// the title shown at that position.
		titles.performItemClick(titles.getAdapter().getView(1, null, titles), 1, 1);
		click(edit, R.id.layout_choseHospital);
		// The same list is reused for province, then hospital, then department, so each pick waits
		// for the next level to replace the rows.
		pick(edit, R.id.lstView_province, "上海市");
		pick(edit, R.id.lstView_province, "复旦大学附属中山医院");
		pick(edit, R.id.lstView_province, "消化内科");
		waitUntil(() -> edit.findViewById(R.id.edt_career) != null);
		type(edit, R.id.edt_career, "擅长胃肠疾病的内镜诊治");
		click(edit, R.id.txt_title_save);
		waitUntil(edit::isFinishing);

		// Restarting reloads the profile from the server, so these checks prove the save reached
		// it.
		Activity main = restart("李华");
		assertEquals(main.getString(R.string.register_title_sub_senior_doctor), text(main, R.id.job_title));
		assertEquals("副教授", text(main, R.id.txt_teaching_title));
		assertEquals("复旦大学附属中山医院", text(main, R.id.txt_hospital_name));
		assertEquals("消化内科", text(main, R.id.txt_department));
		Activity again = next(clickOn(main, R.id.relLayout_head));
		waitUntil(() -> text(again, R.id.edt_career).equals("擅长胃肠疾病的内镜诊治"));
	}

	@Test
	public void editsOwnTags() throws Exception {
		Activity edit = next(clickOn(signIn(), R.id.relLayout_head));
		settle();
		((TagListView) edit.findViewById(R.id.tagListView_tags)).getChildAt(0).performClick();
		waitUntil(() -> edit.findViewById(R.id.tagListView_add_tag) != null);
		EditText slot = (EditText) edit.findViewById(R.id.edit_tag);
		// Pressing done with an empty slot adds nothing and gives a toast.
		slot.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(edit.getString(R.string.tag_cannot_null), toast());
		for (String tag : new String[] {"高血压", "糖尿病", "冠心病"}) {
			slot.setText(tag);
			slot.onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
		// Tapping a tag opens a popup whose delete entry removes that tag.
		tap(edit.findViewById(R.id.tagListView_add_tag), "糖尿病");
		popup().findViewById(R.id.txt_del_tag).performClick();
		click(edit, R.id.txt_title_save);
		waitUntil(() -> edit.findViewById(R.id.tagListView_tags) != null);
		// The saved list keeps the order the tags were added in, without the deleted one, and ends
		// with the add-tag entry.
		assertEquals("高血压\n冠心病\n" + edit.getString(R.string.add_tag) + "\n", texts(edit.findViewById(R.id.tagListView_tags)));

		Activity again = next(clickOn(restart("王明"), R.id.relLayout_head));
		waitUntil(() -> texts(again.findViewById(R.id.tagListView_tags)).startsWith("高血压\n冠心病\n"));
	}

	@Test
	public void showsQrCode() throws Exception {
		Activity qr = next(clickOn(signIn(), R.id.zxing));
		assertEquals("王明", text(qr, R.id.txt_name));
		// The QR image is only checked once btn_clean has been tapped.
		click(qr, R.id.btn_clean);
		assertTrue(((ImageView) qr.findViewById(R.id.textview_zxing)).getDrawable() != null);
		assertEquals(View.VISIBLE, qr.findViewById(R.id.textview_zx).getVisibility());
	}

	@Test
	public void opensVipServiceAndShowsItsPatients() throws Exception {
		vipOverview();
		// After the orders, a restart is needed before the current user is marked as having VIP
		// open; the wait below depends on it.
		Activity main = restart("王明");
		waitUntil(() -> ((Doctor) AppContext.getAppContext().getCurrentUser()).isOpenVip());
		Activity vip = next(clickOn(main, R.id.txt_vip));
		waitUntil(() -> text(vip, R.id.txt_money).equals("¥800.0"));
		String screen = rows(vip, R.id.listView);
		// The rows show each patient, product and unit price.
		assertTrue(screen, screen.contains("张三\n深度咨询\n100\n") && screen.contains("李四\n家庭医生\n500\n"));
	}

	@Test
	public void showsBillsByProductAndPatient() throws Exception {
		Activity check = clickOn(vipOverview(), R.id.txt_my_check);
		waitUntil(() -> check.findViewById(R.id.refresh_layout) != null);
		ExpandableListView bills = (ExpandableListView) check.findViewById(R.id.listView);
		ExpandableListAdapter adapter = bills.getExpandableListAdapter();
		// All three orders fall in one income group.
		waitUntil(() -> adapter.getGroupCount() == 1);
		assertTrue(texts(adapter.getGroupView(0, false, null, bills)).startsWith("¥ 800.00\n"));
		// Tapping the group header expands it, and its three patient rows load.
		bills.performItemClick(adapter.getGroupView(0, false, null, bills), 0, 0);
		waitUntil(() -> adapter.getChildrenCount(0) == 3);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			rows.append(texts(adapter.getChildView(0, i, i == 2, null, bills)));
		}
		// Amounts are unit price × months, so the first patient is 200.00; the second row has no
		// product name because it shares the first row's product, and the last row adds the total,
		// 200 + 100 + 500 = 800.
		assertEquals("张三\n" + check.getString(R.string.deepnessrefer) + "\n200.00\n赵六\n100.00\n李四\n"
				+ check.getString(R.string.radiobtn_familydoctor) + "\n500.00\n共计：800.00\n", rows.toString());

		order("钱七", "家庭医生", 2, 500, 1);
		// A swipe is not simulated, so the refresh listener is read from SwipeRefreshLayout's
		// private mListener field and called directly.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(check.findViewById(R.id.refresh_layout))).onRefresh();
		// A further 500 order makes the refreshed group 800 + 500 = 1300.
		waitUntil(() -> texts(adapter.getGroupView(0, false, null, bills)).startsWith("¥ 1300.00\n"));
	}

	/** fills the account form: holder, card number, bank (from the bank list) and the login password */
	private static void bind(Activity a, String number, String bank) throws Exception {
		// The bank list is picked from rather than typed, and the confirmation screen must repeat
		// holder, number and bank before the password step.
		waitUntil(() -> a.findViewById(R.id.edt_count_name) != null);
		type(a, R.id.edt_count_name, "王明");
		type(a, R.id.edt_count_num, number);
		click(a, R.id.txt_bank);
		pick(a, R.id.lstView_doctor, bank);
		waitUntil(() -> text(a, R.id.txt_bank).equals(bank));
		click(a, R.id.txt_next);
		waitUntil(() -> a.findViewById(R.id.edt_pwd) != null);
		assertEquals("王明" + number + bank, text(a, R.id.txt_count_name) + text(a, R.id.txt_num) + text(a, R.id.txt_bank));
		type(a, R.id.edt_pwd, "abc123");
		click(a, R.id.txt_next);
		// txt_bankTip appears only once the account is bound.
		waitUntil(() -> a.findViewById(R.id.txt_bankTip) != null);
	}

	@Test
	public void bindsViewsAndChangesBankAccount() throws Exception {
		Activity a = clickOn(vipOverview(), R.id.btn_withdraw);
		waitUntil(() -> a.findViewById(R.id.edt_count_name) != null);
		type(a, R.id.edt_count_name, "王明");
		type(a, R.id.edt_count_num, "6225880112345678");
		click(a, R.id.txt_next);
		// The bank is checked before the number: a full number with no bank gives the bank toast.
		assertEquals(a.getString(R.string.bank_null_tip), toast());
		click(a, R.id.txt_bank);
		pick(a, R.id.lstView_doctor, "招商银行");
		waitUntil(() -> text(a, R.id.txt_bank).equals("招商银行"));
		type(a, R.id.edt_count_num, "62258801");
		click(a, R.id.txt_next);
		// An 8-digit number is refused with the account-number toast.
		assertEquals(a.getString(R.string.account_num_tip), toast());
		type(a, R.id.edt_count_num, "6225880112345678");
		click(a, R.id.txt_next);
		waitUntil(() -> a.findViewById(R.id.edt_pwd) != null);
		type(a, R.id.edt_pwd, "abc124");
		click(a, R.id.txt_next);
		// The wrong password is only found by the server, so the toast has to be waited for.
		waitUntil(() -> toast().equals(a.getString(R.string.pwd_wrong_tip)));
		type(a, R.id.edt_pwd, "abc123");
		click(a, R.id.txt_next);
		// The tip shows the bank and the last four digits of the number, here 5678.
		waitUntil(() -> a.findViewById(R.id.txt_bankTip) != null && text(a, R.id.txt_bankTip).equals("到招商银行*5678"));
		// Opening the bill screen again shows the account bound above.
		Activity check = clickOn(next(clickOn(main, R.id.txt_vip)), R.id.txt_my_check);
		waitUntil(() -> check.findViewById(R.id.txt_account) != null);
		click(check, R.id.txt_account);
		waitUntil(() -> check.findViewById(R.id.txt_num) != null
				&& (text(check, R.id.txt_count_name) + text(check, R.id.txt_num) + text(check, R.id.txt_bank)).equals("王明6225880112345678招商银行"));

		click(check, R.id.txt_next);
		waitUntil(() -> check.findViewById(R.id.edt_count_name) != null);
		// With an account bound, the form's title reads as an update.
		assertEquals(check.getString(R.string.update_count), text(check, R.id.txt_title));
		bind(check, "6217000010002222333", "中国建设银行");
		// The new tip ends in 2333, the last four digits of the new number.
		waitUntil(() -> text(check, R.id.txt_bankTip).equals("到中国建设银行*2333"));
	}

	@Test
	public void withdrawsWithinTheBalance() throws Exception {
		Activity a = clickOn(vipOverview(), R.id.btn_withdraw);
		bind(a, "6225880112345678", "招商银行");
		assertEquals("¥800.0", text(a, R.id.txt_money));
		click(a, R.id.txt_withdraw);
		// An empty amount is refused at once; 1000 against a balance of 800 is refused only after
		// a reply.
		assertEquals("提现金额不能为空", toast());
		type(a, R.id.edt_money, "1000");
		click(a, R.id.txt_withdraw);
		waitUntil(() -> toast().equals(a.getString(R.string.NO_ENOUGH_MONEY)));
		type(a, R.id.edt_money, "300");
		click(a, R.id.txt_withdraw);
		waitUntil(() -> a.findViewById(R.id.txt_cash_tip) != null);
		assertEquals("成功提现 ¥ 300到招商银行*5678", text(a, R.id.txt_cash_tip) + text(a, R.id.txt_bank));
		click(a, R.id.txt_withdraw_complete);
		assertTrue(a.isFinishing());

		Activity vip = next(clickOn(main, R.id.txt_vip));
		// Balance after the first withdrawal: 800 − 300 = 500.
		waitUntil(() -> text(vip, R.id.txt_money).equals("¥500.0"));
		click(vip, R.id.btn_withdraw);
		waitUntil(() -> vip.findViewById(R.id.edt_money) != null);
		type(vip, R.id.edt_money, "200");
		click(vip, R.id.txt_withdraw);
		waitUntil(() -> vip.findViewById(R.id.txt_cash_tip) != null);
		click(vip, R.id.txt_withdraw_complete);
		Activity after = next(clickOn(main, R.id.txt_vip));
		// After the second, 500 − 200 = 300.
		waitUntil(() -> text(after, R.id.txt_money).equals("¥300.0"));
		click(after, R.id.txt_my_check);
		waitUntil(() -> after.findViewById(R.id.refresh_layout) != null);
		ExpandableListView bills = (ExpandableListView) after.findViewById(R.id.listView);
		// One income group plus one per withdrawal; the latest withdrawal is group 0.
		waitUntil(() -> bills.getExpandableListAdapter().getGroupCount() == 3);
		assertTrue(texts(bills.getExpandableListAdapter().getGroupView(0, false, null, bills)).contains("\n-¥ 200.00\n"));
		assertTrue(texts(bills.getExpandableListAdapter().getGroupView(1, false, null, bills)).contains("\n-¥ 300.00\n"));
	}

	static View popup() {
		// Reads the content of the latest popup window the app opened.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static String url(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.web_agreement)).getLastLoadedUrl();
	}

	@Test
	public void showsFaqFeedbackAgreementAndAbout() throws Exception {
		Activity vip = clickOn(vipOverview(), R.id.txt_help);
		waitUntil(() -> vip.findViewById(R.id.web_agreement) != null);
		assertEquals(AppContext.getAppContext().getWebUrl() + "/doctor_faq.htm", url(vip));

		Activity feedback = next(clickOn(main, R.id.txt_suggest));
		type(feedback, R.id.edt_content, "希望增加夜间提醒");
		click(feedback, R.id.btn_submit);
		assertEquals(feedback.getString(R.string.phone_error), toast());
		// A contact number typed with spaces is accepted.
		type(feedback, R.id.edt_account, "138 0000 0000");
		click(feedback, R.id.btn_submit);
		waitUntil(feedback::isFinishing);
		assertEquals(feedback.getString(R.string.feedback_successed), toast());

		Activity about = next(clickOn(main, R.id.txt_about_us));
		// The version row ends with the version string from resources.
		assertTrue(text(about, R.id.txt_version).endsWith(about.getString(R.string.version)));
		click(about, R.id.txt_agreement);
		waitUntil(() -> about.findViewById(R.id.web_agreement) != null);
		assertEquals(Constants.AgreeMent_Url, url(about));
	}

	@Test
	public void changesSettingsMobileAndPasswordThenLogsOut() throws Exception {
		Activity set = next(clickOn(signIn(), R.id.txt_setup));
		assertEquals(View.VISIBLE, set.findViewById(R.id.image_switch_off).getVisibility());
		click(set, R.id.layout_phone);
		// The switch turns on only after a reply, so the test waits for it.
		waitUntil(() -> set.findViewById(R.id.image_switch_on).getVisibility() == View.VISIBLE);
		click(set, R.id.txt_clear_local_cache);
		// Clearing the cache sets the size at once, without a reply.
		assertEquals("0KB", text(set, R.id.txt_cache_size));
		click(set, R.id.txt_clear_chat_records);
		assertEquals(set.getString(R.string.clear_success), toast());

		Activity questions = next(clickOn(set, R.id.txt_update_protection));
		assertEquals(ModifyEncryptActivity.class, questions.getClass());
		click(questions, R.id.encrypt_save);
		// Saving with no question chosen gives a toast; settle then lets pending replies finish.
		assertEquals("请选择问题1", toast());
		settle();
		for (int problem : new int[] {R.id.encrypt_problem1, R.id.encrypt_problem2}) {
			click(questions, problem);
			ListView list = (ListView) popup().findViewById(R.id.dataListView);
			// The first question in each popup is chosen.
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		}
		type(questions, R.id.encrypt_answer1, "张秀英");
		type(questions, R.id.encrypt_answer2, "上海");
		click(questions, R.id.encrypt_save);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "您的密保问题已经完成修改，非常感谢！") != null);
		// Closing the thank-you dialog also finishes the questions screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		assertTrue(questions.isFinishing());

		click(set, R.id.txt_fix_pwd);
		waitUntil(() -> set.findViewById(R.id.edt_original_pwd) != null);
		// The old password is typed with a trailing space, and the test expects the change to go
		// through.
		type(set, R.id.edt_original_pwd, "abc123 ");
		type(set, R.id.edt_new_pwd, "abc456");
		type(set, R.id.edt_new_pwd_sure, "abc457");
		click(set, R.id.txt_title_finish);
		assertEquals(set.getString(R.string.pwd_is_not_same), toast());
		type(set, R.id.edt_new_pwd_sure, "abc456");
		click(set, R.id.txt_title_finish);
		waitUntil(() -> set.findViewById(R.id.txt_fix_phone) != null);
		assertEquals(set.getString(R.string.fix_pwd_success), toast());
		// leaving before the reply: the old password is wrong now, and the reply finds the screen gone
		click(set, R.id.txt_fix_pwd);
		waitUntil(() -> set.findViewById(R.id.edt_original_pwd) != null);
		type(set, R.id.edt_original_pwd, "abc123");
		type(set, R.id.edt_new_pwd, "abc789");
		type(set, R.id.edt_new_pwd_sure, "abc789");
		// The lock is held while tapping, going back and letting the slide finish, so the reply is
		// handled after the screen has gone.
		synchronized (BackendServer.store()) { // the reply waits until the screen has gone
			click(set, R.id.txt_title_finish);
			set.onBackPressed();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the leaving slide ends
		}
		settle();
		// The latest toast is still the earlier success, so the late failure added none; the
		// password stays abc456.
		assertEquals(set.getString(R.string.fix_pwd_success), toast());

		String newMobile = String.valueOf(nextMobile++);
		click(set, R.id.txt_fix_phone);
		waitUntil(() -> set.findViewById(R.id.edt_original_mobile_phone) != null);
		type(set, R.id.edt_original_mobile_phone, mobile);
		type(set, R.id.edt_original_pwd, "abc456");
		type(set, R.id.edt_new_mobile_phone, newMobile);
		type(set, R.id.edt_new_pwd, "xyz789");
		type(set, R.id.edt_new_pwd_sure, "xyz789");
		click(set, R.id.txt_title_finish);
		// Without a check code the change is refused before any request.
		assertEquals(set.getString(R.string.identify_cannot_null), toast());
		click(set, R.id.txt_send_identify);
		waitUntil(() -> BackendServer.getLastCheckCode(newMobile) != null);
		type(set, R.id.edt_identify, BackendServer.getLastCheckCode(newMobile));
		click(set, R.id.txt_title_finish);
		waitUntil(() -> set.findViewById(R.id.txt_exit) != null);
		assertEquals(set.getString(R.string.fix_success), toast());

		Activity login = next(clickOn(set, R.id.txt_exit));
		assertEquals(LoginActivity.class, login.getClass());
		click(login, R.id.btn_login);
		waitUntil(() -> login.findViewById(R.id.edt_phone_number) != null);
		// The old number no longer exists, the password set just before the mobile change no
		// longer works, and only the new pair logs in; the empty third entry means no toast is
		// waited for.
		for (String[] attempt : new String[][] {{mobile, "abc123", "账号不存在"}, {newMobile, "abc456", "密码错误"}, {newMobile, "xyz789", ""}}) {
			type(login, R.id.edt_phone_number, attempt[0]);
			type(login, R.id.edt_password, attempt[1]);
			// settle makes each tap count as a new one.
			settle();
			click(login, R.id.btn_login);
			if (!attempt[2].isEmpty()) {
				waitUntil(() -> toast().equals(attempt[2]));
			}
		}
		// A working login leads to the tab screen.
		assertEquals(MainTabActivity.class, next(login).getClass());
	}
}
