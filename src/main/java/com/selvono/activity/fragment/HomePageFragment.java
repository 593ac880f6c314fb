/*
 * Hosts the home screen as a WebView that shows a locally unpacked HTML bundle and exposes native
 * helper objects to its JavaScript. On creation the fragment configures the WebView, registers the
 * JavaScript bridges and a refresh receiver, then either loads home/index.html from the unzip
 * folder or starts downloading module zip packages. Each finished download is unpacked into that
 * folder, and once index.html exists a "refrsh_home_page" broadcast makes the receiver load it.
 * The WebView and host activity sit in static fields so the static loadNewImage can call the
 * page's hasMsg() function, and the back key runs a JavaScript function named by the page.
 */
package com.selvono.activity.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvono.AppContext;
import com.selvono.access.js.AccessoryFunc;
import com.selvono.access.js.CalendarFunc;
import com.selvono.access.js.CaptureFunc;
import com.selvono.access.js.Cloundvolfunc;
import com.selvono.access.js.ImFunc;
import com.selvono.access.js.KndFunc;
import com.selvono.access.js.QcodeFunc;
import com.selvono.access.js.RecordingFunc;
import com.selvono.access.js.SQLiteFunc;
import com.selvono.access.js.VideoFunc;
import com.selvono.activity.WebViewActivity;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.entity.ModuleFunc;
import com.selvono.network.manager.DownloadFileManager;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.util.List;

public class HomePageFragment extends Fragment {

	private Handler mHandler = new Handler();
	String htmlPath;
	/**
	 * Static so that loadNewImage can reach it without an instance; onDestroy sets it to null only
	 * when the view still had a parent.
	 */
	private static WebView mWebView;
	private View mContentView;
	/**
	 * Name of the page's JavaScript back handler, supplied through KndFunc's IfGoBack callback and
	 * called when the back key is pressed.
	 */
	private String goBack;
	private static FragmentActivity activity;
	/**
	 * True while a download round started by startDownOtaFuncZip has found module lists;
	 * downloadFinish clears it when it sends the refresh broadcast for the first time, so later
	 * downloads in the same round do not reload the page again.
	 */
	private boolean downRequested;
	/**
	 * Reloads the home page when index.html is present; otherwise shows a toast and starts
	 * downloads, unless a download round is already pending.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		String hPath;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("refrsh_home_page".equals(action)) {
				String path = FilePathUtils.getDefaultUnzipFile()
						+ "/home/index.html";
				File file = new File(path);
				if (!file.exists()) {
					ToastUtil.showToast(getContext(), "正在下载资源文件");
					if (!downRequested) {
						startDownOtaFuncZip();
					}
				} else {
					hPath = "file://" + path;
					// The load is posted 50 ms later on the main thread instead of running inside
					// onReceive; hPath is a field of the receiver, so each broadcast overwrites it
					// before the post runs.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (hPath != null && !"".equals(hPath)) {
								mWebView.loadUrl(hPath);
							}
						}
					}, 50L);
					mWebView.requestFocus();
				}
			}
		}
	};
	private KndFunc mKndFunc;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.activity_home_page, container,
				false);
		mContentView.setFocusable(true);
		mContentView.setFocusableInTouchMode(true);
		mContentView.setOnKeyListener(backListener);
		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView must run first, because every following init step reads mWebView.
		initView();
		initWebView();
		initJSExeLocaMethod();
		initWebviewClient();
		// The receiver is registered before the resource check, so the refresh broadcast sent at
		// the end of startDownOtaFuncZip finds a registered receiver.
		initReceiver();
		activity = getActivity();

		// 判断本地是否有资源文件----------------------------------------------------------------------------
		String path = FilePathUtils.getDefaultUnzipFile() + "/home/index.html";
		File file = new File(path);
		// When index.html is missing, nothing is loaded here; htmlPath is still set, but the page
		// is loaded later by the receiver once a download has unpacked the bundle.
		if (!file.exists()) {
			// 下载资源path
			startDownOtaFuncZip();
			htmlPath = "file://" + path;
		} else {
			htmlPath = "file://" + path;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						if (htmlPath != null && !"".equals(htmlPath)) {
							mWebView.loadUrl(htmlPath);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 50L);
			mWebView.requestFocus();
		}
	}

	private void initView() {
		// Searches the activity's view hierarchy rather than mContentView, which works because the
		// inflated layout is attached by the time onActivityCreated runs.
		mWebView = (WebView) getActivity().findViewById(R.id.home_webview);
	}

	private void initReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("refrsh_home_page");
		Util.registerLocalReceiver(getActivity(), receiver, intentFilter);
	}

	private void initWebviewClient() {
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {

				super.onLoadResource(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels every navigation that the page starts itself, so only
				// explicit loadUrl calls from this class or from the bridges' IfWebLoad can change
				// the page.
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {

			// 配置h5缓存
			public void onReachedMaxAppCacheSize(long requiredStorage,
					long quota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants double the requested size, e.g. a request for 5 MB is given a 10 MB
				// quota.
				quotaUpdater.updateQuota(requiredStorage * 2);
			}

			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			// 配置定位的权限
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// Grants location access to each origin that asks, without storing the decision
				// (the third argument is false), so the prompt recurs for later requests.
				callback.invoke(origin, true, false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}

			@Override
			// 配置数据库的配额
			public void onExceededDatabaseQuota(String url,
					String databaseIdentifier, long quota,
					long estimatedDatabaseSize, long totalQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				// Sets the quota to twice the estimated size, e.g. an estimate of 2 MB gives 4 MB.
				quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
			}

			// 在控制台输出html中js的sourceID以及调用的位置
			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				LogUtil.d("HTML5", "line:" + lineNumber + ",sourceID:"
						+ sourceID + "," + message);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Forwards to the three-argument overload above, so console output goes to
				// LogUtil; returning true marks the message as handled.
				onConsoleMessage(consoleMessage.message(),
						consoleMessage.lineNumber(), consoleMessage.sourceId());
				return true;
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
			}
		});
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initWebView() {
		WebSettings webSeting;
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		webSeting = mWebView.getSettings();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote debugging through Chrome DevTools is switched on only when the app's debug
			// flag is set and the API level is 19 or higher.
			if (LogUtil.debug)
				WebView.setWebContentsDebuggingEnabled(true);
		}
		webSeting.setUseWideViewPort(true);
		webSeting.setLoadWithOverviewMode(true);
		webSeting.setBuiltInZoomControls(true);
		webSeting.setSupportZoom(true);
		webSeting.setBlockNetworkImage(false);
		webSeting.setJavaScriptEnabled(true);
		webSeting.setAllowFileAccess(true); // 设置可以访问文件
		webSeting.setDomStorageEnabled(true);
		webSeting.setDatabaseEnabled(true);
		String dir = getActivity().getApplicationContext()
				.getDir("database", Context.MODE_PRIVATE).getPath();
		webSeting.setDatabasePath(dir);
		webSeting.setGeolocationDatabasePath(dir);
		webSeting.setDefaultTextEncodingName("utf-8");
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		webSeting.setAppCacheEnabled(false);// 关闭应用缓存
		String appCachePath = getActivity().getApplicationContext()
				.getDir("cache", Context.MODE_PRIVATE).getPath();
		webSeting.setAppCachePath(appCachePath);
		// Together with the disabled app cache, every resource is read fresh from its source, so
		// newly unpacked files appear on the next load.
		webSeting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSeting.setAppCacheMaxSize(0);
		webSeting.setPluginState(WebSettings.PluginState.ON);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			// The WebView is detached from its parent before destroy(); if it has no parent, it is
			// neither destroyed nor cleared.
			if (mWebView.getParent() != null) {
				ViewGroup view = (ViewGroup) mWebView.getParent();
				view.removeView(mWebView);
				mWebView.destroy();
				mWebView = null;
			}
		}
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	private void startAnimation() {
		new Thread() {
			public void run() {
			};
		}.start();
	}

	// 注册供页面js调用的本地对象
	@SuppressLint("JavascriptInterface")
	private void initJSExeLocaMethod() {
		new WebViewActivity();
		// Shared by every bridge object so their native code can make the WebView load a URL; null
		// or empty URLs are ignored.
		WebViewActivity.IfWebLoad ifw = new WebViewActivity.IfWebLoad() {
			@Override
			public void loadUrl(String url) {
				if (url != null && !"".equals(url)) {
					mWebView.loadUrl(url);
				}
			}
		};
		CaptureFunc captureFunc = new CaptureFunc(getActivity(), mHandler, ifw);
		CalendarFunc calendarFunc = new CalendarFunc(getActivity(), mHandler,
				ifw);
		RecordingFunc recordingFunc = new RecordingFunc(getActivity(),
				mHandler, ifw);
		VideoFunc videoFunc = new VideoFunc(getActivity(), mHandler, ifw);
		QcodeFunc qcodeFunc = new QcodeFunc(getActivity(), mHandler, ifw);
		Cloundvolfunc cloundvolfunc = new Cloundvolfunc(getActivity(),
				mHandler, ifw);
		SQLiteFunc sqLiteFunc = new SQLiteFunc(getActivity(), mHandler, ifw);
		ImFunc imFunc = new ImFunc(getActivity(), mHandler, ifw);
		AccessoryFunc accfunc = new AccessoryFunc(getActivity(), mHandler, ifw);
		// KndFunc also receives an IfGoBack callback, through which the page sets the JavaScript
		// function that the back key will call.
		mKndFunc = new KndFunc(getActivity(), mHandler, ifw,
				new WebViewActivity.IfGoBack() {

					@Override
					public void setGoBackJs(String goBackJS) {
						goBack = goBackJS;
					}
				});
		// 将类和方法与js相对应
		mWebView.addJavascriptInterface(mKndFunc, "kndfunc");
		// Each object becomes a JavaScript global under the given name, e.g. page script calls
		// calendarfunc.someMethod(...) on calendarFunc.
		mWebView.addJavascriptInterface(calendarFunc, "calendarfunc");
		mWebView.addJavascriptInterface(recordingFunc, "recordingfunc");
		mWebView.addJavascriptInterface(videoFunc, "videofunc");
		mWebView.addJavascriptInterface(captureFunc, "capturefunc");
		mWebView.addJavascriptInterface(qcodeFunc, "qcodefunc");
		mWebView.addJavascriptInterface(cloundvolfunc, "cloundvolfunc");
		mWebView.addJavascriptInterface(sqLiteFunc, "sqLitefunc");
		mWebView.addJavascriptInterface(accfunc, "accessoryfunc");
		mWebView.addJavascriptInterface(imFunc, "imFunc");
	}

	private void startDownOtaFuncZip() {
		// Both lists come from DataCache and may be null before module data is loaded; null lists
		// leave downRequested false and start no downloads.
		List<com.selvono.entity.Module> publicList = (List<com.selvono.entity.Module>) DataCache
				.getInstance().get("public_function_key");
		List<com.selvono.entity.Module> otaList = (List<com.selvono.entity.Module>) DataCache
				.getInstance().get("function_key");
		// Until the module lists are loaded there is nothing to download, and the broadcast below
		// asks again.
		downRequested = publicList != null || otaList != null;
		if (publicList != null && publicList.size() > 0) {
			for (com.selvono.entity.Module entity : publicList) {
				List<ModuleFunc> moduleFuncList = entity.getModuleFuncs();
				for (ModuleFunc moduleFunc : moduleFuncList) {
					String publicZip = moduleFunc.getZip();
					if (!Util.isNull(publicZip)) {
						// The folder name is the text between the last "_" and the last "." of the
						// zip path, e.g. "res_home.zip" gives "home"; a name without "." makes
						// substring throw.
						String subZipName = publicZip.substring(
								publicZip.lastIndexOf("_") + 1,
								publicZip.lastIndexOf("."));
						File file = new File(
								FilePathUtils.getDefaultUnzipFile(), subZipName);
						if (!file.exists()) {
							downloadPublicZip(entity.getmId(), publicZip);
						} else {
							// A preference entry under the zip name marks the package as still
							// needing a download even though its folder exists; downloadFinish
							// removes that entry after a successful unzip.
							boolean isfalg = PreferenceUtils.getInstance()
									.isContains(publicZip);
							if (isfalg) {
								downloadPublicZip(entity.getmId(), publicZip);
							}
						}
					}
				}
			}
		}

		// OTA modules follow the same folder check and download path as the public ones, again
		// through downloadPublicZip.
		if (otaList != null && otaList.size() > 0) {
			for (com.selvono.entity.Module entity : otaList) {
				List<ModuleFunc> otaFuncList = entity.getModuleFuncs();
				for (ModuleFunc func : otaFuncList) {
					String otaZip = func.getZip();
					// 判断文件夹是否存在
					if (!Util.isNull(otaZip)) {
						String subZipName = otaZip.substring(
								otaZip.lastIndexOf("_") + 1,
								otaZip.lastIndexOf("."));
						File file = new File(
								FilePathUtils.getDefaultUnzipFile(), subZipName);
						if (!file.exists()) {
							downloadPublicZip(entity.getmId(), otaZip);
						} else {
							boolean isfalg = PreferenceUtils.getInstance()
									.isContains(otaZip);
							if (isfalg) {
								downloadPublicZip(entity.getmId(), otaZip);
							}
						}
					}
				}
			}
		}
		// Sent whether or not any download started, so the receiver rechecks for index.html at
		// once.
		getActivity().sendBroadcast(new Intent("refrsh_home_page"));
	}

	/**
	 * 下载公共资源包
	 * 
	 * @param mid
	 * @param zip
	 */
	private void downloadPublicZip(final String mid, final String zip) {
		String downloadUrl = AppContext.getInstance().getAppHost() + zip;
		DownloadFileManager.downloadFile(getActivity(), downloadUrl,
				new DownloadFileManager.DownloadListenner() {

					@Override
					public void downloadProgress(String url, int progress) {
					}
					@Override
					public void downloadFinish(String url, File desFile) {
						try {
							// 解压缩到指定的文件夹
							boolean isfinish = Util
									.unZipResourcePackage(
											desFile,
											FilePathUtils.getDefaultUnzipFile()
													+ "/");
							// The downloaded archive is deleted and its pending mark cleared only
							// when unzipping succeeds; on failure both remain, so the next check
							// downloads it again.
							if (isfinish) {
								if (desFile.exists()) {
									desFile.delete();
								}
								PreferenceUtils.getInstance().remove(zip);
							}
						} catch (Exception e) {
							LogUtil.exception(e);
						}
						// The module's DataCache entry holds true while downloading and false
						// after an error; a finish, successful or not, removes it.
						DataCache.getInstance().remove(mid);
						// getActivity() can be null if the fragment was detached while the
						// download ran, in which case no refresh is sent.
						if (downRequested && getActivity() != null && new File(FilePathUtils.getDefaultUnzipFile()
								+ "/home/index.html").exists()) {
							downRequested = false;
							getActivity().sendBroadcast(new Intent("refrsh_home_page"));
						}
					}

					@Override
					public void downloadError(String url) {
						ToastUtil.showToast(getActivity(), "公共资源文件下载失败");
						DataCache.getInstance().put(mid, false);
					}

					@Override
					public void downloadBegin(String url, int allSize) {
						DataCache.getInstance().put(mid, true);
					}
				});
	}

	/**
	 * 通知页面调用 hasMsg()
	 */
	public static void loadNewImage() {
		// If called before onActivityCreated, activity is null and the resulting exception is
		// caught and printed.
		try {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						String newUrl = "javascript:hasMsg()";
						mWebView.loadUrl(newUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private View.OnKeyListener backListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Every back-key event is consumed, both press and release, since the action is
				// not checked; the page's handler is called as goBack() through a javascript: URL.
				String newUrl = "javascript:"+goBack+"();";
				if (newUrl != null && !"".equals(newUrl)) {
					mWebView.loadUrl(newUrl);
				}
				LogUtil.d("HTML5", newUrl);
				return true;
			}
			return false;
		}
	};

}
