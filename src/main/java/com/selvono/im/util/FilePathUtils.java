/*
 * Singleton over the application context that exposes the inherited directory lookups as instance
 * methods. It also provides static helpers that classify and open files by extension.
 */
package com.selvono.im.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.selvono.xsimple.hc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * IM文件目录（图片、录音、视频缩略图）与文件工具，目录取自 network.utils.FilePathUtils
 */
public class FilePathUtils extends com.selvono.network.utils.FilePathUtils {

	private static FilePathUtils instance;
	private Context ct;

	private FilePathUtils(Context ct) {
		// Keeps only the application context, so the singleton never holds an activity.
		this.ct = ct.getApplicationContext();
	}

	public static synchronized FilePathUtils getIntance(Context ct) {
		if (instance == null) {
			instance = new FilePathUtils(ct);
		}
		return instance;
	}

	public String getDefaultImageFilePath() {
		return getDefaultImagePath(ct);
	}

	public String getDefaultRecordPath() {
		return getDefaultRecordPath(ct);
	}

	public String getDefaultVideoThumbPath() {
		// Returns the inherited video directory for the application context.
		return getDefaultVideoPath(ct);
	}

	/**
	 * 可用的外部存储根目录
	 */
	public static List<String> getExtSDCardPaths() {
		List<String> paths = new ArrayList<String>();
		// Returns at most one path, the primary external storage, and an empty list when it is not
		// mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			paths.add(Environment.getExternalStorageDirectory().getPath());
		}
		return paths;
	}

	public static boolean isPicture(File file) {
		// Requires an existing regular file; the extension check is case-insensitive because
		// extension lowercases the name.
		return file.isFile() && extension(file.getName()).matches("jpg|jpeg|png|gif|bmp");
	}

	/**
	 * 按扩展名取文件图标
	 */
	public static int getFileIcon(String name) {
		String ext = extension(name);
		// matches must cover the whole extension, so "jpgx" falls through to the generic file
		// icon.
		if (ext.matches("jpg|jpeg|png|gif|bmp")) {
			return R.drawable.ic_list_talk_state_pic;
		} else if (ext.matches("amr|mp3|wav|aac|m4a")) {
			return R.drawable.ic_list_talk_state_mic;
		} else if (ext.matches("mp4|3gp|avi|mov|mkv")) {
			return R.drawable.ic_con_open_more_video;
		}
		return R.drawable.ic_list_talk_state_file;
	}

	/**
	 * 用系统中能打开此类文件的应用打开
	 */
	public static void openFile(Context ct, File file) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(file.getName()));
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		// The chooser carries FLAG_ACTIVITY_NEW_TASK so a non-activity context can start it.
		ct.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private static String extension(String name) {
		// Returns the text after the last dot, lowercased; a name without a dot yields the whole
		// name, so "README" becomes "readme".
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
	}
}
