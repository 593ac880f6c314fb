/*
 * One instance, created when the class loads, holds any object under a string key in memory until
 * the key is removed.
 */
package com.selvono.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 进程内的数据缓存
 */
public class DataCache {
	private static final DataCache mInstance = new DataCache();
	/**
	 * Each call is synchronized on its own, but a get followed by a put is not atomic across
	 * threads.
	 */
	private final Map<String, Object> mMap = Collections.synchronizedMap(new HashMap<String, Object>());

	private DataCache() {
	}

	public static DataCache getInstance() {
		return mInstance;
	}

	public Object get(String key) {
		return mMap.get(key);
	}

	public void put(String key, Object value) {
		mMap.put(key, value);
	}

	public void remove(String key) {
		mMap.remove(key);
	}
}
