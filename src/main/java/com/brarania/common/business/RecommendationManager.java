/*
 * Sends a doctor's or patient's recommendation requests to health_service endpoints and turns the
 * replies into Recommendation, Patient or phone-list results. Most public methods first check
 * connectivity and report a network failure straight to the DataHandler. Otherwise they post a
 * JSON body asynchronously through an HttpServiceHandler whose onResponse treats code 1 as success
 * and hands over null for any other code or error. getNewRecommendations and
 * updateTimeReadedNewRecommendation block on sendRequestSync, and getRecommendations runs both
 * inside an AsyncTask before building popups on the main thread. parseJsonRecommendations decodes
 * both live replies and the per-doctor JSON kept in CacheManager.
 */
package com.brarania.common.business;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.business.chat.ChatDAO;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.ChatSession;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.model.Recommendation;
import com.brarania.common.model.ResultData;
import com.brarania.common.model.UserInfo;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.DateUtil;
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
 * One shared instance, reached through getInstance; the private constructor keeps other classes
 * from creating more. Apart from the static logger it holds no fields, so each request's context
 * and handler travel as arguments.
 */
public class RecommendationManager {

    /**
     * Shared by every method and callback below; caught exceptions are logged here and not
     * rethrown.
     */
    private static Logger logger = LoggerFactory.getLogger(RecommendationManager.class);

    private RecommendationManager() {
    }

    /**
     * The JVM initializes this holder, and so creates the instance, once, on the first getInstance
     * call rather than when RecommendationManager itself loads.
     */
    static class RecommendationManagerHolder {
        static RecommendationManager manager = new RecommendationManager();
    }

    public static RecommendationManager getInstance() {
        return RecommendationManager.RecommendationManagerHolder.manager;
    }

    /**
     * 下面是医生的接口***************************************************
     */
    /**
     * 医生推荐医生
     */
    public void addRecommendationbyDoctor(Context context, String doctorId,
                                          String targetPatientId, String targetDoctorPhone,
                                          String leaveMessage, DataHandler dataHandler) {
        // Posts a doctor's recommendation. When the network check fails, the handler gets
        // NETWORK_ERROR with the localized message and no request goes out; otherwise the reply
        // arrives later through the handler below. An exception while building or sending is only
        // logged, so in that case the caller's handler is never called.
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler
                            .onData(HttpRequestUtil.NETWORK_ERROR,
                                    context.getString(R.string.network_is_unreachable),
                                    null);
                }
            } else {

                // Raw handler type: on code 1 the caller receives the reply's JSONObject itself,
                // not a parsed model. Any other code and any error deliver null, so a null third
                // argument is how callers tell failure apart.
                HttpServiceHandler httpServiceHandler = new HttpServiceHandler(
                        dataHandler) {
                    @Override
                    public void onResponse(int code, String reason,
                                           JSONObject msgData) {
                        if (code == 1) {
                            if (this.getDataHandler() != null) {
                                this.getDataHandler().onData(code, reason, msgData);
                            }
                        } else {
                            if (this.getDataHandler() != null) {
                                this.getDataHandler().onData(code, reason, null);
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String reason, Throwable e) {
                        // The parent's onError runs first; the failure is then logged and
                        // forwarded with a null payload, the same pattern every handler in this
                        // class follows.
                        super.onError(code, reason, e);
                        logger.error("code=" + code + ",resson=" + reason);
                        if (this.getDataHandler() != null) {
                            this.getDataHandler().onData(code, reason, null);
                        }
                    }
                };
                // The base address is looked up on every call, and each endpoint path is appended
                // to it, so a change of service address takes effect on the next request.
                String urlService = AppContext.getAppContext()
                        .getServiceAddress("health_service");
                String url = urlService + "/v1/doctor/recommendation/create";
                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "doctor_id",
                        doctorId);
                JSONUtils.addJSONParam(jsonObj,
                        "target_patient_id", targetPatientId);
                JSONUtils.addJSONParam(jsonObj,
                        "target_doctor_phone",
                        targetDoctorPhone);
                // leave_message is sent only when non-empty; null or empty text leaves the key out
                // of the body rather than sending an empty value.
                if (leaveMessage != null && !leaveMessage.isEmpty()) {
                    JSONUtils.addJSONParam(jsonObj,
                            "leave_message", leaveMessage);
                }
                HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
                        httpServiceHandler);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * 获得新的推荐
     */
    public void getRecommendations(final Context context, final String doctorId) {
        // The fetch and the read-time update both block on sendRequestSync, so they run in
        // doInBackground. The popup work touches views and runs in onPostExecute on the main
        // thread.
        AsyncTask<Object, Void, List<Recommendation>> asyncTask = new AsyncTask<Object, Void, List<Recommendation>>() {
            @Override
            protected List<Recommendation> doInBackground(Object... params) {
                // The values come back through execute's arguments rather than the captured
                // finals; a null context or doctorId skips the fetch and yields null.
                Context context = (Context) params[0];
                String doctorId = (String) params[1];
                List<Recommendation> recommendations = null;
                if (context != null && doctorId != null) {
                    recommendations = getNewRecommendations(context, doctorId);
                    // Only the first item's created time is reported as read. For example, with
                    // items created at A, B and C in reply order, read_recommendation_time is A as
                    // UTC text. Whether that update succeeds does not change the list returned.
                    if (recommendations != null && recommendations.size() > 0) {
                        Date createTime = recommendations.get(0).getCreatedTime();
                        RecommendationManager.getInstance()
                                .updateTimeReadedNewRecommendation(context, doctorId,
                                        createTime);
                    }
                }
                return recommendations;
            }
            @Override
            protected void onPostExecute(List<Recommendation> recommendations) {
                // A failed fetch and a fetch with no items both arrive here as null, and neither
                // shows anything.
                if (recommendations != null && recommendations.size() > 0) {
                    final AppContext appContext = AppContext.getAppContext();
                    for (final Recommendation recommendation : recommendations) {
                        // The shared AppContext flag allows one recommendation popup at a time.
                        // Once an accept/decline popup leaves the flag set, this loop returns and
                        // the remaining items get no popup in this run.
                        if (appContext.isShowingRecommendNotificationUI()) {
                            return;
                        }
                        // Set before the popup is built, so a later item in this loop, or a later
                        // run, sees a popup in progress.
                        appContext.setShowingRecommendNotificationUI(true);
                        // Looks up a locally stored patient by the recommended patient's mobile
                        // number. A match turns the popup into its informational form below, and
                        // no match gives the accept/decline form.
                        final Patient patient = DoctorManager.getInstance()
                                .getPatientfromDB(String.valueOf(recommendation.getPatient().getUserInfo().getMobile()));
                        // The popup is built with the caller's context (an Activity): a dialog
                        // needs an Activity window.
                        final CommonPopUpWindow tip = new CommonPopUpWindow(
                                context,
                                R.layout.dialog_recommend);
                        // Every view below is looked up in this one inflated popup view, which the
                        // click listeners also capture.
                        final View tipView = tip.getPoPView();
                        TextView txt_has_tip = (TextView) tipView
                                .findViewById(R.id.txt_has_tip);
                        txt_has_tip.setVisibility(patient != null ? View.VISIBLE
                                : View.GONE);
                        // The offline block is hidden only in the informational form; the
                        // accept/decline form leaves it as the layout defines it.
                        View offline = tipView.findViewById(R.id.offline_action1);
                        final Button btnNo = (Button) tipView.findViewById(R.id.btn_left);
                        final Button btnYes = (Button) tipView.findViewById(R.id.btn_right);
                        // Registered in both forms; the accept/decline form also gives layout_bg
                        // its own listener below, which clears the flag.
                        tip.registerDismissClick(R.id.layout_bg);
                        if (patient != null) {
                            offline.setVisibility(View.GONE);
                            // The two labels are padded with spaces toward each other, so their
                            // text reads as one phrase split across both buttons.
                            btnNo.setText("      好");
                            btnYes.setText("的      ");
                            tip.registerDismissClick(R.id.layout_click);
                            // The flag is cleared at once, so this form never blocks the next item
                            // in the loop; only the accept/decline form holds the flag until the
                            // user taps.
                            AppContext.getAppContext().setShowingRecommendNotificationUI(false);
                        } else {
                            // Background tap, left button and a successful accept each dismiss the
                            // popup and clear the flag. While the flag stays set, this method
                            // shows no further popups.
                            tip.registerClick(R.id.layout_bg, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tip.dismiss();
                                    AppContext.getAppContext().setShowingRecommendNotificationUI(false);
                                }
                            });
                            tip.registerClick(R.id.btn_left, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    tip.dismiss();
                                    AppContext.getAppContext().setShowingRecommendNotificationUI(false);
                                }
                            });
                            // The listener captures this loop's recommendation, so each popup
                            // accepts its own item by recommendation id.
                            tip.registerClick(R.id.btn_right, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // This disables the accept button so a second tap cannot send
                                    // another accept request while one is in flight. Every reply
                                    // turns it back on, and the code 1 branch also closes the
                                    // popup and clears the popup flag.
                                    tipView.findViewById(R.id.btn_right).setEnabled(false);
                                    // The current user must be a Doctor here, or the cast throws
                                    // inside the click listener.
                                    Doctor u = (Doctor) AppContext.getAppContext().getCurrentUser();
                                    // Uses the overload without a Context, so the network check
                                    // and request go through the application context rather than
                                    // the popup's.
                                    RecommendationManager.getInstance()
                                            .acceptRecommendation(u.getDoctorId(),
                                                    String.valueOf(recommendation.getRecommendationId()), new DataHandler<Patient>() {
                                                        @Override
                                                        public void onData(int code, String
                                                                msg, Patient obj) {
                                                            // Only code 1 closes the popup; the other branches
                                                            // enable the button again and leave the popup open
                                                            // so the user can retry or decline.
                                                            if (code == 1) {
                                                                tipView.findViewById(R.id.btn_right).setEnabled(true);
                                                                tip.dismiss();
                                                                AppContext.getAppContext().setShowingRecommendNotificationUI(false);
                                                                // Each handler is notified only if registered, and
                                                                // both receive the same empty message code.
                                                                if (AppContext.getInstance().getNewCountDoctorHandle() != null)
                                                                    AppContext.getInstance().getNewCountDoctorHandle().sendEmptyMessage(605);
                                                                if (AppContext.getInstance().getChatsessionNewPatientHandler() != null)
                                                                    AppContext.getInstance().getChatsessionNewPatientHandler().sendEmptyMessage(605);
                                                            } else if (code == 25) {
                                                                // Code 25 means the relationship already exists. The
                                                                // popup stays open and the accept button is
                                                                // enabled again after this toast.
                                                                tipView.findViewById(R.id.btn_right).setEnabled(true);
                                                                Toast.makeText(context, "已经存在医患关系", Toast.LENGTH_SHORT)
                                                                        .show();
                                                            } else {
                                                                // Other codes go to the shared HttpResponseManager
                                                                // error handling with the application context,
                                                                // passing 266 and the code.
                                                                tipView.findViewById(R.id.btn_right).setEnabled(true);
                                                                HttpResponseManager.getInstance().handleError(AppContext.getAppContext(),
                                                                        266, code);
                                                            }
                                                        }
                                                    });
                                }
                            });
                        }

                        // The text fields are filled the same way in both forms after the
                        // listeners are set.
                        TextView txt_doctor = (TextView) tipView
                                .findViewById(R.id.txt_doctor);
                        TextView txt_time = (TextView) tipView
                                .findViewById(R.id.txt_time);
                        TextView txt_patient = (TextView) tipView
                                .findViewById(R.id.txt_patient);
                        TextView txt_content = (TextView) tipView
                                .findViewById(R.id.txt_content);

                        // The recommender's nickname gets the word for doctor appended only when
                        // the recommendation user type is 1; other types show the bare nickname.
                        String str="";
                        if(recommendation.getRecommendationUserType() == 1){
                            str = "医生";
                        }
                        txt_doctor.setText(recommendation.getRecommendationUserNickName()+str);
                        // The created time is formatted for display by DateUtil; it is the same
                        // value that doInBackground reported as read for the first item.
                        txt_time.setText(DateUtil.formatRecommedationDateTime(recommendation
                                .getCreatedTime()));
                        UserInfo user = recommendation.getPatient().getUserInfo();
                        str = "";
                        // Gender is compared as text: 1 shows male, and every other value,
                        // including the 0 that optInt gives for a missing field, shows female.
                        if(String.valueOf(user.getGender()).equals("1"))
                            str = "男";
                        else
                            str = "女";
                        // Nickname, gender mark and age are separated by two spaces; age comes
                        // from optInt, so a missing age shows as 0 years.
                        txt_patient.setText(user.getNickName()+ "  " + str + "  " + user.getAge()
                                + "岁");
                        // The message appears in parentheses after the recommender's nickname. An
                        // empty message, which is also what optString gives for a missing field,
                        // hides the view instead.
                        if(recommendation.getLeaveMessage() != null && !recommendation.getLeaveMessage().equals(""))
                            txt_content.setText("(" + recommendation.getRecommendationUserNickName() + "说:" + recommendation.getLeaveMessage() +")");
                        else
                            txt_content.setVisibility(View.GONE);
                    }
                }
            }
        };
        // Context and doctorId are passed both as captured finals and as execute arguments;
        // doInBackground reads the arguments, while onPostExecute uses the captured context.
        asyncTask.execute(context, doctorId);
    }

    /**
     * 获得新的推荐(同步方法)
     */
    public List<Recommendation> getNewRecommendations(Context context, String doctorId) {

        // Blocks on sendRequestSync. Returns null, never an empty list, for no network, a null
        // reply, no items or any exception, so callers need only a null-or-size check.
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                return null;
            }
            String urlService = AppContext.getAppContext()
                    .getServiceAddress("health_service");
            String url = urlService + "/v1/doctor/new_recommendation/list";
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "doctor_id",
                    doctorId);
            // Same endpoint and body as getRecommendationsEx, but waits for the reply on the
            // calling thread.
            ResultData resultData = HttpRequestUtil.sendRequestSync(url,
                    jsonObj, context);
            // The result depends only on whether the reply's JSON holds a non-empty
            // new_recommendations array. A null JSON object makes parseJsonRecommendations return
            // null through its own catch.
            if (resultData != null) {
                JSONObject msgData = resultData.getJsonObject();
                List<Recommendation> list = parseJsonRecommendations(msgData);
                if (list != null && list.size() > 0) {
                    return list;
                }
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return null;
    }

    /**
     * 获得新的推荐（新） HttpServiceHandler 返回List<Recommendation>
     */
    public void getRecommendationsEx(Context context, String doctorId,
                                     DataHandler<List<Recommendation>> dataHandler) {
        // Asynchronous form of the list request in getNewRecommendations. Besides handing back
        // parsed items, a successful reply is written to the current doctor's cache entry, which
        // getRecommendationsFromCache reads later.
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler
                            .onData(HttpRequestUtil.NETWORK_ERROR,
                                    context.getString(R.string.network_is_unreachable),
                                    null);
                }
            } else {

                // Typed handler, so the caller receives a parsed list instead of raw JSON.
                HttpServiceHandler<List<Recommendation>> httpServiceHandler = new HttpServiceHandler<List<Recommendation>>(
                        dataHandler) {
                    @Override
                    public void onResponse(int code, String reason,
                                           JSONObject msgData) {
                        if (code == 1) {
                            if (this.getDataHandler() != null) {
                                // Parsing and caching use the same JSON, so the cached text
                                // decodes to the same list. A code-1 reply with no items still
                                // overwrites the cache and reaches the caller as null. Caching
                                // runs only when a handler is present.
                                List<Recommendation> recommendations = parseJsonRecommendations(msgData);
                                // save the recommend message to the cache.
                                saveRecommendations2Cache(msgData);
                                this.getDataHandler().onData(code, reason,
                                        recommendations);
                            }
                        } else {
                            if (this.getDataHandler() != null) {
                                this.getDataHandler().onData(code, reason, null);
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String reason, Throwable e) {
                        // Errors skip caching, so the last successful reply stays in the cache.
                        super.onError(code, reason, e);
                        logger.error("code=" + code + ",resson=" + reason);
                        if (this.getDataHandler() != null) {
                            this.getDataHandler().onData(code, reason, null);
                        }
                    }
                };
                String urlService = AppContext.getAppContext()
                        .getServiceAddress("health_service");
                String url = urlService + "/v1/doctor/new_recommendation/list";
                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "doctor_id",
                        doctorId);
                HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
                        httpServiceHandler);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * 获得推荐中医生的电话
     */
    public void getRecommendationDoctorPhone(Context context, String doctorId,
                                             String patientId, DataHandler<List<String>> dataHandler) {
        // Requests the phone numbers tied to a recommendation for the given doctor and patient,
        // and delivers them as a list of strings.
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler
                            .onData(HttpRequestUtil.NETWORK_ERROR,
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
                            if (this.getDataHandler() != null) {
                                // A missing recommendation_phones array gives null, an empty array
                                // gives an empty list, and an element that getString rejects gives
                                // null after logging. In all three cases the code passed along
                                // stays 1, so a null list with code 1 is possible.
                                ArrayList<String> phoneList = new ArrayList<String>();
                                try {
                                    JSONArray phoneJson = msgData
                                            .optJSONArray("recommendation_phones");
                                    if (phoneJson != null) {
                                        for (int i = 0; i < phoneJson.length(); i++) {
                                            phoneList.add(phoneJson.getString(i));
                                        }
                                        // The list keeps the reply's order and may hold
                                        // duplicates, since nothing here filters them.
                                        this.getDataHandler().onData(code,
                                                reason, phoneList);
                                    } else {
                                        this.getDataHandler().onData(code,
                                                reason, null);
                                    }
                                } catch (Exception e) {
                                    logger.error(e.toString(), e);
                                    this.getDataHandler().onData(code, reason, null);
                                }
                            }
                        } else {
                            if (this.getDataHandler() != null) {
                                this.getDataHandler().onData(code, reason, null);
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String reason, Throwable e) {
                        super.onError(code, reason, e);
                        logger.error("code=" + code + ",resson=" + reason);
                        if (this.getDataHandler() != null) {
                            this.getDataHandler().onData(code, reason, null);
                        }
                    }
                };
                String urlService = AppContext.getAppContext()
                        .getServiceAddress("health_service");
                // The body carries doctor_id and patient_id; the reverse lookup for patients is
                // getRecommendationPatientPhone.
                String url = urlService
                        + "/v1/doctor/recommendation/patient/doctor_phones/list";
                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "doctor_id",
                        doctorId);
                JSONUtils.addJSONParam(jsonObj, "patient_id",
                        patientId);
                HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
                        httpServiceHandler);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * 接受推荐
     */
    public void acceptRecommendation(String doctorId,
                                     String recommendationId, DataHandler<Patient> dataHandler) {
        // Same request and reply handling as the overload below, except that the network check,
        // the error message and the request all use AppContext.getAppContext() instead of a
        // caller's context.
        try {
            if (!CheckNetUtil.checkNetWork(AppContext.getAppContext())) {
                if (dataHandler != null) {
                    dataHandler
                            .onData(HttpRequestUtil.NETWORK_ERROR,
                                    AppContext.getAppContext()
                                            .getString(
                                                    R.string.network_is_unreachable),
                                    null);
                }
            } else {

                HttpServiceHandler<Patient> httpServiceHandler = new HttpServiceHandler<Patient>(
                        dataHandler) {
                    @Override
                    public void onResponse(int code, String reason,
                                           JSONObject msgData) {
                        // On code 1 with a patient object, the reply becomes a Patient that is
                        // stored locally, and a chat session with the signed-in doctor is created
                        // or updated before the caller sees it. Code 1 without a patient object
                        // reaches the caller as null.
                        if (code == 1) {
                            if (this.getDataHandler() != null) {
                                JSONObject jsonPatient = msgData
                                        .optJSONObject("patient");
                                if (jsonPatient != null) {
                                    // Missing fields take the org.json defaults: 0 for
                                    // original_id, mobile, age and gender, and empty text for the
                                    // string fields.
                                    Patient patient = new Patient();
                                    UserInfo userInfo = patient.getUserInfo();
                                    userInfo.setUserId(jsonPatient
                                            .optLong("original_id"));
                                    userInfo.setLocationCode(jsonPatient
                                            .optString("location_code"));
                                    userInfo.setMobile(jsonPatient.optLong("mobile"));
                                    userInfo.setAlpha(jsonPatient.optString("alpha"));
                                    patient.setJsonTags(jsonPatient.optString("tags"));
                                    patient.setPatientId(jsonPatient.optString("patient_id"));
                                    userInfo.setNickName(jsonPatient.optString("nick_name"));
                                    userInfo.setAge(jsonPatient.optInt("age"));
                                    userInfo.setProfilePictureThumbnailId(jsonPatient.optString("profile_picture_thumbnail_id"));
                                    userInfo.setGender(jsonPatient.optInt("gender"));
                                    // The patient is saved before the session step and before the
                                    // handler runs, so the caller's success path sees it already
                                    // stored.
                                    DoctorManager.getInstance().savePatient2DB(patient);
                                    Doctor doctor = (Doctor) AppContext.getAppContext()
                                            .getCurrentUser();
                                    // Long.valueOf parses the doctor id text; a non-numeric id
                                    // throws NumberFormatException, which this callback does not
                                    // catch.
                                    long userA = Long.valueOf(doctor.getDoctorId());
                                    long userB = userInfo.getUserId();
                                    // The session is looked up by the pair of doctor id and the
                                    // patient's original_id; userB is 0 when original_id is
                                    // missing.
                                    ChatSession session = ChatDAO.getInstance().getChatSession(userA, userB);
                                    if (session == null) {
                                        // A new session is created with 100 and NEW_PATIENT_FLAG
                                        // as arguments and stamped with the current time after
                                        // toUTC and getAdjustDateTimeVal. An existing session only
                                        // has its last message content replaced by the flag.
                                        ChatDAO.getInstance().insertChatSession(userA,
                                                userInfo, 100, Constants.Counts.NEW_PATIENT_FLAG, new Date(TimeUtil.getAdjustDateTimeVal(TimeUtil.toUTC(new Date(System.currentTimeMillis())).getTime())));
                                    } else {
                                        session.setLastMsgContent(Constants.Counts.NEW_PATIENT_FLAG);
                                        ChatDAO.getInstance().updateChatSession(session);
                                    }
                                    // The caller gets the Patient built here, not one read back
                                    // from the database.
                                    this.getDataHandler().onData(code, reason,
                                            patient);
                                } else {
                                    this.getDataHandler().onData(code, reason,
                                            null);
                                }
                            }
                        } else {
                            if (this.getDataHandler() != null) {
                                this.getDataHandler().onData(code, reason, null);
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String reason, Throwable e) {
                        super.onError(code, reason, e);
                        logger.error("code=" + code + ",resson=" + reason);
                        if (this.getDataHandler() != null) {
                            this.getDataHandler().onData(code, reason, null);
                        }
                    }
                };
                String urlService = AppContext.getAppContext()
                        .getServiceAddress("health_service");
                String url = urlService + "/v1/doctor/recommendation/accept";
                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "doctor_id",
                        doctorId);
                JSONUtils.addJSONParam(jsonObj,
                        "recommendation_id", recommendationId);
                HttpRequestUtil
                        .sendRequestAsync(url, jsonObj,
                                AppContext.getAppContext(), httpServiceHandler);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Context variant with the same body and reply handling, but the network check, error text and
     * request use the caller's context. A change to the reply parsing or session step has to be
     * made in both overloads to keep them alike.
     */
    public void acceptRecommendation(Context context, String doctorId,
                                     String recommendationId, DataHandler<Patient> dataHandler) {
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler
                            .onData(HttpRequestUtil.NETWORK_ERROR,
                                    context.getString(R.string.network_is_unreachable),
                                    null);
                }
            } else {

                HttpServiceHandler<Patient> httpServiceHandler = new HttpServiceHandler<Patient>(
                        dataHandler) {
                    @Override
                    public void onResponse(int code, String reason,
                                           JSONObject msgData) {
                        if (code == 1) {
                            if (this.getDataHandler() != null) {
                                JSONObject jsonPatient = msgData
                                        .optJSONObject("patient");
                                if (jsonPatient != null) {
                                    Patient patient = new Patient();
                                    UserInfo userInfo = patient.getUserInfo();
                                    userInfo.setUserId(jsonPatient
                                            .optLong("original_id"));
                                    userInfo.setLocationCode(jsonPatient
                                            .optString("location_code"));
                                    userInfo.setMobile(jsonPatient.optLong("mobile"));
                                    userInfo.setAlpha(jsonPatient.optString("alpha"));
                                    patient.setJsonTags(jsonPatient.optString("tags"));
                                    patient.setPatientId(jsonPatient.optString("patient_id"));
                                    userInfo.setNickName(jsonPatient.optString("nick_name"));
                                    userInfo.setAge(jsonPatient.optInt("age"));
                                    userInfo.setProfilePictureThumbnailId(jsonPatient.optString("profile_picture_thumbnail_id"));
                                    userInfo.setGender(jsonPatient.optInt("gender"));
                                    DoctorManager.getInstance().savePatient2DB(patient);
                                    Doctor doctor = (Doctor) AppContext.getAppContext()
                                            .getCurrentUser();
                                    // Same id parsing and session lookup as the other overload,
                                    // with the same uncaught NumberFormatException for a
                                    // non-numeric doctor id.
                                    long userA = Long.valueOf(doctor.getDoctorId());
                                    long userB = userInfo.getUserId();
                                    ChatSession session = ChatDAO.getInstance().getChatSession(userA, userB);
                                    if (session == null) {
                                        ChatDAO.getInstance().insertChatSession(userA,
                                                userInfo, 100, Constants.Counts.NEW_PATIENT_FLAG, new Date(TimeUtil.getAdjustDateTimeVal(TimeUtil.toUTC(new Date(System.currentTimeMillis())).getTime())));
                                    } else {
                                        session.setLastMsgContent(Constants.Counts.NEW_PATIENT_FLAG);
                                        ChatDAO.getInstance().updateChatSession(session);
                                    }
                                    this.getDataHandler().onData(code, reason,
                                            patient);
                                } else {
                                    this.getDataHandler().onData(code, reason,
                                            null);
                                }
                            }
                        } else {
                            if (this.getDataHandler() != null) {
                                this.getDataHandler().onData(code, reason, null);
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String reason, Throwable e) {
                        super.onError(code, reason, e);
                        logger.error("code=" + code + ",resson=" + reason);
                        if (this.getDataHandler() != null) {
                            this.getDataHandler().onData(code, reason, null);
                        }
                    }
                };
                String urlService = AppContext.getAppContext()
                        .getServiceAddress("health_service");
                String url = urlService + "/v1/doctor/recommendation/accept";
                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "doctor_id",
                        doctorId);
                JSONUtils.addJSONParam(jsonObj,
                        "recommendation_id", recommendationId);
                HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
                        httpServiceHandler);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * 把json中的传过来的推荐解析成对象
     */
    private List<Recommendation> parseJsonRecommendations(JSONObject msgData) {
        // Returns null, not an empty list, when new_recommendations is missing or empty, and
        // returns null for the whole batch if any item throws, so one bad entry drops every item.
        // A null msgData also throws inside the try and yields null.
        try {
            List<Recommendation> list = null;
            JSONArray recommendationsJson = msgData
                    .optJSONArray("new_recommendations");
            if (recommendationsJson != null && recommendationsJson.length() != 0) {
                list = new ArrayList<Recommendation>();
                for (int i = 0; i < recommendationsJson.length(); i++) {
                    // optJSONObject gives null for an element that is not an object; the next
                    // optLong call then throws, which sends the whole batch to the catch.
                    JSONObject jsonRecommendation = recommendationsJson
                            .optJSONObject(i);
                    Recommendation recommendation = new Recommendation();
                    recommendation.setRecommendationId(jsonRecommendation
                            .optLong("recommendation_id"));
                    // Numeric fields use optLong and optInt, so missing values become 0 rather
                    // than failing the item.
                    recommendation.setType(jsonRecommendation.optInt("type"));
                    recommendation.setRecommendationUserId(String.valueOf(jsonRecommendation
                            .optLong("recommendation_user_id")));
                    recommendation.setRecommendationUserId(jsonRecommendation
                            .optString("recommendation_user_id"));
                    recommendation
                            .setRecommendationUserNickName(jsonRecommendation
                                    .optString("recommendation_user_nick_name"));
                    recommendation.setLeaveMessage(jsonRecommendation
                            .optString("leave_message"));
                    // created_time is parsed as UTC only when present. For a missing value
                    // optString returns empty text, and the created time stays unset.
                    String recommendationTime = jsonRecommendation
                            .optString("created_time");
                    if (!recommendationTime.equals("")) {
                        recommendation.setCreatedTime(TimeUtil
                                .getUtcDateTime(recommendationTime));
                    }
                    JSONObject jsonPatient = jsonRecommendation
                            .optJSONObject("patient");
                    // An item without a patient object is still added, just with no patient set.
                    if (jsonPatient != null) {
                        Patient patient = new Patient();
                        UserInfo userInfo = patient.getUserInfo();
                        userInfo.setUserId(jsonPatient.optLong("original_id"));
                        userInfo.setLocationCode(jsonPatient
                                .optString("location_code"));
                        userInfo.setMobile(jsonPatient.optLong("mobile"));
                        userInfo.setAlpha(jsonPatient.optString("alpha"));
                        patient.setJsonTags(jsonPatient.optString("tags"));
                        patient.setPatientId(jsonPatient.optString("patient_id"));
                        patient.getUserInfo().setNickName(jsonPatient.optString("nick_name"));
                        patient.getUserInfo().setAge(jsonPatient.optInt("age"));
                        patient.getUserInfo().setProfilePictureThumbnailId(jsonPatient.optString("profile_picture_thumbnail_id"));
                        // Unlike the accept reply, this parser also records
                        // profile_picture_original_id.
                        patient.setProfilePicOriginalId(jsonPatient
                                .optString("profile_picture_original_id"));
                        patient.getUserInfo().setGender(jsonPatient.optInt("gender"));
                        recommendation.setPatient(patient);
                    }
                    list.add(recommendation);
                }
            }
            return list;
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return null;
    }

    /**
     * 更新新推荐的最后读取时间.
     */
    public boolean updateTimeReadedNewRecommendation(Context context,
                                                     String doctorId, Date lastRecommendationTime) {
        // Blocks on sendRequestSync and reports the given time as the doctor's last read point.
        // Returns true only for reply code 1. No network, another code, a null reply (getCode then
        // throws inside the try) or any other exception all give false.
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                return false;
            }
            String urlService = AppContext.getAppContext()
                    .getServiceAddress("health_service");
            String url = urlService
                    + "/v1/doctor/recommendation/read_time/update";
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "doctor_id",
                    doctorId);
            // The Date is sent as UTC date-time text produced by TimeUtil.formatToUtcDateTime.
            JSONUtils.addJSONParam(jsonObj,
                    "read_recommendation_time",
                    TimeUtil.formatToUtcDateTime(lastRecommendationTime));
            ResultData resultData = HttpRequestUtil.sendRequestSync(url,
                    jsonObj, context);
            if (resultData.getCode() == 1) {
                return true;
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return false;
    }

    /**
     * 上面是医生的接口********************************************************
     */

    /**
     * 下面是病人的接口*********************************************************
     */

    /**
     * 病人推荐医生
     */
    public void addRecommendationbyPatient(Context context, String patientId,
                                           String targetDoctorId, String targetPatientPhone,
                                           String leaveMessage, DataHandler dataHandler) {
        // Patient-side mirror of addRecommendationbyDoctor: it posts patient_id, target_doctor_id
        // and target_patient_phone, with the same network precheck, optional leave_message and
        // raw-JSON reply rules.
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler
                            .onData(HttpRequestUtil.NETWORK_ERROR,
                                    context.getString(R.string.network_is_unreachable),
                                    null);
                }
            } else {

                HttpServiceHandler httpServiceHandler = new HttpServiceHandler(
                        dataHandler) {
                    @Override
                    public void onResponse(int code, String reason,
                                           JSONObject msgData) {
                        // As on the doctor side, success hands the reply's JSONObject unchanged to
                        // the caller, and every other outcome gives null.
                        if (code == 1) {
                            if (this.getDataHandler() != null) {
                                this.getDataHandler().onData(code, reason, msgData);
                            }
                        } else {
                            if (this.getDataHandler() != null) {
                                this.getDataHandler().onData(code, reason, null);
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String reason, Throwable e) {
                        super.onError(code, reason, e);
                        logger.error("code=" + code + ",resson=" + reason);
                        if (this.getDataHandler() != null) {
                            this.getDataHandler().onData(code, reason, null);
                        }
                    }
                };
                String urlService = AppContext.getAppContext()
                        .getServiceAddress("health_service");
                String url = urlService + "/v1/patient/recommendation/create";
                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "patient_id",
                        patientId);
                JSONUtils.addJSONParam(jsonObj,
                        "target_doctor_id", targetDoctorId);
                JSONUtils.addJSONParam(jsonObj,
                        "target_patient_phone",
                        targetPatientPhone);
                if (leaveMessage != null && !leaveMessage.isEmpty()) {
                    JSONUtils.addJSONParam(jsonObj,
                            "leave_message", leaveMessage);
                }
                HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
                        httpServiceHandler);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * 获得推荐中病人的电话
     */
    public void getRecommendationPatientPhone(Context context,
                                              String patientId, String doctorId,
                                              DataHandler<List<String>> dataHandler) {
        // Patient-side phone lookup with the same reply handling as getRecommendationDoctorPhone.
        // The parameters here are patientId then doctorId, the reverse of the doctor method's
        // order.
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler
                            .onData(HttpRequestUtil.NETWORK_ERROR,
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
                            if (this.getDataHandler() != null) {
                                ArrayList<String> phoneList = new ArrayList<String>();
                                try {
                                    JSONArray phoneJson = msgData
                                            .optJSONArray("recommendation_phones");
                                    // Same three outcomes as the doctor method: null for a missing
                                    // array, an empty list for an empty one, and null after
                                    // logging when an element fails.
                                    if (phoneJson != null) {
                                        for (int i = 0; i < phoneJson.length(); i++) {
                                            phoneList.add(phoneJson.getString(i));
                                        }
                                        this.getDataHandler().onData(code,
                                                reason, phoneList);
                                    } else {
                                        this.getDataHandler().onData(code,
                                                reason, null);
                                    }
                                } catch (Exception e) {
                                    logger.error(e.toString(), e);
                                    this.getDataHandler().onData(code, reason, null);
                                }
                            }
                        } else {
                            if (this.getDataHandler() != null) {
                                this.getDataHandler().onData(code, reason, null);
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String reason, Throwable e) {
                        super.onError(code, reason, e);
                        logger.error("code=" + code + ",resson=" + reason);
                        if (this.getDataHandler() != null) {
                            this.getDataHandler().onData(code, reason, null);
                        }
                    }
                };
                String urlService = AppContext.getAppContext()
                        .getServiceAddress("health_service");
                String url = urlService
                        + "/v1/patient/recommendation/patient/patient_phones/list";
                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "patient_id",
                        patientId);
                JSONUtils.addJSONParam(jsonObj, "doctor_id",
                        doctorId);
                HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
                        httpServiceHandler);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * ********************************************************下面是缓存处理************************************
     */
    private void saveRecommendations2Cache(
            JSONObject msgData) {
        // The cache is keyed by the signed-in doctor, so a reply saved under one doctor is read
        // back only while that doctor is current. The current user must be a Doctor with a numeric
        // id, or the cast or Long.valueOf throws, and nothing here catches it.
        Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        String key = this.getKey(Long.valueOf(doctor.getDoctorId()));
        key = key + "_recommendations";
        // The whole reply JSON is stored, not the parsed list, so readers parse it again with
        // parseJsonRecommendations.
        CacheManager.getInstance().saveData(key, msgData);
    }

    /**
     * Returns null when nothing is cached; otherwise it returns what parseJsonRecommendations
     * gives, which is also null for a cached reply with no items. The key is derived from the
     * current doctor.
     */
    public List<Recommendation> getRecommendationsFromCache(long userId) {
        JSONObject msgData = this.getRecommendationsJsonFromCache();
        if (msgData != null) {
            return parseJsonRecommendations(msgData);
        }
        return null;
    }

    /**
     * Builds the key exactly as saveRecommendations2Cache does; the two must stay in step, or
     * reads miss the saved entry.
     */
    private JSONObject getRecommendationsJsonFromCache() {
        Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        String key = this.getKey(Long.valueOf(doctor.getDoctorId()));
        key = key + "_recommendations";
        JSONObject msgData = CacheManager.getInstance().getData(key);
        return msgData;
    }

    /**
     * The key base is the JSON text of an object holding doctor_id as text. For example, id 42
     * gives {"doctor_id":"42"}, and callers append _recommendations to get
     * {"doctor_id":"42"}_recommendations.
     */
    private String getKey(long doctorUserId) {
        JSONObject jsonObj = new JSONObject();
        JSONUtils.addJSONParam(jsonObj, "doctor_id",
                String.valueOf(doctorUserId));
        return jsonObj.toString();
    }
}
