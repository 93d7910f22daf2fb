/*
 * Holds one region for the area picker, its location code and short name, stored and returned as
 * set with no checks.
 */
package com.brarania.common.model;

/**
 * ClassName: AreaAddress <br>
 * Function: 地区选择中的一个地区: 地区编码和简称. <br>
 */
public class AreaAddress {

	private String locationCode;//地区编码
	private String shortName;//简称

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
}
