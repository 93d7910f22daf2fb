/*
 * A singleton client for the health service's patient-invite endpoints, built on the app's
 * HttpRequestUtil and JSON helpers. Asynchronous calls (invite, getInvitePhones) check the network
 * first and report through a DataHandler whose callbacks run inside an HttpServiceHandler
 * subclass. getNewInvitesAndRecommendation runs a blocking chain on an AsyncTask: it fetches the
 * invites and recommendations, which also caches the raw response, picks an invited time, posts it
 * back as the read time, and then sends a Message to the handler that AppContext holds. Cache
 * entries are keyed by the current doctor's id plus a suffix, and the cache readers parse that
 * stored JSON again on each read.
 */
package com.brarania.common.business;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Invite;
import com.brarania.common.model.InviteAndRecommendation;
import com.brarania.common.model.Patient;
import com.brarania.common.model.Recommendation;
import com.brarania.common.model.ResultData;
import com.brarania.common.model.UserInfo;
import com.brarania.common.ui.common.Contacts;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.common.util.JSONUtils;
import com.brarania.common.util.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InvitePatient
 *
 */
public class InviteManager {

	/**
	 * One logger, shared by the singleton and by every anonymous handler and task it creates.
	 */
	private static Logger logger = LoggerFactory.getLogger(InviteManager.class);

	/**
	 * The constructor is private, so the holder below creates the only instance.
	 */
	private InviteManager() {
	}

	/**
	 * Holder idiom: the JVM initializes this nested class, and so creates the manager, lazily on
	 * the first getInstance call, and class initialization is thread-safe.
	 */
	static class InviteManagerHolder{
		static InviteManager manager = new InviteManager();
	}

	public static InviteManager getInstance() {
		return InviteManagerHolder.manager;
	}

	/**
	 * Sends an invite to a phone number and hands the parsed patient to dataHandler. When the
	 * device is offline, the handler gets NETWORK_ERROR with the localized message and null data,
	 * and no request is sent. An exception while the request is being built or sent is only
	 * logged, so in that case the handler is not called.
	 */
	public void invite(Context context, String doctorId, String phone,
			final DataHandler<Patient> dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null)
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR,
							context.getString(R.string.network_is_unreachable),
							null);
				return;
			}
			HttpServiceHandler<Patient> httpServiceHandler = new HttpServiceHandler<Patient>(
					dataHandler) {

				@Override
				public void onResponse(int code, String ressult,
						JSONObject msgData) {
					// A code of 1 is the only case treated as success. Any other code is forwarded
					// with null data.
					if(code == 1) {
						if (getDataHandler() != null)
							try {
								JSONObject jsonPatient = msgData.optJSONObject("patient");
								// If a success response has no "patient" object, neither branch
								// calls the handler, so the caller gets no callback at all.
								if(jsonPatient != null) {
									Patient patient = new Patient();
									// optLong yields 0 when "mobile" is missing or not numeric.
									patient.getUserInfo().setMobile(jsonPatient.optLong("mobile"));

									patient.setPatientId(jsonPatient.optString("patient_id"));
									patient.getUserInfo().setNickName(jsonPatient.optString("true_name"));
									patient.getUserInfo().setGender(jsonPatient.optInt("gender"));
									patient.getUserInfo().setLocationCode(jsonPatient.optString("location_code"));
									// getJSONArray, unlike the opt calls around it, throws when
									// "tags" is absent, so such a patient is not saved and the
									// handler gets null.
									patient.setJsonTags(jsonPatient.getJSONArray("tags").toString());
									// The status is set to 2 and the patient is saved through
									// DoctorManager before the handler sees it.
									patient.setStatus(2);
									DoctorManager.getInstance().savePatient2DB(patient);
									getDataHandler().onData(code, ressult, patient);
								}
							} catch (Exception e) {
								// A parse or save failure still passes the original success code,
								// but with null data, so callers must null-check the patient even
								// when the code is 1.
								logger.error(e.toString(), e);
								getDataHandler().onData(code, ressult, null);

							}
					} else {
						if (getDataHandler() != null)
							getDataHandler().onData(code, ressult, null);
					}
				}

				@Override
				public void onError(int code, String ressult, Throwable ex) {
					// The base class handles the error first. Then the code and reason are logged
					// and passed on with null data.
					super.onError(code, ressult, ex);
					logger.error("code=" + String.valueOf(code) + ",resson="
							+ ressult);
					if (getDataHandler() != null)
						getDataHandler().onData(code, ressult, null);
				}
			};

			// Unlike the other requests, this base address comes from a constant rather than from
			// getServiceAddress.
			String url = Constants.HEALTH_SERVICE
					+ "/v1/doctor/patients/invites/invite";

			JSONObject jsonObj = new JSONObject();

			// The doctor id sent is read from AppContext's current user, which must be a Doctor or
			// the cast throws and the call is only logged.
			JSONUtils.addJSONParam(jsonObj, "doctor_id", ((Doctor)AppContext.getAppContext().getCurrentUser()).getDoctorId());

			JSONUtils.addJSONParam(jsonObj, "patient_phone", phone);
			JSONUtils.addJSONParam(jsonObj, "applicationID", "4");

			// Returns at once. The result arrives later through the onResponse or onError
			// overrides above.
			HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
					httpServiceHandler);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
	}

	/**
	 * Fetches the phone records this doctor has invited, using the same offline guard and callback
	 * pattern as invite.
	 */
	public void getInvitePhones(Context context, String doctorId,
											  final DataHandler<List<Contacts>> dataHandler){
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null)
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR,
							context.getString(R.string.network_is_unreachable),
							null);
				return;
			}
			HttpServiceHandler<List<Contacts>> httpServiceHandler = new HttpServiceHandler<List<Contacts>>(
					dataHandler) {

				@Override
				public void onResponse(int code, String ressult,
									   JSONObject msgData) {
					if (code == 1) {
						try {
							if (getDataHandler() != null) {
								// The result may be null with code 1 when "invite_records" is
								// missing or empty.
								List<Contacts> phones = parseJsonInvitePhones(msgData);
								this.dataHandler.onData(code, ressult, phones);
							}
						} catch (Exception e) {
							// Only the exception text is logged here, without the stack trace.
							logger.error(e.toString());
							getDataHandler().onData(code, ressult, null);
						}
					}else{
						if (getDataHandler() != null)
							getDataHandler().onData(code, ressult, null);
					}
				}

				@Override
				public void onError(int code, String ressult, Throwable ex) {
					super.onError(code, ressult, ex);
					logger.error("code=" + String.valueOf(code) + ",resson="
							+ ressult);
					if (getDataHandler() != null)
						getDataHandler().onData(code, ressult, null);
				}
			};

			// The service address is looked up each time the method is called.
			String urlService = AppContext.getAppContext().getServiceAddress("health_service");
			String url = urlService
					+ "/v1/doctor/patients/invites/list_phone";

			JSONObject jsonObj = new JSONObject();

			JSONUtils.addJSONParam(jsonObj, "doctor_id", ((Doctor) AppContext.getAppContext().getCurrentUser()).getDoctorId());

			HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
					httpServiceHandler);

		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
	}

	public void getInvitesAndRecommendations(Context context, String doctorId,
			final DataHandler<InviteAndRecommendation> dataHandler) {
	}

	/**
	 * Posts the given time to the server as the doctor's read time and returns true only when the
	 * server answers with code 1. It blocks on sendRequestSync and is called from the AsyncTask's
	 * background thread below. It returns false when offline or when anything throws.
	 */
	public boolean updateTimeReadedNewInvite(Context context, String doctorId, Date lastInvitedTime){
		boolean success = false;
		try{
			if(!CheckNetUtil.checkNetWork(context))
				return success;

			String urlService = AppContext.getAppContext().getServiceAddress("health_service");
			String url = urlService
					+ "/v1/doctor/patients/invites/update_read_time";

			JSONObject jsonObj = new JSONObject();

			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);

			// The date is sent as a UTC string from TimeUtil.
			JSONUtils.addJSONParam(jsonObj, "read_time", TimeUtil.formatToUtcDateTime(lastInvitedTime));

			ResultData resultData = HttpRequestUtil.sendRequestSync(url, jsonObj, context);
			// A null result throws here and the catch below turns it into false.
			if(resultData.getCode() == 1){
				success = true;
			}

		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
		return success;
	}

	/**
	 * Starts a background task that refreshes the invite list, marks it read on the server and
	 * notifies the UI handler. The arguments travel as execute() params rather than captured
	 * fields.
	 */
	public void getNewInvitesAndRecommendation(final Context context, final String doctorId){
		new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                boolean success = false;
                // The casts depend on the execute(context, doctorId) order at the end of this
                // block.
                Context context = (Context)params[0];
                String doctorId = (String)params[1];
                if(context != null && doctorId != null){
                    // The fetch uses the current user's doctor id, while the read-time update
                    // below uses the doctorId parameter.
                    InviteAndRecommendation inviteAndRecommendation = InviteManager.getInstance().getInvitesAndRecommendationSync(context,
                            ((Doctor)AppContext.getAppContext().getCurrentUser()).getDoctorId());
                    // The parser stores an empty invite list as null, so this null test alone
                    // covers an empty response. The size check adds a second guard.
                    if(inviteAndRecommendation != null && inviteAndRecommendation.getInviteList() != null
                            && inviteAndRecommendation.getInviteList().size() > 0){
                        // The parser puts invites taken from accepted recommendations ahead of
                        // entries from "invites", so those are checked first.
                        Date lastInvitedTime = getInvitedTime(inviteAndRecommendation.getInviteList());
                        if(lastInvitedTime != null){
                            success = InviteManager.getInstance().updateTimeReadedNewInvite(context, doctorId, lastInvitedTime);
                            if(success){
                                // Returning here keeps the failure message below from also being
                                // sent.
                                SendNewInvitesMessage(true);
                                return null;
                            }
                        }
                    }
                    // Every other path sends the message with no bundle, so each run sends exactly
                    // one message.
                    SendNewInvitesMessage(false);
                }
                else{
                    SendNewInvitesMessage(false);
                }
                return null;
            }

			@Override
			protected void onPostExecute(Void object) {
				super.onPostExecute(object);
			}

            // Sends one message with what set to 603, but only if a handler is registered in
            // AppContext. On failure no data is attached, so a receiver reading the flag from
            // getData() gets false.
            void SendNewInvitesMessage(boolean success) {
                if(AppContext.getInstance().getNewInviteListHandle() != null){
                    Message msg = new Message();
                    msg.what = 603;
                    if(success){
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(Constants.Invite.GET_NEW_INVITE_LIST_SUCCESS, success);
                        msg.setData(bundle);
                    }
                    // The message is posted from the worker thread and handled on the Looper
                    // thread of the receiving Handler.
                    AppContext.getInstance().getNewInviteListHandle().sendMessage(msg);
                }
            }

		}.execute(context, doctorId);
	}
	/**
	 * Blocking fetch of the invite list. It returns null when offline, on a non-1 code, on a null
	 * result, or on any exception. On success it also stores the raw response under the current
	 * doctor's "_Invite" key.
	 */
	private InviteAndRecommendation getInvitesAndRecommendationSync(Context context, String doctorId){
		try{
			if(!CheckNetUtil.checkNetWork(context))
				return null;

			String urlService = AppContext.getAppContext().getServiceAddress("health_service");
			String url = urlService
					+ "/v1/doctor/patients/invites/list";

			JSONObject jsonObj = new JSONObject();

			Doctor doctor = (Doctor)AppContext.getAppContext().getCurrentUser();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctor.getDoctorId());

			ResultData resultData = HttpRequestUtil.sendRequestSync(url, jsonObj, context);
			if(resultData != null && resultData.getCode() == 1){
				JSONObject msgData = resultData.getJsonObject();
				// The doctor id must parse as a long. If it does not, NumberFormatException lands
				// in the catch and the method returns null.
				InviteAndRecommendation inviteAndRecommendation = parseJsonInvitesAndRecommendations(Long.valueOf(doctor.getDoctorId()), msgData);
				// The raw JSON is cached instead of the parsed object, and getInvitesFromCache
				// parses it again.
				saveInvites2Cache(msgData);
				return inviteAndRecommendation;
			}

		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
		return null;
	}
	/**
	 * Builds an InviteAndRecommendation from the "recommendations" array first and the "invites"
	 * array second. The userId is stamped only on invites from the second array.
	 */
	private InviteAndRecommendation parseJsonInvitesAndRecommendations(
			long userId, JSONObject msgData) {
		InviteAndRecommendation inviteAndRecommendations = null;
		try {
			inviteAndRecommendations = new InviteAndRecommendation();
			List<Invite> invites = new ArrayList<Invite>();
			List<Recommendation> recommendationsList = new ArrayList<Recommendation>();

			JSONArray jsonRecommendations = msgData
					.optJSONArray("recommendations");
			//先处理recommendations里内容，有可能被还回，里面还包含有添加失败的invite
			if (jsonRecommendations != null
					&& jsonRecommendations.length() != 0) {
				for (int i = 0; i < jsonRecommendations.length(); i++) {
					JSONObject jsonRecommendation = jsonRecommendations
							.optJSONObject(i);
					// optString gives "" when "accept" is absent. Only the literal "false" makes a
					// recommendation, and any other value, including a missing one, makes an
					// invite.
					String accept = jsonRecommendation.optString("accept");
					Recommendation recommendation = new Recommendation();

					//名片内容
					Patient patient = null;
					JSONObject jsonPatient = jsonRecommendation.optJSONObject("patient");
					if (jsonPatient != null) {
						patient = new Patient();
						UserInfo userInfo = patient.getUserInfo();
						// The card's "original_id" becomes the user id. Missing numbers default to
						// 0 and missing strings to "".
						userInfo.setUserId(jsonPatient.optLong("original_id"));
						userInfo.setLocationCode(jsonPatient.optString("location_code"));
						userInfo.setMobile(jsonPatient.optLong("mobile"));
						userInfo.setAlpha(jsonPatient.optString("alpha"));
						patient.setJsonTags(jsonPatient.optString("tags"));
						patient.setPatientId(jsonPatient.optString("patient_id"));

						patient.getUserInfo().setNickName(jsonPatient.optString("nick_name"));
						patient.getUserInfo().setAge(jsonPatient.optInt("age"));
						patient.getUserInfo().setProfilePictureThumbnailId(jsonPatient.optString("profile_picture_thumbnail_id"));
						patient.setProfilePicOriginalId(jsonPatient.optString("profile_picture_original_id"));
						patient.getUserInfo().setGender(jsonPatient.optInt("gender"));
					}

					String recommendationTime = jsonRecommendation.optString("created_time");

					// For example, accept "false" with a patient card gives a Recommendation,
					// while accept "true" with a card gives an Invite with status 2.
					if (accept.equals("false")) {
						recommendation.setAccept(false);
						// An empty created_time leaves the recommendation's time unset instead of
						// parsing "".
						if (!recommendationTime.equals(""))
							recommendation.setCreatedTime(TimeUtil
									.getUtcDateTime(recommendationTime));
						recommendation.setRecommendationId(jsonRecommendation.optLong("recommendation_id"));
						recommendation.setType(jsonRecommendation.optInt("type"));
						recommendation.setRecommendationUserId(jsonRecommendation.optString("recommendation_user_id"));
						recommendation.setRecommendationUserNickName(jsonRecommendation.optString("recommendation_user_nick_name"));
						recommendation.setRecommendationUserType(jsonRecommendation.optInt("recommendation_user_type"));
						recommendation.setLeaveMessage(jsonRecommendation.optString("leave_message"));

						// A recommendation without a patient card is dropped.
						if (patient != null) {
							recommendation.setPatient(patient);
							recommendationsList.add(recommendation);
						}
					}
					//加入Invite列表
					else {
						Invite invite = new Invite();
						// Status 2 is the value getInvitedTime matches, so these invites can
						// provide the read time.
						invite.setStatus(2L);
						if (patient != null) {
							invite.setInvitedPhone(patient.getUserInfo().getMobile());
							invite.setInvitedTime(TimeUtil.getUtcDateTime(recommendationTime));
							invite.setPatient(patient);
							invites.add(invite);
						}
					}
				}
			}

			// Entries from "invites" are appended after the ones from recommendations. They keep
			// the server's status and are added even when they have no patient.
			JSONArray jsonInvites = msgData.optJSONArray("invites");
			if (jsonInvites != null && jsonInvites.length() != 0) {
					for (int i = 0; i < jsonInvites.length(); i++) {
						JSONObject jsonInvite = jsonInvites.optJSONObject(i);
						Invite invite = new Invite();
						invite.setUserId(userId);
						invite.setInvitedPhone(jsonInvite.optLong("invited_phone"));
						invite.setStatus(jsonInvite.optInt("status"));
						invite.setRead(jsonInvite.optBoolean("is_read"));
						String invitedTime = jsonInvite.optString("invited_time");
						if (!invitedTime.equals(""))
							invite.setInvitedTime(TimeUtil.getUtcDateTime(invitedTime));

						JSONObject jsonPatient = jsonInvite.optJSONObject("patient");
						if (jsonPatient != null) {
							Patient patient = new Patient();
							patient.setPatientId(jsonPatient.optString("patient_id"));
							patient.getUserInfo().setNickName(jsonPatient.optString("nick_name"));
							patient.getUserInfo().setAge(jsonPatient.optInt("age"));
							patient.getUserInfo().setProfilePictureThumbnailId(jsonPatient.optString("profile_picture_thumbnail_id"));
							patient.setProfilePicOriginalId(jsonPatient.optString("profile_picture_original_id"));
							patient.getUserInfo().setGender(jsonPatient.optInt("gender"));

							invite.setPatient(patient);
						}
						invites.add(invite);
				}
			}
			// Empty lists are stored as null, so callers test for null instead of size.
			if (invites != null && invites.size() > 0)
				inviteAndRecommendations.setInviteList(invites);
			else
				inviteAndRecommendations.setInviteList(null);

			if (recommendationsList != null && recommendationsList.size() > 0)
				inviteAndRecommendations
						.setRecommendationList(recommendationsList);
			else
				inviteAndRecommendations.setRecommendationList(null);


		} catch (Exception ex) {
			// Any exception discards both partial lists and returns null for the whole result.
			logger.error(ex.toString(), ex);
			inviteAndRecommendations = null;
		}
		return inviteAndRecommendations;
	}

	private List<Invite> parseJsonInvites(long userId,
										  JSONObject msgData) {
		List<Invite> invites = null;
		try {
			//处理Invite结构体
			JSONArray jsonInvites = msgData.optJSONArray("invites");
			if (jsonInvites != null && jsonInvites.length() != 0) {
				invites = new ArrayList<Invite>();
				for (int i = 0; i < jsonInvites.length(); i++) {
					JSONObject jsonInvite = jsonInvites.optJSONObject(i);
					Invite invite = new Invite();
					invite.setUserId(userId);
					invite.setInvitedPhone(jsonInvite.optLong("invited_phone"));
					invite.setStatus(jsonInvite.optInt("status"));
					invite.setRead(jsonInvite.optBoolean("is_read"));
					String invitedTime = jsonInvite.optString("invited_time");
					if (!invitedTime.equals(""))
						invite.setInvitedTime(TimeUtil.getUtcDateTime(invitedTime));

					JSONObject jsonPatient = jsonInvite.optJSONObject("patient");
					if (jsonPatient != null) {
						Patient patient = new Patient();
						patient.setPatientId(jsonPatient.optString("patient_id"));
						patient.getUserInfo().setNickName(jsonPatient.optString("nick_name"));
						patient.getUserInfo().setAge(jsonPatient.optInt("age"));
						patient.getUserInfo().setProfilePictureThumbnailId(jsonPatient.optString("profile_picture_thumbnail_id"));
						patient.setProfilePicOriginalId(jsonPatient.optString("profile_picture_original_id"));
						patient.getUserInfo().setGender(jsonPatient.optInt("gender"));

						invite.setPatient(patient);
					}
					invites.add(invite);
				}
			}
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			invites = null;
		}
		return invites;
	}

	private void saveInvitePhones2Cache(JSONObject msgData) {
	}

	/**
	 * Returns invite phone records parsed from the cache, or null when nothing is stored under
	 * this user's "_InvitePhone" key.
	 */
	public List<Contacts> getInvitePhoneFromCache(long userId){
		JSONObject msgData = getInvitePhonesFromCache(userId);
		if (msgData != null) {
			List<Contacts> invitePhones = parseJsonInvitePhones(msgData);
			return invitePhones;
		} else {
			return null;
		}
	}

	/**
	 * Returns null when "invite_records" is missing or empty. Otherwise it makes one Contacts per
	 * entry, with the mobile as a string and the status defaulting to 0.
	 */
	private List<Contacts> parseJsonInvitePhones(
			JSONObject msgData) {
		List<Contacts> phones= null;
		phones = new ArrayList<Contacts>();
		JSONArray phonesJson = msgData.optJSONArray("invite_records");
		if (phonesJson != null && phonesJson.length() != 0) {
				for (int i = 0; i < phonesJson.length(); i++) {
					JSONObject jsonPhone = phonesJson.optJSONObject(i);
					Contacts phone = new Contacts();
					phone.setNumber(jsonPhone.optString("mobile"));
					phone.setStatus(jsonPhone.optInt("status"));
					phones.add(phone);
				}
			}else{
				phones = null;
			}
			return phones;
	}

	/**
	 * The key is getKey(userId) plus "_InvitePhone", so it is taken from the argument rather than
	 * from the current user.
	 */
	private JSONObject getInvitePhonesFromCache(long userId) {
		String key = getKey(userId);
		key += "_InvitePhone";
		JSONObject msgData = CacheManager
				.getInstance().getData(key);
		return msgData;
	}

	private void saveInvitesAndRecommendation2Cache(JSONObject msgData) {
	}

	/**
	 * Writes under the same "_Invite" key that getInvitesJsonFromCache reads, both built from the
	 * current doctor's id.
	 */
	private void saveInvites2Cache(JSONObject msgData) {
		Doctor doctor = (Doctor)AppContext.getAppContext().getCurrentUser();
		String key = getKey(Long.valueOf(doctor.getDoctorId()));
		key += "_Invite";
		CacheManager.getInstance().saveData(key, msgData);
	}

	/**
	 * Reads the "_InviteAndRecommendation" entry for the current doctor. The userId argument only
	 * sets the user id on parsed invites and does not choose the key.
	 */
	public InviteAndRecommendation getInviteListAndRecommendationFromCache(
			Context context, long userId) {
		JSONObject msgData = getInvitesAndRecommendationsJsonFromCache(context);
		if (msgData != null) {
			InviteAndRecommendation inviteAndRecommendations = parseJsonInvitesAndRecommendations(
					userId, msgData);
			return inviteAndRecommendations;
		} else
			return null;
	}

	/**
	 * Parses the response stored by saveInvites2Cache, so it returns what the last successful
	 * fetch saw, or null if nothing was cached.
	 */
	public InviteAndRecommendation getInvitesFromCache(
			Context context, long userId) {
		JSONObject msgData = getInvitesJsonFromCache(context);
		if (msgData != null) {
			InviteAndRecommendation inviteAndRecommendations = parseJsonInvitesAndRecommendations(
					userId, msgData);
			return inviteAndRecommendations;
		} else
			return null;
	}

	private JSONObject getInvitesAndRecommendationsJsonFromCache(Context context) {
		Doctor doctor = (Doctor)AppContext.getAppContext().getCurrentUser();
		String key = getKey(Long.valueOf(doctor.getDoctorId()));
		key += "_InviteAndRecommendation";
		JSONObject msgData = CacheManager
				.getInstance().getData(key);
		return msgData;
	}

	private JSONObject getInvitesJsonFromCache(Context context) {
		Doctor doctor = (Doctor)AppContext.getAppContext().getCurrentUser();
		String key = getKey(Long.valueOf(doctor.getDoctorId()));
		key += "_Invite";
		JSONObject msgData = CacheManager
				.getInstance().getData(key);
		return msgData;
	}

	/**
	 * The key is the JSON text of an object holding doctor_id as a string. Callers append a
	 * suffix, so id 42 gives that text followed by "_Invite".
	 */
	private String getKey(long doctorUserId) {
		JSONObject jsonObj = new JSONObject();
		JSONUtils
				.addJSONParam(jsonObj, "doctor_id", String.valueOf(doctorUserId));
		return jsonObj.toString();
	}

	/**
	 * Returns the time of the first invite in list order that has status 2 and a time, not the
	 * latest such time. It returns null when no invite qualifies or the list is null.
	 */
	private Date getInvitedTime(List<Invite> inviteList) {
		if(inviteList != null) {
            for(int i = 0; i < inviteList.size(); i ++) {
                if(inviteList.get(i).getStatus() == 2L
                        && inviteList.get(i).getInvitedTime() != null)
                    return inviteList.get(i).getInvitedTime();
			}
		}
		return null;
	}
}
