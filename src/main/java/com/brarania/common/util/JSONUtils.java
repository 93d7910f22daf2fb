package com.brarania.common.util;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: JSONUtils <br>
 * Function: 请求参数拼装与JSON转对象. <br>
 */
public class JSONUtils {
	private static Logger logger = LoggerFactory.getLogger(JSONUtils.class);

	private static final Gson gson = new Gson();

	/**
	 * Puts value under key. Strings, boxed numbers, booleans and JSONArrays go in as they are; a
	 * null value leaves the key out. A JSONException is logged, never thrown.
	 */
	public static void addJSONParam(JSONObject jsonObj, String key, Object value) {
		try {
			jsonObj.put(key, value);
		} catch (JSONException e) {
			logger.error("addJSONParam " + key + ": " + e.getMessage());
		}
	}

	/**
	 * Maps a JSON object onto a bean through Gson: each JSON key fills the field of the same name
	 * (the beans name their fields like the snake_case keys), private fields and inner classes
	 * included. Keys with no field are ignored.
	 */
	public static <T> T json2Bean(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}
}
