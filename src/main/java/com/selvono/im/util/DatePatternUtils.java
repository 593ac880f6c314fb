/*
 * Picks a display pattern by comparing the date with now in the default calendar.
 */
package com.selvono.im.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 会话列表的时间显示：今天显示时分，昨天显示“昨天”，今年内显示月日，更早显示年月日
 */
public class DatePatternUtils {

	public static String getFormatTime(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (cal.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			return new SimpleDateFormat("yyyy-MM-dd").format(date);
		}
		// Day-of-year difference is only used within one year. Dec 31 seen on Jan 1 falls in the
		// year branch and shows yyyy-MM-dd. Later dates in the current year give a negative count
		// and show MM-dd.
		int days = now.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR);
		if (days == 0) {
			return new SimpleDateFormat("HH:mm").format(date);
		} else if (days == 1) {
			return "昨天";
		}
		return new SimpleDateFormat("MM-dd").format(date);
	}
}
