/*
 * Exposes camera, image viewer and photo-library actions to page JavaScript as WebView interface
 * methods, each taking one JSON string. Each method logs the call, reports it to UserCollection,
 * parses its argument and asks the AccessInstance singleton to run the native action. Methods that
 * answer the page build their success reply on a new thread, because that is where the image work
 * runs. Every reply goes through callBackHtml, which checks the callback name and posts a
 * javascript: URL to the handler. The width and height fields are shared by all calls, and worker
 * threads read them when they run.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.selvono.access.AccessInstance;
import com.selvono.access.util.BitmapUtil;
import com.selvono.access.util.FilePathUtils;
import com.selvono.activity.WebViewActivity;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureFunc {
	private Context mContext;
	private Handler mHandler = null;
	private WebViewActivity.IfWebLoad mWebView;
	/**
	 * Target size handed to BitmapUtil when compressing; goPhoto overwrites both from the divisor
	 * values, and fromImgLibrary resets both to 100 before it starts its native action.
	 */
	private int mWidth = 100;
	private int mHeight = 100;
	/**
	 * Used by BitmapUtil.bitmapSize; the bitmapToString calls pass the literal 80, which equals
	 * this value.
	 */
	private int mQuality = 80;// 压缩率
	/**
	 * Matches a dotted chain of JavaScript identifiers such as KND.NativeCb.photoFinish, and
	 * nothing else. Empty text, parentheses, quotes and spaces all fail, so both callBackHtml
	 * overloads splice only a plain function reference into the URL.
	 */
	private static final Pattern FUNCTION_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
	/**
	 * Every reply is posted to the handler, so its looper decides which thread calls loadUrl; a
	 * null webView makes all replies silent.
	 */
	public CaptureFunc(Context context,Handler handler,WebViewActivity.IfWebLoad webView) {
		this.mHandler = handler;
		this.mContext = context;
		this.mWebView = webView;
	}
	
	/**
	 * 调用系统相机功能
	 */
	@JavascriptInterface
	public void goPhoto(final String json){
		LogUtil.d("HTML5","capturefunc.goPhoto("+json+")");
		UserCollection.nativeEnable(mContext, "goPhoto", "调用系统摄像头 照相");
		try {
            final JSONObject obj=new JSONObject(json);
            // Missing callback names fall back to the KND.NativeCb defaults, so a call without
            // them still gets an answer.
            final String sCallback=obj.optString("sCallback", "KND.NativeCb.photoFinish");
            final String fCallback=obj.optString("fCallback","KND.NativeCb.failed");
            String backType=obj.optString("backType");
            String wDivisor=obj.optString("wDivisor");
            String hDivisor=obj.optString("hDivisor");
            // optString returns an empty string for an absent key and parseInt("") throws, so a
            // missing divisor keeps the previous size. With wDivisor "200" and no hDivisor, mWidth
            // becomes 200 and mHeight keeps its old value.
            try {
    			mWidth = Integer.parseInt(wDivisor);
    			mHeight = Integer.parseInt(hDivisor);
    		} catch (NumberFormatException e) {
    			LogUtil.exception(e);
    		}

            // The outcome reaches the page only through these callbacks, never as a return value
            // of goPhoto.
            AccessInstance.getInstance(mContext).goPicture(new AccessInstance.AccessCallBack() {
				@Override
				public void success(final String path) {
						// The reply is assembled off the calling thread, and callBackHtml then
						// posts the actual page call to the handler.
						new Thread(){
							@Override
							public void run() {
								JSONObject jsonBitmapObject = new JSONObject();
								try {
									jsonBitmapObject.put("imgPath", path);
									// The String overload passes the JSON unquoted, so the page
									// function receives an object such as
									// {"imgPath":"/sdcard/a.jpg"}.
									callBackHtml(sCallback, jsonBitmapObject.toString());
								} catch (Exception e) {
									LogUtil.exception(e);
								}
							}
						}.start();
				}
				
				@Override
				public void error(String msg) {
					JSONObject jObj =new JSONObject();
		        	try {
						jObj.put("status", false);
	        		} catch (JSONException e) {
						LogUtil.exception(e);
	        		}
	        		// Failure uses the JSONObject overload, so the page receives the string
	        		// '{"status":false}' rather than an object.
	        		callBackHtml(fCallback, jObj);
				}
			});
		} catch (JSONException e) {
			// A malformed argument only shows a toast; neither callback is invoked.
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}
	/**
	 * 调用系统图片查看器 查看图片
	 */
	@JavascriptInterface
	public void openPhoto(String json){
		LogUtil.d("HTML5","capturefunc.openPhoto("+json+")");
		UserCollection.nativeEnable(mContext, "openPhoto", "调用系统图片查看器 查看图片");
		try {
			final JSONObject obj=new JSONObject(json);
            // An absent imgPath becomes an empty string, and it is still passed to openImage.
            String imgPath=obj.optString("imgPath");
            AccessInstance.getInstance(mContext).openImage(imgPath);
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}
	
	/**
	 * 打开本地相册
	 */
	@JavascriptInterface
	public void fromImgLibrary(final String json){
		LogUtil.d("HTML5","capturefunc.fromImgLibrary("+json+")");
		UserCollection.nativeEnable(mContext, "fromImgLibrary", "打开本地相册");
		try {
            final JSONObject obj=new JSONObject(json);
            // No defaults apply here. An absent name becomes an empty string, which the callback
            // check rejects, so that outcome is dropped silently.
            final String sCallback=obj.optString("sCallback");
            final String fCallback=obj.optString("fCallback");
            final String backType=obj.optString("backType");
            String wDivisor=obj.optString("wDivisor");
            String hDivisor=obj.optString("hDivisor");
            // optInt returns 0 when photoNumber is missing or cannot be read as a number.
            int photoNumber=obj.optInt("photoNumber");
            String source=obj.optString("source");
            try {
    			// The size is reset to 100 by 100 for this call, whatever an earlier goPhoto call
    			// set.
    			mWidth = 100;
    			mHeight = 100;
    		} catch (NumberFormatException e) {
    		}
            // Only the exact values Camera and Album start an action; any other source, including
            // an absent one, returns without a reply.
            if ("Camera".equals(source)) {
            	//摄像头
            	AccessInstance.getInstance(mContext).goPicture(new AccessInstance.AccessCallBack() {
					
   					@Override
    				public void success(final String path) {
        					new Thread(){
        						@Override
        						public void run() {
        							// File.length returns 0 when the file does not exist, so a
        							// missing photo reports an original length of zero.
        							File file = new File(path);
        							JSONObject jsonObject = new JSONObject();
        							try {
        								// backType is echoed in the reply so the page knows which
        								// fields to expect.
        								jsonObject.put("backType", backType);
        							} catch (JSONException e1) {
        								e1.printStackTrace();
        							}
        							try {
        								// backType selects the fields. 1 gives the compressed
        								// path, length and data; 2 gives the original path and
        								// length plus the compressed data; 3 gives all five. Any
        								// other value leaves out result, and the reply carries
        								// only backType.
        								if ("1".equals(backType)) {
        									int Size = BitmapUtil.bitmapSize(mContext,path,
        											mWidth,mHeight,mQuality);
        								JSONArray jarry = new JSONArray();
        								JSONObject Obj = new JSONObject();
           							 		// compressedPicPath is the single default bitmap path
           							 		// from FilePathUtils and does not depend on path.
           							 		Obj.put("compressedPicPath",FilePathUtils.getIntance(mContext).getDefaultBitmapPath());
       									Obj.put("compressedPicLength",Size);		
       									Obj.put("compressedPicData", BitmapUtil.bitmapToString(path, mWidth, mHeight, 80));
       									jarry.put(Obj);
       									jsonObject.put("result", jarry);
        								} else if ("2".equals(backType)) {
        									JSONArray jsonArray = new JSONArray();
        									JSONObject object = new JSONObject();
											object.put("originalPicPath",path);
											object.put("originalPicLength",file.length());
											object.put("compressedPicData",BitmapUtil.bitmapToString(path, mWidth, mHeight,80));
											jsonArray.put(object);
											jsonObject.put("result", jsonArray);
        								} else if ("3".equals(backType)) {
        									int Size = BitmapUtil.bitmapSize(mContext,path,mWidth,mHeight,mQuality);
        								JSONArray jarry = new JSONArray();
        								JSONObject Obj = new JSONObject();
        								Obj.put("originalPicPath",path);
                   						Obj.put("originalPicLength",file.length());
           							 	Obj.put("compressedPicPath",FilePathUtils.getIntance(mContext).getDefaultBitmapPath());
       									Obj.put("compressedPicLength",Size);		
       									Obj.put("compressedPicData", BitmapUtil.bitmapToString(path, mWidth, mHeight, 80));
       									jarry.put(Obj);
       									jsonObject.put("result", jarry);
        								}
        								// The reply goes out unquoted, for example
        								// {"backType":"2","result":[{...}]}. An exception in any
        								// step is only printed, and no callback is sent.
        								callBackHtml(sCallback, jsonObject.toString());
        							} catch (Exception e) {
        								e.printStackTrace();
        							}
									super.run();
        						}
        					}.start();
        			}
   					
   					@Override
					public void error(String msg) {
        				// Same failure reply as goPhoto: the string '{"status":false}' is sent to
        				// fCallback.
        				JSONObject jObj =new JSONObject();
                    	try {
							jObj.put("status", false);
                		} catch (JSONException e) {
							LogUtil.exception(e);
                		}
                		callBackHtml(fCallback, jObj);
					}

				});
			} else if ("Album".equals(source)) {
				// 相册
				AccessInstance.getInstance(mContext).startChooseImage(photoNumber, new AccessInstance.NativeImgCallBack() {	
					
					@Override
					public void error(String msg) {
    					JSONObject jObj =new JSONObject();
                    	try {
							jObj.put("status", false);
                		} catch (JSONException e) {
							LogUtil.exception(e);
                		}
                		callBackHtml(fCallback, jObj);
					}

					// Paths are handled in order with one JSON object each, so result has the same
					// length and order as paths.
					@Override
					public void resultImgCall(final List<String> paths, boolean isHas) {
							new Thread() {
								@Override
								public void run() {
									try {
										JSONArray jsonArray = new JSONArray();
										for (String path : paths) {
											File file = new File(path);
											JSONObject Obj = new JSONObject();
	        								// Same backType split as the camera branch, except
	        								// that 2 carries no compressed data and an unknown
	        								// value still adds an empty object for the image.
	        								if ("1".equals(backType)) {
	        								 	int Size = BitmapUtil.bitmapSize(mContext,path,mWidth,mHeight,mQuality);
	        									// Every image in the batch reports the same
	        									// compressedPicPath.
	        									Obj.put("compressedPicPath",FilePathUtils.getIntance(mContext).getDefaultBitmapPath());
	        									Obj.put("compressedPicLength",Size);			
	        									Obj.put("compressedPicData", BitmapUtil.bitmapToString(path, mWidth, mHeight, 80));
       								    } else if ("2".equals(backType)) {
        		    						Obj.put("originalPicPath",path);
        									Obj.put("originalPicLength",file.length());
        									
           				 				} else if ("3".equals(backType)) {
        								 	int Size = BitmapUtil.bitmapSize(mContext,path,mWidth,mHeight,mQuality);
        									Obj.put("originalPicPath",path);
        									Obj.put("originalPicLength",file.length());
           							 		Obj.put("compressedPicPath",FilePathUtils.getIntance(mContext).getDefaultBitmapPath());
       										Obj.put("compressedPicLength",Size);			
       										Obj.put("compressedPicData", BitmapUtil.bitmapToString(path, mWidth, mHeight, 80));
        								}
       									jsonArray.put(Obj);			
		   									
										}
										// An empty paths list still sends a reply, with an empty
										// result array.
										JSONObject jsonObject = new JSONObject();
										jsonObject.put("backType", backType);
               							jsonObject.put("result", jsonArray);
               							callBackHtml(sCallback, jsonObject.toString());
									} catch (Exception e) {
										// One failing image abandons the whole batch, and nothing
										// is sent to either callback.
										LogUtil.exception(e);
									}
								}
							}.start();
						}
						
					
				});
			}
		} catch (JSONException e) {
			LogUtil.exception(e);
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	
	/**
	 * Null is rejected before matching. matches() needs the whole string to fit, so "a.b" passes
	 * while "a.b()" and "a..b" fail.
	 */
	private static boolean isFunctionName(String function) {
		return function != null && FUNCTION_NAME.matcher(function).matches();
	}

	/**
	 * For results already serialized as JSON text. The name check runs on the caller's thread, and
	 * the page call runs on the handler's thread.
	 */
	private void callBackHtml(final String function ,final String result ) {
		if (!isFunctionName(function)) {
			LogUtil.d("HTML5", "invalid callback: " + function);
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				if (mWebView != null) {
					// Android's JSONObject.toString escapes '/' as '\/'. The regex turns each one
					// back, so "\/sdcard\/a.jpg" reaches the page as "/sdcard/a.jpg".
					String url = "javascript:"+function+"("+result.replaceAll("\\\\/", "/")+")";
					mWebView.loadUrl(url);
					LogUtil.d("HTML5",url);
				}
			}
		});
	}
	/**
	 * For JSONObject results, the text is wrapped in single quotes, so the page function receives
	 * a string such as '{"status":false}' and must parse it itself. Slash escapes are kept, and
	 * this overload does not log.
	 */
	private void callBackHtml(final String function ,final JSONObject result ) {
		if (!isFunctionName(function)) {
			LogUtil.d("HTML5", "invalid callback: " + function);
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				if (mWebView != null) {
					String url = "javascript:"+function+"('"+result+"')";
					mWebView.loadUrl(url);
				}
			}
		});
	}
	
	
	
	
}
