/*
 * Reports whether the previous call came less than 500 ms ago; the timestamp updates even on a
 * fast click, so steady rapid tapping keeps returning true.
 */
package com.selvono.utils;

/**
 * 防止重复点击
 */
public class CommonUtils {
	private static long lastClickTime;

	/**
	 * 距上次点击不到500毫秒时返回true
	 */
	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		boolean fast = time - lastClickTime < 500;
		lastClickTime = time;
		return fast;
	}
}
