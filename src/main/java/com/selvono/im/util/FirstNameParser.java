/*
 * Turns a name into lowercase ASCII with spaces removed, and null into "". Han characters are
 * transliterated to Latin and accents are folded to ASCII. The transliterator is created on the
 * first call and then shared, and the synchronized method lets only one thread use it at a time.
 */
package com.selvono.im.util;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * 姓名转拼音（小写、无空格），用于排序和索引字母，如 "张三" 得 "zhangsan"
 */
public class FirstNameParser {

	private static Transliterator transliterator;

	public static synchronized String converFullName(String name) {
		if (name == null) {
			return "";
		}
		if (transliterator == null) {
			transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
		}
		return transliterator.transliterate(name).replace(" ", "").toLowerCase(Locale.ENGLISH);
	}
}
