/*
 * Stand-in for the Tencent Bugly crash-report SDK class com.tencent.bugly.crashreport.CrashReport,
 * which can't be had from a registry. Written from this app's callers: the app only initialises
 * the service. This stand-in reports nothing anywhere; crashes are still logged by the app's
 * own CrashHandler.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

	public static void initCrashReport(Context context, String appId, boolean isDebug) {
	}
}
