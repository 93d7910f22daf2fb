/*
 * Robolectric tests that sign a doctor or patient into the app, seed the in-process
 * BackendServer's BackendStore, and check the notes a doctor keeps on a patient and the notices a
 * doctor sends. Helpers write relations straight into the store while holding its monitor, and
 * send requests either synchronously through HttpRequestUtil or through the app's managers. The
 * app is then started at WelcomeActivity from a saved login and driven by clicks. Each test waits
 * on fragments, row counts or header text with waitUntil, because replies arrive on other threads.
 * Two tests also hold the store's monitor around a click to keep the server's reply back until the
 * screen has left.
 */
package com.brarania.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brarania.AppTest;
import com.brarania.common.AppContext;
import com.brarania.common.base.BaseFragmentActivity;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.CacheManager;
import com.brarania.common.business.CommonManager;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.NoteManager;
import com.brarania.common.business.NoticeManager;
import com.brarania.common.business.PatientManager;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Notice;
import com.brarania.common.ui.common.PhotoDisplayFragment;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.common.util.MD5Utils;
import com.brarania.doctor.ui.chat.controller.AddNoteFragment;
import com.brarania.doctor.ui.chat.controller.AddNoticeFragment;
import com.brarania.doctor.ui.chat.controller.EditNoteFragment;
import com.brarania.doctor.ui.chat.controller.NoteListFragment;
import com.brarania.doctor.ui.chat.controller.NoticeListFragment;
import com.welsanex.askdr.R;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.BackendStore;

/**
 * Doctor's notes on patients, and notices from the doctor to patients.
 */
public class NotesTest extends AppTest {

	/**
	 * Adds one relation per patient with status 2, under the store's monitor because the server
	 * reads the same list on its own thread; with no patients it adds nothing. Both ids come from
	 * the JSON that register returned.
	 */
	static void relate(JSONObject doctor, JSONObject... patients) throws Exception {
		BackendStore store = BackendServer.store();
		synchronized (store) {
			for (JSONObject patient : patients) {
				BackendStore.Relation relation = new BackendStore.Relation();
				relation.doctorId = doctor.getLong("doctor_id");
				relation.patientId = patient.getLong("user_id");
				relation.status = 2;
				store.relations.add(relation);
			}
		}
	}

	/** a new doctor related to the patients, signed in on the doctor app's main screen */
	static BaseFragmentActivity doctor(JSONObject... patients) throws Exception {
		// The patients are related before the app starts, so the patient list the main screen
		// loads already holds them; saving the login with the digest of "abc123" lets
		// WelcomeActivity go straight to the main screen.
		JSONObject doctor = register(true, "李医生");
		relate(doctor, patients);
		DoctorManager.getInstance().saveDoctor(AppContext.getAppContext(), doctor, MD5Utils.getStringDigest("abc123"));
		return (BaseFragmentActivity) start(com.brarania.doctor.ui.wellcome.WelcomeActivity.class);
	}

	/** the patient signed in on the patient app's main screen */
	static BaseFragmentActivity patientApp(JSONObject patient) throws Exception {
		PatientManager.getInstance().savePatient(AppContext.getAppContext(), patient);
		return (BaseFragmentActivity) start(com.brarania.patient.ui.wellcome.WelcomeActivity.class);
	}

	/** the doctor sends a notice (v1 notices/send), to all or to the chosen patients */
	static void notice(JSONObject doctor, String content, JSONObject... patients) throws Exception {
		// Each chosen patient becomes a receiver of type 1 keyed by user id; with no patients the
		// receivers array stays empty and is_all is sent as the string "true".
		JSONArray receivers = new JSONArray();
		for (JSONObject patient : patients) {
			receivers.put(new JSONObject().put("type", 1).put("receiver_id", patient.getLong("user_id")));
		}
		HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/doctor/notices/send", new JSONObject()
				.put("doctor_id", doctor.getString("doctor_id")).put("content", content).put("is_all", "" + (patients.length == 0))
				.put("receivers", receivers), null);
	}

	static int newNotices(JSONObject patient) throws Exception {
		// Reads new_notice_count from the patient counts reply synchronously, so a test can
		// compare it right after sending a notice.
		return HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/patient/counts",
				new JSONObject().put("patient_id", patient.getString("patient_id")), null).getJsonObject().getInt("new_notice_count");
	}

	static String header(Activity main) {
		// Text of txt_content on the main screen, which the tests expect to hold the latest notice
		// or the new-notice tip.
		return ((TextView) main.findViewById(R.id.txt_content)).getText().toString();
	}

	/** the note list of the patient, opened from the patients tab and the patient's detail */
	static BaseFragmentActivity noteList(BaseFragmentActivity main) throws Exception {
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
		// One-element array so the lambda can hand back the list it found. The wait expects three
		// adapter items and the click takes position 2, which fits the tests that relate exactly
		// one patient.
		ListView[] patients = {null};
		waitUntil(() -> (patients[0] = main.findViewById(R.id.lstView_patient)) != null && patients[0].getAdapter().getCount() == 3);
		patients[0].performItemClick(null, 2, 0);
		// next returns the activity the item click started, the patient's detail screen.
		BaseFragmentActivity detail = (BaseFragmentActivity) next(main);
		click(detail, R.id.txt_note);
		waitUntil(() -> detail.getCurrentFragment() instanceof NoteListFragment);
		return detail;
	}

	static void addNote(JSONObject patient, String content, int type) throws Exception {
		int[] code = {0};
		// The callback stores the result code; the wait only ends on code 1, so a failed add keeps
		// the test waiting.
		NoteManager.getInstance().addNote(AppContext.getAppContext(), patient.getString("patient_id"), content, type,
				(c, r, o) -> code[0] = c);
		waitUntil(() -> code[0] == 1);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static ListView rows(Activity activity, int id, int count) throws Exception {
		// Waits on laid-out children rather than the adapter count, so the rows exist to be
		// tapped; the list is looked up again because the fragment may have rebuilt it.
		waitUntil(() -> ((ListView) activity.findViewById(id)).getChildCount() == count);
		return (ListView) activity.findViewById(id);
	}

	static void tap(ListView list, int position) {
		// Passes the row's own view, with the position given as both position and id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	static void dialogClick(int id) {
		// Clicks inside the dialog shown last, such as the save-or-discard dialog of the add-note
		// screen.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	@Test
	public void noteList() throws Exception {
		// Three notes, the middle one of type 5 holding the id that putObject returned for the
		// stored image bytes; the list shows newest first, so row 0 is the last note added and row
		// 2 the first.
		JSONObject patient = register(false, "赵患者");
		BaseFragmentActivity main = doctor(patient);
		String photo;
		synchronized (BackendServer.store()) {
			photo = BackendServer.store().putObject(new byte[] {1, 2, 3}, "image/png");
		}
		addNote(patient, "血压偏高", 3);
		addNote(patient, photo, 5);
		addNote(patient, "一周后复诊", 3);
		BaseFragmentActivity notes = noteList(main);
		ListView list = rows(notes, R.id.lstView_notes, 3);
		assertTrue(texts(list).matches("(?s).*一周后复诊.*血压偏高.*"));
		// Row 1 is the image note, which opens PhotoDisplayFragment rather than the editor.
		tap(list, 1);
		waitUntil(() -> notes.getCurrentFragment() instanceof PhotoDisplayFragment);
		notes.onBackPressed();
		// Rows are fetched again after going back, since the list may be rebuilt when the fragment
		// returns.
		tap(list = rows(notes, R.id.lstView_notes, 3), 0);
		waitUntil(() -> notes.getCurrentFragment() instanceof EditNoteFragment);
		assertEquals("一周后复诊", ((EditText) notes.findViewById(R.id.edt_edit_note)).getText().toString());
		notes.onBackPressed();
		// The right_holder of row 2, the oldest note, deletes it; the list drops to two rows
		// without that text.
		rows(notes, R.id.lstView_notes, 3).getChildAt(2).findViewById(R.id.right_holder).performClick();
		list = rows(notes, R.id.lstView_notes, 2);
		assertFalse(texts(list).contains("血压偏高"));
	}

	@Test
	public void addNote() throws Exception {
		JSONObject patient = register(false, "钱患者");
		BaseFragmentActivity notes = noteList(doctor(patient));
		// With no notes the list shows the txt_note_tip hint.
		waitUntil(() -> notes.findViewById(R.id.txt_note_tip).getVisibility() == View.VISIBLE);
		String[] texts = {"按时服药", "少吃盐", "不保存"};
		// Round 0 first taps finish on an empty field, which gives the note_cannot_null toast,
		// then saves with text; round 1 leaves by the back icon and answers save in the dialog;
		// round 2 leaves by back and answers cancel, so its text is not kept. Two notes remain,
		// newest first.
		for (int i = 0; i < 3; i++) {
			click(notes, R.id.imgView_title_add);
			waitUntil(() -> notes.getCurrentFragment() instanceof AddNoteFragment);
			if (i == 0) {
				click(notes, R.id.txt_title_finish);
				assertEquals(notes.getString(R.string.note_cannot_null), ShadowToast.getTextOfLatestToast());
			}
			((EditText) notes.findViewById(R.id.edt_add_note)).setText(texts[i]);
			click(notes, i == 0 ? R.id.txt_title_finish : R.id.imgView_title_back);
			if (i > 0) {
				dialogClick(i == 1 ? R.id.btn_save : R.id.btn_cancel);
			}
			waitUntil(() -> notes.getCurrentFragment() instanceof NoteListFragment);
		}
		ListView list = rows(notes, R.id.lstView_notes, 2);
		assertTrue(texts(list).matches("(?s).*少吃盐.*按时服药.*"));
	}

	@Test
	public void editNote() throws Exception {
		JSONObject patient = register(false, "孙患者");
		BaseFragmentActivity main = doctor(patient);
		// A type 3 note and a type 4 note; newest first puts the type 4 note in row 0 and the type
		// 3 note in row 1.
		addNote(patient, "空腹血糖 7.2", 3);
		addNote(patient, "来自聊天的记录", 4);
		BaseFragmentActivity notes = noteList(main);
		tap(rows(notes, R.id.lstView_notes, 2), 1);
		waitUntil(() -> notes.getCurrentFragment() instanceof EditNoteFragment);
		((EditText) notes.findViewById(R.id.edt_edit_note)).setText("空腹血糖 6.1");
		click(notes, R.id.txt_title_finish);
		waitUntil(() -> notes.getCurrentFragment() instanceof NoteListFragment);
		assertTrue(texts(rows(notes, R.id.lstView_notes, 2)).contains("空腹血糖 6.1"));
		// system back before the update's reply: the reply finds the screen gone
		tap(rows(notes, R.id.lstView_notes, 2), 1);
		waitUntil(() -> notes.getCurrentFragment() instanceof EditNoteFragment);
		((EditText) notes.findViewById(R.id.edt_edit_note)).setText("空腹血糖 5.8");
		// While the test holds the monitor the server cannot answer the update, so the finish
		// click and the back press both come before the reply; idling the main looper one second
		// lets the leave animation end before the lock is released.
		synchronized (BackendServer.store()) { // the reply waits until the screen has gone
			click(notes, R.id.txt_title_finish);
			notes.onBackPressed();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the leaving slide ends
		}
		// One second of wall time for the late reply to arrive and be handled; the list fragment
		// must still be current afterwards.
		long end = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > end);
		assertTrue(notes.getCurrentFragment() instanceof NoteListFragment);
		// Row 0 is the type 4 note; finishing its edit is refused with the note_chat_no_modify
		// toast.
		tap(rows(notes, R.id.lstView_notes, 2), 0);
		waitUntil(() -> notes.getCurrentFragment() instanceof EditNoteFragment);
		click(notes, R.id.txt_title_finish);
		assertEquals(notes.getString(R.string.note_chat_no_modify), ShadowToast.getTextOfLatestToast());
	}

	/** sends a notice the old way (doctor/sendAnnouncement), to all or to the chosen patients */
	static void announce(String content, JSONObject... patients) throws Exception {
		// With no patients the id list is empty, so the notice goes to all and null is passed for
		// the ids; the wait ends only on result code 1.
		int[] code = {0};
		List<String> ids = new ArrayList<String>();
		for (JSONObject patient : patients) {
			ids.add(patient.getString("patient_id"));
		}
		NoticeManager.getInstance().sendAnnouncement(AppContext.getAppContext(), content, ids.isEmpty(), ids.isEmpty() ? null : ids,
				(c, r, o) -> code[0] = c);
		waitUntil(() -> code[0] == 1);
	}

	@Test
	public void noticeList() throws Exception {
		JSONObject zhou = register(false, "周患者"), wu = register(false, "吴患者");
		BaseFragmentActivity main = doctor(zhou, wu);
		// One notice to all, then one to the second patient only.
		announce("明天停诊");
		announce("请按时复查", wu);
		((View) main.findViewById(R.id.txt_content).getParent()).performClick();
		BaseFragmentActivity notices = (BaseFragmentActivity) next(main);
		ListView list = rows(notices, R.id.lstView_notices, 2);
		assertTrue(texts(list).matches("(?s).*请按时复查.*明天停诊.*"));
		// icon_hide on each row shows its receivers: the notice for one patient lists "To:" and
		// that name, the notice to all shows "To all patients", and the first patient's name
		// appears nowhere.
		list.getChildAt(0).findViewById(R.id.icon_hide).performClick();
		list.getChildAt(1).findViewById(R.id.icon_hide).performClick();
		waitUntil(() -> texts(list).matches("(?s).*To:.*吴患者.*明天停诊.*To all patients.*"));
		assertFalse(texts(list).contains("周患者"));
	}

	@Test
	public void sendNotice() throws Exception {
		JSONObject zheng = register(false, "郑患者"), wang = register(false, "王患者");
		BaseFragmentActivity main = doctor(zheng, wang);
		String doctorId = ((Doctor) AppContext.getAppContext().getCurrentUser()).getDoctorId();
		// The patient chooser on the add-notice screen reads from the local database, so the test
		// waits until both related patients are stored there.
		waitUntil(() -> DoctorManager.getInstance().getPatientListfromDB(doctorId) != null && DoctorManager.getInstance().getPatientListfromDB(doctorId).size() == 2);
		click(main, R.id.imgView_title_add);
		// The title add icon opens a popup window; its txt_announcement item starts the add-notice
		// screen.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_announcement)
				.performClick();
		BaseFragmentActivity screen = (BaseFragmentActivity) next(main);
		// Sending with an empty field gives the notice_content_cannot_null toast and stays on the
		// screen.
		click(screen, R.id.txt_title_send);
		assertEquals(screen.getString(R.string.notice_content_cannot_null), ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.edt_add_notice)).setText("周一门诊改到下午");
		click(screen, R.id.txt_title_send);
		waitUntil(() -> screen.getCurrentFragment() instanceof NoticeListFragment);
		assertEquals(screen.getString(R.string.add_notice_success), ShadowToast.getTextOfLatestToast());
		rows(screen, R.id.lstView_notices, 1);
		// to chosen patients: 王患者 still related, 郑患者 released before the notice goes out
		click(screen, R.id.txt_announcement);
		waitUntil(() -> screen.getCurrentFragment() instanceof AddNoticeFragment);
		click(screen, R.id.layout_sendTip);
		waitUntil(() -> ((ListView) screen.findViewById(R.id.listView_patient)).getAdapter().getCount() == 2);
		ListView patients = screen.findViewById(R.id.listView_patient);
		for (int i = 0; i < 2; i++) {
			// getView builds a fresh row for each position and clicking it selects that patient;
			// with both chosen, txt_tip reads 2 followed by the people string.
			patients.getAdapter().getView(i, null, patients).performClick();
		}
		click(screen, R.id.txt_yes);
		waitUntil(() -> screen.getCurrentFragment() instanceof AddNoticeFragment);
		assertEquals("2" + screen.getString(R.string.people), ((TextView) screen.findViewById(R.id.txt_tip)).getText().toString());
		synchronized (BackendServer.store()) {
			// Status 4 on the first patient's relation, set before sending, makes the server
			// reject that receiver; the popup that follows lists only that patient.
			BackendServer.store().findRelation(Long.parseLong(doctorId), zheng.getLong("user_id")).status = 4;
		}
		((EditText) screen.findViewById(R.id.edt_add_notice)).setText("记得带病历");
		click(screen, R.id.txt_title_send);
		waitUntil(() -> screen.getCurrentFragment() instanceof NoticeListFragment);
		ListView failed = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		assertEquals("郑患者", failed.getAdapter().getItem(0));
		assertEquals(1, failed.getAdapter().getCount());
		ListView list = rows(screen, R.id.lstView_notices, 2);
		// Expanding the newest notice shows only the patient who was still related.
		list.getChildAt(0).findViewById(R.id.icon_hide).performClick();
		waitUntil(() -> texts(list).matches("(?s).*记得带病历.*王患者.*周一门诊改到下午.*"));
		assertFalse(texts(list).contains("郑患者"));
	}

	@Test
	public void latestNoticeInChatHeaders() throws Exception {
		BaseFragmentActivity main = doctor(register(false, "陈患者"));
		announce("周五下午停诊");
		((View) main.findViewById(R.id.txt_content).getParent()).performClick();
		BaseFragmentActivity notices = (BaseFragmentActivity) next(main);
		// Back from the notice list, the main screen's header shows the notice sent to all.
		click(notices, R.id.imgView_title_back);
		Activity home = next(notices);
		waitUntil(() -> header(home).equals("周五下午停诊"));
		// the patient's chat tab
		JSONObject lin = register(false, "林患者"), doctor = register(true, "黄医生");
		relate(doctor, lin);
		// The second part uses another doctor and the v1 send endpoint, and checks the header in
		// the patient app.
		notice(doctor, "本周六义诊");
		BaseFragmentActivity patientMain = patientApp(lin);
		waitUntil(() -> header(patientMain).equals("本周六义诊"));
	}

	@Test
	public void patientNotices() throws Exception {
		JSONObject he = register(false, "何患者"), ma = register(false, "马患者"), doctor = register(true, "黄医生");
		relate(doctor, he, ma);
		// 21 notices to all, then one to the first patient only, 22 in all for that patient.
		for (int i = 1; i <= 21; i++) {
			notice(doctor, "公告" + i);
		}
		notice(doctor, "只给何患者", he);
		// CacheManager keeps the external storage of the JVM's first test, gone by now: point it at this test's
		Field cacheDir = CacheManager.class.getDeclaredField("rootCacheDir");
		cacheDir.setAccessible(true);
		cacheDir.set(CacheManager.getInstance(), AppCommonService.getInstance().getAppRootStorage() + "/Cache/");
		// The directory is made to exist before the patient app starts.
		new File((String) cacheDir.get(CacheManager.getInstance())).mkdirs();
		BaseFragmentActivity main = patientApp(ma);
		// Opening the patient app puts the latest notice in the header and brings this patient's
		// unread count to 0.
		waitUntil(() -> header(main).equals("公告21") && newNotices(ma) == 0);
		Thread.sleep(1500); // past the first run of the main tab's counts timer (1 s)
		// Sent to the second patient only, so that patient's server count becomes 1.
		notice(doctor, "新公告", ma);
		assertEquals(1, newNotices(ma));
		CommonManager.getInstance().getCounts(AppContext.getAppContext()); // the counts timer's task
		shadowOf(Looper.getMainLooper()).idle();
		// Once the counts task has run and the looper idles, the header shows the new_notice_tips
		// string with the count in brackets, here "(1)".
		assertEquals(main.getString(R.string.new_notice_tips) + "(1)", header(main));
		waitUntil(() -> header(main).equals("新公告") && newNotices(ma) == 0);
		// The first patient never opened the app, so all 22 notices addressed to them stay unread.
		assertEquals(22, newNotices(he));
		((View) main.findViewById(R.id.txt_content).getParent()).performClick();
		BaseFragmentActivity notices = (BaseFragmentActivity) next(main);
		ListView list = notices.findViewById(R.id.lstView_notices);
		// The list loads 20 notices first; selecting the last loaded row, 19, fetches the next
		// page for a total of 22: the 21 sent to all plus the one sent to this patient alone,
		// without the one meant for the other patient.
		waitUntil(() -> list.getAdapter().getCount() == 20);
		list.setSelection(19);
		waitUntil(() -> list.getAdapter().getCount() == 22);
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < 22; i++) {
			// getView builds each row, off-screen ones included, so the text covers all 22.
			all.append(texts(list.getAdapter().getView(i, null, list)));
		}
		// The doctor's name must come first and the notices newest first, down to the first one
		// sent on the last line.
		assertTrue(all.toString().matches("(?s)黄医生.*新公告.*公告21.*公告3\n.*公告2\n.*公告1\n"));
		assertFalse(all.toString().contains("只给何患者"));
		Doctor author = ((Notice) list.getAdapter().getItem(0)).getDoctor();
		// The expected string ends in a space, so the author's job title is empty.
		assertEquals("北京协和医院 心血管内科 ", author.getHospitalName() + " " + author.getDepartmentName() + " " + author.getJobTitle());
	}
}
