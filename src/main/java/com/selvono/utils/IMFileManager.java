/*
 * Subclasses the IM file manager with only a private constructor, so nothing outside this class
 * can create an instance.
 */
package com.selvono.utils;

import android.content.Context;

/**
 * 网页桥下载文件与聊天文件共用 com.selvono.im.manager.IMFileManager 的同一实例
 */
public class IMFileManager extends com.selvono.im.manager.IMFileManager {

	private IMFileManager(Context context) {
		super(context);
	}
}
