package com.brarania.common.model;

/**
 * ClassName: Department <br>
 * Function: 科室 (id, 名称). <br>
 */
public class Department {

	private String id;
	private String name;
	private String theTotalName;//上级科室全称, null = 无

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

	public String getTheTotalName() {
		return theTotalName;
	}
}
