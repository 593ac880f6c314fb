/*
 * Registered on the page as "calendarfunc" by WebViewActivity. Its constructor ignores every
 * argument and keeps no state.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;

import com.selvono.activity.WebViewActivity;

/**
 * 日历接口，页面以 calendarfunc 调用。代码中只见到它的构造函数，没有其它方法。
 */
public class CalendarFunc {

	public CalendarFunc(Context context, Handler handler, WebViewActivity.IfWebLoad webView) {
	}
}
