/*
 * Downloads a file by URL in the background and reports begin, progress, error and finish to a
 * listener on the task's result thread. A static map keyed by URL holds each queued or running
 * task: downloadFile adds the entry, and onPostExecute or a cancel removes it, which blocks
 * duplicate requests. Files are saved in the default file directory under the URL's last path
 * segment. The body is streamed into a ".cache" sibling and renamed when complete. The begin
 * callback waits for the first progress update, so it carries the content length.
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

/**
 * 文件下载管理器，同时只运行下载一个文件
 */
public class DownloadFileManager {
	
	public static final String TAG = "DownloadFileManager";
	
	public interface DownloadListenner {
		//开始下载文件
		public void downloadBegin(String url, int fileSize);
		//显示下载进度
		public void downloadProgress(String url, int current);
		//下载失败
		public void downloadError(String url);
		//下载结束
		public void downloadFinish(String url, File file);
	}
	
	//保存正在运行的线程
	private static HashMap<String, FileDownloadTask> taskCollection = new HashMap<String, FileDownloadTask>();
	/**
	 * One worker thread, so queued downloads run strictly one after another in submission order.
	 */
	private static ExecutorService mFileThreadPool = Executors.newFixedThreadPool(1);
	
	/**
	 * 根据URL下载文件，不需手动调用executeOnExecutor方法，回调在主线程中执行
	 * @param url 下载地址
	 * @param downloadListenner 回调接口
	 */
	@SuppressLint("HandlerLeak")
	public static void downloadFile(Context context, String url,
			DownloadListenner downloadListenner) {
		// Null, empty and the literal text "null" are dropped silently, with no listener callback.
		if (url == null || "".equals(url) || "null".equals(url)) {
			return;
		}
		
		// A repeat request for a queued or running URL is ignored, and its listener is never
		// called.
		if(isRunTask(url)){
			return;
		}
		
		FileDownloadTask thread = new FileDownloadTask(context, url, downloadListenner,true);
		thread.executeOnExecutor(mFileThreadPool);
		// The entry stays until onPostExecute or a cancel removes it, so the URL is blocked from new
		// downloads until then.
		taskCollection.put(url, thread);
	}
	
	/**
	 * Same flow as the three-argument form, but the caller decides whether an existing file is
	 * returned without downloading.
	 */
	@SuppressLint("HandlerLeak")
	public static void downloadFile(Context context, String url,
			DownloadListenner downloadListenner,boolean isUseCache) {
		if (url == null || "".equals(url) || "null".equals(url)) {
			return;
		}
		
		if(isRunTask(url)){
			return;
		}
		
		FileDownloadTask thread = new FileDownloadTask(context, url, downloadListenner,isUseCache);
		thread.executeOnExecutor(mFileThreadPool);
		taskCollection.put(url, thread);
	}
	
	/**
	 * 取消下载
	 * @param url 下载地址
	 */
	public static void cancelTask(String url) {
		if (taskCollection != null && taskCollection.size() > 0) {
			// Removing the entry first lets the same URL be requested again at once.
			FileDownloadTask task = taskCollection.remove(url);
			if (task != null)
				task.cancel(true);
		}
	}
	
	/**
	 * 取消全部下载
	 */
	public static void cancelAllTasks() {
		if (taskCollection != null && taskCollection.size() > 0) {
			Collection<FileDownloadTask> taskes = taskCollection.values();
			for (FileDownloadTask task : taskes)
				task.cancel(true);
			// Each task is cancelled before the map is emptied, so every URL can be requested
			// again.
			taskCollection.clear();
		}
	}
	
	/**
	 * 当前URL是否在执行
	 * @param url 下载地址
	 */
	public static boolean isRunTask(String url){
		// True from downloadFile until removal, covering tasks still waiting for the single
		// thread.
		return taskCollection.containsKey(url);
	}
	
	/**
	 * 异步下载文件任务
	 */
	static class FileDownloadTask extends
			AsyncTask<Void, Integer, File> {

		private Context mContext;
		//下载文件的URL
		private String mDownPath;
		//文件大小
		private int mFileSize;
		//回调方法
		private DownloadListenner mListenner;
		//是否使用缓存文件
		private boolean isUseCache = true;
		//第一次回调下载进行方法
		private boolean beginNotified = false;
		
		public FileDownloadTask(Context context, String downPath,
				DownloadListenner listenner, boolean isUseCache) {
			super();
			mContext = context;
			mDownPath = downPath;
			mListenner = listenner;
			this.isUseCache = isUseCache;
		}

		@Override
		protected File doInBackground(Void... params) {
			FileOutputStream fos = null;
			File file = null;
			try {
				String fileName = getFileName(mDownPath);
				file = new File(FilePathUtils.getDefaultFilePath(mContext),
						fileName);
				// With caching on, any existing file with the same last path segment is returned
				// without a request, even if it came from a different URL.
				if (file.isFile() && file.exists() && isUseCache) {
					return file;
				}
				HttpClient client = RequestTask.getHttpClient();
				HttpGet get = new HttpGet(mDownPath);
				// Only a finished stream is renamed to the final name, so an interrupted download
				// is never picked up later by the cache check.
				File cacheFile = new File(
						FilePathUtils.getDefaultFilePath(mContext), fileName
								+ ".cache");
				fos = new FileOutputStream(cacheFile);

				// Uses RequestTask's shared static HttpContext, so the cookie store set there is
				// applied to this request too.
				HttpResponse re = client.execute(get, RequestTask.mLocalContext);
				if (re.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = re.getEntity();

					mFileSize = (int) entity.getContentLength();
					int current = 0;
					if (entity != null) {
						InputStream input = entity.getContent();
						// The buffer is one percent of the reported length, but at least 2048
						// bytes. For example, 1,000,000 bytes gives 10,000; 100,000 gives 1,000,
						// which is raised to 2048; an unknown length of -1 gives 0, which is also
						// raised to 2048.
						int chunkSize = mFileSize / 100;
						if(chunkSize <= 2048){
							chunkSize = 2048;
						}
						byte[] buffer = new byte[chunkSize];
						int len = 0;
						while ((len = input.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
							current += len;
							// Reports cumulative bytes, not a percentage.
							publishProgress(current);
						}
					}
					cacheFile.renameTo(file);
				} else {
					// The body of a non-200 response is consumed to release the connection; the
					// null result becomes downloadError.
					if (re.getEntity() != null) {
						re.getEntity().consumeContent();
					}
					return null;
				}
			} catch (Exception e) {
				LogUtil.exception(e);
				return null;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						LogUtil.exception(e);
					}
				}
			}
			return file;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			//第一次调用需要执行下载开始的回调
			if(!beginNotified){
				LogUtil.d(TAG,"downloadBegin----"+mDownPath);
				mListenner.downloadBegin(mDownPath,mFileSize);
				beginNotified = true;
			}
			mListenner.downloadProgress(mDownPath,values[0]);
		}

		@Override
		protected void onPostExecute(File result) {
			// Removed before the callbacks, so a listener may request the same URL again from
			// inside them.
			taskCollection.remove(mDownPath);
			if (result == null) {
				LogUtil.w(TAG,"downloadError----"+mDownPath);
				mListenner.downloadError(mDownPath);
			} else {
				// File.length() is 0 for a missing file, so a failed rename or an empty body is
				// reported as an error.
				if(result.length()==0){
					LogUtil.w(TAG,"downloadError----"+mDownPath);
					mListenner.downloadError(mDownPath);
				}else{
					LogUtil.d(TAG,"downloadFinish----"+mDownPath);
					mListenner.downloadFinish(mDownPath,result);
				}
			}
		}

	}

	/**
	 * 获取文件名
	 */
    public static String getFileName(String path) {  
        if (!TextUtils.isEmpty(path)) {  
        	int dotIndex = path.lastIndexOf("/");  
            if (dotIndex > -1 && (dotIndex) < (path.length() - 1)) {  
            	path = path.substring(dotIndex + 1, path.length());  
            }  
        }  
        return path;  
    }
	
}
