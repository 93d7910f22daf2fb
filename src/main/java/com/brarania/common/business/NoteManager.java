/*
 * Sends a doctor's notes about a patient to the health service and reports each outcome to the
 * caller's DataHandler. Each public request method first checks the network; when it is down, the
 * method reports NETWORK_ERROR with a localized message and sends nothing. Otherwise it builds a
 * JSON body and sends it asynchronously to a path under Constants.HEALTH_SERVICE, with an
 * HttpServiceHandler subclass forwarding the response or error. Listing also parses the notes into
 * Note objects and saves the raw response in CacheManager under a key built from the doctor and
 * patient ids. getNoteListFromCache reads that key back without the network.
 */
package com.brarania.common.business;

import android.content.Context;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Note;
import com.brarania.common.model.Patient;
import com.brarania.common.util.CheckNetUtil;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.common.util.JSONUtils;
import com.brarania.common.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 备注管理类
 */
public class NoteManager {
	private static Logger logger = LoggerFactory.getLogger(NoteManager.class);


	/**
	 * Private, so the instance held by NoteManagerHolder is the only one.
	 */
	private NoteManager() {
	}

	static class NoteManagerHolder {
		static NoteManager manager = new NoteManager();
	}

	/**
	 * Returns the holder's instance, which is created the first time the holder class is loaded.
	 */
	public static NoteManager getInstance() {
		return NoteManagerHolder.manager;
	}

	/**
	 * Adds a note for patientId on behalf of the signed-in user, who must be a Doctor because the
	 * user object is cast. Results arrive later through dataHandler. An exception while building
	 * or sending the request, including from that cast, is only logged, and dataHandler is not
	 * called.
	 */
	public void addNote(final Context context, final String patientId, String content, int noteType, final DataHandler<JSONObject> dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString(R.string.network_is_unreachable), null);
				}
				return;
			}
			HttpServiceHandler<JSONObject> httpServiceHandler = new HttpServiceHandler<JSONObject>(dataHandler) {
				@Override
				public void onResponse(int code, String reason, JSONObject msgData) {
					// Both branches hand the raw response to the handler unchanged, so the caller
					// must check the code itself.
					if (code == 1) {
						if(getDataHandler() != null) {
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
					// Errors always reach the handler with null data, after the base class's own
					// handling and a log entry.
					super.onError(code, reason, e);
					logger.error("code=" + String.valueOf(code) + ",resson=" + reason);
					if (getDataHandler() != null) {
						getDataHandler().onData(code, reason, null);
					}
				}
			};
			String urlService = Constants.HEALTH_SERVICE;
			String url = urlService + "/v1/doctor/notes/add";

			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", ((Doctor) AppContext.getAppContext().getCurrentUser()).getDoctorId());
			JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
			JSONUtils.addJSONParam(jsonObj, "type", noteType);
			JSONUtils.addJSONParam(jsonObj, "content", content);
			// applicationID is sent as the string "4", the same value getNoteList sends.
			JSONUtils.addJSONParam(jsonObj, "applicationID", "4");
			HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Replaces the content of the note with noteId; the body carries no doctor id. The response is
	 * forwarded whatever its code, and errors arrive with null data.
	 */
	public void updateNote(final Context context, String noteId, String content, final DataHandler<JSONObject> dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString(R.string.network_is_unreachable), null);
				}
				return;
			}
			HttpServiceHandler<JSONObject> httpServiceHandler = new HttpServiceHandler<JSONObject>(dataHandler) {
				@Override
				public void onResponse(int code, String reason, JSONObject msgData) {
					if (getDataHandler() != null) {
						getDataHandler().onData(code, reason, msgData);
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
			String urlService = Constants.HEALTH_SERVICE;
			String url = urlService + "/v1/doctor/notes/update";

			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "note_id", noteId);
			JSONUtils.addJSONParam(jsonObj, "content", content);
			HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
		} catch (Exception e){
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Deletes the note with noteId using the doctorId passed in, not the signed-in user's id.
	 * Responses and errors are forwarded as in updateNote.
	 */
	public void deleteNote(final Context context, String noteId, String doctorId, final DataHandler<JSONObject> dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString(R.string.network_is_unreachable), null);
				}
				return;
			}
			HttpServiceHandler<JSONObject> httpServiceHandler = new HttpServiceHandler<JSONObject>(dataHandler) {
				@Override
				public void onResponse(int code, String reason, JSONObject msgData) {
					if (getDataHandler() != null) {
						getDataHandler().onData(code, reason, msgData);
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
			String urlService = Constants.HEALTH_SERVICE;
			String url = urlService + "/v1/doctor/notes/delete";

			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "note_id", noteId);
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
			HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
		} catch (Exception e){
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Fetches the signed-in doctor's notes on this patient. The request sends
	 * patient.getPatientId(), but the cache key uses patient.getUserInfo().getUserId(), so code
	 * that reads the cache must pass the user id.
	 */
	public void getNoteList(final Context context, final Patient patient, final DataHandler<List<Note>> dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler.onData(HttpRequestUtil.NETWORK_ERROR, context.getString(R.string.network_is_unreachable), null);
				}
				return;
			}
			HttpServiceHandler<List<Note>> httpServiceHandler = new HttpServiceHandler<List<Note>>(dataHandler) {
				@Override
				public void onResponse(int code, String reason, JSONObject msgData) {
					// On code 1 the notes are parsed and the raw response is cached before the
					// handler gets the list. That list is null when the response holds no notes.
					// If any step here throws, the error is logged and the handler is not called.
					if (code == 1) {
						try {
							Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
							List<Note> notes = parseJsonNoteList(msgData);
							saveNotes2Cache(context, Long.valueOf(doctor.getDoctorId()),
									patient.getUserInfo().getUserId(), msgData);
							this.dataHandler.onData(code, reason, notes);
						} catch (Exception e) {
							logger.error(e.toString() + " parse note json failed");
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
			String urlService = Constants.HEALTH_SERVICE;
			String url = urlService + "/v1/doctor/notes/list";

			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", ((Doctor) AppContext.getAppContext().getCurrentUser()).getDoctorId());
			JSONUtils.addJSONParam(jsonObj, "patient_id", patient.getPatientId());
			JSONUtils.addJSONParam(jsonObj, "applicationID", "4");
			HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Returns null when notes is missing or empty, or when any element fails to parse. Walking
	 * from the last element and inserting each at index 0 keeps the server's order: for [a, b, c]
	 * the list grows as [c], then [b, c], then [a, b, c].
	 */
	private List<Note> parseJsonNoteList(JSONObject msgData) {
		try {
			List<Note> list;
			final JSONArray notesJson = msgData.optJSONArray("notes");
			if (notesJson == null || notesJson.length() == 0) {
				return null;
			}
			list = new ArrayList<>();
			for (int i = notesJson.length() - 1; i >= 0; i--) {
				JSONObject jsonNote = notesJson.optJSONObject(i);
				Note note = new Note();
				note.setNoteId(jsonNote.optString("note_id"));
				note.setType(jsonNote.optInt("type"));
				// note_time arrives as a string and is converted by TimeUtil.getUtcDateTime.
				note.setCreateTime(TimeUtil.getUtcDateTime(jsonNote.optString("note_time")));
				String content = jsonNote.optString("content");
				if (content != null) {
					note.setContent(content);
				}
				list.add(0, note);
			}
			return list;
		}catch (Exception e){
			logger.error(e.toString(), e);
			return null;
		}
	}

	/**
	 * 描述：保存消息到缓存.
	 */
	private void saveNotes2Cache(Context context, long doctorUserId, long patientUserId, JSONObject jsonObject) {
		// The whole response is stored rather than the parsed list, so reading the cache parses it
		// again.
		String key = getKey(doctorUserId, patientUserId);
		CacheManager.getInstance().saveData(key, jsonObject);

	}

	/**
	 * Rebuilds the signed-in doctor's notes offline from the response that getNoteList cached.
	 * Returns null when nothing is cached or the cached response has no notes. patientId must be
	 * the patient's user id (patient.getUserInfo().getUserId()), the value getNoteList used for
	 * the key.
	 */
	public List<Note> getNoteListFromCache(Context context, long patientId) {
		List<Note> list;
		JSONObject msgData = getNotesJsonFromCache(context, patientId);
		if (msgData != null) {
			list = parseJsonNoteList(msgData);
			return list;
		}
		return null;
	}

	private JSONObject getNotesJsonFromCache(Context context, long patientUserId) {
		Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
		// The doctor id is parsed with Long.valueOf, so a non-numeric id throws here.
		String key = getKey(Long.valueOf(doctor.getDoctorId()), patientUserId);
		JSONObject msgData = CacheManager.getInstance().getData(key);
		return  msgData;
	}


	/**
	 * Builds the key as a JSON string holding both ids as text. The same pair always goes through
	 * the same steps, so a save and a later read for one doctor and patient use the same key.
	 */
	private String getKey(long doctorUserId, long patientUserId){
		JSONObject jsonObj = new JSONObject();
		JSONUtils.addJSONParam(jsonObj, "doctor_id", String.valueOf(doctorUserId));
		JSONUtils.addJSONParam(jsonObj, "patient_id", String.valueOf(patientUserId));
		return jsonObj.toString();
	}

}
