/*
 * Stand-in for the Hyphenate (Easemob) IM SDK class com.hyphenate.util.TextFormater, which can't
 * be had from a registry. Written from this app's callers: only getDataSize(long) is used.
 */
package com.hyphenate.util;

import java.util.Locale;

public class TextFormater {

	/**
	 * Byte count as readable size text, e.g. "512B", "1.5KB", "2.3MB", "1.1GB".
	 */
	public static String getDataSize(long size) {
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.1fKB", size / 1024d);
		} else if (size < 1024 * 1024 * 1024) {
			return String.format(Locale.US, "%.1fMB", size / (1024d * 1024));
		}
		return String.format(Locale.US, "%.1fGB", size / (1024d * 1024 * 1024));
	}
}
