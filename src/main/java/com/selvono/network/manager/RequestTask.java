/*
 * Runs one HTTP request described by a PubURL on a background thread. It can show a progress
 * dialog, and it gives the listener either a JSONObject or an error message. Cookies carry over
 * between tasks through the static mCookies: each run fills a new per-task store from them and
 * copies the store back after the request, and the "login" type clears them first. The first
 * constructor creates the static HttpContext and hands it to Http; DownloadFileManager reuses it.
 * onPostExecute decides success from several response fields unless the request type skips that
 * check.
 */
package com.selvono.network.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.selvono.msgsync.EncryptCenter;
import com.selvono.msgsync.Http;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.network.entity.PubURL;
import com.selvono.network.utils.NetException;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.LogUtil;
import com.selvono.utils.Util;
import com.selvono.widget.ProgressDialog;
import com.selvono.xsimple.hc.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestTask extends AsyncTask<PubURL, Integer, Object> {

	public static final String TAG = "RequestTask";

	private Context mContext;
	
	/* cookies */
	public static List<Cookie> mCookies;
	
	/**
	 * Shared by every task; created by whichever constructor runs first and holds the cookie store
	 * of the latest request.
	 */
	public static HttpContext mLocalContext;

	public static String mSESSIONID = null;

	/**
	 * Per-task store, filled from mCookies before each request.
	 */
	private CookieStore mCookieStore = new BasicCookieStore();
	private RequestListener requestListener;
	private String showDialogText;
	private String typeRequest;
	private ProgressDialog progressDialog;
	private boolean isShowProssDialog = true;// 缺省是显示对话框
	/**
	 * Bound to the main looper so dialog dismissal runs on the UI thread.
	 */
	private Handler mHandler=new Handler(Looper.getMainLooper());

	
	public interface RequestListener {
		public void responseResult(JSONObject resp);

		public void responseException(String errorInfo);
	}

	/**
	 * No dialog and an empty request type, so the normal success check in onPostExecute applies.
	 */
	public RequestTask(Context context, RequestListener requestListener) {
		this.mContext = context;
		this.requestListener = requestListener;
		this.isShowProssDialog = false;
		this.showDialogText = "";
		this.typeRequest = "";
		if (mLocalContext == null) {
			mLocalContext = new BasicHttpContext();
			Http.setHttpContext(mLocalContext);
		}
	}

	public RequestTask(Context context, RequestListener requestListener,
			boolean isShowProssDialog, String showDialogText, String typeRequest) {
		this.mContext = context;
		this.requestListener = requestListener;
		this.isShowProssDialog = isShowProssDialog;
		this.showDialogText = showDialogText;
		this.typeRequest = typeRequest;
		if (mLocalContext == null) {
			mLocalContext = new BasicHttpContext();
			Http.setHttpContext(mLocalContext);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (isShowProssDialog) {
			// The message is set only when text was given; otherwise the dialog keeps its own
			// default.
			progressDialog = ProgressDialog.createDialog(mContext, this, false);
			if (!TextUtils.isEmpty(showDialogText)) {
				progressDialog.setMessage(showDialogText);
			}
			if (progressDialog != null) {
				progressDialog.show();
			}
		}
	}

	@Override
	protected Object doInBackground(PubURL... params) {

		PubURL pubURL = params[0];

		// Login starts from an empty cookie set, so no earlier session is sent, and the context is
		// registered with Http again.
		if ("login".equals(typeRequest)) {
			mCookies = null;
			mCookieStore = new BasicCookieStore();
			Http.setHttpContext(mLocalContext);
		}

		/* add cookies */
		if (mCookies != null) {
			for (Cookie cookie : mCookies) {
				mCookieStore.addCookie(cookie);
			}
		}

		// Attaches this task's store to the context given to Http.
		mLocalContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
		LogUtil.d(TAG, pubURL.type + ">>>url:" + pubURL.url + ",header:"
				+ pubURL.header + ",body:" + pubURL.body + ",param:"
				+ pubURL.param);
		
		UserCollection.network(mContext,pubURL.type + ">>>url:" + pubURL.url + ",header:"
				+ pubURL.header + ",body:" + pubURL.body + ",param:"
				+ pubURL.param);

		
		// For URLs accepted by Util.isMxmOrMchlUrl, param is encrypted into the body. The form
		// content type and the server-version header are added only when encryption yields a
		// non-empty body.
		if(Util.isMxmOrMchlUrl(pubURL.url)){
			pubURL.body = EncryptCenter.getInstance().encryptForm(pubURL.url, pubURL.param);
			if(pubURL.body!=null && !"".equals(pubURL.body)){
				pubURL.header.put("Content-Type", "application/x-www-form-urlencoded");
				pubURL.header.put("X-xSimple-EM", EncryptCenter.getInstance().getCurrentServerVersion());
			}
		}

		JSONObject jsonObject = Http.request(pubURL.url, pubURL.type,
				pubURL.header, pubURL.body, pubURL.param);

		// Copied back to the static list so the next task sends the same cookies.
		mCookies = mCookieStore.getCookies();

		// A login counts as successful when any cookie arrived. The response is then replaced by
		// {"resCode":"200"}, which passes the success check below; with no cookies, the server's
		// reply is kept.
		if ("login".equals(typeRequest)) {
			if (mCookies != null && mCookies.size() > 0) {
				jsonObject = new JSONObject();
				try {
					jsonObject.put("resCode", "200");
				} catch (JSONException e) {
					LogUtil.exception(e);
				}
			}
		}

		return jsonObject;
	}

	@Override
	@SuppressLint("NewApi")
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		try {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A null result means no response; a NetException passes its own message to
		// responseException.
		if (result == null) {
			requestListener.responseException(mContext.getResources().getString(R.string.progress_return_error_txt));
		} else if (result instanceof NetException) {
			requestListener.responseException(((NetException) result).getMessage());
		} else {
			JSONObject jsonObject = null;
			try {
				// A parse failure reports the generic error and leaves jsonObject null, so the
				// method returns next.
				jsonObject = new JSONObject(result.toString());
			} catch (Exception e) {
				requestListener.responseException(mContext.getResources().getString(R.string.progress_return_error_txt));
			}

			if (jsonObject == null) {
				return;
			} else {

				// "KND" requests skip the success check and always go to responseResult.
				if ("KND".equals(typeRequest)) {
					requestListener.responseResult(jsonObject);
				} else {
					try {
						String resultCode = "";
						String resCode = "";
						String status = "";
						String msg = "";
						if (jsonObject.has("resultCode")) {
							resultCode	= jsonObject.getString("resultCode");
						}
						if (jsonObject.has("resCode")) {
							resCode		= jsonObject.getString("resCode");
						}
						if (jsonObject.has("status")) {
							status		= jsonObject.getString("status");
						}
						if (jsonObject.has("msg")) {
							msg			= jsonObject.getString("msg");
						}
						// Any one condition is enough. For example, {"status":"TRUE"} succeeds,
						// while {"resCode":"500"} with no msg fails and reports the whole JSON
						// text.
						boolean isSuccess = "200".equals(resultCode)
								|| "200".equals(resCode)
								|| "success".equalsIgnoreCase(status)
								|| "true".equalsIgnoreCase(status)
								|| jsonObject.has("stat")
								|| "ZZJG".equals(typeRequest);
						if (isSuccess) {
							requestListener.responseResult(jsonObject);
						} else {
							if (TextUtils.isEmpty(msg)) {
								msg = jsonObject.toString();
							}
							requestListener.responseException(msg);
						}
					} catch (JSONException e) {
						LogUtil.exception(e);
					}
				}
			}
		}
	}

	public static HttpClient getHttpClient() {
		return Http.getHttpClient();
	}

	/**
	 * Removes only '\n' characters; carriage returns and spaces stay. Null input gives "".
	 */
	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

}
