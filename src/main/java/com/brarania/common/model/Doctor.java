/*
 * Extends User with a doctor's profile: hospital and department, titles, skills, tags, service
 * flags, withdrawal account, ratings and service product. Apart from getJsonTags, which turns the
 * tag list into a JSON string array, each method stores or returns one field. setOpen_service
 * writes the same openVip field as setOpenVip, so whichever runs last decides isOpenVip.
 * product_icon_id and product_name start as empty text and bindAccount as FALSE; the other fields
 * start null, zero or false.
 */
package com.brarania.common.model;

import org.json.JSONArray;

import java.util.Date;
import java.util.List;

/**
 * ClassName: Doctor <br>
 * Function: 医生: 医院科室, 职称, 标签, 服务产品, 评价和提现账户. <br>
 */
public class Doctor extends User {

	private static final long serialVersionUID = 1L;

	/**
	 * 服务产品图标ID, read directly by the doctor detail screen.
	 */
	public String product_icon_id = "";

	private String doctorId;//医生ID
	/**
	 * hospitalId and departmentId are ints that stay 0 until set, while the names beside them are
	 * strings that stay null.
	 */
	private int hospitalId;//医院ID
	private String hospitalName;//医院名称
	private int departmentId;//科室ID
	private String departmentName;//科室名称
	private String jobTitle;//职称
	private String teachingTitle;//教学职称
	private String medicalJobTitle;//医疗职称
	private String education;//学历
	private String skill;//擅长
	private String location;//地区
	private String experiense;//执业经历
	private int totalPatient;//患者总数
	/**
	 * May be null; getJsonTags treats null like an empty list.
	 */
	private List<Tag> tags;//标签
	private boolean enableCallMe;//允许电话
	private boolean openVip;//开通服务
	private boolean hasQuestion;//设置了密保问题
	private String password;
	/**
	 * Boxed and starting as FALSE, but the setter accepts null; isBindAccount then returns null,
	 * which throws if a caller unboxes it to boolean.
	 */
	private Boolean bindAccount = Boolean.FALSE;//绑定了提现账户
	/**
	 * Kept as set; no rounding or currency handling happens here.
	 */
	private float money;//账户余额
	private String bankName;//开户银行
	private String bankAccountNum;//银行卡号
	private String bankCardName;//持卡人
	private String bankInfoTip;//账户提示
	/**
	 * composite_grade and grade_number are kept as strings exactly as set; this class does no
	 * numeric parsing of them.
	 */
	private String composite_grade;//综合评分
	private String grade_number;//评价人数
	/**
	 * firstRatting, rattingInfo and product_info are nested objects that stay null until set.
	 */
	private FirstRatting firstRatting;//第一条评价
	private RattingInfo rattingInfo;//评价信息
	private DoctorProductInfo product_info;//服务产品信息
	private int product_level;//服务产品等级
	/**
	 * Starts as empty text, so reading it before any set returns empty text, not null.
	 */
	private String product_name = "";//服务产品名称
	/**
	 * Stays null until set; no default time is supplied.
	 */
	private Date createdRealtionTime;//建立关系时间

	public String getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(String doctorId) {
		this.doctorId = doctorId;
	}

	public int getHospitalId() {
		return hospitalId;
	}

	public void setHospitalId(int hospitalId) {
		this.hospitalId = hospitalId;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}

	public int getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(int departmentId) {
		this.departmentId = departmentId;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getTeachingTitle() {
		return teachingTitle;
	}

	public void setTeachingTitle(String teachingTitle) {
		this.teachingTitle = teachingTitle;
	}

	public void setMedicalJobTitle(String medicalJobTitle) {
		this.medicalJobTitle = medicalJobTitle;
	}

	public void setEducation(String education) {
		this.education = education;
	}

	public void setSkill(String skill) {
		this.skill = skill;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getExperiense() {
		return experiense;
	}

	public void setExperiense(String experiense) {
		this.experiense = experiense;
	}

	public int getTotalPatient() {
		return totalPatient;
	}

	/**
	 * totalPatient is not derived from any list here; it holds whatever count was set.
	 */
	public void setTotalPatient(int totalPatient) {
		this.totalPatient = totalPatient;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public void setTags(List<Tag> tags) {
		// Stores the caller's list itself, so later changes to that list show up in getTags and
		// getJsonTags.
		this.tags = tags;
	}

	/**
	 * The tag texts as a JSON string array, e.g. ["a","b"]; "[]" when there are no tags.
	 */
	public String getJsonTags() {
		// Each tag contributes its text in list order; a null tags list and an empty list both
		// give [].
		JSONArray array = new JSONArray();
		if (tags != null) {
			for (Tag tag : tags) {
				array.put(tag.getTagText());
			}
		}
		// toString escapes the texts, so a tag text containing a quote still yields a valid JSON
		// string.
		return array.toString();
	}

	public boolean isEnableCallMe() {
		return enableCallMe;
	}

	public void setEnableCallMe(boolean enableCallMe) {
		this.enableCallMe = enableCallMe;
	}

	public boolean isOpenVip() {
		return openVip;
	}

	public void setOpenVip(boolean openVip) {
		this.openVip = openVip;
	}

	/**
	 * The server's "open_service" flag; the same value as openVip.
	 */
	public void setOpen_service(boolean open_service) {
		// Shares openVip with setOpenVip; no separate field keeps the server flag.
		this.openVip = open_service;
	}

	public boolean isHasQuestion() {
		return hasQuestion;
	}

	public void setHasQuestion(boolean hasQuestion) {
		this.hasQuestion = hasQuestion;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Boolean isBindAccount() {
		return bindAccount;
	}

	public void setBindAccount(Boolean bindAccount) {
		this.bindAccount = bindAccount;
	}

	public float getMoney() {
		return money;
	}

	public void setMoney(float money) {
		this.money = money;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getBankAccountNum() {
		return bankAccountNum;
	}

	public void setBankAccountNum(String bankAccountNum) {
		this.bankAccountNum = bankAccountNum;
	}

	public String getBankCardName() {
		return bankCardName;
	}

	public void setBankCardName(String bankCardName) {
		this.bankCardName = bankCardName;
	}

	public String getBankInfoTip() {
		return bankInfoTip;
	}

	public void setBankInfoTip(String bankInfoTip) {
		this.bankInfoTip = bankInfoTip;
	}

	public String getComposite_grade() {
		return composite_grade;
	}

	public void setComposite_grade(String composite_grade) {
		this.composite_grade = composite_grade;
	}

	public String getGrade_number() {
		return grade_number;
	}

	public void setGrade_number(String grade_number) {
		this.grade_number = grade_number;
	}

	public FirstRatting getFirstRatting() {
		return firstRatting;
	}

	public void setFirstRatting(FirstRatting firstRatting) {
		this.firstRatting = firstRatting;
	}

	public RattingInfo getRattingInfo() {
		return rattingInfo;
	}

	public void setRattingInfo(RattingInfo rattingInfo) {
		this.rattingInfo = rattingInfo;
	}

	public DoctorProductInfo getProduct_info() {
		return product_info;
	}

	public void setProduct_info(DoctorProductInfo product_info) {
		this.product_info = product_info;
	}

	public int getProduct_level() {
		return product_level;
	}

	public void setProduct_level(int product_level) {
		this.product_level = product_level;
	}

	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public String getProduct_icon_id() {
		return product_icon_id;
	}

	public void setProduct_icon_id(String product_icon_id) {
		// Accepts null, which replaces the empty-text default that the detail screen reads
		// directly.
		this.product_icon_id = product_icon_id;
	}

	public Date getCreatedRealtionTime() {
		return createdRealtionTime;
	}

	public void setCreatedRealtionTime(Date createdRealtionTime) {
		this.createdRealtionTime = createdRealtionTime;
	}
}
