/*
 * Downloads files by URL into the default video directory, one at a time, and reports begin,
 * progress, finish or error to a Download listener. A static map from URL to task keeps a URL from
 * being queued twice while its task is pending. Each file is named after the last URL path
 * segment. Data goes to a ".cache" sibling that is renamed when complete. When cache use is on and
 * that file already exists, it is returned without any request.
 */
package com.selvono.network.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.selvono.network.utils.FilePathUtils;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownLoadMa {
	public static final String TAG = "DownloadFileManager";
	/**
	 * Maps each URL to its pending task. An entry is removed in onPostExecute or when the task is cancelled.
	 */
	private static HashMap<String, FileDownloadTask> taskCollection = new HashMap<String, FileDownloadTask>();
	/**
	 * A single thread runs queued downloads one after another, in order of submission.
	 */
	private static ExecutorService mFileThreadPool = Executors.newFixedThreadPool(1);

	public static interface Download {
		public void downloadBegin(String downPath,int fileSize);

		public void downloadFinish(String downPath, File file);

		public void downloadProgress(String downPath, int cont);

		public void downloadError(String downPath);
	}

	@SuppressLint("HandlerLeak")
	public static void downloadFile(Context context,String downPath, Download downloadListenner) {
		if (downPath == null || "".equals(downPath) || "null".equals(downPath)) {
			return;
		}
		if (!isRunTask(downPath)) {
			FileDownloadTask task = new FileDownloadTask(context,downPath, downloadListenner,true);
			task.executeOnExecutor(mFileThreadPool);
			taskCollection.put(downPath, task);
		}
	}

	@SuppressLint("HandlerLeak")
	public static void downloadFile(Context context,String downPath, Download downloadListenner,boolean isUseCache) {
		if (downPath == null || "".equals(downPath) || "null".equals(downPath)) {
			return;
		}
		if (!isRunTask(downPath)) {
			FileDownloadTask task = new FileDownloadTask(context,downPath, downloadListenner,isUseCache);
			task.executeOnExecutor(mFileThreadPool);
			taskCollection.put(downPath, task);
		}
	}

	/**
	 * After removal the URL can be queued again at once, even before the cancelled task stops.
	 */
	public static void cancelTask(String url) {
		if (taskCollection != null && taskCollection.size() > 0) {
			FileDownloadTask task = taskCollection.get(url);
			if (task != null) {
				task.cancel(true);
				taskCollection.remove(url);
			}
		}
	}

	public static void cancelAllTasks() {
		if (taskCollection != null && taskCollection.size() > 0) {
			Collection<FileDownloadTask> tasks = taskCollection.values();
			for (FileDownloadTask task : tasks) {
				task.cancel(true);
			}
			taskCollection.clear();
		}
	}

	/**
	 * True from queuing until completion or cancel, not only while a task is running.
	 */
	public static boolean isRunTask(String url) {

		return taskCollection.containsKey(url) ? true : false;
	}

	static class FileDownloadTask extends AsyncTask<Void, Integer, File> {

		private Download mListenner;
		private String mDownPath;
		private Context mContext;
		private int mFileSize;
		private boolean beginNotified = false;
		private boolean isUseCache;

		public FileDownloadTask(Context context,String downPath,Download listenner,boolean isUseCache) {
			mContext = context;
			mDownPath = downPath;
			mListenner = listenner;
			this.isUseCache = isUseCache;
		}
		
		/**
		 * The read buffer is about one hundredth of the content length, with a floor of 2048
		 * bytes. For example, 1,000,000 bytes gives 10,000, while 50,000 bytes gives 500 and is
		 * raised to 2048. An unknown length of -1 gives 0 and so 2048. Progress values are
		 * cumulative byte counts. A non-200 status consumes the body and returns null, as does any
		 * exception.
		 */
		@Override
		protected File doInBackground(Void... params) {
			FileOutputStream fos = null;
			File getFile = null;
			boolean isSuccess = false;
			try {
				String fileName = getFileName(mDownPath);
				getFile = new File(FilePathUtils.getDefaultVideoPath(mContext),fileName);
				if(getFile.isFile() && getFile.exists() && isUseCache){
					isSuccess = true;
					return getFile;
				}
				HttpClient client = RequestTask.getHttpClient();
				HttpGet get = new HttpGet(mDownPath);
				File bufferFile = new File(FilePathUtils.getDefaultVideoPath(mContext), fileName + ".cache");
				// The .cache file is created before the request is sent, even if the download
				// later fails.
				fos = new FileOutputStream(bufferFile);
				HttpResponse response = client.execute(get,RequestTask.mLocalContext);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					int len = 0,offect =0;
					byte[] buf;
					HttpEntity entity = response.getEntity();
					mFileSize = (int)entity.getContentLength();
					if (entity != null) {
						InputStream instream = entity.getContent();
						int uint = mFileSize/100;
						uint = uint > 2*1024 ? uint : 2*1024;
						buf = new byte[uint];
						while ((len = instream.read(buf)) != -1) {
							fos.write(buf, 0, len);
							offect=offect+len;
							publishProgress(offect);
						}
					}
					// The final name appears only for a completed download, so the existing-file
					// check above never returns a partial file.
					bufferFile.renameTo(getFile);//下载完成后再替换正式文件
					isSuccess = true;
				} else if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
			} catch (Exception e) {
				LogUtil.exception(e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						LogUtil.exception(e);
					}
				}
			}
			if(!isSuccess){
				return null;
			}
			return getFile;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if(!beginNotified){
				LogUtil.d(TAG, "downloadBegin----" + mDownPath);
				mListenner.downloadBegin(mDownPath,mFileSize);
				beginNotified = true;
			}
			mListenner.downloadProgress(mDownPath, values[0]);
		}
		
		@Override
		protected void onPostExecute(File result) {
			taskCollection.remove(mDownPath);
			if (result == null) {
				LogUtil.w(TAG, "downloadError----" + mDownPath);
				mListenner.downloadError(mDownPath);
				return;
			}
			if(result.length() ==0){
				LogUtil.w(TAG, "downloadError----" + mDownPath);
				mListenner.downloadError(mDownPath);
				return;
			}
			LogUtil.d(TAG, "downloadFinish----" + mDownPath);
			mListenner.downloadFinish(mDownPath, result);
		}

	}


	
	public static String getFileName(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			int mIndex = filePath.lastIndexOf("/");
			if (mIndex > -1 && mIndex < filePath.length() - 1) {
				filePath = filePath.substring(mIndex + 1, filePath.length());
			}
		}
		return filePath;
	}

}
