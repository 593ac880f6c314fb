/*
 * Two small helpers: a network check that delegates to the app-wide Util, and opening a file in
 * another app chosen by the extension's MIME type.
 */
package com.selvono.access.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.selvono.xsimple.hc.R;

import java.io.File;

public class Util {

	/**
	 * 是否有网络连接
	 */
	public static boolean isConnect(Context context) {
		return com.selvono.utils.Util.isNetConnect(context);
	}

	/**
	 * 按扩展名的MIME类型交给其它应用打开文件
	 */
	public static void openFile(Context context, File file) {
		String name = file.getName();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf(".") + 1).toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.access_open_fail, Toast.LENGTH_SHORT).show();
		}
	}
}
