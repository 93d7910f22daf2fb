/*
 * Fetches the current doctor's bill list and one month's income detail from the health service,
 * and hands each result to a caller-supplied DataHandler. Both public methods first check
 * connectivity. When offline they call the handler at once with NETWORK_ERROR and a localized
 * message, and send no request. Otherwise they build an anonymous HttpServiceHandler around the
 * caller's handler, post a JSON body carrying the current user's doctor_id, and let onResponse or
 * onError turn the reply into a single onData call. A holder class provides the single shared
 * instance.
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

/**
 * ClassName: CheckManager <br>
 * Function: 账单管理类：获取账单列表或者某月收入的详细信息。 <br>
 */
public class CheckManager {
	/**
	 * Shared by both methods and their anonymous handlers; every caught exception ends here
	 * instead of reaching the caller.
	 */
	private static Logger logger = LoggerFactory.getLogger(CheckManager.class);

	private CheckManager() {

	}

	/**
	 * Holder idiom: the instance is created when getInstance first touches this nested class, and
	 * JVM class initialization guarantees it is built once.
	 */
	static class CheckManagerHolder {
		static CheckManager CheckManager = new CheckManager();
	}

	/**
	 * getInstance: 获取单例. <br>
	 * 
	 * @return
	 */
	public static CheckManager getInstance() {
		return CheckManagerHolder.CheckManager;
	}

	/**
	 * getBillList:获取账单列表. <br>
	 * 
	 * @param context
	 * @param dataHandler
	 */
	@SuppressWarnings("unchecked")
	public void getBillList(final Context context, DataHandler dataHandler) {
		try {
			// The offline branch calls the handler on the caller's thread before the method
			// returns, with null data; with no handler nothing is reported.
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null)
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString(R.string.network_is_unreachable), null);
			} else {
				HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
					@Override
					public void onResponse(int code, String reason, JSONObject msgData) {
						// Only code 1 is parsed into a Check; any other code passes the raw
						// msgData through, so the handler receives a Check or a JSONObject
						// depending on the code, which is why the handler is used raw under
						// @SuppressWarnings.
						if (code == 1) {
							try {
								// With a null body the handler is never called. If json2Bean
								// throws, the handler receives null data.
								if (getDataHandler() != null && msgData != null) {
									Check check = JSONUtils.json2Bean(msgData.toString(), Check.class);
									getDataHandler().onData(code, reason, check);
								}
							} catch (Exception e) {
								logger.error(e.toString(), e);
								if (getDataHandler() != null)
									getDataHandler().onData(code, reason, null);
							}
						} else {
							if (getDataHandler() != null)
								getDataHandler().onData(code, reason, msgData);
						}
					}

					@Override
					public void onError(int code, String reason, Throwable e) {
						// After the base class handles the error, the failure is logged and the
						// handler gets null data, so the caller sees only the code and the reason.
						super.onError(code, reason, e);
						logger.error(new StringBuilder().append("code=").append(code).append(",resson=").append(reason)
								.toString());
						if (getDataHandler() != null)
							getDataHandler().onData(code, reason, null);
					}
				};
				String urlService = AppContext.getAppContext().getServiceAddress("health_service");
				String url = urlService + "/v1/doctor/bills/list";
				JSONObject jsonObj = new JSONObject();
				// The current user is cast to Doctor; if that cast or lookup throws, the outer
				// catch only logs it and the handler receives no callback.
				JSONUtils.addJSONParam(jsonObj, "doctor_id",
						((Doctor) AppContext.getAppContext().getCurrentUser()).getDoctorId());
				HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
			}

		} catch (Exception e) {
			// Failures while building or sending the request are swallowed here, so callers must
			// not rely on always getting an onData call.
			logger.error(e.toString(), e);
		}
	}
	
	/**
	 * getBillDetail:获取某月收入详情. <br>
	 * 
	 * @param context
	 * @param income_year_month
	 * @param dataHandler
	 */
	@SuppressWarnings("unchecked")
	public void getBillDetail(final Context context,String income_year_month, DataHandler dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null)
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString(R.string.network_is_unreachable), null);
			} else {
				HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
					@Override
					public void onResponse(int code, String reason, JSONObject msgData) {
						// Same pattern as the bill list, but a code-1 body is mapped to
						// IncomeDetail instead of Check.
						if (code == 1) {
							try {
								if (getDataHandler() != null && msgData != null) {
									IncomeDetail incomeDetail= JSONUtils.json2Bean(msgData.toString(),IncomeDetail.class);
									getDataHandler().onData(code, reason, incomeDetail);
								}
							} catch (Exception e) {
								logger.error(e.toString(), e);
								if (getDataHandler() != null)
									getDataHandler().onData(code, reason, null);
							}
						} else {
							if (getDataHandler() != null)
								getDataHandler().onData(code, reason, msgData);
						}
					}

					@Override
					public void onError(int code, String reason, Throwable e) {
						super.onError(code, reason, e);
						logger.error(new StringBuilder().append("code=").append(code).append(",resson=").append(reason)
								.toString());
						if (getDataHandler() != null)
							getDataHandler().onData(code, reason, null);
					}
				};
				String urlService = AppContext.getAppContext().getServiceAddress("health_service");
				String url = urlService + "/v1/doctor/incomes/detail";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "doctor_id",
						((Doctor) AppContext.getAppContext().getCurrentUser()).getDoctorId());
				// The month value is added exactly as the caller passes it; this method does no
				// format check.
				JSONUtils.addJSONParam(jsonObj, "income_year_month", income_year_month);
				HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
			}

		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}
	
	

}
