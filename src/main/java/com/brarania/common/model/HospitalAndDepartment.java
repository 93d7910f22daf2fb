/*
 * Holds one hospital-and-department choice as plain fields set one by one. Only the hospital and
 * department ids and names have getters, so grade, location code and address can be written but
 * not read back through this class.
 */
package com.brarania.common.model;

/**
 * ClassName: HospitalAndDepartment <br>
 * Function: 医生选择的医院和科室. <br>
 */
public class HospitalAndDepartment {

	private int hospitalId;//医院ID
	private String hospitalName;//医院名称
	private int departmentId;//科室ID
	private String departmentName;//科室名称
	/**
	 * Stays 0 until setGrade is called, because int fields start at zero.
	 */
	private int grade;//医院等级
	private String locationCode;//地区编码
	private String address;//地址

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

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
