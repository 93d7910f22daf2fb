/*
 * Stand-in: patient-app endpoints of the apps' own backend (not in this tree), served by BackendServer under
 * health_service: the patient's doctors and relation history, a doctor's products and ratings, ratings the patient
 * adds, calls, orders and VIP plans (a plan starts only when the payment service reports the order paid),
 * terminations and refunds, complaints, recommendations, feedback and profile changes.
 */
package backend;

import static backend.BackendServer.json;
import static backend.BackendServer.text;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendStore.Account;
import backend.BackendStore.Order;
import backend.BackendStore.Rating;
import backend.BackendStore.Relation;
import backend.BackendStore.RelationChange;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName: PatientAppArea <br>
 * Function: 患者端：我的医生、关系变化、医生详情与评分、电话、VIP 套餐（订单、微信支付通知、续费升级、终止退款）、投诉、推荐、意见反馈、个人资料. <br>
 * Products: level 1 深度咨询 100 元/月 with 30 call minutes, level 2 家庭医生 500 元/月 with 120 call minutes (a month = 30 days).
 */
public class PatientAppArea {

	static final int RELATION_RELEASED = 119;
	static final int ALREADY_RATED = 322;
	static final int NO_SERVICE = 323;
	static final int BAD_BANK = 324;
	static final int NO_REFUND = 325;
	static final int ALREADY_RECOMMENDED = 318;
	static final int NOT_RELATED = 319;
	static final int CALL_CLOSED = 700;
	static final int CALL_NEEDS_PLAN = 701;
	static final int CALL_TYPE_ERROR = 702;
	static final int COMPLAIN_WAIT = 900;
	/** rating_code of remain_duration: nothing to rate */
	static final String NOTHING_TO_RATE = "800";
	static final String RATE_NOW = "801";
	/** pay channel of WeChat pay, the only one the stand-in takes (1 Alipay, 3 bank, 4 test are not open) */
	static final int PAY_WEIXIN = 2;
	static final long DAY_MS = 24L * 3600 * 1000;

	static final String[] PRODUCT_NAMES = {"免费", "深度咨询", "家庭医生"};
	static final long[] UNIT_PRICES = {0, 100, 500};
	static final int[] CALL_SECONDS = {0, 30 * 60, 120 * 60};

	/** the store of the server made last, for tests that set up relations directly */

	private final BackendStore store;

	public PatientAppArea(BackendStore store) {
		this.store = store;
	}


	void register(BackendServer server) {
		String health = "/health/v1";
		server.route(health + "/patient/doctors/list", this::doctors);
		server.route(health + "/patient/doctors/get_info", this::doctorInfo);
		server.route(health + "/patient/doctors/release", this::release);
		server.route(health + "/patient/get_info", this::patientInfo);
		server.route(health + "/patient/update_info", this::updateInfo);
		server.route(health + "/patient/profile/picture/update", this::updatePicture);
		server.route(health + "/patient/relation_change_history", this::relationHistory);
		server.route(health + "/patient/update_read_relation_time", this::updateReadRelationTime);
		server.route(health + "/ratings/to_doctor/list", this::ratings);
		server.route(health + "/ratings/to_doctor/check", this::checkRating);
		server.route(health + "/ratings/to_doctor/add", this::addRating);
		server.route(health + "/call/prepare", this::prepareCall);
		server.route(health + "/patient/call/remain_duration", this::remainDuration);
		server.route(health + "/patient/doctor_products/list", this::doctorProducts);
		server.route(health + "/patient/doctor_support_products/list", this::supportProducts);
		server.route(health + "/patient/pay_type_used/list", this::payTypes);
		server.route(health + "/patient/order/create", this::createOrder);
		server.route(health + "/pay/weixin/notify", this::weixinNotify);
		server.route(health + "/patient/back_amount/get", this::backAmount);
		server.route(health + "/patient/patient_plan/unsub", this::unsubscribe);
		server.route(health + "/patient/refund", this::refund);
		server.route(health + "/patient/complain", this::complain);
		server.route(health + "/patient/recommendation/create", this::recommend);
		server.route(health + "/patient/recommendation/patient/patient_phones/list", this::recommendedPhones);
		server.route(health + "/suggestion/suggest", this::suggest);
		server.route("/regauth/v1/register/patient/change_password2", this::changePassword);
		server.route("/web/benefits_joinvip.htm", r -> page("VIP服务的好处", "深度咨询（100元/月）：每月30分钟电话咨询，医生优先回复；"
				+ "家庭医生（500元/月）：每月120分钟电话咨询，随时咨询您的医生。"));
		server.route("/web/patient_faq.htm", r -> page("常见问题", "如何升级服务？在\u201c我的\u2014VIP服务\u201d中选择医生并升级；"
				+ "如何退款？在当前服务中点击终止服务，填写银行卡信息后申请退款。"));
	}

	/** a help page of the web base (AppContext.webUrl) */
	private static Reply page(String title, String text) {
		return Reply.bytes(("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
				+ "</h3><p>" + text + "</p></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	// ---------------------------------------------------------------- doctors and relations

	/** {patient_id}: doctors[] the patient is related to */
	private Reply doctors(Request r) throws JSONException {
		long patientId = r.ht.optLong("patient_id");
		JSONArray list = new JSONArray();
		for (Relation relation : store.relations) {
			if (relation.patientId == patientId && relation.status == 2) {
				Account doctor = store.findAccount(relation.doctorId);
				Order plan = currentPlan(patientId, doctor.userId);
				JSONObject row = doctorJson(doctor);
				row.put("product_level", plan == null ? 0 : plan.level);
				row.put("product_name", plan == null ? "" : plan.productName);
				row.put("product_icon_id", "0");
				list.put(row);
			}
		}
		return Reply.ok(json("doctors", list));
	}

	/** {patient_id, doctor_id (doctor id or user id, the same here)}: doctor{} | 119 not (or no longer) related */
	private Reply doctorInfo(Request r) throws JSONException {
		long patientId = r.ht.optLong("patient_id");
		Account doctor = store.findAccount(text(r.ht, "doctor_id"));
		Relation relation = doctor == null ? null : store.findRelation(doctor.userId, patientId);
		if (relation == null || relation.status != 2) {
			return Reply.v1(RELATION_RELEASED, "relation released", null);
		}
		JSONObject info = doctorJson(doctor);
		info.put("hospital_id", doctor.hospitalId);
		info.put("department_id", doctor.departmentId);
		info.put("mobile", Long.parseLong(doctor.mobile));
		ProfileArea.Profile profile = store.profiles.get(doctor.userId);
		info.put("enable_call_me", profile != null && profile.enableCallMe);
		info.put("experience", profile == null ? "" : profile.experience);
		info.put("tags", profile == null ? "[]" : new JSONArray(profile.tags).toString());
		info.put("created_realtion_time", utc(relation.createdTime));
		int total = 0;
		for (Relation each : store.relations) {
			total += each.doctorId == doctor.userId && each.status == 2 ? 1 : 0;
		}
		info.put("total_patient", total);
		info.put("open_service", openService(doctor.userId));
		Order plan = currentPlan(patientId, doctor.userId);
		if (plan != null) {
			info.put("product_info", json("call_duration", plan.callSeconds, "period_end_date", day(plan.end),
					"end_time", day(plan.end), "start_time", day(plan.start), "product_name", plan.productName,
					"product_level", String.valueOf(plan.level), "product_icon_id", "0"));
		}
		List<Rating> ratings = ratingsOf(doctor.userId);
		double sum = 0;
		for (Rating rating : ratings) {
			sum += rating.grade;
		}
		JSONObject rattingInfo = json("composite_grade", ratings.isEmpty() ? 0 : sum / ratings.size(), "number", ratings.size());
		if (!ratings.isEmpty()) {
			Rating first = ratings.get(0);
			rattingInfo.put("first_ratting", json("user_name", store.findAccount(first.patientId).name, "text", first.text,
					"ratting_value", String.valueOf(first.grade), "created_time", utc(first.time), "extra_info", first.diseases));
		}
		info.put("ratting_info", rattingInfo);
		return Reply.ok(json("doctor", info));
	}

	/** {doctor_id, patient_id}: the patient ends the relation */
	private Reply release(Request r) throws JSONException {
		Relation relation = store.findRelation(r.ht.optLong("doctor_id"), r.ht.optLong("patient_id"));
		if (relation == null || relation.status != 2) {
			return Reply.v1(RELATION_RELEASED, "relation released", null);
		}
		relation.status = 4;
		return Reply.ok(null);
	}

	/** {patient_id}: relation_historys[] newer than the patient's read mark, newest first */
	private Reply relationHistory(Request r) throws JSONException {
		long patientId = r.ht.optLong("patient_id");
		settleReleases(patientId);
		Long read = store.relationReadTimes.get(patientId);
		JSONArray list = new JSONArray();
		for (int i = store.relationChanges.size() - 1; i >= 0; i--) {
			RelationChange change = store.relationChanges.get(i);
			if (change.patientId == patientId && (read == null || change.time > read)) {
				Account doctor = store.findAccount(change.doctorId);
				JSONObject doctorJson = doctorJson(doctor);
				doctorJson.put("profile_picture_original_id", doctor.profilePictureOriginalId);
				doctorJson.put("mobile", Long.parseLong(doctor.mobile));
				JSONObject row = json("change_type", change.changeType, "trigger_type", change.triggerType,
						"trigger_hint", change.triggerHint, "relation_change_time", utc(change.time), "doctor", doctorJson);
				if (change.triggerType == 5) {
					row.put("withdrew", json("back_amount", change.backAmount, "withdrew_order_id", change.withdrewOrderId));
				}
				list.put(row);
			}
		}
		return Reply.ok(json("relation_historys", list));
	}

	/** {patient_id, read_relation_time (UTC)}: changes up to that second stop being new */
	private Reply updateReadRelationTime(Request r) throws JSONException {
		Date time = parseUtc(text(r.ht, "read_relation_time"));
		if (time == null || store.findAccount(text(r.ht, "patient_id")) == null) {
			return Reply.v1(AccountArea.BAD_REQUEST, "bad patient or time", null);
		}
		store.relationReadTimes.put(r.ht.optLong("patient_id"), time.getTime() + 999);
		return Reply.ok(null);
	}

	// ---------------------------------------------------------------- the patient's profile

	/** {patient_id}: patient{} */
	private Reply patientInfo(Request r) throws JSONException {
		Account patient = store.findAccount(text(r.ht, "patient_id"));
		if (patient == null) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		return Reply.ok(json("patient", json("patient_id", String.valueOf(patient.userId), "original_id", patient.userId,
				"nick_name", patient.name, "profile_picture_thumbnail_id", patient.profilePictureThumbnailId,
				"profile_picture_original_id", patient.profilePictureOriginalId, "gender", patient.gender,
				"age", age(patient.birthday), "mobile", Long.parseLong(patient.mobile), "location_code", patient.locationCode)));
	}

	/** {patient_id, nick_name, gender, birthday, location_code} */
	private Reply updateInfo(Request r) throws JSONException {
		Account patient = store.findAccount(text(r.ht, "patient_id"));
		if (patient == null) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		if (text(r.ht, "nick_name").trim().isEmpty()) {
			return Reply.v1(AccountArea.BAD_REQUEST, "name required", null);
		}
		patient.name = text(r.ht, "nick_name").trim();
		patient.gender = r.ht.optInt("gender");
		patient.birthday = text(r.ht, "birthday");
		patient.locationCode = text(r.ht, "location_code");
		return Reply.ok(null);
	}

	/** {patient_id, object_id}: the stored object becomes the patient's picture */
	private Reply updatePicture(Request r) throws JSONException {
		Account patient = store.findAccount(text(r.ht, "patient_id"));
		String objectId = text(r.ht, "object_id");
		if (patient == null || !store.objects.containsKey(objectId)) {
			return Reply.v1(AccountArea.BAD_REQUEST, "unknown patient or object", null);
		}
		patient.profilePictureOriginalId = objectId;
		patient.profilePictureThumbnailId = objectId;
		return Reply.ok(null);
	}

	/** {patient_id, user_token, access_token, old_password, new_password, confirm_password} */
	private Reply changePassword(Request r) throws JSONException {
		Account patient = store.findAccount(text(r.ht, "patient_id"));
		if (patient == null || patient.type != BackendStore.PATIENT) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		if (store.checkToken(patient, text(r.ht, "user_token")) != BackendStore.TOKEN_OK) {
			return Reply.v1(store.checkToken(patient, text(r.ht, "user_token")), "token refused", null);
		}
		if (!patient.password.equalsIgnoreCase(text(r.ht, "old_password"))) {
			return Reply.v1(AccountArea.WRONG_PASSWORD, "wrong original password", null);
		}
		String password = text(r.ht, "new_password").toLowerCase(Locale.US);
		if (!password.matches("[0-9a-f]{32}") || password.equals(BackendStore.MD5_OF_EMPTY)
				|| !password.equalsIgnoreCase(text(r.ht, "confirm_password"))) {
			return Reply.v1(AccountArea.PASSWORD_INVALID, "invalid new password", null);
		}
		patient.password = password;
		return Reply.ok(null);
	}

	// ---------------------------------------------------------------- ratings and calls

	/** {doctor_id, rating_id, request_number}: total_count, ratings[] newest first */
	private Reply ratings(Request r) throws JSONException {
		JSONArray list = new JSONArray();
		List<Rating> ratings = ratingsOf(r.ht.optLong("doctor_id"));
		for (Rating rating : ratings) {
			if (list.length() < Math.max(1, r.ht.optInt("request_number", 30))) {
				list.put(json("created_time", utc(rating.time), "patient_user_name", store.findAccount(rating.patientId).name,
						"rating_text", rating.text, "grade", rating.grade, "patient_diseases", rating.diseases));
			}
		}
		return Reply.ok(json("total_count", String.valueOf(ratings.size()), "ratings", list));
	}

	/** {doctor_id, patient_id}: 1 the patient may rate the doctor | 319 not related | 322 already rated */
	private Reply checkRating(Request r) throws JSONException {
		int code = ratingCode(r.ht.optLong("doctor_id"), r.ht.optLong("patient_id"));
		return code == AccountArea.OK ? Reply.ok(null) : Reply.v1(code, code == NOT_RELATED ? "not related" : "already rated", null);
	}

	/** {doctor_id, patient_id, rating 1..5, product_icon_id, product_name, rating_text, patient_diseases} */
	private Reply addRating(Request r) throws JSONException {
		long doctorId = r.ht.optLong("doctor_id");
		long patientId = r.ht.optLong("patient_id");
		if (ratingCode(doctorId, patientId) != AccountArea.OK) {
			return checkRating(r);
		}
		int grade = r.ht.optInt("rating");
		if (grade < 1 || grade > 5) {
			return Reply.v1(AccountArea.BAD_REQUEST, "rating must be 1 to 5", null);
		}
		Rating rating = new Rating();
		rating.doctorId = doctorId;
		rating.patientId = patientId;
		rating.grade = grade;
		rating.text = text(r.ht, "rating_text");
		rating.diseases = text(r.ht, "patient_diseases");
		rating.productName = text(r.ht, "product_name");
		rating.time = System.currentTimeMillis();
		store.ratings.add(rating);
		return Reply.ok(null);
	}

	/** 1 the patient may rate the doctor, 319 not related, 322 already rated */
	private int ratingCode(long doctorId, long patientId) {
		Relation relation = store.findRelation(doctorId, patientId);
		if (relation == null || relation.status != 2) {
			return NOT_RELATED;
		}
		for (Rating rating : store.ratings) {
			if (rating.doctorId == doctorId && rating.patientId == patientId) {
				return ALREADY_RATED;
			}
		}
		return AccountArea.OK;
	}

	/**
	 * {doctor_id, patient_id, call_type 1 patient calls doctor | 2 doctor calls patient}: 1 the call centre connects |
	 * 700 not related | 701 the patient has no plan with call minutes | 702 unknown call type
	 */
	private Reply prepareCall(Request r) throws JSONException {
		long doctorId = r.ht.optLong("doctor_id");
		long patientId = r.ht.optLong("patient_id");
		int callType = r.ht.optInt("call_type");
		if (callType != 1 && callType != 2) {
			return Reply.v1(CALL_TYPE_ERROR, "call type error", null);
		}
		Relation relation = store.findRelation(doctorId, patientId);
		if (relation == null || relation.status != 2) {
			return Reply.v1(CALL_CLOSED, "not related", null);
		}
		if (callType == 2) {
			return Reply.ok(null);
		}
		ProfileArea.Profile profile = store.profiles.get(doctorId);
		if (profile == null || !profile.enableCallMe) {
			return Reply.v1(CALL_CLOSED, "the doctor takes no calls", null);
		}
		Order plan = currentPlan(patientId, doctorId);
		if (plan == null || plan.callSeconds <= 0) {
			return Reply.v1(CALL_NEEDS_PLAN, "no call minutes", null);
		}
		return Reply.ok(null);
	}

	/** {patient_id, doctor_id}: call_duration left, rating_code 800 nothing to rate | 801 may rate the doctor */
	private Reply remainDuration(Request r) throws JSONException {
		long doctorId = r.ht.optLong("doctor_id");
		long patientId = r.ht.optLong("patient_id");
		Order plan = currentPlan(patientId, doctorId);
		boolean mayRate = ratingCode(doctorId, patientId) == AccountArea.OK;
		return Reply.ok(json("call_duration", plan == null ? 0 : plan.callSeconds, "patient_id", String.valueOf(patientId),
				"doctor_id", String.valueOf(doctorId), "rating_code", mayRate ? RATE_NOW : NOTHING_TO_RATE));
	}

	// ---------------------------------------------------------------- VIP plans and orders

	/** {patient_id}: one row per related doctor with the patient's plan, the refunds not yet asked for, the levels */
	private Reply doctorProducts(Request r) throws JSONException {
		long patientId = r.ht.optLong("patient_id");
		settleReleases(patientId);
		long now = System.currentTimeMillis();
		JSONArray products = new JSONArray();
		boolean payOn = false;
		for (Relation relation : store.relations) {
			if (relation.patientId == patientId && relation.status == 2) {
				Account doctor = store.findAccount(relation.doctorId);
				Order plan = currentPlan(patientId, doctor.userId);
				int level = plan == null ? 0 : plan.level;
				// no plan: no dates (null leaves the key out)
				products.put(json("product_id", String.valueOf(level), "product_name", PRODUCT_NAMES[level],
						"start_time", plan == null ? null : day(plan.start), "end_time", plan == null ? null : day(plan.end),
						"service_start_time", plan == null ? null : day(plan.start),
						"service_end_time", plan == null ? null : day(plan.end),
						"profile_picture_thumbnail_id", doctor.profilePictureThumbnailId,
						"duration", plan == null ? 0 : plan.callSeconds, "doctor_id", String.valueOf(doctor.userId),
						"doctor_name", doctor.name, "cur_date", day(now), "product_icon_id", "0",
						"unit_price", UNIT_PRICES[level], "product_level", level, "open_service", openService(doctor.userId)));
			}
		}
		JSONArray refunds = new JSONArray();
		for (Order order : store.orders) {
			payOn |= order.patientId == patientId && order.paid && order.end > now && order.refund == null;
			if (order.patientId == patientId && order.refund != null && !order.refundAsked) {
				refunds.put(json("withdrew_order_id", order.orderId, "back_amount", order.refund,
						"memo", store.findAccount(order.doctorId).name + "医生与您解除了关系，点击申请退还 ￥" + order.refund));
			}
		}
		JSONArray levels = new JSONArray();
		for (int level = 0; level < PRODUCT_NAMES.length; level++) {
			levels.put(String.valueOf(level));
		}
		return Reply.ok(json("doctor_products", products, "has_order_pay_on", payOn, "un_charge_back_infos", refunds,
				"all_product_levels", levels));
	}

	/** {doctor_id}: the products the doctor offers */
	private Reply supportProducts(Request r) throws JSONException {
		JSONArray products = new JSONArray();
		for (int level = 1; level < PRODUCT_NAMES.length; level++) {
			products.put(json("product_id", String.valueOf(level), "product_name", PRODUCT_NAMES[level],
					"unit_price", String.valueOf(UNIT_PRICES[level]), "day_count", "30",
					"duration", String.valueOf(CALL_SECONDS[level]), "product_icon_id", "0", "product_level", String.valueOf(level)));
		}
		return Reply.ok(json("doctor_id", text(r.ht, "doctor_id"), "products", products));
	}

	/** {patient_id}: the pay channels the server takes */
	private Reply payTypes(Request r) throws JSONException {
		return Reply.ok(json("pay_types", new JSONArray().put(String.valueOf(PAY_WEIXIN))));
	}

	/**
	 * {patient_id, doctor_id, product_id 1|2, product_name, product_number (months), pay_channel}: an unpaid
	 * order {order_id, total_fee}; it becomes a plan when the payment service reports it paid (weixinNotify)
	 */
	private Reply createOrder(Request r) throws JSONException {
		long patientId = r.ht.optLong("patient_id");
		long doctorId = r.ht.optLong("doctor_id");
		int level = r.ht.optInt("product_id");
		int months = r.ht.optInt("product_number");
		if (r.ht.optInt("pay_channel") != PAY_WEIXIN) {
			return Reply.v1(CALL_TYPE_ERROR, "pay channel not open", null);
		}
		Relation relation = store.findRelation(doctorId, patientId);
		if (relation == null || relation.status != 2) {
			return Reply.v1(NOT_RELATED, "not related", null);
		}
		if (level < 1 || level >= PRODUCT_NAMES.length || months < 1 || months > 12) {
			return Reply.v1(AccountArea.BAD_REQUEST, "bad product or months", null);
		}
		if (!openService(doctorId)) {
			return Reply.v1(NO_SERVICE, "the doctor has no VIP service", null);
		}
		Order current = currentPlan(patientId, doctorId);
		if (current != null && current.level > level) {
			return Reply.v1(AccountArea.BAD_REQUEST, "cannot go down a level", null);
		}
		Order order = new Order();
		order.orderId = String.valueOf(store.orders.size() + 50001);
		order.patientId = patientId;
		order.doctorId = doctorId;
		order.level = level;
		order.productName = PRODUCT_NAMES[level];
		order.months = months;
		order.fee = UNIT_PRICES[level] * months - credit(current, level);
		store.orders.add(order);
		return Reply.ok(json("order_id", order.orderId, "total_fee", order.fee));
	}

	/**
	 * What the payment service tells the merchant's server: {out_trade_no, result_code "SUCCESS"}. A paid upgrade
	 * replaces the current plan from today; a paid renewal of the same level extends it.
	 */
	private Reply weixinNotify(Request r) throws JSONException {
		Order order = findOrder(text(r.ht, "out_trade_no"));
		if (order == null || !"SUCCESS".equals(text(r.ht, "result_code"))) {
			return Reply.v1(AccountArea.BAD_REQUEST, "unknown order or not paid", null);
		}
		if (!order.paid) {
			Order current = currentPlan(order.patientId, order.doctorId);
			long now = System.currentTimeMillis();
			order.start = current != null && current.level == order.level ? current.start : now;
			order.end = (current != null && current.level == order.level ? current.end : now) + order.months * 30 * DAY_MS;
			order.callSeconds = CALL_SECONDS[order.level] * order.months
					+ (current != null && current.level == order.level ? current.callSeconds : 0);
			if (current != null) {
				current.end = now;
			}
			order.paid = true;
			ProfileArea.VipOrder income = new ProfileArea.VipOrder();
			income.doctorId = order.doctorId;
			income.patientId = order.patientId;
			income.patientName = store.findAccount(order.patientId).name;
			income.productName = order.productName;
			income.productLevel = order.level;
			income.unitPrice = java.math.BigDecimal.valueOf(UNIT_PRICES[order.level]);
			income.months = order.months;
			income.paid = new Date(now);
			income.start = new Date(order.start);
			income.end = new Date(order.end);
			store.vipOrders.add(income);
		}
		return Reply.ok(json("return_code", "SUCCESS"));
	}

	/** {doctor_id, patient_id}: back_amount the patient gets on ending the current plan */
	private Reply backAmount(Request r) throws JSONException {
		Order plan = currentPlan(r.ht.optLong("patient_id"), r.ht.optLong("doctor_id"));
		if (plan == null) {
			return Reply.v1(NO_SERVICE, "no service bought", null);
		}
		return Reply.ok(json("back_amount", String.valueOf(credit(plan, plan.level))));
	}

	/** {doctor_id, patient_id, bank_name, bank_account_number, name_on_card, reason_codes, reason_memo, password} */
	private Reply unsubscribe(Request r) throws JSONException {
		JSONObject ht = r.ht;
		Account patient = store.findAccount(text(ht, "patient_id"));
		Order plan = patient == null ? null : currentPlan(patient.userId, ht.optLong("doctor_id"));
		Reply refused = refuseRefund(patient, plan, ht);
		if (refused != null) {
			return refused;
		}
		plan.refund = String.valueOf(credit(plan, plan.level));
		plan.refundAsked = true;
		plan.end = System.currentTimeMillis();
		plan.bank = text(ht, "bank_name") + " " + text(ht, "bank_account_number") + " " + text(ht, "name_on_card");
		plan.reasons = ht.optJSONArray("reason_codes") == null ? "" : ht.optJSONArray("reason_codes").toString();
		plan.memo = text(ht, "reason_memo");
		return Reply.ok(json("back_amount", plan.refund));
	}

	/** {back_amount, withdrew_order_id, patient_id, bank_name, bank_account_number, name_on_card, password} */
	private Reply refund(Request r) throws JSONException {
		JSONObject ht = r.ht;
		Account patient = store.findAccount(text(ht, "patient_id"));
		Order order = findOrder(text(ht, "withdrew_order_id"));
		if (order == null || patient == null || order.patientId != patient.userId || order.refund == null
				|| order.refundAsked || !order.refund.equals(text(ht, "back_amount"))) {
			return Reply.v1(NO_REFUND, "nothing to refund", null);
		}
		Reply refused = refuseRefund(patient, order, ht);
		if (refused != null) {
			return refused;
		}
		order.refundAsked = true;
		order.bank = text(ht, "bank_name") + " " + text(ht, "bank_account_number") + " " + text(ht, "name_on_card");
		return Reply.ok(null);
	}

	private Reply refuseRefund(Account patient, Order order, JSONObject ht) throws JSONException {
		if (order == null) {
			return Reply.v1(NO_SERVICE, "no service bought", null);
		}
		if (!patient.password.equalsIgnoreCase(text(ht, "password"))) {
			return Reply.v1(AccountArea.WRONG_PASSWORD, "wrong password", null);
		}
		if (text(ht, "bank_name").isEmpty() || !text(ht, "bank_account_number").matches("\\d{12,19}")
				|| text(ht, "name_on_card").isEmpty()) {
			return Reply.v1(BAD_BANK, "bad bank account", null);
		}
		return null;
	}

	// ---------------------------------------------------------------- complaints, recommendations, feedback

	/**
	 * {patient_id, doctor_id, reason_codes[], description}: 1 | 900 the doctor still has time to answer: a complaint
	 * about him came within the hours the patient's plan promises (家庭医生 12, else 24) | 404 not related
	 */
	private Reply complain(Request r) throws JSONException {
		long patientId = r.ht.optLong("patient_id");
		long doctorId = r.ht.optLong("doctor_id");
		if (store.findRelation(doctorId, patientId) == null) {
			return Reply.v1(404, "not related", null);
		}
		long now = System.currentTimeMillis();
		Order plan = currentPlan(patientId, doctorId);
		long promised = (plan != null && plan.level == 2 ? 12 : 24) * 3600 * 1000L;
		for (JSONObject complaint : store.complaints) {
			if (complaint.optLong("patient_id") == patientId && complaint.optLong("doctor_id") == doctorId
					&& now - complaint.optLong("time") < promised) {
				return Reply.v1(COMPLAIN_WAIT, "within the promised hours", null);
			}
		}
		store.complaints.add(json("patient_id", patientId, "doctor_id", doctorId, "reason_codes", r.ht.optJSONArray("reason_codes"),
				"description", text(r.ht, "description"), "time", now));
		return Reply.ok(null);
	}

	/** {patient_id, target_doctor_id, target_patient_phone, leave_message}: 1 | 318 already | 319 not related */
	private Reply recommend(Request r) throws JSONException {
		long patientId = r.ht.optLong("patient_id");
		long doctorId = r.ht.optLong("target_doctor_id");
		String phone = text(r.ht, "target_patient_phone");
		Relation relation = store.findRelation(doctorId, patientId);
		if (relation == null || relation.status != 2) {
			return Reply.v1(NOT_RELATED, "not related", null);
		}
		for (JSONObject each : store.recommendations) {
			if (each.optLong("patient_id") == patientId && each.optLong("doctor_id") == doctorId && phone.equals(each.optString("phone"))) {
				return Reply.v1(ALREADY_RECOMMENDED, "already recommended", null);
			}
		}
		Account friend = store.findByMobile(phone);
		if (friend != null && friend.type == BackendStore.PATIENT) {
			// the doctor's new recommendations (PatientsArea) list it; the doctor accepting relates the friend
			PatientsArea.Referral referral = new PatientsArea.Referral();
			referral.id = store.referrals.size() + 1;
			referral.fromDoctorId = patientId;
			referral.toPhone = store.findAccount(doctorId).mobile;
			referral.patientId = friend.userId;
			referral.message = text(r.ht, "leave_message");
			store.referrals.add(referral);
		}
		store.recommendations.add(json("patient_id", patientId, "doctor_id", doctorId, "phone", phone,
				"friend_id", friend == null ? 0 : friend.userId, "leave_message", text(r.ht, "leave_message"),
				"time", System.currentTimeMillis()));
		return Reply.ok(null);
	}

	/** {patient_id, doctor_id}: recommendation_phones[] the patient recommended the doctor to */
	private Reply recommendedPhones(Request r) throws JSONException {
		JSONArray phones = new JSONArray();
		for (JSONObject each : store.recommendations) {
			if (each.optLong("patient_id") == r.ht.optLong("patient_id") && each.optLong("doctor_id") == r.ht.optLong("doctor_id")) {
				phones.put(each.optString("phone"));
			}
		}
		return Reply.ok(json("recommendation_phones", phones));
	}

	/** {original_id, content, contact, flag, product_name, os_version, device_type, client_version} */
	private Reply suggest(Request r) throws JSONException {
		if (text(r.ht, "content").trim().isEmpty()) {
			return Reply.v1(AccountArea.BAD_REQUEST, "content required", null);
		}
		store.suggestions.add(r.ht);
		return Reply.ok(null);
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * A doctor who released the patient (change 2, trigger 4) while the patient's plan with him ran ends that plan:
	 * the rest of it is owed back, and the change becomes trigger 5 carrying the refund.
	 */
	private void settleReleases(long patientId) {
		for (RelationChange change : store.relationChanges) {
			Order plan = change.patientId == patientId && change.changeType == 2 && change.triggerType == 4
					? currentPlan(patientId, change.doctorId) : null;
			if (plan != null && plan.start <= change.time) {
				plan.refund = String.valueOf(credit(plan, plan.level));
				plan.end = change.time;
				change.triggerType = 5;
				change.withdrewOrderId = plan.orderId;
				change.backAmount = plan.refund;
			}
		}
	}

	/** the doctor opened his VIP service (ProfileArea) */
	private boolean openService(long doctorId) {
		ProfileArea.Profile profile = store.profiles.get(doctorId);
		return profile != null && profile.openVip;
	}

	/** the paid plan in force, null if none */
	private Order currentPlan(long patientId, long doctorId) {
		long now = System.currentTimeMillis();
		for (Order order : store.orders) {
			if (order.patientId == patientId && order.doctorId == doctorId && order.paid && order.end > now) {
				return order;
			}
		}
		return null;
	}

	/** what is left of plan, at its own monthly price per 30 days counting today, when moving to level (0 if none) */
	private static long credit(Order plan, int level) {
		if (plan == null) {
			return 0;
		}
		long days = (plan.end - System.currentTimeMillis()) / DAY_MS + 1;
		return days <= 0 ? 0 : UNIT_PRICES[plan.level] * days / 30;
	}

	private Order findOrder(String orderId) {
		for (Order order : store.orders) {
			if (order.orderId.equals(orderId)) {
				return order;
			}
		}
		return null;
	}

	/** newest first */
	private List<Rating> ratingsOf(long doctorId) {
		List<Rating> list = new ArrayList<Rating>();
		for (Rating rating : store.ratings) {
			if (rating.doctorId == doctorId) {
				list.add(0, rating);
			}
		}
		return list;
	}

	private JSONObject doctorJson(Account doctor) throws JSONException {
		return json("doctor_id", String.valueOf(doctor.userId), "original_id", doctor.userId, "nick_name", doctor.name,
				"profile_picture_thumbnail_id", doctor.profilePictureThumbnailId,
				"profile_picture_original_id", doctor.profilePictureOriginalId, "age", age(doctor.birthday),
				"gender", doctor.gender, "location_code", doctor.locationCode, "alpha", alpha(doctor.name),
				"job_title", doctor.jobTitle, "teaching_title", doctor.teachingTitle,
				"hospital_name", store.hospitalName(doctor.hospitalId), "department_name", store.departmentName(doctor.departmentId));
	}

	/** the index letter of a name: its first letter A-Z, "#" otherwise */
	private static String alpha(String name) {
		char first = name == null || name.isEmpty() ? '#' : Character.toUpperCase(name.charAt(0));
		return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
	}

	/** whole years since a "Y-M-D" birthday, 0 if none */
	private static int age(String birthday) {
		try {
			Date born = new SimpleDateFormat("yyyy-M-d", Locale.US).parse(birthday);
			return (int) ((System.currentTimeMillis() - born.getTime()) / (365L * DAY_MS + DAY_MS / 4));
		} catch (ParseException | RuntimeException e) {
			return 0;
		}
	}

	private static String day(long time) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
	}

	private static SimpleDateFormat utcFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static String utc(long time) {
		return utcFormat().format(new Date(time));
	}

	private static Date parseUtc(String text) {
		try {
			return utcFormat().parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
