/*
 * Loads a bitmap for a uid off the UI thread and hands it to a callback on the main thread.
 * doInBackground tries the in-memory ListImageCache first, then a local "<uid>.jpg" file decoded
 * at 80x80, and finally downloads from IMMsgCenter.empImgAddrPath plus the url. Any non-null
 * result is put into the cache under the uid, so later loaders for the same uid skip disk and
 * network.
 */
package com.selvono.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.selvono.im.manager.IMMsgCenter;
import com.selvono.network.manager.RequestTask;
import com.selvono.network.utils.FilePathUtils;
import com.selvono.utils.ListImageCache;
import com.selvono.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class AsyncImageLoader extends AsyncTask<Void, Void, Bitmap> {
	private ImageLoaderCallback mImageLoaderCallback;
	private String mUrl;
	private String mUid;
	private Context mContext;
	private int mDefaultBmp;
	public static int HEAD_CORNER_PIX = 8;
	public static int OTHER_HEAD_SIZE = 80;

	/**
	 * deId is a drawable resource id, decoded only when the uid is not cached and used as the
	 * fallback bitmap for a failed download.
	 */
	public AsyncImageLoader(Context context,String uid, String imgurl, int deId, ImageLoaderCallback callback) {
		mImageLoaderCallback = callback;
		mUid = uid;
		mUrl = imgurl;
		mContext = context;
		mDefaultBmp = deId;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap temp = null;
		// An empty uid skips every lookup, so the callback then receives null.
		if (!TextUtils.isEmpty(mUid)) {
			temp =  ListImageCache.getCache().get(mUid);
			if (temp == null) {
				Bitmap deBmp = BitmapFactory.decodeResource(mContext.getResources(), mDefaultBmp);
				File file = new File(FilePathUtils.getDefaultFilePath(mContext),mUid+".jpg");
				if (file.isFile() && file.exists()) {
					temp = ImageUtil.getImage(mContext, file.getAbsolutePath(),80.0F,80.0F);
				} else if (!TextUtils.isEmpty(mUrl)) {
					temp = getFromService(mContext, IMMsgCenter.empImgAddrPath + mUrl, mUid + ".jpg", deBmp);
				}
				// On a failed download getFromService returns the decoded default bitmap, so that
				// bitmap is also cached under the uid.
				if (temp != null) {
					ListImageCache.getCache().put(mUid, temp);
				}
			}
		}
		return temp;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// Runs on the main thread; result can be null when the uid is empty, or when no local file
		// exists and the url is empty.
		mImageLoaderCallback.callback(mUid,result);
	}

	// Downloads the image into a ".cache" file, renames it to fileName and decodes it; returns defaultBmp on failure
	private Bitmap getFromService(Context context, String mDownPath,String fileName,Bitmap defaultBmp) {
		FileOutputStream cacheStream = null;
		try {
		if (TextUtils.isEmpty(fileName)) {
			return defaultBmp;
		}
		File file = new File(FilePathUtils.getDefaultFilePath(mContext), fileName);
		if (file.isFile() && file.exists()) {
			defaultBmp = ImageUtil.getImage(mContext, file.getAbsolutePath(),80.0F,80.0F);
			return defaultBmp;
		}
		HttpClient httpClient = RequestTask.getHttpClient();
		HttpGet httpget = new HttpGet(mDownPath);
		HttpResponse httpResponse;
		File cacheFile = new File(FilePathUtils.getDefaultFilePath(mContext), fileName+".cache");
			cacheStream = new FileOutputStream(cacheFile);
			httpResponse = httpClient.execute(httpget, RequestTask.mLocalContext);
		int responseCode = httpResponse.getStatusLine().getStatusCode();
		if (responseCode == HttpStatus.SC_OK) {
			HttpEntity httpEntity = httpResponse.getEntity();
			int length = (int) httpEntity.getContentLength();
			if (httpEntity != null) {
				InputStream inputStream = httpEntity.getContent();
				int count = 0;
				// The buffer is one hundredth of the content length, but at least 2048 bytes:
				// 1,000,000 bytes gives 10,000, while 100,000 bytes or an unknown length of -1
				// gives 2048.
				if (length / 100 > 2 * 1024) {
					count = length / 100;
				}else {
					count = 2 * 1024;
				}
				byte[] temp = new byte[count];// 设定每次读取的长度
				int num = 0;
				while ((num = inputStream.read(temp)) != -1) {
					cacheStream.write(temp, 0, num);
				}
			}
			cacheFile.renameTo(file);
			defaultBmp = ImageUtil.getImage(mContext, file.getAbsolutePath(),80.0F,80.0F);
		} else if (httpResponse.getEntity() != null) {
			// Consuming the entity on a non-200 response releases the connection for reuse by the
			// shared client.
			httpResponse.getEntity().consumeContent();
		}
		} catch (Exception e) {
			LogUtil.exception(e);
		}finally{
			if (cacheStream != null) {
				try {
					cacheStream.close();
				} catch (IOException e) {
					LogUtil.exception(e);
				}
			}
		}
		return defaultBmp;
	}
	
	public interface ImageLoaderCallback {
		public void callback(String uid,Bitmap bm);
	}
}
