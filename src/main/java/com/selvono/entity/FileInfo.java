/*
 * Row model for a file list: a thumbnail bitmap, the file name and a size text already formatted
 * for display, all fixed by the constructor with no setters.
 */
package com.selvono.entity;

import android.graphics.Bitmap;

/**
 * 文件列表项：缩略图、名称、大小描述
 */
public class FileInfo {
	private Bitmap bitmap;
	private String name;
	private String sizeDesc;

	public FileInfo(Bitmap bitmap, String name, String sizeDesc) {
		this.bitmap = bitmap;
		this.name = name;
		this.sizeDesc = sizeDesc;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getName() {
		return name;
	}

	public String getSizeDesc() {
		return sizeDesc;
	}
}
