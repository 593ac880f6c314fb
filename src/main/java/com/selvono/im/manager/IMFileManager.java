/*
 * Keeps one FileBean per transfer row, cached in beans and backed by the im_file_transfer table.
 * addUploadItem or addDownloadItem inserts the row and returns its id, and upload or download with
 * that id queues the work on a single-thread executor. The worker streams bytes through copy,
 * which updates pos and polls the queued set so cancel can stop it mid-file. Its finally block
 * then writes pos, size and sha back to the row. queued, runningId and the bean fields are shared
 * between the calling thread, the worker and the main-thread callbacks.
 */
package com.selvono.im.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.selvono.AppContext;
import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.im.util.Util;
import com.selvono.msgsync.EncryptCenter;
import com.selvono.msgsync.Http;
import com.selvono.network.utils.FilePathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天文件传输：上传、下载任务登记在 im_file_transfer 表（id 即 row_id），
 * 排队逐个执行，回调在主线程。上传 POST 到 IM服务 /mchl/upload?name=文件名，返回文件信息
 * {name, size, sha}；下载按 sha 从 /mchl/download?sha= 取，或按给定地址取。
 */
public class IMFileManager {

	public static class FileBean {
		public int id;
		// 0：下载，1：上传
		public int type;
		/**
		 * Local file path: the source for uploads, the destination for downloads.
		 */
		public String path;
		/**
		 * Bytes copied so far in the current attempt; every start resets it to 0.
		 */
		public long pos;
		/**
		 * Total bytes, used as the progress denominator; after a finished copy it is set to the
		 * bytes actually copied.
		 */
		public long size;
		/**
		 * Server file hash: filled from the upload response and used to build the default download
		 * URL.
		 */
		public String sha;
	}

	public interface FileTransCallback {
		void onSucess(String info);

		void onProgress(int pos);

		void onFaild(String err);
	}

	private static IMFileManager instance;
	private Context ct;
	private DBManager dbManager;
	/**
	 * Cache of beans by row id, so the worker and the UI read the same objects; entries are never
	 * removed.
	 */
	private Map<Integer, FileBean> beans = new ConcurrentHashMap<Integer, FileBean>();
	// 排队中和传输中的任务
	private Set<Integer> queued = Collections.synchronizedSet(new HashSet<Integer>());
	/**
	 * Id whose copy is on the worker right now, or -1 when idle; volatile so the UI thread sees
	 * updates.
	 */
	private volatile int runningId = -1;
	/**
	 * A single worker thread means transfers run one at a time, in the order they were started.
	 */
	private ExecutorService pool = Executors.newSingleThreadExecutor();
	private Handler handler = new Handler(Looper.getMainLooper());

	protected IMFileManager(Context context) {
		ct = context.getApplicationContext();
		dbManager = DBManager.getInstance(ct);
	}

	public static synchronized IMFileManager getInstance(Context context) {
		if (instance == null) {
			instance = new IMFileManager(context);
		}
		return instance;
	}

	public int addUploadItem(String path) {
		// Size comes from File.length(), which is 0 for a missing file.
		return add(1, path, new File(path).length(), null);
	}

	/**
	 * @param info 文件信息 {name, size, sha}
	 * @param dir 保存目录，null 为默认文件目录
	 */
	public int addDownloadItem(String info, String dir) {
		JSONObject json;
		try {
			json = new JSONObject(info);
		} catch (JSONException e) {
			// Unparseable info falls back to an empty object, so name and sha become empty strings
			// and size 0.
			json = new JSONObject();
		}
		// getName keeps only the last path segment of the server name; for example, "docs/a.pdf"
		// is saved as <dir>/a.pdf.
		String path = (dir == null ? FilePathUtils.getDefaultFilePath(ct) : dir) + "/"
				+ new File(json.optString("name")).getName();
		return add(0, path, json.optLong("size"), json.optString("sha"));
	}

	private int add(int type, String path, long size, String sha) {
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("path", path);
		cv.put("pos", 0);
		cv.put("size", size);
		cv.put("sha", sha);
		FileBean bean = new FileBean();
		// The new row id becomes the transfer id that every other method takes.
		bean.id = (int) SQLiteTemplate.getInstance(dbManager, false).insert("im_file_transfer", cv);
		bean.type = type;
		bean.path = path;
		bean.size = size;
		bean.sha = sha;
		beans.put(bean.id, bean);
		return bean.id;
	}

	public FileBean getFileBeanById(int id) {
		FileBean bean = beans.get(id);
		if (bean == null) {
			// On a cache miss the row is loaded; the column order of the SELECT matches the
			// indices read in mapRow.
			bean = SQLiteTemplate.getInstance(dbManager, false).queryForObject(new SQLiteTemplate.RowMapper<FileBean>() {
				@Override
				public FileBean mapRow(Cursor cursor, int rowNum) {
					FileBean b = new FileBean();
					b.id = cursor.getInt(0);
					b.type = cursor.getInt(1);
					b.path = cursor.getString(2);
					b.pos = cursor.getLong(3);
					b.size = cursor.getLong(4);
					b.sha = cursor.getString(5);
					return b;
				}
			}, "SELECT [row_id],[type],[path],[pos],[size],[sha] FROM [im_file_transfer] WHERE [row_id]=?",
					new String[] { String.valueOf(id) });
			// A missing row returns null and is not cached, so a later lookup queries again.
			if (bean != null) {
				beans.put(id, bean);
			}
		}
		return bean;
	}

	public int getTransPercentage(int id) {
		FileBean bean = getFileBeanById(id);
		// Guards size <= 0 against division by zero. For example, pos 1536 of size 4096 gives
		// 153600 / 4096 = 37.
		return bean == null || bean.size <= 0 ? 0 : (int) (bean.pos * 100 / bean.size);
	}

	/**
	 * 已传/总大小，如 1.2MB/3MB
	 */
	public String getSizeStr(int id) {
		FileBean bean = getFileBeanById(id);
		return bean == null ? "" : Util.formatFileLen(bean.pos) + "/" + Util.formatFileLen(bean.size);
	}

	public boolean isTransfering(int id) {
		// True both while waiting on the executor and while copying; isRunning is true only for
		// the latter.
		return queued.contains(id);
	}

	public boolean isRunning(int id) {
		return runningId == id;
	}

	/**
	 * 取消（暂停）传输，不再回调
	 */
	public void cancel(int id) {
		// A waiting task sees the id gone and skips. A running copy throws on its next chunk, and
		// the catch then posts no callback.
		queued.remove(id);
	}

	public void cancelAll() {
		queued.clear();
	}

	public void upload(int id, FileTransCallback callback) {
		// Direction is chosen later from bean.type, so upload and download(id, callback) behave
		// the same for a given id.
		start(id, null, callback);
	}

	public void download(int id, FileTransCallback callback) {
		start(id, null, callback);
	}

	public void download(int id, String url, FileTransCallback callback) {
		// A non-null url replaces the sha-based download address.
		start(id, url, callback);
	}

	/**
	 * 每次从头传输；成功时上传回调服务端返回的文件信息，下载回调本地路径
	 */
	private void start(final int id, final String url, final FileTransCallback callback) {
		final FileBean bean = getFileBeanById(id);
		// An unknown id, or one already queued or running, is ignored, and its callback is never
		// called.
		if (bean == null || !queued.add(id)) {
			return;
		}
		pool.execute(new Runnable() {
			@Override
			public void run() {
				// Re-checked here because cancel may have run while the task waited behind others.
				if (!queued.contains(id)) {
					return;
				}
				runningId = id;
				// Every attempt restarts from byte 0; nothing resumes from a saved pos.
				bean.pos = 0;
				try {
					final String info = bean.type == 1 ? upload(bean, callback) : download(bean, url, callback);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSucess(info);
						}
					});
				} catch (final Exception e) {
					// 取消的不回调；失败的进度清零，以便重传
					if (queued.contains(id)) {
						bean.pos = 0;
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onFaild(e.toString());
							}
						});
					}
				} finally {
					// Runs on success, failure and cancel alike. It clears the running marks and
					// saves pos, size and sha, so a failed attempt stores pos 0 and a cancelled
					// one keeps the bytes reached.
					runningId = -1;
					queued.remove(id);
					ContentValues cv = new ContentValues();
					cv.put("pos", bean.pos);
					cv.put("size", bean.size);
					cv.put("sha", bean.sha);
					SQLiteTemplate.getInstance(dbManager, false).update("im_file_transfer", cv, "[row_id]=?",
							new String[] { String.valueOf(id) });
				}
			}
		});
	}

	private String upload(final FileBean bean, final FileTransCallback callback) throws Exception {
		String url = AppContext.getInstance().getMchlHost() + "/mchl/upload?name="
				+ URLEncoder.encode(new File(bean.path).getName(), "UTF-8");
		HttpPost post = new HttpPost(url);
		// 返回的文件信息按IM服务的加密版本加密
		post.setHeader("X-xSimple-EM", EncryptCenter.getInstance().getCurrentServerVersion());
		// The entity streams the file once through writeTo, declaring bean.size as its length.
		AbstractHttpEntity entity = new AbstractHttpEntity() {
			public boolean isRepeatable() {
				return false;
			}

			public long getContentLength() {
				return bean.size;
			}

			public InputStream getContent() throws IOException {
				return new FileInputStream(bean.path);
			}

			public void writeTo(OutputStream out) throws IOException {
				copy(new FileInputStream(bean.path), out, bean, callback);
			}

			public boolean isStreaming() {
				return false;
			}
		};
		entity.setContentType("application/octet-stream");
		post.setEntity(entity);
		// The response body is decrypted with the request URL and returned as the success info.
		String result = EncryptCenter.getInstance().decryptXsimple(url,
				EntityUtils.toString(execute(post).getEntity(), "UTF-8"));
		// The sha is kept on the bean so the finally block in start saves it with the row.
		bean.sha = new JSONObject(result).optString("sha");
		return result;
	}

	private String download(FileBean bean, String url, FileTransCallback callback) throws Exception {
		// Uses the given url when present; otherwise it fetches by the stored sha.
		HttpEntity entity = execute(new HttpGet(url != null ? url
				: AppContext.getInstance().getMchlHost() + "/mchl/download?sha=" + bean.sha)).getEntity();
		// A reported length replaces the stored size; when the server sends none, the size from
		// the file info is kept.
		if (entity.getContentLength() > 0) {
			bean.size = entity.getContentLength();
		}
		// Creates the target directory first so FileOutputStream can open the file.
		new File(bean.path).getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(bean.path);
		try {
			copy(entity.getContent(), out, bean, callback);
		} finally {
			// Closing out here pairs with copy closing the input, so both streams are closed even
			// when copy throws.
			out.close();
		}
		return bean.path;
	}

	private HttpResponse execute(HttpRequestBase request) throws IOException {
		HttpResponse response = Http.getHttpClient().execute(request, Http.getHttpContext());
		// Any status other than 200 is a failure. The body is drained, and an IOException naming
		// the code reaches start's catch, which reports it through onFaild.
		if (response.getStatusLine().getStatusCode() != 200) {
			if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
			throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
		}
		return response;
	}

	/**
	 * 边传边报进度（0-100），被取消时抛出异常中断
	 */
	private void copy(InputStream in, OutputStream out, FileBean bean, final FileTransCallback callback)
			throws IOException {
		try {
			byte[] buf = new byte[8192];
			int last = -1;
			for (int n; (n = in.read(buf)) != -1;) {
				// Cancellation is checked before each chunk is written, so at most the chunk
				// already read is discarded.
				if (!queued.contains(bean.id)) {
					throw new IOException("cancel");
				}
				out.write(buf, 0, n);
				bean.pos += n;
				final int p = bean.size > 0 ? (int) (bean.pos * 100 / bean.size) : 0;
				// Reports only changed percentages below 100. For example, size 20000 read in
				// 8192-byte chunks posts 40 and 81, and 100 is posted once after the loop.
				if (p != last && p < 100) {
					last = p;
					progress(callback, p);
				}
			}
		} finally {
			in.close();
		}
		// The final size is what was actually copied, which the finally block in start then saves.
		bean.size = bean.pos;
		progress(callback, 100);
	}

	private void progress(final FileTransCallback callback, final int p) {
		// Posted to the main looper so callbacks may touch views.
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onProgress(p);
			}
		});
	}
}
