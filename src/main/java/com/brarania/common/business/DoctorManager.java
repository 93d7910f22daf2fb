/*
 * Central doctor-side business logic, used through one lazily created instance. It talks to two
 * back ends. The first is a legacy service under Constants.ServiceDev: calls form-post a JSON
 * string as field "ht" through xUtils HttpUtils and succeed on Result.Status 200. The second is
 * the health_service: calls send JSON through HttpRequestUtil and succeed on code 1. Responses are
 * parsed into Doctor and Patient models, and results are cached in several places:
 * SharedPreferences "doctor_login_config", the SQLite Patient table through DbQueryRunner,
 * CacheManager, and AppContext. Results reach the UI through DataHandler callbacks, Handler
 * messages and popup windows. Many methods cast AppContext's current user to Doctor, so they
 * depend on saveDoctor or getDoctorFromPrefs having set it first.
 */
package com.brarania.common.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.business.banner.GetArticleListAciton;
import com.brarania.common.business.chat.ChatDAO;
import com.brarania.common.constant.Constants;
import com.brarania.common.db.DbQueryRunner;
import com.brarania.common.model.Counts;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.FirstRatting;
import com.brarania.common.model.FocuseImage;
import com.brarania.common.model.ListPaging;
import com.brarania.common.model.Patient;
import com.brarania.common.model.ProductInfo;
import com.brarania.common.model.Relation;
import com.brarania.common.model.ResultData;
import com.brarania.common.model.Tag;
import com.brarania.common.model.UserInfo;
import com.brarania.common.model.VipPatient;
import com.brarania.common.model.VipResponse;
import com.brarania.common.ui.common.LoginUIInterface;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.common.util.JSONUtils;
import com.brarania.common.util.TimeUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Doctor related business logic
 */
public class DoctorManager {
    private static Logger logger = LoggerFactory.getLogger(DoctorManager.class);
    /**
     * Cache key shared by saveBannerTocache and getBannerFromCache. The full banner response is
     * stored under it, so both methods must keep using the same key.
     */
    private String bannerKey = "banner";

    /**
     * Private, so the only instance is the one created by DoctorManagerHolder and handed out by
     * getInstance.
     */
    private DoctorManager() {
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the singleton, only on
     * first access from getInstance. Class initialization makes that creation thread-safe without
     * explicit locking.
     */
    static class DoctorManagerHolder {
        static DoctorManager patientManager = new DoctorManager();
    }

    /**
     * get_article 获取 轮播图数据
     */
    public void getBannerImages(GetArticleListAciton aciton, FragmentActivity activity, final DataHandler dataHandler) {
        // Fetches banner articles from the action's URL; the outcome is delivered later on xUtils
        // callbacks, not returned.
        RequestParams params = new RequestParams();
        // requestData is cast to String and sent as the single form field ht. A non-String value
        // throws ClassCastException here, before any request is sent.
        params.addBodyParameter("ht", (String) aciton.requestData);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, aciton.url, params, new RequestCallBack<Object>() {

            @Override
            public void onSuccess(ResponseInfo<Object> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject((String) responseInfo.result);

                    // Only a Result.Status string equal to "200" reaches the handler; any other
                    // status leaves dataHandler uncalled.
                    if (jsonObject.optJSONObject("Result").optString("Status").equals("200")) {
                        //保存轮播图到缓存
                        saveBannerTocache(jsonObject);
                        // The raw response is cached before parsing, so a later network failure
                        // can still serve this last good response.
                        dataHandler.onData(1, "success", parseBanner(jsonObject));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // Failure is reported to the handler as code 1 with "success", carrying the cached
                // banners. That list is null when nothing was cached or the cached JSON has no
                // usable ListInfo.
                logger.debug(s);
                //如果请求失败获取本地缓存轮播图
                dataHandler.onData(1, "success", getInstance().getBannerFromCache());
            }
        });
    }

    /**
     * 保存轮播图数据到本地
     */
    private void saveBannerTocache(JSONObject msgData) {
        // Stores the whole response object, not the parsed list, so parseBanner handles both fresh
        // and cached data the same way.
        CacheManager.getInstance().saveData(bannerKey, msgData);
    }


    /**
     * 获取轮播图Banner  从缓存中获取
     */
    public List<FocuseImage> getBannerFromCache() {
        // Returns null when nothing is cached under bannerKey; otherwise returns whatever
        // parseBanner yields for the stored JSON.
        JSONObject msgData = CacheManager.getInstance().getData(bannerKey);
        return parseBanner(msgData);
    }

    /**
     * 解析轮播图对象
     */
    private List<FocuseImage> parseBanner(JSONObject msgData) {
        // The result stays null for null input, a missing Result object, or a missing or empty
        // ListInfo array. Callers therefore get null rather than an empty list and must
        // null-check.
        List<FocuseImage> list = null;
        List<FocuseImage> focuseImageList = null;
        if (msgData != null) {
            try {
                if (msgData.optJSONObject("Result") == null) {
                    return list;
                }
                JSONArray jsonArray = msgData.optJSONObject("Result").optJSONArray("ListInfo");
                if (jsonArray == null || jsonArray.length() == 0) {
                    return list;
                }
                focuseImageList = new ArrayList<FocuseImage>();
                // One FocuseImage is built per ListInfo element, in server order.
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    FocuseImage focuseImage = new FocuseImage();
                    JSONObject object = (JSONObject) jsonArray.get(i);
                    focuseImage.setArticleTitle(object.optString("ArticleTitle"));
                    focuseImage.setArticleID(object.optInt("ArticleID"));
                    focuseImage.setArticleDescription(object.optString("ArticleDescription"));
                    focuseImage.setACID(object.optString("ACID"));
                    focuseImage.setACTitle(object.optString("ACTitle"));
                    focuseImage.setPublishDate(object.optString("PublishDate"));
                    focuseImage.setArticleContent(object.optString("ArticleContent"));
                    focuseImage.setViewCount(object.optInt("ViewCount"));
                    focuseImage.setFavourCount(object.optInt("FavourCount"));
                    // LinkTargetType goes through Integer.valueOf on optString. A missing key
                    // gives an empty string and a non-numeric value also fails, both throwing
                    // NumberFormatException. That is not a JSONException, so it escapes this
                    // method.
                    focuseImage.setLinkTargetType(Integer.valueOf(object.optString("LinkTargetType")));
                    focuseImage.setLinkURL(object.optString("LinkURL"));
                    focuseImage.setVideo(object.optString("Video"));
                    focuseImage.setCover(object.optString("Cover"));
                    focuseImageList.add(focuseImage);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // list is assigned after the catch. If a JSONException stops the loop at element 3 of
            // 5, the two images already parsed are still returned.
            list = focuseImageList;
        }
        return list;
    }

    public static DoctorManager getInstance() {
        return DoctorManagerHolder.patientManager;
    }

    /**
     * Replaces AppContext's current user. Exceptions are only logged, so callers cannot tell
     * whether the user was set.
     */
    public void setAppContextUser(Doctor doctor) {
        try {
            AppContext.getAppContext().setCurrentUser(doctor);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Copies profile fields from a freshly fetched Doctor onto the existing current-user object in
     * place; fields not listed here, such as doctor id, user token and password, keep their
     * values. Any exception, for example a null current user or a null UserInfo on either side, is
     * logged and ends the copy partway. In that case the fields copied before the failure stay
     * updated.
     */
    public void copy2ContextUser(Doctor doctor) {
        try {
            Doctor currentDoctor = (Doctor) AppContext.getAppContext().getCurrentUser();
            UserInfo currentUserInfo = currentDoctor.getUserInfo();
            currentUserInfo.setProfilePictureThumbnailId(doctor.getUserInfo().getProfilePictureThumbnailId());
            currentUserInfo.setNickName(doctor.getUserInfo().getNickName());
            currentUserInfo.setLocationCode(doctor.getUserInfo().getLocationCode());
            // A mobile of 0 counts as absent, so an unknown number never overwrites a known one.
            // Every other field is copied unconditionally, even when empty.
            if (doctor.getUserInfo().getMobile() != 0) {
                currentUserInfo.setMobile(doctor.getUserInfo().getMobile());
            }
            currentUserInfo.setGender(doctor.getUserInfo().getGender());
            currentDoctor.setLastFlag(doctor.getLastFlag());
            currentDoctor.setProfilePicOriginalId(doctor.getProfilePicOriginalId());
            currentDoctor.setBackgroundImageId(doctor.getBackgroundImageId());
            currentDoctor.setBirthday(doctor.getBirthday());
            currentDoctor.setHospitalId(doctor.getHospitalId());
            currentDoctor.setHospitalName(doctor.getHospitalName());
            currentDoctor.setDepartmentId(doctor.getDepartmentId());
            currentDoctor.setDepartmentName(doctor.getDepartmentName());
            currentDoctor.setEnableCallMe(doctor.isEnableCallMe());
            currentDoctor.setTags(doctor.getTags());
            currentDoctor.setJobTitle(doctor.getJobTitle());
            currentDoctor.setTeachingTitle(doctor.getTeachingTitle());
            currentDoctor.setTotalPatient(doctor.getTotalPatient());
            currentDoctor.setOpenVip(doctor.isOpenVip());
            //企业医生评级
            currentDoctor.setComposite_grade(doctor.getComposite_grade());
            currentDoctor.setGrade_number(doctor.getGrade_number());
            // The first rating is copied into a new FirstRatting object instead of sharing the
            // source's. When the source has none, the current user's previous first rating is
            // kept.
            if (doctor.getFirstRatting() != null) {
                FirstRatting firstRatting = new FirstRatting();
                firstRatting.setUser_name(doctor.getFirstRatting().getUser_name());
                firstRatting.setText(doctor.getFirstRatting().getText());
                firstRatting.setRatting_value(doctor.getFirstRatting().getRatting_value());
                firstRatting.setCreated_time(doctor.getFirstRatting().getCreated_time());
                firstRatting.setExtra_info(doctor.getFirstRatting().getExtra_info());
                currentDoctor.setFirstRatting(firstRatting);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Parses the snake_case login payload into a Doctor. saveDoctor persists that same payload as
     * user_info, and getDoctorFromPrefs parses it again with this method.
     */
    private Doctor parseJsonDoctor(JSONObject msgData) {
        Doctor doctor = null;
        try {
            doctor = new Doctor();
            UserInfo userInfo = new UserInfo();
            // Long.valueOf throws NumberFormatException when doctor_id is missing (optString gives
            // an empty string) or not numeric. The catch then returns null instead of a
            // half-filled Doctor.
            userInfo.setUserId(Long.valueOf(msgData.optString("doctor_id")));
            //医生id
            doctor.setDoctorId(msgData.optString("doctor_id"));
            doctor.setUserToken(msgData.optString("user_token"));
            //医生头像
            String profilePicId = Constants.IMG_PATH + msgData.optString("profile_picture_thumbnail_id");
            userInfo.setProfilePictureThumbnailId(profilePicId);
            doctor.setProfilePicOriginalId(profilePicId);
            //昵称
            userInfo.setNickName(msgData.optString("doctor_name"));
            //地区
            userInfo.setLocationCode(msgData.optString("location_code"));
            //性别
            userInfo.setGender(msgData.optInt("gender"));
            //生日
            doctor.setBirthday(msgData.optString("birthday"));
            //医生 二维码
            userInfo.setQrCode(msgData.optString("two_dimensional_code"));
            //电话
            userInfo.setMobile(msgData.optLong("mobile"));
            //医院id
            doctor.setHospitalId(msgData.optInt("hospital_id"));
            //是否 设置了密保问题 1设置了 0未设置
            doctor.setHasQuestion(msgData.optInt("has_security_question") == 1 ? true : false);
            //医院名称
            doctor.setHospitalName(msgData.optString("hospital_name"));
            //科室id
            doctor.setDepartmentId(msgData.optInt("department_id"));
            //科室
            doctor.setDepartmentName(msgData.optString("department_name"));
            // UserInfo is attached only at the end; if an earlier line throws, the whole Doctor is
            // discarded by the catch anyway.
            doctor.setUserInfo(userInfo);
        } catch (Exception e) {
            logger.error(e.toString(), e);
            doctor = null;
        }
        return doctor;
    }

    /**
     * Login persistence. The current user and the login flag are set in AppContext before the
     * preferences are touched, so in-memory login holds even if the write fails; the method then
     * returns false. If parseJsonDoctor returns null, that null is still set as the current user.
     */
    public boolean saveDoctor(Context context, JSONObject msgData, String pwd) {
        boolean success = true;
        Doctor doctor = parseJsonDoctor(msgData);
        setAppContextUser(doctor);
        AppContext.getAppContext().setLogin(true);
        try {
            // Mode 0x0000 is Context.MODE_PRIVATE. The file name doctor_login_config is shared
            // with the other saveDoctor overload and with getDoctorFromPrefs.
            SharedPreferences doctorLoginConfig = context.getSharedPreferences("doctor_login_config", 0x0000);
            SharedPreferences.Editor editor = doctorLoginConfig.edit();
            AppContext.getAppContext().setLoginOffLine(false);
            editor.putBoolean("isLogin", true);
            // The raw JSON is stored rather than the Doctor object, so getDoctorFromPrefs can
            // rebuild the Doctor through parseJsonDoctor.
            editor.putString("user_info", msgData.toString());
            editor.putString("last_flag", "true");
            // The password is stored exactly as passed in; getDoctorFromPrefs sets it on the
            // restored Doctor.
            editor.putString("pwd", pwd);
            // apply commits asynchronously, so a true result only means the edit was queued
            // without an exception.
            editor.apply();
        } catch (Exception e) {
            logger.error(e.toString(), e);
            success = false;
        }
        return success;
    }

    /**
     * 保存医生职称
     *
     * @param jobTitleTxt      职务
     * @param teachingTitleTxt 职称
     */
    public void saveDoctor(Context context, String jobTitleTxt, String teachingTitleTxt) {
        try {
            SharedPreferences doctorLoginConfig = context.getSharedPreferences("doctor_login_config", 0x0000);
            if (doctorLoginConfig != null) {
                SharedPreferences.Editor editor = doctorLoginConfig.edit();
                editor.putString("jobTitleTxt", jobTitleTxt);
                editor.putString("teachingTitleTxt", teachingTitleTxt);

                editor.apply();
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Restores the logged-in doctor from preferences, with three outcomes. When user_info exists,
     * it returns a parsed Doctor that is also installed as AppContext's current user. When
     * user_info is absent, it returns a new empty Doctor. On any exception it returns null, for
     * example corrupt JSON, or parseJsonDoctor returning null so that setPassword throws.
     */
    public Doctor getDoctorFromPrefs(Context context) {
        Doctor doctor = null;
        try {
            SharedPreferences doctorLoginConfig = context.getSharedPreferences("doctor_login_config", 0x0000);
            if (doctorLoginConfig != null) {

                String userInfo = doctorLoginConfig.getString("user_info", null);

                String pwd = doctorLoginConfig.getString("pwd", null);

                if (userInfo != null) {
                    JSONObject msgData = new JSONObject(userInfo);
                    doctor = parseJsonDoctor(msgData);
                    // AppContext's user is set before the password and titles are assigned on this
                    // object.
                    setAppContextUser(doctor);
                    doctor.setPassword(pwd);

                    // Titles come from the separate keys written by saveDoctor(context, jobTitle,
                    // teachingTitle), not from user_info; an absent key gives an empty string.
                    doctor.setJobTitle(doctorLoginConfig.getString("jobTitleTxt", ""));
                    doctor.setTeachingTitle(doctorLoginConfig.getString("teachingTitleTxt", ""));

                } else {
                    // A fresh Doctor rather than null means no saved login. It is not installed
                    // into AppContext.
                    doctor = new Doctor();
                }
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
            doctor = null;
        }

        return doctor;
    }

    /**
     * Posts the patient-list query with pageSize 1000 and pageIndex 1 as query-string parameters.
     * On success the Result.DetailInfo object goes through parseDortorDetail; on failure only a
     * log line is written.
     */
    public void getNewPatients(Context context, String doctorId,
                               RequestCallBack callBack) {

        String url = Constants.HEALTH_SERVICE + "/v1/doctor/patients/list";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("doctor_id", doctorId);
        params.addQueryStringParameter("pageSize", "1000");
        //默认1
        params.addQueryStringParameter("pageIndex", "1");
        //健康守护Id
        params.addQueryStringParameter("applicationID", "4");
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<Object>() {

            @Override
            public void onSuccess(ResponseInfo<Object> responseInfo) {

                try {
                    JSONObject jsondata = new JSONObject((String) responseInfo.result);
                    JSONObject jsonResult = jsondata.optJSONObject("Result");
                    JSONObject detailInfo = jsonResult.optJSONObject("DetailInfo");
                    parseDortorDetail(detailInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("dddd", "dddd");
            }
        });
    }

    /**
     * Runs the patient sync on a background thread, then posts message 332 to the new-count
     * handler. The GET_NEW_NOTICES_LIST_SUCCESS flag is added only when context and doctorId are
     * both non-null, whatever getPatientsSync returned. After that, onPostExecute on the main
     * thread sends message 605 to the chat-session handler.
     */
    public void getNewPatients(final Context context, final String doctorId,
                               final int originCursor) {
        new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                // Context and id are read back from the execute arguments; they are the same
                // objects as the outer finals.
                Context context = (Context) params[0];
                String doctorId = (String) params[1];
                if (context != null && doctorId != null) {
                    // The shared counter is reset before each run. Two overlapping runs would
                    // therefore add into the same field.
                    patientListCount = 0;
                    // originCursor becomes the pageIndex argument and 1000 the page size; the
                    // return value is ignored here.
                    getPatientsSync(context, doctorId, 1000, originCursor);
                    SendNewNoticesMessage(true);
                } else {
                    SendNewNoticesMessage(false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void object) {
                super.onPostExecute(object);
                // the sync renamed sessions of patients unknown when their messages came
                if (AppContext.getAppContext().getChatsessionNewPatientHandler() != null) {
                    AppContext.getAppContext().getChatsessionNewPatientHandler().sendEmptyMessage(605);
                }
            }

            // A new Message is built on every call, since an Android Message object can be queued
            // only once.
            void SendNewNoticesMessage(boolean isSuccessed) {
                if (AppContext.getAppContext().getNewCountDoctorHandle() != null) {
                    Message msg = new Message();
                    msg.what = 332;
                    if (isSuccessed) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(Constants.Notice.GET_NEW_NOTICES_LIST_SUCCESS, isSuccessed);
                        msg.setData(bundle);
                    }
                    AppContext.getInstance().getNewCountDoctorHandle().sendMessage(msg);
                }
            }
        }.execute(context, doctorId);
    }

    /**
     * Count of patients received by getPatientsSync since getNewPatients last reset it. It is a
     * field of the singleton, so all callers share it.
     */
    private int patientListCount = 0;

    /**
     * Blocking fetch for a background thread. It returns null when offline, when the request gives
     * no result, when the server sends no patients, and on any exception. In the no-patients case,
     * this doctor's stored patients are first rewritten with status 5. getPatientListfromDB
     * returns only statuses 2 and 5, so the check against status 4 never matches and every row
     * fetched ends at 5.
     */
    private ListPaging getPatientsSync(Context context, String doctorId,
                                       int pageSize, int pageIndex) {

        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                return null;
            }
            String url = Constants.HEALTH_SERVICE + "/v1/doctor/patients/list";
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
            // request_number carries the page size, and applicationID is sent as the string "4".
            JSONUtils.addJSONParam(jsonObj, "request_number", String.valueOf(pageSize));
            JSONUtils.addJSONParam(jsonObj, "cursor", "1");
            JSONUtils.addJSONParam(jsonObj, "applicationID", "4");
            ResultData resultData = HttpRequestUtil.sendRequestSync(url, jsonObj, context);
            if (resultData != null) {
                JSONObject msgData = resultData.getJsonObject();
                // The same payload is also mapped to ListPaging for its paging fields; the parsed
                // patients are attached with setObj on return.
                ListPaging listPaging = JSONUtils.json2Bean(msgData.toString(), ListPaging.class);

                // parseJsonPatientList also sets the current doctor's total patient count from
                // total_count, even when the array is empty.
                List<Patient> patientList = parseJsonPatientList(msgData);
                if (patientList == null || patientList.size() == 0) {
                    List<Patient> tempPatients = getPatientListfromDB(doctorId);
                    if (tempPatients != null) {
                        for (Patient item : tempPatients) {
                            if (!String.valueOf(item.getStatus()).equals("4")) {
                                item.setStatus(5);
                            }
                        }
                        // Writing the demoted rows through savePatients2DB also refreshes their
                        // UpdateTime to now.
                        savePatients2DB(tempPatients);
                    } else {
                        return null;
                    }
                } else {
                    // The running count grows by the page size received. The rows are then saved
                    // (which also demotes stale status-2 rows), and the list goes to
                    // ChatDAO.updatePatientProfilePicId.
                    patientListCount += patientList.size();
                    savePatients2DB(patientList);
                    ChatDAO.getInstance().updatePatientProfilePicId(patientList);
                    listPaging.setObj(patientList);
                    return listPaging;
                }
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return null;
    }

    /**
     * The cache key is the serialized JSON object that holds user_id set to the id's decimal
     * string.
     */
    private String getKey(long userId) {
        JSONObject jsonObj = new JSONObject();
        JSONUtils.addJSONParam(jsonObj, "user_id", String.valueOf(userId));
        return jsonObj.toString();
    }

    /**
     * Reads the cache entry whose key is getKey(current user id) plus "_patient". It returns null
     * when nothing is stored; otherwise it returns what parseJsonPatientList yields, which updates
     * the doctor's total count as a side effect.
     */
    public List<Patient> getPatientListFromCachePatient(Context context) {
        String key = getKey(AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId());
        key = key + "_patient";
        JSONObject msgData = CacheManager.getInstance().getData(key);
        if (msgData != null) {
            return parseJsonPatientList(msgData);
        } else {
            return null;
        }
    }

    /**
     * Asynchronous patient list from health_service, sending only doctor_id. When offline, the
     * handler gets NETWORK_ERROR at once and no request is made.
     */
    public void getPatientList(Context context, String doctorId, final DataHandler<List<Patient>> dataHandler) {
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, "network is unreachable", null);
                }

            } else {
                HttpServiceHandler<List<Patient>> httpServiceHandler = new HttpServiceHandler<List<Patient>>(dataHandler) {
                    @Override
                    public void onResponse(int code, String reason, JSONObject msgData) {
                        if (code == 1) {
                            try {
                                if (getDataHandler() != null) {
                                    List<Patient> patients = parseJsonPatientList(msgData);
                                    ChatDAO.getInstance().updatePatientProfilePicId(patients);
                                    // The total is overwritten with the list size, replacing the
                                    // total_count value that parseJsonPatientList stored just
                                    // before; a null or empty list gives 0.
                                    if (patients != null && patients.size() > 0) {
                                        ((Doctor) AppContext.getAppContext().getCurrentUser()).setTotalPatient(patients.size());
                                    } else {
                                        ((Doctor) AppContext.getAppContext().getCurrentUser()).setTotalPatient(0);
                                    }
                                    // The handler is called only when code is 1 and the handler
                                    // exists; an exception while parsing is logged and the handler
                                    // is never told.
                                    getDataHandler().onData(code, reason, patients);
                                }
                            } catch (Exception e) {
                                logger.error(e.toString(), e);
                            }
                        } else {
                            if (getDataHandler() != null) {
                                getDataHandler().onData(code, reason, null);
                            }
                        }
                    }

                    // Overrides the base onError, which super still runs first; the handler then
                    // receives the error code and message with null data.
                    public void onError(int errCode, String obj, Throwable e) {
                        super.onError(errCode, obj, e);
                        logger.error("code=" + String.valueOf(errCode) + ",resson=" + obj);
                        if (getDataHandler() != null) {
                            getDataHandler().onData(errCode, obj, null);
                        }
                    }
                };
                String urlService = AppContext.getAppContext().getServiceAddress("health_service");
                String url = urlService + "/v1/doctor/patients/list";

                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
                HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);

            }
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
        }
    }

    /**
     * Last total_count parsed by parseJsonPatientList, shared by every caller of the singleton.
     */
    private int totalCount = 0;

    /**
     * Returns null for null input, for a missing or empty patients array, and on any exception.
     * Before any of these checks on the array, the current doctor's total patient count is set
     * from total_count, which becomes 0 when the key is missing.
     */
    private List<Patient> parseJsonPatientList(JSONObject msgData) {
        if (msgData == null) {
            return null;
        }
        try {
            totalCount = msgData.optInt("total_count");
            ((Doctor) AppContext.getAppContext().getCurrentUser()).setTotalPatient(totalCount);
            JSONArray patientsJson = msgData.optJSONArray("patients");
            if (patientsJson == null) {
                return null;
            } else if (patientsJson.length() <= 0) {
                return null;
            } else {
                List<Patient> patientList = new ArrayList<Patient>();
                // Every patient receives the response's single top-level cursor value.
                String cursorValue = msgData.optString("cursor");
                // 循环加入信息
                for (int i = 0; i < patientsJson.length(); i++) {
                    JSONObject jsonPatient = patientsJson.optJSONObject(i);
                    Patient patient = new Patient();
                    UserInfo userInfo = patient.getUserInfo();
                    patient.setCursor(cursorValue);
                    patient.setPatientId(jsonPatient.optString("patient_id"));
                    // optJSONArray returns null for a missing tags key, so toString throws and the
                    // catch makes the whole method return null.
                    patient.setJsonTags(jsonPatient.optJSONArray("tags").toString());
                    userInfo.setNickName(jsonPatient.optString("true_name"));
                    userInfo.setProfilePictureThumbnailId(jsonPatient.optString("profile_picture_thumbnail_id"));
                    userInfo.setAge(jsonPatient.optInt("age"));
                    userInfo.setGender(jsonPatient.optInt("gender"));
                    userInfo.setMobile(jsonPatient.optLong("mobile"));
                    userInfo.setLocationCode(jsonPatient.optString("location_code"));
                    patient.setStatus(jsonPatient.optInt("status"));
                    patientList.add(patient);
                }
                if (patientList.size() > 0) {
                    Collections.sort(patientList, new Comparator<Patient>() {
                        @Override
                        public int compare(Patient lhs, Patient rhs) {
                            // rhs is compared against lhs, so patients sort in the reverse of
                            // getAlpha's natural order. With Strings, for example, "Z" comes
                            // before "A".
                            return rhs.getUserInfo().getAlpha().compareTo(lhs.getUserInfo().getAlpha());
                        }
                    });
                }
                return patientList;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Adds blockedUserId to the current doctor's chat block list, sending the request with the
     * application context. Only code 1 reaches dataHandler, with an empty string as data; other
     * codes are only logged.
     */
    public void blockUser(Context context, long blockedUserId, final DataHandler dataHandler) {
        HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int code, String reason, JSONObject msgData) {
                try {
                    if (code == 1) {
                        dataHandler.onData(1, "successed ", "");
                    } else {
                        logger.error(reason, reason);
                    }
                } catch (Exception ex) {
                    logger.error(ex.toString(), ex);
                }
            }
        };
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "user_id", ((Doctor) AppContext.getAppContext().getCurrentUser()).getDoctorId());
        JSONUtils.addJSONParam(reqJson, "blocked_user_id", String.valueOf(blockedUserId));
        String urlService = AppContext.getAppContext().getServiceAddress("health_service");
        String url = urlService + "/v1/chat/blocked_users/add";
        HttpRequestUtil.sendRequestAsync(url, reqJson, AppContext.getAppContext(), httpServiceHandler);
    }

    /**
     * Replaces each given patient row, then demotes stale rows, with one timestamp now shared by
     * both steps. Rows written in this call therefore never match the UpdateTime < now demotion.
     * Example: stored patients A and B have status 2 and the list holds only A; A is rewritten at
     * now, while B, older, becomes status 5. Always returns true, even after logged errors.
     */
    public boolean savePatients2DB(List<Patient> patients) {
        long now = new Date().getTime();
        DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
        Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        String hostUserId = doctor.getDoctorId();
        if (patients != null && patients.size() > 0) {
            try {
                // All replacements share one transaction. setTransactionSuccessful is reached only
                // if every row succeeded, and endTransaction in finally closes the transaction
                // either way.
                dbQueryRunner.beginTransaction();
                for (int i = 0; i < patients.size(); i++) {
                    Patient patient = patients.get(i);
                    UserInfo userInfo = patient.getUserInfo();
                    // SQLite REPLACE deletes any row that conflicts on a unique key and inserts a
                    // fresh one. JoinProductName and JoinProductIconId are written as empty
                    // strings here, clearing values stored by updatePatientVip.
                    String sql = " REPLACE into Patient "
                            + " ( JoinProductName, JoinProductIconId ,OriginalId, HostUserId, PatientId, NickName, ProfilePictureThumbnailId, Age, "
                            + "Gender, Mobile, LocationCode, Alpha, UpdateTime,CreatedRelationTime, "
                            + "TagsJSON, Status) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    // OriginalId and PatientId both receive the patient id; HostUserId is the
                    // doctor id as a string.
                    Object[] params = {
                            "",
                            "",
                            patient.getPatientId(),
                            hostUserId,
                            patient.getPatientId(),
                            userInfo.getNickName(),
                            userInfo.getProfilePictureThumbnailId(),
                            userInfo.getAge(),
                            userInfo.getGender(),
                            userInfo.getMobile(),
                            userInfo.getLocationCode(),
                            userInfo.getAlpha() // 字母
                            , now
                            , ""
                            , (patient.getJsonTags() == null) ? "" : patient.getJsonTags()
                            , patient.getStatus()};
                    dbQueryRunner.update(sql, params);
                }
                dbQueryRunner.setTransactionSuccessful();
                logger.debug("savePatientList2DB replace " + patients.size() + " records");
            } catch (Exception e) {
                logger.error(e.toString(), e);
            } finally {
                dbQueryRunner.endTransaction();
            }
        }
        //Status状态 更改 未在本次更新的status=2的更新为 status=5
        try {
            String sql = "UPDATE Patient SET Status=? WHERE Status=? AND UpdateTime<?";
            // This runs even when the list is null or empty. A call with no patients therefore
            // moves every status-2 row with UpdateTime older than now to status 5.
            Object[] params = {5, 2, now};
            dbQueryRunner.update(sql, params);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }

        return true;
    }

    /**
     * Single-row REPLACE. Unlike savePatients2DB, it omits the JoinProduct columns, so the
     * replaced row gets their column defaults, and HostUserId is bound as a Long parsed from the
     * doctor id. Returns false for a null patient or on any exception, such as a non-numeric
     * doctor id.
     */
    public boolean savePatient2DB(Patient patient) {
        long now = new Date().getTime();
        DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
        try {
            if (patient != null) {

                UserInfo userInfo = patient.getUserInfo();
                Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
                String sql = " REPLACE into Patient "
                        + " (  OriginalId, HostUserId, PatientId, NickName, ProfilePictureThumbnailId, Age, "
                        + "Gender, Mobile, LocationCode, Alpha, UpdateTime,CreatedRelationTime, "
                        + "TagsJSON, Status) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                Object[] params = {
                        patient.getPatientId(),
                        Long.valueOf(doctor.getDoctorId()),
                        patient.getPatientId(),
                        userInfo.getNickName(),
                        userInfo.getProfilePictureThumbnailId(),
                        userInfo.getAge(),
                        userInfo.getGender(),
                        userInfo.getMobile(),
                        userInfo.getLocationCode(),
                        userInfo.getAlpha() // 字母
                        , now
                        , ""
                        , (patient.getJsonTags() == null) ? "" : patient.getJsonTags()
                        , patient.getStatus()};
                dbQueryRunner.update(sql, params);
                return true;
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }

        return false;
    }

    /**
     * Lists this doctor's patients with status 2 or 5, ordered by Alpha, or returns null when
     * there are none or on error. This String overload takes the user id from the PatientId column
     * and skips LocationCode, Alpha, UpdateTime and the join product columns; the Long overload
     * reads all of those.
     */
    public List<Patient> getPatientListfromDB(String hostUserId) {
        List<Patient> list = null;
        try {
            String sql = "SELECT * from Patient where HostUserId = ? and (Status = ? or Status = ?) order by Alpha";
            String[] params = {hostUserId, "2", "5"};
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
            list = dbQueryRunner.query(sql, new DbQueryRunner.RowHandler() {
                @Override
                public Object handle(Cursor c) {
                    Patient patient = new Patient();
                    UserInfo userInfo = patient.getUserInfo();
                    userInfo.setUserId(c.getLong(c.getColumnIndex("PatientId")));
                    userInfo.setNickName(c.getString(c.getColumnIndex("NickName")));
                    userInfo.setProfilePictureThumbnailId(c.getString(c.getColumnIndex("ProfilePictureThumbnailId")));
                    userInfo.setAge(c.getInt(c.getColumnIndex("Age")));
                    userInfo.setGender(c.getInt(c.getColumnIndex("Gender")));
                    userInfo.setMobile(c.getLong(c.getColumnIndex("Mobile")));
                    patient.setPatientId(c.getString(c.getColumnIndex("PatientId")));
                    patient.setJsonTags(c.getString(c.getColumnIndex("TagsJSON")));
                    patient.setStatus(c.getInt(c.getColumnIndex("Status")));
                    logger.debug(patient.toString());
                    return patient;
                }
            }, params);
            // An empty result becomes null, so callers only test for null.
            logger.debug("getPatientListfromDB get " + list.size() + " records");
            if (list.size() <= 0) {
                list = null;
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return list;
    }

    /**
     * Same query as the String overload. Here the user id comes from OriginalId, and the join
     * product name and icon fill the patient's product fields. A null hostUserId becomes the text
     * "null" through string concatenation.
     */
    public List<Patient> getPatientListfromDB(Long hostUserId) {
        List<Patient> list = null;
        try {
            String sql = "SELECT * from Patient where HostUserId = ? and (Status = ? or Status = ?) order by Alpha";
            String[] params = {hostUserId + "", "2", "5"};
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
            list = dbQueryRunner.query(sql, new DbQueryRunner.RowHandler() {
                @Override
                public Object handle(Cursor c) {
                    Patient patient = new Patient();
                    UserInfo userInfo = patient.getUserInfo();
                    userInfo.setUserId(c.getLong(c.getColumnIndex("OriginalId")));
                    userInfo.setNickName(c.getString(c.getColumnIndex("NickName")));
                    userInfo.setProfilePictureThumbnailId(c.getString(c.getColumnIndex("ProfilePictureThumbnailId")));
                    userInfo.setAge(c.getInt(c.getColumnIndex("Age")));
                    userInfo.setGender(c.getInt(c.getColumnIndex("Gender")));
                    userInfo.setMobile(c.getLong(c.getColumnIndex("Mobile")));
                    userInfo.setLocationCode(c.getString(c.getColumnIndex("LocationCode")));
                    userInfo.setAlpha(c.getString(c.getColumnIndex("Alpha")));
                    userInfo.setUpdateTime(c.getString(c.getColumnIndex("UpdateTime")));
                    patient.setPatientId(c.getString(c.getColumnIndex("PatientId")));
                    patient.setJsonTags(c.getString(c.getColumnIndex("TagsJSON")));
                    patient.setStatus(c.getInt(c.getColumnIndex("Status")));
                    patient.product_name = c.getString(c.getColumnIndex("JoinProductName"));
                    patient.product_icon_id = c.getString(c.getColumnIndex("JoinProductIconId"));
                    logger.debug(patient.toString());
                    return patient;
                }
            }, params);

            logger.debug("getPatientListfromDB get " + list.size() + " records");
            if (list.size() <= 0) {
                list = null;
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return list;
    }

    /**
     * Counts only status-2 rows of this doctor; status 5 is excluded, unlike the list queries.
     * Returns 0 when the query yields no row or throws.
     */
    public int getPatientCountfromDB(long hostUserId) {
        int count = 0;
        try {
            String sql = "SELECT count(*) as patientCount from Patient where HostUserId = ? and Status = ?";
            String[] params = {String.valueOf(hostUserId), "2"};
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
            List<Integer> arrayList = dbQueryRunner.query(sql, new DbQueryRunner.RowHandler() {
                @Override
                public Object handle(Cursor c) {
                    return c.getInt(c.getColumnIndex("patientCount"));
                }
            }, params);
            if (arrayList.size() <= 0) {
                count = 0;
            } else {
                count = arrayList.get(0);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return count;
    }

    /**
     * Lists every stored patient of this doctor regardless of status, ordered by Alpha; returns
     * null when there are none or on error.
     */
    public List<Patient> getAllPatientListfromDB(long hostUserId) {
        List<Patient> list = null;
        try {
            String sql = "SELECT * from Patient where HostUserId = ? order by Alpha";
            String[] params = {String.valueOf(hostUserId)};
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
            list = dbQueryRunner.query(sql, new DbQueryRunner.RowHandler() {
                @Override
                public Object handle(Cursor c) {
                    Patient patient = new Patient();
                    UserInfo userInfo = patient.getUserInfo();
                    userInfo.setUserId(c.getLong(c.getColumnIndex("OriginalId")));
                    userInfo.setNickName(c.getString(c.getColumnIndex("NickName")));
                    userInfo.setProfilePictureThumbnailId(c.getString(c.getColumnIndex("ProfilePictureThumbnailId")));
                    userInfo.setAge(c.getInt(c.getColumnIndex("Age")));
                    userInfo.setGender(c.getInt(c.getColumnIndex("Gender")));
                    userInfo.setMobile(c.getLong(c.getColumnIndex("Mobile")));
                    userInfo.setLocationCode(c.getString(c.getColumnIndex("LocationCode")));
                    userInfo.setAlpha(c.getString(c.getColumnIndex("Alpha")));
                    userInfo.setUpdateTime(c.getString(c.getColumnIndex("UpdateTime")));
                    patient.setPatientId(c.getString(c.getColumnIndex("PatientId")));
                    patient.setJsonTags(c.getString(c.getColumnIndex("TagsJSON")));
                    patient.setStatus(c.getInt(c.getColumnIndex("Status")));
                    logger.debug(patient.toString());
                    return patient;
                }
            }, params);

            logger.debug("getPatientListfromDB get " + list.size() + " records");
            if (list.size() <= 0) {
                list = null;
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return list;
    }

    /**
     * Looks a patient up by PatientId with status 2 or 5, across all host doctors since there is
     * no HostUserId filter. Returns the first row in Alpha order, or null when there is none or on
     * error.
     */
    public Patient getPatientfromDB(long PatientId) {
        Patient list = null;
        try {
            String sql = "SELECT * from Patient where PatientId = ? And (Status = ? or Status = ?)  order by Alpha";
            String[] params = {String.valueOf(PatientId), "2", "5"};
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
            List<Patient> arrayList = dbQueryRunner.query(sql, new DbQueryRunner.RowHandler() {
                @Override
                public Object handle(Cursor c) {
                    Patient patient = new Patient();
                    UserInfo userInfo = patient.getUserInfo();
                    userInfo.setUserId(c.getLong(c.getColumnIndex("OriginalId")));
                    userInfo.setNickName(c.getString(c.getColumnIndex("NickName")));
                    userInfo.setProfilePictureThumbnailId(c.getString(c.getColumnIndex("ProfilePictureThumbnailId")));
                    userInfo.setAge(c.getInt(c.getColumnIndex("Age")));
                    userInfo.setGender(c.getInt(c.getColumnIndex("Gender")));
                    userInfo.setMobile(c.getLong(c.getColumnIndex("Mobile")));
                    userInfo.setLocationCode(c.getString(c.getColumnIndex("LocationCode")));
                    userInfo.setAlpha(c.getString(c.getColumnIndex("Alpha")));
                    userInfo.setUpdateTime(c.getString(c.getColumnIndex("UpdateTime")));
                    patient.setPatientId(c.getString(c.getColumnIndex("PatientId")));
                    patient.setJsonTags(c.getString(c.getColumnIndex("TagsJSON")));
                    patient.setStatus(c.getInt(c.getColumnIndex("Status")));
                    return patient;
                }
            }, params);

            logger.debug("getPatientfromDB get " + arrayList.size() + " records");
            if (arrayList.size() <= 0) {
                list = null;
            } else {
                list = arrayList.get(0);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return list;
    }

    /**
     * Looks a patient up by the Mobile column, comparing it with the given text under status 2 or
     * 5. Returns the first row in Alpha order, or null.
     */
    public Patient getPatientfromDB(String Account) {
        Patient list = null;
        try {
            String sql = "SELECT * from Patient where Mobile = ? And (Status = ? or Status = ?)  order by Alpha";
            String[] params = {String.valueOf(Account), "2", "5"};
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
            List<Patient> arrayList = dbQueryRunner.query(sql, new DbQueryRunner.RowHandler() {
                @Override
                public Object handle(Cursor c) {
                    Patient patient = new Patient();
                    UserInfo userInfo = patient.getUserInfo();
                    userInfo.setUserId(c.getLong(c.getColumnIndex("OriginalId")));
                    userInfo.setNickName(c.getString(c.getColumnIndex("NickName")));
                    userInfo.setProfilePictureThumbnailId(c.getString(c.getColumnIndex("ProfilePictureThumbnailId")));
                    userInfo.setAge(c.getInt(c.getColumnIndex("Age")));
                    userInfo.setGender(c.getInt(c.getColumnIndex("Gender")));
                    userInfo.setMobile(c.getLong(c.getColumnIndex("Mobile")));
                    userInfo.setLocationCode(c.getString(c.getColumnIndex("LocationCode")));
                    userInfo.setAlpha(c.getString(c.getColumnIndex("Alpha")));
                    userInfo.setUpdateTime(c.getString(c.getColumnIndex("UpdateTime")));
                    patient.setPatientId(c.getString(c.getColumnIndex("PatientId")));
                    patient.setJsonTags(c.getString(c.getColumnIndex("TagsJSON")));
                    patient.setStatus(c.getInt(c.getColumnIndex("Status")));
                    return patient;
                }
            }, params);

            logger.debug("getPatientfromDB get " + arrayList.size() + " records");
            if (arrayList.size() <= 0) {
                list = null;
            } else {
                list = arrayList.get(0);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return list;
    }

    /**
     * Replaces the tags JSON of one patient of one doctor. The result is true whenever no
     * exception occurs, including when no row matched.
     */
    public boolean updatePatientJsonTag(long hostUserId, long originalId, String tags) {
        boolean operationHasError = false;
        try {
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
            String sql = "UPDATE Patient SET TagsJSON=? WHERE OriginalId=? And HostUserId = ?";
            Object[] params = {tags, originalId, hostUserId};
            dbQueryRunner.update(sql, params);
        } catch (Exception e) {
            operationHasError = true;
            logger.error(e.toString(), e);
        }
        return !operationHasError;
    }

    /**
     * Sets Status for the row matched by OriginalId and HostUserId; returns false only when the
     * update throws, not when nothing matched.
     */
    public boolean updatePatientRelation(long hostUserId, long patientOriginalId, int newStatus) {
        boolean operationHasError = false;
        try {
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
            String sql = "UPDATE Patient SET Status=? WHERE OriginalId=? And HostUserId = ?";
            Object[] params = {newStatus, patientOriginalId, hostUserId};
            dbQueryRunner.update(sql, params);
        } catch (Exception e) {
            operationHasError = true;
            logger.error(e.toString(), e);
        }
        return !operationHasError;
    }

    /**
     * Same update as the long overload, with the host id bound as a string.
     */
    public boolean updatePatientRelation(String hostUserId, long patientOriginalId, int newStatus) {
        boolean operationHasError = false;
        try {
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
            String sql = "UPDATE Patient SET Status=? WHERE OriginalId=? And HostUserId = ?";
            Object[] params = {newStatus, patientOriginalId, hostUserId};
            dbQueryRunner.update(sql, params);
        } catch (Exception e) {
            operationHasError = true;
            logger.error(e.toString(), e);
        }
        return !operationHasError;
    }

    /**
     * Records the joined product name and icon for a patient. The host is matched by the current
     * doctor's UserInfo user id rather than getDoctorId; returns false only on an exception.
     */
    public boolean updatePatientVip(long patientOriginalId, String product_name, String product_icon_id) {
        boolean operationHasError = false;
        try {
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
            String sql = "UPDATE Patient SET JoinProductName=?, JoinProductIconId = ? WHERE OriginalId=? And HostUserId = ?";
            Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
            Object[] params = {product_name, product_icon_id, patientOriginalId, doctor.getUserInfo().getUserId()};
            dbQueryRunner.update(sql, params);
        } catch (Exception ex) {
            operationHasError = true;
            logger.error(ex.toString(), ex);
        }
        return !operationHasError;
    }

    /**
     * Like the other status updates, but matches the patient by PatientId instead of OriginalId.
     */
    public boolean updatePatientRelation(long hostUserId, String patientId, int newStatus) {
        boolean operationHasError = false;
        try {
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
            String sql = "UPDATE Patient SET Status=? WHERE PatientId=? And HostUserId = ?";
            Object[] params = {newStatus, patientId, hostUserId};
            dbQueryRunner.update(sql, params);
        } catch (Exception e) {
            operationHasError = true;
            logger.error(e.toString(), e);
        }
        return !operationHasError;
    }

    /**
     * Blocking fetch of one patient's details, which are also saved locally through savePatient2DB
     * before returning. Returns null when there is no result or payload. It also returns null on
     * any exception, such as a missing patient object or a missing tags array (getJSONArray
     * throws); then nothing is saved.
     */
    public Patient getPatientDetailSync(Context context, String doctorId,
                                        String patientUserId) {
        try {
            String urlService = AppContext.getAppContext().getServiceAddress("health_service");
            String url = urlService + "/v1"
                    + "/doctor/patients/get_info";
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
            JSONUtils.addJSONParam(jsonObj, "patient_id", patientUserId);
            ResultData resultData = HttpRequestUtil.sendRequestSync(url,
                    jsonObj, context);
            if (resultData != null) {
                JSONObject msgData = resultData.getJsonObject();
                if (msgData != null) {
                    JSONObject jsonPatientDetail = msgData
                            .optJSONObject("patient");
                    Patient patient = new Patient();
                    patient.setPatientId(jsonPatientDetail.optString("patient_id"));
                    UserInfo userInfo = patient.getUserInfo();
                    userInfo.setUserId(jsonPatientDetail.optLong("original_id"));
                    userInfo.setNickName(jsonPatientDetail
                            .optString("nick_name"));
                    userInfo.setProfilePictureThumbnailId(jsonPatientDetail
                            .optString("profile_picture_thumbnail_id"));
                    userInfo.setAlpha(jsonPatientDetail.optString("alpha"));
                    userInfo.setGender(jsonPatientDetail.optInt("gender"));
                    userInfo.setAge(jsonPatientDetail.optInt("age"));
                    userInfo.setMobile(jsonPatientDetail.optLong("mobile"));
                    userInfo.setLocationCode(jsonPatientDetail
                            .optString("location_code"));
                    patient.setProfilePicOriginalId(jsonPatientDetail
                            .optString("profile_picture_original_id"));
                    patient.setJsonTags(jsonPatientDetail.getJSONArray("tags")
                            .toString());
                    savePatient2DB(patient);
                    return patient;
                }
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return null;
    }

    /**
     * Asynchronous variant of getPatientDetailSync. When offline, the handler gets NETWORK_ERROR
     * immediately and no request is sent.
     */
    public void getPatientDetailAsync(Context context, String doctorId,
                                      String patientUserId,
                                      final DataHandler<Patient> dataHandler) {
        if (!CheckNetUtil.checkNetWork(context)) {
            if (dataHandler != null) {
                dataHandler.onData(HttpRequestUtil.NETWORK_ERROR,
                        "network is unreachable", null);
            }
        } else {
            HttpServiceHandler<Patient> httpServiceHandler = new HttpServiceHandler<Patient>(
                    dataHandler) {
                @Override
                public void onResponse(int code, String reason, JSONObject msgData) {
                    if (code == 1) {
                        try {
                            // With code 1 but a null payload, or a null handler, the handler is
                            // not called at all.
                            if (getDataHandler() != null && msgData != null) {
                                JSONObject jsonPatientDetail = msgData
                                        .optJSONObject("patient");
                                Patient patient = new Patient();
                                patient.setPatientId(jsonPatientDetail.optString("patient_id"));
                                UserInfo userInfo = patient.getUserInfo();
                                userInfo.setUserId(jsonPatientDetail
                                        .optLong("original_id"));
                                userInfo.setNickName(jsonPatientDetail
                                        .optString("nick_name"));
                                userInfo.setProfilePictureThumbnailId(jsonPatientDetail
                                        .optString("profile_picture_thumbnail_id"));
                                userInfo.setAlpha(jsonPatientDetail
                                        .optString("alpha"));
                                userInfo.setGender(jsonPatientDetail
                                        .optInt("gender"));
                                userInfo.setAge(jsonPatientDetail.optInt("age"));
                                userInfo.setMobile(jsonPatientDetail
                                        .optLong("mobile"));
                                userInfo.setLocationCode(jsonPatientDetail
                                        .optString("location_code"));
                                patient.setProfilePicOriginalId(jsonPatientDetail
                                        .optString("profile_picture_original_id"));
                                // getJSONArray throws when tags is missing; the catch below then
                                // reports the same code with null data.
                                patient.setJsonTags(jsonPatientDetail
                                        .getJSONArray("tags").toString());

                                JSONObject jsonProductDetail = jsonPatientDetail.optJSONObject("product_info");
                                // product_info is optional. When present, its icon id is also
                                // copied onto the patient, but savePatient2DB does not write
                                // product columns.
                                if (jsonProductDetail != null) {
                                    ProductInfo productInfo = new ProductInfo();
                                    productInfo.product_level = jsonProductDetail.optInt("product_level");
                                    productInfo.product_name = jsonProductDetail.optString("product_name");
                                    productInfo.period_end_time = jsonProductDetail.optString("period_end_time");
                                    productInfo.end_time = jsonProductDetail.optString("end_time");
                                    productInfo.call_duration = jsonProductDetail.optString("call_duration");
                                    productInfo.product_icon_id = jsonProductDetail.optString("product_icon_id");
                                    patient.product_icon_id = jsonProductDetail.optString("product_icon_id");
                                    patient.setProductInfo(productInfo);
                                }

                                savePatient2DB(patient);
                                dataHandler.onData(code, reason, patient);
                            }

                        } catch (Exception ex) {
                            if (getDataHandler() != null) {
                                dataHandler.onData(code, reason, null);
                            }
                        }
                    } else {
                        if (getDataHandler() != null) {
                            dataHandler.onData(code, reason, null);
                        }
                    }
                }
            };
            String url = AppContext.getAppContext().getServiceAddress(
                    "health_service");
            url = url + "/v1/doctor/patients/get_info";
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
            JSONUtils.addJSONParam(jsonObj, "patient_id", patientUserId);
            HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
                    httpServiceHandler);
        }
    }

    /**
     * Loads a doctor profile from the legacy service by doctorUserId. A 200 status passes the
     * parsed Doctor with code 1. Codes 108 and 105 go to LoginUIInterface.logoffUI without calling
     * the handler, and any other status reaches the handler with null data.
     */
    public void getDoctorInfo(Context context, String doctorId, String doctorUserId,
                              final DataHandler<Doctor> dataHandler) {
        if (!CheckNetUtil.checkNetWork(context)) {
            if (dataHandler != null) {
                dataHandler.onData(HttpRequestUtil.NETWORK_ERROR,
                        "network is unreachable", null);
            }
        } else {
            String[] url = new String[]{
                    Constants.ServiceDev + "doctor/getDoctorProfile"};
            JSONObject jsonObj = handleCommonJson();
            JSONUtils.addJSONParam(jsonObj, "UserID", doctorUserId);
            RequestParams params = new RequestParams();
            params.addBodyParameter("ht", jsonObj.toString());

            HttpUtils http = new HttpUtils();
            http.send(HttpRequest.HttpMethod.POST, url[0], params,
                    new RequestCallBack<Object>() {

                        @Override
                        public void onSuccess(ResponseInfo<Object> responseInfo) {
                            try {
                                JSONObject jsonResult = new JSONObject(
                                        (String) responseInfo.result)
                                        .optJSONObject("Result");
                                int code = jsonResult.optInt("Status");
                                if (code == 200) {
                                    JSONObject jsonDoctorDetail = jsonResult.optJSONObject("DetailInfo");
                                    Doctor doctor = parseDortorDetail(jsonDoctorDetail);
                                    // parseDortorDetail returns null when DetailInfo is missing;
                                    // the handler is then not called.
                                    if (doctor != null) {
                                        dataHandler.onData(1, "", doctor);
                                    }
                                } else if (code == 108) {
                                    LoginUIInterface.logoffUI(108);
                                } else if (code == 105) {
                                    LoginUIInterface.logoffUI(105);
                                } else {
                                    dataHandler.onData(code, "", null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Network failure reports code 0, and the toast appears only when the
                        // device is currently offline.
                        @Override
                        public void onFailure(HttpException error, String msg) {
                            dataHandler.onData(0, "", null);
                            if (!CheckNetUtil.checkNetWork(AppContext.getAppContext())) {
                                Toast.makeText(AppContext.getAppContext(), R.string.network_unreached, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }

    }

    /**
     * Parses the legacy PascalCase profile object; returns null for null input. The avatar goes to
     * the original picture id, and the Doctor gets a new UserInfo holding only nickname and
     * gender.
     */
    private Doctor parseDortorDetail(JSONObject jsonDoctorDetail) {
        Doctor doctor = null;
        if (jsonDoctorDetail != null) {
            doctor = new Doctor();
            UserInfo user = new UserInfo();
            doctor.setDoctorId(jsonDoctorDetail.optString("DoctorID"));
            user.setNickName(jsonDoctorDetail.optString("DoctorName"));
            user.setGender(jsonDoctorDetail.optInt("Gender"));
            doctor.setJobTitle(jsonDoctorDetail.optString("JobTitle"));
            doctor.setMedicalJobTitle(jsonDoctorDetail.optString("MedicalJobTitle"));
            doctor.setTeachingTitle(jsonDoctorDetail.optString("TeachJobTitle"));
            doctor.setEducation(jsonDoctorDetail.optString("Education"));
            doctor.setHospitalId(jsonDoctorDetail.optInt("HospitalID"));
            doctor.setHospitalName(jsonDoctorDetail.optString("HospitalName"));
            doctor.setDepartmentId(jsonDoctorDetail.optInt("DepartmentID"));
            doctor.setDepartmentName(jsonDoctorDetail.optString("DepartmentName"));
            doctor.setLocation(jsonDoctorDetail.optString("AreaID"));
            doctor.setTotalPatient(jsonDoctorDetail.optInt("TotalPatient"));
            doctor.setSkill(jsonDoctorDetail.optString("Skill"));
            doctor.setExperiense(jsonDoctorDetail.optString("Resume"));
            doctor.setProfilePicOriginalId(jsonDoctorDetail.optString("Avatar"));
            doctor.setOpenVip(jsonDoctorDetail.optBoolean("OpenService"));
            doctor.setEnableCallMe(jsonDoctorDetail.optBoolean("EnableCallMe"));

            JSONArray jsonTags = jsonDoctorDetail.optJSONArray("Tags");
            // Tags are parsed only when the key holds an array; otherwise the Doctor's tags are
            // left unset.
            if (jsonTags != null) {
                List<Tag> tags = TagManager.getInstance().parseJsonArryTags(
                        jsonTags);
                doctor.setTags(tags);
            }
            doctor.setUserInfo(user);
        }

        return doctor;
    }

    /**
     * Parses a snake_case doctor object, filling the UserInfo already held by the new Doctor. Tags
     * come from the tags array when it is present.
     */
    private Doctor parseDortorInfo(JSONObject jsonDoctorDetail) {
        Doctor doctor = new Doctor();
        doctor.setDoctorId(jsonDoctorDetail.optString("doctor_id"));
        doctor.setProfilePicOriginalId(jsonDoctorDetail
                .optString("profile_picture_original_id"));
        doctor.setHospitalId(jsonDoctorDetail.optInt("hospital_id"));
        doctor.setHospitalName(jsonDoctorDetail.optString("hospital_name"));
        doctor.setDepartmentId(jsonDoctorDetail.optInt("department_id"));
        doctor.setDepartmentName(jsonDoctorDetail.optString("department_name"));
        doctor.setJobTitle(jsonDoctorDetail.optString("job_title"));
        doctor.setTeachingTitle(jsonDoctorDetail.optString("teaching_title"));
        doctor.setExperiense(jsonDoctorDetail.optString("experience"));
        doctor.setTotalPatient(jsonDoctorDetail.optInt("total_patient"));
        String callMe = jsonDoctorDetail.optString("enable_call_me");
        JSONArray jsonTags = jsonDoctorDetail.optJSONArray("tags");
        // Only the exact text "true" enables call-me. A JSON boolean true also gives "true"
        // through optString, while a missing key gives an empty string and therefore false.
        if (callMe.equals("true")) {
            doctor.setEnableCallMe(true);
        } else {
            doctor.setEnableCallMe(false);
        }
        UserInfo userInfo = doctor.getUserInfo();
        userInfo.setUserId(jsonDoctorDetail.optLong("original_id"));
        userInfo.setNickName(jsonDoctorDetail.optString("nick_name"));
        userInfo.setProfilePictureThumbnailId(jsonDoctorDetail
                .optString("profile_picture_thumbnail_id"));
        userInfo.setGender(jsonDoctorDetail.optInt("gender"));
        userInfo.setAge(jsonDoctorDetail.optInt("age"));
        userInfo.setMobile(jsonDoctorDetail.optLong("mobile"));
        userInfo.setLocationCode(jsonDoctorDetail.optString("location_code"));
        userInfo.setAlpha(jsonDoctorDetail.optString("alpha"));

        JSONArray jsonTag = jsonDoctorDetail.optJSONArray("tags");
        if (jsonTag != null) {
            List<Tag> tags = TagManager.getInstance().parseJsonArryTags(
                    jsonTags);
            doctor.setTags(tags);
        }
        // Open service follows the same rule: true only when optString yields "true".
        doctor.setOpenVip(jsonDoctorDetail.optString("open_service").equals("true"));
        //企业医生评级处理
        JSONObject msgRattingInfo = jsonDoctorDetail.optJSONObject("ratting_info");
        if (msgRattingInfo != null) {
            doctor.setComposite_grade(msgRattingInfo.optString("composite_grade"));
            doctor.setGrade_number(msgRattingInfo.optString("number"));
            // first_ratting is read from the doctor object itself, not from inside ratting_info,
            // and only when ratting_info exists.
            JSONObject firstRattingInfo = jsonDoctorDetail.optJSONObject("first_ratting");
            if (firstRattingInfo != null) {
                FirstRatting firstRatting = new FirstRatting();
                firstRatting.setUser_name(firstRattingInfo.optString("user_name"));
                firstRatting.setText(firstRattingInfo.optString("text"));
                firstRatting.setRatting_value(firstRattingInfo.optString("ratting_value"));
                firstRatting.setCreated_time(firstRattingInfo.optString("created_time"));
                firstRatting.setExtra_info(firstRattingInfo.optString("extra_info"));
                doctor.setFirstRatting(firstRatting);
            }
        }
        return doctor;
    }

    /**
     * Releases a patient from this doctor on the health service, built from
     * Constants.HEALTH_SERVICE rather than getServiceAddress. When offline, the handler gets
     * NETWORK_ERROR at once and no request is sent.
     */
    public void release(Context context, String doctorId, String patientUserId, final DataHandler dataHandler) {
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, "network is unreachable", null);
                }
            } else {
                HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
                    @Override
                    public void onResponse(int code, String reason, JSONObject msgData) {
                        // Code 1 passes the raw payload; any other code passes null data with the
                        // server's reason.
                        if (code == 1) {
                            try {
                                if (getDataHandler() != null) {
                                    getDataHandler().onData(code, reason, msgData);
                                }
                            } catch (Exception ex) {
                                logger.error(ex.toString(), ex);

                            }
                        } else {
                            if (getDataHandler() != null) {
                                getDataHandler().onData(code, reason, null);
                            }
                        }
                    }

                    public void onError(int errCode, String obj, Throwable e) {
                        super.onError(errCode, obj, e);
                        logger.error("code=" + String.valueOf(errCode) + ",resson=" + obj);
                        if (getDataHandler() != null) {
                            getDataHandler().onData(errCode, obj, null);
                        }
                    }
                };

                String url = Constants.HEALTH_SERVICE + "/v1/doctor/patients/release";

                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
                JSONUtils.addJSONParam(jsonObj, "patient_id", patientUserId);
                JSONUtils.addJSONParam(jsonObj, "applicationID", "4");
                HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Toggles the doctor's call-me setting. The flag is sent as the string "true" or "false", not
     * as a JSON boolean.
     */
    public void enableCallMe(Context context, String doctorId, boolean enable, final DataHandler dataHandler) {
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, "network is unreachable", null);
                }
            } else {
                HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
                    @Override
                    public void onResponse(int code, String reason, JSONObject msgData) {
                        if (code == 1) {
                            try {
                                if (getDataHandler() != null) {
                                    getDataHandler().onData(code, reason, msgData);
                                }
                            } catch (Exception ex) {
                                logger.error(ex.toString(), ex);

                            }
                        } else {
                            if (getDataHandler() != null) {
                                getDataHandler().onData(code, reason, null);
                            }
                        }
                    }

                    public void onError(int errCode, String obj, Throwable e) {
                        super.onError(errCode, obj, e);
                        logger.error("code=" + String.valueOf(errCode) + ",resson=" + obj);
                        if (getDataHandler() != null) {
                            getDataHandler().onData(errCode, obj, null);
                        }
                    }
                };
                String urlService = AppContext.getAppContext().getServiceAddress("health_service");

                String url = urlService + "/v1/doctor/enable_call_me";

                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
                if (enable) {
                    JSONUtils.addJSONParam(jsonObj, "enable_call_me", "true");
                } else {
                    JSONUtils.addJSONParam(jsonObj, "enable_call_me", "false");
                }
                HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Sets the doctor's profile picture to an already uploaded object id, sent as object_id.
     */
    public void updateDoctorHeader(Context context, String doctorId,
                                   String headerImageId, final DataHandler dataHandler) {
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler.onData(HttpRequestUtil.NETWORK_ERROR,
                            "network is unreachable", null);
                }
            } else {
                HttpServiceHandler httpServiceHandler = new HttpServiceHandler(
                        dataHandler) {
                    @Override
                    public void onResponse(int code, String reason, JSONObject msgData) {
                        if (code == 1) {
                            try {
                                if (getDataHandler() != null) {
                                    getDataHandler().onData(code, reason,
                                            msgData);
                                }

                            } catch (Exception ex) {
                                logger.error(ex.toString(), ex);

                            }
                        } else {
                            if (getDataHandler() != null) {
                                getDataHandler().onData(code, reason, null);
                            }
                        }
                    }

                    public void onError(int errCode, String obj, Throwable e) {
                        super.onError(errCode, obj, e);
                        logger.error("code=" + String.valueOf(errCode)
                                + ",resson=" + obj);
                        if (getDataHandler() != null) {
                            getDataHandler().onData(errCode, obj, null);
                        }
                    }
                };
                String urlService = AppContext.getAppContext()
                        .getServiceAddress("health_service");

                String url = urlService + "/v1/doctor/profile/picture/update";

                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
                JSONUtils.addJSONParam(jsonObj, "object_id", headerImageId);
                HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
                        httpServiceHandler);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Pushes edited profile fields to the health service. If getTeachingTitle returns null, equals
     * throws; the exception is logged, no request is sent and the handler is never called.
     */
    public void updateDoctorInfo(Context context, Doctor doctor,
                                 final DataHandler dataHandler) {
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler.onData(HttpRequestUtil.NETWORK_ERROR,
                            "network is unreachable", null);
                }
            } else {
                HttpServiceHandler httpServiceHandler = new HttpServiceHandler(
                        dataHandler) {
                    @Override
                    public void onResponse(int code, String reason, JSONObject msgData) {
                        if (code == 1) {
                            try {
                                if (getDataHandler() != null) {
                                    getDataHandler().onData(code, reason,
                                            msgData);
                                }

                            } catch (Exception ex) {
                                logger.error(ex.toString(), ex);

                            }
                        } else {
                            if (getDataHandler() != null) {
                                getDataHandler().onData(code, reason, null);
                            }
                        }
                    }

                    public void onError(int errCode, String obj, Throwable e) {
                        super.onError(errCode, obj, e);
                        logger.error("code=" + String.valueOf(errCode)
                                + ",resson=" + obj);
                        if (getDataHandler() != null) {
                            getDataHandler().onData(errCode, obj, null);
                        }
                    }
                };
                String url = Constants.HEALTH_SERVICE
                        + "/v1/doctor/update_info";

                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "doctor_id",
                        doctor.getDoctorId());
                JSONUtils.addJSONParam(jsonObj, "doctor_name",
                        doctor.getUserInfo().getNickName());
                JSONUtils.addJSONParam(jsonObj, "hospital_id",
                        doctor.getHospitalId());
                JSONUtils.addJSONParam(jsonObj, "department_id",
                        doctor.getDepartmentId());
                JSONUtils
                        .addJSONParam(jsonObj, "job_title", doctor.getJobTitle());
                //教授（1）、副教授（2）、讲师（3）、助教（4）
                if (doctor.getTeachingTitle().equals("教授")) {
                    JSONUtils.addJSONParam(jsonObj, "teaching_title", 1);
                }
                // Separate if statements; the four strings differ, so at most one matches. A title
                // outside the four adds no teaching_title key, and for example a "讲师" title is
                // sent as 3.
                if (doctor.getTeachingTitle().equals("副教授")) {
                    JSONUtils.addJSONParam(jsonObj, "teaching_title", 2);
                }
                if (doctor.getTeachingTitle().equals("讲师")) {
                    JSONUtils.addJSONParam(jsonObj, "teaching_title", 3);
                }
                if (doctor.getTeachingTitle().equals("助教")) {
                    JSONUtils.addJSONParam(jsonObj, "teaching_title", 4);
                }
                // The skill field takes the doctor's tags JSON, and experience takes
                // getExperiense.
                JSONUtils.addJSONParam(jsonObj, "skill", doctor.getJsonTags());
                JSONUtils.addJSONParam(jsonObj, "experience",
                        doctor.getExperiense());
                HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
                        httpServiceHandler);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Blocking poll of the doctor's counters; returns quietly when offline. Example: relation 2,
     * recommendation 0, vip 1 and invited 3 start getNewRelations and handleNewVipPatients, skip
     * recommendations, and send message 603 carrying 3.
     */
    public void getCounts(Context context, String doctorId) {
        if (!CheckNetUtil.checkNetWork(context)) {
            return;
        }
        try {
            String urlService = AppContext.getAppContext().getServiceAddress("health_service");
            String url = urlService + "/v1/doctor/counts";
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
            ResultData resultData = HttpRequestUtil.sendRequestSync(url,
                    jsonObj, context);
            if (resultData != null) {
                JSONObject msgData = resultData.getJsonObject();
                if (msgData != null) {
                    Counts counts = new Counts();
                    counts.setNewInvitedPatientCount(msgData.optInt("new_invited_patient_count"));
                    counts.setNewRelationCount(msgData.optInt("new_relation_count"));
                    counts.setNewRecommendationCount(msgData.optInt("new_recommendation_count"));
                    // Each positive counter starts its own follow-up; a zero or missing counter
                    // (optInt gives 0) skips it.
                    if (counts.getNewRelationCount() > 0) {
                        getNewRelations(context, doctorId);
                    }
                    if (counts.getNewRecommendationCount() > 0) {
                        RecommendationManager.getInstance().getRecommendations(context, doctorId);
                    }
                    //获取vip 新的通知信息
                    if (msgData.optInt("new_vip_count") > 0) {
                        handleNewVipPatients(context, doctorId);
                    }
                    // The invited count is sent only when a new-count handler is registered;
                    // otherwise it is dropped.
                    if (counts.getNewInvitedPatientCount() > 0
                            && AppContext.getAppContext().getNewCountDoctorHandle() != null) {

                        Message msg = new Message();
                        msg.what = 603;
                        Bundle bundle = new Bundle();
                        bundle.putInt(Constants.Counts.NEW_INVITED_PATIENT_COUNT,
                                counts.getNewInvitedPatientCount());
                        msg.setData(bundle);
                        AppContext.getAppContext().getNewCountDoctorHandle().sendMessage(msg);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * In the background, loads the relation history. Only when that returns a non-empty list, the
     * first entry's change time is reported through updateReadRelationTime, and message 602 is
     * posted once that succeeds.
     */
    private void getNewRelations(final Context context,
                                 final String doctorId) {
        new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                Context context = (Context) params[0];
                String doctorId = (String) params[1];
                if (context != null && doctorId != null) {
                    List<Relation> list = getRelationChangeHistory(context,
                            doctorId);
                    if (list != null && list.size() > 0) {
                        boolean isUpdateSuccessed = updateReadRelationTime(
                                context, doctorId,
                                list.get(0).getRelationChangeTime());
                        if (isUpdateSuccessed) {
                            Message msg = new Message();
                            msg.what = 602;
                            if (AppContext.getAppContext()
                                    .getNewCountDoctorHandle() != null) {
                                AppContext.getAppContext()
                                        .getNewCountDoctorHandle()
                                        .sendMessage(msg);
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void object) {
                super.onPostExecute(object);
            }
        }.execute(context, doctorId);
    }

    /**
     * 处理达到vip需要连接的通知信息
     */
    private void handleNewVipPatients(final Context context, final String doctorId) {
        // Loads VIP changes in the background and handles them on the main thread. At most one
        // popup results per call. The first entry that shows one sets the shared notification
        // flag, so the next valid entry reaches the break. The loop also stops at the first entry
        // with a null patient, product name or icon.
        new AsyncTask<Object, Void, List<VipPatient.NewVipPatient>>() {
            @Override
            protected List<VipPatient.NewVipPatient> doInBackground(Object... params) {
                Context c = (Context) params[0];
                String id = (String) params[1];
                List<VipPatient.NewVipPatient> vipPatientList = null;
                if (c != null && id != null) {
                    vipPatientList = getNewVipPatients(c, id);
                }
                return vipPatientList;
            }

            @Override
            protected void onPostExecute(List<VipPatient.NewVipPatient> result) {
                if (result != null && result.size() > 0) {
                    final AppContext appContext = AppContext.getAppContext();
                    for (final VipPatient.NewVipPatient vipPatient : result) {
                        if (vipPatient.patient != null) {
                            if (vipPatient.product_name != null && vipPatient.product_icon_id != null) {
                                if (!appContext.isShowingRecommendNotificationUI()) {
                                    appContext.setShowingRecommendNotificationUI(true);
                                    //更改本地状态
                                    updatePatientVip(vipPatient.patient.original_id, vipPatient.product_name, vipPatient.product_icon_id);

                                    Message msg = new Message();
                                    msg.what = 606;
                                    if (AppContext.getAppContext().getNewCountDoctorHandle() != null) {
                                        AppContext.getAppContext().getNewCountDoctorHandle().sendMessage(msg);
                                    }
                                    if (AppContext.getAppContext().getNewNoticeHandler() != null) {
                                        AppContext.getAppContext().getNewNoticeHandler().sendMessage(msg);
                                    }
                                    final CommonPopUpWindow tip = new CommonPopUpWindow(
                                            AppContext.getAppContext(), R.layout.dialog_new_vip_patients);
                                    tip.registerClick(R.id.txt_yes, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            tip.dismiss();
                                            // Only this click clears the shared flag, which both
                                            // VIP and relation popups check before showing.
                                            appContext.setShowingRecommendNotificationUI(false);
                                        }
                                    });
                                    // The popup shows the start time, the end time after a "valid
                                    // until" prefix, and the patient name with the new product
                                    // name.
                                    tip.setTextContent(R.id.txt_time, vipPatient.start_time);
                                    tip.setTextContent(R.id.txt_period, "有效期至：" + vipPatient.end_time);
                                    tip.setTextContent(R.id.txt_content, vipPatient.patient_name + "已升级为" + vipPatient.product_name);
                                } else {
                                    //弹出框通知不显示 后属于其他通知
                                    break;
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }.execute(context, doctorId);
    }

    /**
     * 获取最近加入Vip的服务/离开Vip服务的用户列表
     */
    public List<VipPatient.NewVipPatient> getNewVipPatients(Context context, String doctorId) {
        try {
            if (CheckNetUtil.checkNetWork(context)) {
                String urlService = AppContext.getAppContext().getServiceAddress("health_service");
                String url = urlService + "/v1/doctor/new_vip_patients/list";

                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
                ResultData resultData = HttpRequestUtil.sendRequestSync(url, jsonObj, context);
                if (resultData != null) {
                    JSONObject msgData = resultData.getJsonObject();
                    // The payload is mapped to VipPatient through json2Bean; its new_vip_patients
                    // list is returned as is.
                    VipPatient vipPatient = JSONUtils.json2Bean(msgData.toString(), VipPatient.class);
                    List<VipPatient.NewVipPatient> new_vip_patients = vipPatient.new_vip_patients;
                    if (new_vip_patients != null && new_vip_patients.size() > 0) {
                        return new_vip_patients;
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
        }
        return null;
    }

    /**
     * Sends the relation-history request and returns null; the response is handled only inside the
     * callback. For status 200, each parsed patient gets a confirm dialog, but the shared flag
     * stops the loop after the first dialog. Codes 108 and 105 log the user off, and failures are
     * ignored.
     */
    public List<Relation> getRelationChangeHistory(final Context context, final String doctorId) {
        if (CheckNetUtil.checkNetWork(context)) {
            String url = Constants.ServiceDev + "doctor/getMyPatientRelationHistory";
            JSONObject jsonObj = handleCommonJson();
            RequestParams params = new RequestParams();
            params.addBodyParameter("ht", jsonObj.toString());

            HttpUtils http = new HttpUtils();
            http.send(HttpRequest.HttpMethod.POST, url, params,
                    new RequestCallBack<Object>() {

                        @Override
                        public void onSuccess(ResponseInfo<Object> responseInfo) {
                            try {
                                JSONObject jsonResult = new JSONObject(
                                        (String) responseInfo.result)
                                        .optJSONObject("Result");
                                int code = jsonResult.optInt("Status");
                                if (code == 200) {
                                    List<Patient> list = parseJsonRelationChangeHistory(jsonResult);
                                    if (list != null && list.size() > 0) {
                                        final AppContext appContext = AppContext.getAppContext();
                                        for (final Patient item : list) {
                                            //正在展示提示框，不进行处理
                                            if (!appContext.isShowingRecommendNotificationUI()) {
                                                //先进行标记，此处显示的是否同意提示框也属于通知对象
                                                appContext.setShowingRecommendNotificationUI(true);
                                            } else {
                                                break;
                                            }
                                            final CommonPopUpWindow tip = new CommonPopUpWindow(
                                                    AppContext.getAppContext(), R.layout.dialog_common);
                                            tip.registerClick(R.id.btn_right,
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            tip.dismiss();
                                                            // 医生确认
                                                            doctorConfirm(item.getPatientId(),
                                                                    new DataHandler() {
                                                                        @Override
                                                                        public void onData(
                                                                                int code,
                                                                                String reason,
                                                                                Object data) {
                                                                            if (code == 1) {
                                                                                // newPatient was set by
                                                                                // parseJsonRelationChangeHistory to the count of
                                                                                // status-1 entries; each confirmation lowers it by
                                                                                // one.
                                                                                int count = AppContext
                                                                                        .getAppContext().newPatient;
                                                                                AppContext
                                                                                        .getAppContext().newPatient = count - 1;
                                                                                // The confirmed patient is stored locally with
                                                                                // status 2, and message 605 tells the count handler.
                                                                                item.setStatus(2);
                                                                                savePatient2DB(item);
                                                                                Message msg = new Message();
                                                                                msg.what = 605;
                                                                                if (AppContext
                                                                                        .getAppContext()
                                                                                        .getNewCountDoctorHandle() != null) {
                                                                                    AppContext
                                                                                            .getAppContext()
                                                                                            .getNewCountDoctorHandle()
                                                                                            .sendMessage(
                                                                                                    msg);
                                                                                }

                                                                                Toast.makeText(context,
                                                                                        context.getString(R.string.confirm_success),
                                                                                        Toast.LENGTH_SHORT)
                                                                                        .show();
                                                                            }
                                                                        }
                                                                    });
                                                            // The flag is cleared as soon as the confirm request
                                                            // is sent, not when its answer arrives.
                                                            appContext.setShowingRecommendNotificationUI(false);
                                                        }
                                                    });
                                            tip.registerClick(R.id.btn_left,
                                                    new View.OnClickListener() {

                                                        @Override
                                                        public void onClick(View view) {
                                                            tip.dismiss();
                                                            appContext.setShowingRecommendNotificationUI(false);
                                                        }
                                                    });
                                            // The dialog title is the patient's nickname followed
                                            // by a friend-request question.
                                            tip.setTextContent(
                                                    R.id.txt_title,
                                                    item.getUserInfo().getNickName()
                                                            + "添加你为好友,是否接受");
                                        }

                                    }
                                } else if (code == 108) {
                                    LoginUIInterface.logoffUI(108);
                                } else if (code == 105) {
                                    LoginUIInterface.logoffUI(105);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                        }
                    });
        }
        return null;
    }

    /**
     * Asks the legacy service for the doctor's patient relations, sending only the common fields;
     * the result comes through send.
     */
    public void queryPatientRelationList(final DataHandler handler) {
        String url = Constants.ServiceDev + "doctor/queryPatientRelationList";
        JSONObject jsonObj = handleCommonJson();
        RequestParams params = new RequestParams();
        params.addBodyParameter("ht", jsonObj.toString());
        send(url, params, handler);
    }

    /**
     * Confirms a patient's relation request by UserID; send turns the response into handler calls.
     */
    public void doctorConfirm(String userPatientID, final DataHandler handler) {
        String url = Constants.ServiceDev + "doctor/doctorConfirm";
        JSONObject jsonObj = handleCommonJson();
        JSONUtils.addJSONParam(jsonObj, "UserID", userPatientID);

        RequestParams params = new RequestParams();
        params.addBodyParameter("ht", jsonObj.toString());
        send(url, params, handler);
    }

    /**
     * Fetches a patient profile from the legacy user service. Besides the common fields it adds
     * UserID, and the device, application and doctor ids are put again with the values
     * handleCommonJson already sets.
     */
    public void getPatientProfile(String patientUserId, final DataHandler handler) {
        String url = Constants.ServiceDev + "user/getPatientProfile";
        JSONObject jsonObj = handleCommonJson();
        JSONUtils.addJSONParam(jsonObj, "UserID", patientUserId);
        JSONUtils.addJSONParam(jsonObj, "DeviceID", 2);
        JSONUtils.addJSONParam(jsonObj, "ApplicationID", "4");
        JSONUtils.addJSONParam(jsonObj, "DoctorID", ((Doctor) AppContext.getAppContext().getCurrentUser()).getDoctorId());
        RequestParams params = new RequestParams();
        params.addBodyParameter("ht", jsonObj.toString());
        send(url, params, handler);
    }

    /**
     * Uploads the file at path as multipart part Avatar alongside the common ht field.
     */
    public void uploadAvatar(String path, final DataHandler handler) {
        String url = Constants.ServiceDev + "doctor/uploadAvatar";
        JSONObject jsonObj = handleCommonJson();
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("Avatar", new File(path));
        requestParams.addBodyParameter("ht", jsonObj.toString());
        send(url, requestParams, handler);
    }

    /**
     * Unlike the other legacy calls, it hands the caller's raw xUtils callback the unparsed
     * response, with no status handling or logoff.
     */
    public void queryInvitationList(final RequestCallBack<Object> callBack) {
        String url = Constants.ServiceDev + "doctor/queryInvitationList";
        JSONObject jsonObj = handleCommonJson();
        RequestParams params = new RequestParams();
        params.addBodyParameter("ht", jsonObj.toString());
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
    }

    /**
     * Common legacy request body: doctor id, device id 2, application id "4" and login token. It
     * throws when the current user is null or not a Doctor.
     */
    public JSONObject handleCommonJson() {
        JSONObject jsonObj = new JSONObject();
        Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        JSONUtils.addJSONParam(jsonObj, "DoctorID", doctor.getDoctorId());
        JSONUtils.addJSONParam(jsonObj, "DeviceID", 2);
        JSONUtils.addJSONParam(jsonObj, "ApplicationID", "4");
        JSONUtils.addJSONParam(jsonObj, "LoginToken", doctor.getUserToken());
        return jsonObj;
    }

    /**
     * Sends feedback text and contact info with the device model and OS release. Each of these is
     * replaced by an empty string when null.
     */
    public void advice(String content, String contact, final DataHandler handler) {
        String url = Constants.ServiceDev + "other/advice";
        JSONObject jsonObj = handleCommonJson();
        JSONUtils.addJSONParam(jsonObj, "UserID", ((Doctor) AppContext.getAppContext().getCurrentUser()).getDoctorId());
        JSONUtils.addJSONParam(jsonObj, "Content", content);
        JSONUtils.addJSONParam(jsonObj, "ContactInfo", contact);
        JSONUtils.addJSONParam(jsonObj, "DeviceModel", Build.MODEL != null ? Build.MODEL : "");
        JSONUtils.addJSONParam(jsonObj, "OSVersion", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
        RequestParams params = new RequestParams();
        params.addBodyParameter("ht", jsonObj.toString());
        send(url, params, handler);
    }

    /**
     * Shared POST for the legacy service. Status 200 gives the handler code 1 with the Result
     * object. Codes 108 and 105 call logoffUI without notifying the handler, and any other status
     * gives the handler that code with null data. A response without Result, or a null handler,
     * produces no call.
     */
    public void send(String url, RequestParams params, final DataHandler handler) {
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<Object>() {
            @Override
            public void onSuccess(ResponseInfo<Object> stringResponseInfo) {
                if (stringResponseInfo != null && handler != null) {
                    try {
                        JSONObject jsonResult = new JSONObject((String) stringResponseInfo.result).optJSONObject("Result");
                        if (jsonResult != null) {
                            int code = jsonResult.optInt("Status");
                            if (code == 200) {
                                JSONObject json = new JSONObject((String) stringResponseInfo.result).optJSONObject("Result");
                                if (json != null) {
                                    handler.onData(1, "", json);
                                }
                            } else if (code == 108) {
                                LoginUIInterface.logoffUI(108);
                            } else if (code == 105) {
                                LoginUIInterface.logoffUI(105);
                            } else {
                                handler.onData(code, "", null);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A transport failure gives the handler code 0 with null data; the toast appears
                // only if the device is offline at that moment.
                if (handler != null) {
                    try {
                        handler.onData(0, "", null);
                        if (!CheckNetUtil.checkNetWork(AppContext.getAppContext())) {
                            Toast.makeText(AppContext.getAppContext(), R.string.network_unreached, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    private void saveRelation(List<Relation> list) {
    }

    /**
     * Parses the Result.ListInfo array of the relation history into Patient objects; returns null
     * for an empty or missing array or on error. As a side effect, AppContext.newPatient is set to
     * the number of entries with Status 1. For statuses 1, 2, 1 it becomes 2.
     */
    private List<Patient> parseJsonRelationChangeHistory(JSONObject msgData) {
        try {
            JSONArray relationsJson = msgData.optJSONArray("ListInfo");
            if (relationsJson == null || relationsJson.length() == 0) {
                return null;
            }
            List<Patient> relations = new ArrayList<Patient>();
            int newPatient = 0;
            for (int i = 0; i < relationsJson.length(); i++) {
                JSONObject jsonRelation = relationsJson.optJSONObject(i);
                Patient relation = new Patient();
                relation.setPatientId(jsonRelation.optString("UserID"));
                String relationChangeTime = jsonRelation
                        .optString("RelationChangeTime");
                relation.setLastRelationChangeTime(relationChangeTime);
                relation.setStatus(jsonRelation.optInt("Status"));
                UserInfo user = new UserInfo();
                user.setNickName(jsonRelation.optString("TrueName"));
                relation.setProfilePicOriginalId(jsonRelation.optString("Avatar"));
                user.setGender(jsonRelation.optInt("Gender"));
                user.setAge(jsonRelation.optInt("Age"));
                user.setLocationCode(jsonRelation.optString("AreaID"));
                relation.setUserInfo(user);
                if (jsonRelation.optInt("Status") == 1) {
                    newPatient++;
                }
                relations.add(relation);
            }

            AppContext.getAppContext().newPatient = newPatient;
            return relations;
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
        }
        return null;
    }

    /**
     * Appends one Patient per relation entry to temp and returns temp itself, unchanged when the
     * array is null or empty. Each patient's status is set to flag. With flag 0, the mobile number
     * is replaced by InvitedPhone.
     */
    public List<Patient> parseRelation(List<Patient> temp, JSONArray
            relationsJson, int flag, String tag) {
        if (relationsJson == null || relationsJson.length() == 0) {
            return temp;
        }
        int i = 0;
        if (relationsJson != null) {
            while (i < relationsJson.length()) {
                JSONObject jsonRelation = relationsJson.optJSONObject(i);
                Patient patient = new Patient();
                UserInfo userInfo = new UserInfo();
                userInfo.setMobile(jsonRelation.optLong("MobilePhone"));
                patient.setCreatTime(jsonRelation.optString("RecordCreateTime"));
                userInfo.setGender(jsonRelation.optInt("Gender"));
                patient.product_name = jsonRelation.optInt("Gender") + "";
                userInfo.setNickName(jsonRelation.optString("TrueName"));
                patient.setPatientId(jsonRelation.optString("UserID"));
                userInfo.setUserId(jsonRelation.optLong("UserID"));
                userInfo.setAge(jsonRelation.optInt("Age"));

                // optString never returns null, so this branch always runs. Tags "3,7" become
                // ["3","7"], and a missing key gives [""] because splitting an empty string yields
                // one empty element.
                if (jsonRelation.optString("Tags") != null) {
                    String[] sourceStrArray = jsonRelation.optString("Tags").split(",");
                    JSONArray jsonArray = new JSONArray();
                    for (int m = 0; m < sourceStrArray.length; m++) {
                        String id = sourceStrArray[m];
                        jsonArray.put(id);
                    }
                    patient.setJsonTags(jsonArray.toString());
                }

                if (flag == 0) {
                    userInfo.setMobile(jsonRelation.optLong("InvitedPhone"));
                }
                patient.setUserInfo(userInfo);
                patient.setStatus(flag);

                temp.add(patient);
                i++;
            }
        }
        return temp;
    }

    /**
     * Blocking report of the latest relation change time, formatted as UTC by TimeUtil. Returns
     * true only when the server answers code 1. Offline, a null result (whose getCode throws into
     * the catch) or any other exception gives false.
     */
    public boolean updateReadRelationTime(Context context, String doctorId,
                                          Date latestTime) {
        boolean isUpdateSuccessed = false;
        try {
            if (CheckNetUtil.checkNetWork(context)) {
                String urlService = AppContext.getAppContext()
                        .getServiceAddress("health_service");
                String url = urlService
                        + "/v1/doctor/update_read_relation_time";
                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
                JSONUtils.addJSONParam(jsonObj, "read_relation_time",
                        TimeUtil.formatToUtcDateTime(latestTime));
                ResultData emptyData = HttpRequestUtil.sendRequestSync(url,
                        jsonObj, context);
                if (emptyData.getCode() == 1) {
                    isUpdateSuccessed = true;
                }
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return isUpdateSuccessed;
    }

    /**
     * Opens the doctor's VIP service. Unlike the other health-service calls, non-1 codes still
     * pass the response payload to the handler rather than null.
     */
    public void openVip(final Context context, final DataHandler<JSONObject> dataHandler) {
        try {
            HttpServiceHandler<JSONObject> httpServiceHandler = new HttpServiceHandler<JSONObject>(dataHandler) {
                @Override
                public void onResponse(int code, String reason, JSONObject msgData) {
                    if (code == 1) {
                        try {
                            if (getDataHandler() != null) {
                                getDataHandler().onData(code, reason, msgData);
                            }
                        } catch (Exception ex) {
                            logger.error(ex.toString(), ex);

                        }
                    } else {
                        if (getDataHandler() != null) {
                            getDataHandler().onData(code, reason, msgData);
                        }
                    }
                }

                public void onError(int errCode, String obj, Throwable e) {
                    super.onError(errCode, obj, e);
                    logger.error("code=" + String.valueOf(errCode)
                            + ",resson=" + obj);
                    if (getDataHandler() != null) {
                        getDataHandler().onData(errCode, obj, null);
                    }
                }
            };
            String urlService = AppContext.getAppContext()
                    .getServiceAddress("health_service");
            String url = urlService
                    + "/v1/doctor/vip_serivce/open";
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "doctor_id", ((Doctor) AppContext.getAppContext().getCurrentUser()).getDoctorId());
            HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
                    httpServiceHandler);
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
        }
    }

    /**
     * Fetches the doctor's VIP service details, mapped to VipResponse through json2Bean. Code 1
     * with a null payload calls nothing, and other codes pass the raw payload.
     */
    public void getVipDetail(final Context context, final DataHandler<VipResponse> dataHandler) {
        try {
            HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
                @Override
                public void onResponse(int code, String reason, JSONObject msgData) {
                    if (code == 1) {
                        try {
                            if (getDataHandler() != null && msgData != null) {
                                VipResponse vipResponse = JSONUtils.json2Bean(msgData.toString(), VipResponse.class);
                                getDataHandler().onData(code, reason, vipResponse);
                            }
                        } catch (Exception ex) {
                            logger.error(ex.toString(), ex);

                        }
                    } else {
                        if (getDataHandler() != null) {
                            getDataHandler().onData(code, reason, msgData);
                        }
                    }
                }

                public void onError(int errCode, String obj, Throwable e) {
                    super.onError(errCode, obj, e);
                    logger.error("code=" + String.valueOf(errCode)
                            + ",resson=" + obj);
                    if (getDataHandler() != null) {
                        getDataHandler().onData(errCode, obj, null);
                    }
                }
            };
            String urlService = AppContext.getAppContext()
                    .getServiceAddress("health_service");
            String url = urlService
                    + "/v1/doctor/vip_service/detail";
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "doctor_id", ((Doctor) AppContext.getAppContext().getCurrentUser()).getDoctorId());
            HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
                    httpServiceHandler);
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
        }
    }

    /**
     * Loads this doctor's status-2 and status-5 patients and publishes them to AppContext as a map
     * keyed by user id. The String overload fills that id from PatientId. For duplicate ids the
     * later row wins. When there are no patients, the list is null and the previous AppContext map
     * is left in place.
     */
    public List<Patient> loadAndCachePatients() {
        HashMap<Long, Patient> cachePatientsMap = new HashMap<Long, Patient>();
        Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        List<Patient> list = getPatientListfromDB(doctor.getDoctorId());
        if (list != null) {
            for (Patient item : list) {
                cachePatientsMap.put(item.getUserInfo().getUserId(), item);
            }
            AppContext.getAppContext().setCachePatientsMap(cachePatientsMap);
        }
        return list;
    }
}
