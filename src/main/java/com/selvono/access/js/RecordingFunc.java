/*
 * Bridges WebView JavaScript to the native audio recorder and player. goRecord starts recording
 * through AccessInstance and reports the saved file's path, size and name to a success callback,
 * or an empty object to a failure callback. openRecord hands a stored path to
 * AccessInstance.openFile. Replies reach the page through callBackHtml on the handler's thread.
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

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * * 录音接口

 */
public class RecordingFunc {
    private Context mContext;
    
    private Handler mHandler = null;
	private WebViewActivity.IfWebLoad mWebView = null;
    
    public RecordingFunc(Context ctx, Handler hdl, WebViewActivity.IfWebLoad mWeb){
        mContext=ctx;
        mWebView = mWeb;
        mHandler = hdl;
    }
    
    /**
     * * 功能： 调用录音

     * @param json 格式

     *

     {

     "sCallback":"录音",

     "fCallback":"错误方法"

     }

     */
    @JavascriptInterface
    public void goRecord(String json){
    	LogUtil.d("HTML5", "recordingfunc.goRecord(" + json + ")");
		UserCollection.nativeEnable(mContext, "goRecord", "调用录音");
    	try {
			JSONObject jsonObject = new JSONObject(json);
			// Absent callback names fall back to fixed page functions, unlike QcodeFunc, where
			// they become empty.
			final String sCallback = jsonObject.optString("sCallback", "KND.NativeCb.videoFinish");
			final String fCallback = jsonObject.optString("fCallback", "KND.NativeCb.failed");
			
			AccessInstance.getInstance(mContext).goRecord(new AccessInstance.AccessCallBack() {
				
				@Override
				public void success(String path) {
					File file = new File(path);
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("recordPath", path);
						// File.length returns 0 when the path names no existing file, so a missing
						// recording reports size 0 rather than failing.
						jsonObject.put("recordSize", file.length());
						jsonObject.put("recordName", file.getName());
					} catch (JSONException e) {
					}
					callBackHtml(sCallback, jsonObject.toString());
				}
				
				@Override
				public void error(String error) {
					JSONObject jsonObject = new JSONObject();
					// The error text is dropped; the failure callback always receives {}.
					callBackHtml(fCallback, jsonObject.toString());
				}
			});
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
    }
    
    /**
     * * 功能： 录音回放
     *
     * @param json 格式
     * <p>
     * 	{
     * 		recordPath:""  	录音文件路径
     *   }
     */

    @JavascriptInterface
    public void openRecord(String json){
    	LogUtil.d("HTML5", "recordingfunc.openRecord(" + json + ")");
    	UserCollection.nativeEnable(mContext, "openRecord", "播放录音");
    	try {
			JSONObject jsonObject = new JSONObject(json);
			// A missing recordPath reaches openFile as an empty string.
			String audioPath = jsonObject.optString("recordPath");
			AccessInstance.getInstance(mContext).openFile(audioPath);
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
    }

	/**
	 * Same delivery as QcodeFunc.callBackHtml: the value is inserted as a JS object literal with
	 * each \/ turned back into /, and a null view drops the call.
	 */
	private void callBackHtml(final String callback, final String value) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					String val = "javascript:" + callback + "(" + value.replaceAll("\\\\/", "/") + ")";
					mWebView.loadUrl(val);
					LogUtil.d("HTML5", val);
				}
			}
		});
	}
}
