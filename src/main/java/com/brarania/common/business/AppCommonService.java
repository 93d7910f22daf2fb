/*
 * Singleton of app-wide helpers. initApp fills AppContext with the service address map, the web
 * URL, the call number and a DeviceInfo built from the OS, screen and carrier. It then initialises
 * the image loader if needed and runs a blocking data sync. The other methods build storage and
 * download paths, turn server result codes into a toast, open the main tabs after a doctor logs
 * in, sign in to or out of chat and push, and start or stop the wait animation.
 */
package com.brarania.common.business;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.brarania.common.AppContext;
import com.brarania.common.business.chat.ChatManager;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.DeviceInfo;
import com.brarania.common.util.JSONUtils;
import com.brarania.common.util.WaitAnimatingUtil;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.doctor.ui.MainTabActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.android.tpush.XGPushManager;
import com.welsanex.askdr.BuildConfig;
import com.welsanex.askdr.R;

import org.json.JSONObject;

/**
 * ClassName: AppCommonService <br>
 * Function: 应用级公共服务：存储根目录、下载地址、错误提示、登录成功跳转、聊天服务的登录与退出、等待动画. <br>
 */
public class AppCommonService {
	private static AppCommonService instance = new AppCommonService();

	private AppCommonService() {
	}

	public static AppCommonService getInstance() {
		return instance;
	}

	/**
	 * 启动时的初始化：服务地址、设备信息、图片加载器、本地数据库与字典同步（同步请求，不能在UI线程调用）
	 */
	public void initApp() {
		AppContext appContext = AppContext.getAppContext();
		// The keys of this map are the names that getServiceAddress looks up later, e.g.
		// MediaManager asks for object_download.
		JSONObject address = new JSONObject();
		JSONUtils.addJSONParam(address, "health_service", Constants.HEALTH_SERVICE);
		JSONUtils.addJSONParam(address, "health_regauth", Constants.REGUTH_SERVICE);
		JSONUtils.addJSONParam(address, "object_download", Constants.OBJECT_DOWNLOAD);
		appContext.setServiceAddressJSON(address);
		appContext.setWebUrl(Constants.SERVER + "/web");
		// 电话咨询由呼叫中心转接：拨打的号码来自设置 askdr.callnum
		appContext.setCallNum(System.getProperty("askdr.callnum", "4000000000"));
		DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setOsVersion(Build.VERSION.RELEASE);
		// Width and height in pixels joined by an asterisk, e.g. 1080*1920.
		deviceInfo.setResolution(metrics.widthPixels + "*" + metrics.heightPixels);
		deviceInfo.setDeviceType(Build.MODEL);
		deviceInfo.setClientVersion(BuildConfig.VERSION_NAME);
		deviceInfo.setNetworkOperator(((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName());
		appContext.setDeviceInfo(deviceInfo);
		// The guard lets a repeated initApp call skip initialising the shared ImageLoader again.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(appContext));
		}
		// Runs last, after the addresses and device info are set in AppContext, and blocks the
		// calling thread until the sync returns.
		new SyncDataManager().syncData();
	}

	public String getAppRootStorage() {
		// The askdr folder under the external storage root. Nothing here creates it.
		return Environment.getExternalStorageDirectory().getPath() + "/askdr";
	}

	public String getObjectDownloadUrl(String objectId) {
		return AppContext.getAppContext().getDownloadUrl(objectId);
	}

	/**
	 * 按返回码提示错误
	 */
	public void handleError(FragmentActivity activity, int code) {
		int resId;
		// Any code without its own case, 1 included, falls back to the generic network_error text.
		switch (code) {
		case HttpRequestUtil.NETWORK_ERROR:
			resId = R.string.network_unreached;
			break;
		case 4:
			resId = R.string.token_timeout;
			break;
		case 5:
			resId = R.string.account_been_kicked;
			break;
		case 20:
			resId = R.string.phone_has_register;
			break;
		case 21:
			resId = R.string.account_not_register;
			break;
		case 22:
			resId = R.string.account_or_password_error;
			break;
		case 24:
			resId = R.string.account_invalid;
			break;
		case 155:
			resId = R.string.password_invalid;
			break;
		case 156:
			resId = R.string.password_over_length;
			break;
		case 158:
			resId = R.string.user_dont_exist;
			break;
		case 159:
			resId = R.string.account_type_error;
			break;
		case 163:
			resId = R.string.CODE_ERROR;
			break;
		case 167:
			resId = R.string.user_been_forbidden;
			break;
		default:
			resId = R.string.network_error;
			break;
		}
		// A null activity falls back to the application context for the toast.
		Toast.makeText(activity != null ? activity : AppContext.getAppContext(), resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 医生登录成功：进入主页签并关闭登录页
	 */
	public void doctorLoginSuccess(FragmentActivity activity) {
		Intent intent = new Intent(activity, MainTabActivity.class);
		// NEW_TASK together with CLEAR_TASK empties the task before MainTabActivity starts, so
		// pressing back from the main tabs does not return to the login screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * 登录聊天服务（用户名为医生ID或患者用户ID，密码为MD5后的登录密码）
	 */
	public void setupChatService(Integer userId, String md5Password) {
		// The id is sent as its decimal string, e.g. 42 gives "42", and ChatManager.login parses
		// it back. A null id becomes "null", which login rejects without connecting.
		ChatManager.getInstance().login(String.valueOf(userId), md5Password);
	}

	/**
	 * 退出推送与聊天服务
	 */
	public void logoutXGXMPP() {
		// Push is unregistered first. Chat logout only starts a background disconnect, so the
		// connection may still be open when this method returns.
		XGPushManager.unregisterPush(AppContext.getAppContext());
		ChatManager.getInstance().logout();
	}

	public void startSubmitWaitting() {
		WaitAnimatingUtil.startWaitAnimating();
	}

	public void stopWaittingAnimating() {
		WaitAnimatingUtil.stopWaitAnimating();
	}
}
