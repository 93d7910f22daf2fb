/*
 * Sends the app's account requests to its remote services and keeps the local login state in step
 * with the answers: login, automatic re-authentication, registration, check codes, security
 * questions, password and account changes, and logout. One shared instance, got through
 * getInstance, builds each request as a JSON object, hashing passwords and security answers with
 * MD5 first. It posts the request either through xUtils HttpUtils, with the JSON wrapped in an
 * "ht" form field, or through HttpRequestUtil, plain or encrypted. Results go back through an
 * AsyncRequest, through a DataHandler wrapped in an HttpServiceHandler, or, for the sync methods,
 * as a return value. Successful logins and registrations store the user through DoctorManager or
 * PatientManager, and patients also get the chat service set up. Logout and clearLoginInfo undo
 * that state, and getLastLoginState reads the saved flag back from SharedPreferences.
 */
package com.brarania.common.business;

import android.content.Context;
import android.content.SharedPreferences;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.model.ResultData;
import com.brarania.common.model.User;
import com.brarania.common.model.UserInfo;
import com.brarania.common.util.AsyncRequest;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.common.util.JSONUtils;
import com.brarania.common.util.MD5Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state: apart from the static logger, the only field is the base URL, so one
 * instance serves every caller.
 */
public class LoginManager {

    /**
     * Private, so the holder class below is the only place an instance is made.
     */
    private LoginManager() {
    }

    private static Logger logger = LoggerFactory.getLogger(LoginManager.class);
    /**
     * Initialization-on-demand holder: the instance is created when this nested class is first
     * initialized, which happens on the first getInstance call. JVM class initialization
     * guarantees that this runs once, even across threads.
     */
    static class LoginManagerHolder {
        static LoginManager loginManager = new LoginManager();
    }
    public static LoginManager getInstance() {
        return LoginManagerHolder.loginManager;
    }

	/**
	 * Base address for the doctor-side registration and authentication paths. Several methods
	 * instead declare a local urlService from the health_regauth service entry, which shadows this
	 * field inside them.
	 */
	String urlService = Constants.REGUTH_SERVICE;
	
	
	/**
	 * Replaces the signed-in doctor's two security questions and answers. The answers go out only
	 * as MD5 digests, along with the doctor id and login token read from the current user, so a
	 * Doctor must be signed in. With any other user or none, the cast or call throws, the outer
	 * catch only prints the error, and request gets no callback.
	 */
	public void modifyEncrypt(final AsyncRequest request,String secu1,String secu2,String ans1,String ans2) {
		try {
			String url = Constants.ServiceDev+"doctor/updateDoctorSecurityQuestion";
			JSONObject jsonObj = new JSONObject();
			Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
			JSONUtils.addJSONParam(jsonObj, "DoctorID", doctor.getDoctorId());
			JSONUtils.addJSONParam(jsonObj, "DeviceID", 2);
			JSONUtils.addJSONParam(jsonObj, "ApplicationID", "4");
			JSONUtils.addJSONParam(jsonObj, "SecurityQuestion1", secu1);
			JSONUtils.addJSONParam(jsonObj, "SecurityAnswer1", MD5Utils.getStringDigest(ans1));
			JSONUtils.addJSONParam(jsonObj, "SecurityQuestion2", secu2);
			JSONUtils.addJSONParam(jsonObj, "SecurityAnswer2", MD5Utils.getStringDigest(ans2));
			JSONUtils.addJSONParam(jsonObj, "LoginToken", doctor.getUserToken());

			RequestParams params = new RequestParams();
			// The whole JSON travels as the text of one form field named ht; every AsyncRequest
			// method here posts its request this way.
			params.addBodyParameter("ht", jsonObj.toString());
			HttpUtils http = new HttpUtils();
			// send returns at once; one of the two callbacks runs later with the response.
			http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject jsonObject = new JSONObject(
								responseInfo.result);
						// Only the Result object of the reply reaches the caller. optJSONObject
						// gives null when that field is missing or is not an object, so
						// RequestComplete can receive null even on an HTTP success.
						request.RequestComplete("", jsonObject.optJSONObject("Result"));
					} catch (JSONException e) {
						// A body that is not JSON is reported like a network failure, with the
						// parse error as the message.
						request.RequestError("", HttpRequestUtil.NETWORK_ERROR, e.toString());
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					request.RequestError("", HttpRequestUtil.NETWORK_ERROR, msg);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Resets a doctor's password with an SMS check code. The caller passes the password already
	 * hashed, and it goes into new_pass unchanged. There is no try here, so an exception while
	 * building the request propagates to the caller. Every outcome after sending ends in
	 * RequestComplete, with null standing for failure.
	 */
	public void resetPassword(final AsyncRequest request,String phoneNum,String code,String md5Password) {
		String url = urlService + "/v1/register/doctor/renewpass2";
		JSONObject jsonObj = new JSONObject();
		JSONUtils.addJSONParam(jsonObj, "account", phoneNum);
		JSONUtils.addJSONParam(jsonObj, "new_pass", md5Password);
		JSONUtils.addJSONParam(jsonObj, "check_code", code);
		JSONUtils.addJSONParam(jsonObj, "os", "android");
		JSONUtils.addJSONParam(jsonObj, "applicationID", "4");
		// Merges the device details into the same JSON object; this must come before toString
		// below, or they would not be sent.
		DeviceManager.getInstance().writeDeviceInfo2Json(jsonObj);

		RequestParams params = new RequestParams();
		params.addBodyParameter("ht", jsonObj.toString());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(
							responseInfo.result);
					request.RequestComplete("", jsonObject.optJSONObject("Result"));
				} catch (JSONException e) {
					// Parse errors and network failures both complete with null, so the caller
					// cannot tell them apart from a reply that has no Result.
					request.RequestComplete("", null);
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				request.RequestComplete("", null);
				error.printStackTrace();
			}
		});
	}
	
	
	
	/**
	 * Asks the service to send a reset-password check code to the given phone, passed as LoginID.
	 * Failures go to RequestError with NETWORK_ERROR. Exceptions thrown before sending are only
	 * printed.
	 */
	public void sendCheckCodeForFindPwd(final AsyncRequest request,String phone) {
		try {
			String url = Constants.ServiceDev + "user/sendResetPasswordCAPTCHA";
			JSONObject jsonObj = new JSONObject();
			Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
			JSONUtils.addJSONParam(jsonObj, "LoginID", phone);
			JSONUtils.addJSONParam(jsonObj, "DeviceID", 2);
			RequestParams params = new RequestParams();
			params.addBodyParameter("ht", jsonObj.toString());
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							try {
								JSONObject jsonObject = new JSONObject(
										responseInfo.result);
								request.RequestComplete("", jsonObject.optJSONObject("Result"));
							} catch (JSONException e) {
								request.RequestError("", HttpRequestUtil.NETWORK_ERROR, e.toString());
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							request.RequestError("", HttpRequestUtil.NETWORK_ERROR, msg);
							error.printStackTrace();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the list of security questions a user can choose from; no user is read. Any failure
	 * completes with null instead of calling RequestError.
	 */
	public void getSecurityQuestion(final AsyncRequest request) {
		try {
			String url = Constants.ServiceDev+"user/getSecurityQuestionList";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "ApplicationID", "4");
			JSONUtils.addJSONParam(jsonObj, "DeviceID", 2);
			RequestParams params = new RequestParams();
			params.addBodyParameter("ht", jsonObj.toString());
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							try {
								JSONObject jsonObject = new JSONObject(
										responseInfo.result);
								request.RequestComplete("", jsonObject.optJSONObject("Result"));
							} catch (JSONException e) {
								request.RequestComplete("", null);
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							request.RequestComplete("", null);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Fetches the security questions stored for the given login id. Results and failures come back
	 * the same way as in getSecurityQuestion.
	 */
	public void getUserSecurityQuestionList(final AsyncRequest request , String loginId) {
		try {
			String url = Constants.ServiceDev + "doctor/getDoctorSecurityQuestionList";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "LoginID", loginId);
			JSONUtils.addJSONParam(jsonObj,"DeviceID", 2);
			JSONUtils.addJSONParam(jsonObj, "ApplicationID", "4");
			RequestParams params = new RequestParams();
			params.addBodyParameter("ht", jsonObj.toString());
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject jsonObject = new JSONObject(
										responseInfo.result);
								request.RequestComplete("", jsonObject.optJSONObject("Result"));
							} catch (JSONException e) {
								request.RequestComplete("", null);
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							request.RequestComplete("", null);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Sends the login id, both questions, the MD5 digests of both answers and the MD5 digest of
	 * the new password in one request. Every failure completes with null.
	 */
	public void resetPasswordByProtection(final AsyncRequest request,String loginId,String password,String secuQuestion1
			,String ans1 ,String secuQuestion2,String ans2) {
		try {
			String url = Constants.ServiceDev + "doctor/resetPasswordBySecurityQuestion";
			JSONObject jsonObj = new JSONObject();
			Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
			JSONUtils.addJSONParam(jsonObj, "LoginID", loginId);
			JSONUtils.addJSONParam(jsonObj, "DeviceID", 2);
			JSONUtils.addJSONParam(jsonObj, "ApplicationID", "4");
			JSONUtils.addJSONParam(jsonObj, "SecurityQuestion1", secuQuestion1);
			JSONUtils.addJSONParam(jsonObj, "SecurityAnswer1", MD5Utils.getStringDigest(ans1));
			JSONUtils.addJSONParam(jsonObj, "SecurityQuestion2", secuQuestion2);
			JSONUtils.addJSONParam(jsonObj, "SecurityAnswer2", MD5Utils.getStringDigest(ans2));
			JSONUtils.addJSONParam(jsonObj, "Password", MD5Utils.getStringDigest(password));
			RequestParams params = new RequestParams();
			params.addBodyParameter("ht", jsonObj.toString());
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject jsonObject = new JSONObject(
										responseInfo.result);
								request.RequestComplete("", jsonObject.optJSONObject("Result"));
							} catch (JSONException e) {
								request.RequestComplete("", null);
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							request.RequestComplete("", null);
							error.printStackTrace();
						}
					});
		} catch (Exception e) {
			// Unlike the other AsyncRequest methods, a failure while building the request still
			// answers the caller, with RequestComplete and null.
			request.RequestComplete("", null);
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Asks the service to text a check code to mobile. When offline, dataHandler receives
	 * NETWORK_ERROR and the localized unreachable text at once, on the calling thread, and no
	 * request is made. Every DataHandler method below starts with this same check.
	 */
	public void getMobileCheckCode(Context context, String mobile,
			boolean isForgetPassword, final DataHandler<JSONObject> dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR,
							context.getString(R.string.network_is_unreachable),
							null);
				}
			} else {
				// The wrapper passes replies on to dataHandler. Status 1 is the value treated as
				// success, and here both branches forward status, message and data unchanged.
				HttpServiceHandler<JSONObject> httpServiceHandler = new HttpServiceHandler<JSONObject>(
						dataHandler) {
					@Override
					public void onResponse(final int status, String result,
							JSONObject data) {
						if (status == 1) {
							try {
								if (getDataHandler() != null) {
									getDataHandler()
											.onData(status, result, data);
								}

							} catch (Exception e) {
								logger.error(e.toString(), e);
							}
						} else {
							if (getDataHandler() != null) {
								getDataHandler().onData(status, result, data);

							}
						}
					}

					@Override
					public void onError(int status, String message, Throwable e) {
						// The base handler's onError runs first; this override only adds logging
						// and a forward with null data.
						super.onError(status, message, e);
						logger.error("code=" + status + ",resson=" + message);
						if (getDataHandler() != null) {
							getDataHandler().onData(status, message, null);
						}
					}
				};
				String url = urlService + "/v1/sms/checkcode/send";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "mobile", mobile);
				JSONUtils.addJSONParam(jsonObj, "applicationID", "4");
				// With isForgetPassword set, the action field asks for a reset code; otherwise the
				// field is left out entirely.
				if (isForgetPassword) {
					JSONUtils.addJSONParam(jsonObj, "action", "forget_password");
				}
				// Sent unencrypted, while login, registration and the password changes use
				// sendRequestAsyncEncrypted.
				HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
						httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}
	

	/**
	 * Reports through dataHandler whether account is already registered. Every reply other than
	 * status 1, and every error, reaches the handler with an empty message and null data, so the
	 * server's text is dropped and only the status tells the outcomes apart.
	 */
	public void checkRegistered(Context context, String account,
			final DataHandler<JSONObject> dataHandler, int appType) {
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
					public void onResponse(final int status, String result,
							JSONObject data) {
						if (status == 1) {
							try {
								if (getDataHandler() != null) {
									getDataHandler()
											.onData(status, result, data);
								}

							} catch (Exception e) {
								if (getDataHandler() != null) {
									getDataHandler().onData(status, "", null);
								}
								logger.error(e.toString(), e);
							}
						} else {
							if (getDataHandler() != null) {
								getDataHandler().onData(status, "", null);
							}
						}
					}

					@Override
					public void onError(int status, String message, Throwable e) {
						super.onError(status, message, e);
						logger.error("code=" + status + ",resson=" + message);
						if (getDataHandler() != null) {
							getDataHandler().onData(status, "", null);
						}
					}
				};
				// appType 2 asks whether the account is a registered patient (20), else a doctor
				String url = urlService + (appType == 2 ? "/v1/register/patient/check_registered2" : "/v1/register/doctor/check_registered2");
			
		       
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "account", account);
				JSONUtils.addJSONParam(jsonObj, "applicationID", "4");
				HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
						httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Blocking variant that returns a Doctor holding only an id and a nickname when the check
	 * succeeds, else null. The base address comes from the health_regauth entry, and the path
	 * follows the app type: 1 uses the doctor endpoint, any other value the patient one. It blocks
	 * while the request runs, and Android refuses network I/O on the main thread, so callers
	 * belong on a worker thread.
	 */
	public Doctor checkRegisteredDoctorSync(Context context, String account) {
		try {
			String urlService = AppContext.getAppContext().getServiceAddress(
					"health_regauth");
			String url;
			if (AppContext.getAppContext().getApplicationType() == 1) {
				url = urlService + "/v1/register/doctor/check_registered";
			} else {
				url = urlService + "/v1/register/patient/check_registered";
			}

			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "account", account);
			ResultData resultData = HttpRequestUtil.sendRequestSync(url,
					jsonObj, context);

			// Only result code 20 builds a Doctor; any other code, or any exception, returns null,
			// so null means either not found or failed. With the patient endpoint the reply is
			// still read as doctor_id and nick_name.
			if (resultData.getCode() == 20) {
				Doctor doctor = new Doctor();
				JSONObject msgData = resultData.getJsonObject();
				doctor.setDoctorId(msgData.optString("doctor_id"));
				doctor.getUserInfo().setNickName(
						msgData.optString("nick_name"));
				return doctor;
			} else {
				return null;
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		return null;
	}

	/**
	 * Signs in with account and password, sending the MD5 of the password in an encrypted request.
	 * On status 1 the user is saved before the handler is told. Patients (app type 2) are saved
	 * through PatientManager, followed by the chat setup; doctors are saved through DoctorManager
	 * with the password digest.
	 */
	public void login(Context context, final String account,
			final String password, final DataHandler<JSONObject> dataHandler) {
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
					public void onResponse(final int status, String result,
							JSONObject data) {
						if (status == 1) {
							try {
								// App type 2 is handled as a patient and every other value as a
								// doctor; the URL below makes the same split.
								if (AppContext.getAppContext().getApplicationType() == 2) {
									PatientManager.getInstance().savePatient(context, data);
									setupPatientChatService(context, password);
								} else {
									DoctorManager.getInstance().saveDoctor(context,
											data, MD5Utils.getStringDigest(password));
								}
								if (getDataHandler() != null) {
									getDataHandler()
											.onData(status, result, data);
								}

							} catch (Exception e) {
								// If saving fails, the handler still gets status 1, but with an
								// empty message and null data, so callers must check data and not
								// status alone.
								if (getDataHandler() != null) {
									getDataHandler().onData(status, "", null);
								}
								logger.error(e.toString(), e);
							}
						} else {
							if (getDataHandler() != null) {
								getDataHandler().onData(status, result, data);
							}
						}
					}

					@Override
					public void onError(int status, String message, Throwable e) {
						super.onError(status, message, e);
						logger.error("code=" + status + ",resson=" + message);
						if (getDataHandler() != null) {
							getDataHandler().onData(status, message, null);
						}
					}
				};
				// Patient logins go to the health_regauth service address; doctor logins go to the
				// fixed base held in urlService.
				String url = AppContext.getAppContext().getApplicationType() == 2
						? AppContext.getAppContext().getServiceAddress("health_regauth") + "/v1/authentication/patient/account_login"
						: urlService + "/v1/authentication/doctor/account_login2";
			    
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "account", account);
				// Only the digest leaves the device, and the doctor branch above saves that same
				// digest.
				String md5Password = MD5Utils.getStringDigest(password);
				JSONUtils.addJSONParam(jsonObj, "password", md5Password);
				JSONUtils.addJSONParam(jsonObj, "os", "android");
				// Device fields are merged in before the push ids below are added.
				DeviceManager.getInstance().writeDeviceInfo2Json(jsonObj);
				JSONUtils.addJSONParam(jsonObj, "applicationID", "4");
				JSONUtils.addJSONParam(jsonObj, "baidu_user_id", AppContext.getAppContext().getBaiduId());
				JSONUtils.addJSONParam(jsonObj, "baidu_channel_id", AppContext.getAppContext().getChannelId());
				HttpRequestUtil.sendRequestAsyncEncrypted(url, jsonObj,
						context, httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Registers a doctor from the Doctor form data, using the mobile number, turned into a string,
	 * as the account. On status 1 it saves the new doctor with the password digest before
	 * notifying dataHandler. Every non-success reply, and an exception while saving, reaches the
	 * handler with an empty message and null data.
	 */
	public void registerDoctor(Context context, final String password,
			Boolean skipCheckCode,String checkCode,int q1,int q2,String q1Content,String q2Content,Doctor doctor,
			final DataHandler<JSONObject> dataHandler) {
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
					public void onResponse(final int status, String result,
							JSONObject data) {
						if (status == 1) {
							try {
								DoctorManager.getInstance().saveDoctor(context,
										data, MD5Utils.getStringDigest(password));
								if (getDataHandler() != null) {
									getDataHandler()
											.onData(status, result, data);
								}

							} catch (Exception e) {
								if (getDataHandler() != null) {
									getDataHandler().onData(status, "", null);
								}
								logger.error(e.toString(), e);
							}
						} else {
							if (getDataHandler() != null) {
								getDataHandler().onData(status, "", null);
							}
						}
					}

					@Override
					public void onError(int status, String message, Throwable e) {
						super.onError(status, message, e);
						logger.error("code=" + status + ",resson=" + message);
						if (getDataHandler() != null) {
							getDataHandler().onData(status, "", null);
						}
					}
				};
				UserInfo userInfo = doctor.getUserInfo();
				String url = urlService + "/v1/register/doctor/account_reg2";
				
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "account",
						String.valueOf(userInfo.getMobile()));
				String md5Password = MD5Utils.getStringDigest(password);
				JSONUtils.addJSONParam(jsonObj, "password", md5Password);
				JSONUtils.addJSONParam(jsonObj, "check_code", checkCode);
				JSONUtils.addJSONParam(jsonObj, "os", "android");
				DeviceManager.getInstance().writeDeviceInfo2Json(jsonObj);
				JSONUtils.addJSONParam(jsonObj, "applicationID", "4");
				JSONUtils
						.addJSONParam(jsonObj, "doctor_name", userInfo.getNickName());
				JSONUtils.addJSONParam(jsonObj, "gender", userInfo.getGender());
				JSONUtils.addJSONParam(jsonObj, "birthday", doctor.getBirthday());
				JSONUtils.addJSONParam(jsonObj, "location_code",
						userInfo.getLocationCode());
				JSONUtils.addJSONParam(jsonObj, "job_title", doctor.getJobTitle());
				// the teaching title is optional on the form: none chosen sends code 0, no title
				String teachingTitle = String.valueOf(doctor.getTeachingTitle());
				// String.valueOf turns a null title into the text "null", which matches none of
				// the four titles below, so that case also gives 0. The four checks map the listed
				// titles to 1, 2, 3 and 4 in the order tested; for example, the third title string
				// gives titleCode 3.
				int titleCode = 0;
				if (teachingTitle.equals("教授")) {
					titleCode = 1;
				}
				if (teachingTitle.equals("副教授")) {
					titleCode = 2;
				}
				if (teachingTitle.equals("讲师")) {
					titleCode = 3;
				}
				if (teachingTitle.equals("助教")) {
					titleCode = 4;
				}
				JSONUtils.addJSONParam(jsonObj, "teaching_title", titleCode);
				JSONUtils.addJSONParam(jsonObj, "hospital_id", doctor.getHospitalId());
				JSONUtils.addJSONParam(jsonObj, "department_id",
						doctor.getDepartmentId());

				// skipCheckCode is a Boolean, so a null value throws on unboxing here; the outer
				// catch only logs it and the handler is never called. When true, the two question
				// ids and the MD5 digests of both answers are added; check_code is sent either
				// way.
				if (skipCheckCode) {
			        JSONUtils.addJSONParam(jsonObj,"security_answer1",MD5Utils.getStringDigest(q1Content));
			        JSONUtils.addJSONParam(jsonObj,"security_answer2",MD5Utils.getStringDigest(q2Content));
			        JSONUtils.addJSONParam(jsonObj,"security_question1",q1);
			        JSONUtils.addJSONParam(jsonObj,"security_question2",q2);
				} 
				HttpRequestUtil.sendRequestAsyncEncrypted(url, jsonObj,
						context, httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Registers a patient. On status 1, the reply is saved through PatientManager and then the
	 * chat service is set up with the password, in that order, before dataHandler is told. A
	 * failure in either step reaches the handler as status 1 with an empty message and null data.
	 */
	public void registerPatient(Context context, final String password, 
			String checkCode, Patient patient, 
			final DataHandler<JSONObject> dataHandler) {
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
					public void onResponse(final int status, String result,
							JSONObject data) {
						if (status == 1) {
							try {
								PatientManager.getInstance().savePatient(
										context, data);
								setupPatientChatService(context, password);
								if (getDataHandler() != null) {
									getDataHandler()
											.onData(status, result, data);
								}

							} catch (Exception e) {
								if (getDataHandler() != null) {
									getDataHandler().onData(status, "", null);
								}
								logger.error(e.toString(), e);
							}
						} else {
							if (getDataHandler() != null) {
								getDataHandler().onData(status, result, data);

							}
						}
					}

					@Override
					public void onError(int status, String message, Throwable e) {
						super.onError(status, message, e);
						logger.error("code=" + status + ",resson=" + message);
						if (getDataHandler() != null) {
							getDataHandler().onData(status, message, null);
						}
					}
				};
				UserInfo userInfo = patient.getUserInfo();
				// This local urlService, read from the health_regauth entry, shadows the field for
				// the rest of this block.
				String urlService = AppContext.getAppContext()
						.getServiceAddress("health_regauth");
				String url = urlService + "/v1/register/patient/account_reg";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "account",
						String.valueOf(userInfo.getMobile()));
				String md5Password = MD5Utils.getStringDigest(password);
				JSONUtils.addJSONParam(jsonObj, "password", md5Password);
				JSONUtils.addJSONParam(jsonObj, "check_code", checkCode);
				JSONUtils.addJSONParam(jsonObj, "os", "android");
				DeviceManager.getInstance().writeDeviceInfo2Json(jsonObj);
				// The patient's nickname is sent under the key doctor_name.
				JSONUtils
						.addJSONParam(jsonObj, "doctor_name", userInfo.getNickName());
				JSONUtils.addJSONParam(jsonObj, "gender", userInfo.getGender());
				JSONUtils.addJSONParam(jsonObj, "birthday", patient.getBirthday());
				JSONUtils.addJSONParam(jsonObj, "location_code",
						userInfo.getLocationCode());
				HttpRequestUtil.sendRequestAsyncEncrypted(url, jsonObj,
						context, httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * 患者登录或注册成功：登录聊天服务（用户ID，MD5后的密码），并保存密码供自动登录时使用
	 */
	private void setupPatientChatService(Context context, String password) {
		// Hashes the raw password again, which gives the same digest that login sends.
		String md5Password = MD5Utils.getStringDigest(password);
		// apply writes the prefs file in the background. clearLoginInfo later clears this whole
		// file, which removes the stored digest too.
		context.getSharedPreferences("patient_login_config", Context.MODE_PRIVATE).edit().putString("password", md5Password).apply();
		// The user id is read from the current user in AppContext, so both callers run this after
		// savePatient. The cast to int keeps only the low 32 bits of an id beyond the int range.
		AppCommonService.getInstance().setupChatService((int) AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId(),
				md5Password);
	}

	/**
	 * Re-authenticates a doctor from a stored id and token and returns a result code. It returns 1
	 * on success, NETWORK_ERROR when offline, the server's code otherwise, and -1 if anything
	 * throws. The request is synchronous and encrypted and blocks the caller, so it suits a worker
	 * thread; nothing from the reply is stored.
	 */
	public int autoDoctorAuth(String userId, String userToken) {
		int code = -1;
		try {
			AppContext context = AppContext.getAppContext();
			if (!CheckNetUtil.checkNetWork(context)) {
				code = HttpRequestUtil.NETWORK_ERROR;
			} else {
				String url = urlService + "/v1/authentication/doctor/autoauth2";
				JSONObject jsonObject = new JSONObject();
				Doctor doctor = (Doctor)AppContext.getAppContext().getCurrentUser();
				JSONUtils.addJSONParam(jsonObject, "doctor_id", userId);
                JSONUtils.addJSONParam(jsonObject, "applicationID", "4");
				// device_id is sent here as a fixed string, while changePassword sends the number
				// 2.
				JSONUtils.addJSONParam(jsonObject, "device_id", "DEPARTID");
				JSONUtils.addJSONParam(jsonObject, "user_token", userToken);
				DeviceManager.getInstance().writeDeviceInfo2Json(jsonObject);
				ResultData resultData = HttpRequestUtil.sendRequestSyncEncrypted(
						url, jsonObject);
				code = resultData.getCode();
				if (code == 1) {
					resultData.getJsonObject();
					return 1;
				}
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
			code = -1;
		}
		return code;
	}
	
	/**
	 * Patient counterpart of autoDoctorAuth with the same return codes. It posts the user id as a
	 * string, with both tokens, to the health_regauth service. On code 1 the reply is saved
	 * through PatientManager before returning.
	 */
	public int autoPatientAuth(long userId, String userToken, String acccessToken) {
		int code = -1;
		try {
			AppContext context = AppContext.getAppContext();
			if (!CheckNetUtil.checkNetWork(context)) {
				code = HttpRequestUtil.NETWORK_ERROR;
			} else {
				String urlService = AppContext.getAppContext()
						.getServiceAddress("health_regauth");
				String url = urlService + "/v1/authentication/patient/autoauth";
				JSONObject jsonObject = new JSONObject();
				JSONUtils.addJSONParam(jsonObject, "user_id",
						String.valueOf(userId));
				JSONUtils.addJSONParam(jsonObject, "user_token", userToken);
				JSONUtils.addJSONParam(jsonObject, "access_token", acccessToken);
				DeviceManager.getInstance().writeDeviceInfo2Json(jsonObject);
				ResultData resultData = HttpRequestUtil.sendRequestSyncEncrypted(
						url, jsonObject);
				code = resultData.getCode();
				if (code == 1) {
					JSONObject msgData = resultData.getJsonObject();
					PatientManager.getInstance().savePatient(context, msgData);
					return 1;
				}
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
			code = -1;
		}
		return code;
	}

	/**
	 * Sets a new password with an SMS check code for either app type; the path is patient for app
	 * type 2 and doctor otherwise. Unlike resetPassword, it takes the raw password and hashes it
	 * itself, and it sends the request encrypted.
	 */
	public void renewPassword(Context context, final String account,
			final String password, String checkCode,
			final DataHandler<JSONObject> dataHandler) {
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
					public void onResponse(final int status, String result,
							JSONObject data) {
						if (status == 1) {
							try {
								if (getDataHandler() != null) {
									getDataHandler()
											.onData(status, result, data);
								}

							} catch (Exception e) {
								logger.error(e.toString(), e);
							}
						} else {
							if (getDataHandler() != null) {
								getDataHandler().onData(status, result, data);
							}
						}
					}

					@Override
					public void onError(int status, String message, Throwable e) {
						super.onError(status, message, e);
						logger.error("code=" + status + ",resson=" + message);
						if (getDataHandler() != null) {
							getDataHandler().onData(status, message, null);
						}
					}
				};
				String url = urlService + "/v1/register/"
						+ (AppContext.getAppContext().getApplicationType() == 2 ? "patient" : "doctor") + "/renewpass2";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "account", account);
				String md5Password = MD5Utils.getStringDigest(password);
				JSONUtils.addJSONParam(jsonObj, "new_pass", md5Password);
				JSONUtils.addJSONParam(jsonObj, "check_code", checkCode);
				JSONUtils.addJSONParam(jsonObj, "os", "android");
				JSONUtils.addJSONParam(jsonObj, "applicationID", "4");
				DeviceManager.getInstance().writeDeviceInfo2Json(jsonObj);
				HttpRequestUtil.sendRequestAsyncEncrypted(url, jsonObj,
						context, httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}


	/**
	 * Changes the signed-in user's password. The old, new and confirmation passwords are each sent
	 * as separate MD5 digests; nothing here compares the new one with the confirmation.
	 */
	public void changePassword(Context context, String oldPwd,
			String newPwd, String confirmPwd,
			final DataHandler<JSONObject> dataHandler) {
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
					public void onResponse(final int status, String result,
							JSONObject data) {
						if (status == 1) {
							try {
								if (getDataHandler() != null) {
									getDataHandler()
											.onData(status, result, data);
								}

							} catch (Exception e) {
								logger.error(e.toString(), e);
							}
						} else {
							if (getDataHandler() != null) {
								getDataHandler().onData(status, result, data);
							}
						}
					}

					@Override
					public void onError(int status, String message, Throwable e) {
						super.onError(status, message, e);
						logger.error("code=" + status + ",resson=" + message);
						if (getDataHandler() != null) {
							getDataHandler().onData(status, message, null);
						}
					}
				};
				// a patient changes the password of the patient account (patient_id), a doctor of the doctor account
				User user = AppContext.getAppContext().getCurrentUser();
				// The branch follows the runtime type of the current user, not the app type used
				// elsewhere. A null user is not a Patient, so the Doctor cast passes and
				// getDoctorId throws; the outer catch only logs that, and the handler hears
				// nothing.
				boolean isPatient = user instanceof Patient;
				String url = urlService + (isPatient ? "/v1/register/patient/change_password2" : "/v1/register/doctor/change_password2");
				// DoctorID also holds the patient id for patients; the JSON key below is what
				// tells the two cases apart.
				String DoctorID = isPatient ? ((Patient) user).getPatientId() : ((Doctor)user).getDoctorId();
				String userToken = user.getUserToken();
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, isPatient ? "patient_id" : "doctor_id", DoctorID);
				JSONUtils.addJSONParam(jsonObj, "user_token", userToken);
				String md5OldPwd = MD5Utils.getStringDigest(oldPwd);
				JSONUtils.addJSONParam(jsonObj, "old_password", md5OldPwd);
				String md5NewPwd = MD5Utils.getStringDigest(newPwd);
				JSONUtils.addJSONParam(jsonObj, "new_password", md5NewPwd);
				String md5ConfirmPwd = MD5Utils.getStringDigest(confirmPwd);
				JSONUtils.addJSONParam(jsonObj, "confirm_password", md5ConfirmPwd);
				JSONUtils.addJSONParam(jsonObj, "applicationID", "4");
				JSONUtils.addJSONParam(jsonObj, "device_id", 2);
				HttpRequestUtil.sendRequestAsyncEncrypted(url, jsonObj,
						context, httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Moves the account to a new login name. It sends both tokens, the old and new account, a
	 * check code, and the old, new and confirmation passwords, each as an MD5 digest.
	 */
	public void changeAccount(Context context, String userId,
			String userToken, String accessToken, String oldAccount,
			String newAccount, String oldPwd, String newPwd,
			String confirmPwd, String checkCode,
			final DataHandler<JSONObject> dataHandler) {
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
					public void onResponse(final int status, String result,
							JSONObject data) {
						if (status == 1) {
							try {
								if (getDataHandler() != null) {
									getDataHandler()
											.onData(status, result, data);
									// After the handler is told, the cached user's mobile is set
									// to newAccount parsed as a long. This runs only when a
									// handler is present, and a non-numeric account throws into
									// the catch, which only logs it.
									AppContext.getAppContext().getCurrentUser().getUserInfo().setMobile(Long.parseLong(newAccount));
								}
							} catch (Exception e) {
								logger.error(e.toString(), e);
							}
						} else {
							if (getDataHandler() != null) {
								getDataHandler().onData(status, result, data);
							}
						}
					}

					@Override
					public void onError(int status, String message, Throwable e) {
						super.onError(status, message, e);
						logger.error("code=" + status + ",resson=" + message);
						if (getDataHandler() != null) {
							getDataHandler().onData(status, message, null);
						}
					}
				};
				String urlService = AppContext.getAppContext()
						.getServiceAddress("health_regauth");
				String url;
				// Here app type 1 picks the doctor path and any other value the patient path, the
				// reverse of login's test for 2.
				if (AppContext.getAppContext().getApplicationType() == 1) {
					url = urlService
							+ "/v1/register/doctor/change_account";
				} else {
					url = urlService
							+ "/v1/register/patient/change_account";
				}
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "user_id", userId);
				JSONUtils.addJSONParam(jsonObj, "user_token", userToken);
				JSONUtils.addJSONParam(jsonObj, "access_token", accessToken);
				JSONUtils.addJSONParam(jsonObj, "old_account", oldAccount);
				JSONUtils.addJSONParam(jsonObj, "new_account", newAccount);
				String md5OldPassword = MD5Utils.getStringDigest(oldPwd);
				JSONUtils.addJSONParam(jsonObj, "old_password", md5OldPassword);
				JSONUtils.addJSONParam(jsonObj, "check_code", checkCode);
				String md5NewPassword = MD5Utils.getStringDigest(newPwd);
				JSONUtils.addJSONParam(jsonObj, "new_password", md5NewPassword);
				String md5ConfirmPwd = MD5Utils.getStringDigest(confirmPwd);
				JSONUtils.addJSONParam(jsonObj, "confirm_password", md5ConfirmPwd);
				HttpRequestUtil.sendRequestAsyncEncrypted(url, jsonObj,
						context, httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Ends the session on the server. Only on status 1 are the chat connection closed and the
	 * local login state cleared, so a failed logout leaves the user signed in locally.
	 */
	public void logout(Context context, String userId, String userToken,
			String accessToken, final DataHandler<JSONObject> dataHandler) {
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
					public void onResponse(final int status, String result,
							JSONObject data) {
						if (status == 1) {
							try {
								// The chat logout has its own try, so a failure there cannot stop
								// clearLoginInfo from running.
								try {
									AppCommonService.getInstance().logoutXGXMPP();
								} catch (Exception e) {
									logger.error(e.toString(), e);
								}
								clearLoginInfo();
								
								if (getDataHandler() != null) {
									getDataHandler()
											.onData(status, result, data);
								}
							} catch (Exception e) {
								logger.error(e.toString(), e);
							}
						} else {
							if (getDataHandler() != null) {
								getDataHandler().onData(status, result, data);
							}
						}
					}

					@Override
					public void onError(int status, String message, Throwable e) {
						super.onError(status, message, e);
						logger.error("code=" + status + ",resson=" + message);
						if (getDataHandler() != null) {
							getDataHandler().onData(status, message, null);
						}
					}
				};
				String urlService = AppContext.getAppContext()
						.getServiceAddress("health_regauth");
				String url;
				if (AppContext.getAppContext().getApplicationType() == 1) {
					url = urlService + "/v1/authentication/doctor/logout";
				} else {
					url = urlService + "/v1/authentication/patient/logout";
				}
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "user_id", userId);
				JSONUtils.addJSONParam(jsonObj, "user_token", userToken);
				JSONUtils.addJSONParam(jsonObj, "access_token", accessToken);
				HttpRequestUtil.sendRequestAsyncEncrypted(url, jsonObj,
						context, httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Resets AppContext to signed out and clears the whole login prefs file for the current app
	 * type, including its isLogin flag and any stored password digest. commit writes
	 * synchronously, so the file is empty when this returns. askdr_config is not touched, so
	 * getLastLoginState can still report true from there.
	 */
	public void clearLoginInfo() {
		AppContext.getAppContext().setLogin(false);
		AppContext.getAppContext().setLoginOffLine(false);
		AppContext.getAppContext().setCurrentUser(null);
		SharedPreferences sharedPref;
		if (AppContext.getAppContext().getApplicationType() == 1) {
			sharedPref = AppContext.getAppContext().getSharedPreferences(
					"doctor_login_config", Context.MODE_PRIVATE);
			sharedPref.edit().clear().commit();
		} else {
			sharedPref = AppContext.getAppContext().getSharedPreferences(
					"patient_login_config", Context.MODE_PRIVATE);
			sharedPref.edit().clear().commit();
		}
	}

	/**
	 * Returns true if either the app-type file or askdr_config holds isLogin as true; missing keys
	 * count as false. Example: a doctor app (type 1) with isLogin false in doctor_login_config and
	 * true in askdr_config returns true from the second read.
	 */
	public boolean getLastLoginState(Context context) {
		boolean isLogin = false;
		SharedPreferences sharedPref = context.getSharedPreferences(AppContext.getAppContext().getApplicationType() == 1
				? "doctor_login_config" : "patient_login_config", Context.MODE_PRIVATE);
		isLogin = sharedPref.getBoolean("isLogin", false);
		if (isLogin) {
			return true;
		}
		sharedPref = context.getSharedPreferences("askdr_config",
				Context.MODE_PRIVATE);
		isLogin = sharedPref.getBoolean("isLogin", false);
		return isLogin;
	}

}
