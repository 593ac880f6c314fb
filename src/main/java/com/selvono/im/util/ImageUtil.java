/*
 * Reads image files scaled down by a power-of-two sample and writes bitmaps to files as PNG or
 * JPEG. It also masks bitmaps to rounded corners and shows or evicts images through the shared
 * ImageLoader. Both setImage and remove build their key with uri(), so the same path string always
 * maps to the same loader entry. Errors while saving are logged and not thrown.
 */
package com.selvono.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Environment;
import android.widget.ImageView;

import com.selvono.AppContext;
import com.selvono.utils.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 聊天图片工具：缩放读取、保存、圆角、显示（经 ImageLoader 加载网络或本地图片）
 */
public class ImageUtil {

	// 发送图片的最大宽高
	public static final float MAX_WIDTH = 720f;
	public static final float MAX_HEIGHT = 1280f;

	public enum IMAGE_TYPE {
		ME_HEAD, CHAT_IMG
	}

	/**
	 * 按不超过 width x height 读取图片，读取失败返回 null
	 */
	public static Bitmap getImage(Context ct, String path, float width, float height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first decode only fills outWidth and outHeight without allocating pixels, which the
		// sample loop below needs.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample until both scaled sides fit. For example, 3000x4000 into 720x1280:
		// samples 1, 2 and 4 still leave a width of 750 > 720, so 8 gives about 375x500. If the
		// file cannot be decoded, the bounds are -1, the sample stays 1 and the second decode
		// returns null.
		while (opts.outWidth / sample > width || opts.outHeight / sample > height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	public static void saveImage(Context ct, String path, Bitmap bmp) {
		save(path, bmp, Bitmap.CompressFormat.PNG, 100);
	}

	/**
	 * 以 JPEG 压缩保存
	 */
	public static void saveImageCompress(Context ct, String path, Bitmap bmp) {
		save(path, bmp, Bitmap.CompressFormat.JPEG, 80);
	}

	/**
	 * Opening the stream truncates any existing file at path; if it cannot be opened, the error is
	 * logged and nothing is written.
	 */
	private static void save(String path, Bitmap bmp, Bitmap.CompressFormat format, int quality) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			bmp.compress(format, quality, out);
			out.close();
		} catch (IOException e) {
			LogUtil.exception(e);
		}
	}

	public static void deleteTempFile(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}

	/**
	 * 拍照存放目录
	 */
	public static File getAlbumDir() {
		File dir = AppContext.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		return dir;
	}

	public static Bitmap makeRoundCorner(Bitmap bmp) {
		int size = Math.min(bmp.getWidth(), bmp.getHeight());
		Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The corner radius is half the shorter side, so a square bitmap becomes a circle and a
		// rectangle gets fully rounded ends.
		canvas.drawRoundRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), size / 2f, size / 2f, paint);
		// SRC_IN keeps bitmap pixels only where the rounded rectangle was already drawn, which
		// clips the image to that shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, 0, 0, paint);
		return out;
	}

	/**
	 * 同步下载图片，失败返回 null
	 */
	public static Bitmap getBitmapFormUrl(String url) {
		return ImageLoader.getInstance().loadImageSync(url);
	}

	/**
	 * 显示网络（http开头）或本地图片，defaultRes 为加载失败时的图片
	 */
	public static void setImage(ImageView iv, String path, Integer defaultRes, IMAGE_TYPE type) {
		// A null defaultRes reaches getOptions as 0.
		ImageLoader.getInstance().displayImage(uri(path), iv,
				AppContext.getInstance().getOptions(defaultRes == null ? 0 : defaultRes));
	}

	/**
	 * 从内存缓存中移除该图片，下次显示时重新读取
	 */
	public static void remove(Context ct, String path, IMAGE_TYPE type) {
		MemoryCacheUtils.removeFromCache(uri(path), ImageLoader.getInstance().getMemoryCache());
	}

	private static String uri(String path) {
		return path.startsWith("http") ? path : "file://" + path;
	}
}
