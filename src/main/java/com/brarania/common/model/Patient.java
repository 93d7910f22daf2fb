/*
 * Extends User with the patient's tags, region, visit details and service product. The constructor
 * sets the inherited status to 2, so a new Patient starts with that status until setStatus is
 * called again. hospitalID, departmentID, cursor, creatTime and lastRelationChangeTime have
 * setters only, so they cannot be read back through this class.
 */
package com.brarania.common.model;

import java.util.ArrayList;

/**
 * ClassName: Patient <br>
 * Function: 患者: 标签, 地区, 病历资料和服务产品. <br>
 */
public class Patient extends User {

	/**
	 * A fixed serial version for the Patient layer; User keeps its own.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 加入的服务产品名称
	 */
	public String product_name;
	/**
	 * 加入的服务产品图标ID
	 */
	public String product_icon_id;

	private String patientId;//患者ID
	/**
	 * Kept as raw JSON text, apart from illnessTags, which holds parsed Tag objects; nothing here
	 * keeps the two in step.
	 */
	private String jsonTags;//标签, JSON 字符串
	private String location;//地区名称
	/**
	 * Held as a concrete ArrayList, so it serialises with the patient as long as each Tag does;
	 * Tag is Serializable through TagIcon.
	 */
	private ArrayList<Tag> illnessTags;//病史标签
	private String hospitalID;//就诊医院ID
	private String hospitalName;//就诊医院
	private String departmentID;//就诊科室ID
	private String departmentName;//就诊科室
	private String instrument;//手术类型
	private String surgicalTime;//手术时间
	private ProductInfo productInfo;//服务产品信息
	private String cursor;//分页游标
	private String creatTime;//创建时间
	private String lastRelationChangeTime;//关系最后变更时间

	/**
	 * Sets status before any caller can, so a Patient built here starts at 2, and a later
	 * setStatus call replaces that value.
	 */
	public Patient() {
		// 已建立关系(2)：详情、接受转诊和修改标签保存服务端的患者时不设状态，列表只显示状态2和5
		setStatus(2);
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public String getJsonTags() {
		return jsonTags;
	}

	public void setJsonTags(String jsonTags) {
		this.jsonTags = jsonTags;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public ArrayList<Tag> getIllnessTags() {
		return illnessTags;
	}

	public void setIllnessTags(ArrayList<Tag> illnessTags) {
		this.illnessTags = illnessTags;
	}

	public void setHospitalID(String hospitalID) {
		this.hospitalID = hospitalID;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}

	public void setDepartmentID(String departmentID) {
		this.departmentID = departmentID;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getInstrument() {
		return instrument;
	}

	public void setInstrument(String instrument) {
		this.instrument = instrument;
	}

	public String getSurgicalTime() {
		return surgicalTime;
	}

	public void setSurgicalTime(String surgicalTime) {
		this.surgicalTime = surgicalTime;
	}

	public ProductInfo getProductInfo() {
		return productInfo;
	}

	public void setProductInfo(ProductInfo productInfo) {
		this.productInfo = productInfo;
	}

	public void setCursor(String cursor) {
		this.cursor = cursor;
	}

	public void setCreatTime(String creatTime) {
		this.creatTime = creatTime;
	}

	public void setLastRelationChangeTime(String lastRelationChangeTime) {
		this.lastRelationChangeTime = lastRelationChangeTime;
	}
}
