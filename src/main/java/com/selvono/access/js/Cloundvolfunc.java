/*
 * Lets page JavaScript start native speech recognition through one WebView interface method and
 * get the text back. cloundVol parses its JSON argument and passes the type value to
 * AccessInstance.goVoiceDiscern. The success callback and the error callback both reply to the
 * same sCallback function. Replies go through callBackHtml, which rejects anything that is not a
 * dotted identifier and posts a javascript: URL to the handler.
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

import java.util.regex.Pattern;

public class Cloundvolfunc {
	private Context mContext;
	private Handler mHandler = null;
	private WebViewActivity.IfWebLoad mWebView = null;
	private static final Pattern FUNCTION_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
	
	public Cloundvolfunc(Context context,Handler handler,WebViewActivity.IfWebLoad webView) {
		this.mWebView = webView;
		this.mHandler = handler;
		this.mContext = context;
	}
	/**
	 * 调用语音识别
	 */
	@JavascriptInterface
	public void cloundVol(String json){
		LogUtil.d("HTML5","cloundvolfunc.cloundVol("+json+")");
		UserCollection.nativeEnable(mContext, "cloundVol", "语言识别");
		try {
			JSONObject obj=new JSONObject(json);
			// There is no separate failure callback; errors come back to sCallback as
			// {"status":"error",...}. An absent sCallback becomes an empty string, so no reply is
			// sent.
			final String sCallback=obj.optString("sCallback");
			// optInt gives 0 when type is missing, and the value is passed to goVoiceDiscern
			// unchanged.
			final int type=obj.optInt("type");
			AccessInstance.getInstance(mContext).goVoiceDiscern(new AccessInstance.AccessCallBack(){

				@Override
				public void success(String result) {
						JSONObject json = new JSONObject();
						try {
							// Drops a trailing punctuation mark of the recognized text, for
							// example "hello." becomes "hello".
							json.put("result", result.replaceAll("\\p{P}$", ""));
						} catch (JSONException e) {}
						callBackHtml(sCallback, json.toString());
				}

				@Override
				public void error(String msg) {
						JSONObject json = new JSONObject();
						try {
							json.put("status", "error");
							json.put("msg", "无法识别");
						} catch (JSONException e) {}
						callBackHtml(sCallback, json.toString());
				}
				
			},type);
		} catch (JSONException e) {
			// Malformed JSON only shows a toast, and the page gets no reply.
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	
	
	
	
	/**
	 * The text is spliced unquoted after each '\/' is turned back into '/', so a success reaches
	 * the page as an object such as {"result":"hello"}.
	 */
	private void callBackHtml(final String function ,final String result ) {
		if (function == null || !FUNCTION_NAME.matcher(function).matches()) {
			LogUtil.d("HTML5", "invalid callback: " + function);
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				if (mWebView != null) {
					String url = "javascript:"+function+"("+result.replaceAll("\\\\/", "/")+")";
					mWebView.loadUrl(url);
					LogUtil.d("HTML5",url);
				}
			}
		});
	}
	
	
	
	
	
}
