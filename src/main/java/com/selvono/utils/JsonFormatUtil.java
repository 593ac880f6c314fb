/*
 * Pretty-prints JSON with four-space indents, choosing object or array by the first non-blank
 * character; any other or malformed text comes back unchanged and untrimmed.
 */
package com.selvono.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON格式化显示
 */
public class JsonFormatUtil {

	/**
	 * 缩进显示JSON，不是JSON时原样返回
	 */
	public static String formatJson(String json) {
		try {
			String s = json.trim();
			if (s.startsWith("{")) {
				return new JSONObject(s).toString(4);
			} else if (s.startsWith("[")) {
				return new JSONArray(s).toString(4);
			}
		} catch (JSONException e) {
			// 不是JSON
		}
		return json;
	}
}
