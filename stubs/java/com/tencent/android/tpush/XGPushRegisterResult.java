/*
 * Stand-in for the Tencent XG push SDK's XGPushRegisterResult, which is not available here.
 * The stand-in reports registration through XGIOperateCallback only, so nothing builds one unless a test does.
 */
package com.tencent.android.tpush;

/**
 * ClassName: XGPushRegisterResult <br>
 * Function: 信鸽注册结果（设备 token）. <br>
 */
public class XGPushRegisterResult {

	private final String token;

	public XGPushRegisterResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "XGPushRegisterResult [token=" + token + "]";
	}
}
