/*
 * Stand-in: part of the in-memory backend that replaces the apps' own server (not in this tree).
 * Holds every record the stand-in endpoints read and write; nothing is persisted.
 */
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * ClassName: BackendStore <br>
 * Function: 后台替身的内存数据：账号、令牌、短信验证码、地区、医院科室、密保问题、对象存储. <br>
 * One instance per BackendServer; the server calls the areas under this object's lock.
 */
public class BackendStore {

	public static final int DOCTOR = 1;
	public static final int PATIENT = 2;

	/** token check results, the codes the apps map: 1 ok, 4 token timed out, 5 kicked by a later login */
	public static final int TOKEN_OK = 1;
	public static final int TOKEN_TIMEOUT = 4;
	public static final int TOKEN_KICKED = 5;

	/** a login token stays valid this long */
	static final long TOKEN_LIFETIME_MS = 30L * 24 * 3600 * 1000;

	/** MD5 of the empty string: the app hashes an empty field to this */
	static final String MD5_OF_EMPTY = "d41d8cd98f00b204e9800998ecf8427e";

	/** a doctor or patient account; a doctor's doctor_id is its userId, a patient's patient_id too */
	public static class Account {
		public long userId;
		public int type;
		public String mobile;
		public String password;
		public String name;
		public int gender;
		public String birthday = "";
		public String locationCode = "";
		public String jobTitle = "";
		public String teachingTitle = "";
		public int hospitalId;
		public int departmentId;
		public int securityQuestion1;
		public String securityAnswer1;
		public int securityQuestion2;
		public String securityAnswer2;
		public String profilePictureThumbnailId = "";
		public String profilePictureOriginalId = "";
		public String backgroundId = "";
		public int loginCount;
		public String userToken;
		public String accessToken;
		public long tokenIssued;
		public final Set<String> retiredTokens = new HashSet<String>();

		public boolean hasSecurityQuestion() {
			return securityQuestion1 != 0 && securityQuestion2 != 0;
		}
	}

	/** an entry of the Location dictionary (country, province or district/city) */
	public static class Location {
		public final String code;
		public final String externalCode;
		public final String name;
		public final String shortName;

		Location(String code, String externalCode, String name, String shortName) {
			this.code = code;
			this.externalCode = externalCode;
			this.name = name;
			this.shortName = shortName;
		}
	}

	public static class Hospital {
		public int id;
		public String name;
		public String locationCode;
		public int grade;
		public String address;
	}

	public static class Department {
		public int id;
		public int hospitalId;
		public String name;
	}

	public static class StoredObject {
		public final byte[] bytes;
		public final String contentType;

		StoredObject(byte[] bytes, String contentType) {
			this.bytes = bytes;
			this.contentType = contentType;
		}
	}

	/** a doctor-patient relation: status 1 awaiting the doctor's confirmation, 2 related, 4 released */
	public static class Relation {
		public long doctorId;
		public long patientId;
		public int status;
		public long createdTime;
	}

	/** a change of a relation as the patient is told of it: change 1 added / 2 released; trigger 1, 3 (added), 4, 5 (released) */
	public static class RelationChange {
		public long doctorId;
		public long patientId;
		public int changeType;
		public int triggerType;
		public String triggerHint = "";
		public long time;
		/** for trigger 5: the refund owed to the patient */
		public String withdrewOrderId = "";
		public String backAmount = "";
	}

	/** a patient's rating of a doctor */
	public static class Rating {
		public long doctorId;
		public long patientId;
		public int grade;
		public String text = "";
		public String diseases = "";
		public String productName = "";
		public long time;
	}

	/** a patient's order of a doctor's VIP product (level 1 or 2); once paid it is a plan from start to end */
	public static class Order {
		public String orderId;
		public long patientId;
		public long doctorId;
		public int level;
		public String productName;
		public int months;
		public long fee;
		public boolean paid;
		public long start;
		public long end;
		public int callSeconds;
		/** the amount owed back when the plan ended early (terminated, or the doctor released the patient), else null */
		public String refund;
		/** the patient gave a bank account for the refund */
		public boolean refundAsked;
		public String bank = "";
		public String reasons = "";
		public String memo = "";
	}

	public final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
	public final List<Rating> ratings = new ArrayList<Rating>();
	public final List<Order> orders = new ArrayList<Order>();
	/** patients' complaints, recommendations of doctors to friends and feedback, as received */
	public final List<org.json.JSONObject> complaints = new ArrayList<org.json.JSONObject>();
	public final List<org.json.JSONObject> recommendations = new ArrayList<org.json.JSONObject>();
	public final List<org.json.JSONObject> suggestions = new ArrayList<org.json.JSONObject>();
	public final List<Relation> relations = new ArrayList<Relation>();
	/** oldest first */
	public final List<RelationChange> relationChanges = new ArrayList<RelationChange>();
	/** patient -> read mark (ms) of its relation changes (update_read_relation_time); /v1/patient/counts counts the later ones */
	public final Map<Long, Long> relationReadTimes = new LinkedHashMap<Long, Long>();
	/** last check code sent to each mobile, removed once used */
	public final Map<String, String> checkCodes = new LinkedHashMap<String, String>();
	public final Map<String, Location> locations = new LinkedHashMap<String, Location>();
	public final Map<Integer, Hospital> hospitals = new LinkedHashMap<Integer, Hospital>();
	public final Map<Integer, Department> departments = new LinkedHashMap<Integer, Department>();
	/** security question pool, SQID -> question */
	public final Map<Integer, String> securityQuestions = new LinkedHashMap<Integer, String>();
	public final Map<String, StoredObject> objects = new LinkedHashMap<String, StoredObject>();
	/** SMS invitations, patient tags and referrals (PatientsArea) */
	public final List<PatientsArea.Invitation> invitations = new ArrayList<PatientsArea.Invitation>();
	public final List<PatientsArea.PatientTag> patientTags = new ArrayList<PatientsArea.PatientTag>();
	public final List<PatientsArea.Referral> referrals = new ArrayList<PatientsArea.Referral>();
	/** doctor id -> what the profile area keeps (ProfileArea) */
	public final Map<Long, ProfileArea.Profile> profiles = new LinkedHashMap<Long, ProfileArea.Profile>();
	/** VIP orders patients paid to doctors, in the order paid */
	public final List<ProfileArea.VipOrder> vipOrders = new ArrayList<ProfileArea.VipOrder>();

	private final SecureRandom random = new SecureRandom();
	private long nextUserId = 10001;
	private int nextHospitalId = 1001;
	private int nextDepartmentId = 1;
	private long nextObjectId = 100001;

	public BackendStore() {
		seedLocations();
		seedHospitals();
		seedSecurityQuestions();
	}

	// ---------------------------------------------------------------- accounts

	public Account findAccount(long userId) {
		return accounts.get(userId);
	}

	/** account whose id is the given numeric string (doctor_id / user_id / patient_id), else null */
	public Account findAccount(String userId) {
		try {
			return accounts.get(Long.valueOf(userId.trim()));
		} catch (RuntimeException e) {
			return null;
		}
	}

	public Account findByMobile(String mobile) {
		for (Account account : accounts.values()) {
			if (account.mobile.equals(mobile)) {
				return account;
			}
		}
		return null;
	}

	public Account addAccount(int type, String mobile, String md5Password) {
		Account account = new Account();
		account.userId = nextUserId++;
		account.type = type;
		account.mobile = mobile;
		account.password = md5Password;
		accounts.put(account.userId, account);
		return account;
	}

	/** issues fresh tokens; the previous token now answers "kicked" */
	public void issueTokens(Account account) {
		if (account.userToken != null) {
			account.retiredTokens.add(account.userToken);
		}
		account.userToken = randomToken();
		account.accessToken = account.type == PATIENT ? randomToken() : null;
		account.tokenIssued = System.currentTimeMillis();
	}

	/** @return TOKEN_OK, TOKEN_TIMEOUT (unknown, logged out or expired) or TOKEN_KICKED (replaced by a later login) */
	public int checkToken(Account account, String userToken) {
		if (account.userToken != null && account.userToken.equals(userToken)) {
			return System.currentTimeMillis() - account.tokenIssued > TOKEN_LIFETIME_MS ? TOKEN_TIMEOUT : TOKEN_OK;
		}
		return account.retiredTokens.contains(userToken) ? TOKEN_KICKED : TOKEN_TIMEOUT;
	}

	public void clearTokens(Account account) {
		account.userToken = null;
		account.accessToken = null;
	}

	private String randomToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** the relation of doctor and patient, null if they never had one */
	public Relation findRelation(long doctorId, long patientId) {
		for (Relation relation : relations) {
			if (relation.doctorId == doctorId && relation.patientId == patientId) {
				return relation;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- check codes (SMS stand-in)

	public String newCheckCode(String mobile) {
		String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
		checkCodes.put(mobile, code);
		return code;
	}

	/** true and the code is used up when it is the last one sent to mobile */
	public boolean useCheckCode(String mobile, String code) {
		String sent = checkCodes.get(mobile);
		if (sent == null || !sent.equals(code)) {
			return false;
		}
		checkCodes.remove(mobile);
		return true;
	}

	// ---------------------------------------------------------------- hospitals

	public Hospital addHospital(String name, String locationCode, int grade, String address) {
		Hospital hospital = new Hospital();
		hospital.id = nextHospitalId++;
		hospital.name = name;
		hospital.locationCode = locationCode;
		hospital.grade = grade;
		hospital.address = address;
		hospitals.put(hospital.id, hospital);
		return hospital;
	}

	public Department addDepartment(int hospitalId, String name) {
		Department department = new Department();
		department.id = nextDepartmentId++;
		department.hospitalId = hospitalId;
		department.name = name;
		departments.put(department.id, department);
		return department;
	}

	public List<Department> departmentsOf(int hospitalId) {
		List<Department> list = new ArrayList<Department>();
		for (Department department : departments.values()) {
			if (department.hospitalId == hospitalId) {
				list.add(department);
			}
		}
		return list;
	}

	public String hospitalName(int hospitalId) {
		Hospital hospital = hospitals.get(hospitalId);
		return hospital == null ? "" : hospital.name;
	}

	public String departmentName(int departmentId) {
		Department department = departments.get(departmentId);
		return department == null ? "" : department.name;
	}

	// ---------------------------------------------------------------- objects

	public String putObject(byte[] bytes, String contentType) {
		String id = String.valueOf(nextObjectId++);
		objects.put(id, new StoredObject(bytes, contentType));
		return id;
	}

	// ---------------------------------------------------------------- seed data

	/**
	 * Location codes: "001" = China, "001" + "0" + the two-digit GB/T 2260 province number = province
	 * (e.g. "001011" 北京市), province code + "0" + the two-digit city/district number = city or
	 * district (e.g. "001044001" 广州市).
	 */
	private void seedLocations() {
		location("001", "CN", "中国", "中国");
		String[][] provinces = {
				{"11", "北京市", "北京"}, {"12", "天津市", "天津"}, {"13", "河北省", "河北"}, {"14", "山西省", "山西"},
				{"15", "内蒙古自治区", "内蒙古"}, {"21", "辽宁省", "辽宁"}, {"22", "吉林省", "吉林"},
				{"23", "黑龙江省", "黑龙江"}, {"31", "上海市", "上海"}, {"32", "江苏省", "江苏"}, {"33", "浙江省", "浙江"},
				{"34", "安徽省", "安徽"}, {"35", "福建省", "福建"}, {"36", "江西省", "江西"}, {"37", "山东省", "山东"},
				{"41", "河南省", "河南"}, {"42", "湖北省", "湖北"}, {"43", "湖南省", "湖南"}, {"44", "广东省", "广东"},
				{"45", "广西壮族自治区", "广西"}, {"46", "海南省", "海南"}, {"50", "重庆市", "重庆"}, {"51", "四川省", "四川"},
				{"52", "贵州省", "贵州"}, {"53", "云南省", "云南"}, {"54", "西藏自治区", "西藏"}, {"61", "陕西省", "陕西"},
				{"62", "甘肃省", "甘肃"}, {"63", "青海省", "青海"}, {"64", "宁夏回族自治区", "宁夏"},
				{"65", "新疆维吾尔自治区", "新疆"}};
		for (String[] p : provinces) {
			location("0010" + p[0], p[0] + "0000", p[1], p[2]);
		}
		String[][] districts = {
				{"110101", "东城区", "东城"}, {"110102", "西城区", "西城"}, {"110105", "朝阳区", "朝阳"},
				{"110108", "海淀区", "海淀"}, {"310101", "黄浦区", "黄浦"}, {"310104", "徐汇区", "徐汇"},
				{"310106", "静安区", "静安"}, {"310115", "浦东新区", "浦东"}, {"320100", "南京市", "南京"},
				{"320500", "苏州市", "苏州"}, {"330100", "杭州市", "杭州"}, {"330200", "宁波市", "宁波"},
				{"420100", "武汉市", "武汉"}, {"440100", "广州市", "广州"}, {"440300", "深圳市", "深圳"},
				{"510100", "成都市", "成都"}};
		for (String[] d : districts) {
			String gb = d[0];
			String code = "0010" + gb.substring(0, 2) + "0" + (gb.endsWith("00") ? gb.substring(2, 4) : gb.substring(4, 6));
			location(code, gb, d[1], d[2]);
		}
	}

	private void location(String code, String externalCode, String name, String shortName) {
		locations.put(code, new Location(code, externalCode, name, shortName));
	}

	private void seedHospitals() {
		String[][] seed = {
				{"001011001", "北京协和医院", "帅府园1号"},
				{"001011001", "北京医院", "东单大华路1号"},
				{"001011002", "北京大学第一医院", "西什库大街8号"},
				{"001011002", "首都医科大学附属北京儿童医院", "南礼士路56号"},
				{"001011005", "中日友好医院", "樱花园东街2号"},
				{"001011005", "首都医科大学附属北京朝阳医院", "工人体育场南路8号"},
				{"001011008", "北京大学第三医院", "花园北路49号"},
				{"001031001", "上海交通大学医学院附属瑞金医院", "瑞金二路197号"},
				{"001031004", "复旦大学附属中山医院", "枫林路180号"},
				{"001031006", "复旦大学附属华山医院", "乌鲁木齐中路12号"},
				{"001031015", "上海市东方医院", "即墨路150号"},
				{"001032001", "江苏省人民医院", "广州路300号"},
				{"001032001", "南京鼓楼医院", "中山路321号"},
				{"001032005", "苏州大学附属第一医院", "十梓街188号"},
				{"001033001", "浙江大学医学院附属第一医院", "庆春路79号"},
				{"001033001", "浙江省人民医院", "上塘路158号"},
				{"001033002", "宁波市第一医院", "柳汀街59号"},
				{"001042001", "华中科技大学同济医学院附属同济医院", "解放大道1095号"},
				{"001042001", "武汉大学人民医院", "解放路238号"},
				{"001044001", "中山大学附属第一医院", "中山二路58号"},
				{"001044001", "广东省人民医院", "中山二路106号"},
				{"001044001", "南方医科大学南方医院", "广州大道北1838号"},
				{"001044003", "深圳市人民医院", "东门北路1017号"},
				{"001044003", "北京大学深圳医院", "莲花路1120号"},
				{"001051001", "四川大学华西医院", "国学巷37号"},
				{"001051001", "四川省人民医院", "一环路西二段32号"}};
		String[] departmentNames = {"心血管内科", "呼吸内科", "消化内科", "神经内科", "内分泌科", "肾内科", "普外科", "骨科",
				"神经外科", "泌尿外科", "妇产科", "儿科", "眼科", "耳鼻喉科", "口腔科", "皮肤科", "肿瘤科", "中医科", "急诊科"};
		for (String[] h : seed) {
			// grade 5 = 三级医院, the code AddHospitalFragment sends for hospital_level3
			Hospital hospital = addHospital(h[1], h[0], 5, h[2]);
			for (String departmentName : departmentNames) {
				addDepartment(hospital.id, departmentName);
			}
		}
	}

	private void seedSecurityQuestions() {
		String[] questions = {"您母亲的姓名是？", "您父亲的姓名是？", "您配偶的姓名是？", "您的出生地是？",
				"您小学班主任的名字是？", "您初中就读的学校名称是？", "您最喜欢的一本书是？", "您的第一份工作在哪个城市？"};
		for (int i = 0; i < questions.length; i++) {
			securityQuestions.put(i + 1, questions[i]);
		}
	}
}
