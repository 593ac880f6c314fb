/*
 * Resolves named working folders (unzip, db, image, record, video, log and a root one) under a
 * single cache root and makes sure each exists before its absolute path is returned. Each
 * getDefault...Path method passes its folder name to getPath. getPath gets the File from
 * getDiskCacheDir, creates the folder when needed and returns its path. The root is computed once
 * into the static cachePath and shared by every caller until that folder disappears.
 */
package com.selvono.network.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.selvono.AppContext;
import com.selvono.utils.SDCardUtils;
import com.selvono.utils.ToastUtil;

import java.io.File;

public class FilePathUtils {

	/**
	 * 内存卡路径
	 */
	public static String SDCARD_PATH;

	public static final String UNZIP_PATH_NAME = "unZip";
	public static final String DB_PATH_NAME = "db";
	/**
	 * Empty and not final, so getDefaultFilePath resolves to the cache root itself unless code
	 * assigns a name here first.
	 */
	public static String FILE_PATH_NAME = "";
	public static final String IMAGE_PATH_NAME = "image";
	public static final String RECORD_PATH_NAME = "record";
	public static final String VIDEO_PATH_NAME = "video";
	public static final String LOG_PATH_NAME = "log";

	/**
	 * Root cache directory path, filled lazily by getDiskCacheDir and rebuilt when it is empty or
	 * the directory no longer exists.
	 */
	private static String cachePath;

	/**
	 * 获取解压地址的文件夹
	 * 
	 * @param context
	 * @return
	 */
	public static String getDefaultUnzipFile(Context context) {
		return getPath(context, UNZIP_PATH_NAME);
	}

	/**
	 * 获取db文件夹  
	 * 
	 * @param context
	 * @return
	 */
	public static String getDefaultDataBasePath(Context context) {
		return getPath(context, DB_PATH_NAME);
	}
	
	/**
	 * 获得缓存目录
	 * 
	 * @param context
	 * @return
	 */
	public static String getDefaultFilePath(Context context) {
		return getPath(context, FILE_PATH_NAME);
	}

	/**
	 *获得缓存图片目录
	 * 
	 * @param context
	 * @return
	 */
	public static String getDefaultImagePath(Context context) {
		return getPath(context, IMAGE_PATH_NAME);
	}
	
	/**
	 *获得缓存音频目录
	 * 
	 * @param context
	 * @return
	 */
	public static String getDefaultRecordPath(Context context) {
		return getPath(context, RECORD_PATH_NAME);
	}
	
	/**
	 *获得缓存视频目录
	 * 
	 * @param context
	 * @return
	 */
	public static String getDefaultVideoPath(Context context) {
		return getPath(context, VIDEO_PATH_NAME);
	}
	
	/**
	 *获得日志目录
	 * 
	 * @param context
	 * @return
	 */
	public static String getDefaultLogPath(Context context) {
		return getPath(context, LOG_PATH_NAME);
	}
	
	/**
	 * 获得Path路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getPath(Context context, String dirName) {
		File cacheDir = getDiskCacheDir(context, dirName);
		// Only a warning: when free external space reports zero a toast is shown, but the folder
		// is still resolved and created.
		if (SDCardUtils.getAvailableExternalMemorySize() == 0l) {
			ToastUtil.showToast(context, "手机存储空间不足！");
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		return cacheDir.getAbsolutePath();
	}

	@SuppressLint("NewApi")
	private static File getDiskCacheDir(Context context, String uniqueName) {
		// The root is recomputed when it is unset or its directory was deleted, for example after
		// app data is cleared, so later folders are not built on a vanished root.
		if (TextUtils.isEmpty(FilePathUtils.cachePath)
				|| !new File(FilePathUtils.cachePath).exists()) {
			// The external cache is used only when storage is mounted and not removable; otherwise
			// the internal cache dir is used. Both come from the application singleton, not the
			// caller's context.
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())
					&& !Environment.isExternalStorageRemovable()) {
				FilePathUtils.cachePath = AppContext.getInstance().getExternalCacheDir()
						.getPath();
			} else {
				FilePathUtils.cachePath = AppContext.getInstance().getCacheDir().getPath();
			}
		}
		// Example: root /x/cache with uniqueName image gives /x/cache/image. The folder is not
		// created here; getPath does that.
		return new File(FilePathUtils.cachePath + File.separator + uniqueName);
	}
}
