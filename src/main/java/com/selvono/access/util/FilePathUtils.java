/*
 * Builds picture paths under the "camera" folder from the network FilePathUtils. Each getIntance
 * call returns a new wrapper around the given context, so nothing is cached.
 */
package com.selvono.access.util;

import android.content.Context;

/**
 * 拍照图片与压缩图片的保存位置
 */
public class FilePathUtils {

	private Context mContext;

	private FilePathUtils(Context context) {
		mContext = context;
	}

	public static FilePathUtils getIntance(Context context) {
		return new FilePathUtils(context);
	}

	/**
	 * 拍照图片保存目录
	 */
	public String getDefaultImagePath() {
		return com.selvono.network.utils.FilePathUtils.getPath(mContext, "camera");
	}

	/**
	 * 压缩后图片的保存路径
	 */
	public String getDefaultBitmapPath() {
		return getDefaultImagePath() + "/bitmap.jpg";
	}
}
