/*
 * Reads and writes typed values in the default SharedPreferences through one lazily created,
 * synchronized singleton. Every write opens its own editor and commits it at once, so the value is
 * stored before the call returns and a following read sees it. Lists are kept as one JSON array
 * string under their key.
 */
package com.selvono.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selvono.AppContext;
import com.selvono.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用配置，保存在默认的SharedPreferences中
 */
public class PreferenceUtils {
	private static PreferenceUtils mInstance;
	private final SharedPreferences mSp;

	private PreferenceUtils() {
		mSp = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance());
	}

	public static synchronized PreferenceUtils getInstance() {
		if (mInstance == null) {
			mInstance = new PreferenceUtils();
		}
		return mInstance;
	}

	public String getString(String key, String defValue) {
		return mSp.getString(key, defValue);
	}

	public void putString(String key, String value) {
		mSp.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mSp.getBoolean(key, defValue);
	}

	public void putBoolen(String key, boolean value) {
		mSp.edit().putBoolean(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return mSp.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		mSp.edit().putInt(key, value).commit();
	}

	/**
	 * 列表以JSON数组保存，未保存时返回空列表
	 */
	public List<String> getList(String key) {
		List<String> list = new ArrayList<String>();
		try {
			// A missing key reads as "[]", so an unsaved list comes back empty; a stored ["a","b"]
			// yields a list of a and b.
			JSONArray array = new JSONArray(mSp.getString(key, "[]"));
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
			// On malformed text the exception is logged and the items added so far are returned
			// instead of throwing.
			LogUtil.exception(e);
		}
		return list;
	}

	public void putList(String key, List<String> list) {
		putString(key, new JSONArray(list).toString());
	}

	public boolean isContains(String key) {
		return mSp.contains(key);
	}

	public void remove(String key) {
		mSp.edit().remove(key).commit();
	}

	public void clear() {
		// Removes every key in the default preferences, not only those written through this class.
		mSp.edit().clear().commit();
	}
}
