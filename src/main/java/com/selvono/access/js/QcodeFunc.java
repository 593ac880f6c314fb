/*
 * Lets WebView JavaScript open the QR scanner and receive what it reads. openQcode chooses a
 * single scan, or, for any type other than 1, a continuous scan seeded with the request's result
 * string. Both AccessInstance callbacks turn their outcome into a JSON object that callBackHtml
 * passes to the page. Callback names come from the request and stay captured by the listeners, so
 * concurrent requests do not overwrite each other.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.selvono.access.AccessInstance;
import com.selvono.activity.WebViewActivity;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.hc.R;

import org.json.JSONException;
import org.json.JSONObject;

public class QcodeFunc {

	private Handler mHandler = null;
	private Context mContext;
	private WebViewActivity.IfWebLoad mWebView = null;
	
	public QcodeFunc(Context ctx,Handler hdl, WebViewActivity.IfWebLoad mWeb) {
		mContext = ctx;
		mHandler = hdl;
		mWebView = mWeb;
	}
	
	@JavascriptInterface
	public void openQcode(String json) {
		LogUtil.d("HTML5", "qcodefunc.openQcode(" + json + ")");
		UserCollection.nativeEnable(mContext, "openQcode", "打开二维码");
		try {
			JSONObject jsonObject = new JSONObject(json);
			// Type defaults to 1, so a request without type does a single scan.
			int type = jsonObject.optInt("type", 1);
			String result = jsonObject.optString("result");
			final String sCallback = jsonObject.optString("sCallback");
			final String fCallback = jsonObject.optString("fCallback");
			if (type == 1) {
				AccessInstance.getInstance(mContext).goScan(new AccessInstance.AccessCallBack() {
					
					@Override
					public void success(String result) {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("result", result);
						} catch (JSONException e) {
							LogUtil.exception(e);
						}
						callBackHtml(sCallback, jsonObject.toString());
					}
					
					@Override
					public void error(String msg) {
						// The error text is not forwarded; the fail callback always gets
						// {"status":"error"}.
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("status", "error");
						} catch (JSONException e) {
							LogUtil.exception(e);
						}
						callBackHtml(fCallback, jsonObject.toString());
					}
				});
			} else {
				AccessInstance.getInstance(mContext).goScanContinue(new AccessInstance.AccessCallBack() {
					
					@Override
					public void success(String result) {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("result", result);
						} catch (JSONException e) {
							LogUtil.exception(e);
						}
						callBackHtml(sCallback, jsonObject.toString());
					}
					
					@Override
					public void error(String msg) {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("status", "error");
						} catch (JSONException e) {
							LogUtil.exception(e);
						}
						callBackHtml(fCallback, jsonObject.toString());
					}
				}, result);
			}
		} catch (JSONException e) {
			// Malformed input shows a parameter-error toast and fires no callback.
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}
	
	/**
	 * Posts to the handler so the WebView is touched off the JS bridge thread, and checks the view
	 * at run time. The JSON is inserted as an object literal, not a string, and each \/ produced
	 * by JSON escaping becomes /; e.g. {"result":"a\/b"} yields cb({"result":"a/b"}).
	 */
	private void callBackHtml(final String callback, final String result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					String url = "javascript:" + callback + "(" + result.replaceAll("\\\\/", "/") + ")";
					mWebView.loadUrl(url);
					LogUtil.d("HTML5", url);
				}
			}
		});
	}
}
