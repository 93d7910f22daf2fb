/*
 * Stand-in for the Tencent XG push SDK's XGIOperateCallback, which is not available here.
 * XGPushManager.registerPush answers through it (onSuccess with the device token, flag 0).
 */
package com.tencent.android.tpush;

/**
 * ClassName: XGIOperateCallback <br>
 * Function: 信鸽操作（注册）结果回调. <br>
 */
public interface XGIOperateCallback {

	void onSuccess(Object data, int flag);

	void onFail(Object data, int errCode, String msg);
}
