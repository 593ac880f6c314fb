/*
 * Forwards to com.selvono.utils.ListImageCache.getCache(), so callers of either class receive the
 * same object.
 */
package com.selvono.im.util;

/**
 * 与 com.selvono.utils.ListImageCache 共用同一个缓存
 */
public class ListImageCache {

	public static com.selvono.utils.ListImageCache getCache() {
		return com.selvono.utils.ListImageCache.getCache();
	}
}
