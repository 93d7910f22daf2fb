/*
 * Handles notice traffic between this app and the health service. Doctors can list, send and add
 * notices and look up who received one. Patients fetch notice pages in a background task and mark
 * them read. The asynchronous doctor calls wrap a DataHandler in an HttpServiceHandler and report
 * through onData(code, reason, data), where code 1 means success; with no network they report
 * NETWORK_ERROR at once. List replies are cached raw under a per-user key, so the
 * getNoticeListFromCache methods can re-parse them later with the same parser as a live fetch.
 */
package com.brarania.common.business;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Notice;
import com.brarania.common.model.NoticeReceiver;
import com.brarania.common.model.Patient;
import com.brarania.common.model.ResultData;
import com.brarania.common.model.UserInfo;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.common.util.JSONUtils;
import com.brarania.common.util.TimeUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoticeManager {

	private static Logger logger = LoggerFactory.getLogger(NoticeManager.class);

	/**
	 * Holds the newest notice from the last first-page patient fetch (cursor 0). It is written
	 * from the AsyncTask's background thread and stays null until such a fetch returns notices.
	 */
	private Notice firstNotice;

	public void setFirstNotice(Notice firstNotice) {
		this.firstNotice = firstNotice;
	}

	public Notice getFirstNotice() {
		return firstNotice;
	}

	/**
	 * Static, so it holds one value for the whole process; it is reset to an empty string each
	 * time a doctor notice list is fetched successfully.
	 */
	private static String lastContent = "";

	public String getLastContent() {
		return lastContent;
	}

	public void setLastContent(String content) {
		NoticeManager.lastContent = content;
	}

	/**
	 * The holder class is only loaded, and the instance built, on the first call; JVM class
	 * initialisation makes that creation happen once, even across threads.
	 */
	public static NoticeManager getInstance() {
		return NoticeManagerHolder.manager;
	}

	static class NoticeManagerHolder {
		static NoticeManager manager = new NoticeManager();
	}

	/**
	 * Private, so callers can only reach the instance through getInstance.
	 */
	private NoticeManager() {

	}

	/**
	 * Fetches the doctor's notices asynchronously; the handler gets the parsed list on code 1, or
	 * null data with the server's code and reason otherwise.
	 */
	public void getNoticesDoctor(final Context context, String doctorId,
			DataHandler<List<Notice>> dataHandler) {
		try {
			// With no network nothing is sent, and the handler gets NETWORK_ERROR with the
			// localized message straight away on the calling thread.
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR,
							context.getString(R.string.network_is_unreachable),
							null);
				}
			} else {
				HttpServiceHandler<List<Notice>> httpServiceHandler = new HttpServiceHandler<List<Notice>>(
						dataHandler) {
					@Override
					public void onResponse(int code, String reason,
							JSONObject msgData) {
						if (code == 1) {
							try {
								// The parser returns null for a missing or empty notes array, so a
								// success can deliver null, and the raw reply is cached even then.
								// The cache write casts the current user to Doctor and runs
								// Long.valueOf on its id; if either throws, the catch below only
								// logs and the handler is not called.
								List<Notice> notices = parseJsonNoticesDoctor(msgData);
								saveNotices2CacheDoctor(context, msgData);
								lastContent = "";
								this.dataHandler.onData(code, reason, notices);
							} catch (Exception e) {
								logger.error(e.toString()
										+ " parse notice json failed");
							}
						} else {
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, null);
							}
						}
					}

					@Override
					public void onError(int code, String reason, Throwable e) {
						super.onError(code, reason, e);
						logger.error("code=" + code + ",resson=" + reason);
						if (getDataHandler() != null) {
							getDataHandler().onData(code, reason, null);
						}
					}
				};
				// This call takes its base address from Constants rather than from AppContext, and
				// sends applicationID as the fixed string "4".
				String url = Constants.HEALTH_SERVICE + "/v1/doctor/notices/list";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
				JSONUtils.addJSONParam(jsonObj, "applicationID", "4");
				HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
						httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Sends an announcement using DoctorManager's common request fields and its send method, with
	 * no network check here; the JSON travels as a form body field named ht.
	 */
	public void sendAnnouncement(Context context,String content,Boolean isAll,List<String> ids,DataHandler dh)
	{
		String url = Constants.ServiceDev + "doctor/sendAnnouncement";
		JSONObject commonJson = DoctorManager.getInstance().handleCommonJson();
		JSONUtils.addJSONParam(commonJson, "Content", content);
		// isAll must be non-null, because the ternary unboxes it; the value is sent as the string
		// true or false.
		JSONUtils.addJSONParam(commonJson, "IsAll", isAll ? "true" : "false");
		// A null ids leaves out Receivers entirely, while an empty list sends an empty array; each
		// id becomes an entry with Type "1".
		if(ids != null)
		{
			JSONArray array = new JSONArray();
			for(String id : ids)
			{
				JSONObject json = new JSONObject();
				JSONUtils.addJSONParam(json, "Type", "1");
				JSONUtils.addJSONParam(json, "ReceiverValue", id);
				array.put(json);
			}
			JSONUtils.addJSONParam(commonJson, "Receivers", array);
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("ht", commonJson.toString());
		new HttpUtils();
		DoctorManager.getInstance().send(url, params, dh);
	}
	
	/**
	 * Looks up the display names of the receivers of one sent notice. On code 1 the handler always
	 * gets a list, which is empty when receiver_names is absent or empty.
	 */
	public void getNoticesReceivers(final Context context, String doctorId,
			long receiveId, DataHandler<List<String>> dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR,
							context.getString(R.string.network_is_unreachable),
							null);
				}
			} else {
				HttpServiceHandler<List<String>> httpServiceHandler = new HttpServiceHandler<List<String>>(
						dataHandler) {
					@Override
					public void onResponse(int code, String reason,
							JSONObject msgData) {
						if (code == 1) {
							try {
								ArrayList<String> receiveNames = new ArrayList<>();
								JSONArray receiveNamesJson = msgData
										.optJSONArray("receiver_names");
								if (receiveNamesJson != null
										&& receiveNamesJson.length() > 0) {
									for (int i = 0; i < receiveNamesJson.length(); i++) {
										// toString turns non-string entries, such as numbers, into
										// their text form.
										String receiveName = receiveNamesJson
												.get(i).toString();
										receiveNames.add(receiveName);
									}
								}
								this.dataHandler.onData(code, reason,
										receiveNames);
							} catch (Exception e) {
								logger.error(e.toString()
										+ " parse notice json failed");
							}
						} else {
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, null);
							}
						}
					}

					@Override
					public void onError(int code, String reason, Throwable e) {
						super.onError(code, reason, e);
						logger.error("code=" + code + ",resson=" + reason);
						if (getDataHandler() != null) {
							getDataHandler().onData(code, reason, null);
						}
					}
				};
				String urlService = AppContext.getAppContext()
						.getServiceAddress("health_service");
				String url = urlService + "/v1/doctor/notices/receivers/list";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
				// The receiver id is sent as a decimal string, e.g. 42 becomes "42".
				JSONUtils.addJSONParam(jsonObj, "notice_receiver_id",
						String.valueOf(receiveId));
				HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
						httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Sends a notice to all patients or to the given receivers. On code 1 the handler gets the
	 * patients the notice could not reach, or null when none failed.
	 */
	public void addNoticeDoctor(final Context context, String doctorId,
			 String content, boolean isAll,  List<NoticeReceiver> receivers,DataHandler<List<Patient>> dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR,
							context.getString(R.string.network_is_unreachable),
							null);
				}
			} else {
				HttpServiceHandler<List<Patient>> httpServiceHandler = new HttpServiceHandler<List<Patient>>(
						dataHandler) {
					@Override
					public void onResponse(int code, String reason,
							JSONObject msgData) {
						if (code == 1) {

							if (getDataHandler() != null) {
								try {

									// 获取失败患者 
									JSONArray failPatientsJson = msgData.getJSONArray("sent_fail_patients");
									if (failPatientsJson == null || failPatientsJson.length() == 0) {
										getDataHandler().onData(code,reason, null);
										return;
									}
									ArrayList<Patient> patients = new ArrayList<>();
									for (int i = 0; i < failPatientsJson.length(); i++) {
										Patient patient = new Patient();
										JSONObject failPatient = (JSONObject) failPatientsJson.get(i);
										patient.setPatientId(failPatient.optString("patient_id"));
										// original_id becomes the patient's user id and nick_name
										// the display name, while patient_id is kept as a string.
										patient.getUserInfo().setUserId(failPatient.optLong("original_id"));
										patient.getUserInfo().setNickName(failPatient.optString("nick_name"));
										patients.add(patient);
									}
									getDataHandler().onData(code, reason,patients);

								} catch (Exception e) {
									logger.error(e.getMessage(), e);
									getDataHandler().onData(code, reason,null);
								}
							}
							
						} else {
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, null);
							}
						}
					}

					@Override
					public void onError(int code, String reason, Throwable e) {
						super.onError(code, reason, e);
						logger.error("code=" + code + ",resson=" + reason);
						if (getDataHandler() != null) {
							getDataHandler().onData(code, reason, null);
						}
					}
				};
				String urlService = AppContext.getAppContext()
						.getServiceAddress("health_service");
				String url = urlService + "/v1/doctor/notices/send";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
				JSONUtils.addJSONParam(jsonObj, "content", content);
				// is_all is sent as a string, not as a JSON boolean.
				if (isAll) {
					JSONUtils.addJSONParam(jsonObj, "is_all", "true");
				} else {
					JSONUtils.addJSONParam(jsonObj, "is_all", "false");
				}
				// Receivers are added only when there is at least one; each keeps its type, id and
				// name under the server's field names.
				if (receivers != null && receivers.size() > 0) {
					JSONArray jsonArray = new JSONArray();
					JSONUtils.addJSONParam(jsonObj, "receivers", jsonArray);

					for (int i = 0; i < receivers.size(); i++) {
						JSONObject jsonReceive = new JSONObject();
						jsonReceive.put("type", receivers.get(i).getType());
						jsonReceive.put("receiver_id",
								receivers.get(i).getReceiveId());
						jsonReceive.put("receiver_name",
								receivers.get(i).getReceiveName());
						jsonArray.put(jsonReceive);
					}
				}
				HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
						httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Posts a notice with only the doctor id and content to the add endpoint. The handler gets the
	 * raw reply JSON for any code, and null only when the request itself errors.
	 */
	public void addNoticeDoctor(final Context context, String doctorId,
			String content, DataHandler<JSONObject> dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR,
							context.getString(R.string.network_is_unreachable),
							null);
				}
			} else {
				HttpServiceHandler<JSONObject> httpServiceHandler = new HttpServiceHandler<JSONObject>(
						dataHandler) {
					@Override
					public void onResponse(int code, String reason,
							JSONObject msgData) {
						if (code == 1) {
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, msgData);
							}
						} else {
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, msgData);
							}
						}
					}

					@Override
					public void onError(int code, String reason, Throwable e) {
						super.onError(code, reason, e);
						logger.error("code=" + code + ",resson=" + reason);
						if (getDataHandler() != null) {
							getDataHandler().onData(code, reason, null);
						}
					}
				};
				String urlService = AppContext.getAppContext()
						.getServiceAddress("health_service");
				String url = urlService + "/v1/doctor/notices/add";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
				JSONUtils.addJSONParam(jsonObj, "content", content);
				HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
						httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Turns a doctor-side reply's notes array into Notice objects. It returns null when the array
	 * is missing or empty or when any step throws, so callers cannot tell these cases apart.
	 */
	private List<Notice> parseJsonNoticesDoctor(JSONObject msgData) {
		try {
			JSONArray noticesJson = msgData.optJSONArray("notes");
			if (noticesJson == null || noticesJson.length() == 0) {
				return null;
			}

			List<Notice> list = new ArrayList<>();
			for (int i = 0; i < noticesJson.length(); i++) {
				JSONObject jsonNotice = noticesJson.optJSONObject(i);

				Notice notice = new Notice();
				notice.setNoticeId(jsonNotice.optInt("note_id"));
				notice.setContent(jsonNotice.optString("content"));
				String createTime = jsonNotice.optString("note_time");
				// optString gives an empty string for a missing note_time, so the created time is
				// left unset instead of parsing an empty value.
				if (!createTime.equals("")) {
					notice.setCreatedTime(TimeUtil.getUtcDateTime(createTime));
				}
				JSONArray receivesJson = jsonNotice.optJSONArray("receivers");
				// A missing or empty receivers array marks the notice for all patients. Only a
				// non-empty array gives a targeted notice: for example, two entries give isAll
				// false and a list of two receivers.
				if (receivesJson != null) {
					if (receivesJson.length() == 0) {
						notice.setAll(true);
					} else {
						notice.setAll(false);
						List<NoticeReceiver> receivers = new ArrayList<>();
						for (int j = 0; j < receivesJson.length(); j++) {
							JSONObject jsonreceive = receivesJson
									.optJSONObject(j);
							NoticeReceiver receiver = new NoticeReceiver();
							receiver.setType(jsonreceive.optInt("type"));
							receiver.setReceiveId(jsonreceive
									.optLong("receiver_id"));
							receiver.setReceiveName(jsonreceive
									.optString("receiver_name"));
							receivers.add(receiver);
						}
						notice.setReceivers(receivers);
					}
				} else {
					notice.setAll(true);
				}
				list.add(notice);
			}
			return list;
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		return null;
	}

	/**
	 * The key is the doctor id wrapped by getKey plus _notice, e.g. id 42 gives
	 * {"user_id":"42"}_notice. The current user must be a Doctor with a numeric id, or the cast or
	 * Long.valueOf throws.
	 */
	private void saveNotices2CacheDoctor(Context context, JSONObject msgData) {
		Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
		String key = getKey(Long.valueOf(doctor.getDoctorId()));
		key += "_notice";
		CacheManager.getInstance().saveData(key, msgData);
	}

	/**
	 * Re-parses the cached raw reply, so it returns the same shapes as a live fetch, and null when
	 * nothing is cached.
	 */
	public List<Notice> getNoticeListFromCacheDoctor(Context context) {
		JSONObject msgData = getNoticesJsonFromCacheDoctor(context);
		if (msgData != null) {
			return parseJsonNoticesDoctor(msgData);
		} else {
			return null;
		}
	}

	/**
	 * Must build the key exactly as saveNotices2CacheDoctor does, or the cached data is never
	 * found.
	 */
	private JSONObject getNoticesJsonFromCacheDoctor(Context context) {
		Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
		String key = getKey(Long.valueOf(doctor.getDoctorId()));
		key += "_notice";
		JSONObject msgData = CacheManager.getInstance().getData(key);
		return msgData;
	}

	/**
	 * Only cursor and the notice-list handler registered now are captured; the other arguments
	 * reach the task through execute(), so their order there must match the casts below.
	 */
	public void getNewNoticePatient(final Context context, String patientId,
			Integer noticeNum,final int cursor) {
		// Read once here on the calling thread, so results go to whichever screen had registered
		// at call time.
		final Handler listHandler = AppContext.getAppContext().getNewNoticeListHandler();
		new AsyncTask<Object, Void, Void>() {
			@Override
			protected Void doInBackground(Object... params) {
				Context context = (Context) params[0];
				String patientId = (String) params[1];
				Integer noticeNum = (Integer) params[2];

				// Missing arguments still post a failure message, so the waiting screen always
				// gets a reply.
				if (context == null || patientId == null || noticeNum == null) {
					SendNewNoticesMessage(false, null);
					return null;
				}

				// This is a blocking request, and it runs here on the background thread.
				List<Notice> notices = getNoticesPatientSync(context, patientId,
						noticeNum,cursor);
				if(notices != null && notices.size() > 0){
					// Only the first page (cursor 0) marks notices as read up to the newest
					// notice's time and records that notice as firstNotice; later pages leave both
					// alone.
					if(cursor == 0){
						getInstance().updateReadNoticeTime(context, patientId,
								notices.get(0).getCreatedTime()); // 更新已读的通知时间
					}
					if(cursor == 0){
						NoticeManager.this.setFirstNotice(notices.get(0));
					}
					// Every notice from one reply carries the same top-level cursor, so the first
					// notice's cursor serves for the next page request.
					SendNewNoticesMessage(true,notices.get(0).getCursor());
				}else{
					SendNewNoticesMessage(false,null);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void object) {
				super.onPostExecute(object);
			}

			// Posts what=650 to the handler of the screen that asked, even when another screen has
			// registered since; a failure message carries no bundle, so receivers must treat
			// missing data as failure.
			private void SendNewNoticesMessage(boolean success,String cursorStr) {
				if (listHandler != null) {
					Message msg = new Message();
					msg.what = 650;
					if (success) {
						// 消息体
						Bundle bundle = new Bundle();
						bundle.putBoolean(Constants.Notice.GET_NEW_NOTICES_LIST_SUCCESS,
								success);
						bundle.putString(Constants.Notice.NEW_NOTICES_CURSOR,
								cursorStr);
						msg.setData(bundle);
					}
					listHandler.sendMessage(msg);
				}
			}

		}.execute(context, patientId, noticeNum);
	}

	/**
	 * Returns the parsed page, or null when there is no network, no result, an empty page or any
	 * exception.
	 */
	private List<Notice> getNoticesPatientSync(Context context,
			String patientId, int noticeNum,int cursor) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				return null;
			}

			String urlService = AppContext.getAppContext().getServiceAddress(
					"health_service");
			String url = urlService + "/v1/patient/notices/list";
			JSONObject jsonObj = new JSONObject();
			// cursor is sent as a number, while request_number is sent as a decimal string.
			JSONUtils.addJSONParam(jsonObj, "cursor",cursor);
			JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
			JSONUtils.addJSONParam(jsonObj, "request_number",
					String.valueOf(noticeNum));
			ResultData resultData = HttpRequestUtil.sendRequestSync(url,
					jsonObj, context);
			if (resultData != null) {
				JSONObject msgData = resultData.getJsonObject();

				List<Notice> list = parseJsonNoticesPatient(msgData);
				// The raw reply is cached before the empty check, so even an empty page replaces
				// the cached patient notices.
				this.saveNotices2CachePatient(context, msgData);
				if (list == null || list.size() == 0) {
					return null;
				}

				return list;
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		return null;
	}

	/**
	 * Blocking call, made from the background task above, that sends readNoticeTime to the server
	 * formatted as UTC. It returns true only when the reply's code is 1, and false when there is
	 * no network, no reply or any exception.
	 */
	public boolean updateReadNoticeTime(Context context, String patientId,
			Date readNoticeTime) {
		boolean isSuccess = false;
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				return isSuccess;
			}
			String urlService = AppContext.getAppContext().getServiceAddress("health_service");
			String url = urlService + "/v1/patient/notices/update_read_time";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
			JSONUtils.addJSONParam(jsonObj, "read_notice_time",
					TimeUtil.formatToUtcDateTime(readNoticeTime));
			ResultData resultData = HttpRequestUtil.sendRequestSync(url,
					jsonObj, context);
			if(resultData != null && resultData.getCode() == 1) {
				isSuccess = true;
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		return isSuccess;
	}

	/**
	 * Parses the patient-side reply, which uses notices, notice_id and created_time instead of the
	 * doctor-side names, and copies the reply's top-level cursor into every notice.
	 */
	private List<Notice> parseJsonNoticesPatient(JSONObject msgData) {
		try {
			JSONArray noticesJson = msgData.optJSONArray("notices");
			if (noticesJson == null || noticesJson.length() == 0) {
				return null;
			}

			List<Notice> list = new ArrayList<>();
			
			String cursorValue = msgData.optString("cursor");
			
			for (int i = 0; i < noticesJson.length(); i++) {
				JSONObject jsonNotice = noticesJson.optJSONObject(i);

				Notice notice = new Notice();
				notice.setCursor(cursorValue);
				notice.setNoticeId(jsonNotice.optInt("notice_id"));
				notice.setContent(jsonNotice.optString("content"));
				String createTime = jsonNotice.optString("created_time");
				if (!createTime.equals("")) {
					notice.setCreatedTime(TimeUtil.getUtcDateTime(createTime));
				}
				// The doctor object is optional; without it the notice has no doctor. Missing
				// numeric fields become 0 and missing strings become empty.
				JSONObject jsonDoctor = jsonNotice.optJSONObject("doctor");
				if (jsonDoctor != null) {
					Doctor doctor = new Doctor();
					UserInfo userInfo = doctor.getUserInfo();

					doctor.setDoctorId(jsonDoctor.optString("doctor_id"));
					doctor.setProfilePicOriginalId(jsonDoctor.optString("profile_picture_original_id"));
					doctor.setJobTitle(jsonDoctor.optString("job_title"));
					doctor.setTeachingTitle(jsonDoctor.optString("teaching_title"));
					doctor.setHospitalName(jsonDoctor.optString("hospital_name"));
					doctor.setDepartmentName(jsonDoctor.optString("department_name"));

					userInfo.setUserId(jsonDoctor.optLong("original_id"));
					userInfo.setNickName(jsonDoctor.optString("nick_name"));
					userInfo.setProfilePictureThumbnailId(jsonDoctor.optString("profile_picture_thumbnail_id"));
					userInfo.setGender(jsonDoctor.optInt("gender"));
					userInfo.setAge(jsonDoctor.optInt("age"));
					userInfo.setLocationCode(jsonDoctor.optString("location_code"));
					userInfo.setAlpha(jsonDoctor.optString("alpha"));

					notice.setDoctor(doctor);
				}
				list.add(notice);
			}
			return list;
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		return null;
	}

	/**
	 * Uses the same key format as the doctor cache, but built from the current user's numeric user
	 * id, with no cast to a user type.
	 */
	private void saveNotices2CachePatient(Context context, JSONObject msgData) {
		String key = getKey(AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId());
		key += "_notice";
		CacheManager.getInstance().saveData(key, msgData);
	}

	/**
	 * Same as getNoticeListFromCacheDoctor, but parses with the patient-side field names.
	 */
	public List<Notice> getNoticeListFromCachePatient(Context context) {
		JSONObject msgData = getNoticesJsonFromCachePatient(context);
		if (msgData != null) {
			return parseJsonNoticesPatient(msgData);
		} else {
			return null;
		}
	}

	private JSONObject getNoticesJsonFromCachePatient(Context context) {
		String key = getKey(AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId());
		key += "_notice";
		JSONObject msgData = CacheManager.getInstance().getData(key);
		return msgData;
	}

	/**
	 * Builds the cache key prefix as a one-field JSON string with the id as a string value, e.g.
	 * 42 gives {"user_id":"42"}.
	 */
	private String getKey(long userId) {
		JSONObject jsonObj = new JSONObject();
		JSONUtils.addJSONParam(jsonObj, "user_id", String.valueOf(userId));
		return jsonObj.toString();
	}
}
