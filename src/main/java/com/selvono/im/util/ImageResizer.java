/*
 * Keeps a thumbnail size given to the constructor and a loading-image resource id set afterwards;
 * the context argument is not stored.
 */
package com.selvono.im.util;

import android.content.Context;

/**
 * 聊天图片缩略图的尺寸和加载中占位图
 */
public class ImageResizer {
	private int mImageSize;
	private int mLoadingImage;

	public ImageResizer(Context context, int imageSize) {
		mImageSize = imageSize;
	}

	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}
}
