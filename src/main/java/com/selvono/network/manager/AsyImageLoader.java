/*
 * Fills ImageViews with images loaded off the UI thread, trying a shared memory cache first, then
 * a 30 MB disk cache, then the network or a local file. The disk cache is opened lazily by the
 * first setImage call. A remote image is fetched into a temp file, which is passed to
 * BitmapUtil.saveMobileMatrixImage and then copied into a DiskLruCache entry. That entry is then
 * decoded at the requested size. The memory cache is keyed by the raw path and the disk cache by
 * Util.hashKeyForDisk(path). The view's tag holds the path it last asked for, and results for an
 * older path are not drawn.
 */
package com.selvono.network.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.ImageView;

import com.selvono.network.data.DiskLruCache;
import com.selvono.network.data.ImageCache;
import com.selvono.network.utils.BitmapUtil;
import com.selvono.network.utils.FilePathUtils;
import com.selvono.network.utils.Util;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.LogUtil;
import com.selvono.xsimple.hc.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class AsyImageLoader {
	/**
	 * With one thread, loads queued here run one at a time, so downloads also take turns on the
	 * single temp file used by getFileDegree.
	 */
	private static ExecutorService mImageThreadPool = Executors.newFixedThreadPool(1);
	private static ImageCache mMemoryCache = ImageCache.getInstance();
	/**
	 * Stays null if opening fails. Remote loads then throw inside the task's try, log the
	 * exception and give no bitmap.
	 */
	private static DiskLruCache mDiskLruCache = null;
		public static interface NetImgCallBack {
			public void resultImgCall(Bitmap mBitmap, String sourcePath);
		}

		/**
		 * detailResouce sets the placeholder: -1 keeps the current image, 0 uses the default
		 * loading drawable, and any other value is shown as a resource. An empty or "null" path
		 * stops after the placeholder. A memory hit is applied and reported to the callback
		 * synchronously; a miss queues a task.
		 */
		public static void setImage(ImageView imageView, int detailResouce,
				String path, final Point mPoint, final NetImgCallBack callBack){
			if(imageView == null){
				return ;
			}
			if(mDiskLruCache == null){
				try {
					Context context = imageView.getContext();
					File cacheDir = new File(FilePathUtils.getDefaultImagePath(context));
					mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, 30*1024*1024);
				} catch (IOException e) {
					LogUtil.exception(e);
				}
			}
			initDetailImage(imageView,detailResouce);
			if(path == null || "".equals(path) || "null".equals(path)){
				return;
			}
			//首先判断是否下载过了
				Bitmap mBitmap = getBitmapFromMemCache(path);
				if (mBitmap != null) {
					imageView.setImageBitmap(mBitmap);
					if (callBack != null)
						callBack.resultImgCall(mBitmap, path);
				} else {
					initDetailImage(imageView,detailResouce);
					// onPostExecute compares against this tag, so a view reused for another path
					// is not overwritten by this result.
					imageView.setTag(path);
					new loadImageTask(path, imageView, callBack, mPoint).executeOnExecutor(mImageThreadPool);
				}
		} 
		
		/**
		 * Shows any cached copy at once, from memory or else from disk. It then deletes both cache
		 * entries and reloads with placeholder -1, so the old picture stays visible until the
		 * fresh one arrives.
		 */
		public static void refreshImage(ImageView imageView, final String path,Point mPoint ,final NetImgCallBack callBack){
			Bitmap bitmap = getBitmapFromMemCache(path);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}else{
				bitmap = getBitmapFromDskCache(Util.hashKeyForDisk(path),mPoint);
				if(bitmap != null){
					imageView.setImageBitmap(bitmap);
				}
			}
			deleteImageCacel(path);
			setImage(imageView,-1,path ,mPoint,callBack);
		}
		
		static class loadImageTask extends AsyncTask<Void, Void, Bitmap> {
			private String mPath;
			private Point mPoint;// 图片缩放的大小
			private ImageView mImageView;
			private NetImgCallBack mCallBack;

			public loadImageTask(String path, ImageView imageView,
					NetImgCallBack callBack, Point mPoint) {
				mPath = path;
				mImageView = imageView;
				mCallBack = callBack;
				this.mPoint = mPoint;
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap mBitmap = null;
				String key =Util.hashKeyForDisk(mPath) ;
				if(mPath.startsWith("http://") || mPath.startsWith("https://")){
					try{
						DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
						if(snapshot == null){
							// If no editor is returned, nothing is written, and the decode below
							// uses whatever entry already exists.
							DiskLruCache.Editor editor = mDiskLruCache.edit(key);
							if(editor != null){
								OutputStream outputStream = editor.newOutputStream(0);
								if(downloadUrlToStream( mImageView.getContext(),mPath, outputStream,mPoint == null ? 0 : mPoint.x,mPoint == null ? 0 : mPoint.y)){
									// downloadUrlToStream closes its buffered stream before
									// returning, so every byte has reached the editor's stream
									// before commit.
									editor.commit();
								}else{
									editor.abort();
								}
							}
							mDiskLruCache.flush();
						} else {
							// A hit only needs the stream closed here, because
							// getBitmapFromDskCache opens its own snapshot to decode.
							snapshot.getInputStream(0).close();
						}
						mBitmap = getBitmapFromDskCache(key,mPoint);
					}catch(IOException e){
						LogUtil.exception(e);
					}catch (Exception e) {
						LogUtil.exception(e);
					}
					
				} else {
					int mWidth = 0;
					int mHeight = 0;
					if (mPoint != null) {
						mWidth = mPoint.x;
						mHeight = mPoint.y;
					}
					mBitmap = BitmapUtil.decodeThumbBitmapForFile(mPath, mWidth,mHeight);
				}
				return mBitmap;
			}

			@Override
			protected void onPostExecute(Bitmap mBitmap) {
				super.onPostExecute(mBitmap);
				if (mBitmap != null) {
					if (mPath.equals(mImageView.getTag())) {
						mImageView.setImageBitmap(mBitmap);
					}
					if (mCallBack != null)
						mCallBack.resultImgCall(mBitmap, mPath);
					addBitmapToMemoryCache(mPath, mBitmap);
				}
			}

		}

		/**
		 * 下载远程图片并写入缓存输出流
		 */
		private static boolean downloadUrlToStream(Context context,String urlString,
				OutputStream outputStream, int dw, int dh){
			 
		    // Returns true only when the whole temp-file stream was copied. The caller commits on
		    // true and aborts on false.
		    InputStream in = null;
		    BufferedOutputStream out = null;
		    try {
		        in = getFileDegree( context,urlString, dw, dh);
		        out = new BufferedOutputStream(outputStream, 8 * 1024);
		        if (in == null) {
		            return false;
		        }
		        int b;
		        while ((b = in.read()) != -1) {
		            out.write(b);
		        }
		        return true;
		    } catch (IOException e) {
		    	LogUtil.exception(e);
		    }finally {
		        try {
		        	if( out != null){
			        	out.close();
		        	}
		        	if( in != null){
			        	in.close();
		        	}
		        } catch (final IOException e) {
		        	LogUtil.exception(e);
		        }
		    }
		    return false;
		}
		
		
		/**
		 * 下载远程图片处理方法，通过矩阵压缩处理
		 */
		private static InputStream getFileDegree(Context context,String urlString,int dw, int dh) {
			// Writes the response body to temp.png in the default file directory, hands that path
			// to BitmapUtil.saveMobileMatrixImage, and returns a fresh stream on the file. It
			// returns null if the request or the file write fails.
			InputStream ins = null;
			File file = new File(FilePathUtils.getDefaultFilePath(context), "temp.png");
			/**
			 * 获取远程图片并写入临时文件
			 */
			HttpClient client = RequestTask.getHttpClient();
			InputStream content = null;
			try {
				HttpGet get = new HttpGet(urlString);
				HttpResponse response = client.execute(get,RequestTask.mLocalContext);
				content = new BufferedInputStream(response.getEntity().getContent());
			} catch (Exception e) {
				LogUtil.exception(e);
				return null;
			}
			if (!addFileToSDCardCache(content, file)) {
				return null;
			}
			BitmapUtil.saveMobileMatrixImage(file.getAbsolutePath());
			try {
				ins = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				LogUtil.exception(e);
			}
			return ins;
		}
		
		



		/**
		 * Copies in 1 KB chunks and returns false after logging any exception. Only the output
		 * file is closed here; the input stream stays open for the caller.
		 */
		public static boolean addFileToSDCardCache(InputStream inputStream,
				File mCacheFile) {
			OutputStream outStream = null;
			byte[] readBuffer = new byte[1024];
			int readLength;
			try {
				outStream = new FileOutputStream(mCacheFile);
				while ((readLength = inputStream.read(readBuffer)) != -1) {
					outStream.write(readBuffer, 0, readLength);
				}
				outStream.flush();
			} catch (Exception e) {
				LogUtil.exception(e);
				return false;
			} finally {
				try {
					if (outStream != null){
						outStream.close();
					}
				} catch (IOException e) {
					LogUtil.exception(e);
				}
			}
			return true;

		}

		/**
		 * Shares the -1 / 0 / resource rule described for setImage.
		 */
		private static void initDetailImage(ImageView imageView,int detailResouce) {
			if(detailResouce == -1){
				return ;
			}
			if (detailResouce != 0) {
				imageView.setImageResource(detailResouce);
			} else {
				imageView.setImageResource(R.drawable.image_detail_load);
			}
		}
		
		/**
		 * Casts the snapshot stream to FileInputStream so the image can be decoded from its file
		 * descriptor at the requested size. Returns null when the cache is not open, the key is
		 * absent, or an IO error occurs.
		 */
		private static  Bitmap getBitmapFromDskCache(String key,Point mPoint){
			Bitmap bitmap =null;
			if(mDiskLruCache == null){
				return null;
			}
			try {
				DiskLruCache.Snapshot snapShot = mDiskLruCache.get(key);
				if(snapShot != null){
                    FileInputStream fileInputStream = (FileInputStream)snapShot.getInputStream(0);
                    if(fileInputStream != null){
                    	try {
                    		FileDescriptor fileDescriptor = fileInputStream.getFD();
                    		bitmap = BitmapUtil.decodeThumbBitmapForFile(fileDescriptor, mPoint == null ? 0 : mPoint.x, mPoint == null ? 0:mPoint.y);
                    	} finally {
                    		fileInputStream.close();
                    	}
                    }
				}
			} catch (IOException e) {
				LogUtil.exception(e);
			}
		    return bitmap;
		}

		/**
		 * Keeps the first bitmap stored under a key and ignores null.
		 */
		private static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
			
			if (getBitmapFromMemCache(key) == null) {
				if(bitmap == null){
					return ;
				}else{
					mMemoryCache.put(key, bitmap);
				}
			}
		}

		private static  Bitmap getBitmapFromMemCache(String key){
			return mMemoryCache.get(key);
		}

		/**
		 * 删除缓存
		 */
		public static void deleteImageCacel(String path) {
			// Uses the same two keys as the loaders: the raw path for memory and the hashed key
			// for disk.
			String key = Util.hashKeyForDisk(path);
			try {
				mMemoryCache.remove(path);
			} catch (Exception e) {
				LogUtil.exception(e);
			}
			try {
				if (mDiskLruCache != null) {
					mDiskLruCache.remove(key);
				}
			} catch (IOException e) {
				LogUtil.exception(e);
			}
		}


}
