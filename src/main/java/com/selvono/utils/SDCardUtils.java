/*
 * Returns free bytes on primary external storage from StatFs, or -1 when the storage state is
 * anything other than mounted.
 */
package com.selvono.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * SD卡
 */
public class SDCardUtils {

	/**
	 * SD卡可用空间（字节），未挂载时为-1
	 */
	public static long getAvailableExternalMemorySize() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return -1;
		}
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
	}
}
