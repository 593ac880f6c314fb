/*
 * Holds a main-looper Handler and a pause flag for automatic page turning; stopPlay removes every
 * pending callback and message from that Handler.
 */
package com.selvono.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 广告页自动翻页控制
 */
public class ViewPagerSlideUtils {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mStopSlide;

	/**
	 * 暂停或恢复自动翻页
	 */
	public void setStopSlide(boolean stopSlide) {
		mStopSlide = stopSlide;
	}

	/**
	 * 停止翻页
	 */
	public void stopPlay() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
