/*
 * Holds list bitmaps in one shared LRU cache keyed by string. Because sizeOf is not overridden,
 * each entry counts as 1, so at most 100 bitmaps stay before the least recently used one is
 * evicted.
 */
package com.selvono.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class ListImageCache extends LruCache<String, Bitmap> {
    private static final int MAX_SIZE = 100;
    private static ListImageCache mInstance;
    private ListImageCache(int maxSize) {
        super(maxSize);
    }
    
    /**
     * 缓存
     */
    public static ListImageCache getCache() {
        return getCache(MAX_SIZE);
    }
    
    /**
     * 缓存
     */
    public static ListImageCache getCache(int maxCount) {
        if(mInstance == null) {
            mInstance = new ListImageCache(MAX_SIZE);
        }
        return mInstance;
    }
}
