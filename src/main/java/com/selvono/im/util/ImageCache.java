/*
 * Provides a check for API level Honeycomb or later. It also provides a BitmapDrawable subclass
 * whose constructor only passes the resources and bitmap to the parent, adding no behaviour of its
 * own.
 */
package com.selvono.im.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

/**
 * 图片显示用的版本判断和位图Drawable
 */
public class ImageCache {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Honeycomb 之前的系统上显示缩略图用的位图Drawable
	 */
	public static class RecyclingBitmapDrawable extends BitmapDrawable {

		public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
			super(res, bitmap);
		}
	}
}
