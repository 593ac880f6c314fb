/*
 * Keeps decoded bitmaps in one process-wide LRU cache. Both the limit and each entry's size are
 * counted in bytes, so eviction follows memory use rather than entry count.
 */
package com.selvono.network.data;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * 图片内存缓存，按字节计算，占可用内存的八分之一
 */
public class ImageCache extends LruCache<String, Bitmap> {
	private static ImageCache mInstance;

	private ImageCache(int maxSize) {
		super(maxSize);
	}

	public static synchronized ImageCache getInstance() {
		if (mInstance == null) {
			// For example, a 256 MB maxMemory() gives a 32 MB limit; a 4000x3000 ARGB_8888 bitmap
			// counts as about 48 MB and is evicted as soon as it is added.
			mInstance = new ImageCache((int) (Runtime.getRuntime().maxMemory() / 8));
		}
		return mInstance;
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getByteCount();
	}
}
