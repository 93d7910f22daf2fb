/*
 * Holds the client device's description as five free-form strings: system version, resolution,
 * device model, client version and network operator. Each starts null and is stored and returned
 * as set, with no format checks.
 */
package com.brarania.common.model;

/**
 * ClassName: DeviceInfo <br>
 * Function: 客户端设备信息, sent with login and register requests and with feedback. <br>
 */
public class DeviceInfo {

	private String osVersion;//系统版本
	/**
	 * Resolution is kept as text; no width or height format is enforced here.
	 */
	private String resolution;//分辨率
	private String deviceType;//设备型号
	private String clientVersion;//客户端版本
	private String networkOperator;//网络运营商

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getNetworkOperator() {
		return networkOperator;
	}

	public void setNetworkOperator(String networkOperator) {
		this.networkOperator = networkOperator;
	}
}
