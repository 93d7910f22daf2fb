/*
 * Stand-in: notes and notices endpoints of the apps' own backend (not in this tree), served by
 * BackendServer under health_service and under the old xUtils base (doctor/sendAnnouncement).
 */
package backend;

import static backend.BackendServer.json;
import static backend.BackendServer.text;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendStore.Account;
import backend.BackendStore.Relation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * ClassName: NotesArea <br>
 * Function: 医生对患者的笔记（按医生和患者保存，新的在前）；医生公告：存一次并记下接收人，只送达这些患者
 * （全部关联患者或所选患者），患者的未读数和已读时间. /v1/doctor/notices/* 与旧接口 doctor/sendAnnouncement 共用一个存储. <br>
 */
public class NotesArea {

	/** a relation the doctor and patient both hold (BackendStore.Relation.status) */
	static final int RELATED = 2;

	static class Note {
		long id;
		long doctorId;
		long patientId;
		int type;
		String content;
		long time;
	}

	static class Notice {
		long id;
		long doctorId;
		String content;
		long time;
		/** chosen receivers, empty = sent to all */
		final JSONArray receivers = new JSONArray();
		/** patients it was delivered to */
		final Set<Long> patients = new LinkedHashSet<Long>();
	}

	private final BackendStore store;
	private final Map<Long, Note> notes = new LinkedHashMap<Long, Note>();
	private final List<Notice> notices = new ArrayList<Notice>();
	/** patient -> time of the newest notice read (seconds, as the app sends it) */
	private final Map<Long, Long> readTimes = new HashMap<Long, Long>();
	private long nextNoteId = 1;
	private long nextNoticeId = 1;

	public NotesArea(BackendStore store) {
		this.store = store;
	}

	void register(BackendServer server) {
		String health = "/health/v1";
		server.route(health + "/doctor/notes/list", this::listNotes);
		server.route(health + "/doctor/notes/add", this::addNote);
		server.route(health + "/doctor/notes/update", this::updateNote);
		server.route(health + "/doctor/notes/delete", this::deleteNote);
		server.route(health + "/doctor/notices/list", this::listDoctorNotices);
		server.route(health + "/doctor/notices/send", this::sendNotice);
		server.route(health + "/doctor/notices/add", this::addNotice);
		server.route(health + "/doctor/notices/receivers/list", this::noticeReceivers);
		server.route("/dev/doctor/sendAnnouncement", this::sendAnnouncement);
		server.route(health + "/patient/counts", this::counts);
		server.route(health + "/patient/notices/list", this::listPatientNotices);
		server.route(health + "/patient/notices/update_read_time", this::updateReadTime);
	}

	// ---------------------------------------------------------------- notes

	/** {doctor_id, patient_id}: {notes: [{note_id, type, note_time, content}]}, newest first */
	private Reply listNotes(Request r) throws JSONException {
		long doctorId = r.ht.optLong("doctor_id");
		long patientId = r.ht.optLong("patient_id");
		JSONArray list = new JSONArray();
		List<Note> all = new ArrayList<Note>(notes.values());
		for (int i = all.size() - 1; i >= 0; i--) {
			Note note = all.get(i);
			if (note.doctorId == doctorId && note.patientId == patientId) {
				list.put(json("note_id", String.valueOf(note.id), "type", note.type, "note_time", utc(note.time),
						"content", note.content));
			}
		}
		return Reply.ok(json("notes", list));
	}

	/** {doctor_id, patient_id, type, content}: {note_id} */
	private Reply addNote(Request r) throws JSONException {
		Account doctor = store.findAccount(text(r.ht, "doctor_id"));
		Account patient = store.findAccount(text(r.ht, "patient_id"));
		if (doctor == null || patient == null || doctor.type != BackendStore.DOCTOR || patient.type != BackendStore.PATIENT) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		if (text(r.ht, "content").isEmpty()) {
			return Reply.v1(AccountArea.BAD_REQUEST, "empty note", null);
		}
		Note note = new Note();
		note.id = nextNoteId++;
		note.doctorId = doctor.userId;
		note.patientId = patient.userId;
		note.type = r.ht.optInt("type");
		note.content = text(r.ht, "content");
		note.time = System.currentTimeMillis();
		notes.put(note.id, note);
		return Reply.ok(json("note_id", String.valueOf(note.id)));
	}

	/** {note_id, content} */
	private Reply updateNote(Request r) throws JSONException {
		Note note = notes.get(r.ht.optLong("note_id"));
		if (note == null) {
			return Reply.v1(AccountArea.BAD_REQUEST, "no such note", null);
		}
		if (text(r.ht, "content").isEmpty()) {
			return Reply.v1(AccountArea.BAD_REQUEST, "empty note", null);
		}
		note.content = text(r.ht, "content");
		return Reply.ok(null);
	}

	/** {note_id, doctor_id}: only the doctor's own note */
	private Reply deleteNote(Request r) throws JSONException {
		Note note = notes.get(r.ht.optLong("note_id"));
		if (note == null || note.doctorId != r.ht.optLong("doctor_id")) {
			return Reply.v1(AccountArea.BAD_REQUEST, "no such note", null);
		}
		notes.remove(note.id);
		return Reply.ok(null);
	}

	// ---------------------------------------------------------------- doctor notices

	/** {doctor_id}: {notes: [{note_id, content, note_time, receivers: [{type, receiver_id, receiver_name}]}]}, newest first */
	private Reply listDoctorNotices(Request r) throws JSONException {
		long doctorId = r.ht.optLong("doctor_id");
		JSONArray list = new JSONArray();
		for (int i = notices.size() - 1; i >= 0; i--) {
			Notice notice = notices.get(i);
			if (notice.doctorId == doctorId) {
				list.put(json("note_id", notice.id, "content", notice.content, "note_time", utc(notice.time),
						"receivers", notice.receivers));
			}
		}
		return Reply.ok(json("notes", list));
	}

	/**
	 * {doctor_id, content, is_all, receivers: [{type, receiver_id, receiver_name}]}:
	 * {sent_fail_patients: [{patient_id, original_id, nick_name}]}, the chosen ones not related to the doctor
	 */
	private Reply sendNotice(Request r) throws JSONException {
		Account doctor = store.findAccount(text(r.ht, "doctor_id"));
		if (doctor == null || doctor.type != BackendStore.DOCTOR) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		if (text(r.ht, "content").isEmpty()) {
			return Reply.v1(AccountArea.BAD_REQUEST, "empty notice", null);
		}
		List<Long> chosen = new ArrayList<Long>();
		JSONArray receivers = r.ht.optJSONArray("receivers");
		for (int i = 0; receivers != null && i < receivers.length(); i++) {
			chosen.add(receivers.getJSONObject(i).optLong("receiver_id"));
		}
		JSONArray failed = new JSONArray();
		for (long patientId : send(doctor, text(r.ht, "content"), "true".equals(text(r.ht, "is_all")), chosen)) {
			Account patient = store.findAccount(patientId);
			failed.put(json("patient_id", String.valueOf(patientId), "original_id", patientId,
					"nick_name", patient == null ? "" : patient.name));
		}
		return Reply.ok(json("sent_fail_patients", failed));
	}

	/** {doctor_id, content}: a notice to all the doctor's patients */
	private Reply addNotice(Request r) throws JSONException {
		Account doctor = store.findAccount(text(r.ht, "doctor_id"));
		if (doctor == null || doctor.type != BackendStore.DOCTOR) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		if (text(r.ht, "content").isEmpty()) {
			return Reply.v1(AccountArea.BAD_REQUEST, "empty notice", null);
		}
		send(doctor, text(r.ht, "content"), true, new ArrayList<Long>());
		return Reply.ok(null);
	}

	/** {doctor_id, notice_receiver_id (the notice)}: {receiver_names: [...]}, the patients it reached */
	private Reply noticeReceivers(Request r) throws JSONException {
		JSONArray names = new JSONArray();
		for (Notice notice : notices) {
			if (notice.id == r.ht.optLong("notice_receiver_id") && notice.doctorId == r.ht.optLong("doctor_id")) {
				for (long patientId : notice.patients) {
					names.put(store.findAccount(patientId).name);
				}
			}
		}
		return Reply.ok(json("receiver_names", names));
	}

	/** old style {DoctorID, LoginToken, Content, IsAll, Receivers: [{Type, ReceiverValue}]} */
	private Reply sendAnnouncement(Request r) throws JSONException {
		Account doctor = store.findAccount(text(r.ht, "DoctorID"));
		if (doctor == null || doctor.type != BackendStore.DOCTOR) {
			return Reply.old(AccountArea.USER_NOT_EXIST, "用户不存在", null);
		}
		int token = store.checkToken(doctor, text(r.ht, "LoginToken"));
		if (token != BackendStore.TOKEN_OK) {
			return Reply.old(token == BackendStore.TOKEN_KICKED ? AccountArea.OLD_TOKEN_KICKED : AccountArea.OLD_TOKEN_TIMEOUT, "", null);
		}
		if (text(r.ht, "Content").isEmpty()) {
			return Reply.old(AccountArea.BAD_REQUEST, "公告内容不能为空", null);
		}
		List<Long> chosen = new ArrayList<Long>();
		JSONArray receivers = r.ht.optJSONArray("Receivers");
		for (int i = 0; receivers != null && i < receivers.length(); i++) {
			chosen.add(receivers.getJSONObject(i).optLong("ReceiverValue"));
		}
		send(doctor, text(r.ht, "Content"), "true".equals(text(r.ht, "IsAll")), chosen);
		return Reply.old(AccountArea.OLD_OK, "", null);
	}

	/**
	 * Stores one notice, delivered to all patients related to the doctor (toAll or nobody chosen) or to
	 * the chosen ones that are related. @return the chosen patients it could not reach
	 */
	private List<Long> send(Account doctor, String content, boolean toAll, List<Long> chosen) throws JSONException {
		Notice notice = new Notice();
		notice.id = nextNoticeId++;
		notice.doctorId = doctor.userId;
		notice.content = content;
		notice.time = System.currentTimeMillis();
		List<Long> failed = new ArrayList<Long>();
		if (toAll || chosen.isEmpty()) {
			for (Relation relation : store.relations) {
				if (relation.doctorId == doctor.userId && relation.status == RELATED) {
					notice.patients.add(relation.patientId);
				}
			}
		} else {
			for (long patientId : chosen) {
				Relation relation = store.findRelation(doctor.userId, patientId);
				if (relation == null || relation.status != RELATED) {
					failed.add(patientId);
				} else if (notice.patients.add(patientId)) {
					notice.receivers.put(json("type", 1, "receiver_id", patientId, "receiver_name", store.findAccount(patientId).name));
				}
			}
		}
		notices.add(notice);
		return failed;
	}

	// ---------------------------------------------------------------- patient notices

	/** {patient_id}: {new_notice_count, new_relation_count} */
	private Reply counts(Request r) throws JSONException {
		long patientId = r.ht.optLong("patient_id");
		long readTime = readTimes.containsKey(patientId) ? readTimes.get(patientId) : 0;
		int count = 0;
		for (Notice notice : notices) {
			if (notice.patients.contains(patientId) && notice.time / 1000 > readTime) {
				count++;
			}
		}
		int relations = 0;
		for (BackendStore.RelationChange change : store.relationChanges) {
			if (change.patientId == patientId && change.time > relationReadTime(patientId)) {
				relations++;
			}
		}
		return Reply.ok(json("new_notice_count", count, "new_relation_count", relations));
	}

	/**
	 * {cursor, patient_id, request_number}: {cursor, notices: [{notice_id, content, created_time, doctor}]}, newest
	 * first; cursor 0 is the first page, the reply's cursor the id of its oldest notice, the next page older ones
	 */
	private Reply listPatientNotices(Request r) throws JSONException {
		long patientId = r.ht.optLong("patient_id");
		long cursor = r.ht.optLong("cursor");
		int size = Math.max(1, r.ht.optInt("request_number", 20));
		JSONArray list = new JSONArray();
		long last = 0;
		for (int i = notices.size() - 1; i >= 0 && list.length() < size; i--) {
			Notice notice = notices.get(i);
			if (notice.patients.contains(patientId) && (cursor == 0 || notice.id < cursor)) {
				Account doctor = store.findAccount(notice.doctorId);
				list.put(json("notice_id", notice.id, "content", notice.content, "created_time", utc(notice.time),
						"doctor", json("doctor_id", String.valueOf(doctor.userId), "original_id", doctor.userId,
								"nick_name", doctor.name, "profile_picture_original_id", doctor.profilePictureOriginalId,
								"profile_picture_thumbnail_id", doctor.profilePictureThumbnailId,
								"job_title", doctor.jobTitle, "teaching_title", doctor.teachingTitle,
								"hospital_name", store.hospitalName(doctor.hospitalId),
								"department_name", store.departmentName(doctor.departmentId),
								"gender", doctor.gender, "location_code", doctor.locationCode)));
				last = notice.id;
			}
		}
		return Reply.ok(json("cursor", last == 0 ? "" : String.valueOf(last), "notices", list));
	}

	/** {patient_id, read_notice_time (UTC)}: notices up to that time stop counting as new */
	private Reply updateReadTime(Request r) throws JSONException {
		Date time = parseUtc(text(r.ht, "read_notice_time"));
		if (time == null || store.findAccount(text(r.ht, "patient_id")) == null) {
			return Reply.v1(AccountArea.BAD_REQUEST, "bad patient or time", null);
		}
		long patientId = r.ht.optLong("patient_id");
		long seconds = time.getTime() / 1000;
		if (!readTimes.containsKey(patientId) || readTimes.get(patientId) < seconds) {
			readTimes.put(patientId, seconds);
		}
		return Reply.ok(null);
	}

	/** the read mark of the patient's relation changes, kept by the relations area; 0 if none */
	private long relationReadTime(long patientId) {
		Long time = store.relationReadTimes.get(patientId);
		return time == null ? 0 : time;
	}

	private static String utc(long time) {
		return utcFormat().format(new Date(time));
	}

	private static Date parseUtc(String text) {
		try {
			return utcFormat().parse(text);
		} catch (java.text.ParseException e) {
			return null;
		}
	}

	private static SimpleDateFormat utcFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
