/*
 * Decodes images from a path or file descriptor at a reduced power-of-two sample size, and
 * rewrites a photo file upright according to its EXIF orientation. Both decode methods first read
 * only the bounds, pass them to sampleSize, then decode again with the chosen sample.
 */
package com.selvono.network.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.selvono.utils.LogUtil;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片缩略读取与方向校正
 */
public class BitmapUtil {

	/**
	 * 按宽高缩小读取图片，宽或高为0时按原图读取
	 */
	public static Bitmap decodeThumbBitmapForFile(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Bounds-only pass: it fills outWidth and outHeight without allocating pixels, and
		// sampleSize needs those sizes before the real decode.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = sampleSize(opts, width, height);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	public static Bitmap decodeThumbBitmapForFile(FileDescriptor fd, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fd, null, opts);
		opts.inSampleSize = sampleSize(opts, width, height);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fd, null, opts);
	}

	private static int sampleSize(BitmapFactory.Options opts, int width, int height) {
		int sample = 1;
		if (width > 0 && height > 0) {
			// Doubles only while halving again still keeps both sides at or above the target, so
			// the result never drops below the requested size; for example 4000x3000 for 1000x1000
			// goes from 1 to 2, then stops because 3000/4 is 750.
			while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		return sample;
	}

	/**
	 * 按照片的拍摄方向旋转后覆盖保存
	 */
	public static void saveMobileMatrixImage(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations are handled; mirrored or transposed orientations map
			// to 0 and leave the file untouched.
			int degree = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
			if (degree == 0) {
				return;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			FileOutputStream out = new FileOutputStream(path);
			rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			LogUtil.exception(e);
		}
	}
}
