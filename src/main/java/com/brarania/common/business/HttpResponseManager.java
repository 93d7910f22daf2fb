/*
 * Turns a failed HTTP request, identified by a service-type number and a result code, into a short
 * toast message for the user. Callers use handleError on the single shared instance. It shows
 * network_unreached for HttpRequestUtil.NETWORK_ERROR and a generic network_error toast for a
 * small set of shared service types. Any other type is handed to the doctor or patient table,
 * chosen by the application type that AppContext reports. Those tables map particular codes to
 * particular string resources and otherwise fall back to the generic toast. All toasts go through
 * two helpers that log a warning and show nothing when no context is available.
 */
package com.brarania.common.business;

import android.content.Context;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.util.HttpRequestUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseManager {
	
	/**
	 * Only warnings about a missing context are written to this logger.
	 */
	private static Logger logger = LoggerFactory.getLogger(DoctorManager.class);
	
	/**
	 * The constructor is private, so the holder below is the only place an instance is created.
	 */
	private HttpResponseManager(){};

	/**
	 * This is the holder idiom: the JVM initializes this nested class, and so builds the instance,
	 * on the first getInstance call, and class initialization ensures one instance even across
	 * threads.
	 */
	static class HttpResponseManagerHolder {
		static HttpResponseManager httpResponseManager = new HttpResponseManager();
	}

	public static HttpResponseManager getInstance() {
		return HttpResponseManagerHolder.httpResponseManager;
	}
	
	/**
	 * A null context is replaced by the application context, so callers without an Activity can
	 * still trigger a toast.
	 */
	public void handleError(Context context, int serviceType, int code){
		if(context == null){
			context = AppContext.getAppContext();
			logger.warn("handleError context is null");
		}
		// This is checked before the service type, so a connectivity failure shows the same
		// message whatever request failed.
		if(code == HttpRequestUtil.NETWORK_ERROR) {
			ShowToast(context, R.string.network_unreached);
			return;
		}
		
		boolean needShowError = false;
		boolean commonRequest = true;
		// requests shared by both applications only report a generic network error
		switch(serviceType) {
			case 101:
			case 102:
			case 105:
			case 106:
			case 107:
			case 108:
				needShowError = true;
				break;
			default:
				commonRequest = false;
				break;
		}
		// For a shared type needShowError is true; for any other type commonRequest is false, so
		// exactly one of these two branches runs.
		if(needShowError) {
			networkError(context);
		} else if(!commonRequest) {
			// Application type 1 selects the doctor table, and any other value selects the patient
			// table.
			if(AppContext.getInstance().getApplicationType() == 1) {
				handleErrorDoctor(context, serviceType, code);
			} else {
				handleErrorPatient(context, serviceType, code);
			}
		}
	}
	
	/**
	 * Each case either shows a specific toast, sets needShowError so the generic toast is shown
	 * once after the switch, or does nothing. For example, service type 205 with code 5 shows only
	 * account_been_kicked, while 205 with code 6 reaches the else and shows network_error.
	 */
	private void handleErrorDoctor(Context context, int serviceType, int code) {
		if(context == null) {
			context = AppContext.getAppContext();
			logger.warn("handleErrorDoctor context is null");
		}
		boolean needShowError = false;
		switch (serviceType) {
			case 201:
				if (code == 20) {
					ShowToast(context, R.string.phone_has_register);
				} else if (code == 21) {
					ShowToast(context, R.string.account_not_register);
				} else if (code == 159) {
					ShowToast(context, R.string.account_type_error);
				} else {
					needShowError = true;
				}
				break;
			case 202:
				if (code == 155) {
					ShowToast(context, R.string.password_invalid);
				} else if (code == 156) {
					ShowToast(context, R.string.password_over_length);
				} else {
					needShowError = true;
				}
				break;
			case 203:
				if (code == 22) {
					ShowToast(context, R.string.account_or_password_error);
				} else {
					needShowError = true;
				}
				break;
			case 204:
				if (code == 24) {
					ShowToast(context, R.string.account_invalid);
				} else {
					needShowError = true;
				}
				break;
			case 205:
				if (code == 4) {
					ShowToast(context, R.string.token_timeout);
				} else if (code == 5) {
					ShowToast(context, R.string.account_been_kicked);
				} else if (code == 22) {
					ShowToast(context, R.string.orginal_password_error);
				} else if (code == 158) {
					ShowToast(context, R.string.user_dont_exist);
				} else if (code == 167) {
					ShowToast(context, R.string.user_been_forbidden);
				} else if (code == 155) {
					ShowToast(context, R.string.new_password_invalid);
				} else if (code == 156) {
					ShowToast(context, R.string.new_password_over_length);
				} else {
					needShowError = true;
				}
				break;
			case 206:
				needShowError = true;
				break;
			// Service type 207 shows nothing, whatever the code.
			case 207:
				break;
			case 208:
				needShowError = true;
				break;
			case 221:
				needShowError = true;
				break;
			case 222:
				needShowError = true;
				break;
			case 223:
				// Code 119 is ignored without any toast for this service type, and any other code
				// shows the generic error.
				if(code == 119) {
					needShowError = false;
				} else {
					needShowError = true;
				}
				break;
			case 224:
				needShowError = true;
				break;
			case 225:
				needShowError = true;
				break;
			case 231:
				needShowError = true;
				break;
			case 232:
				needShowError = true;
				break;
			case 233:
				needShowError = true;
				break;
			case 234:
				needShowError = true;
				break;
			case 235:
				needShowError = true;
				break;
			case 236:
				needShowError = true;
				break;
			case 237:
				needShowError = true;
				break;
			case 238:
				if(code == 12) {
					ShowToast(context, R.string.patient_unregister);
				}else if(code==316){
					ShowToast(context, R.string.patient_has_invite);
				} else {
					needShowError = true;
				}
				break;
			case 239:
				needShowError = true;
				break;
			case 251:
				needShowError = true;
				break;
			case 252:
				needShowError = true;
				break;
			case 253:
				needShowError = true;
				break;
			case 254:
				needShowError = true;
				break;
			case 255:
				if(code == 317) {
					ShowToast(context, R.string.tag_exist);
				} else {
					needShowError = true;
				}
				break;
			case 261:
				if(code == 319) {
					ShowToast(context, R.string.relieve_relation_part);
				}else{
					needShowError = true;
				}
				break;
			// Service types not listed here get the generic error, including 3xx numbers that
			// arrive while the application type is 1.
			default:
				needShowError = true;
				break;
		}
		if(needShowError) {
			networkError(context);
		}
	}
	
	/**
	 * This covers the 3xx service types, with the same codes and messages as the doctor table's
	 * first five cases. It has no entries matching the doctor's 23x, 25x or 261 types, so such
	 * numbers reach the default and show the generic error.
	 */
	private void handleErrorPatient(Context context, int serviceType, int code) {
		if(context == null) {
			context = AppContext.getAppContext();
			logger.warn("handleErrorPatient context is null");
		}
		boolean needShowError = false;
		switch (serviceType) {
			case 301:
				if (code == 20) {
					ShowToast(context, R.string.phone_has_register);
				} else if (code == 21) {
					ShowToast(context, R.string.account_not_register);
				} else if (code == 159) {
					ShowToast(context, R.string.account_type_error);
				} else {
					needShowError = true;
				}
				break;
			case 302:
				if (code == 155) {
					ShowToast(context, R.string.password_invalid);
				} else if (code == 156) {
					ShowToast(context, R.string.password_over_length);
				} else {
					needShowError = true;
				}
				break;
			case 303:
				if (code == 22) {
					ShowToast(context, R.string.account_or_password_error);
				} else {
					needShowError = true;
				}
				break;
			case 304:
				if (code == 24) {
					ShowToast(context, R.string.account_invalid);
				} else {
					needShowError = true;
				}
				break;
			case 305:
				if (code == 4) {
					ShowToast(context, R.string.token_timeout);
				} else if (code == 5) {
					ShowToast(context, R.string.account_been_kicked);
				} else if (code == 22) {
					ShowToast(context, R.string.orginal_password_error);
				} else if (code == 158) {
					ShowToast(context, R.string.user_dont_exist);
				} else if (code == 167) {
					ShowToast(context, R.string.user_been_forbidden);
				}else if (code == 155) {
					ShowToast(context, R.string.new_password_invalid);
				}else if (code == 156) {
					ShowToast(context, R.string.new_password_over_length);
				}else {
					needShowError = true;
				}
				break;
			case 306:
				needShowError = true;
				break;
			// Service type 307 shows nothing, whatever the code.
			case 307:
				break;
			case 308:
				needShowError = true;
				break;
			case 321:
				needShowError = true;
				break;
			case 322:
				needShowError = true;
				break;
			case 323:
				// As in the doctor table, code 119 is ignored without any toast here.
				if(code == 119)
					needShowError = false;
				else 
					needShowError = true;
				break;
			case 324:
				needShowError = true;
				break;
			case 325:
				needShowError = true;
				break;
			case 331:
				needShowError = true;
				break;
			default:
				needShowError = true;
				break;
		}
		if(needShowError) {
			networkError(context);
		}
	}
	
	/**
	 * The resource id is resolved to text through the context before the toast is built. The null
	 * check covers the case where the callers' application-context fallback also yields null.
	 */
	private void ShowToast(Context context, int corrId) {
		if(context == null) {
			logger.warn("ShowToast context is null");
			return;
		}
		Toast.makeText(context, context.getString(corrId), Toast.LENGTH_SHORT).show();
	}
	/**
	 * This uses the same null guard as ShowToast and always shows the network_error string.
	 */
	private void networkError(Context context){
		if(context == null) {
			logger.warn("ShowToast context is null");
			return;
		}
		Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
	}
}
