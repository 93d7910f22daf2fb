/*
 * Singleton that requests a doctor's bill list and monthly income detail from the health service.
 * Each method first checks connectivity and, when offline, reports NETWORK_ERROR with a localized
 * message straight to the DataHandler. Otherwise it sends an asynchronous request carrying the
 * current user's doctor id. An anonymous HttpServiceHandler then converts a code-1 payload into a
 * Check or IncomeDetail bean and passes other codes through with the raw JSON. Errors are
 * delivered with null data. The current user must be a Doctor, or the cast fails and the exception
 * is only logged.
 */
package com.brarania.common.business;

import android.content.Context;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.model.Check;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.IncomeDetail;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.common.util.JSONUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VipDoctorTypeManager {
	private static Logger logger = LoggerFactory.getLogger(VipDoctorTypeManager.class);

	private VipDoctorTypeManager() {
	}

	/**
	 * 在用时才初始化
	 */
	static class VipDoctorTypeManagerHolder {
		/**
		 * Java initializes the holder class only on the first getInstance call, and class
		 * initialization runs once, so one instance is created without explicit locking.
		 */
		static VipDoctorTypeManager manager = new VipDoctorTypeManager();
	}

	public static VipDoctorTypeManager getInstance() {
		return VipDoctorTypeManagerHolder.manager;
	}
	
	public void getBillList(Context context, DataHandler dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString(R.string.network_is_unreachable), null);
				}
			} else {
				HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {

					@Override
					public void onResponse(final int code, final String reason,  final JSONObject msgData) {
						if(code == 1){
							try {
								// A successful response with no payload makes no callback at all.
								if (this.getDataHandler() != null && msgData != null) {
									Check  check = JSONUtils.json2Bean(msgData.toString(), Check.class);
									this.getDataHandler().onData(code, reason, check);
								}
							} catch (Exception e) {
								logger.error(e.toString(), e);
								// A payload that fails to map to Check is routed through onError,
								// so the caller receives the code with null data.
								this.onError(code, e.toString(), e);
							}
						}else{
							if (this.getDataHandler() != null) {
								this.getDataHandler().onData(code, reason, msgData);
							}
						}
					}
					
					@Override
					public void onError(int code, String reason, Throwable e) {
						super.onError(code, reason, e);
						logger.error("code=" + String.valueOf(code) + ",resson="
								+ reason);
						if (this.getDataHandler() != null) {
							// Error callbacks always carry null data, so callers tell failure
							// apart by the code and reason.
							this.getDataHandler().onData(code, reason, null);
						}
					}
				};

				final String urlService = AppContext.getAppContext()
						.getServiceAddress("health_service");
				String url = urlService + "/v1/doctor/bills/list";
				JSONObject jsonObj = new JSONObject();
				// The cast throws ClassCastException when the current user is not a Doctor; the
				// outer catch only logs it, and dataHandler is never called.
				JSONUtils.addJSONParam(jsonObj, "doctor_id",
						((Doctor) AppContext.getAppContext()
								.getCurrentUser()).getDoctorId());
				HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
						httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	public void getBillDetail(Context context,String income_year_month, DataHandler dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString(R.string.network_is_unreachable), null);
				}
			} else {
				HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {

					@Override
					public void onResponse(final int code, final String reason,  final JSONObject msgData) {
						if(code == 1){
							try {
								// Same pattern as getBillList: nothing is delivered when msgData
								// is null on success.
								if (this.getDataHandler() != null && msgData != null) {
									IncomeDetail incomeDetail = JSONUtils.json2Bean(msgData.toString(), IncomeDetail.class);
									this.getDataHandler().onData(code, reason, incomeDetail);
								}
							} catch (Exception e) {
								logger.error(e.toString(), e);
								// A mapping failure to IncomeDetail becomes an onError callback
								// with null data.
								this.onError(code, e.toString(), e);
							}
						}else{
							if (this.getDataHandler() != null) {
								this.getDataHandler().onData(code, reason, msgData);
							}
						}
					}
					
					@Override
					public void onError(int code, String reason, Throwable e) {
						super.onError(code, reason, e);
						logger.error("code=" + String.valueOf(code) + ",resson="
								+ reason);
						if (this.getDataHandler() != null) {
							this.getDataHandler().onData(code, reason, null);
						}
					}
				};

				final String urlService = AppContext.getAppContext()
						.getServiceAddress("health_service");
				String url = urlService + "/v1/doctor/incomes/detail";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "doctor_id",
						((Doctor) AppContext.getAppContext().getCurrentUser()).getDoctorId());
				// income_year_month is sent unchanged, and its format is left to the server.
				JSONUtils.addJSONParam(jsonObj, "income_year_month",
						income_year_month);
				HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
						httpServiceHandler);
			}
		} catch (Exception e) {
			// Exceptions thrown before the request is sent are only logged, so the caller receives
			// no callback.
			logger.error(e.toString(), e);
		}
	}
}
