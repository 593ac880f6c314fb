/*
 * Scales image files down as they are decoded, re-encodes them as JPEG, and converts between bytes
 * and Base64 text. Both file-based methods go through decode, which reads the image bounds first
 * and then decodes with a sample size, so a large photo is never loaded at full size.
 */
package com.selvono.access.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩与Base64转换
 */
public class BitmapUtil {

	/**
	 * 图片按质量压缩为JPEG后转为Base64字符串
	 */
	public static String bitmapToString(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// NO_WRAP produces the Base64 text as a single line with no line breaks.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * 图片文件缩小到约width×height并压缩后转为Base64字符串，不是图片时返回null
	 */
	public static String bitmapToString(String path, int width, int height, int quality) {
		Bitmap bitmap = decode(path, width, height);
		return bitmap == null ? null : bitmapToString(bitmap, quality);
	}

	/**
	 * 图片文件缩小压缩后写入默认压缩图片路径，返回压缩后的字节数
	 */
	public static int bitmapSize(Context context, String path, int width, int height, int quality) throws IOException {
		// Every call overwrites the same bitmap.jpg in the camera folder, so that file holds only
		// the latest result.
		File file = new File(FilePathUtils.getIntance(context).getDefaultBitmapPath());
		FileOutputStream out = new FileOutputStream(file);
		try {
			decode(path, width, height).compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			out.close();
		}
		// The byte count is read back from the file after close has flushed it.
		return (int) file.length();
	}

	/**
	 * Base64内容解码后写入文件
	 */
	public static void addRecodeToSDCardCache(String base64, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(Base64.decode(base64, Base64.DEFAULT));
		} finally {
			out.close();
		}
	}

	/**
	 * 按2的幂缩小解码，结果不小于width×height
	 */
	private static Bitmap decode(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The bounds-only pass fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(path, options);
		// Takes the smaller of the two ratios so both sides stay at or above the target. A
		// 4000×3000 image with a 1000×600 target gives min(4, 5) = 4, about 1000×750, and smaller
		// images give 0, which is raised to 1. A width or height of 0 throws ArithmeticException.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
