/*
 * Holds no state; getCache returns ListImageCache.getCache() directly.
 */
package com.selvono.im.util;

/**
 * 头像位图的内存缓存，与 com.selvono.utils.ListImageCache 共用同一个缓存
 */
public class BitmapCache {

	public static com.selvono.utils.ListImageCache getCache() {
		return com.selvono.utils.ListImageCache.getCache();
	}
}
