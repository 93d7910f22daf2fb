package com.brarania.common.model;

/**
 * ClassName: Location <br>
 * Function: 位置表的一行: 地区编码, 外部编码和名称. <br>
 */
public class Location {

	private String locationCode;//地区编码
	private String externalCode;//外部(行政区划)编码
	private String description;//名称

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public void setExternalCode(String externalCode) {
		this.externalCode = externalCode;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
