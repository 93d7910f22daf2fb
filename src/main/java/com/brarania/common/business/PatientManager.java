/*
 * Keeps the logged-in patient and the patient's doctors in step across the health service, the
 * patient_login_config preferences, the local Doctor table and AppContext, and wraps the
 * patient-side service calls. Login data runs from a JSON reply through parseJsonPatient into
 * AppContext and preferences, and getPatientFromPrefs rebuilds it later from the saved text.
 * Doctor data runs from replies through the parsers into saveDoctors2DB, saveDoctor2DB or
 * saveRelation, and back out through the getDoctor...fromDB queries. saveDoctors2DB, saveDoctor2DB
 * and saveRelation take the host id from AppContext's current user, so a user must be set before
 * they run. Doctor rows move between status 2 and 5 on list syncs and relation changes. Most
 * requests post a JSON body to a path under the health_service address and report through a
 * DataHandler, while getCounts, getRelationChangeHistory and updateReadRelationTime read
 * sendRequestSync results inside the same call.
 */
package com.brarania.common.business;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.business.chat.ChatDAO;
import com.brarania.common.constant.Constants;
import com.brarania.common.db.DbQueryRunner;
import com.brarania.common.model.ChatSession;
import com.brarania.common.model.Counts;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.DoctorProductInfo;
import com.brarania.common.model.DoctorProducts;
import com.brarania.common.model.FirstRatting;
import com.brarania.common.model.Patient;
import com.brarania.common.model.PayTypeUse;
import com.brarania.common.model.RattingInfo;
import com.brarania.common.model.RatttingDoctor;
import com.brarania.common.model.Relation;
import com.brarania.common.model.RemainDuration;
import com.brarania.common.model.ResultData;
import com.brarania.common.model.Tag;
import com.brarania.common.model.UserInfo;
import com.brarania.common.model.WithDraw;
import com.brarania.common.ui.common.CircularImage;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.uiflow.UITransition;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.common.util.JSONUtils;
import com.brarania.common.util.TimeUtil;
import com.brarania.patient.ui.profile.controller.CashBackActivity;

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
 * 管理患者信息
 */
public class PatientManager {

    /**
     * Shared by all instance methods; most parse, storage and request failures are logged through
     * it and then answered with null, false or an empty list instead of being rethrown.
     */
    private static Logger logger = LoggerFactory
            .getLogger(PatientManager.class);

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the single manager, the
     * first time getInstance reads its field, and class initialization runs once even with
     * concurrent callers.
     */
    static class PatientManagerHolder {
        static PatientManager patientManager = new PatientManager();
    }

    /**
     * Private so getInstance is the only way to reach the manager; it holds no fields of its own,
     * so all state lives in AppContext, preferences and the database.
     */
    private PatientManager(){

    }

    public static PatientManager getInstance(){
        return PatientManagerHolder.patientManager;
    }

    /**
     * Marks the session as logged in from a login reply and persists the raw reply under
     * user_info, so getPatientFromPrefs can rebuild the same Patient later. The in-memory steps
     * run before the try: when parseJsonPatient fails on a missing key the current user becomes
     * null, yet the login flag is still raised. Returns false only when the preference step
     * throws.
     */
    public boolean savePatient(Context context, JSONObject msgData) {
        boolean value = true;
        Patient patient = parseJsonPatient(msgData);
        setAppContextUser(patient);
        AppContext.getAppContext().setLogin(true);
        try {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "patient_login_config", Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // The offline flag is cleared only inside the try, so it keeps its old value when
            // getSharedPreferences or edit throws.
            AppContext.getAppContext().setLoginOffLine(false);
            editor.putBoolean("isLogin", true);
            editor.putString("user_info", msgData.toString());
            // getString throws when last_flag is absent; that happens before apply, so none of the
            // three edits is written, while the AppContext login state set above stays.
            editor.putString("last_flag", msgData.getString("last_flag"));
            // apply writes to disk asynchronously, so the method returns true before the values
            // are stored there; reads through the same SharedPreferences object already see them.
            editor.apply();
        }catch (Exception e){
            logger.error(e.toString(), e);
            value =  false;
        }
        return value;
    }

    /**
     * Rebuilds the logged-in patient from the JSON saved by savePatient. The result has three
     * forms: null when preferences are unavailable or anything throws, a blank new Patient when
     * nothing was saved, and otherwise the parsed patient, which is also made the current user. A
     * saved reply that no longer parses yields null and also sets the current user to null.
     */
    public Patient getPatientFromPrefs(Context context) {
        Patient patient = null;
        try {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "patient_login_config", Context.MODE_PRIVATE);
            if(sharedPrefs == null){
                return null;
            }
            String userInfo = sharedPrefs.getString("user_info", null);
            if(userInfo != null){
                patient = parseJsonPatient( new JSONObject(userInfo) );
            }else {
                // The blank patient is returned without touching AppContext, so the current user
                // is left as it was.
                return new Patient();
            }
            setAppContextUser(patient);
        }catch (Exception e){
            logger.error(e.toString(), e);
            return null;
        }
        return patient;
    }

    /**
     * Every current-user change passes through here, so a failure inside AppContext is logged
     * instead of breaking login or restore.
     */
    public void setAppContextUser(Patient user) {
        try {
            AppContext.getAppContext().setCurrentUser(user);
        }catch (Exception e){
            logger.error(e.toString(), e);
        }
    }

    /**
     * Refreshes the existing current user in place instead of replacing it, so objects already
     * holding that Patient see the new values. Only ids, profile fields, last flag and birthday
     * are copied; user token and access token stay as they were. The current user must already be
     * a Patient with a UserInfo, or the cast or the first getter throws to the caller.
     */
    public void copy2ContextUser(Patient user) {
        Patient patient = (Patient)(AppContext.getAppContext().getCurrentUser());
        UserInfo userInfo = patient.getUserInfo();
        userInfo.setUserId(user.getUserInfo().getUserId());
        userInfo.setProfilePictureThumbnailId(user.getUserInfo().getProfilePictureThumbnailId());
        userInfo.setNickName(user.getUserInfo().getNickName());
        userInfo.setLocationCode(user.getUserInfo().getLocationCode());
        userInfo.setMobile(user.getUserInfo().getMobile());
        userInfo.setGender(user.getUserInfo().getGender());
        patient.setPatientId(user.getPatientId());
        patient.setLastFlag(user.getLastFlag());
        patient.setProfilePicOriginalId(user.getProfilePicOriginalId());
        patient.setBackgroundImageId(user.getBackgroundImageId());
        patient.setBirthday(user.getBirthday());
        // Birthday is mirrored into AppContext because getPatientInfo fills its Patient's birthday
        // from there rather than from the reply.
        AppContext.getAppContext().setProfileBirthday(user.getBirthday());
    }

    /**
     * Every key is read with a get method, so one missing or mistyped key aborts the whole parse
     * and returns null; no partly filled Patient escapes. The nick name is taken from the
     * doctor_name key. Because the AppContext birthday is set on the last line of the try, it
     * changes only after all other fields parsed.
     */
    private Patient parseJsonPatient(JSONObject msgData){
        Patient patient = null;
        try {
            patient = new Patient();
            UserInfo userInfo = patient.getUserInfo();
            userInfo.setUserId(msgData.getLong("user_id"));
            userInfo.setProfilePictureThumbnailId(msgData.getString("profile_picture_thumbnail_id"));
            userInfo.setNickName(msgData.getString("doctor_name"));
            userInfo.setLocationCode(msgData.getString("location_code"));
            userInfo.setMobile(msgData.getLong("mobile"));
            userInfo.setGender(msgData.getInt("gender"));
            patient.setPatientId(msgData.getString("patient_id"));
            patient.setUserToken(msgData.getString("user_token"));
            patient.setAccessToken(msgData.getString("access_token"));
            patient.setLastFlag(msgData.getInt("last_flag"));
            patient.setProfilePicOriginalId(msgData.getString("profile_picture_original_id"));
            patient.setBackgroundImageId(msgData.getString("background_id"));
            patient.setBirthday(msgData.getString("birthday"));
            AppContext.getAppContext().setProfileBirthday(msgData.getString("birthday"));
        }catch (Exception e){
            logger.error(e.toString(), e);
            patient = null;
        }

        return patient;
    }

    /**
     * This returns null for null data, a missing "doctors" key, or any parse error, and an empty
     * list for an empty array. Optional fields default to 0 or "".
     */
    private List<Doctor> parseJsonDoctorList(JSONObject data) {
        List<Doctor> patients = null;
        if (data == null) {
            return null;
        }
        try {
            JSONArray jsonArray = data.getJSONArray("doctors");
            if (jsonArray == null) {
                return null;
            }
            if (jsonArray.length() <= 0) {
                return new ArrayList<Doctor>();
            }

            patients = new ArrayList<Doctor>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // optJSONObject gives null for an element that is not an object, and the next
                // access through it throws, sending the whole call to the null result.
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                Doctor doctor = new Doctor();
                UserInfo userInfo = doctor.getUserInfo();

                userInfo.setUserId(jsonObj.optLong("original_id"));
                doctor.setDoctorId(jsonObj.optString("doctor_id"));
                userInfo.setNickName(jsonObj.optString("nick_name"));
                // getString rather than optString: one doctor without a thumbnail id discards the
                // entire list.
                userInfo.setProfilePictureThumbnailId(jsonObj.getString("profile_picture_thumbnail_id"));
                userInfo.setAge(jsonObj.optInt("age"));
                userInfo.setGender(jsonObj.optInt("gender"));
                userInfo.setLocationCode(jsonObj.optString("location_code"));
                userInfo.setAlpha(jsonObj.optString("alpha"));
                doctor.setJobTitle(jsonObj.optString("job_title"));
                doctor.setTeachingTitle(jsonObj.optString("teaching_title"));
                doctor.setHospitalName(jsonObj.optString("hospital_name"));
                doctor.setDepartmentName(jsonObj.optString("department_name"));
                doctor.setProduct_level(jsonObj.optInt("product_level"));
                doctor.setProduct_name(jsonObj.optString("product_name"));
                doctor.setProduct_icon_id(jsonObj.optString("product_icon_id"));
                // Every listed doctor gets status 2, one of the two values getDoctorListfromDB
                // selects and the value saveDoctors2DB's sweep turns into 5 for rows this sync did
                // not rewrite.
                doctor.setStatus(2);
                patients.add(doctor);
            }

            if (patients.size() > 0) {
                // Sorts by alpha in descending order because arg1 is compared with arg0: alphas A,
                // C, B come out as C, B, A. getDoctorListfromDB orders ascending, so the same
                // doctors read back from the table arrive in the opposite order.
                Collections.sort(patients, new Comparator<Doctor>() {
                    public int compare(Doctor arg0, Doctor arg1) {
                        return arg1.getUserInfo().getAlpha().compareTo(arg0.getUserInfo().getAlpha());
                    }
                });
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            return null;
        }
        return patients;
    }

    /**
     * Reads the current host's doctors with status 2 or 5, sorted by Alpha ascending, including
     * the product columns and relation time that saveDoctors2DB writes. It never returns null: any
     * thrown error, including the one a null query result causes at the size() call in the debug
     * log, is logged and turned into an empty list.
     */
    public List<Doctor> getDoctorListfromDB(long hostUserId) {
        List<Doctor> dataList = null;
        try {
            String strSql = "SELECT * from Doctor where HostUserId = ? and (Status = ? or Status = ?) order by Alpha";
            // Parameters are bound as strings in placeholder order: host id, then the two status
            // values.
            String params[] = {String.valueOf(hostUserId), "2", "5"};
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();

            dataList = dbQueryRunner.query(strSql, new DbQueryRunner.RowHandler() {
                public Object handle(Cursor cursor) {
                    Doctor doctor =  new Doctor();
                    UserInfo userInfo = doctor.getUserInfo();
                    userInfo.setUserId( cursor.getLong(cursor.getColumnIndex("OriginalId")));
                    userInfo.setNickName( cursor.getString(cursor.getColumnIndex("NickName")));
                    userInfo.setProfilePictureThumbnailId(cursor.getString(cursor.getColumnIndex("ProfilePictureThumbnailId")));
                    userInfo.setAge( cursor.getInt(cursor.getColumnIndex("Age")));
                    userInfo.setGender( cursor.getInt(cursor.getColumnIndex("Gender")));
                    userInfo.setLocationCode(cursor.getString(cursor.getColumnIndex("LocationCode")));
                    userInfo.setAlpha(cursor.getString(cursor.getColumnIndex("Alpha")));
                    userInfo.setUpdateTime( cursor.getString(cursor.getColumnIndex("UpdateTime")));
                    doctor.setDoctorId(cursor.getString(cursor.getColumnIndex("DoctorId")));
                    doctor.setJobTitle( cursor.getString(cursor.getColumnIndex("JobTitle")));
                    doctor.setTeachingTitle( cursor.getString(cursor.getColumnIndex("TeachingTitle")));
                    doctor.setHospitalName( cursor.getString(cursor.getColumnIndex("HospitialName")));
                    doctor.setDepartmentName( cursor.getString(cursor.getColumnIndex("DeptmentName")));
                    doctor.setProduct_level(cursor.getInt(cursor.getColumnIndex("ServiceProductId")));
                    doctor.setProduct_name(cursor.getString(cursor.getColumnIndex("ServiceProductName")));
                    doctor.setProduct_icon_id(cursor.getString(cursor.getColumnIndex("ServiceProductIconId")));
                    // CreatedRelationTime is read as a string and turned back into a Date through
                    // TimeUtil.getUtcDateTime.
                    doctor.setCreatedRealtionTime(TimeUtil.getUtcDateTime(cursor.getString(cursor.getColumnIndex("CreatedRelationTime"))));
                    doctor.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
                    return doctor;
                }
            }, params);
            logger.debug("getDoctorListfromDB get " + dataList.size() + " records");
        } catch(Exception e){
            logger.error(e.toString(), e);
            dataList = new ArrayList<>();
        }
        return dataList;
    }

    /**
     * Same mapping as getDoctorListfromDB but without a status filter, so rows of every status
     * come back, and without the product and relation-time columns, which keep the Doctor
     * defaults. Errors also end in an empty list.
     */
    public List<Doctor> getAllDoctorListfromDB(long hostUserId) {
        List<Doctor> dataList = null;
        try {
            String strSql = "SELECT * from Doctor where HostUserId = ?  order by Alpha";
            String params[] = {String.valueOf(hostUserId)};
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();

            dataList = dbQueryRunner.query(strSql, new DbQueryRunner.RowHandler() {
                public Object handle(Cursor cursor) {
                    Doctor doctor =  new Doctor();
                    UserInfo userInfo = doctor.getUserInfo();
                    userInfo.setUserId( cursor.getLong(cursor.getColumnIndex("OriginalId")));
                    userInfo.setNickName( cursor.getString(cursor.getColumnIndex("NickName")));
                    userInfo.setProfilePictureThumbnailId(cursor.getString(cursor.getColumnIndex("ProfilePictureThumbnailId")));
                    userInfo.setAge( cursor.getInt(cursor.getColumnIndex("Age")));
                    userInfo.setGender( cursor.getInt(cursor.getColumnIndex("Gender")));
                    userInfo.setLocationCode(cursor.getString(cursor.getColumnIndex("LocationCode")));
                    userInfo.setAlpha(cursor.getString(cursor.getColumnIndex("Alpha")));
                    userInfo.setUpdateTime( cursor.getString(cursor.getColumnIndex("UpdateTime")));
                    doctor.setDoctorId(cursor.getString(cursor.getColumnIndex("DoctorId")));
                    doctor.setJobTitle( cursor.getString(cursor.getColumnIndex("JobTitle")));
                    doctor.setTeachingTitle( cursor.getString(cursor.getColumnIndex("TeachingTitle")));
                    doctor.setHospitalName( cursor.getString(cursor.getColumnIndex("HospitialName")));
                    doctor.setDepartmentName( cursor.getString(cursor.getColumnIndex("DeptmentName")));
                    doctor.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
                    // Logs every row at debug level, one line per doctor.
                    logger.debug(doctor.toString() + userInfo.toString());
                    return doctor;
                }
            }, params);
            logger.debug("getDoctorListfromDB get " + dataList.size() + " records");
        } catch(Exception e){
            logger.error(e.toString(), e);
            dataList = new ArrayList<>();
        }
        return dataList;
    }

    /**
     * On code 1 the parsed list is stored, unless it is null, and then passed on. Every other
     * code, and every error, delivers null.
     */
    public void getDoctorList(final Context context, String patientId, final DataHandler<List<Doctor>> dataHandler) {
        // Only setup errors are caught here; the reply arrives later on the callback, so this
        // method returns before any data is delivered.
        try {

            HttpServiceHandler<List<Doctor>> httpServiceHandler = new HttpServiceHandler<List<Doctor>>(dataHandler) {

                @Override
                public void onResponse(int code, String reason, JSONObject msgData) {
                    if (code == 1) {
                        try {
                            if (getDataHandler() != null) {
                                // parseJsonDoctorList returns null on a single malformed entry, so
                                // one bad doctor means nothing is stored and the handler receives
                                // null together with code 1.
                                List<Doctor> doctors = parseJsonDoctorList(msgData);
                                // The store runs before the handler, so the table already reflects
                                // the reply when onData fires. An empty list releases every doctor
                                // in saveDoctors2DB; a reply that fails to parse (null) stores nothing.
                                if (doctors != null) {
                                    saveDoctors2DB(doctors);
                                }
                                getDataHandler().onData(code, reason, doctors);
                            }
                        } catch (Exception e) {
                            // An exception from parsing, storing or the handler itself is only
                            // logged, and the handler is not called again for this reply.
                            logger.error(e.toString(), e);
                        }
                    } else {
                        if (getDataHandler() != null) {
                            getDataHandler().onData(code, reason, null);
                        }
                    }
                }

                @Override
                public void onError(int code, String reason, Throwable e) {
                    // super.onError runs first, so the base handler's own failure handling happens
                    // before the caller is told.
                    super.onError(code, reason, e);
                    logger.error("code=" + String.valueOf(code) + ",resson=" + reason);
                    if (getDataHandler() != null) {
                        getDataHandler().onData(code, reason, null);
                    }
                }
            };
            // The base address comes from AppContext under the health_service key; each request in
            // this class appends its own path to it.
            String urlService = AppContext.getAppContext().getServiceAddress("health_service");
            String url = urlService + "/v1/patient/doctors/list";
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
            HttpRequestUtil.sendRequestAsync( url,  jsonObj, context,  httpServiceHandler);

        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Writes a full doctor list for the current host and then demotes stale rows. currentTime is
     * taken once and used both as every written row's UpdateTime and as the sweep threshold, so
     * rows rewritten here are not older than it and keep their status. Example: with currentTime
     * 1000, a doctor rewritten now has UpdateTime 1000 and stays 2, while a status-2 row last
     * written at 900 becomes 5. Returns true whatever failed.
     */
    public boolean saveDoctors2DB(List<Doctor> patients) {
        long currentTime = (new Date()).getTime();
        DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
        if (patients != null && patients.size() > 0) {
            try {
                // HostUserId is the current patient's user id.
                long hostUserId = AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId();
                // All REPLACEs share one transaction, and setTransactionSuccessful is reached only
                // if every row was written; endTransaction in finally closes the transaction on
                // both paths, so a failure partway leaves it without the success mark.
                dbQueryRunner.beginTransaction();
                for(int i = 0; i < patients.size(); i++){
                    Doctor patient = patients.get(i);
                    UserInfo userInfo = patient.getUserInfo();
                    String strSql = " REPLACE into Doctor (OriginalId, HostUserId, DoctorId, NickName, " +
                            "ProfilePictureThumbnailId, Age, Gender, LocationCode, Alpha, " +
                            "UpdateTime, HospitialName,DeptmentName,JobTitle,TeachingTitle, Status,CreatedRelationTime,ServiceProductId,ServiceProductName,ServiceProductIconId) " +
                            " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    // Values follow the column list one to one; reordering either side shifts
                    // values into the wrong columns. Id, age, gender and UpdateTime are passed as
                    // strings, status and product level as ints.
                    Object[] params = {
                            String.valueOf(userInfo.getUserId()),
                            hostUserId,
                            patient.getDoctorId(),
                            userInfo.getNickName(),
                            userInfo.getProfilePictureThumbnailId(),
                            String.valueOf(userInfo.getAge()),
                            String.valueOf(userInfo.getGender()),
                            userInfo.getLocationCode(),
                            userInfo.getAlpha(),
                            String.valueOf(currentTime),
                            patient.getHospitalName(),
                            patient.getDepartmentName(),
                            patient.getJobTitle(),
                            patient.getTeachingTitle(),
                            patient.getStatus(),
                            patient.getCreatedRealtionTime(),
                            patient.getProduct_level(),
                            patient.getProduct_name(),
                            patient.getProduct_icon_id()
                    };
                    dbQueryRunner.update(strSql, params);
                }
                dbQueryRunner.setTransactionSuccessful();
                logger.debug("savePatientList2DB replace "+patients.size()+" records");
            } catch(Exception e) {
                logger.error(e.toString(), e);
            } finally {
                dbQueryRunner.endTransaction();
            }
        }

        // This sweep runs even when the list is null or empty, or when the batch write failed. In
        // that case every status-2 row of the current host older than currentTime becomes 5.
        try{
            // doctors not refreshed by this sync are marked as released
            String strSql = "UPDATE Doctor SET Status=? WHERE Status=? AND UpdateTime<? AND HostUserId=?";
            // Binds status 5, status 2, the threshold and the host id, matching the placeholders
            // left to right. It runs outside the transaction above, so it still runs after that
            // transaction ended without the success mark.
            Object[] params = { 5, 2, currentTime, AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId()};
            dbQueryRunner.update(strSql, params);
        }catch(Exception e){
            logger.error(e.toString(), e);
        }
        return true;
    }

    /**
     * Upserts a single doctor for the current host with no sweep. It writes 16 of the columns
     * saveDoctors2DB writes and leaves out the product columns; since SQLite's REPLACE removes a
     * conflicting row before inserting, a row replaced here does not keep product values from an
     * earlier list sync. Returns true after the write, false for a null doctor or any error.
     */
    public boolean  saveDoctor2DB(Doctor doctor) {
        long currentTime = (new Date()).getTime();
        DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
        if (doctor != null) {
            try {
                UserInfo userInfo = doctor.getUserInfo();
                long hostUserId = AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId();
                String strSql = " REPLACE into Doctor ( OriginalId, HostUserId, DoctorId, NickName, " +
                        "ProfilePictureThumbnailId, Age, Gender, LocationCode, Alpha, " +
                        "UpdateTime, HospitialName,DeptmentName,JobTitle,TeachingTitle, Status,CreatedRelationTime) " +
                        " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                Object[] params = {
                        String.valueOf(userInfo.getUserId()),
                        hostUserId,
                        doctor.getDoctorId(),
                        userInfo.getNickName(),
                        userInfo.getProfilePictureThumbnailId(),
                        String.valueOf(userInfo.getAge()),
                        String.valueOf(userInfo.getGender()),
                        userInfo.getLocationCode(),
                        userInfo.getAlpha(),
                        String.valueOf(currentTime),
                        doctor.getHospitalName(),
                        doctor.getDepartmentName(),
                        doctor.getJobTitle(),
                        doctor.getTeachingTitle(),
                        doctor.getStatus(),
                        doctor.getCreatedRealtionTime()
                };
                dbQueryRunner.update(strSql, params);
                return true;
            }catch(Exception e) {
                logger.error(e.toString(), e);
            }
        }
        return false;
    }

    /**
     * Looks up one doctor by OriginalId among rows of status 2 or 5. The query does not filter by
     * HostUserId, so when rows of several hosts match, the first row the query yields is taken.
     * Returns null when nothing matches or on any error; product columns and relation time are not
     * read.
     */
    public Doctor getDoctorfromDB(long doctorUserId){
        Doctor dataList = null;
        try{
            String strSql = "SELECT * from Doctor where OriginalId = ? And (Status = ? or Status=?) ";
            String params[] = { String.valueOf(doctorUserId), "2", "5"};
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();

            List<Doctor> doctors = dbQueryRunner.query(strSql, new DbQueryRunner.RowHandler() {
                public Object handle(Cursor cursor) {
                    Doctor doctor =  new Doctor();
                    UserInfo userInfo = doctor.getUserInfo();
                    userInfo.setUserId( cursor.getLong(cursor.getColumnIndex("OriginalId")));
                    userInfo.setNickName( cursor.getString(cursor.getColumnIndex("NickName")));
                    userInfo.setProfilePictureThumbnailId(cursor.getString(cursor.getColumnIndex("ProfilePictureThumbnailId")));
                    userInfo.setAge( cursor.getInt(cursor.getColumnIndex("Age")));
                    userInfo.setGender( cursor.getInt(cursor.getColumnIndex("Gender")));
                    userInfo.setLocationCode(cursor.getString(cursor.getColumnIndex("LocationCode")));
                    userInfo.setAlpha(cursor.getString(cursor.getColumnIndex("Alpha")));
                    userInfo.setUpdateTime(cursor.getString(cursor.getColumnIndex("UpdateTime")));
                    doctor.setDoctorId(cursor.getString(cursor.getColumnIndex("DoctorId")));
                    doctor.setStatus( cursor.getInt(cursor.getColumnIndex("Status")));
                    doctor.setHospitalName( cursor.getString(cursor.getColumnIndex("HospitialName")));
                    doctor.setDepartmentName( cursor.getString(cursor.getColumnIndex("DeptmentName")));
                    doctor.setJobTitle( cursor.getString(cursor.getColumnIndex("JobTitle")));
                    doctor.setTeachingTitle( cursor.getString(cursor.getColumnIndex("TeachingTitle")));
                    return doctor;
                }
            }, params);
            logger.debug("getDoctorfromDB get "+doctors.size()+" records");
            dataList = (doctors.size() <= 0 ? null : doctors.get(0));
        }catch(Exception e){
            logger.error(e.toString(), e);
        }
        return dataList;
    }


    /**
     * Same lookup keyed on the Mobile column instead of OriginalId: the string argument is
     * compared with Mobile, and the first matching row of status 2 or 5 is returned, or null.
     */
    public Doctor getDoctorfromDB(String doctorPatientUserId){
        Doctor dataList = null;
        try{
            String strSql = "SELECT * from Doctor where Mobile = ? And (Status = ? or Status=?) ";
            String params[] = { String.valueOf(doctorPatientUserId), "2", "5"};
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();

            List<Doctor> doctors = dbQueryRunner.query(strSql, new DbQueryRunner.RowHandler() {
                public Object handle(Cursor cursor) {
                    Doctor doctor =  new Doctor();
                    UserInfo userInfo = doctor.getUserInfo();
                    userInfo.setUserId( cursor.getLong(cursor.getColumnIndex("OriginalId")));
                    userInfo.setNickName( cursor.getString(cursor.getColumnIndex("NickName")));
                    userInfo.setProfilePictureThumbnailId(cursor.getString(cursor.getColumnIndex("ProfilePictureThumbnailId")));
                    userInfo.setAge( cursor.getInt(cursor.getColumnIndex("Age")));
                    userInfo.setGender( cursor.getInt(cursor.getColumnIndex("Gender")));
                    userInfo.setLocationCode(cursor.getString(cursor.getColumnIndex("LocationCode")));
                    userInfo.setAlpha(cursor.getString(cursor.getColumnIndex("Alpha")));
                    userInfo.setUpdateTime(cursor.getString(cursor.getColumnIndex("UpdateTime")));
                    doctor.setDoctorId(cursor.getString(cursor.getColumnIndex("DoctorId")));
                    doctor.setStatus( cursor.getInt(cursor.getColumnIndex("Status")));
                    doctor.setHospitalName( cursor.getString(cursor.getColumnIndex("HospitialName")));
                    doctor.setDepartmentName( cursor.getString(cursor.getColumnIndex("DeptmentName")));
                    doctor.setJobTitle( cursor.getString(cursor.getColumnIndex("JobTitle")));
                    doctor.setTeachingTitle( cursor.getString(cursor.getColumnIndex("TeachingTitle")));
                    return doctor;
                }
            }, params);
            logger.debug("getDoctorfromDB get "+doctors.size()+" records");
            dataList = (doctors.size() <= 0 ? null : doctors.get(0));
        }catch(Exception e){
            logger.error(e.toString(), e);
        }
        return dataList;
    }

    /**
     * Returns null for every argument without any request or lookup; getDoctorDetailAsync is the
     * method that fetches a doctor's details.
     */
    public Doctor getDoctorDetailSync(
            Context context,
            String patientId,
            String doctorIdOrUserId) {
        return null;
    }

    /**
     * Fetches one doctor's full profile, stores it through saveDoctor2DB with status 2 and then
     * passes it on. No network check runs before sending, and there is no onError override, so
     * failures are left to HttpServiceHandler's own onError. On code 1 with a null handler or a
     * null reply nothing is delivered.
     */
    public void getDoctorDetailAsync(
            final Context context,
            String patientId,
            String doctorIdOrUserId,
            final DataHandler<Doctor> dataHandler) {

        String url = AppContext.getAppContext().getServiceAddress("health_service");
        url += "/v1/patient/doctors/get_info";
        JSONObject jsonObj = new JSONObject();
        JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
        JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorIdOrUserId);

        HttpServiceHandler<Doctor> httpServiceHandler = new HttpServiceHandler<Doctor>(dataHandler) {

            @Override
            public void onResponse(int code, String reason, JSONObject msgData) {
                if (1 == code) {
                    if (getDataHandler() != null && msgData != null) {
                        try {
                            // When the reply has no doctor object, jsonObject is null and the
                            // first access below throws into the catch, which delivers null with
                            // code 1.
                            JSONObject jsonObject = msgData.optJSONObject("doctor");
                            Doctor doctor = new Doctor();
                            doctor.setDoctorId(jsonObject.optString("doctor_id"));
                            // enable_call_me is compared as text, so only a boolean true or the
                            // string "true" turns the flag on; any other value, or its absence,
                            // gives false.
                            String enableCallMe = jsonObject.optString("enable_call_me");
                            if(enableCallMe.equals("true"))  {
                                doctor.setEnableCallMe(true);
                            } else {
                                doctor.setEnableCallMe(false);
                            }

                            doctor.setHospitalId(jsonObject.optInt("hospital_id"));
                            doctor.setHospitalName(jsonObject.optString("hospital_name"));
                            doctor.setDepartmentId(jsonObject.optInt("department_id"));
                            doctor.setDepartmentName(jsonObject.optString("department_name"));
                            doctor.setJobTitle(jsonObject.optString("job_title"));
                            doctor.setTeachingTitle(jsonObject.optString("teaching_title"));
                            doctor.setExperiense(jsonObject.optString("experience"));
                            doctor.setProfilePicOriginalId(jsonObject.optString("profile_picture_original_id"));

                            // Tags arrive as one string and TagManager turns it into the Tag list.
                            List<Tag> tags = TagManager.getInstance().parseStringTags(jsonObject.optString("tags"));
                            doctor.setTags(tags);
                            doctor.setCreatedRealtionTime(TimeUtil.getUtcDateTime(jsonObject.optString("created_realtion_time")));
                            doctor.setTotalPatient(jsonObject.optInt("total_patient"));
                            doctor.setOpen_service(jsonObject.optBoolean("open_service"));
                            // Product info is optional; without it the doctor keeps whatever
                            // product info Doctor starts with.
                            JSONObject productObject = jsonObject.optJSONObject("product_info");
                            if(productObject != null) {
                                DoctorProductInfo doctorProductInfo = new DoctorProductInfo();
                                doctorProductInfo.setCall_duration(productObject.optInt("call_duration"));
                                doctorProductInfo.setPeriod_end_date(productObject.optString("period_end_date"));
                                doctorProductInfo.setProduct_name(productObject.optString("product_name"));
                                doctorProductInfo.setStart_time(productObject.optString("start_time"));
                                doctorProductInfo.setEnd_time(productObject.optString("end_time"));
                                doctorProductInfo.setProduct_level(productObject.optString("product_level"));
                                doctorProductInfo.setProduct_icon_id(productObject.optString("product_icon_id"));
                                doctor.setProduct_info(doctorProductInfo);
                            }

                            // ratting_info is optional; without it the doctor keeps an empty
                            // rating info.
                            JSONObject rattingObject = jsonObject.optJSONObject("ratting_info");
                            RattingInfo rattingInfo = new RattingInfo();
                            if(rattingObject != null) {
                                rattingInfo.setComposite_grade(rattingObject.optDouble("composite_grade"));
                                rattingInfo.setNumber(rattingObject.optString("number"));
                                JSONObject firstRattingObject = rattingObject.optJSONObject("first_ratting");
                                if(firstRattingObject != null) {
                                    FirstRatting firstRatting = new FirstRatting();
                                    firstRatting.setCreated_time(firstRattingObject.optString("created_time"));
                                    firstRatting.setExtra_info(firstRattingObject.optString("extra_info"));
                                    firstRatting.setRatting_value(firstRattingObject.optString("ratting_value"));
                                    firstRatting.setText(firstRattingObject.optString("text"));
                                    firstRatting.setUser_name(firstRattingObject.optString("user_name"));
                                    rattingInfo.setFirst_ratting(firstRatting);
                                    // The first rating is stored on both the rating info and the
                                    // doctor, so either path reaches it.
                                    doctor.setFirstRatting(firstRatting);
                                }
                            }
                            doctor.setRattingInfo(rattingInfo);

                            UserInfo userInfo = doctor.getUserInfo();
                            userInfo.setUserId(jsonObject.optLong("original_id"));
                            userInfo.setNickName(jsonObject.optString("nick_name"));
                            userInfo.setProfilePictureThumbnailId(jsonObject.optString("profile_picture_thumbnail_id"));
                            userInfo.setGender(jsonObject.optInt("gender"));
                            userInfo.setAge(jsonObject.optInt("age"));
                            userInfo.setMobile(jsonObject.optLong("mobile"));
                            userInfo.setLocationCode(jsonObject.optString("location_code"));
                            userInfo.setAlpha(jsonObject.optString("alpha"));
                            // Status 2 is set before the save so the stored row is one that
                            // getDoctorListfromDB and getDoctorfromDB select.
                            doctor.setStatus(2);
                            // The row is saved before the handler runs, so a handler that reads
                            // the table already sees this doctor; the saveDoctor2DB result is
                            // ignored.
                            saveDoctor2DB(doctor);
                            dataHandler.onData(code, reason, doctor);
                        } catch (Exception e) {
                            if (getDataHandler() != null) {
                                dataHandler.onData(code, reason, null);
                            }
                        }

                    }
                } else {
                    // Any code other than 1 delivers null with the service's code and reason.
                    if (getDataHandler() != null) {
                        dataHandler.onData(code, reason, null);
                    }
                }
            }
        };
        HttpRequestUtil.sendRequestAsync( url,  jsonObj, context,  httpServiceHandler);
    }

    /**
     * Loads the patient's own profile from the service. Without a network the handler is called at
     * once, on the calling thread, with NETWORK_ERROR and null. There is no onError override here,
     * and a code 1 reply without a patient object is only logged, so in that case the handler is
     * never called.
     */
    public void getPatientInfo (
            final Context context,
            final String patientId,
            final DataHandler<Patient> dataHandler ) {
        if (!CheckNetUtil.checkNetWork(context)) {
            if (dataHandler != null) {
                dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, "network is unreachable", null);
            }
        } else {
            try {
                HttpServiceHandler<Patient> httpServiceHandler = new HttpServiceHandler<Patient>(dataHandler) {

                    @Override
                    public void onResponse(int code, String reason, JSONObject msgData) {
                        if (code == 1) {
                            if(getDataHandler() != null) {
                                // msgData is read without a null check, so a code 1 reply without
                                // a body throws inside this callback instead of reaching the
                                // handler.
                                JSONObject jsonPatientDetail = msgData.optJSONObject("patient");
                                if (jsonPatientDetail != null) {
                                    Patient patient = new Patient();
                                    patient.setPatientId(jsonPatientDetail.optString("patient_id"));
                                    patient.setProfilePicOriginalId(jsonPatientDetail.optString("profile_picture_original_id"));
                                    UserInfo userInfo = patient.getUserInfo();
                                    userInfo.setUserId(jsonPatientDetail.optLong("original_id"));
                                    userInfo.setNickName(jsonPatientDetail.optString("nick_name"));
                                    userInfo.setProfilePictureThumbnailId(jsonPatientDetail.optString("profile_picture_thumbnail_id"));
                                    userInfo.setGender(jsonPatientDetail.optInt("gender"));
                                    userInfo.setAge(jsonPatientDetail.optInt("age"));
                                    userInfo.setMobile(jsonPatientDetail.optLong("mobile"));
                                    userInfo.setLocationCode(jsonPatientDetail.optString("location_code"));
                                    // The birthday does not come from the reply: the value
                                    // parseJsonPatient or copy2ContextUser stored in AppContext is
                                    // used.
                                    patient.setBirthday(AppContext.getAppContext().getProfileBirthday());
                                    dataHandler.onData(code, reason, patient);
                                } else {
                                    logger.error("json error! no patient data");
                                }
                            }
                        } else {
                            if (getDataHandler() != null) {
                                dataHandler.onData(code, reason, null);
                            }
                        }
                    }
                };
                String url = AppContext.getAppContext().getServiceAddress("health_service");
                url += "/v1/patient/get_info";
                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
                HttpRequestUtil.sendRequestAsync( url,  jsonObj, context,  httpServiceHandler);
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }
    }

    /**
     * Asks the service to end the relation with one doctor. The raw reply goes to the handler on
     * code 1, and null goes on any other code, on error, or at once when there is no network. The
     * local Doctor table is not touched here.
     */
    public void release(
            Context context,
            String patientId,
            String doctorId,
            final DataHandler dataHandler ) {
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, "network is unreachable", null);
                }
            } else {
                HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
                    @Override
                    public void onResponse(int code, String reason, JSONObject jsonObject) {
                        if (1 == code) {
                            try {
                                if (getDataHandler() != null) {
                                    getDataHandler().onData(code, reason, jsonObject);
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

                    @Override
                    public void onError(int code, String reason, Throwable e) {
                        super.onError(code, reason, e);
                        logger.error("code=" + String.valueOf(code) + ",resson=" + reason);
                        if (getDataHandler() != null) {
                            getDataHandler().onData(code, reason, null);
                        }
                    }
                };
                String urlService = AppContext.getAppContext().getServiceAddress("health_service");
                String url = urlService + "/v1/patient/doctors/release";
                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
                JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
                HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
            }
        }catch(Exception e){
            logger.error(e.toString(), e);
        }
    }

    /**
     * Sends the given object id as the patient's new profile picture under object_id. Delivery
     * follows release: raw reply on code 1, null on any other code, on error or without a network.
     */
    public void updatePatientHeader(
            Context context,
            String patientId,
            String originalProfilePic,
            final DataHandler dataHandler ) {
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, "network is unreachable", null);
                }
            } else {
                HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
                    @Override
                    public void onResponse(int code, String reason, JSONObject jsonObject) {
                        if (1 == code) {
                            try {
                                if (getDataHandler() != null) {
                                    getDataHandler().onData(code, reason, jsonObject);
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

                    @Override
                    public void onError(int code, String reason, Throwable e) {
                        super.onError(code, reason, e);
                        logger.error("code=" + String.valueOf(code) + ",resson=" + reason);
                        if (getDataHandler() != null) {
                            getDataHandler().onData(code, reason, null);
                        }
                    }
                };
                String urlService = AppContext.getAppContext().getServiceAddress("health_service");
                String url = urlService + "/v1/patient/profile/picture/update";
                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
                JSONUtils.addJSONParam(jsonObj, "object_id", originalProfilePic);
                HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
            }
        }catch(Exception e){
            logger.error(e.toString(), e);
        }
    }

    /**
     * Sends nick name, gender, birthday and location code from the given patient. The local
     * current user is not changed here, so AppContext keeps the old values until something such as
     * copy2ContextUser writes them.
     */
    public void updatePatientInfo(Context context,
                                     Patient user,
                                     final DataHandler dataHandler ) {
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, "network is unreachable", null);
                }
            } else {
                HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
                    @Override
                    public void onResponse(int code, String reason, JSONObject jsonObject) {
                        if (1 == code) {
                            try {
                                if (getDataHandler() != null) {
                                    getDataHandler().onData(code, reason, jsonObject);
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

                    @Override
                    public void onError(int code, String reason, Throwable e) {
                        super.onError(code, reason, e);
                        logger.error("code=" + String.valueOf(code) + ",resson=" + reason);
                        if (getDataHandler() != null) {
                            getDataHandler().onData(code, reason, null);
                        }
                    }
                };
                String urlService = AppContext.getAppContext().getServiceAddress("health_service");
                String url = urlService + "/v1/patient/update_info";
                JSONObject jsonObj = new JSONObject();
                // user must be non-null with a UserInfo; a NullPointerException here is caught
                // below and only logged, and the handler is not called.
                JSONUtils.addJSONParam(jsonObj, "patient_id", user.getPatientId());
                JSONUtils.addJSONParam(jsonObj, "nick_name", user.getUserInfo().getNickName());
                JSONUtils.addJSONParam(jsonObj, "gender", user.getUserInfo().getGender());
                JSONUtils.addJSONParam(jsonObj, "birthday", user.getBirthday());
                JSONUtils.addJSONParam(jsonObj, "location_code", user.getUserInfo().getLocationCode());
                HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
            }
        }catch(Exception e){
            logger.error(e.toString(), e);
        }
    }

    /**
     * Polls unread counts and passes them on: a positive notice count goes to AppContext's notice
     * handler as message 651 with the count in the bundle, and a positive relation count starts
     * getNewRelations. The reply is used inside this call, so the method lasts as long as
     * sendRequestSync does. A null result, a null body or zero counts end it without any message.
     */
    public void getCounts(Context context, String patientId) {
        try {
            String urlService = AppContext.getAppContext().getServiceAddress("health_service");
            String url = urlService + "/v1/patient/counts";
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
            ResultData resultData = HttpRequestUtil.sendRequestSync(url, jsonObj, context);
            if (resultData == null) {
                return;
            } else {
                JSONObject msgData = resultData.getJsonObject();
                if (msgData != null) {
                    Counts counts = new Counts();
                    counts.setNewNoticeCount(msgData.optInt("new_notice_count"));
                    counts.setNewRelationCount(msgData.optInt("new_relation_count"));
                    // Without a registered notice handler in AppContext the count is dropped.
                    if (counts.getNewNoticeCount() > 0 && AppContext.getAppContext().getNewNoticeHandler() != null) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        msg.what = 651;
                        bundle.putInt(Constants.Counts.NEW_NOTICE_COUNT, counts.getNewNoticeCount());
                        msg.setData(bundle);
                        AppContext.getAppContext().getNewNoticeHandler().sendMessage(msg);
                    }

                    if (counts.getNewRelationCount() > 0) {
                        // getNewRelations starts its own AsyncTask, so this call returns without
                        // waiting for the relation history.
                        getNewRelations(context, patientId);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Fetches relation changes on a background thread, stores them, confirms the read time, then
     * shows popups on the UI thread. doInBackground uses the context and id passed to execute,
     * which shadow the final parameters of the same names.
     */
    public void getNewRelations(final Context context, final String patientId) {
        final AsyncTask<Object, Void, List<Relation>> task = new AsyncTask<Object, Void, List<Relation>>() {
            @Override
            protected List<Relation> doInBackground(Object... params) {
                //get new relation history
                Context context = (Context) params[0];
                String patientId = (String) params[1];
                // A null context or patient id ends the task early with null, which onPostExecute
                // treats as nothing to show.
                if (context == null || patientId == null) {
                    return null;
                }

                // getRelationChangeHistory has already written the changes to the Doctor table and
                // chat sessions when it returns, so local state is updated even if the read-time
                // confirmation below fails.
                List<Relation> relations = getRelationChangeHistory(context, patientId);
                if(relations !=null && relations.size() > 0){
                    // The time of entry 0 is reported as read; saveRelation walks the list from
                    // the end as earliest to newest, which makes entry 0 the newest, so one
                    // confirmation covers the batch. Message 652 is sent only when the service
                    // answers code 1.
                    boolean isSuccess = updateReadRelationTime(context, patientId, relations.get(0).getRelationChangeTime());
                    if(isSuccess){
                        Message msg = new Message();
                        msg.what = 652;
                        if(AppContext.getAppContext().getNewRelationHandle() != null){
                            AppContext.getAppContext().getNewRelationHandle().sendMessage(msg);
                        }
                    }
                }
                // The relations are returned for onPostExecute whether or not the confirmation
                // succeeded.
                return relations;
            }

            @Override
            protected void onPostExecute(List<Relation> result) {
                if(result != null && result.size() > 0){
                    AppContext appContext = AppContext.getAppContext();
                    // saveRelation named or added the doctors' chat sessions
                    if (appContext.getNewNoticeHandler() != null) {
                        // Message 606 goes to the notice handler once per non-empty batch, before
                        // any popup.
                        appContext.getNewNoticeHandler().sendEmptyMessage(606);
                    }
                    for (Relation relation : result) {
                        // Only the added-relation branch sets the showing flag, so the loop stops
                        // at the entry after the first added relation. Example: [removed by
                        // trigger 4, removed by trigger 5, added] shows two removal popups and
                        // then the added one; [added, removed] shows only the added one. If a
                        // popup was already showing when the batch arrived, none is shown.
                        if(appContext.isShowingRecommendNotificationUI()){
                            break;
                        }

                        // change type 1: relation added
                        if(relation.getChangeType() == 1){
                            // The flag is set before the popup is built, and only the background
                            // tap or the right button clears it, so later batches show no popup
                            // until then.
                            appContext.setShowingRecommendNotificationUI(true);
                            // Every entry is expected to carry a doctor object;
                            // parseJsonRelationChangeHistory leaves it unset when the reply has
                            // none, and the accesses below would then throw.
                            final CommonPopUpWindow tip = new CommonPopUpWindow(AppContext.getAppContext().getCurrentActivity(), R.layout.popwindow_invite_notify);
                            View tipView = tip.getPoPView();
                            tip.registerClick(R.id.layout_bg, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tip.dismiss();
                                    AppContext.getAppContext().setShowingRecommendNotificationUI(false);
                                }
                            });
                            tip.registerClick(R.id.btn_right, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tip.dismiss();
                                    AppContext.getAppContext().setShowingRecommendNotificationUI(false);
                                }
                            });
                            CircularImage imgHead = (CircularImage) tipView.findViewById(R.id.head);
                            // The thumbnail id is turned into a download URL by AppContext and
                            // loaded with the shared image loader and display options.
                            appContext.getImageLoader().displayImage(appContext.getDownloadUrl(
                                    relation.getDoctor().getUserInfo().getProfilePictureThumbnailId()), imgHead, appContext.getDisplayImgOptions());
                            TextView txtTitle = (TextView) tipView.findViewById(R.id.txt_title);
                            txtTitle.setText(relation.getDoctor().getUserInfo().getNickName());
                            TextView txtContent = (TextView) tipView.findViewById(R.id.txt_content);
                            int gender = relation.getDoctor().getUserInfo().getGender();
                            String gender_string = gender + "";
                            String content = "";
                            // Gender is compared as text: 1 selects 他, and every other value,
                            // including 0 from a missing field, selects 她.
                            if (gender_string.equals("1")) {
                                gender_string = "他";
                            } else {
                                gender_string = "她";
                            }
                            //new friend
                            if(relation.getTriggerType() == 1){
                                content = "已经添加你了" + "\n" +  "现在可以咨询" + gender_string + "了";
                                txtContent.setText(content);
                            }else if(relation.getTriggerType() == 3){
                                txtContent.setText(relation.getTriggerHint());
                            }
                        // change type 2: relation deleted
                        }else if(relation.getChangeType() == 2){
                            String username = relation.getDoctor().getUserInfo().getNickName();
                            // Triggers 4 and 5 choose different dialogs; any other trigger on a
                            // removal shows nothing.
                            if(relation.getTriggerType() == 4){
                                unfriendByDoctorDialog(username);
                            }else if(relation.getTriggerType() == 5){
                                unfriendDialog(relation);
                            }
                        }
                    }
                }
            }
        };

        task.execute(context, patientId);
    }

    /**
     * Shows a removal notice with the head image hidden and the doctor's name in the title. The
     * flag the background tap clears is never set on this path, and the right button only
     * dismisses.
     */
    private void unfriendByDoctorDialog(String username) {
        final CommonPopUpWindow unfriendPoP = new CommonPopUpWindow(AppContext.getAppContext().getCurrentActivity(), R.layout.popwindow_invite_notify);
        View tipView = unfriendPoP.getPoPView();
        TextView textView = (TextView)tipView.findViewById(R.id.txt_title);
        CircularImage circularImage = (CircularImage)tipView.findViewById(R.id.head);
        circularImage.setVisibility(View.GONE);
        textView.setText("询医抱歉地通知您："+username+"医生决定与你解除医患关系");
        unfriendPoP.registerClick(R.id.layout_bg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unfriendPoP.dismiss();
                AppContext.getAppContext().setShowingRecommendNotificationUI(false);
            }
        });
        unfriendPoP.registerClick(R.id.btn_right, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unfriendPoP.dismiss();
            }
        });
    }

    /**
     * Shows a removal notice that offers a refund path. A null relation leaves the name empty in
     * the title, but the right button reads relationData again when tapped. The right button opens
     * CashBackActivity with the relation's WithDraw under the withdraw key; the left button and
     * the background only dismiss and clear the showing flag.
     */
    private void unfriendDialog(final Relation relationData) {
        String doctorName = "";
        if(relationData != null) {
            doctorName = relationData.getDoctor().getUserInfo().getNickName();
        }

        final CommonPopUpWindow unfriendPoP = new CommonPopUpWindow(AppContext.getAppContext().getCurrentActivity(), R.layout.popwindow_unfriend_you);
        View tipView = unfriendPoP.getPoPView();
        TextView textView = (TextView)tipView.findViewById(R.id.txt_title);
        textView.setText("询医抱歉的通知您,"+doctorName+"医生决定于你解除医患关系");
        unfriendPoP.registerClick(R.id.layout_bg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unfriendPoP.dismiss();
                AppContext.getAppContext().setShowingRecommendNotificationUI(false);
            }
        });
        unfriendPoP.registerClick(R.id.btn_right, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unfriendPoP.dismiss();
                FragmentActivity fragmentActivity = AppContext.getAppContext().getCurrentActivity();
                Bundle bundle = new Bundle();
                Intent intent = new Intent(fragmentActivity, CashBackActivity.class);
                // The WithDraw is unset when the reply had no withdrew object, and the extra then
                // carries null.
                bundle.putSerializable("withdraw", relationData.getWithDraw());
                intent.putExtras(bundle);
                fragmentActivity.startActivity(intent);
                UITransition.setActivityStartRightIn(fragmentActivity);
            }
        });
        unfriendPoP.registerClick(R.id.btn_left, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unfriendPoP.dismiss();
                AppContext.getAppContext().setShowingRecommendNotificationUI(false);
            }
        });
    }

    /**
     * Fetches and stores the relation history in one call. saveRelation runs before the empty
     * check, so whatever parsed is written before the result is returned. Returns null for no
     * result, an unparsable or empty body, or any exception, and never an empty list.
     */
    public List<Relation> getRelationChangeHistory(Context context, String patientId) {
        try {
            String urlService = AppContext.getAppContext().getServiceAddress("health_service");
            String url = urlService + "/v1/patient/relation_change_history";
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
            ResultData resultData = HttpRequestUtil.sendRequestSync(url, jsonObj, context);
            if (resultData == null) {
                return null;
            } else {
                JSONObject msgData = resultData.getJsonObject();
                List<Relation> relations = parseJsonRelationChangeHistory(msgData);
                saveRelation(relations);
                if (relations == null || relations.size() == 0) {
                    return null;
                }
                return relations;
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return null;
        }
    }

    /**
     * Builds Relation objects from relation_historys. An absent or empty array gives null, and any
     * element that is not an object makes the whole call return null through the catch.
     */
    private List<Relation> parseJsonRelationChangeHistory(JSONObject msgData) {
        List<Relation> relations = null;
        try {
            JSONArray jsonRelations = msgData.optJSONArray("relation_historys");
            if (jsonRelations == null || jsonRelations.length() == 0) {
                return null;
            }
            relations = new ArrayList<Relation>();
            for (int i = 0; i < jsonRelations.length(); i++) {
                JSONObject jsonRelation = jsonRelations.optJSONObject(i);
                Relation relation = new Relation();
                relation.setChangeType(jsonRelation.optInt("change_type"));
                relation.setDoctorId(jsonRelation.optString("doctor_id"));
                relation.setTriggerType(jsonRelation.optInt("trigger_type"));
                relation.setTriggerHint(jsonRelation.optString("trigger_hint"));
                String relationChangeTime = jsonRelation.optString("relation_change_time");
                // optString yields "" when the key is missing, so the time stays unset; the
                // doctor's created relation time below then copies that unset value.
                if(!relationChangeTime.equals("")){
                    relation.setRelationChangeTime(TimeUtil.getUtcDateTime(relationChangeTime));
                }

                JSONObject jsonPatient = jsonRelation.optJSONObject("doctor");
                if (jsonPatient != null) {
                    Doctor doctor = new Doctor();
                    // The nested doctor's id replaces the top-level doctor_id even when it is
                    // missing and comes back as "": a top-level d1 with no id inside doctor ends
                    // as "".
                    relation.setDoctorId(jsonPatient.optString("doctor_id"));
                    doctor.setDoctorId(jsonPatient.optString("doctor_id"));
                    doctor.setProfilePicOriginalId(jsonPatient.optString("profile_picture_original_id"));
                    doctor.setJobTitle(jsonPatient.optString("job_title"));
                    doctor.setTeachingTitle(jsonPatient.optString("teaching_title"));
                    doctor.setHospitalName(jsonPatient.optString("hospital_name"));
                    doctor.setDepartmentName(jsonPatient.optString("department_name"));
                    doctor.setCreatedRealtionTime(relation.getRelationChangeTime());

                    UserInfo userInfo = doctor.getUserInfo();
                    userInfo.setUserId(jsonPatient.optLong("original_id"));
                    userInfo.setNickName(jsonPatient.optString("nick_name"));
                    userInfo.setProfilePictureThumbnailId(jsonPatient.optString("profile_picture_thumbnail_id"));
                    userInfo.setGender(jsonPatient.optInt("gender"));
                    userInfo.setAge(jsonPatient.optInt("age"));
                    userInfo.setLocationCode(jsonPatient.optString("location_code"));
                    userInfo.setAlpha(jsonPatient.optString("alpha"));
                    userInfo.setMobile(jsonPatient.optLong("mobile"));
                    relation.setDoctor(doctor);
                }

                // A withdrew object is kept for unfriendDialog's refund button; its back_amount
                // and withdrew_order_id are the fields patientRefundService sends.
                JSONObject jsonWithDraw = jsonRelation.optJSONObject("withdrew");
                if(jsonWithDraw != null){
                    WithDraw withDrawObject = new WithDraw();
                    withDrawObject.back_amount = jsonWithDraw.optString("back_amount");
                    withDrawObject.withdrew_order_id = jsonWithDraw.optString("withdrew_order_id");
                    relation.setWithDraw(withDrawObject);
                }
                relations.add(relation);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return null;
        }
        return relations;
    }

    //relation: 1, add; 2 delete; no others
    private void saveRelation(List<Relation> relations) {
        // This applies relation changes to the local Doctor table and chat sessions. A null list
        // is ignored. The host is the current patient's user id.
        if (relations == null) {
            return;
        } else {
            long hostUserId = AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId();
            //从最早的数据开始插入 直到最新的
            for (int i=relations.size()-1;i>=0;i--) {
                Relation relation = relations.get(i);
                // Later entries are applied last and win. Example: a list [added d1, removed d1]
                // is processed removed first, then added, so d1 ends at status 2 with a chat
                // session. Change types other than 1 and 2 are skipped.
                if (relation.getChangeType() == 2) {
                    // Removal is keyed by DoctorId and the current host and sets status 5; the row
                    // stays in the table.
                    updateDoctorRelation(hostUserId, relation.getDoctorId(), 5);
                } else if (relation.getChangeType() == 1) {
                    //doctor
                    relation.getDoctor().setStatus(2);
                    // saveDoctor2DB replaces the row without product columns, so a re-added doctor
                    // has no product info until the next saveDoctors2DB.
                    saveDoctor2DB(relation.getDoctor());
                    //chat session
                    long userId = relation.getDoctor().getUserInfo().getUserId();
                    // An existing session is renamed, gets the new picture and is marked with
                    // NEW_PATIENT_FLAG; a missing one is inserted with 100, the flag and the
                    // current time converted to UTC and then adjusted by TimeUtil.
                    ChatSession chatSession = ChatDAO.getInstance().getChatSession(hostUserId, userId);
                    if (chatSession == null) {
                        ChatDAO.getInstance().insertChatSession(
                                hostUserId, relation.getDoctor().getUserInfo(),
                                100,
                                Constants.Counts.NEW_PATIENT_FLAG,
                                new Date(TimeUtil.getAdjustDateTimeVal(TimeUtil.toUTC(new Date(System.currentTimeMillis())).getTime())));
                    } else {
                        chatSession.setUserNickName(relation.getDoctor().getUserInfo().getNickName());
                        chatSession.setUserProfilePictureId(relation.getDoctor().getUserInfo().getProfilePictureThumbnailId());
                        chatSession.setLastMsgContent(Constants.Counts.NEW_PATIENT_FLAG);
                        ChatDAO.getInstance().updateChatSession(chatSession);
                    }
                }
            }
        }
    }

    /**
     * Confirms to the service that relations up to the given time were read. Returns true only for
     * a code 1 reply; a null result, another code or an exception gives false.
     */
    public boolean updateReadRelationTime(Context context, String patientId, Date lastInvitedTime) {
        try {
            String urlService = AppContext.getAppContext().getServiceAddress("health_service");
            String url = urlService + "/v1/patient/update_read_relation_time";
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
            // The time is formatted as a UTC date-time string by TimeUtil before sending.
            JSONUtils.addJSONParam(jsonObj, "read_relation_time", TimeUtil.formatToUtcDateTime(lastInvitedTime));
            ResultData resultData = HttpRequestUtil.sendRequestSync(url, jsonObj, context);
            if (resultData == null) {
                return false;
            } else {
                int code = resultData.getCode();
                if( code == 1) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return false;
        }
        return false;
    }

    /**
     * Sets the status of the doctor row found by OriginalId for the given host. Returns true
     * whenever the update does not throw, including when no row matched.
     */
    public boolean updateDoctorRelation(long hostUserId, long doctorUserId, int status) {
        try {
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
            String strSql = "UPDATE Doctor SET Status=? WHERE OriginalId=? And HostUserId = ?";
            Object[] params = {status, doctorUserId, hostUserId};
            dbQueryRunner.update(strSql, params);
            return true;
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return false;
        }
    }


    /**
     * Same update keyed by DoctorId, the form saveRelation uses for removals.
     */
    public boolean updateDoctorRelation(long hostUserId, String doctorId, int status) {
        try {
            DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
            String strSql = "UPDATE Doctor SET Status=? WHERE DoctorId=? And HostUserId = ?";
            Object[] params = {status, doctorId, hostUserId};
            dbQueryRunner.update(strSql, params);
            return true;
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return false;
        }
    }

    /**
     * Deletes every doctor row of every host. There is no try here, so a database error reaches
     * the caller instead of becoming false.
     */
    public boolean deleteDoctors() {
        DbQueryRunner dbQueryRunner = DbQueryRunner.getInstance();
        dbQueryRunner.update("DELETE FROM Doctor", new Object[0]);
        return true;
    }

    /*
       获取服务列表
     */
    public void getdoctorProducts(Context context, String patient_id, final DataHandler dataHandler) {
        // Lists doctor products for the patient. Only code 1 reaches the handler, with the whole
        // reply converted to DoctorProducts and the reason replaced by ""; other codes get no
        // callback, and onError adds nothing to super.onError.
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        String url = AppContext.getAppContext().getServiceAddress("health_service") + "/v1/patient/doctor_products/list";
        HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int stateCode, String msg, JSONObject resultObject) {
                if (stateCode == 1) {
                    DoctorProducts docProduces = JSONUtils.json2Bean(resultObject.toString(), DoctorProducts.class);
                    dataHandler.onData(stateCode, "", docProduces);
                }
            }
            @Override
            public void onError(int code, String reason, Throwable e) {
                super.onError(code, reason, e);
            }
        };

        HttpRequestUtil.sendRequestAsync(url, reqJson, context, httpHandler);
    }

    /*
       服务评价
     */
    public void setPatientRate(Context context,String patient_id, String doctor_id, String grade, String text, String extra_info
                                   , final DataHandler dataHandler) {
        // Creates a rating; sendSimpleRequestAsync hands the reply to dataHandler with no mapping
        // in this class.
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "grade", grade);
        JSONUtils.addJSONParam(reqJson, "text", text);
        JSONUtils.addJSONParam(reqJson, "extra_info", extra_info);

        String url = AppContext.getAppContext().getServiceAddress("health_service") + "/v1/ratings/create";
        HttpRequestUtil.sendSimpleRequestAsync(url, reqJson, context, dataHandler);
    }

    /*
        投诉接口
     */
    public void setPatientComplain(Context context,String patient_id, String doctor_id, JSONArray reason_ids, String description, final DataHandler dataHandler) {
        // reason_ids is sent as a JSON array under the reason_codes key.
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "reason_codes", reason_ids);
        JSONUtils.addJSONParam(reqJson, "description", description);

        String url = AppContext.getAppContext().getServiceAddress("health_service") + "/v1/patient/complain";
        HttpRequestUtil.sendSimpleRequestAsync(url, reqJson, context, dataHandler);
    }

    /*
        创建订单
     */
    public void setOrderCrreat(Context context,String patient_id, String doctor_id, int product_id, String product_name
            , int product_number, int pay_channel, final DataHandler dataHandler) {
        // Creates an order. Code 1 passes the raw reply, while onError passes "" rather than null
        // as data, so the handler receives either a JSONObject or a String. Codes other than 1
        // reach no callback.
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "product_id", product_id);
        JSONUtils.addJSONParam(reqJson, "product_name", product_name);
        JSONUtils.addJSONParam(reqJson, "product_number", product_number);
        JSONUtils.addJSONParam(reqJson, "pay_channel", pay_channel);

        String url = AppContext.getAppContext().getServiceAddress("health_service") + "/v1/patient/order/create";

        HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int stateCode, String msg, JSONObject resultObject) {
                if (stateCode == 1) {
                    dataHandler.onData(stateCode, msg, resultObject);
                }
            }
            @Override
            public void onError(int code, String reason, Throwable e) {
                super.onError(code, reason, e);
                dataHandler.onData(code, reason, "");
            }
        };

        HttpRequestUtil.sendRequestAsync(url, reqJson, context, httpHandler);
    }

    /*
        更改订单
     */
    public void setPatientChangeOrder(Context context,String patient_id, String doctor_id, String product_id, String product_name
            , String product_number, final DataHandler dataHandler) {
        // product_id and product_number are sent as strings here, while setOrderCrreat sends them
        // as ints.
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "product_id", product_id);
        JSONUtils.addJSONParam(reqJson, "product_name", product_name);
        JSONUtils.addJSONParam(reqJson, "product_number", product_number);

        String url = AppContext.getAppContext().getServiceAddress("health_service") + "/v1/patient/patient_plan/change";
        HttpRequestUtil.sendSimpleRequestAsync(url, reqJson, context, dataHandler);
    }

    /*
   我的-用户发出的ratings列表
 */
    /*
        doctor_id
        request_number
        rating_id
     */
    public void  getToDoctorList(Context context,String doctor_id, String rating_id, String request_number, final DataHandler dataHandler) {
        // Pages ratings sent to a doctor by rating_id and request_number. Both the success and the
        // error path pass "success" as the reason, so a handler must look at the code and data to
        // tell them apart. Other non-1 codes get no callback.
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "rating_id", rating_id);
        JSONUtils.addJSONParam(reqJson, "request_number", request_number);

        String url = AppContext.getAppContext().getServiceAddress("health_service") + "/v1/ratings/to_doctor/list";

        HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int stateCode, String msg, JSONObject resultObject) {
                if (stateCode == 1) {
                    RatttingDoctor ratttingDoctor = JSONUtils.json2Bean(resultObject.toString(), RatttingDoctor.class);
                    dataHandler.onData(stateCode, "success", ratttingDoctor);
                }
            }
            @Override
            public void onError(int code, String reason, Throwable e) {
                super.onError(code, reason, e);
                dataHandler.onData(code, "success", null);
            }
        };

        HttpRequestUtil.sendRequestAsync(url, reqJson, context, httpHandler);
    }

    /*
       /v1/call/prepare
     */
    /*
           doctor_id
           patient_id
           call_type
     */
    public void  getCallPrepare(Context context,String doctor_id, String patient_id, int call_type, final DataHandler dataHandler) {
        // call_type is sent as an int; the reply goes to the handler unchanged.
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "call_type", call_type);

        String url = AppContext.getAppContext().getServiceAddress("health_service") + "/v1/call/prepare";
        HttpRequestUtil.sendSimpleRequestAsync(url, reqJson, context, dataHandler);
    }

    /*
        添加打印评分
     */
    /*
    doctor_id
    patient_id
    rating_text
    product_icon_id
    product_name
    rating
    patient_diseases
     */
    public void  setMarkNum(Context context,String doctor_id, String patient_id, String rating, String product_icon_id, String product_name
                                , String rating_text, String patient_diseases, final DataHandler dataHandler) {
        // Every value, rating included, is sent as the string given, under a key equal to its
        // parameter name.
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "rating", rating);
        JSONUtils.addJSONParam(reqJson, "product_icon_id", product_icon_id);
        JSONUtils.addJSONParam(reqJson, "product_name", product_name);
        JSONUtils.addJSONParam(reqJson, "rating_text", rating_text);
        JSONUtils.addJSONParam(reqJson, "patient_diseases", patient_diseases);

        String url = AppContext.getAppContext().getServiceAddress("health_service") + "/v1/ratings/to_doctor/add";
        HttpRequestUtil.sendSimpleRequestAsync(url, reqJson, context, dataHandler);
    }

    /*
          检查当前患者评价状态，以便客户端弹出或者未弹出评价框
     */
    /*
        doctor_id
        patient_id
     */
    public void getRatingToDoctorState(Context context, String doctor_id, String patient_id, final DataHandler dataHandler) {
        // Checks the rating state for this doctor and patient; reading the reply is left to the
        // handler.
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);

        String url = AppContext.getAppContext().getServiceAddress("health_service") + "/v1/ratings/to_doctor/check";
        HttpRequestUtil.sendSimpleRequestAsync(url, reqJson, context, dataHandler);
    }

    //终止服务
    /*
    doctor_id
    patient_id
    bank_name
    bank_account_number
    name_on_card
    reason_codes
    reason_memo
    password
     */
    public void  terminalService(Context context,String doctor_id, String patient_id, String bank_name, String bank_account_number, String name_on_card
            , JSONArray reason_codes, String reason_memo, String password , final DataHandler dataHandler) {
        // Cancels the patient's plan with a doctor, sending bank details, reason codes, a memo and
        // the password in one body.
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "bank_name", bank_name);
        JSONUtils.addJSONParam(reqJson, "bank_account_number", bank_account_number);
        JSONUtils.addJSONParam(reqJson, "name_on_card", name_on_card);
        JSONUtils.addJSONParam(reqJson, "reason_codes", reason_codes);
        JSONUtils.addJSONParam(reqJson, "reason_memo", reason_memo);
        JSONUtils.addJSONParam(reqJson, "password", password);

        String url = AppContext.getAppContext().getServiceAddress("health_service") + "/v1/patient/patient_plan/unsub";

        HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int stateCode, String msg, JSONObject resultObject) {
                dataHandler.onData(stateCode, "", resultObject);
            }
            @Override
            public void onError(int code, String reason, Throwable e) {
                // Only super.onError runs, so whether dataHandler hears of a failed request
                // depends on HttpServiceHandler.
                super.onError(code, reason, e);
            }
        };

        // Bank details and the password travel through sendRequestAsyncEncrypted instead of
        // sendRequestAsync. Every code reaches dataHandler.
        HttpRequestUtil.sendRequestAsyncEncrypted(url, reqJson, context, httpHandler);
    }

    /*
        未结束套餐退款
     */
    /*
    back_amount
    withdrew_order_id
    patient_id
    bank_name
    bank_account_number
    name_on_card
    password
     */
    public void patientRefundService(Context context, String back_amount, String withdrew_order_id, String patient_id, String bank_name,
                                     String bank_account_number, String name_on_card, String password, final DataHandler dataHandler) {
        // Requests a refund of back_amount against a withdrawal order, the two fields kept in the
        // WithDraw object from the relation history, together with bank details and the password.
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "back_amount", back_amount);
        JSONUtils.addJSONParam(reqJson, "withdrew_order_id", withdrew_order_id);
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "bank_name", bank_name);
        JSONUtils.addJSONParam(reqJson, "bank_account_number", bank_account_number);
        JSONUtils.addJSONParam(reqJson, "name_on_card", name_on_card);
        JSONUtils.addJSONParam(reqJson, "password", password);

        String url = AppContext.getAppContext().getServiceAddress("health_service") + "/v1/patient/refund";

        HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int stateCode, String msg, JSONObject resultObject) {
                dataHandler.onData(stateCode, "", resultObject);
            }

            @Override
            public void onError(int code, String reason, Throwable e) {
                // As with terminalService, failures go only to super.onError.
                super.onError(code, reason, e);
            }
        };

        // Refund requests, which also carry bank details and a password, use the same encrypted
        // send path. Every code is forwarded.
        HttpRequestUtil.sendRequestAsyncEncrypted(url, reqJson, context, httpHandler);
    }

    /*
        医生提供的服务列表-我的
     */
    public void getDoctorSupportProducts(Context context, String doctor_id, final DataHandler dataHandler) {

        // Lists a doctor's supported products; only code 1 is forwarded, converted to
        // SupportProduct with an empty reason.
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);

        String url = AppContext.getAppContext().getServiceAddress("health_service") + "/v1/patient/doctor_support_products/list";

        HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int stateCode, String msg, JSONObject resultObject) {
                if (stateCode == 1) {
                    SupportProduct supportProduct = JSONUtils.json2Bean(resultObject.toString(), SupportProduct.class);
                    dataHandler.onData(stateCode, "", supportProduct);
                }
            }

            @Override
            public void onError(int code, String reason, Throwable e) {
                super.onError(code, reason, e);
            }
        };

        HttpRequestUtil.sendRequestAsync(url, reqJson, context, httpHandler);
    }

    /**
     * Refreshes AppContext's doctor cache from the table, keyed by doctor user id.
     * getDoctorListfromDB never returns null, so the map is replaced every time, with an empty map
     * after a failed read. When two rows share a user id, the one later in Alpha order wins. The
     * current user must be set, since this line is outside any try.
     */
    public List<Doctor> loadAndCacheDoctors() {
        HashMap cacheDoctorsMap = new HashMap<>();
        List<Doctor> temp = getDoctorListfromDB(AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId());
        if (temp != null) {
            for (Doctor item : temp) {
                // Keys are boxed long user ids, so lookups in the cache need Long values.
                cacheDoctorsMap.put(item.getUserInfo().getUserId(), item);
            }
            AppContext.getAppContext().setCachePatientsMap(cacheDoctorsMap);
        }
        return temp;
    }

    /*
        获取用户目前套餐的支持的支付方式
     */
    public void getPayTypeUse(Context context, String patient_id, final DataHandler dataHandler) {

        // Lists the payment types of the patient's current plan; only code 1 reaches the handler,
        // converted to PayTypeUse.
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);

        String url = AppContext.getAppContext().getServiceAddress("health_service") + "/v1/patient/pay_type_used/list";

        HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int stateCode, String msg, JSONObject resultObject) {
                if (stateCode == 1) {
                    PayTypeUse payTypeUse = JSONUtils.json2Bean(resultObject.toString(), PayTypeUse.class);
                    dataHandler.onData(stateCode, "", payTypeUse);
                }
            }

            @Override
            public void onError(int code, String reason, Throwable e) {
                super.onError(code, reason, e);
            }
        };

        HttpRequestUtil.sendRequestAsync(url, reqJson, context, httpHandler);
    }

    /*
        获取用户剩余时间
     */
    /*
         patient_id
         doctor_id
     */
    public void getRemainDuration(Context context, String patient_id, String doctor_id, final DataHandler dataHandler) {

        // Fetches the remaining call time with a doctor. Unlike most requests here, non-1 codes
        // are forwarded too, with null data; both branches set the reason to "".
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);

        String url = AppContext.getAppContext().getServiceAddress("health_service") + "/v1/patient/call/remain_duration";

        HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int stateCode, String msg, JSONObject resultObject) {
                if (stateCode == 1) {
                    RemainDuration remainDuration = JSONUtils.json2Bean(resultObject.toString(), RemainDuration.class);
                    dataHandler.onData(stateCode, "", remainDuration);
                } else {
                    dataHandler.onData(stateCode, "", null);
                }
            }
            @Override
            public void onError(int code, String reason, Throwable e) {
                super.onError(code, reason, e);
            }
        };

        HttpRequestUtil.sendRequestAsync(url, reqJson, context, httpHandler);
    }

    /*
        获取退款金额
     */
    public void getCrasBack(Context context, String doctor_id, String patient_id, final DataHandler dataHandler) {
        // Fetches the refundable amount for a doctor and patient. On code 1 the back_amount value
        // is passed on as a string; if the key is missing the JSONException is only printed and
        // the handler is never called. Other codes pass null.
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);

        String url = AppContext.getAppContext().getServiceAddress("health_service") + "/v1/patient/back_amount/get";

        HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int stateCode, String msg, JSONObject resultObject) {
                if (stateCode == 1) {
                    try {
                        String relValue = resultObject.getString("back_amount");
                        dataHandler.onData(stateCode, "", relValue);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    dataHandler.onData(stateCode, "", null);
                }
            }
            @Override
            public void onError(int code, String reason, Throwable e) {
                super.onError(code, reason, e);
            }
        };

        HttpRequestUtil.sendRequestAsync(url, reqJson, context, httpHandler);
    }
}
