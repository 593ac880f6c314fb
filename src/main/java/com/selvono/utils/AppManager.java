/*
 * Keeps one process-wide list of Activities that callers register and remove, so that AppExit can
 * finish every registered screen and optionally kill the process.
 */
package com.selvono.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面管理：记录打开的Activity，用于启动界面和退出应用
 */
public class AppManager {
	private static final AppManager mInstance = new AppManager();
	private final List<Activity> mActivities = new ArrayList<Activity>();

	private AppManager() {
	}

	public static AppManager getAppManager() {
		return mInstance;
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	/**
	 * 移除并结束指定的Activity
	 */
	public void finishActivity(Activity activity) {
		// Removing an Activity that is not in the list changes nothing, but the Activity is still
		// finished.
		mActivities.remove(activity);
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

	public void startActivity(Context context, Intent intent) {
		context.startActivity(intent);
	}

	/**
	 * 退出应用：结束所有Activity；killProcess为true时（设备被擦除）同时结束进程
	 */
	public void AppExit(Context context, boolean killProcess) {
		// Iterates over a copy so the list can change during the loop without a
		// ConcurrentModificationException; the clear afterward also drops Activities that were
		// already finishing.
		for (Activity activity : new ArrayList<Activity>(mActivities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		mActivities.clear();
		if (killProcess) {
			Process.killProcess(Process.myPid());
		}
	}
}
