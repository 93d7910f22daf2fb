/*
 * Stand-in: doctor profile endpoints of the apps' own backend (not in this tree), served by BackendServer:
 * profile read (old backend, Constants.ServiceDev) and update, own tags, VIP service, VIP patients and
 * their orders, bills, balance, bank account, withdrawals, call-me switch, feedback, and the FAQ and
 * user agreement pages.
 */
package backend;

import static backend.BackendServer.json;
import static backend.BackendServer.text;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendStore.Account;
import backend.BackendStore.Department;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName: ProfileArea <br>
 * Function: 医生资料：资料读取与修改、个人标签、开通VIP服务、VIP患者与订单、账单、余额、绑定银行卡（校验登录密码）、
 * 提现、允许来电、意见反馈、常见问题和用户协议页面. <br>
 * Amounts are yuan with two decimals; the balance is the doctor's order income less the withdrawals.
 */
public class ProfileArea {

	/** codes WithDrawFragment maps */
	static final int NO_BANK_BOUND = 321;
	static final int NO_ENOUGH_MONEY = 322;

	/** teaching_title codes sent by DoctorManager.updateDoctorInfo */
	private static final String[] TEACHING_TITLES = {"", "教授", "副教授", "讲师", "助教"};

	/** what the profile area keeps per doctor beyond the account */
	public static class Profile {
		public String skill = "";
		public String experience = "";
		public final List<String> tags = new ArrayList<String>();
		public boolean openVip;
		public boolean enableCallMe;
		public String bankName;
		public String bankAccountNumber;
		public String nameOnCard;
		public final List<Withdrawal> withdrawals = new ArrayList<Withdrawal>();
		public final List<String> feedback = new ArrayList<String>();
	}

	public static class Withdrawal {
		public BigDecimal amount;
		public Date time;
		public String memo;
	}

	/** a VIP order a patient paid to a doctor: product level 1 = 深度咨询, 2 = 家庭医生 */
	public static class VipOrder {
		public long doctorId;
		public long patientId;
		public String patientName;
		public String productName;
		public int productLevel;
		public String productIconId = "";
		public BigDecimal unitPrice;
		public int months;
		public Date paid;
		public Date start;
		public Date end;
	}

	/** the area of the server started last, for tests that let a patient pay an order */
	private static volatile ProfileArea started;

	private final BackendStore store;

	public ProfileArea(BackendStore store) {
		this.store = store;
	}

	void register(BackendServer server) {
		String health = "/health/v1/doctor";
		server.route("/dev/doctor/getDoctorProfile", this::doctorProfile);
		server.route("/dev/other/advice", this::advice);
		server.route(health + "/update_info", this::updateInfo);
		server.route(health + "/self_tags/batch_update", this::updateTags);
		server.route(health + "/vip_serivce/open", this::openVip);
		server.route(health + "/enable_call_me", this::enableCallMe);
		server.route(health + "/vip_service/detail", this::vipDetail);
		server.route(health + "/bills/list", this::bills);
		server.route(health + "/incomes/detail", this::incomeDetail);
		server.route(health + "/bank_info/bound", this::bankBound);
		server.route(health + "/bank_info/get", this::bankInfo);
		server.route(health + "/bank_info/modify", this::modifyBank);
		server.route(health + "/withdraw", this::withdraw);
		server.route("/web/doctor_faq.htm", r -> page("常见问题", "开通VIP服务后，患者购买的深度咨询和家庭医生服务计入您的余额；"
				+ "绑定银行卡后可将余额提现到该卡。"));
		server.route("/agreement.html", r -> page("用户协议", "使用本应用即表示您同意遵守本协议的各项条款。"));
		started = this;
	}

	/** a patient has paid an order to a doctor (the patient app's order endpoint and tests record it here) */
	public static void addOrder(VipOrder order) {
		synchronized (started.store) {
			started.store.vipOrders.add(order);
		}
	}

	// ---------------------------------------------------------------- old backend

	/** {DoctorID, LoginToken, UserID ("-1" = the caller)}: DetailInfo */
	private Reply doctorProfile(Request r) throws JSONException {
		Account account = store.findAccount(text(r.ht, "DoctorID"));
		Reply refused = refuseOld(account, r.ht);
		if (refused != null) {
			return refused;
		}
		Profile profile = profile(account);
		String avatar = account.profilePictureOriginalId.isEmpty() ? account.profilePictureThumbnailId
				: account.profilePictureOriginalId;
		JSONObject detail = json("DoctorID", String.valueOf(account.userId),
				"DoctorName", account.name,
				"Gender", account.gender,
				"JobTitle", account.jobTitle,
				"TeachJobTitle", account.teachingTitle,
				"HospitalID", account.hospitalId,
				"HospitalName", store.hospitalName(account.hospitalId),
				"DepartmentID", account.departmentId,
				"DepartmentName", store.departmentName(account.departmentId),
				"AreaID", account.locationCode,
				"Skill", profile.skill,
				"Resume", profile.experience,
				"Avatar", avatar.isEmpty() ? "" : System.getProperty("askdr.server", "http://127.0.0.1:8765")
						+ "/object/objects/download?object_id=" + avatar,
				"Tags", new JSONArray(profile.tags),
				"OpenService", profile.openVip,
				"EnableCallMe", profile.enableCallMe);
		return Reply.old(AccountArea.OLD_OK, "", json("DetailInfo", detail));
	}

	/** {DoctorID, LoginToken, UserID, Content, ContactInfo, DeviceModel, OSVersion} */
	private Reply advice(Request r) throws JSONException {
		Account account = store.findAccount(text(r.ht, "DoctorID"));
		Reply refused = refuseOld(account, r.ht);
		if (refused != null) {
			return refused;
		}
		if (text(r.ht, "Content").trim().isEmpty()) {
			return Reply.old(AccountArea.BAD_REQUEST, "反馈内容不能为空", null);
		}
		profile(account).feedback.add(text(r.ht, "Content") + " | " + text(r.ht, "ContactInfo"));
		return Reply.old(AccountArea.OLD_OK, "", null);
	}

	// ---------------------------------------------------------------- health_service (v1)

	/** {doctor_id, doctor_name, hospital_id, department_id, job_title, [teaching_title 1-4], skill, experience} */
	private Reply updateInfo(Request r) throws JSONException {
		Account account = doctor(r);
		if (account == null) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		String name = text(r.ht, "doctor_name").trim();
		int hospitalId = r.ht.optInt("hospital_id");
		Department department = store.departments.get(r.ht.optInt("department_id"));
		if (name.isEmpty() || department == null || department.hospitalId != hospitalId) {
			return Reply.v1(AccountArea.BAD_REQUEST, "name, hospital and department are required", null);
		}
		account.name = name;
		account.hospitalId = hospitalId;
		account.departmentId = department.id;
		account.jobTitle = text(r.ht, "job_title");
		int teachingTitle = r.ht.optInt("teaching_title");
		account.teachingTitle = teachingTitle > 0 && teachingTitle < TEACHING_TITLES.length ? TEACHING_TITLES[teachingTitle] : "";
		Profile profile = profile(account);
		profile.skill = text(r.ht, "skill");
		profile.experience = text(r.ht, "experience");
		return Reply.ok(null);
	}

	/** {doctor_id, tags: "a,b,c"}: the doctor's own tags become these */
	private Reply updateTags(Request r) throws JSONException {
		Account account = doctor(r);
		if (account == null) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		Set<String> tags = new LinkedHashSet<String>();
		for (String tag : text(r.ht, "tags").split(",")) {
			if (!tag.trim().isEmpty()) {
				tags.add(tag.trim());
			}
		}
		List<String> kept = profile(account).tags;
		kept.clear();
		kept.addAll(tags);
		return Reply.ok(null);
	}

	/** {doctor_id} */
	private Reply openVip(Request r) throws JSONException {
		Account account = doctor(r);
		if (account == null) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		profile(account).openVip = true;
		return Reply.ok(null);
	}

	/** {doctor_id, enable_call_me: "true"|"false"} */
	private Reply enableCallMe(Request r) throws JSONException {
		Account account = doctor(r);
		if (account == null) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		profile(account).enableCallMe = "true".equals(text(r.ht, "enable_call_me"));
		return Reply.ok(null);
	}

	/** {doctor_id}: {caption: balance, vip_patients: the current order of each VIP patient} */
	private Reply vipDetail(Request r) throws JSONException {
		Account account = doctor(r);
		if (account == null) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		Map<Long, VipOrder> current = new LinkedHashMap<Long, VipOrder>();
		Date now = new Date();
		for (VipOrder order : orders(account)) {
			if (!order.end.before(now)) {
				current.put(order.patientId, order);
			}
		}
		JSONArray patients = new JSONArray();
		for (VipOrder order : current.values()) {
			patients.put(json("patient_id", String.valueOf(order.patientId), "patient_name", order.patientName,
					"product_name", order.productName, "product_level", String.valueOf(order.productLevel),
					"unit_price", order.unitPrice.toPlainString(), "product_icon_id", order.productIconId));
		}
		return Reply.ok(json("caption", balance(account).doubleValue(), "vip_patients", patients));
	}

	/** {doctor_id}: {bills: one income bill per month with orders, one per withdrawal}, newest first */
	private Reply bills(Request r) throws JSONException {
		Account account = doctor(r);
		if (account == null) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		List<Object[]> dated = new ArrayList<Object[]>();
		for (Map.Entry<String, List<VipOrder>> month : ordersByMonth(account).entrySet()) {
			BigDecimal sum = BigDecimal.ZERO;
			Set<Long> patients = new LinkedHashSet<Long>();
			Set<Long> deep = new LinkedHashSet<Long>();
			Date last = null;
			for (VipOrder order : month.getValue()) {
				sum = sum.add(amount(order));
				patients.add(order.patientId);
				if (order.productLevel == 1) {
					deep.add(order.patientId);
				}
				last = order.paid;
			}
			dated.add(new Object[] {last, json("type", 1, "amount", money(sum), "created_time", time(last),
					"memo", "VIP服务收入", "income_year_month", month.getKey(), "total_vip_number", patients.size(),
					"level_deep_number", deep.size(), "level_home_number", patients.size() - deep.size())});
		}
		for (Withdrawal withdrawal : profile(account).withdrawals) {
			dated.add(new Object[] {withdrawal.time, json("type", 2, "amount", money(withdrawal.amount),
					"created_time", time(withdrawal.time), "memo", withdrawal.memo, "income_year_month", "")});
		}
		dated.sort((a, b) -> ((Date) b[0]).compareTo((Date) a[0]));
		JSONArray list = new JSONArray();
		for (Object[] bill : dated) {
			list.put(bill[1]);
		}
		return Reply.ok(json("bills", list));
	}

	/** {doctor_id, income_year_month}: {total_vip_number, details: per product with its orders} */
	private Reply incomeDetail(Request r) throws JSONException {
		Account account = doctor(r);
		if (account == null) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		List<VipOrder> orders = ordersByMonth(account).get(text(r.ht, "income_year_month"));
		Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
		Set<Long> patients = new LinkedHashSet<Long>();
		for (VipOrder order : orders == null ? new ArrayList<VipOrder>() : orders) {
			JSONObject product = products.get(order.productName);
			if (product == null) {
				product = json("product_name", order.productName, "product_level", order.productLevel, "number", 0,
						"order_details", new JSONArray());
				products.put(order.productName, product);
			}
			product.put("number", product.getInt("number") + 1);
			product.getJSONArray("order_details").put(json("patient_id", String.valueOf(order.patientId),
					"patient_name", order.patientName, "amount", money(amount(order)),
					"start_time", day(order.start), "end_time", day(order.end)));
			patients.add(order.patientId);
		}
		return Reply.ok(json("total_vip_number", patients.size(), "details", new JSONArray(products.values())));
	}

	/** {doctor_id}: {bound: "true"|"false"} */
	private Reply bankBound(Request r) throws JSONException {
		Account account = doctor(r);
		if (account == null) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		return Reply.ok(json("bound", String.valueOf(profile(account).bankAccountNumber != null)));
	}

	/** {doctor_id}: {bank_name, bank_account_number, name_on_card} | 321 none bound */
	private Reply bankInfo(Request r) throws JSONException {
		Account account = doctor(r);
		if (account == null) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		Profile profile = profile(account);
		if (profile.bankAccountNumber == null) {
			return Reply.v1(NO_BANK_BOUND, "no bank account bound", null);
		}
		return Reply.ok(json("bank_name", profile.bankName, "bank_account_number", profile.bankAccountNumber,
				"name_on_card", profile.nameOnCard));
	}

	/** {doctor_id, password (MD5 of the login password), bank_name, bank_account_number, name_on_card} | 22 */
	private Reply modifyBank(Request r) throws JSONException {
		Account account = doctor(r);
		if (account == null) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		if (!account.password.equalsIgnoreCase(text(r.ht, "password"))) {
			return Reply.v1(AccountArea.WRONG_PASSWORD, "wrong password", null);
		}
		String number = text(r.ht, "bank_account_number");
		if (text(r.ht, "bank_name").isEmpty() || text(r.ht, "name_on_card").isEmpty() || !number.matches("\\d{15,19}")) {
			return Reply.v1(AccountArea.BAD_REQUEST, "bank, holder and a card number of 15 to 19 digits are required", null);
		}
		Profile profile = profile(account);
		profile.bankName = text(r.ht, "bank_name");
		profile.bankAccountNumber = number;
		profile.nameOnCard = text(r.ht, "name_on_card");
		return Reply.ok(null);
	}

	/** {doctor_id, amount}: 1 and the balance drops | 321 no bank bound | 322 more than the balance */
	private Reply withdraw(Request r) throws JSONException {
		Account account = doctor(r);
		if (account == null) {
			return Reply.v1(AccountArea.USER_NOT_EXIST, "user does not exist", null);
		}
		Profile profile = profile(account);
		if (profile.bankAccountNumber == null) {
			return Reply.v1(NO_BANK_BOUND, "no bank account bound", null);
		}
		BigDecimal amount;
		try {
			amount = new BigDecimal(text(r.ht, "amount").trim());
		} catch (NumberFormatException e) {
			return Reply.v1(AccountArea.BAD_REQUEST, "amount is not a number", null);
		}
		if (amount.signum() <= 0 || amount.scale() > 2) {
			return Reply.v1(AccountArea.BAD_REQUEST, "amount must be positive, in yuan and fen", null);
		}
		if (amount.compareTo(balance(account)) > 0) {
			return Reply.v1(NO_ENOUGH_MONEY, "not enough money", null);
		}
		Withdrawal withdrawal = new Withdrawal();
		withdrawal.amount = amount;
		withdrawal.time = new Date();
		String number = profile.bankAccountNumber;
		withdrawal.memo = "提现到" + profile.bankName + "*" + number.substring(number.length() - 4);
		profile.withdrawals.add(withdrawal);
		return Reply.ok(null);
	}

	// ---------------------------------------------------------------- helpers

	private Reply page(String title, String body) {
		String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
				+ "</h3><p>" + body + "</p></body></html>";
		return Reply.bytes(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	/** the doctor named by doctor_id, null if there is none */
	private Account doctor(Request r) {
		Account account = store.findAccount(text(r.ht, "doctor_id"));
		return account != null && account.type == BackendStore.DOCTOR ? account : null;
	}

	/** null when the old-style call's DoctorID and LoginToken are current; else the refusal */
	private Reply refuseOld(Account account, JSONObject ht) throws JSONException {
		if (account == null || account.type != BackendStore.DOCTOR) {
			return Reply.old(AccountArea.USER_NOT_EXIST, "用户不存在", null);
		}
		int token = store.checkToken(account, text(ht, "LoginToken"));
		if (token == BackendStore.TOKEN_KICKED) {
			return Reply.old(AccountArea.OLD_TOKEN_KICKED, "账号已在其他设备登录", null);
		}
		if (token != BackendStore.TOKEN_OK) {
			return Reply.old(AccountArea.OLD_TOKEN_TIMEOUT, "登录已过期，请重新登录", null);
		}
		return null;
	}

	private Profile profile(Account account) {
		Profile profile = store.profiles.get(account.userId);
		if (profile == null) {
			profile = new Profile();
			store.profiles.put(account.userId, profile);
		}
		return profile;
	}

	private List<VipOrder> orders(Account account) {
		List<VipOrder> list = new ArrayList<VipOrder>();
		for (VipOrder order : store.vipOrders) {
			if (order.doctorId == account.userId) {
				list.add(order);
			}
		}
		return list;
	}

	/** the doctor's orders by the month they were paid ("yyyy-MM"), newest month first */
	private Map<String, List<VipOrder>> ordersByMonth(Account account) {
		Map<String, List<VipOrder>> months = new TreeMap<String, List<VipOrder>>(Collections.reverseOrder());
		for (VipOrder order : orders(account)) {
			String month = new SimpleDateFormat("yyyy-MM", Locale.US).format(order.paid);
			if (!months.containsKey(month)) {
				months.put(month, new ArrayList<VipOrder>());
			}
			months.get(month).add(order);
		}
		return months;
	}

	private BigDecimal balance(Account account) {
		BigDecimal balance = BigDecimal.ZERO;
		for (VipOrder order : orders(account)) {
			balance = balance.add(amount(order));
		}
		for (Withdrawal withdrawal : profile(account).withdrawals) {
			balance = balance.subtract(withdrawal.amount);
		}
		return balance;
	}

	private static BigDecimal amount(VipOrder order) {
		return order.unitPrice.multiply(BigDecimal.valueOf(order.months));
	}

	private static String money(BigDecimal amount) {
		return amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	private static String time(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
	}

	private static String day(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}
}
