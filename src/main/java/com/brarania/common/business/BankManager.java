/*
 * Wraps the health service's doctor bank-account endpoints and the local bank list table behind a
 * lazily created singleton. Each async method builds a JSON body keyed by the current Doctor's id,
 * sends it (encrypted except for the bound check) and passes the callback's code, reason and data
 * to the caller's DataHandler. The network-down and error paths also go through that handler, with
 * null data. getBankInfo also copies the returned account fields onto the current Doctor, and
 * isBound runs the bound check synchronously and stores the answer there too. The bank list is
 * read from SQLite with hot-indexed banks moved to the front.
 */
package com.brarania.common.business;

import android.content.Context;
import android.database.Cursor;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.db.DbQueryRunner;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.ResultData;
import com.brarania.common.model.VipBank;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.common.util.JSONUtils;
import com.brarania.common.util.MD5Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BankManager {
	
	private BankManager(){
		
	}
	
	public static BankManager getInstance(){
		return BankManagerHolder.bankManager;
	}
	
	/**
	 * The holder class is loaded only on the first getInstance call, so the single instance is
	 * created lazily, and JVM class initialization makes that creation thread-safe.
	 */
	static class BankManagerHolder{
		 static BankManager bankManager=new BankManager();
	}
	
	private static Logger logger= LoggerFactory.getLogger(BankManager.class);

	public void updateBankInfo(final Context context,final String password,final String bank_name,final String bank_account_number,
			final String name_on_card,final DataHandler<JSONObject> dataHandler){
		try{
			// Without a network the handler gets NETWORK_ERROR and the unreachable message at
			// once, and no request is built or sent.
			if(!CheckNetUtil.checkNetWork(context)){
				if(dataHandler!=null)
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString( R.string.network_is_unreachable), null);
				return;
			}
			HttpServiceHandler<JSONObject> httpServiceHandler=new HttpServiceHandler<JSONObject>(dataHandler){

				@Override
				public void onResponse(int code, String reason, JSONObject msgData) {
					// Code 1 is the async success code; both branches forward the same values, but
					// only the success path catches exceptions thrown from the caller's handler,
					// logging them instead of letting them escape.
					if(code == 1)
					{
						try{
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, msgData);
							}
						}catch(Exception ex){
							logger.error(ex.toString(),ex);
						}
					}
					else
						if(getDataHandler()!=null)
							getDataHandler().onData(code, reason, msgData);
				}
				
				@Override
				public void onError(int code, String reason, Throwable e) {
					// After the base handling, errors reach the caller as onData with null data,
					// so callers handle both outcomes through one callback.
					super.onError(code, reason, e);
					logger.error("code="+String.valueOf(code)+",resson="+reason);
					if(getDataHandler()!=null)
						getDataHandler().onData(code, reason, null);
				}
			};
			
			String urlService = AppContext.getAppContext().getServiceAddress("health_service");
			String url =  urlService+"/v1/doctor/bank_info/modify";
			
			JSONObject jsonObj=new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", ((Doctor)AppContext.getAppContext().getCurrentUser()).getDoctorId());
			// The password goes into the request body only as its MD5 digest.
			JSONUtils.addJSONParam(jsonObj, "password", MD5Utils.getStringDigest(password));
			JSONUtils.addJSONParam(jsonObj, "bank_name", bank_name);
			JSONUtils.addJSONParam(jsonObj, "bank_account_number", bank_account_number);
			JSONUtils.addJSONParam(jsonObj, "name_on_card", name_on_card);
			
			HttpRequestUtil.sendRequestAsyncEncrypted(url, jsonObj, context, httpServiceHandler);
				
		}catch(Exception ex){
			// Exceptions while building the request, such as a current user that is not a Doctor,
			// are only logged, and in that case the handler is never called.
			logger.error(ex.toString(),ex);
		}
	}
	
	public void getBankInfo(final Context context,final DataHandler<JSONObject> dataHandler){
		try{
			if(!CheckNetUtil.checkNetWork(context)){
				if(dataHandler!=null)
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString( R.string.network_is_unreachable), null);
				return;
			}
			HttpServiceHandler<JSONObject> httpServiceHandler=new HttpServiceHandler<JSONObject>(dataHandler){

				@Override
				public void onResponse(int code, String reason, JSONObject msgData) {
					if(code == 1)
					{
						try{
							if (getDataHandler() != null) {
								// Null data skips updating the Doctor but is still passed on to
								// the handler.
								if(msgData!=null){
								Doctor doctor = (Doctor) AppContext.getAppContext()
										.getCurrentUser();
								doctor.setBankAccountNum(msgData
										.optString("bank_account_number"));
								doctor.setBankName(msgData.optString("bank_name"));
								doctor.setBankCardName(msgData.optString("name_on_card"));
								
								// Tip shows the bank name and the last four digits of the account
								String bankAccountNum = msgData.optString("bank_account_number");
								// For bank_name "ABC" and account "6222001234" the tip is
								// "ABC*1234". An account shorter than four characters is kept
								// whole through Math.max. A missing field becomes "" via
								// optString, giving for example "ABC*".
								String bankInfoTip =msgData.optString("bank_name")+"*"+bankAccountNum.substring(Math.max(0, bankAccountNum.length()-4), bankAccountNum.length());
								doctor.setBankInfoTip(bankInfoTip);
								}
								getDataHandler().onData(code, reason, msgData);
							}
						}catch(Exception ex){
							logger.error(ex.toString(),ex);
						}
					}
					else
						if(getDataHandler()!=null)
							getDataHandler().onData(code, reason, msgData);
				}
				
				@Override
				public void onError(int code, String reason, Throwable e) {
					super.onError(code, reason, e);
					logger.error("code="+String.valueOf(code)+",resson="+reason);
					if(getDataHandler()!=null)
						getDataHandler().onData(code, reason, null);
				}
			};
			
			String urlService = AppContext.getAppContext().getServiceAddress("health_service");
			String url =  urlService+"/v1/doctor/bank_info/get";
			
			JSONObject jsonObj=new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", ((Doctor)AppContext.getAppContext().getCurrentUser()).getDoctorId());
			
			HttpRequestUtil.sendRequestAsyncEncrypted(url, jsonObj, context, httpServiceHandler);
				
		}catch(Exception ex){
			logger.error(ex.toString(),ex);
		}
	}
	
	/**
	 * Blocks the caller until the request completes. It returns false on any exception or non-200
	 * result, and in those cases the Doctor's bound flag is left unchanged.
	 */
	public boolean isBound(final Context context){
		boolean isBound = false;
		try {
			String urlService = AppContext.getAppContext().getServiceAddress("health_service");
			String url =  urlService+"/v1/doctor/bank_info/bound";
			JSONObject jsonObj=new JSONObject();
			Doctor doctor = (Doctor)AppContext.getAppContext().getCurrentUser();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctor.getDoctorId());			
			ResultData resultData = HttpRequestUtil.sendRequestSync(url,jsonObj,context);
			// Unlike the async callbacks, which treat 1 as success, the sync result reports
			// success as 200.
			if (resultData.getCode() == 200) {
				// optString turns a JSON boolean true into "true", so both a boolean and a string
				// answer count; anything else, including a missing field, means not bound.
				Boolean isBind = resultData.getJsonObject().optString("bound").equals("true");
				doctor.setBindAccount(isBind);
				isBound = isBind;
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		return isBound;
	}
	
	/**
	 * Queries the same endpoint as isBound, but asynchronously, unencrypted and without the
	 * network pre-check that the other async methods run.
	 */
	public void checkBound(final Context context,final DataHandler<JSONObject> dataHandler){
		try{
			HttpServiceHandler<JSONObject> httpServiceHandler=new HttpServiceHandler<JSONObject>(dataHandler){

				@Override
				public void onResponse(int code, String reason, JSONObject msgData) {
					if(code == 1)
					{
						try{
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, msgData);
							}
						}catch(Exception ex){
							logger.error(ex.toString(),ex);
						}
					}
					else
						if(getDataHandler()!=null)
							getDataHandler().onData(code, reason, msgData);
				}
				
				@Override
				public void onError(int code, String reason, Throwable e) {
					super.onError(code, reason, e);
					logger.error("code="+String.valueOf(code)+",resson="+reason);
					if(getDataHandler()!=null)
						getDataHandler().onData(code, reason, null);
				}
			};
			
			String urlService = AppContext.getAppContext().getServiceAddress("health_service");
			String url =  urlService+"/v1/doctor/bank_info/bound";
			
			JSONObject jsonObj=new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", ((Doctor)AppContext.getAppContext().getCurrentUser()).getDoctorId());
			
			HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
				
		}catch(Exception ex){
			logger.error(ex.toString(),ex);
		}
	}
	
	/**
	 * The amount string is sent exactly as given, with no parsing or range check here.
	 */
	public void withdraw(final Context context,final String amount,final DataHandler<JSONObject> dataHandler){
		try{
			if(!CheckNetUtil.checkNetWork(context)){
				if(dataHandler!=null)
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString( R.string.network_is_unreachable), null);
				return;
			}			
			HttpServiceHandler<JSONObject> httpServiceHandler=new HttpServiceHandler<JSONObject>(dataHandler){

				@Override
				public void onResponse(int code, String reason, JSONObject msgData) {
					if(code == 1)
					{
						try{
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, msgData);
							}
						}catch(Exception ex){
							logger.error(ex.toString(),ex);
						}
					}
					else
						if(getDataHandler()!=null)
							getDataHandler().onData(code, reason, msgData);
				}
				
				@Override
				public void onError(int code, String reason, Throwable e) {
					super.onError(code, reason, e);
					logger.error("code="+String.valueOf(code)+",resson="+reason);
					if(getDataHandler()!=null)
						getDataHandler().onData(code, reason, null);
				}
			};
			
			String urlService = AppContext.getAppContext().getServiceAddress("health_service");
			String url =  urlService+"/v1/doctor/withdraw";
			
			JSONObject jsonObj=new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", ((Doctor)AppContext.getAppContext().getCurrentUser()).getDoctorId());
			JSONUtils.addJSONParam(jsonObj, "amount", amount);
			
			HttpRequestUtil.sendRequestAsyncEncrypted(url, jsonObj, context, httpServiceHandler);
				
		}catch(Exception ex){
			logger.error(ex.toString(),ex);
		}
	}
	
	/**
	 * Returns null rather than an empty list, both when the table has no rows and when the query
	 * or mapping throws, so callers must null-check.
	 */
	public List<VipBank> getBankListfromDB() {

		try {
			String sql = "SELECT * from VipBank  order by IndexChar";
			DbQueryRunner queryRunner = DbQueryRunner.getInstance();
			List<VipBank> vipBanks = queryRunner.query(sql,
					new DbQueryRunner.RowHandler() {

						@Override
						public Object handle(Cursor c) {
							VipBank vipBank = new VipBank();
							vipBank.setBankCode(c.getString(c.getColumnIndex("BankCode")));
							vipBank.setBankName(c.getString(c.getColumnIndex("BankName")));
							vipBank.setIconId(c.getString(c.getColumnIndex("IconId")));
							vipBank.setIndexChar(c.getString(c.getColumnIndex("IndexChar")));
							vipBank.setVersion(c.getString(c.getColumnIndex("Version")));
							vipBank.setStatus(c.getString(c.getColumnIndex("Status")));
							return vipBank;
						}
					});
			List<VipBank> hotTemp;
			if (vipBanks.size() <= 0) {
				return null;
			} else {
				// Banks indexed as "hot" go first, the rest keep their order
				hotTemp = new ArrayList<VipBank>();
				List<VipBank> temp = new ArrayList<VipBank>();
				// This is a stable partition. Rows ordered [A, H1, B, H2], where H1 and H2 carry
				// the hot marker, come out as [H1, H2, A, B], and each group keeps the IndexChar
				// order of the query. A row whose IndexChar is null throws here, so the whole
				// method returns null.
				for (int i = 0; i < vipBanks.size(); i++) {
					if (!vipBanks.get(i).getIndexChar().toString().equals("热")) {
						temp.add(vipBanks.get(i));
					} else {
						hotTemp.add(vipBanks.get(i));
					}
				}
				hotTemp.addAll(temp);
			}
			return hotTemp;

		} catch (Exception e) {
			logger.error(e.toString(), e);
			return null;
		}
	}
}
