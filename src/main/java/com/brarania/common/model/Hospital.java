package com.brarania.common.model;

/**
 * ClassName: Hospital <br>
 * Function: 医院 (id, 名称). areaName is set only on the first hospital of a district. <br>
 */
public class Hospital {

	private String id;
	private String name;
	private String areaName;//所在区域

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
}
