package com.brarania.common.model;

/**
 * ClassName: Province <br>
 * Function: 省份 (id, 名称). <br>
 */
public class Province {

	private String id;
	private String name;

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
}
