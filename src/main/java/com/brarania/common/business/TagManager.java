/*
 * Manages doctor and patient tags: calls to the health service that list, rename, delete and
 * batch-update tags, a local Tag table read and written through DbQueryRunner, and helpers that
 * convert tags to and from JSON. Each remote method checks connectivity first and, when offline,
 * reports HttpRequestUtil.NETWORK_ERROR to the DataHandler at once. Otherwise it builds a JSON
 * body and sends it asynchronously with an anonymous HttpServiceHandler, whose onResponse treats
 * code 1 as success and forwards any other code with null data. Some successes also update shared
 * state: the current Doctor's tags, a patient's stored JSON tags, or the Tag table through
 * replaceTags2DB. All callers share one instance obtained from getInstance.
 */
package com.brarania.common.business;

import android.content.Context;
import android.database.Cursor;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.constant.Constants;
import com.brarania.common.db.DbQueryRunner;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.model.Tag;
import com.brarania.common.model.TagIcon;
import com.brarania.common.model.UserInfo;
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

public class TagManager {

    private static Logger logger = LoggerFactory.getLogger(InviteManager.class);

    /**
     * 单例
     *
     */
    private TagManager() {
    }

    /**
     * The instance is built when TagManagerHolder is first loaded, so the JVM's class
     * initialisation creates it lazily, exactly once, even if several threads call this at the
     * same time.
     */
    public static TagManager getInstance() {
        return TagManagerHolder.manager;
    }

    /**
     * Holder class for the lazy singleton; its only member is the shared manager.
     */
    static class TagManagerHolder {
        static TagManager manager = new TagManager();
    }

    /**
     * @param context context
     * @Description 更新医生个人标签
     */
    public void updateDoctorTags(Context context, String doctorId, final List<Tag> tags, DataHandler dataHandler) {
        // A null tag list makes this call do nothing at all: no request is sent and the handler is
        // never called.
        if (tags != null) {
            try {
                // Offline, the handler gets the error code and a localised message at once, and no
                // request is queued.
                if (!CheckNetUtil.checkNetWork(context)) {
                    if (dataHandler != null) {
                        dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString(R.string.network_is_unreachable), null);
                    }
                } else {
                    // The anonymous handler closes over the final tags list, so the list that was
                    // sent is the one later stored on the Doctor.
                    HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
                        @Override
                        public void onResponse(int code, String reason, JSONObject msgData) {
                            // Code 1 is the only value handled as success; any other server code
                            // reaches the caller with null data.
                            if (code == 1) {
                                try {
                                    // The current user is cast to Doctor and its tags are replaced
                                    // in memory. If the cast or the call fails, the exception is
                                    // logged and the caller's handler is never called for this
                                    // response.
                                    Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
                                    doctor.setTags(tags);
                                    if (this.getDataHandler() != null) {
                                        // The raw server payload is passed through unchanged;
                                        // callers that need the new tags read them from the
                                        // Doctor.
                                        this.dataHandler.onData(code, reason, msgData);
                                    }
                                } catch (Exception e) {
                                    logger.error(e.toString());
                                }
                            } else if (this.getDataHandler() != null) {
                                this.getDataHandler().onData(code, reason, null);
                            }
                        }

                        @Override
                        public void onError(int code, String reason, Throwable e) {
                            // The base handling runs first, then the error is logged and forwarded
                            // with null data, so every failure path reports back when a handler
                            // exists.
                            super.onError(code, reason, e);
                            logger.error("code=" + String.valueOf(code) + ",resson=" + reason);
                            if (this.getDataHandler() != null) {
                                this.getDataHandler().onData(code, reason, null);
                            }
                        }
                    };
                    // The request carries the whole tag set in a single call, not one change per
                    // tag.
                    String url = Constants.HEALTH_SERVICE + "/v1/doctor/self_tags/batch_update";
                    JSONObject jsonObj = new JSONObject();
                    JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);

                    // Tag texts are joined with commas and no spaces or escaping: tags "a", "b",
                    // "c" give "a,b,c"; an empty list gives "", which is still sent.
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < tags.size(); i++) {
                        if (i != 0) {
                            sb.append(",").append(tags.get(i).getTagText());
                        } else {
                            sb.append(tags.get(i).getTagText());
                        }
                    }

                    JSONUtils.addJSONParam(jsonObj, "tags", sb.toString());
                    // Both values are fixed for every request; the device field is an integer and
                    // the application field is a string.
                    JSONUtils.addJSONParam(jsonObj, "DeviceID", 2);
                    JSONUtils.addJSONParam(jsonObj, "applicationID", "4");


                    // The call returns at once; the outcome arrives later through
                    // httpServiceHandler.
                    HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
                }


            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }
    }

    /**
     * @param context context
     * @Description 修改患者档案
     */
    public void updatePatientTags(Context context, String doctorId, Patient patient, final List<Tag> tags, DataHandler dataHandler) {
        // As in updateDoctorTags, a null list ends the call with no request and no callback.
        if (tags != null) {
            try {
                if (!CheckNetUtil.checkNetWork(context)) {
                    if (dataHandler != null) {
                        dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString(R.string.network_is_unreachable), null);
                    }
                } else {
                    HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
                        @Override
                        public void onResponse(int code, String reason, JSONObject msgData) {
                            if (code == 1) {
                                try {
                                    // On success the tag texts are stored on the patient as a JSON
                                    // array of plain strings, e.g. ["a","b"]. That is the format
                                    // parseJsonTags and parseToTagIcons read back.
                                    JSONArray jsonTags = new JSONArray();
                                    for (Tag item : tags) {
                                        jsonTags.put(item.getTagText());
                                    }
                                    patient.setJsonTags(jsonTags.toString());
                                    // The patient is saved to the local database before the caller
                                    // is told, so a handler that reloads from the database sees
                                    // the new tags.
                                    DoctorManager.getInstance().savePatient2DB(patient);
                                    if (this.getDataHandler() != null) {
                                        // Unlike updateDoctorTags, the updated Patient object is
                                        // passed to the handler rather than the server payload.
                                        this.dataHandler.onData(code, reason, patient);
                                    }
                                } catch (Exception e) {
                                    logger.error(e.toString());
                                }
                            } else if (this.getDataHandler() != null) {
                                this.getDataHandler().onData(code, reason, null);
                            }
                        }

                        @Override
                        public void onError(int code, String reason, Throwable e) {
                            super.onError(code, reason, e);
                            logger.error("code=" + String.valueOf(code) + ",resson=" + reason);
                            if (this.getDataHandler() != null) {
                                this.getDataHandler().onData(code, reason, null);
                            }
                        }
                    };
                    String url = Constants.HEALTH_SERVICE + "/v1/doctor/patient_tags/batch_update";
                    JSONObject jsonObj = new JSONObject();
                    // doctor_id is taken from the current user, who must be a Doctor. A failed
                    // cast lands in the outer catch and produces no callback.
                    Doctor doctor = ((Doctor) AppContext.getAppContext().getCurrentUser());
                    JSONUtils.addJSONParam(jsonObj, "doctor_id", doctor.getDoctorId());
                    JSONUtils.addJSONParam(jsonObj, "DeviceID", 2);
                    JSONUtils.addJSONParam(jsonObj, "applicationID", "4");

                    JSONUtils.addJSONParam(jsonObj, "patient_id", patient.getPatientId());
                    StringBuffer sb = new StringBuffer();
                    // Same comma join as for doctor tags: ["x","y"] gives "x,y".
                    for (int i = 0; i < tags.size(); i++) {
                        if (i != 0) {
                            sb.append(",").append(tags.get(i).getTagText());
                        } else {
                            sb.append(tags.get(i).getTagText());
                        }
                    }

                    JSONUtils.addJSONParam(jsonObj, "tags", sb.toString());


                    HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
                }
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }
    }

    /**
     * 获取我的患者标签
     *
     * @param context context
     */
    public void getPatientTags(final Context context, String doctorId, final DataHandler dataHandler) {
        try {
            // Unlike the update methods, this method has no null guard, since it sends no tag
            // list.
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString(R.string.network_is_unreachable), null);
                }
            } else {
                HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
                    @Override
                    public void onResponse(int code, String reason, JSONObject msgData) {
                        if (code == 1) {
                            try {
                                // The response is expected to hold a "tags" array of objects.
                                // parseTagList turns a missing or empty array into null.
                                JSONArray jsonTags = msgData.optJSONArray("tags");
                                List<Tag> tags = parseTagList(jsonTags);
                                Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
                                // The doctor id must parse as a long. A NumberFormatException is
                                // caught below, and then the handler is not called.
                                long userId = Long.valueOf(doctor.getDoctorId());
                                // The fetched tags are written to the Tag table under this
                                // doctor's id before the caller is notified. A null list leaves
                                // the table untouched, because replaceTags2DB returns early.
                                replaceTags2DB(userId, tags);
                                if (this.getDataHandler() != null) {
                                    // The caller receives the parsed list, which is null when the
                                    // server sent no tags.
                                    this.dataHandler.onData(code, reason, tags);
                                }
                            } catch (Exception e) {
                                logger.error(e.toString());
                            }
                        } else if (this.getDataHandler() != null) {
                            this.getDataHandler().onData(code, reason, null);
                        }
                    }

                    @Override
                    public void onError(int code, String reason, Throwable e) {
                        super.onError(code, reason, e);
                        logger.error("code=" + String.valueOf(code) + ",resson=" + reason);
                        if (this.getDataHandler() != null) {
                            this.getDataHandler().onData(code, reason, null);
                        }
                    }
                };
                String url = Constants.HEALTH_SERVICE + "/v1/doctor/patient_tags/list";
                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
                JSONUtils.addJSONParam(jsonObj, "applicationID", "4");
                HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Converts the server's tag objects into Tag models, returning null when the array is missing
     * or empty. Any element that is not a JSONObject makes the whole call return null instead of a
     * partial list.
     */
    private List<Tag> parseTagList(JSONArray jsonTags) {
        try {
            List<Tag> tags = new ArrayList<Tag>();

            if ((jsonTags != null) && (jsonTags.length() > 0)) {
                for (int i = 0; i < jsonTags.length(); i++) {
                    JSONObject json = (JSONObject) jsonTags.get(i);
                    Tag tag = new Tag();

                    tag.setTagId(json.optLong("tag_id"));
                    // Here the text key is "tagName", while updateTagText reads "tag_text" from
                    // its response.
                    tag.setTagText(json.optString("tagName"));
                    // optString never returns null; a missing key yields "". Splitting "" gives
                    // one empty id, so such a tag carries a list with a single "" entry. "3,7"
                    // gives ["3","7"].
                    if (json.optString("userIds") != null) {
                        String[] sourceStrArray = json.optString("userIds").split(",");
                        List<String> ids = new ArrayList<String>();
                        for (int j = 0; j < sourceStrArray.length; j++) {
                            String id = sourceStrArray[j];
                            ids.add(id);
                        }
                        tag.setUserIds(ids);
                    }

                    // A missing count becomes 0 through optInt.
                    tag.setPatientCount(json.optInt("patient_count"));
                    tags.add(tag);
                }
            } else {
                return null;
            }
            return tags;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param context  context
     * @param doctorId doctorId
     * @param tagText  TagText
     * @Description 根据标签获取患者列表
     */
    public void getPatientsByTag(final Context context, String doctorId, String tagText, final DataHandler<List<Patient>> dataHandler) {
        try {
            // Offline handling matches the other remote calls: an immediate NETWORK_ERROR callback
            // and no request.
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString(R.string.network_is_unreachable), null);
                }
            } else {
                HttpServiceHandler<List<Patient>> httpServiceHandler = new HttpServiceHandler<List<Patient>>(dataHandler) {
                    @Override
                    public void onResponse(int code, String reason, JSONObject msgData) {
                        if (code == 1) {
                            try {
                                // parseJsonPatientList returns null when there are no patients or
                                // parsing fails, so a success code can arrive with null data.
                                List<Patient> patients = parseJsonPatientList(msgData);
                                if (this.getDataHandler() != null) {
                                    this.dataHandler.onData(code, reason, patients);
                                }
                            } catch (Exception e) {
                                logger.error(e.toString());
                            }
                        } else if (this.getDataHandler() != null) {
                            this.getDataHandler().onData(code, reason, null);
                        }
                    }

                    @Override
                    public void onError(int code, String reason, Throwable e) {
                        super.onError(code, reason, e);
                        logger.error("code=" + String.valueOf(code) + ",resson=" + reason);
                        if (this.getDataHandler() != null) {
                            this.getDataHandler().onData(code, reason, null);
                        }
                    }
                };
                String url = Constants.HEALTH_SERVICE + "/v1/doctor/patient_tags/relation_patients/list";
                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
                // Patients are looked up by tag text, not by tag id.
                JSONUtils.addJSONParam(jsonObj, "tag_name", tagText);
                JSONUtils.addJSONParam(jsonObj, "applicationID", "4");

                HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Deletes a tag on the server by its text and passes the raw response to the handler. The
     * local Tag table is not changed here; deleteTagFromDBbyTagText or deleteTagFromDBbyTagId do
     * that separately.
     */
    public void deletePatientTag(final Context context, String doctorId, final Tag tag, DataHandler dataHandler) {
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString(R.string.network_is_unreachable), null);
                }
            } else {
                HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
                    @Override
                    public void onResponse(int code, String reason, JSONObject msgData) {
                        if (code == 1) {
                            try {
                                if (this.getDataHandler() != null) {
                                    this.dataHandler.onData(code, reason, msgData);
                                }
                            } catch (Exception e) {
                                logger.error(e.toString());
                            }
                        } else if (this.getDataHandler() != null) {
                            this.getDataHandler().onData(code, reason, null);
                        }
                    }

                    @Override
                    public void onError(int code, String reason, Throwable e) {
                        super.onError(code, reason, e);
                        logger.error("code=" + String.valueOf(code) + ",resson=" + reason);
                        if (this.getDataHandler() != null) {
                            this.getDataHandler().onData(code, reason, null);
                        }
                    }
                };
                String url = Constants.HEALTH_SERVICE + "/v1/doctor/patient_tags/delete";
                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
                JSONUtils.addJSONParam(jsonObj, "applicationID", "4");

                // Only the text identifies the tag to delete. A null tag throws here, is caught
                // below and gives no callback.
                JSONUtils.addJSONParam(jsonObj, "tagName", tag.getTagText());

                HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * @param context        context
     * @param doctorId       doctorId
     * @param tagNameOld     旧标签名
     * @param patientIdList  患者Id list
     * @param tag            标签新名
     * @param dataHandler    dataHander
     */
    public void updateTagText(final Context context, String doctorId, final Tag tag, List<String> patientIdList, String tagNameOld,final DataHandler<Tag> dataHandler) {
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString(R.string.network_is_unreachable), null);
                }
            } else {
                HttpServiceHandler<Tag> httpServiceHandler = new HttpServiceHandler<Tag>(dataHandler) {
                    @Override
                    public void onResponse(int code, String reason, JSONObject msgData) {
                        // On success the handler gets a Tag built from the response's "tag"
                        // object, or null when msgData or that object is missing. If no handler is
                        // set, the response is ignored.
                        if (code == 1) {
                            try {
                                if (this.getDataHandler() != null) {
                                    Tag tagResult = new Tag();
                                    if(msgData != null){
                                        JSONObject tagJson = msgData.optJSONObject("tag");
                                        if(tagJson != null){
                                            // The id is read with optInt and widened to the Tag's
                                            // id, so a missing field gives id 0 rather than an
                                            // error.
                                            tagResult.setTagId(tagJson.optInt("tag_id"));
                                            tagResult.setTagText(tagJson.optString("tag_text"));
                                            tagResult.setPatientCount(tagJson.optInt("patient_count"));
                                            this.dataHandler.onData(code, reason, tagResult);
                                        }else{
                                            this.dataHandler.onData(code, reason, null);
                                        }
                                    }else{
                                        this.dataHandler.onData(code, reason, null);
                                    }
                                }
                            } catch (Exception e) {
                                logger.error(e.toString());
                            }
                        } else if (this.getDataHandler() != null) {
                            this.getDataHandler().onData(code, reason, null);
                        }
                    }

                    @Override
                    public void onError(int code, String reason, Throwable e) {
                        super.onError(code, reason, e);
                        logger.error("code=" + String.valueOf(code) + ",resson=" + reason);
                        if (this.getDataHandler() != null) {
                            this.getDataHandler().onData(code, reason, null);
                        }
                    }
                };
                String url = Constants.HEALTH_SERVICE + "/v1/doctor/patient_tags/update";
                JSONObject jsonObj = new JSONObject();
                JSONUtils.addJSONParam(jsonObj, "applicationID", "4");
                // The new name goes in "tagName". The old name is sent only when given, which lets
                // this call apply a tag to the listed patients without renaming it.
                JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);

                JSONUtils.addJSONParam(jsonObj, "tagName", tag.getTagText());
                if(tagNameOld != null){
                    JSONUtils.addJSONParam(jsonObj, "tagNameOld", tagNameOld);
                }

                StringBuffer sb = new StringBuffer();
                // patientIdList must not be null; a null list throws, is caught below and gives no
                // callback. Ids ["12","15"] are sent as "12,15".
                for (int i = 0; i < patientIdList.size(); i++) {
                    if (i != 0) {
                        sb.append(",").append(patientIdList.get(i));
                    } else {
                        sb.append(patientIdList.get(i));
                    }
                }

                JSONUtils.addJSONParam(jsonObj, "patient_ids", sb.toString());

                HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * 根据createId 更新 tag 列表
     *
     * @param createId createId
     * @param tags     tags
     */
    public boolean replaceTags2DB(final long createId,List<Tag> tags) {
        // Null or empty input counts as success and leaves the database untouched.
        if (tags == null || tags.size() <= 0) {
            return true;
        }
        DbQueryRunner queryRunner = DbQueryRunner.getInstance();
        try {
            // All rows are written in one transaction, so a failure on any tag keeps the batch
            // from being marked successful.
            queryRunner.beginTransaction();
            for (int i = 0; i < tags.size(); i++) {
                Tag tag = tags.get(i);
                // REPLACE overwrites a row that clashes on a unique key and inserts otherwise.
                // Re-running with the same server tag ids refreshes those rows instead of
                // duplicating them.
                String sql = "REPLACE into Tag (TagId, CreatorId, CreatedTime, TagText, IsDeleted, TaggedUserCount)  values(?,?,?,?,?,?)";
                // Every row gets the current time, passed through TimeUtil.toUTC and
                // getAdjustDateTimeVal. IsDeleted is always false, and the count comes from the
                // server's patient_count.
                Object[] params = new Object[]{tag.getTagId(), createId, new Date(TimeUtil.getAdjustDateTimeVal(TimeUtil.toUTC(new Date(System.currentTimeMillis())).getTime())), tag.getTagText(), false,tag.getPatientCount()};
                queryRunner.update(sql, params);
            }
            // The transaction is marked successful only after every row has been written.
            queryRunner.setTransactionSuccessful();
        } catch (Exception e) {
            logger.error(e.toString(), e);
            // The finally block still runs endTransaction before false is returned, and no row
            // from this batch is marked successful.
            return false;
        } finally {
            queryRunner.endTransaction();
        }
        return true;
    }

    /**
     * 添加 tag to DB
     *
     * @param createId  createId
     * @param tag       tag
     * @param dataHandler 回调
     */
    public boolean addTags2DB(final long createId, String tag, DataHandler dataHandler) {
        // Inserts one row without a TagId, so the table's own default decides the id.
        // TaggedUserCount is left unset. It returns true if the insert did not throw and false
        // otherwise; the handler argument is not called.
        try {
            DbQueryRunner queryRunner = DbQueryRunner.getInstance();

            String sql = "INSERT INTO Tag (CreatorId, CreatedTime, TagText, IsDeleted)  values(?,?,?,?)";
            Object[] params = new Object[]{createId, new Date(TimeUtil.getAdjustDateTimeVal(TimeUtil.toUTC(new Date(System.currentTimeMillis())).getTime())), tag, false};
            queryRunner.update(sql, params);
            return true;
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return false;
    }

    /**
     * Returns the largest TagId in the table, or -1 when the query throws or does not return
     * exactly one row.
     */
    public int getLastTagId() {
        try {
            DbQueryRunner queryRunner = DbQueryRunner.getInstance();

            // MAX always yields one row, even for an empty table.
            String sql = "SELECT max(TagId) as TagId from Tag";
            String[] params = {};
            List<Object> tagIds = queryRunner.query(sql, new DbQueryRunner.RowHandler() {
                @Override
                public Object handle(Cursor c) {
                    Integer tagid = c.getInt(c.getColumnIndex("TagId"));
                    return tagid;
                }
            }, params);

            if (tagIds != null && tagIds.size() == 1) {
                return Integer.parseInt(tagIds.get(0).toString());
            }

        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return -1;
    }

    /**
     * Reads every Tag row for one creator, returning null instead of an empty list when there are
     * none, so callers must check for null.
     */
    public List<Tag> getTagsFromDB(long createId) {
        try {
            DbQueryRunner queryRunner = DbQueryRunner.getInstance();
            String sql = "SELECT * from Tag Where CreatorId=?";
            // The creator id is bound as a string parameter.
            String[] params = {String.valueOf(createId)};
            List tags = queryRunner.query(sql, new DbQueryRunner.RowHandler() {
                @Override
                public Object handle(Cursor c) {
                    Tag tag = new Tag();
                    tag.setTagId(c.getLong(c.getColumnIndex("TagId")));
                    tag.setCreatorId(c.getLong(c.getColumnIndex("CreatorId")));
                    String dateString = c.getString(c.getColumnIndex("CreatedTime"));
                    // The creation time is parsed only when present; otherwise the Tag keeps
                    // whatever default the model gives it.
                    if (dateString != null && !dateString.isEmpty()) {
                        tag.setCreatedTime(TimeUtil.getUtcDateTime(dateString));
                    }
                    tag.setTagText(c.getString(c.getColumnIndex("TagText")));
                    // Boolean.valueOf yields true only for the text "true" in any case; any other
                    // stored text reads as false.
                    tag.setiDeleted(Boolean.valueOf(c.getString(c.getColumnIndex("IsDeleted"))));
                    tag.setPatientCount(c.getInt(c.getColumnIndex("TaggedUserCount")));
                    return tag;
                }
            }, params);

            return tags.isEmpty() ? null : tags;
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return null;
    }

    /**
     * Returns true whenever the delete does not throw, whether or not a row matched.
     */
    public boolean deleteTagFromDBbyTagId(long tagId) {
        try {
            DbQueryRunner queryRunner = DbQueryRunner.getInstance();
            String sql = "DELETE FROM Tag WHERE TagId=" + tagId;
            queryRunner.update(sql, new Object[0]);
            logger.debug("clearChatHistoryBySession");
            return true;
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return false;
    }

    public boolean deleteTagFromDBbyTagText(String tagText) {
        try {
            DbQueryRunner queryRunner = DbQueryRunner.getInstance();
            // Removes every row with this text, whatever its creator, and returns true unless the
            // delete throws.
            String sql = "DELETE FROM Tag WHERE TagText=?";
            queryRunner.update(sql, new Object[]{tagText});
            logger.debug("clearChatHistoryBySession");
            return true;
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return false;
    }

    /**
     * 根据tag 对象生成 json字符串
     *
     * @param tags 好友标签 list
     */
    public String generateJsonTags(List<Tag> tags) {
        // An empty list gives "" rather than "[]". A null list throws, because nothing here
        // catches that.
        if (tags.size() == 0) {
            return "";
        } else {
            JSONArray jsonTags = new JSONArray();
            for (int i = 0; i < tags.size(); i++) {
                try {
                    JSONObject tag = new JSONObject();
                    // The id is written as a string, while patient_count stays a number. For
                    // example, id 5 with text "a" and count 2 gives
                    // {"tag_id":"5","tag_text":"a","patient_count":2}.
                    tag.put("tag_id", String.valueOf(tags.get(i).getTagId()));
                    tag.put("tag_text", tags.get(i).getTagText());
                    tag.put("patient_count", tags.get(i).getPatientCount());
                    jsonTags.put(tag);
                } catch (Exception e) {
                    logger.error(e.getMessage().toString());
                }
            }
            return jsonTags.toString();
        }
    }

    /**
     * 解析tag json字符串
     *
     * @param jsonTag json 传入标签字符串
     */
    public List<Tag> parseJsonTags(String jsonTag) {
        // Reads a JSON array of plain strings, such as the one updatePatientTags stores, into Tags
        // that carry only text. ["a","b"] gives two Tags. Invalid JSON, an empty array or any
        // non-string element gives null.
        try {
            List<Tag> tags = new ArrayList<Tag>();
            JSONArray jsonTags = new JSONArray(jsonTag);
            if ((jsonTags != null) && (jsonTags.length() > 0)) {
                for (int i = 0; i < jsonTags.length(); i++) {
                    String tagText = (String) jsonTags.get(i);
                    Tag tag = new Tag();
                    tag.setTagText(tagText);
                    tags.add(tag);
                }
            } else {
                return null;
            }
            return tags;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析json
     *
     * @param jsonTags json array 字符串
     */
    public List<Tag> parseJsonArryTags(JSONArray jsonTags) {
        // Same conversion as parseJsonTags, but from an already parsed JSONArray. A null or empty
        // array returns null, and any non-string element makes the result null.
        try {
            List<Tag> tags = new ArrayList<Tag>();
            if ((jsonTags != null) && (jsonTags.length() > 0)) {
                for (int i = 0; i < jsonTags.length(); i++) {
                    String tagText = (String) jsonTags.get(i);
                    Tag tag = new Tag();
                    tag.setTagText(tagText);
                    tags.add(tag);
                }
            } else {
                return null;
            }
            return tags;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析tag json字符串, 以序号作为标签Id
     *
     * @param jsonTag 传入标签字符串
     */
    public List<Tag> parseStringTags(String jsonTag) {
        // Each tag's id is its position, and any element type is accepted through toString. For
        // example, ["x",5] gives Tags (0,"x") and (1,"5"). Invalid JSON or an empty array gives
        // null.
        try {
            List<Tag> tags = new ArrayList<Tag>();
            JSONArray jsonTags = new JSONArray(jsonTag);
            if ((jsonTags != null) && (jsonTags.length() > 0)) {
                for (int i = 0; i < jsonTags.length(); i++) {
                    Tag tag = new Tag();
                    tag.setTagId(i);
                    tag.setTagText(jsonTags.get(i).toString());
                    tags.add(tag);
                }
            } else {
                return null;
            }
            return tags;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns one TagIcon per stored patient tag, each with the same drawable and white colour.
     * The result is never null: it is empty when the patient, its tags or the parse yields
     * nothing, or when an exception is logged.
     */
    public List<TagIcon> parseToTagIcons(Patient patient) {
        List<TagIcon> tagIcons = new ArrayList<TagIcon>();
        try {
            List<Tag> tags = null;
            if (patient != null && patient.getJsonTags() != null && !patient.getJsonTags().isEmpty()) {
                tags = TagManager.getInstance().parseJsonTags(patient.getJsonTags());
            }

            if (tags != null && tags.size() > 0) {
                for (int i = 0; i < tags.size(); i++) {
                    TagIcon tagIcon = new TagIcon();
                    tagIcon.setDrawable(R.drawable.patient_bg_tag_sel);
                    tagIcon.setColor(AppContext.getAppContext().getResources().getColor(R.color.white));
                    tagIcons.add(tagIcon);
                }
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }

        return tagIcons;
    }


    /**
     * Builds Patient models from the response's "patients" array, returning null for null input, a
     * missing or empty array, or any failure while parsing.
     */
    private List<Patient> parseJsonPatientList(JSONObject msgData) {
        if (msgData == null) {
            return null;
        }
        try {
            JSONArray patientsJson = msgData.optJSONArray("patients");
            if (patientsJson == null
                    || patientsJson.length() <= 0) {
                return null;
            } else {
                List<Patient> list = new ArrayList<>();
                for (int i = 0; i < patientsJson.length(); i++) {
                    // optJSONObject gives null for an element that is not an object. The next line
                    // then throws, and the whole list is dropped, returning null.
                    JSONObject jsonPatient = patientsJson.optJSONObject(i);
                    Patient patient = new Patient();
                    UserInfo userInfo = patient.getUserInfo();
                    userInfo.setGender(jsonPatient.optInt("gender"));
                    userInfo.setLocationCode(jsonPatient.optString("areaID"));
                    patient.setPatientId( jsonPatient.optString("patient_id") );
                    // The phone number is read as a long, so a missing or non-numeric value
                    // becomes 0.
                    userInfo.setMobile( jsonPatient.optLong("mobilePhone"));
                    // The server's trueName field is stored as the nickname.
                    userInfo.setNickName(jsonPatient.optString("trueName"));
                    userInfo.setAge(jsonPatient.optInt("age"));

                    list.add(patient);
                }
                return list;

            }
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        return null;
    }
}
