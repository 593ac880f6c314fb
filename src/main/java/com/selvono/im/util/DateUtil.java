/*
 * Converts between Date and yyyy-MM-dd HH:mm:ss text in the default time zone, creating a new
 * SimpleDateFormat per call because that class is not thread-safe.
 */
package com.selvono.im.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 当前时间，用作文件名，如 20150921160350
	 */
	public static String CurTime2Str() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	public static String date2Str(Date date) {
		return new SimpleDateFormat(PATTERN).format(date);
	}

	/**
	 * 解析 yyyy-MM-dd HH:mm:ss，格式不符时返回 null
	 */
	public static Date str2Date(String str) {
		try {
			// parse reads from the start of the text and ignores anything after a matching date.
			return new SimpleDateFormat(PATTERN).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}
}
