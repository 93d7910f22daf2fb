/*
 * Groups shared operations used by both doctor and patient builds: province, hospital and
 * department lookups, adding a hospital, sending suggestions, a pre-call check, uploading a
 * profile picture, and reading the local Location table. Most network methods follow one shape. A
 * connectivity check sends NETWORK_ERROR with a literal message and null data when offline; an
 * anonymous HttpServiceHandler maps the reply to a single DataHandler.onData call; the request is
 * sent asynchronously. checkCall skips the connectivity check, syncUploadProfilePic returns its
 * result directly, and the Location readers query the database through DbQueryRunner. getCounts
 * and suggest both branch on application type, where 1 selects the doctor side.
 */
package com.brarania.common.business;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.brarania.common.AppContext;
import com.brarania.common.business.chat.MessageBuilder;
import com.brarania.common.constant.Constants;
import com.brarania.common.db.DbQueryRunner;
import com.brarania.common.model.DeviceInfo;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.HospitalAndDepartment;
import com.brarania.common.model.Location;
import com.brarania.common.model.Media;
import com.brarania.common.model.Patient;
import com.brarania.common.model.ResultData;
import com.brarania.common.util.BimpUtils;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.common.util.JSONUtils;

import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: CommonManager <br>
 * Function: 公用业务管理类（位置，医院，附件等）. <br>
 */
public class CommonManager {
	/**
	 * Every caught exception in this class, including those inside anonymous handlers, is only
	 * logged here.
	 */
	private static Logger logger = LoggerFactory.getLogger(CommonManager.class);

	private CommonManager() {

	}

	/**
	 * Holder idiom: the single instance is created on the first getInstance call, guarded by class
	 * initialization.
	 */
	static class CommonManagerHolder {
		static CommonManager commonManager = new CommonManager();
	}

	/**
	 * getInstance: 获取单例. <br>
	 * 
	 * @return
	 */
	public static CommonManager getInstance() {
		return CommonManagerHolder.commonManager;
	}

	/**
	 * getProvincesList:获取省列表. <br>
	 * 
	 * @param context
	 * @param dataHandler
	 */
	public void getProvincesList(final Context context, DataHandler<JSONObject> dataHandler) {
		try {
			// Offline callers get an immediate callback on their own thread with the English
			// literal message, not a string resource.
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null)
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, "network is unreachable", null);
			} else {
				HttpServiceHandler<JSONObject> httpServiceHandler = new HttpServiceHandler<JSONObject>(dataHandler) {
					@Override
					public void onResponse(int code, String reason, JSONObject msgData) {
						// Code 1 forwards the body unchanged; every other code sends an empty
						// reason and null data, so the server's reason is not passed on for this
						// list.
						if (code == 1) {
							try {
								if (getDataHandler() != null)
									getDataHandler().onData(code, reason, msgData);
							} catch (Exception e) {
								// Reached when the handler's own onData throws; the handler is
								// then called a second time with null data.
								if (getDataHandler() != null)
									getDataHandler().onData(code, "", null);
								logger.error(e.toString(), e);
							}
						} else {
							if (getDataHandler() != null)
								getDataHandler().onData(code, "", null);
						}
					}

					@Override
					public void onError(int code, String reason, Throwable e) {
						super.onError(code, reason, e);
						// Unlike onResponse's failure path, onError also blanks the reason before
						// calling the handler.
						logger.error(new StringBuilder().append("code=").append(code).append(",resson=").append(reason).toString());
						if (getDataHandler() != null)
							getDataHandler().onData(code, "", null);
					}
				};

				// This list uses the fixed Constants.HEALTH_SERVICE base and sends no body, while
				// add, suggest and checkCall look the address up per call.
				String url = Constants.HEALTH_SERVICE + "/v1/pub_common/provinces/list";
				HttpRequestUtil.sendRequestAsync(url, null, context, httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}
	
	
	/**
	 * getHospitalList:根据省份获取医院列表. <br>
	 * 
	 * @param context
	 * @param provinceCode
	 * @param dataHandler
	 */
	public void getHospitalList(final Context context,String provinceCode,
			DataHandler<JSONObject> dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null)
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, "network is unreachable", null);
			} else {
				HttpServiceHandler<JSONObject> httpServiceHandler = new HttpServiceHandler<JSONObject>(dataHandler) {
					@Override
					public void onResponse(int code, String reason, JSONObject msgData) {
						try {
							// Every code from onResponse is forwarded to the handler.
							if (getDataHandler() != null)
								getDataHandler().onData(code, reason, msgData);
						} catch (Exception e) {
							// A handler exception here is only logged; no second callback is made.
							logger.error(e.toString(), e);
						}
					}

					@Override
					public void onError(int code, String reason, Throwable e) {
						super.onError(code, reason, e);
						logger.error(new StringBuilder().append("code=").append(code).append(",resson=").append(reason).toString());
						if (getDataHandler() != null)
							getDataHandler().onData(code, reason, null);
					}
				};
				String url = Constants.HEALTH_SERVICE + "/v1/pub_common/hospitals/list";
				JSONObject jsonObj = new JSONObject();
				// The province code is sent as given, with no check for null or empty values.
				JSONUtils.addJSONParam(jsonObj, "province_code",provinceCode);
				HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}
	
	/**
	 * getDepartmentList:根据医院ID获取科室列表. <br>
	 * 
	 * @param context
	 * @param hospitalId
	 * @param dataHandler
	 */
	public void getDepartmentList(final Context context,int hospitalId,DataHandler<JSONObject> dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null)
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, "network is unreachable", null);
			} else {
				HttpServiceHandler<JSONObject> httpServiceHandler = new HttpServiceHandler<JSONObject>(dataHandler) {
					@Override
					public void onResponse(int code, String reason, JSONObject msgData) {
						try {
							// Same rule as the hospital list: every code is forwarded.
							if (getDataHandler() != null)
								getDataHandler().onData(code, reason, msgData);
						} catch (Exception e) {
							logger.error(e.toString(), e);
						}
					}

					@Override
					public void onError(int code, String reason, Throwable e) {
						
						super.onError(code, reason, e);
						logger.error(new StringBuilder().append("code=").append(code).append(",resson=").append(reason).toString());
						if (getDataHandler() != null)
							getDataHandler().onData(code, reason, null);
					}
				};
				String url = Constants.HEALTH_SERVICE + "/v1/pub_common/departments/list";
				JSONObject jsonObj = new JSONObject();
				// hospitalId goes into the body as a JSON number, not a string.
				JSONUtils.addJSONParam(jsonObj, "hospital_id", hospitalId);
				HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}
	
	/**
	 * syncUploadProfilePic:上传用户头像，支持患者和医生. <br>
	 * 
	 * @param filePath
	 * @param imageStyle
	 * @return
	 */
	public ResultData syncUploadProfilePic(String filePath,int imageStyle){
		// The image is built from filePath, scaled with 720-by-720 bounds, compressed to bytes,
		// and uploaded within this call. A ResultData comes back only for code 1; any other code
		// or an exception yields null.
		Media media = MessageBuilder.buildImageMedia(filePath,imageStyle, 0L);
		// The resize reads the path held by the Media object rather than filePath directly.
		final Bitmap bitmap = BimpUtils.resizeImageWithSize(media.getFullName(), 720.0F, 720.0F);
		media.setContent(BimpUtils.compressImage2Bytes(bitmap));
		try {
			ResultData resultData = MediaManager.getInstance().uploadFile(media);
			// Non-1 results fall through to the final null, so callers cannot tell a server
			// refusal from an exception.
			if(resultData.getCode()==1){
				return resultData;
			}
				
			 
			
		} catch (Exception e) {
			// String.valueOf turns a null exception message into the text "null" before logging.
			logger.error(String.valueOf(e.getMessage()));
		}
		
		return null;
	}
	
	/**
	 * 添加新的医院
	 **/
	public void AddHospital(final Context context,final String hospitalName,final String locationCode,
			final int grade, final String address, final String departmentName, DataHandler<HospitalAndDepartment> dataHandler) {
		try{
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null)
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, "network is unreachable", null);
			} else {
				HttpServiceHandler<HospitalAndDepartment> httpServiceHandler = new HttpServiceHandler<HospitalAndDepartment>(dataHandler) {
					@Override
					public void onResponse(int code, String reason, JSONObject msgData) {
						try {
							// If msgData is null, both IDs default to 0.
							if (code == 1 && getDataHandler() != null){
								JSONObject data = msgData != null ? msgData : new JSONObject();
								// Only the two IDs come from the server reply; name, grade,
								// location code, address and department name are echoed back from
								// this call's own arguments.
								HospitalAndDepartment hospitalAndDepartment = new HospitalAndDepartment();
								hospitalAndDepartment.setHospitalId(data.optInt("hospital_id"));
								hospitalAndDepartment.setDepartmentId(data.optInt("department_id"));
								hospitalAndDepartment.setHospitalName(hospitalName);
								hospitalAndDepartment.setDepartmentName(departmentName);
								hospitalAndDepartment.setGrade(grade);
								hospitalAndDepartment.setLocationCode(locationCode);
								hospitalAndDepartment.setAddress(address);
								
								getDataHandler().onData(code, reason, hospitalAndDepartment);
							} else if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, null);
							}
							
						} catch (Exception e) {
							// Exceptions while building the result are only logged, and the
							// handler is not called.
							logger.error(e.toString(), e);
						}
					}
					

					@Override
					public void onError(int code, String reason, Throwable e) {
						super.onError(code, reason, e);
						logger.error(new StringBuilder().append("code=").append(code).append(",resson=").append(reason).toString());
						if (getDataHandler() != null)
							getDataHandler().onData(code, reason, null);
					}
				};
				// The base address is looked up by key on each call.
				String urlService = AppContext.getAppContext().getServiceAddress("health_service");
				String url = urlService+"/v1/pub_common/hospitals/add";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj,"hospital_name",hospitalName);
				JSONUtils.addJSONParam(jsonObj,"location_code",locationCode);
				JSONUtils.addJSONParam(jsonObj,"grade",grade);
				JSONUtils.addJSONParam(jsonObj,"address",address);
				JSONUtils.addJSONParam(jsonObj,"department_name",departmentName);
				HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
			}
		}catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}
	/**
	 * 建议&投诉
	 **/
	public void suggest(final Context context,final long orginalId,final String content,
			final String contact, final int flag, DataHandler<JSONObject> dataHandler) {
		try{
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null)
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, "network is unreachable", null);
			} else {
				HttpServiceHandler<JSONObject> httpServiceHandler = new HttpServiceHandler<JSONObject>(dataHandler) {
					@Override
					public void onResponse(int code, String reason, JSONObject msgData) {
						try {
							// Every response code and body is forwarded unchanged.
							if (getDataHandler() != null){
								getDataHandler().onData(code, reason, msgData);
							}
							
						} catch (Exception e) {
							logger.error(e.toString(), e);
						}
					}

					@Override
					public void onError(int code, String reason, Throwable e) {
						super.onError(code, reason, e);
						logger.error(new StringBuilder().append("code=").append(code).append(",resson=").append(reason).toString());
						if (getDataHandler() != null)
							getDataHandler().onData(code, reason, null);
					}
				};
				String urlService = AppContext.getAppContext().getServiceAddress("health_service");
				String url = urlService+"/v1/suggestion/suggest";
				JSONObject jsonObj = new JSONObject();
				// orginalId is sent as a decimal string under original_id, while flag stays
				// numeric.
				JSONUtils.addJSONParam(jsonObj,"original_id",String.valueOf(orginalId));
				JSONUtils.addJSONParam(jsonObj,"content",content);
				JSONUtils.addJSONParam(jsonObj,"contact",contact);
				JSONUtils.addJSONParam(jsonObj,"flag",flag);
				//增加产品名称
				if (AppContext.getAppContext().getApplicationType() == 1) {
					
					// Application type 1 tags the suggestion "health-doctor"; any other type tags
					// it "health-patient".
					JSONUtils.addJSONParam(jsonObj, "product_name",
							"health-doctor");
				} else {
					JSONUtils.addJSONParam(jsonObj, "product_name",
							"health-patient");
				}
				
				// deviceInfo is used without a null check; if it is null, the exception is caught
				// by the outer catch, so no request is sent and no callback occurs.
				DeviceInfo deviceInfo = AppContext.getAppContext().getDeviceInfo();
				JSONUtils.addJSONParam(jsonObj, "os_version", deviceInfo.getOsVersion());
				JSONUtils.addJSONParam(jsonObj, "device_type", deviceInfo.getDeviceType());
				JSONUtils.addJSONParam(jsonObj, "client_version", deviceInfo.getClientVersion());
				HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
			}
		}catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}
	/**
	 * getCounts:获取计数（医生端获取关系变更记录，患者端获取计数). <br>
	 * 
	 * @param context
	 */
	public void getCounts(final Context context){
		// Does nothing when no user is logged in. Type 1 casts the user to Doctor and requests
		// relation-change history; any other type casts to Patient. Neither call takes a handler,
		// so the results are handled by those managers.
		if(AppContext.getAppContext().getCurrentUser() != null){
			if(AppContext.getAppContext().getApplicationType() == 1){
				DoctorManager.getInstance().getRelationChangeHistory(context, ((Doctor)AppContext.getAppContext().getCurrentUser()).getDoctorId());
			}else{
				PatientManager.getInstance().getCounts(context, ((Patient)AppContext.getAppContext().getCurrentUser()).getPatientId());
			}
		}
	}
	
	/**
	 * 媒体的获取标志（缩略图ID）
	 * **/
	public String getMediaObjectFile(final Media media,final int mediaObjectType) {
		// Returns the thumbnail image ID stored on the Media object itself, with no lookup.
		return media.getThumbnailImageId();
	}
	
	
	/**
	 * getLocations:位置的全集. <br>
	 * 
	 * @return
	 */
	public List<Location> getLocations() {
		// Returns null if the query throws; otherwise returns whatever the query produces, one
		// Location per row with three columns copied.
		List<Location> items = null;
		try {

			// The empty String array supplies no selection arguments, matching the parameterless
			// SQL.
			items = DbQueryRunner.getInstance().query("SELECT * FROM Location",
					new DbQueryRunner.RowHandler() {

						@Override
						public Object handle(Cursor c) {
							Location location = new Location();
							location.setLocationCode(c
									.getString(c.getColumnIndex("LocationCode")));
							location.setExternalCode(c
									.getString(c.getColumnIndex("ExternalCode")));
							location.setDescription(c.getString(c
									.getColumnIndex("Description")));
							return location;
						}
					}, new String[0]);

		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		return items;
	}

	/**
	 * getLocation:根据localcode获取位置. <br>
	 * 
	 * @param locationCode
	 * @return
	 */
	public String getLocation(final String locationCode) {
		// Returns the Description of the first matching row, or null when no row matches or the
		// query fails.
		String location = null;
		List<String> items = null;
		try {

			items = DbQueryRunner.getInstance().query(
					"SELECT Description FROM Location WHERE LocationCode=? ",
					new DbQueryRunner.RowHandler() {

						@Override
						public Object handle(Cursor c) {
							String name = c.getString(c
									.getColumnIndex("Description"));
							return name;
						}
					}, new String[] { locationCode });
			// 唯一的一个
			if (items.size() > 0) {
				location = items.get(0);
			}

		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		return location;
	}
	
	/**
	 * checkCall:事前的校验. <br>
	 * 
	 * @param context
	 * @param doctorId
	 * @param patientId
	 * @param direction
	 * @param dataHandler
	 */
	@SuppressWarnings("unchecked")
	public void checkCall( final Context context, String doctorId,String patientId,int direction,
			DataHandler<JSONObject> dataHandler) {
		// No connectivity check is made here; an offline device reaches the handler only through
		// onError or not at all.
		try {
			HttpServiceHandler<JSONObject> httpServiceHandler = new HttpServiceHandler<JSONObject>(dataHandler) {
				@Override
				public void onResponse(int code, String reason, JSONObject msgData) {
					// Both branches forward msgData; the only difference is that code 1 catches
					// and logs exceptions thrown by the handler.
					if (code == 1) {
						try {
							if (getDataHandler() != null)
								getDataHandler().onData(code, reason, msgData);
						} catch (Exception e) {
							logger.error(e.toString(), e);
						}
					} else {
						if (getDataHandler() != null)
							getDataHandler().onData(code, reason, msgData);
					}
				}

				@Override
				public void onError(int code, String reason, Throwable t) {
					super.onError(code, reason, t);
					logger.error("code=" + code + ",resson=" + reason);

					if (getDataHandler() != null)
						getDataHandler().onData(code, reason, null);
				}
			};
			String urlService = AppContext.getAppContext().getServiceAddress("health_service");
			String url =urlService+"/v1/call/prepare";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
			JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
			// The direction argument is sent as call_type without translation.
			JSONUtils.addJSONParam(jsonObj, "call_type", direction);
			HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}
}
