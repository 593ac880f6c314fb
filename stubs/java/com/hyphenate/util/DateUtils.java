/*
 * Stand-in for the Hyphenate (Easemob) IM SDK class com.hyphenate.util.DateUtils, which can't be
 * had from a registry. Written from this app's callers: only toTime(int) is used.
 */
package com.hyphenate.util;

import java.util.Locale;

public class DateUtils {

	/**
	 * Duration in milliseconds as "mm:ss".
	 */
	public static String toTime(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
