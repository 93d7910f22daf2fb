/*
 * Stand-in: account endpoints of the apps' own backend (not in this tree), served by BackendServer:
 * check codes, registration, sign-in, token checks, logout, password and mobile changes (health_regauth)
 * and the security-question calls of the old backend (Constants.ServiceDev).
 */
package backend;

import static backend.BackendServer.json;
import static backend.BackendServer.text;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendStore.Account;
import backend.BackendStore.Department;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName: AccountArea <br>
 * Function: 医生、患者账号：短信验证码、注册、登录、自动认证、注销、修改密码和手机号、密保问题. <br>
 * Passwords and security answers arrive as MD5 hex and are stored and compared as such.
 */
public class AccountArea {

	/** codes the apps map (HttpResponseManager and the screens) */
	static final int OK = 1;
	static final int REGISTERED = 20;
	static final int NOT_REGISTERED = 21;
	static final int WRONG_PASSWORD = 22;
	static final int ACCOUNT_INVALID = 24;
	static final int PASSWORD_INVALID = 155;
	static final int USER_NOT_EXIST = 158;
	static final int ACCOUNT_TYPE_ERROR = 159;
	static final int CHECK_CODE_ERROR = 163;
	static final int BAD_REQUEST = 400;

	/** old backend statuses */
	static final int OLD_OK = 200;
	static final int OLD_NO_QUESTION = 2;
	static final int OLD_ANSWER_ERROR = 112;
	static final int OLD_TOKEN_KICKED = 105;
	static final int OLD_TOKEN_TIMEOUT = 108;

	/** teaching_title codes sent by LoginManager.registerDoctor */
	private static final String[] TEACHING_TITLES = {"", "教授", "副教授", "讲师", "助教"};

	private final BackendStore store;

	public AccountArea(BackendStore store) {
		this.store = store;
	}

	void register(BackendServer server) {
		String regauth = "/regauth/v1";
		server.route(regauth + "/sms/checkcode/send", this::sendCheckCode);
		server.route(regauth + "/register/doctor/check_registered2", r -> checkRegistered(r, BackendStore.DOCTOR));
		server.route(regauth + "/register/patient/check_registered2", r -> checkRegistered(r, BackendStore.PATIENT));
		server.route(regauth + "/register/doctor/account_reg2", this::registerDoctor);
		server.route(regauth + "/register/patient/account_reg", this::registerPatient);
		server.route(regauth + "/authentication/doctor/account_login2", r -> login(r, BackendStore.DOCTOR));
		server.route(regauth + "/authentication/patient/account_login", r -> login(r, BackendStore.PATIENT));
		server.route(regauth + "/authentication/doctor/autoauth2", this::autoDoctorAuth);
		server.route(regauth + "/authentication/patient/autoauth", this::autoPatientAuth);
		server.route(regauth + "/authentication/doctor/logout", r -> logout(r, BackendStore.DOCTOR));
		server.route(regauth + "/authentication/patient/logout", r -> logout(r, BackendStore.PATIENT));
		server.route(regauth + "/register/doctor/renewpass2", r -> renewPassword(r, BackendStore.DOCTOR));
		server.route(regauth + "/register/patient/renewpass2", r -> renewPassword(r, BackendStore.PATIENT));
		server.route(regauth + "/register/doctor/change_password2", this::changePassword);
		server.route(regauth + "/register/doctor/change_account", r -> changeAccount(r, BackendStore.DOCTOR));
		server.route(regauth + "/register/patient/change_account", r -> changeAccount(r, BackendStore.PATIENT));
		server.route("/dev/user/getSecurityQuestionList", this::securityQuestionPool);
		server.route("/dev/doctor/getDoctorSecurityQuestionList", this::doctorSecurityQuestions);
		server.route("/dev/doctor/updateDoctorSecurityQuestion", this::updateSecurityQuestions);
		server.route("/dev/doctor/resetPasswordBySecurityQuestion", this::resetPasswordBySecurityQuestions);
	}

	// ---------------------------------------------------------------- health_regauth (v1)

	/** {mobile, applicationID, [action:"forget_password"]}: keeps a fresh code for the mobile (the SMS) */
	private Reply sendCheckCode(Request r) throws JSONException {
		String mobile = text(r.ht, "mobile");
		if (!isMobile(mobile)) {
			return Reply.v1(ACCOUNT_INVALID, "invalid mobile", null);
		}
		if ("forget_password".equals(text(r.ht, "action")) && store.findByMobile(mobile) == null) {
			return Reply.v1(NOT_REGISTERED, "account not registered", null);
		}
		store.newCheckCode(mobile);
		return Reply.ok(null);
	}

	/** {account}: 20 registered with this app, 159 registered with the other app, 21 free */
	private Reply checkRegistered(Request r, int type) throws JSONException {
		Account account = store.findByMobile(text(r.ht, "account"));
		if (account == null) {
			return Reply.v1(NOT_REGISTERED, "account not registered", null);
		}
		if (account.type != type) {
			return Reply.v1(ACCOUNT_TYPE_ERROR, "account registered with the other app", null);
		}
		return Reply.v1(REGISTERED, "account registered", null);
	}

	/**
	 * {account, password, check_code, doctor_name, gender, birthday, location_code, job_title,
	 * teaching_title, hospital_id, department_id, [security_question1/2, security_answer1/2 instead of
	 * the check code]}
	 */
	private Reply registerDoctor(Request r) throws JSONException {
		JSONObject ht = r.ht;
		Reply refused = refuseRegistration(ht);
		if (refused != null) {
			return refused;
		}
		boolean byQuestions = ht.has("security_question1");
		int q1 = ht.optInt("security_question1");
		int q2 = ht.optInt("security_question2");
		String a1 = md5(text(ht, "security_answer1"));
		String a2 = md5(text(ht, "security_answer2"));
		if (byQuestions && !validQuestions(q1, q2, a1, a2)) {
			return Reply.v1(BAD_REQUEST, "invalid security questions", null);
		}
		int hospitalId = ht.optInt("hospital_id");
		Department department = store.departments.get(ht.optInt("department_id"));
		if (department == null || department.hospitalId != hospitalId) {
			return Reply.v1(BAD_REQUEST, "unknown hospital or department", null);
		}
		String mobile = text(ht, "account");
		if (!byQuestions && !store.useCheckCode(mobile, text(ht, "check_code"))) {
			return Reply.v1(CHECK_CODE_ERROR, "wrong check code", null);
		}
		Account account = store.addAccount(BackendStore.DOCTOR, mobile, md5(text(ht, "password")));
		fillPerson(account, ht);
		account.jobTitle = text(ht, "job_title");
		int teachingTitle = ht.optInt("teaching_title");
		account.teachingTitle = teachingTitle > 0 && teachingTitle < TEACHING_TITLES.length ? TEACHING_TITLES[teachingTitle] : "";
		account.hospitalId = hospitalId;
		account.departmentId = department.id;
		if (byQuestions) {
			setQuestions(account, q1, a1, q2, a2);
		}
		return signIn(account);
	}

	/** {account, password, check_code, doctor_name (the nickname), gender, birthday, location_code} */
	private Reply registerPatient(Request r) throws JSONException {
		JSONObject ht = r.ht;
		Reply refused = refuseRegistration(ht);
		if (refused != null) {
			return refused;
		}
		String mobile = text(ht, "account");
		if (!store.useCheckCode(mobile, text(ht, "check_code"))) {
			return Reply.v1(CHECK_CODE_ERROR, "wrong check code", null);
		}
		Account account = store.addAccount(BackendStore.PATIENT, mobile, md5(text(ht, "password")));
		fillPerson(account, ht);
		return signIn(account);
	}

	/** {account, password}: new tokens and the account record */
	private Reply login(Request r, int type) throws JSONException {
		Account account = store.findByMobile(text(r.ht, "account"));
		if (account == null) {
			return Reply.v1(NOT_REGISTERED, "account not registered", null);
		}
		if (account.type != type) {
			return Reply.v1(ACCOUNT_TYPE_ERROR, "account registered with the other app", null);
		}
		if (!account.password.equals(md5(text(r.ht, "password")))) {
			return Reply.v1(WRONG_PASSWORD, "wrong password", null);
		}
		return signIn(account);
	}

	/** {doctor_id, user_token}: 1 + doctor record | 4 timed out | 5 kicked */
	private Reply autoDoctorAuth(Request r) throws JSONException {
		Account account = store.findAccount(text(r.ht, "doctor_id"));
		Reply refused = refuseToken(account, BackendStore.DOCTOR, r.ht);
		return refused != null ? refused : Reply.ok(record(account));
	}

	/** {user_id, user_token, access_token}: 1 + patient record | 4 | 5 */
	private Reply autoPatientAuth(Request r) throws JSONException {
		Account account = store.findAccount(text(r.ht, "user_id"));
		Reply refused = refuseToken(account, BackendStore.PATIENT, r.ht);
		return refused != null ? refused : Reply.ok(record(account));
	}

	/** {user_id, user_token, access_token}: the tokens stop working */
	private Reply logout(Request r, int type) throws JSONException {
		Account account = store.findAccount(text(r.ht, "user_id"));
		Reply refused = refuseToken(account, type, r.ht);
		if (refused != null) {
			return refused;
		}
		store.clearTokens(account);
		return Reply.ok(null);
	}

	/** {account, new_pass, check_code} */
	private Reply renewPassword(Request r, int type) throws JSONException {
		String mobile = text(r.ht, "account");
		if (!isMobile(mobile)) {
			return Reply.v1(ACCOUNT_INVALID, "invalid mobile", null);
		}
		Account account = store.findByMobile(mobile);
		if (account == null) {
			return Reply.v1(NOT_REGISTERED, "account not registered", null);
		}
		if (account.type != type) {
			return Reply.v1(ACCOUNT_TYPE_ERROR, "account registered with the other app", null);
		}
		String password = md5(text(r.ht, "new_pass"));
		if (!validPassword(password)) {
			return Reply.v1(PASSWORD_INVALID, "invalid password", null);
		}
		if (!store.useCheckCode(mobile, text(r.ht, "check_code"))) {
			return Reply.v1(CHECK_CODE_ERROR, "wrong check code", null);
		}
		account.password = password;
		return Reply.ok(null);
	}

	/** {doctor_id, user_token, old_password, new_password, confirm_password} */
	private Reply changePassword(Request r) throws JSONException {
		Account account = store.findAccount(text(r.ht, "doctor_id"));
		Reply refused = refuseToken(account, BackendStore.DOCTOR, r.ht);
		if (refused != null) {
			return refused;
		}
		if (!account.password.equals(md5(text(r.ht, "old_password")))) {
			return Reply.v1(WRONG_PASSWORD, "wrong original password", null);
		}
		String password = md5(text(r.ht, "new_password"));
		if (!validPassword(password) || !password.equals(md5(text(r.ht, "confirm_password")))) {
			return Reply.v1(PASSWORD_INVALID, "invalid new password", null);
		}
		account.password = password;
		return Reply.ok(null);
	}

	/**
	 * {user_id, user_token, access_token, old_account, new_account, old_password, check_code (sent to
	 * new_account), new_password, confirm_password}: the account moves to the new mobile and password
	 */
	private Reply changeAccount(Request r, int type) throws JSONException {
		JSONObject ht = r.ht;
		Account account = store.findAccount(text(ht, "user_id"));
		Reply refused = refuseToken(account, type, ht);
		if (refused != null) {
			return refused;
		}
		String newMobile = text(ht, "new_account");
		if (!account.mobile.equals(text(ht, "old_account")) || !isMobile(newMobile)) {
			return Reply.v1(ACCOUNT_INVALID, "invalid mobile", null);
		}
		if (!account.password.equals(md5(text(ht, "old_password")))) {
			return Reply.v1(WRONG_PASSWORD, "wrong original password", null);
		}
		Account holder = store.findByMobile(newMobile);
		if (holder != null && holder != account) {
			return Reply.v1(REGISTERED, "mobile already registered", null);
		}
		String password = md5(text(ht, "new_password"));
		if (!validPassword(password) || !password.equals(md5(text(ht, "confirm_password")))) {
			return Reply.v1(PASSWORD_INVALID, "invalid new password", null);
		}
		if (!store.useCheckCode(newMobile, text(ht, "check_code"))) {
			return Reply.v1(CHECK_CODE_ERROR, "wrong check code", null);
		}
		account.mobile = newMobile;
		account.password = password;
		return Reply.ok(null);
	}

	// ---------------------------------------------------------------- ServiceDev (old style)

	/** the whole question pool: ListInfo [{SQID, Question}] */
	private Reply securityQuestionPool(Request r) throws JSONException {
		JSONArray list = new JSONArray();
		for (Integer id : store.securityQuestions.keySet()) {
			list.put(question(id));
		}
		return Reply.old(OLD_OK, "", json("ListInfo", list));
	}

	/** {LoginID}: the doctor's two questions | Status 2 none set */
	private Reply doctorSecurityQuestions(Request r) throws JSONException {
		Account account = store.findByMobile(text(r.ht, "LoginID"));
		JSONArray list = new JSONArray();
		if (account == null) {
			return Reply.old(NOT_REGISTERED, "该账号未注册", json("ListInfo", list));
		}
		if (account.type != BackendStore.DOCTOR) {
			return Reply.old(ACCOUNT_TYPE_ERROR, "账号类型不正确", json("ListInfo", list));
		}
		if (!account.hasSecurityQuestion()) {
			return Reply.old(OLD_NO_QUESTION, "未设置密保问题", json("ListInfo", list));
		}
		list.put(question(account.securityQuestion1));
		list.put(question(account.securityQuestion2));
		return Reply.old(OLD_OK, "", json("ListInfo", list));
	}

	/** {DoctorID, LoginToken, SecurityQuestion1, SecurityAnswer1, SecurityQuestion2, SecurityAnswer2} */
	private Reply updateSecurityQuestions(Request r) throws JSONException {
		JSONObject ht = r.ht;
		Account account = store.findAccount(text(ht, "DoctorID"));
		if (account == null || account.type != BackendStore.DOCTOR) {
			return Reply.old(USER_NOT_EXIST, "用户不存在", null);
		}
		int token = store.checkToken(account, text(ht, "LoginToken"));
		if (token == BackendStore.TOKEN_KICKED) {
			return Reply.old(OLD_TOKEN_KICKED, "账号已在其他设备登录", null);
		}
		if (token != BackendStore.TOKEN_OK) {
			return Reply.old(OLD_TOKEN_TIMEOUT, "登录已过期，请重新登录", null);
		}
		int q1 = ht.optInt("SecurityQuestion1");
		int q2 = ht.optInt("SecurityQuestion2");
		String a1 = md5(text(ht, "SecurityAnswer1"));
		String a2 = md5(text(ht, "SecurityAnswer2"));
		if (!validQuestions(q1, q2, a1, a2)) {
			return Reply.old(BAD_REQUEST, "请选择两个不同的问题并填写答案", null);
		}
		setQuestions(account, q1, a1, q2, a2);
		return Reply.old(OLD_OK, "", null);
	}

	/** {LoginID, SecurityQuestion1, SecurityAnswer1, SecurityQuestion2, SecurityAnswer2, Password} */
	private Reply resetPasswordBySecurityQuestions(Request r) throws JSONException {
		JSONObject ht = r.ht;
		Account account = store.findByMobile(text(ht, "LoginID"));
		if (account == null) {
			return Reply.old(NOT_REGISTERED, "该账号未注册", null);
		}
		if (account.type != BackendStore.DOCTOR) {
			return Reply.old(ACCOUNT_TYPE_ERROR, "账号类型不正确", null);
		}
		if (!account.hasSecurityQuestion()) {
			return Reply.old(OLD_NO_QUESTION, "未设置密保问题", null);
		}
		if (ht.optInt("SecurityQuestion1") != account.securityQuestion1
				|| ht.optInt("SecurityQuestion2") != account.securityQuestion2
				|| !account.securityAnswer1.equals(md5(text(ht, "SecurityAnswer1")))
				|| !account.securityAnswer2.equals(md5(text(ht, "SecurityAnswer2")))) {
			return Reply.old(OLD_ANSWER_ERROR, "密保答案错误", null);
		}
		String password = md5(text(ht, "Password"));
		if (!validPassword(password)) {
			return Reply.old(PASSWORD_INVALID, "密码不合法", null);
		}
		account.password = password;
		return Reply.old(OLD_OK, "", null);
	}

	// ---------------------------------------------------------------- helpers

	/** the common refusals of a registration: bad mobile, mobile taken, bad password */
	private Reply refuseRegistration(JSONObject ht) throws JSONException {
		String mobile = text(ht, "account");
		if (!isMobile(mobile)) {
			return Reply.v1(ACCOUNT_INVALID, "invalid mobile", null);
		}
		if (store.findByMobile(mobile) != null) {
			return Reply.v1(REGISTERED, "mobile already registered", null);
		}
		if (!validPassword(md5(text(ht, "password")))) {
			return Reply.v1(PASSWORD_INVALID, "invalid password", null);
		}
		return null;
	}

	/** null when account exists, has the type and the request's tokens are current; else the refusal */
	private Reply refuseToken(Account account, int type, JSONObject ht) throws JSONException {
		if (account == null) {
			return Reply.v1(USER_NOT_EXIST, "user does not exist", null);
		}
		if (account.type != type) {
			return Reply.v1(ACCOUNT_TYPE_ERROR, "wrong account type", null);
		}
		int token = store.checkToken(account, text(ht, "user_token"));
		if (token == BackendStore.TOKEN_OK && type == BackendStore.PATIENT
				&& !account.accessToken.equals(text(ht, "access_token"))) {
			token = BackendStore.TOKEN_TIMEOUT;
		}
		if (token != BackendStore.TOKEN_OK) {
			return Reply.v1(token, token == BackendStore.TOKEN_KICKED ? "account signed in elsewhere" : "token timed out", null);
		}
		return null;
	}

	private void fillPerson(Account account, JSONObject ht) {
		account.name = text(ht, "doctor_name");
		account.gender = ht.optInt("gender");
		account.birthday = text(ht, "birthday");
		account.locationCode = text(ht, "location_code");
	}

	/** new tokens and the record the app's parser reads (DoctorManager.parseJsonDoctor / PatientManager.parseJsonPatient) */
	private Reply signIn(Account account) throws JSONException {
		store.issueTokens(account);
		JSONObject record = record(account);
		account.loginCount++;
		return Reply.ok(record);
	}

	private JSONObject record(Account account) throws JSONException {
		if (account.type == BackendStore.DOCTOR) {
			return json("doctor_id", String.valueOf(account.userId),
					"user_token", account.userToken,
					"doctor_name", account.name,
					"gender", account.gender,
					"birthday", account.birthday,
					"location_code", account.locationCode,
					"mobile", Long.parseLong(account.mobile),
					"hospital_id", account.hospitalId,
					"hospital_name", store.hospitalName(account.hospitalId),
					"department_id", account.departmentId,
					"department_name", store.departmentName(account.departmentId),
					"has_security_question", account.hasSecurityQuestion() ? 1 : 0,
					"two_dimensional_code", "askdr://doctor/" + account.userId,
					"profile_picture_thumbnail_id", account.profilePictureThumbnailId);
		}
		return json("user_id", account.userId,
				"patient_id", String.valueOf(account.userId),
				"user_token", account.userToken,
				"access_token", account.accessToken,
				"doctor_name", account.name,
				"gender", account.gender,
				"birthday", account.birthday,
				"location_code", account.locationCode,
				"mobile", Long.parseLong(account.mobile),
				"last_flag", account.loginCount > 0 ? 1 : 0,
				"profile_picture_thumbnail_id", account.profilePictureThumbnailId,
				"profile_picture_original_id", account.profilePictureOriginalId,
				"background_id", account.backgroundId);
	}

	private JSONObject question(int id) throws JSONException {
		return json("SQID", id, "Question", store.securityQuestions.get(id));
	}

	private boolean validQuestions(int q1, int q2, String a1, String a2) {
		return q1 != q2 && store.securityQuestions.containsKey(q1) && store.securityQuestions.containsKey(q2)
				&& validPassword(a1) && validPassword(a2);
	}

	private void setQuestions(Account account, int q1, String a1, int q2, String a2) {
		account.securityQuestion1 = q1;
		account.securityAnswer1 = a1;
		account.securityQuestion2 = q2;
		account.securityAnswer2 = a2;
	}

	/** an MD5 hex as the app sends it, lower-cased; anything else is kept as sent and fails validPassword */
	private static String md5(String value) {
		return value.matches("[0-9a-fA-F]{32}") ? value.toLowerCase() : value;
	}

	/** an MD5 hex that is not the hash of an empty field */
	private static boolean validPassword(String md5) {
		return md5.matches("[0-9a-f]{32}") && !md5.equals(BackendStore.MD5_OF_EMPTY);
	}

	private static boolean isMobile(String mobile) {
		return mobile.matches("1\\d{10}");
	}
}
