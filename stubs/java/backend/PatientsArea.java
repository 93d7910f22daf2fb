/*
 * Stand-in: doctor-patient endpoints of the apps' own backend (not in this tree), served by BackendServer:
 * relations, invitations, patient tags (tag groups) and referrals, under health_service and the old
 * ServiceDev backend, and the page a patient reaches from a doctor's QR code.
 */
package backend;

import static backend.BackendServer.json;
import static backend.BackendServer.text;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendStore.Account;
import backend.BackendStore.Location;
import backend.BackendStore.Relation;
import backend.BackendStore.RelationChange;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName: PatientsArea <br>
 * Function: 医患关系：患者列表与详情、邀请（已注册直接建立关系，未注册记录短信邀请）、患者申请与医生确认、解除关系、
 * 患者标签（分组）、转诊（推荐给其他医生、接受）. <br>
 */
public class PatientsArea {

	static final int OK = 1;
	static final int NOT_REGISTERED = 12;
	static final int RELATED = 25;
	static final int RELEASED = 119;
	static final int INVITED = 316;
	static final int TAG_EXISTS = 317;
	static final int REFERRED = 318;
	static final int INVITE_TYPE_ERROR = 320;
	static final int BAD_REQUEST = 400;
	static final int OLD_OK = 200;

	/** relation states: a patient asked and waits for the doctor, related, released */
	public static final int ASKED = 1;
	public static final int RELATION = 2;
	public static final int RELEASED_BY_DOCTOR = 4;

	/** an SMS invitation of a doctor to a phone that was not registered */
	public static class Invitation {
		public long doctorId;
		public String phone;
		public Date created = new Date();
	}

	/** a tag (patient group) of a doctor and its patients */
	public static class PatientTag {
		public long id;
		public long doctorId;
		public String name;
		public final Set<Long> patients = new LinkedHashSet<Long>();
	}

	/** a doctor's referral of a patient to another doctor's phone */
	public static class Referral {
		public long id;
		public long fromDoctorId;
		public String toPhone;
		public long patientId;
		public String message;
		public Date created = new Date();
		public boolean read;
	}

	private final BackendStore store;

	public PatientsArea(BackendStore store) {
		this.store = store;
	}

	public void register(BackendServer server) {
		String doctor = "/health/v1/doctor";
		server.route(doctor + "/patients/list", this::patients);
		server.route(doctor + "/patients/get_info", this::patientInfo);
		server.route(doctor + "/patients/release", this::release);
		server.route(doctor + "/patients/invites/invite", this::invite);
		server.route(doctor + "/patient_tags/list", this::tags);
		server.route(doctor + "/patient_tags/relation_patients/list", this::tagPatients);
		server.route(doctor + "/patient_tags/update", this::updateTag);
		server.route(doctor + "/patient_tags/delete", this::deleteTag);
		server.route(doctor + "/patient_tags/batch_update", this::setPatientTags);
		server.route(doctor + "/recommendation/patient/doctor_phones/list", this::referralPhones);
		server.route(doctor + "/recommendation/create", this::refer);
		server.route(doctor + "/new_recommendation/list", this::newReferrals);
		server.route(doctor + "/recommendation/read_time/update", this::readReferrals);
		server.route(doctor + "/recommendation/accept", this::acceptReferral);
		server.route("/dev/user/checkMobilePhoneIsAvailable", this::checkMobile);
		server.route("/dev/doctor/queryInvitationList", this::invitations);
		server.route("/dev/doctor/queryPatientRelationList", this::relationList);
		server.route("/dev/doctor/doctorConfirm", this::confirm);
		server.route("/dev/user/getPatientProfile", this::patientProfile);
		server.route("/dev/doctor/getMyPatientRelationHistory", this::relationHistory);
		server.route("/web/doctor/apply", this::apply);
	}

	// ---------------------------------------------------------------- patients and relations

	/** {doctor_id}: the related patients */
	private Reply patients(Request r) throws JSONException {
		long doctorId = id(r.ht, "doctor_id");
		JSONArray list = new JSONArray();
		for (Relation relation : store.relations) {
			if (relation.doctorId == doctorId && relation.status == RELATION) {
				list.put(patient(doctorId, store.findAccount(relation.patientId)).put("status", RELATION));
			}
		}
		return Reply.ok(json("total_count", list.length(), "cursor", "1", "patients", list));
	}

	/** {doctor_id, patient_id}: the patient | 119 not (or no longer) related */
	private Reply patientInfo(Request r) throws JSONException {
		long doctorId = id(r.ht, "doctor_id");
		Relation relation = relation(doctorId, id(r.ht, "patient_id"));
		if (relation == null || relation.status != RELATION) {
			return Reply.v1(RELEASED, "no relation", null);
		}
		return Reply.ok(json("patient", patient(doctorId, store.findAccount(relation.patientId))));
	}

	/** {doctor_id, patient_id}: the relation ends */
	private Reply release(Request r) throws JSONException {
		Relation relation = relation(id(r.ht, "doctor_id"), id(r.ht, "patient_id"));
		if (relation == null || relation.status != RELATION) {
			return Reply.v1(RELEASED, "no relation", null);
		}
		relation.status = RELEASED_BY_DOCTOR;
		change(relation, 2);
		return Reply.ok(null);
	}

	/**
	 * {doctor_id, patient_phone}: a registered patient becomes related (1 + patient) | 12 not registered
	 * (the SMS invitation is kept) | 25 already related | 316 already invited | 320 not a patient's phone
	 */
	private Reply invite(Request r) throws JSONException {
		long doctorId = id(r.ht, "doctor_id");
		String phone = text(r.ht, "patient_phone");
		Account account = store.findByMobile(phone);
		if (account == null) {
			for (Invitation invitation : store.invitations) {
				if (invitation.doctorId == doctorId && invitation.phone.equals(phone)) {
					return Reply.v1(INVITED, "already invited", null);
				}
			}
			Invitation invitation = new Invitation();
			invitation.doctorId = doctorId;
			invitation.phone = phone;
			store.invitations.add(invitation);
			return Reply.v1(NOT_REGISTERED, "not registered, invited by SMS", null);
		}
		if (account.type != BackendStore.PATIENT) {
			return Reply.v1(INVITE_TYPE_ERROR, "not a patient", null);
		}
		Relation relation = relate(doctorId, account.userId);
		if (relation == null) {
			return Reply.v1(RELATED, "already related", null);
		}
		return Reply.ok(json("patient", patient(doctorId, account)));
	}

	/** makes the pair related; null when it already was */
	private Relation relate(long doctorId, long patientId) {
		Relation relation = relation(doctorId, patientId);
		if (relation != null && relation.status == RELATION) {
			return null;
		}
		if (relation == null) {
			relation = new Relation();
			relation.doctorId = doctorId;
			relation.patientId = patientId;
			store.relations.add(relation);
		}
		relation.status = RELATION;
		relation.createdTime = System.currentTimeMillis();
		change(relation, 1);
		return relation;
	}

	/** {doctor_id, patient_id}: a patient asks a doctor from the doctor's QR code (outside the apps) */
	private Reply apply(Request r) throws JSONException {
		long doctorId = id(r.ht, "doctor_id");
		Account patient = store.findAccount(id(r.ht, "patient_id"));
		Account doctor = store.findAccount(doctorId);
		if (patient == null || patient.type != BackendStore.PATIENT || doctor == null || doctor.type != BackendStore.DOCTOR) {
			return Reply.v1(BAD_REQUEST, "unknown doctor or patient", null);
		}
		Relation relation = relation(doctorId, patient.userId);
		if (relation != null && relation.status == RELATION) {
			return Reply.v1(RELATED, "already related", null);
		}
		if (relation == null) {
			relation = new Relation();
			relation.doctorId = doctorId;
			relation.patientId = patient.userId;
			store.relations.add(relation);
		}
		relation.status = ASKED;
		relation.createdTime = System.currentTimeMillis();
		return Reply.ok(null);
	}

	// ---------------------------------------------------------------- tags

	/** {doctor_id}: tags [{tag_id, tagName, userIds, patient_count}] */
	private Reply tags(Request r) throws JSONException {
		long doctorId = id(r.ht, "doctor_id");
		JSONArray list = new JSONArray();
		for (PatientTag tag : store.patientTags) {
			if (tag.doctorId == doctorId) {
				StringBuilder ids = new StringBuilder();
				for (Long patientId : tag.patients) {
					ids.append(ids.length() > 0 ? "," : "").append(patientId);
				}
				list.put(json("tag_id", tag.id, "tagName", tag.name, "userIds", ids.toString(), "patient_count", tag.patients.size()));
			}
		}
		return Reply.ok(json("tags", list));
	}

	/** {doctor_id, tag_name}: the tag's patients */
	private Reply tagPatients(Request r) throws JSONException {
		PatientTag tag = tag(id(r.ht, "doctor_id"), text(r.ht, "tag_name"));
		JSONArray list = new JSONArray();
		if (tag != null) {
			for (Long patientId : tag.patients) {
				Account account = store.findAccount(patientId);
				list.put(json("patient_id", String.valueOf(account.userId), "trueName", account.name, "gender", account.gender,
						"age", age(account), "mobilePhone", Long.parseLong(account.mobile), "areaID", account.locationCode));
			}
		}
		return Reply.ok(json("patients", list));
	}

	/** {doctor_id, tagName, tagNameOld (absent: a new tag), patient_ids "p1,p2"}: tag{tag_id, tag_text, patient_count} | 317 */
	private Reply updateTag(Request r) throws JSONException {
		long doctorId = id(r.ht, "doctor_id");
		String name = text(r.ht, "tagName").trim();
		if (name.isEmpty()) {
			return Reply.v1(BAD_REQUEST, "empty tag name", null);
		}
		PatientTag tag = r.ht.has("tagNameOld") ? tag(doctorId, text(r.ht, "tagNameOld")) : null;
		PatientTag holder = tag(doctorId, name);
		if (holder != null && holder != tag) {
			return Reply.v1(TAG_EXISTS, "tag name exists", null);
		}
		if (tag == null) {
			tag = newTag(doctorId, name);
		}
		tag.name = name;
		tag.patients.clear();
		for (String patientId : text(r.ht, "patient_ids").split(",")) {
			Relation relation = patientId.trim().isEmpty() ? null : relation(doctorId, Long.parseLong(patientId.trim()));
			if (relation != null && relation.status == RELATION) {
				tag.patients.add(relation.patientId);
			}
		}
		return Reply.ok(json("tag", json("tag_id", tag.id, "tag_text", tag.name, "patient_count", tag.patients.size())));
	}

	/** {doctor_id, tagName}: the tag is gone from the doctor's library and patients */
	private Reply deleteTag(Request r) throws JSONException {
		PatientTag tag = tag(id(r.ht, "doctor_id"), text(r.ht, "tagName"));
		if (tag == null) {
			return Reply.v1(BAD_REQUEST, "no such tag", null);
		}
		store.patientTags.remove(tag);
		return Reply.ok(null);
	}

	/** {doctor_id, patient_id, tags "a,b"}: the patient's tags become these; new names join the library */
	private Reply setPatientTags(Request r) throws JSONException {
		long doctorId = id(r.ht, "doctor_id");
		Relation relation = relation(doctorId, id(r.ht, "patient_id"));
		if (relation == null || relation.status != RELATION) {
			return Reply.v1(RELEASED, "no relation", null);
		}
		Set<String> names = new LinkedHashSet<String>();
		for (String name : text(r.ht, "tags").split(",")) {
			if (!name.trim().isEmpty()) {
				names.add(name.trim());
			}
		}
		for (PatientTag tag : store.patientTags) {
			if (tag.doctorId == doctorId && !names.contains(tag.name)) {
				tag.patients.remove(relation.patientId);
			}
		}
		for (String name : names) {
			PatientTag tag = tag(doctorId, name);
			(tag != null ? tag : newTag(doctorId, name)).patients.add(relation.patientId);
		}
		return Reply.ok(null);
	}

	private PatientTag newTag(long doctorId, String name) {
		PatientTag tag = new PatientTag();
		tag.id = store.patientTags.isEmpty() ? 1 : store.patientTags.get(store.patientTags.size() - 1).id + 1;
		tag.doctorId = doctorId;
		tag.name = name;
		store.patientTags.add(tag);
		return tag;
	}

	private PatientTag tag(long doctorId, String name) {
		for (PatientTag tag : store.patientTags) {
			if (tag.doctorId == doctorId && tag.name.equals(name)) {
				return tag;
			}
		}
		return null;
	}

	/** the names of the patient's tags with this doctor */
	private JSONArray tagNames(long doctorId, long patientId) {
		JSONArray names = new JSONArray();
		for (PatientTag tag : store.patientTags) {
			if (tag.doctorId == doctorId && tag.patients.contains(patientId)) {
				names.put(tag.name);
			}
		}
		return names;
	}

	// ---------------------------------------------------------------- referrals

	/** {doctor_id, patient_id}: recommendation_phones, the phones this doctor referred the patient to */
	private Reply referralPhones(Request r) throws JSONException {
		long doctorId = id(r.ht, "doctor_id");
		long patientId = id(r.ht, "patient_id");
		JSONArray phones = new JSONArray();
		for (Referral referral : store.referrals) {
			if (referral.fromDoctorId == doctorId && referral.patientId == patientId) {
				phones.put(referral.toPhone);
			}
		}
		return Reply.ok(json("recommendation_phones", phones));
	}

	/** {doctor_id, target_patient_id, target_doctor_phone, leave_message?}: 1 | 318 already referred | 119 | 21 */
	private Reply refer(Request r) throws JSONException {
		long doctorId = id(r.ht, "doctor_id");
		long patientId = id(r.ht, "target_patient_id");
		String phone = text(r.ht, "target_doctor_phone");
		Relation relation = relation(doctorId, patientId);
		if (relation == null || relation.status != RELATION) {
			return Reply.v1(RELEASED, "no relation", null);
		}
		Account target = store.findByMobile(phone);
		if (target == null || target.type != BackendStore.DOCTOR) {
			return Reply.v1(AccountArea.NOT_REGISTERED, "not a registered doctor", null);
		}
		for (Referral referral : store.referrals) {
			if (referral.fromDoctorId == doctorId && referral.patientId == patientId && referral.toPhone.equals(phone)) {
				return Reply.v1(REFERRED, "already referred", null);
			}
		}
		Referral referral = new Referral();
		referral.id = store.referrals.size() + 1;
		referral.fromDoctorId = doctorId;
		referral.toPhone = phone;
		referral.patientId = patientId;
		referral.message = text(r.ht, "leave_message");
		store.referrals.add(referral);
		return Reply.ok(null);
	}

	/** {doctor_id}: the unread referrals to this doctor, newest first */
	private Reply newReferrals(Request r) throws JSONException {
		long doctorId = id(r.ht, "doctor_id");
		Account doctor = store.findAccount(doctorId);
		JSONArray list = new JSONArray();
		for (int i = store.referrals.size() - 1; i >= 0; i--) {
			Referral referral = store.referrals.get(i);
			if (!referral.read && doctor != null && doctor.mobile.equals(referral.toPhone)) {
				Account from = store.findAccount(referral.fromDoctorId);
				list.put(json("recommendation_id", referral.id, "type", 1, "recommendation_user_id", String.valueOf(from.userId),
						"recommendation_user_nick_name", from.name, "leave_message", referral.message,
						"created_time", utc(referral.created), "patient", patient(doctorId, store.findAccount(referral.patientId))));
			}
		}
		return Reply.ok(json("new_recommendations", list));
	}

	/** {doctor_id, read_recommendation_time}: referrals made up to that time are read */
	private Reply readReferrals(Request r) throws Exception {
		Account doctor = store.findAccount(id(r.ht, "doctor_id"));
		SimpleDateFormat format = utcFormat();
		long readTime = format.parse(text(r.ht, "read_recommendation_time")).getTime();
		for (Referral referral : store.referrals) {
			if (doctor != null && doctor.mobile.equals(referral.toPhone) && referral.created.getTime() / 1000 * 1000 <= readTime) {
				referral.read = true;
			}
		}
		return Reply.ok(null);
	}

	/** {doctor_id, recommendation_id}: the patient becomes related, 1 + patient | 25 already related */
	private Reply acceptReferral(Request r) throws JSONException {
		long doctorId = id(r.ht, "doctor_id");
		Account doctor = store.findAccount(doctorId);
		long referralId = id(r.ht, "recommendation_id");
		for (Referral referral : store.referrals) {
			if (referral.id == referralId && doctor != null && doctor.mobile.equals(referral.toPhone)) {
				referral.read = true;
				if (relate(doctorId, referral.patientId) == null) {
					return Reply.v1(RELATED, "already related", null);
				}
				return Reply.ok(json("patient", patient(doctorId, store.findAccount(referral.patientId))));
			}
		}
		return Reply.v1(BAD_REQUEST, "no such referral", null);
	}

	// ---------------------------------------------------------------- ServiceDev (old style)

	/** {LoginID}: DetailInfo.TrueName, the name of the patient with that phone, "" if none */
	private Reply checkMobile(Request r) throws JSONException {
		JSONObject ht = oldRequest(r);
		Reply refused = refuseDoctor(ht);
		if (refused != null) {
			return refused;
		}
		Account account = store.findByMobile(text(ht, "LoginID"));
		String name = account != null && account.type == BackendStore.PATIENT ? account.name : "";
		return Reply.old(OLD_OK, "", json("DetailInfo", json("TrueName", name)));
	}

	/** ListInfo [{InvitedPhone, InvitedTime}]: the doctor's SMS invitations */
	private Reply invitations(Request r) throws JSONException {
		JSONObject ht = oldRequest(r);
		Reply refused = refuseDoctor(ht);
		if (refused != null) {
			return refused;
		}
		long doctorId = id(ht, "DoctorID");
		JSONArray list = new JSONArray();
		for (Invitation invitation : store.invitations) {
			if (invitation.doctorId == doctorId) {
				list.put(json("InvitedPhone", invitation.phone, "InvitedTime", utc(invitation.created)));
			}
		}
		return Reply.old(OLD_OK, "", json("ListInfo", list));
	}

	/** Detail {ReadyAcceptList (asked), FinishRelationList (related), NoRegisterList (invited, still unregistered)} */
	private Reply relationList(Request r) throws JSONException {
		JSONObject ht = oldRequest(r);
		Reply refused = refuseDoctor(ht);
		if (refused != null) {
			return refused;
		}
		long doctorId = id(ht, "DoctorID");
		JSONArray asked = new JSONArray();
		JSONArray related = new JSONArray();
		JSONArray unregistered = new JSONArray();
		for (Relation relation : store.relations) {
			if (relation.doctorId == doctorId && (relation.status == ASKED || relation.status == RELATION)) {
				Account account = store.findAccount(relation.patientId);
				JSONArray tags = tagNames(doctorId, account.userId);
				StringBuilder names = new StringBuilder();
				for (int i = 0; i < tags.length(); i++) {
					names.append(i > 0 ? "," : "").append(tags.getString(i));
				}
				(relation.status == ASKED ? asked : related).put(json("UserID", String.valueOf(account.userId), "TrueName", account.name,
						"Gender", account.gender, "Age", age(account), "MobilePhone", account.mobile,
						"RecordCreateTime", utc(new Date(relation.createdTime)), "Tags", names.toString()));
			}
		}
		for (Invitation invitation : store.invitations) {
			if (invitation.doctorId == doctorId && store.findByMobile(invitation.phone) == null) {
				unregistered.put(json("InvitedPhone", invitation.phone, "RecordCreateTime", utc(invitation.created)));
			}
		}
		return Reply.old(OLD_OK, "", json("Detail",
				json("ReadyAcceptList", asked, "FinishRelationList", related, "NoRegisterList", unregistered)));
	}

	/** {UserID}: the patient who asked becomes related */
	private Reply confirm(Request r) throws JSONException {
		JSONObject ht = oldRequest(r);
		Reply refused = refuseDoctor(ht);
		if (refused != null) {
			return refused;
		}
		Relation relation = relation(id(ht, "DoctorID"), id(ht, "UserID"));
		if (relation == null || relation.status != ASKED) {
			return Reply.old(BAD_REQUEST, "没有待确认的申请", null);
		}
		relation.status = RELATION;
		relation.createdTime = System.currentTimeMillis();
		change(relation, 1);
		return Reply.old(OLD_OK, "", null);
	}

	/** {UserID}: DetailInfo, the patient's profile */
	private Reply patientProfile(Request r) throws JSONException {
		JSONObject ht = oldRequest(r);
		Reply refused = refuseDoctor(ht);
		if (refused != null) {
			return refused;
		}
		Account account = store.findAccount(id(ht, "UserID"));
		if (account == null || account.type != BackendStore.PATIENT) {
			return Reply.old(AccountArea.USER_NOT_EXIST, "用户不存在", null);
		}
		Location location = store.locations.get(account.locationCode);
		return Reply.old(OLD_OK, "", json("DetailInfo", json("TrueName", account.name, "Gender", account.gender,
				"Age", age(account), "Phone", account.mobile, "AreaID", account.locationCode,
				"AreaName", location == null ? "" : location.name, "Avatar", account.profilePictureThumbnailId,
				"IllnessTags", new JSONArray(), "HospitalID", "", "HospitalName", "", "DepartmentID", "",
				"DepartmentName", "", "Instrument", "", "SurgicalTime", "")));
	}

	/** ListInfo: the patients waiting for this doctor's confirmation (Status 1 = new) */
	private Reply relationHistory(Request r) throws JSONException {
		JSONObject ht = oldRequest(r);
		Reply refused = refuseDoctor(ht);
		if (refused != null) {
			return refused;
		}
		long doctorId = id(ht, "DoctorID");
		JSONArray list = new JSONArray();
		for (Relation relation : store.relations) {
			if (relation.doctorId == doctorId && relation.status == ASKED) {
				Account account = store.findAccount(relation.patientId);
				list.put(json("UserID", String.valueOf(account.userId), "RelationChangeTime", utc(new Date(relation.createdTime)),
						"Status", ASKED, "TrueName", account.name, "Avatar", account.profilePictureThumbnailId,
						"Gender", account.gender, "Age", age(account), "AreaID", account.locationCode));
			}
		}
		return Reply.old(OLD_OK, "", json("ListInfo", list));
	}

	// ---------------------------------------------------------------- helpers

	/** the ht of an old-style call: the form field, or the query parameter some callers use */
	private static JSONObject oldRequest(Request r) throws JSONException {
		return r.ht.length() == 0 && r.query.containsKey("ht") ? new JSONObject(r.query.get("ht")) : r.ht;
	}

	/** null when DoctorID is a doctor whose LoginToken is current; else 108 timed out | 105 kicked */
	private Reply refuseDoctor(JSONObject ht) throws JSONException {
		Account doctor = store.findAccount(text(ht, "DoctorID"));
		if (doctor == null || doctor.type != BackendStore.DOCTOR) {
			return Reply.old(AccountArea.USER_NOT_EXIST, "用户不存在", null);
		}
		int token = store.checkToken(doctor, text(ht, "LoginToken"));
		if (token == BackendStore.TOKEN_KICKED) {
			return Reply.old(AccountArea.OLD_TOKEN_KICKED, "账号已在其他设备登录", null);
		}
		return token == BackendStore.TOKEN_OK ? null : Reply.old(AccountArea.OLD_TOKEN_TIMEOUT, "登录已过期，请重新登录", null);
	}

	private Relation relation(long doctorId, long patientId) {
		return store.findRelation(doctorId, patientId);
	}

	/** tells the patient of a change of the relation: 1 added (trigger 1) | 2 released (trigger 4) */
	private void change(Relation relation, int changeType) {
		RelationChange change = new RelationChange();
		change.doctorId = relation.doctorId;
		change.patientId = relation.patientId;
		change.changeType = changeType;
		change.triggerType = changeType == 1 ? 1 : 4;
		change.time = System.currentTimeMillis();
		store.relationChanges.add(change);
	}

	/** the patient record of the v1 calls, with the doctor's tags for the patient */
	private JSONObject patient(long doctorId, Account account) throws JSONException {
		return json("patient_id", String.valueOf(account.userId), "original_id", account.userId,
				"true_name", account.name, "nick_name", account.name, "gender", account.gender, "age", age(account),
				"mobile", Long.parseLong(account.mobile), "location_code", account.locationCode,
				"profile_picture_thumbnail_id", account.profilePictureThumbnailId,
				"profile_picture_original_id", account.profilePictureOriginalId, "tags", tagNames(doctorId, account.userId));
	}

	private static long id(JSONObject ht, String key) {
		try {
			return Long.parseLong(text(ht, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** age in years from a "yyyy-MM-dd" birthday, 0 if none */
	private static int age(Account account) {
		if (!account.birthday.matches("\\d{4}-.*")) {
			return 0;
		}
		return Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(account.birthday.substring(0, 4));
	}

	private static SimpleDateFormat utcFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static String utc(Date date) {
		return utcFormat().format(date);
	}
}
