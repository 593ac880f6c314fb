/*
 * Registered on the page as "videofunc" by WebViewActivity. Its constructor ignores every argument
 * and keeps no state.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;

import com.selvono.activity.WebViewActivity;

/**
 * 视频接口，页面以 videofunc 调用。代码中只见到它的构造函数，没有其它方法。
 */
public class VideoFunc {

	public VideoFunc(Context context, Handler handler, WebViewActivity.IfWebLoad webView) {
	}
}
