/*
 * Uploads one file as a multipart form through an AsyncTask run on hcThreadPool. onPreExecute
 * optionally shows a dialog and reports begin(). doInBackground builds the form head and tail in
 * memory and streams the file between them via FormEntity, whose writeTo publishes percent
 * progress. onPostExecute closes the dialog and reports either the response body or an error. The
 * client and context shared with RequestTask carry the session.
 */
package com.selvono.network.manager;

import android.content.Context;

import com.selvono.AppContext;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.LogUtil;
import com.selvono.widget.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * 文件上传：multipart/form-data表单（文件字段file，其余为参数字段），
 * 与请求共用HttpClient和会话Cookie；回调都在主线程
 */
public class UploadUtil {
	private static final String BOUNDARY = "----UploadUtilFormBoundary";
	private final Context mContext;

	public interface NetUploadListenner {
		void responseResult(String result);

		void responseException(String errorMsg);

		void progress(String filePath, int progress);

		void begin(String filePath, int allSize);
	}

	private UploadUtil(Context context) {
		mContext = context;
	}

	public static UploadUtil getInstance(Context context) {
		// Returns a new object on every call, so uploads share no state through it.
		return new UploadUtil(context);
	}

	public void uploadFileByForm(String filePath, String url, Map<String, String> params,
			NetUploadListenner listener, boolean showDialog, String dialogText) {
		uploadFile(new File(filePath), url, params, listener, showDialog, dialogText);
	}

	/**
	 * @param showDialog 是否显示进度对话框，dialogText为其文字
	 */
	public void uploadFile(File file, String url, Map<String, String> params,
			NetUploadListenner listener, boolean showDialog, String dialogText) {
		new UploadTask(file, url, params, listener, showDialog, dialogText).executeOnExecutor(AppContext.hcThreadPool);
	}

	private class UploadTask extends AsyncTask<Void, Integer, String> {
		private final File mFile;
		private final String mUrl;
		private final Map<String, String> mParams;
		private final NetUploadListenner mListener;
		private final boolean mShowDialog;
		private final String mDialogText;
		private ProgressDialog mDialog;
		private String mError;

		UploadTask(File file, String url, Map<String, String> params, NetUploadListenner listener,
				boolean showDialog, String dialogText) {
			mFile = file;
			mUrl = url;
			mParams = params;
			mListener = listener;
			mShowDialog = showDialog;
			mDialogText = dialogText;
		}

		@Override
		protected void onPreExecute() {
			if (mShowDialog) {
				mDialog = ProgressDialog.createDialog(mContext, this, false);
				mDialog.setMessage(mDialogText);
				mDialog.show();
			}
			// Reports the file size in bytes, cast to int, before any data is sent.
			mListener.begin(mFile.getPath(), (int) mFile.length());
		}

		@Override
		protected String doInBackground(Void... params) {
			StringBuilder head = new StringBuilder();
			if (mParams != null) {
				for (Map.Entry<String, String> entry : mParams.entrySet()) {
					// Each parameter becomes its own part: a boundary line, a name header, a blank
					// line and then the value.
					head.append("--").append(BOUNDARY).append("\r\n")
							.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n")
							.append(entry.getValue()).append("\r\n");
				}
			}
			// The file part comes last, so FormEntity can write the file bytes directly after this
			// head.
			head.append("--").append(BOUNDARY).append("\r\n")
					.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(mFile.getName()).append("\"\r\n")
					.append("Content-Type: application/octet-stream\r\n\r\n");
			try {
				HttpPost post = new HttpPost(mUrl);
				// The tail puts CRLF after the file data, followed by the closing boundary with
				// its trailing --.
				post.setEntity(new FormEntity(head.toString().getBytes("UTF-8"),
						("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8")));
				HttpResponse response = RequestTask.getHttpClient().execute(post, RequestTask.mLocalContext);
				String result = EntityUtils.toString(response.getEntity(), "UTF-8");
				// Any status other than 200 sets mError, so onPostExecute calls responseException
				// with the status line instead of passing on the body.
				if (response.getStatusLine().getStatusCode() != 200) {
					mError = response.getStatusLine().toString();
				}
				return result;
			} catch (IOException e) {
				LogUtil.exception(e);
				mError = e.toString();
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mListener.progress(mFile.getPath(), values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if (mError == null) {
				mListener.responseResult(result);
			} else {
				mListener.responseException(mError);
			}
		}

		/**
		 * 表单内容：参数和文件头、文件、结束分隔；写出时报告百分比进度
		 */
		private class FormEntity extends AbstractHttpEntity {
			private final byte[] mHead;
			private final byte[] mTail;

			FormEntity(byte[] head, byte[] tail) {
				mHead = head;
				mTail = tail;
				setContentType("multipart/form-data; boundary=" + BOUNDARY);
			}

			@Override
			public boolean isRepeatable() {
				return false;
			}

			@Override
			public long getContentLength() {
				// The exact length lets the client send Content-Length, which relies on the file
				// size not changing during the upload.
				return mHead.length + mFile.length() + mTail.length;
			}

			@Override
			public InputStream getContent() {
				// The body is sent only through writeTo.
				throw new UnsupportedOperationException();
			}

			@Override
			public void writeTo(OutputStream out) throws IOException {
				out.write(mHead);
				InputStream in = new FileInputStream(mFile);
				try {
					byte[] buffer = new byte[8192];
					long sent = 0;
					int last = -1;
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						sent += len;
						// The percentage covers the file only, not the whole request, and is
						// published only when it changes. For example, a 20000-byte file read in
						// 8192-byte chunks gives 40, 81 and 100. An empty file reads nothing, so
						// no progress is published.
						int percent = (int) (sent * 100 / mFile.length());
						if (percent != last) {
							last = percent;
							publishProgress(percent);
						}
					}
				} finally {
					in.close();
				}
				out.write(mTail);
				out.flush();
			}

			@Override
			public boolean isStreaming() {
				return false;
			}
		}
	}
}
