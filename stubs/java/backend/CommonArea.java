/*
 * Stand-in: public-data endpoints of the apps' own backend (not in this tree), served by BackendServer
 * under health_service: dictionary sync, provinces, hospitals, departments, hospital add.
 */
package backend;

import static backend.BackendServer.json;
import static backend.BackendServer.text;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendStore.Department;
import backend.BackendStore.Hospital;
import backend.BackendStore.Location;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName: CommonArea <br>
 * Function: 公共数据：字典同步（Location、LocationDictionary、VipBank）、省份、医院、科室列表，添加医院. <br>
 */
public class CommonArea {

	/** the dictionary version the server holds; clients below it get the patch */
	static final int DATA_VERSION = 1;
	/** language id of the LocationDictionary rows (zh-CN) */
	static final String LCID = "2052";

	private final BackendStore store;

	public CommonArea(BackendStore store) {
		this.store = store;
	}

	void register(BackendServer server) {
		String health = "/health/v1";
		server.route(health + "/syncdata/diff", this::syncDiff);
		server.route(health + "/pub_common/provinces/list", this::provinces);
		server.route(health + "/pub_common/hospitals/list", this::hospitals);
		server.route(health + "/pub_common/departments/list", this::departments);
		server.route(health + "/pub_common/hospitals/add", this::addHospital);
	}

	/** {last_data_version, client_version}: {patch_versions: [...]} newer than the client's version */
	private Reply syncDiff(Request r) throws JSONException {
		JSONArray patches = new JSONArray();
		if (versionOf(text(r.ht, "last_data_version")) < DATA_VERSION) {
			patches.put(dictionaryPatch());
		}
		return Reply.ok(json("patch_versions", patches));
	}

	/** no body: {provinces: [{id (location code), name}]} */
	private Reply provinces(Request r) throws JSONException {
		JSONArray list = new JSONArray();
		for (Location location : store.locations.values()) {
			if (location.code.length() == 6) {
				list.put(json("id", location.code, "name", location.name));
			}
		}
		return Reply.ok(json("provinces", list));
	}

	/**
	 * {province_code}: {districts: [{id, name, hospitals: [{id, name}]}]}, the province's hospitals
	 * grouped by city/district (first nine characters of their location code)
	 */
	private Reply hospitals(Request r) throws JSONException {
		String provinceCode = text(r.ht, "province_code");
		Map<String, JSONArray> districts = new LinkedHashMap<String, JSONArray>();
		for (Hospital hospital : store.hospitals.values()) {
			if (provinceCode.length() == 6 && hospital.locationCode.startsWith(provinceCode)) {
				String district = hospital.locationCode.length() >= 9 ? hospital.locationCode.substring(0, 9) : provinceCode;
				if (!districts.containsKey(district)) {
					districts.put(district, new JSONArray());
				}
				districts.get(district).put(json("id", String.valueOf(hospital.id), "name", hospital.name));
			}
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, JSONArray> district : districts.entrySet()) {
			Location location = store.locations.get(district.getKey());
			list.put(json("id", district.getKey(), "name", location == null ? "其他地区" : location.name,
					"hospitals", district.getValue()));
		}
		return Reply.ok(json("districts", list));
	}

	/** {hospital_id}: {departments: [{id, name}]} */
	private Reply departments(Request r) throws JSONException {
		int hospitalId = r.ht.optInt("hospital_id");
		if (!store.hospitals.containsKey(hospitalId)) {
			return Reply.v1(AccountArea.BAD_REQUEST, "unknown hospital", null);
		}
		JSONArray list = new JSONArray();
		for (Department department : store.departmentsOf(hospitalId)) {
			list.put(json("id", String.valueOf(department.id), "name", department.name));
		}
		return Reply.ok(json("departments", list));
	}

	/**
	 * {hospital_name, location_code, grade, address, department_name}: {hospital_id, department_id};
	 * a hospital of that name at that location and a department of that name in it are reused
	 */
	private Reply addHospital(Request r) throws JSONException {
		String name = text(r.ht, "hospital_name").trim();
		String locationCode = text(r.ht, "location_code");
		String departmentName = text(r.ht, "department_name").trim();
		if (name.isEmpty() || locationCode.length() < 6 || departmentName.isEmpty()) {
			return Reply.v1(AccountArea.BAD_REQUEST, "hospital name, location and department are required", null);
		}
		Hospital hospital = null;
		for (Hospital each : store.hospitals.values()) {
			if (each.name.equals(name) && each.locationCode.equals(locationCode)) {
				hospital = each;
			}
		}
		if (hospital == null) {
			hospital = store.addHospital(name, locationCode, r.ht.optInt("grade"), text(r.ht, "address"));
		}
		Department department = null;
		for (Department each : store.departmentsOf(hospital.id)) {
			if (each.name.equals(departmentName)) {
				department = each;
			}
		}
		if (department == null) {
			department = store.addDepartment(hospital.id, departmentName);
		}
		return Reply.ok(json("hospital_id", hospital.id, "department_id", department.id));
	}

	/** the one patch: Location and LocationDictionary rows of the store's locations, and the banks */
	private JSONObject dictionaryPatch() throws JSONException {
		JSONArray locationRows = new JSONArray();
		JSONArray dictionaryRows = new JSONArray();
		int sort = 0;
		for (Location location : store.locations.values()) {
			locationRows.put(row(location.code, location.externalCode, location.name, "1"));
			dictionaryRows.put(row(location.code, location.shortName, String.valueOf(++sort), LCID));
		}
		String[][] banks = {
				{"ICBC", "中国工商银行", "热"}, {"CCB", "中国建设银行", "热"}, {"ABC", "中国农业银行", "热"},
				{"BOC", "中国银行", "热"}, {"BCOM", "交通银行", "J"}, {"CMB", "招商银行", "Z"},
				{"PSBC", "中国邮政储蓄银行", "Y"}, {"CITIC", "中信银行", "Z"}, {"CEB", "中国光大银行", "G"},
				{"CMBC", "中国民生银行", "M"}, {"SPDB", "上海浦东发展银行", "S"}, {"CIB", "兴业银行", "X"},
				{"CGB", "广发银行", "G"}, {"PAB", "平安银行", "P"}, {"HXB", "华夏银行", "H"}};
		JSONArray bankRows = new JSONArray();
		for (String[] bank : banks) {
			bankRows.put(row(bank[0], bank[1], "", bank[2], String.valueOf(DATA_VERSION), "1"));
		}
		JSONArray tables = new JSONArray();
		tables.put(table("Location", locationRows, "LocationCode", "ExternalCode", "Description", "Status"));
		tables.put(table("LocationDictionary", dictionaryRows, "LocationCode", "ShortName", "SortValue", "lcid"));
		tables.put(table("VipBank", bankRows, "BankCode", "BankName", "IconId", "IndexChar", "Version", "Status"));
		return json("version", String.valueOf(DATA_VERSION), "patch_data", tables);
	}

	private static JSONObject table(String name, JSONArray rows, String... columns) throws JSONException {
		JSONArray columnList = new JSONArray();
		for (String column : columns) {
			columnList.put(column);
		}
		return json("name", name, "column", columnList, "rows", rows);
	}

	private static JSONArray row(String... values) {
		JSONArray row = new JSONArray();
		for (String value : values) {
			row.put(value);
		}
		return row;
	}

	/** the client's max DictionaryVersion.version; absent, empty or not a number counts as 0 */
	private static long versionOf(String version) {
		try {
			return Long.parseLong(version.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
