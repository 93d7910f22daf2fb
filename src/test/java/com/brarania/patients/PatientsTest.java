/*
 * Drives the doctor app's patient screens end to end under Robolectric. Each test registers doctor
 * and patient accounts and sets up relations, invitations, tags or referrals with direct
 * synchronous HTTP requests. It then signs the doctor in, taps through the screens and checks the
 * rows, toasts, dialogs and popups shown, and often finishes by checking the server's answer or
 * the local database. Static helpers share the setup steps (patient, tags, signIn, patientsTab,
 * detail, tagGroups) and the UI steps (addByPhone, tapRow, pick, saveGroup, refer), and read the
 * screen back through rows, toast, dialog, popup and chip. Several helpers depend on order: toast
 * checks reset the shadow toast first, and dialog or popup waits compare against the one that was
 * latest before the tap.
 */
package com.brarania.patients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;
import android.widget.TabHost;
import android.widget.TextView;

import com.brarania.AppTest;
import com.brarania.common.AppContext;
import com.brarania.common.base.BaseFragmentActivity;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.chat.ChatDAO;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.XGNotification;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.common.util.MD5Utils;
import com.brarania.doctor.ui.MainTabActivity;
import com.brarania.doctor.ui.chat.controller.NoteListFragment;
import com.brarania.doctor.ui.patients.controller.PatientDetailFragment;
import com.brarania.doctor.ui.wellcome.WelcomeActivity;
import com.welsanex.askdr.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * Doctor app, patients: list, invitations, relations, tags, tag groups and referrals.
 */
public class PatientsTest extends AppTest {

	/**
	 * Every doctor, patient and contact number in these tests comes from this one helper, so they
	 * all share a single source of numbers.
	 */
	static String phone() {
		return newMobile();
	}

	/** a new patient account whom the doctor invites (registered: related at once) or who asks the doctor (QR code) */
	static JSONObject patient(JSONObject doctor, String name, boolean asks) throws Exception {
		// The first argument is false here and true wherever a doctor is registered in this file,
		// so this makes a patient account; its patient_id and mobile feed the request below.
		JSONObject patient = register(false, phone(), name);
		JSONObject req = new JSONObject().put("doctor_id", doctor.get("doctor_id")).put("patient_id", patient.get("patient_id"))
				.put("patient_phone", patient.get("mobile"));
		// The flag picks the endpoint: true posts to the apply path, so the patient stands as
		// asking, which later shows as the new-patient badge and the received status. False posts
		// to the invite path, which the tests treat as relating a registered patient at once. The
		// response is discarded, so a failed request shows up only in later assertions.
		HttpRequestUtil.sendRequestSync(asks ? Constants.SERVER + "/web/doctor/apply" : Constants.HEALTH_SERVICE + "/v1/doctor/patients/invites/invite", req, null);
		return patient;
	}

	/** the doctor signed in (saved login) on the doctor app's main screen */
	static MainTabActivity signIn(JSONObject doctor) throws Exception {
		// A saved doctor with the digest of the password is what lets the welcome screen go on
		// without a login form; start's result is cast to MainTabActivity, so that screen must be
		// the one reached.
		DoctorManager.getInstance().saveDoctor(AppContext.getAppContext(), doctor, MD5Utils.getStringDigest("abc123"));
		return (MainTabActivity) start(WelcomeActivity.class);
	}

	/** the main screen on the patients tab, once the list came from the server */
	static MainTabActivity patientsTab(JSONObject doctor, int patients) throws Exception {
		// Tab index 1 is the patients tab, as every test here uses it.
		MainTabActivity main = signIn(doctor);
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
		// The header row reads "共有N位患者" with the patient count, so waiting on the exact count
		// waits for the server's list to arrive, not just for the view to exist.
		waitUntil(() -> texts(main.findViewById(R.id.lstView_patient)).contains("共有" + patients + "位患者"));
		return main;
	}

	/** the texts of every row of a list, rows separated by "|" */
	static String rows(AbsListView list) {
		// For example, two rows whose texts are "A\n" and "B\n" give "A\n|B\n|".
		StringBuilder out = new StringBuilder();
		// A null list (the screen not showing it yet) yields an empty string, so wait conditions
		// built on it simply stay false instead of throwing.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with getView(i, null, list) rather than read from the
			// on-screen children, so rows that are not laid out still count.
			out.append(texts(list.getAdapter().getView(i, null, list))).append('|');
		}
		return out.toString();
	}

	@Test
	public void patientListAToZWithNewPatientBadge() throws Exception {
		// Two patients are invited, which relates them, and one asks; only the asker counts as
		// new, so the badge reads 1 while the list header says 2.
		JSONObject doctor = register(true, phone(), "王医生");
		patient(doctor, "张三", false);
		patient(doctor, "李四", false);
		patient(doctor, "赵六", true);
		MainTabActivity main = signIn(doctor);
		// The new-patient count is filled after sign-in, so the test waits for it before switching
		// tabs; the tab badge asserted below shows this count.
		waitUntil(() -> AppContext.getAppContext().newPatient == 1);
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
		waitUntil(() -> rows(main.findViewById(R.id.lstView_patient)).startsWith("共有2位患者"));
		ListView list = main.findViewById(R.id.lstView_patient);
		// Rows are grouped under initial letters, with the L group before the Z group, and each
		// row shows name, then age and sex.
		assertTrue(rows(list), rows(list).contains("L\n李四\n46 years | Male\n|Z\n张三"));
		assertEquals("1", ((TextView) main.findViewById(R.id.tab_tip_two)).getText().toString());
		View letters = main.findViewById(R.id.letterLstView);
		// The touch lands in the middle of the 27th of 28 equal bands of the letter bar (26.5/28
		// of its height); the list must then select position 3, which matches detail's i + 2 for
		// the second patient.
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, letters.getHeight() * 26.5f / 28, 0));
		assertEquals(3, list.getSelectedItemPosition());
	}

	/** the last dialog's view */
	static View dialog() {
		// Throws a NullPointerException if no dialog has been shown, so call it only after a tap
		// that opens one.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** the last toast's text, also of a toast with its own view (TipsToast) */
	static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// For a toast carrying its own view, the text comes from that view's texts, trimmed of the
		// trailing newline; otherwise it comes from the shadow's record. Null means no toast since
		// the last reset.
		return toast == null ? null : toast.getView() != null ? texts(toast.getView()).trim() : ShadowToast.getTextOfLatestToast();
	}

	/** types phone into the add-patient screen, taps invite and waits for the server's answer */
	static void addByPhone(Activity add, String phone, String expectedToast) throws Exception {
		// Resetting first keeps a toast from an earlier call from ending the wait or passing the
		// final assertion.
		ShadowToast.reset();
		((EditText) add.findViewById(R.id.edt_phone)).setText(phone);
		add.findViewById(R.id.btn_invite).performClick();
		// The dialog that was latest before the tap is kept so the wait can tell a newly opened
		// confirmation from an old one.
		Dialog before = ShadowDialog.getLatestDialog();
		waitUntil(() -> toast() != null || ShadowDialog.getLatestDialog() != before);
		// No toast means a confirmation dialog came up instead of a local rejection; its right
		// button confirms. The second wait then ends on a toast, an informational dialog holding
		// txt_i_known, or the screen closing.
		if (toast() == null) {
			dialog().findViewById(R.id.btn_right).performClick();
			waitUntil(() -> toast() != null || ShadowDialog.getLatestDialog().findViewById(R.id.txt_i_known) != null || add.isFinishing());
		}
		// A null expectedToast passes only when the flow ended in the informational dialog or in
		// closing without any toast.
		assertEquals(expectedToast, toast());
	}

	@Test
	public void addPatientByPhone() throws Exception {
		// The four numbers cover the outcomes: a related patient, a registered but unrelated
		// patient, a number with no account, and below a malformed seven-digit number.
		JSONObject doctor = register(true, phone(), "王医生");
		JSONObject related = patient(doctor, "张三", false);
		String known = register(false, phone(), "李四").getString("mobile");
		String unknown = phone();
		MainTabActivity main = patientsTab(doctor, 1);
		main.findViewById(R.id.txt_add_patient).performClick();
		Activity add = next(main);
		// "1381234" has only seven digits, so it is rejected with the phone-error toast before any
		// confirmation dialog.
		addByPhone(add, "1381234", add.getString(R.string.tip_phone_error));
		addByPhone(add, related.getString("mobile"), add.getString(R.string.has_ship));
		// A number with no account gets an invitation: no toast, and the dialog left showing is
		// the informational one with txt_i_known.
		addByPhone(add, unknown, null);
		assertTrue(texts(dialog()), ShadowDialog.getLatestDialog().findViewById(R.id.txt_i_known) != null);
		// The same number a second time is reported as already invited, which shows the invitation
		// from the previous step was recorded.
		addByPhone(add, unknown, add.getString(R.string.patient_has_invite));
		// A registered patient is related at once: the success toast shows, the screen closes, and
		// the name then reaches the patients tab.
		addByPhone(add, known, add.getString(R.string.add_success));
		assertTrue(add.isFinishing());
		waitUntil(() -> rows(main.findViewById(R.id.lstView_patient)).contains("李四"));
	}

	/** the phone's contacts: rows of name, number, sort key */
	static void contacts(String... rows) {
		// Registers a provider under the contacts authority with Robolectric's resolver, so the
		// app's contact queries get these rows. rows is read flat in triples, e.g. six strings
		// give two contacts; a count not divisible by three throws ArrayIndexOutOfBoundsException
		// at query time.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
				// Every query gets the same three columns and rows, whatever its uri, projection,
				// selection or order; the expected row orders and letter headings in the tests
				// follow the third, sort_key column.
				MatrixCursor cursor = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, "sort_key"});
				for (int i = 0; i < rows.length; i += 3) {
					cursor.addRow(new Object[] {rows[i], rows[i + 1], rows[i + 2]});
				}
				return cursor;
			}

			// The remaining operations do nothing, as the tests only need queries answered.
			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	/** taps the button of row i of a list and, if a dialog comes, its right button */
	static void tapRow(ListView list, int i, boolean confirm) throws Exception {
		// Kept so the wait below ends only on a dialog opened by this tap.
		Dialog before = ShadowDialog.getLatestDialog();
		// The tip button is clicked on a freshly built adapter view, which works only because the
		// adapter sets the button's listener in getView.
		list.getAdapter().getView(i, null, list).findViewById(R.id.tip).performClick();
		// Pass false for taps that end in a toast or an informational dialog without a
		// confirmation step.
		if (confirm) {
			waitUntil(() -> ShadowDialog.getLatestDialog() != before);
			dialog().findViewById(R.id.btn_right).performClick();
		}
	}

	@Test
	public void inviteFromContacts() throws Exception {
		// Five contacts, one per state: registered but unrelated, unknown, already invited,
		// related, and an invalid number; the invite request below marks one number as invited
		// before the screen opens.
		JSONObject doctor = register(true, phone(), "王医生");
		String related = patient(doctor, "张三", false).getString("mobile");
		String known = register(false, phone(), "李四").getString("mobile");
		String invited = phone();
		String unknown = phone();
		HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/doctor/patients/invites/invite",
				new JSONObject().put("doctor_id", doctor.get("doctor_id")).put("patient_phone", invited), null);
		contacts("李四", known, "li si", "王五", unknown, "wang wu", "吴七", invited, "wu qi", "张三", related, "zhang san", "赵错", "12345", "zhao cuo");
		MainTabActivity main = patientsTab(doctor, 1);
		main.findViewById(R.id.txt_add_patient).performClick();
		Activity add = next(main);
		add.findViewById(R.id.relLayout_address_list).performClick();
		// Waiting for the related label ensures the relation states have come back, not just the
		// contact rows.
		waitUntil(() -> rows(add.findViewById(R.id.lstView_contacts)).contains(add.getString(R.string.has_been_invite)));
		ListView list = add.findViewById(R.id.lstView_contacts);
		String invite = add.getString(R.string.invite), done = add.getString(R.string.has_invite), related2 = add.getString(R.string.has_been_invite);
		// The third and fifth rows carry no letter heading because they share their initial with
		// the row above them.
		assertEquals("L\n李四\n" + invite + "\n|W\n王五\n" + invite + "\n|吴七\n" + done + "\n|Z\n张三\n" + related2 + "\n|赵错\n" + invite + "\n|", rows(list));
		// Row 4 holds "12345", which fails the phone check locally, so there is no confirmation
		// step and a toast follows.
		tapRow(list, 4, false);
		assertEquals(add.getString(R.string.is_not_phone_number), toast());
		// Inviting the unknown number turns its row to the invited label and leaves the
		// informational dialog showing.
		tapRow(list, 1, true);
		waitUntil(() -> rows(list).contains("王五\n" + done));
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.txt_i_known) != null);
		// Inviting the registered contact relates them, so that row switches to the related label
		// and the success toast shows.
		tapRow(list, 0, true);
		waitUntil(() -> rows(list).startsWith("L\n李四\n" + related2));
		assertEquals(add.getString(R.string.add_success), toast());
	}

	@Test
	public void acceptAPatientWhoAsked() throws Exception {
		// Sets up one related patient, one who asked and one invited number without an account,
		// then opens the invitations list.
		JSONObject doctor = register(true, phone(), "王医生");
		patient(doctor, "张三", false);
		long asker = patient(doctor, "赵六", true).getLong("patient_id");
		String unknown = phone();
		HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/doctor/patients/invites/invite",
				new JSONObject().put("doctor_id", doctor.get("doctor_id")).put("patient_phone", unknown), null);
		MainTabActivity main = patientsTab(doctor, 1);
		ListView patients = main.findViewById(R.id.lstView_patient);
		// Adapter position 0 of the patients tab is the row that leads to the invitations screen.
		patients.getAdapter().getView(0, null, patients).performClick();
		Activity invites = next(main);
		waitUntil(() -> rows(invites.findViewById(R.id.lstView_patient_invite)).contains(unknown));
		ListView list = invites.findViewById(R.id.lstView_patient_invite);
		String received = invites.getString(R.string.invite_status_receive);
		// The asker comes first with name, sex, age and digits, then the related patient ending in
		// the received status, then the unknown number with the unknown status.
		assertTrue(rows(list), rows(list).matches("赵六\\nMale\\n46 years\\n\\d+\\n[^|]*\\|张三[^|]*" + received + "\\n\\|\\d+\\n"
				+ invites.getString(R.string.invite_status_unknown) + "\\n\\|"));
		// Accepting the asker leads to the confirmation toast; after it the row shows the received
		// status, a local chat session with the asker exists, and the local list holds both
		// patients.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_receive).performClick();
		waitUntil(() -> invites.getString(R.string.confirm_success).equals(toast()));
		assertTrue(rows(list).startsWith("赵六\nMale\n46 years\n"));
		assertTrue(rows(list).split("\\|")[0].endsWith(received + "\n"));
		long doctorId = doctor.getLong("doctor_id");
		assertTrue(ChatDAO.getInstance().getChatSession(doctorId, asker) != null);
		assertEquals(2, DoctorManager.getInstance().getPatientListfromDB(doctorId).size());
	}

	/** the doctor's tags for a patient, set through the stand-in */
	static void tags(JSONObject doctor, JSONObject patient, String tags) throws Exception {
		// The tags go as one comma-separated string, e.g. two names joined by a comma; the
		// response is ignored.
		HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/doctor/patient_tags/batch_update", new JSONObject()
				.put("doctor_id", doctor.get("doctor_id")).put("patient_id", patient.get("patient_id")).put("tags", tags), null);
	}

	/** opens the detail of the patient at index i of the patients tab */
	static Activity detail(MainTabActivity main, int i) throws Exception {
		ListView list = main.findViewById(R.id.lstView_patient);
		// i + 2 turns a patient index into a list position because two rows come before the
		// patients, so i = 1 clicks position 3.
		list.performItemClick(null, i + 2, 0);
		Activity detail = next(main);
		// The phone label is filled from the loaded patient, so matching a full 11-digit number
		// starting with 1 waits for the data, not just the screen.
		waitUntil(() -> texts(detail.findViewById(R.id.txt_phone)).matches("联系电话: 1\\d{10}\n"));
		return detail;
	}

	@Test
	public void patientDetail() throws Exception {
		// Walks the detail screen's actions in order: tags, call, notes, message, and finally
		// ending the relation, which must drop the patient locally and on the server.
		JSONObject doctor = register(true, phone(), "王医生");
		JSONObject zhang = patient(doctor, "张三", false);
		patient(doctor, "李四", false);
		tags(doctor, zhang, "高血压,糖尿病");
		MainTabActivity main = patientsTab(doctor, 2);
		// Index 1 is the second patient in the sorted list, the one given the two tags.
		Activity detail = detail(main, 1);
		View screen = detail.getWindow().getDecorView();
		waitUntil(() -> texts(screen).contains("高血压\n糖尿病\n"));
		assertTrue(texts(screen).contains("张三\nMale\n46 years\n联系电话: " + zhang.get("mobile")));
		detail.findViewById(R.id.txt_call_phone).performClick();
		waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call intent dials the number held by the app context, not the patient's own phone.
		assertEquals("tel:" + AppContext.getAppContext().getCallNum(), call.getDataString());
		detail.findViewById(R.id.txt_note).performClick();
		waitUntil(() -> ((BaseFragmentActivity) detail).getCurrentFragment() instanceof NoteListFragment);
		// Back from the notes returns to the detail fragment within the same activity, which the
		// next step needs for its buttons.
		detail.onBackPressed();
		waitUntil(() -> ((BaseFragmentActivity) detail).getCurrentFragment() instanceof PatientDetailFragment);
		detail.findViewById(R.id.txt_send_message).performClick();
		long doctorId = doctor.getLong("doctor_id");
		// The chat session already exists right after the tap, before the chat fragment is shown.
		assertTrue(ChatDAO.getInstance().getChatSession(doctorId, zhang.getLong("patient_id")) != null);
		waitUntil(() -> ((BaseFragmentActivity) detail).getCurrentFragment().getClass().getSimpleName().equals("ChattingFragment"));
		detail.onBackPressed();
		waitUntil(() -> ((BaseFragmentActivity) detail).getCurrentFragment() instanceof PatientDetailFragment);
		detail.findViewById(R.id.txt_more).performClick();
		// The More dialog offers ending the relation and the next dialog confirms it, after which
		// the detail screen closes.
		dialog().findViewById(R.id.btn_releaseRelationship).performClick();
		dialog().findViewById(R.id.btn_right).performClick();
		waitUntil(() -> detail.isFinishing());
		assertEquals(1, DoctorManager.getInstance().getPatientListfromDB(doctorId).size());
		// The regex allows no "张" anywhere in the server's list, so the removed patient must be
		// gone while the other remains.
		assertTrue(HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/doctor/patients/list",
				new JSONObject().put("doctor_id", doctorId), null).getJsonObject().toString().matches("[^张]*李四[^张]*"));
	}

	/** the chip of a tag list showing text */
	static View chip(View tags, String text) {
		// Tag lists are ViewGroups whose children are chips; a chip matches only when its texts
		// equal the text plus one newline, so a tag that merely starts with the text never
		// matches.
		ViewGroup group = (ViewGroup) tags;
		for (int i = 0; i < group.getChildCount(); i++) {
			if (texts(group.getChildAt(i)).equals(text + "\n")) {
				return group.getChildAt(i);
			}
		}
		// A missing chip fails with the list's whole text in the message.
		throw new AssertionError(text + " not in " + texts(tags));
	}

	@Test
	public void editPatientTags() throws Exception {
		// The other patient's tags fill out the doctor's tag set, so the editor offers tags this
		// patient lacks.
		JSONObject doctor = register(true, phone(), "王医生");
		JSONObject zhang = patient(doctor, "张三", false);
		tags(doctor, patient(doctor, "李四", false), "糖尿病,冠心病");
		tags(doctor, zhang, "高血压");
		Activity detail = detail(patientsTab(doctor, 2), 1);
		View patientTags = detail.findViewById(R.id.tagListView_tags);
		waitUntil(() -> texts(patientTags).contains("高血压"));
		// Tapping a tag on the detail opens the tag editor; waiting for a tag that only the other
		// patient has confirms the all-tags list is shown.
		chip(patientTags, "高血压").performClick();
		waitUntil(() -> texts(detail.getWindow().getDecorView()).contains("冠心病"));
		View all = detail.findViewById(R.id.tagListView_all_tags), mine = detail.findViewById(R.id.tagListView_add_tag);
		// All the doctor's tags, with the other patient's tags first.
		assertEquals("糖尿病\n冠心病\n高血压\n", texts(all));
		// The input field sits in the last child of the patient's own tag list.
		EditText input = ((ViewGroup) mine).getChildAt(((ViewGroup) mine).getChildCount() - 1).findViewById(R.id.edit_tag);
		// Done on an empty field is refused with the tag-cannot-be-empty toast.
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(detail.getString(R.string.tag_cannot_null), toast());
		input.setText("失眠");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		chip(mine, "高血压").performClick();
		// Tapping a chip opens a popup whose delete entry removes that tag.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_del_tag).performClick();
		// a typed tag in place of a removed one: as many tags as before, and leaving asks first
		detail.findViewById(R.id.imgView_title_back).performClick();
		assertTrue("no leave confirmation", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// Tapping the dialog's background closes it and leaves the editor open with the edits
		// kept.
		dialog().findViewById(R.id.layout_bg).performClick();
		// A tag picked from the all-tags list is added after the typed one.
		chip(all, "糖尿病").performClick();
		assertEquals("失眠\n糖尿病\n", texts(mine));
		detail.findViewById(R.id.imgView_title_back).performClick();
		// Saving from the leave dialog sends the tags, shows the update toast and returns to the
		// detail fragment.
		dialog().findViewById(R.id.btn_save).performClick();
		waitUntil(() -> detail.getString(R.string.update_success).equals(toast()));
		assertTrue(((BaseFragmentActivity) detail).getCurrentFragment() instanceof PatientDetailFragment);
		String saved = HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/doctor/patients/list",
				new JSONObject().put("doctor_id", doctor.get("doctor_id")), null).getJsonObject().toString();
		// On the server the picked tag comes before the typed one, the reverse of the screen, and
		// the removed tag appears for no patient.
		assertTrue(saved, saved.contains("\"tags\":[\"糖尿病\",\"失眠\"],") && !saved.contains("高血压"));
		// The local list is read with the doctor id as a string, index 1 is taken to be the edited
		// patient, and either order of the two tags passes.
		String local = DoctorManager.getInstance().getPatientListfromDB(doctor.getString("doctor_id")).get(1).getJsonTags();
		assertTrue(local, local.matches("\\[(\"失眠\",\"糖尿病\"|\"糖尿病\",\"失眠\")\\]"));
	}

	/** the tag groups screen of a doctor whose patients 张三, 李四 (and 王五) carry tags */
	static Activity tagGroups(JSONObject doctor) throws Exception {
		// Gives two patients one shared tag and one of them a second tag, so the group list reads
		// counts of 2 and 1; the third patient has no tag.
		tags(doctor, patient(doctor, "张三", false), "高血压");
		tags(doctor, patient(doctor, "李四", false), "高血压,糖尿病");
		patient(doctor, "王五", false);
		MainTabActivity main = patientsTab(doctor, 3);
		ListView list = main.findViewById(R.id.lstView_patient);
		// The layout_mark view of adapter row 1 opens the tag groups screen.
		list.getAdapter().getView(1, null, list).findViewById(R.id.layout_mark).performClick();
		Activity groups = next(main);
		waitUntil(() -> rows(groups.findViewById(R.id.lstView_tag_list)).equals("高血压\n2人\n|糖尿病\n1人\n|"));
		return groups;
	}

	/** saves the open tag group under name and waits for the answer */
	static void saveGroup(Activity screen, String name) throws Exception {
		// Resetting lets the wait end only on a toast from this save; it also ends when the inline
		// tip turns visible, which is how a clashing name shows without a toast.
		ShadowToast.reset();
		((EditText) screen.findViewById(R.id.edt_mark)).setText(name);
		screen.findViewById(R.id.txt_yes).performClick();
		waitUntil(() -> toast() != null || screen.findViewById(R.id.txt_tip).getVisibility() == View.VISIBLE);
	}

	@Test
	public void editAndDeleteTagGroups() throws Exception {
		// Opens the first group, checks its members, refuses an empty and a clashing name, removes
		// a member, renames and saves, then deletes the other group.
		JSONObject doctor = register(true, phone(), "王医生");
		Activity groups = tagGroups(doctor);
		ListView list = groups.findViewById(R.id.lstView_tag_list);
		list.performItemClick(null, 0, 0);
		waitUntil(() -> groups.findViewById(R.id.gridview_selectPatiens) != null);
		GridView grid = groups.findViewById(R.id.gridview_selectPatiens);
		// Two empty cells follow the members in every grid state checked here.
		assertEquals("张三\n|李四\n|||", rows(grid));
		saveGroup(groups, "");
		assertEquals("标签不能为空", toast());
		// A name already used by the other group is refused with the inline tip and no toast.
		saveGroup(groups, "糖尿病");
		assertEquals(null, toast());
		// Tapping cell 3 before the delete control of member 1 is the sequence that removes that
		// member, leaving one member and the two empty cells.
		grid.performItemClick(null, 3, 0);
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.image_delete).performClick();
		assertEquals("张三\n|||", rows(grid));
		((EditText) groups.findViewById(R.id.edt_mark)).setText("高血压");
		// A changed name makes going back raise the leave dialog with a save option.
		groups.findViewById(R.id.imgView_title_back).performClick();
		assertTrue("no leave confirmation", ShadowDialog.getLatestDialog() != null && dialog().findViewById(R.id.btn_save) != null);
		// Tapping the background closes the dialog and keeps the edits.
		dialog().findViewById(R.id.layout_bg).performClick();
		saveGroup(groups, "三高");
		// The renamed group shows its single remaining member.
		waitUntil(() -> rows(list).equals("三高\n1人\n|糖尿病\n1人\n|"));
		list.performItemClick(null, 1, 0);
		waitUntil(() -> groups.findViewById(R.id.btn_delete) != null);
		// In this confirmation dialog the left button is the one that deletes.
		groups.findViewById(R.id.btn_delete).performClick();
		dialog().findViewById(R.id.btn_left).performClick();
		waitUntil(() -> rows(list).equals("三高\n1人\n|"));
		String tags = HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/doctor/patient_tags/list",
				new JSONObject().put("doctor_id", doctor.get("doctor_id")), null).getJsonObject().toString();
		// Only the renamed group is left on the server, with one user id and a count of 1.
		assertTrue(tags, tags.matches(".*\\[\\{\"tag_id\":\\d+,\"tagName\":\"三高\",\"userIds\":\"\\d+\",\"patient_count\":1}]}"));
	}

	/** taps the rows of the patient picker */
	static void pick(Activity screen, int... rows) throws Exception {
		// Waits for the picker list, then clicks whole rows of fresh adapter views; indexes follow
		// the picker's order, not the patients tab's.
		waitUntil(() -> screen.findViewById(R.id.listView_patient) != null);
		ListView list = screen.findViewById(R.id.listView_patient);
		for (int i : rows) {
			list.getAdapter().getView(i, null, list).performClick();
		}
	}

	@Test
	public void createTagGroupAndPickMembers() throws Exception {
		JSONObject doctor = register(true, phone(), "王医生");
		Activity groups = tagGroups(doctor);
		ListView list = groups.findViewById(R.id.lstView_tag_list);
		groups.findViewById(R.id.imgView_title_add).performClick();
		// Picking two rows puts the count on the confirm button as yes(2).
		pick(groups, 1, 2);
		assertEquals(groups.getString(R.string.yes) + "(2)", texts(groups.findViewById(R.id.txt_yes)).trim());
		groups.findViewById(R.id.txt_yes).performClick();
		waitUntil(() -> groups.findViewById(R.id.gridview_selectPatiens) != null);
		// The grid lists the picked patients in picker order, followed by the two empty cells.
		assertEquals("王五\n|张三\n|||", rows(groups.findViewById(R.id.gridview_selectPatiens)));
		saveGroup(groups, "");
		assertEquals("标签不能为空", toast());
		// An existing tag's name is refused with the inline tip and no toast.
		saveGroup(groups, "高血压");
		assertEquals(null, toast());
		saveGroup(groups, "随访");
		// The new group joins the list with two members, ahead of the existing groups.
		waitUntil(() -> rows(groups.findViewById(R.id.lstView_tag_list)).equals("随访\n2人\n|高血压\n2人\n|糖尿病\n1人\n|"));
		((ListView) groups.findViewById(R.id.lstView_tag_list)).performItemClick(null, 2, 0);
		waitUntil(() -> groups.findViewById(R.id.gridview_selectPatiens) != null);
		((GridView) groups.findViewById(R.id.gridview_selectPatiens)).performItemClick(null, 1, 0);
		// Cell 1, the first cell after the group's single member, led back to the picker; picking
		// rows 0 and 1 makes two members.
		pick(groups, 0, 1);
		assertEquals(groups.getString(R.string.yes) + "(2)", texts(groups.findViewById(R.id.txt_yes)).trim());
		groups.findViewById(R.id.txt_yes).performClick();
		// The group now holds the two picked patients in picker order.
		assertEquals("李四\n|王五\n|||", rows(groups.findViewById(R.id.gridview_selectPatiens)));
		saveGroup(groups, "糖尿病");
		waitUntil(() -> rows(groups.findViewById(R.id.lstView_tag_list)).equals("随访\n2人\n|高血压\n2人\n|糖尿病\n2人\n|"));
		String tags = HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/doctor/patient_tags/list",
				new JSONObject().put("doctor_id", doctor.get("doctor_id")), null).getJsonObject().toString();
		// Both the edited group and the new one list two comma-separated user ids and a count of
		// 2.
		assertTrue(tags, tags.matches(".*糖尿病\",\"userIds\":\"\\d+,\\d+\",\"patient_count\":2.*随访\",\"userIds\":\"\\d+,\\d+\",\"patient_count\":2.*"));
	}

	/** the content of the last popup window */
	static View popup() {
		// Throws a NullPointerException when no popup has been shown yet.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** from the patient's detail, More, Refer; then types phone and taps send */
	static void refer(Activity detail, String phone) throws Exception {
		ShadowToast.reset();
		// The referral form is opened from More only when its phone field is not already on
		// screen, so repeated calls reuse the open form.
		if (detail.findViewById(R.id.edt_phone) == null) {
			detail.findViewById(R.id.txt_more).performClick();
			dialog().findViewById(R.id.btn_createRecommendation).performClick();
			waitUntil(() -> detail.findViewById(R.id.edt_phone) != null);
		}
		((EditText) detail.findViewById(R.id.edt_phone)).setText(phone);
		// The popup latest before the tap lets the wait notice a new one.
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		detail.findViewById(R.id.btn_invite).performClick();
		// Three outcomes end the wait: a toast for a bad number, an SMS activity for a number
		// without an account, or a popup for a registered doctor.
		waitUntil(() -> toast() != null || shadowOf(detail).peekNextStartedActivity() != null
				|| shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before);
	}

	@Test
	public void referAPatient() throws Exception {
		// Two registered doctors, one registered patient and one unknown number cover each outcome
		// of referring the first patient.
		JSONObject doctor = register(true, phone(), "王医生");
		JSONObject zhang = patient(doctor, "张三", false);
		String li = register(true, phone(), "李医生").getString("mobile"), zhao = register(true, phone(), "赵医生").getString("mobile");
		String sun = register(false, phone(), "孙六").getString("mobile"), unknown = phone();
		Activity detail = detail(patientsTab(doctor, 1), 0);
		refer(detail, "12345");
		assertEquals(detail.getString(R.string.is_not_phone_number), toast());
		// A number without an account gets an SMS intent addressed to it, whose body begins with
		// an introduction naming the referring doctor.
		refer(detail, unknown);
		Intent sms = shadowOf(detail).getNextStartedActivity();
		assertEquals("smsto:" + unknown, sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").startsWith("你好！我是北京协和医院心血管内科王医生"));
		// A doctor's number opens a message popup; its right button sends the referral and a popup
		// with txt_yes follows, which returns to the detail fragment.
		refer(detail, li);
		((EditText) popup().findViewById(R.id.edt_content)).setText("请多关照");
		PopupWindow ask = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup().findViewById(R.id.btn_right).performClick();
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != ask);
		popup().findViewById(R.id.txt_yes).performClick();
		assertTrue(((BaseFragmentActivity) detail).getCurrentFragment() instanceof PatientDetailFragment);
		// Referring the same doctor again opens only the popup with txt_yes, with no message
		// field.
		refer(detail, li);
		assertTrue(popup().findViewById(R.id.txt_yes) != null && popup().findViewById(R.id.edt_content) == null);
		// The contacts hold both doctors and the patient account.
		contacts("李医生", li, "li", "孙六", sun, "sun", "赵医生", zhao, "zhao");
		detail.findViewById(R.id.relLayout_address_list).performClick();
		String recommend = detail.getString(R.string.recommendation), done = detail.getString(R.string.has_recommended);
		waitUntil(() -> rows(detail.findViewById(R.id.lstView_contacts)).contains(done));
		ListView list = detail.findViewById(R.id.lstView_contacts);
		// The doctor already referred shows the done label; the other two rows offer referral.
		assertEquals("L\n李医生\n" + done + "\n|S\n孙六\n" + recommend + "\n|Z\n赵医生\n" + recommend + "\n|", rows(list));
		// Row 1 is the patient account, not a doctor, so the tap brings a dialog with the referral
		// error text instead.
		tapRow(list, 1, false);
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_right) != null
				&& texts(dialog()).contains(detail.getString(R.string.error_recommendation_tip)));
		// Confirming row 2 refers the second doctor, whose row then shows the done label.
		tapRow(list, 2, true);
		waitUntil(() -> rows(list).endsWith("赵医生\n" + done + "\n|"));
		String referrals = HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/doctor/recommendation/patient/doctor_phones/list",
				new JSONObject().put("doctor_id", doctor.get("doctor_id")).put("patient_id", zhang.get("patient_id")), null).getJsonObject().toString();
		// The server lists both referred doctors' phones in the order they were referred.
		assertEquals("{\"recommendation_phones\":[\"" + li + "\",\"" + zhao + "\"]}", referrals);
	}

	@Test
	public void acceptReferrals() throws Exception {
		// The first doctor refers both patients to the second doctor, who has already invited one
		// of them.
		JSONObject wang = register(true, phone(), "王医生"), li = register(true, phone(), "李医生");
		JSONObject zhang = patient(wang, "张三", false), known = patient(wang, "李四", false);
		HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/doctor/patients/invites/invite",
				new JSONObject().put("doctor_id", li.get("doctor_id")).put("patient_phone", known.get("mobile")), null);
		for (JSONObject patient : new JSONObject[] {zhang, known}) {
			HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/doctor/recommendation/create", new JSONObject().put("doctor_id",
					wang.get("doctor_id")).put("target_patient_id", patient.get("patient_id")).put("target_doctor_phone", li.get("mobile"))
					.put("leave_message", "请多关照"), null);
		}
		// A first sign-in waits until the second doctor's list shows the one invited patient,
		// before the push is set.
		patientsTab(li, 1);
		XGNotification push = new XGNotification();
		push.setCustomAction("go_recommendation");
		// A stored notification with the go_recommendation action makes the next sign-in show the
		// referral dialogs.
		AppContext.getAppContext().setXgNotification(push);
		MainTabActivity main = signIn(li);
		// Two dialogs, one for each referral.
		waitUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
		View first = ShadowDialog.getShownDialogs().get(0).findViewById(R.id.txt_has_tip), tip = dialog();
		// The first dialog, for the already invited patient, shows the has-tip note; the latest
		// one, for the other patient, hides it.
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals(View.GONE, tip.findViewById(R.id.txt_has_tip).getVisibility());
		assertTrue(texts(tip), texts(tip).contains("王医生\n"));
		// The dialog shows the patient's name, sex and age on one line and ends with the referring
		// doctor's message in parentheses.
		assertTrue(texts(tip), texts(tip).matches("(?s).*张三  男  46岁\n.*\n\\(王医生说:请多关照\\)\n.*"));
		// Accepting creates a chat session whose last message is the new-patient flag, and the
		// local list then holds both patients.
		tip.findViewById(R.id.btn_right).performClick();
		long doctorId = li.getLong("doctor_id"), patientId = zhang.getLong("patient_id");
		waitUntil(() -> ChatDAO.getInstance().getChatSession(doctorId, patientId) != null);
		assertEquals(Constants.Counts.NEW_PATIENT_FLAG, ChatDAO.getInstance().getChatSession(doctorId, patientId).getLastMsgContent());
		assertEquals(2, DoctorManager.getInstance().getPatientListfromDB(doctorId).size());
		// After the dialogs the server reports no new referrals for this doctor.
		assertEquals("{\"new_recommendations\":[]}", HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE
				+ "/v1/doctor/new_recommendation/list", new JSONObject().put("doctor_id", doctorId), null).getJsonObject().toString());
	}

	@Test
	public void pickPatientsAndTagGroupsForANotice() throws Exception {
		// Three patients, two single-member tag groups and one empty group made straight on the
		// server.
		JSONObject doctor = register(true, phone(), "王医生");
		patient(doctor, "张三", false);
		tags(doctor, patient(doctor, "李四", false), "糖尿病");
		tags(doctor, patient(doctor, "王五", false), "高血压");
		HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/doctor/patient_tags/update",
				new JSONObject().put("doctor_id", doctor.get("doctor_id")).put("tagName", "空组").put("patient_ids", ""), null);
		MainTabActivity main = patientsTab(doctor, 3);
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(0);
		// Tab 0's add button opens a popup whose announcement entry starts the notice screen.
		waitUntil(() -> main.findViewById(R.id.imgView_title_add) != null);
		main.findViewById(R.id.imgView_title_add).performClick();
		popup().findViewById(R.id.txt_announcement).performClick();
		Activity notice = next(main);
		notice.findViewById(R.id.layout_sendTip).performClick();
		// Picking row 2 shows that patient as a chip and a total of 1.
		pick(notice, 2);
		assertEquals("张三\n共1人\n", texts(notice.findViewById(R.id.layout_tagView)));
		notice.findViewById(R.id.layout_sendTip).performClick();
		// The empty group is listed with a count of 0.
		waitUntil(() -> rows(notice.findViewById(R.id.lstView_tag_list)).equals("糖尿病\n1人\n|高血压\n1人\n|空组\n0人\n|"));
		ListView tags = notice.findViewById(R.id.lstView_tag_list);
		// Selecting all three groups, the empty one included, brings the total to 3, so the empty
		// group adds nobody.
		for (int i = 0; i < 3; i++) {
			tags.getAdapter().getView(i, null, tags).performClick();
		}
		notice.findViewById(R.id.btn_right).performClick();
		// The two group members may appear in either order.
		assertTrue(texts(notice.findViewById(R.id.layout_tagView)).matches("张三\n(李四\n王五|王五\n李四)\n共3人\n"));
		// A member chip is removed through its popup's delete entry.
		chip(notice.findViewById(R.id.tagListView), "李四").performClick();
		popup().findViewById(R.id.txt_del_tag).performClick();
		notice.findViewById(R.id.layout_sendTip).performClick();
		waitUntil(() -> rows(notice.findViewById(R.id.lstView_tag_list)).startsWith("糖尿病"));
		// The list is fetched anew after reopening rather than reusing the earlier reference.
		tags = notice.findViewById(R.id.lstView_tag_list);
		// Selecting only group 1 this time brings back its one member.
		tags.getAdapter().getView(1, null, tags).performClick();
		notice.findViewById(R.id.btn_right).performClick();
		assertEquals("张三\n王五\n共2人\n", texts(notice.findViewById(R.id.layout_tagView)));
		// Confirming shows the count with the people unit in txt_tip.
		notice.findViewById(R.id.txt_yes).performClick();
		assertEquals("2" + notice.getString(R.string.people), texts(notice.findViewById(R.id.txt_tip)).trim());
		notice.findViewById(R.id.layout_sendTip).performClick();
		waitUntil(() -> notice.findViewById(R.id.tagListView) != null);
		chip(notice.findViewById(R.id.tagListView), "王五").performClick();
		popup().findViewById(R.id.txt_del_tag).performClick();
		// Removing a member and picking row 1 gives the same two-person selection as before.
		pick(notice, 1);
		assertEquals("张三\n王五\n共2人\n", texts(notice.findViewById(R.id.layout_tagView)));
	}
}
