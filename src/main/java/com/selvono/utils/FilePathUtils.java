/*
 * Exposes the app's unzip, cache and image directories through the application instance, deletes
 * files or whole trees recursively, and decodes or saves bitmaps.
 */
package com.selvono.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvono.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 应用目录（不需Context，目录由network.utils.FilePathUtils给出）、文件删除、图片压缩保存
 */
public class FilePathUtils {

	/**
	 * 功能包解压目录
	 */
	public static String getDefaultUnzipFile() {
		return com.selvono.network.utils.FilePathUtils.getDefaultUnzipFile(AppContext.getInstance());
	}

	/**
	 * 文件缓存目录（缓存根目录）
	 */
	public static String getDefaultFilePath() {
		return com.selvono.network.utils.FilePathUtils.getDefaultFilePath(AppContext.getInstance());
	}

	public static String getDefaultImageFilePath() {
		return com.selvono.network.utils.FilePathUtils.getDefaultImagePath(AppContext.getInstance());
	}

	/**
	 * 清除全部缓存
	 */
	public static void deleteAllCacel() {
		deletefile(getDefaultFilePath());
	}

	/**
	 * 删除文件或整个目录
	 */
	public static void deletefile(String path) {
		deleteFile(new File(path));
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory; listFiles is
	 * null for a plain file, and the results of delete are ignored.
	 */
	private static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * 按宽高缩小读取图片
	 */
	public static Bitmap compressBySize(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// Example: 4000x3000 into 800x600 gives ceil values 5 and 5, so 5, and the decoder rounds
		// values that are not powers of two down, here to 4. A failed bounds read leaves negative
		// sizes, which the next line clamps to 1.
		int scale = Math.max((int) Math.ceil(opts.outWidth / (float) width), (int) Math.ceil(opts.outHeight / (float) height));
		opts.inSampleSize = Math.max(scale, 1);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 图片保存到文件，.png保存为PNG，其他为JPEG
	 */
	public static void saveFileImg(Bitmap bitmap, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			// The extension check ignores case; PNG is lossless, so the quality of 100 matters
			// only for JPEG.
			bitmap.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			out.close();
		}
	}
}
