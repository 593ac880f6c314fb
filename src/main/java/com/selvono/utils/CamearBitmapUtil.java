/*
 * Resolves a gallery or document Uri to a file path: getPath picks a strategy by document
 * authority or scheme, and every content lookup ends in getDataColumn, which reads the media DATA
 * column of the first matching row.
 */
package com.selvono.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 相册返回的Uri转文件路径
 */
public class CamearBitmapUtil {

	/**
	 * content Uri在媒体库中的路径
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		return getDataColumn(context, uri, null, null);
	}

	/**
	 * 4.4以上相册返回的Uri（含文档Uri）转路径
	 */
	public static String getPath(Context context, Uri uri) {
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			String[] split = docId.split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				// The volume part before the colon is ignored, so primary:DCIM/a.jpg becomes the
				// external storage directory plus /DCIM/a.jpg.
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				if (docId.startsWith("raw:")) {
					return docId.substring(4);
				}
				// A numeric id such as 15 is appended to the public downloads Uri; a non-numeric
				// id falls through to the final query on the original Uri.
				try {
					return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
							Long.parseLong(docId)), null, null);
				} catch (NumberFormatException e) {
					// 非数字id，按普通content Uri查询
				}
			} else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				Uri contentUri = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						: "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
						: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				// For image:42 this queries the images table with _id=? bound to 42; any type
				// other than video or audio uses the images table.
				return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
			}
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return getDataColumn(context, uri, null, null);
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
		if (cursor == null) {
			return null;
		}
		try {
			// An empty result gives null, and the cursor is closed in every case.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
		} finally {
			cursor.close();
		}
	}
}
