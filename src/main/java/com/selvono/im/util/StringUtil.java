/*
 * Null-tolerant string helpers; empty() is true only for null or a zero-length string, not for
 * whitespace.
 */
package com.selvono.im.util;

public class StringUtil {

	/**
	 * null 转为 ""
	 */
	public static String doEmpty(String str) {
		return str == null ? "" : str;
	}

	public static boolean empty(String str) {
		return str == null || str.length() == 0;
	}
}
