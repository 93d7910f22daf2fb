/*
 * Writes the client's device details, taken from the shared AppContext DeviceInfo, into a
 * JSONObject the caller is building for a request. The object is changed in place and nothing is
 * returned. When no DeviceInfo is available the object is left untouched.
 */
package com.brarania.common.business;

import com.brarania.common.AppContext;
import com.brarania.common.model.DeviceInfo;
import com.brarania.common.util.JSONUtils;

import org.json.JSONObject;

/**
 * ClassName: DeviceManager <br>
 * Function: 客户端操作业务. <br>
 */
public class DeviceManager {
	/**
	 * ClassName: DeviceManagerHolder <br>
	 * Function: 单例模式. <br>
	 */
	static class DeviceManagerHolder {
		/**
		 * Holder idiom: created once, on the first getInstance call.
		 */
		static DeviceManager deviceManager = new DeviceManager();
	}

	/**
	 * 私有构造，防止外部实例化
	 */
	private DeviceManager() {

	}

	/**
	 * getInstance:获取单例. <br>
	 *
	 * @return
	 */
	public static DeviceManager getInstance() {
		return DeviceManagerHolder.deviceManager;
	}
	/**
	 * writeDeviceInfo2Json: 写入设备信息.<br>
	 *
	 * @param jsonObj
	 */
	public void writeDeviceInfo2Json(JSONObject jsonObj) {
		DeviceInfo deviceInfo = AppContext.getAppContext().getDeviceInfo();
		// Without DeviceInfo the request goes out with no device fields at all.
		if (deviceInfo != null) {
			// device_id is written as a fixed literal, not read from deviceInfo.
			JSONUtils.addJSONParam(jsonObj, "device_id",
					2);
			JSONUtils.addJSONParam(jsonObj, "os_version",
					deviceInfo.getOsVersion());
			JSONUtils.addJSONParam(jsonObj, "resolution",
					deviceInfo.getResolution());
			JSONUtils.addJSONParam(jsonObj, "device_type",
					deviceInfo.getDeviceType());
			JSONUtils.addJSONParam(jsonObj, "client_version",
					deviceInfo.getClientVersion());
			JSONUtils.addJSONParam(jsonObj, "network_operator",
					deviceInfo.getNetworkOperator());

		}
	}
}
