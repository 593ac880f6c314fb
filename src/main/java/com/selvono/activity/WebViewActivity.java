/*
 * Hosts a WebView that loads the page from the "htmlPath" extra and exposes the native page
 * interfaces to its scripts. onCreate reads the extras and applies settings in initWebView. It
 * then installs link and console handling and registers the interfaces in initJSExeLocaMethod, and
 * only then loads the page, so the interfaces exist when the page's scripts first run. The goBack
 * field links the kndfunc interface, which sets it, with onBackPressed, which calls it.
 */
package com.selvono.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import com.selvono.utils.LogUtil;
import com.selvono.xsimple.hc.R;

/**
 * 显示本地H5页面或网络页面，注册与首页相同的JS接口
 * <p>
 * htmlPath：页面地址；toUrl、repair：页面内的链接在本页打开（否则与首页一样不跳转）；
 * backNative："true"时返回键直接关闭页面，否则执行页面通过getLoginInfo设置的goBack方法；
 * type为"pushMsg"时，value作为参数value加在页面地址后。
 * </p>
 */
public class WebViewActivity extends BaseActivity {

	private Handler mHandler = new Handler();
	private WebView mWebView;
	/**
	 * Name of a page function to run on back, set by the page through the IfGoBack callback given
	 * to kndfunc.
	 */
	private String goBack;
	private String backNative;

	public interface IfWebLoad {
		void loadUrl(String url);
	}

	public interface IfGoBack {
		void setGoBackJs(String goBackJs);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		mWebView = (WebView) findViewById(R.id.web_view);
		Intent intent = getIntent();
		backNative = intent.getStringExtra("backNative");
		// Either extra enables following links. A "repair" extra with any value, even an empty
		// one, counts.
		final boolean followLinks = intent.getBooleanExtra("toUrl", false) || intent.getStringExtra("repair") != null;
		initWebView();
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels the navigation, so by default a tapped link does nothing.
				// false lets the WebView load it in this page.
				return !followLinks;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			// 配置定位的权限
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Grants geolocation to every origin, without keeping the grant for later (retain
				// is false).
				callback.invoke(origin, true, false);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				LogUtil.d("HTML5", "line:" + consoleMessage.lineNumber() + ",sourceID:" + consoleMessage.sourceId() + "," + consoleMessage.message());
				// Returning true marks the message as handled once it is logged.
				return true;
			}
		});
		initJSExeLocaMethod();
		String htmlPath = intent.getStringExtra("htmlPath");
		if ("pushMsg".equals(intent.getStringExtra("type"))) {
			// The value is URL-encoded before being appended, so a b&c becomes a%20b%26c. A ? is
			// always added, so htmlPath must not already carry a query.
			htmlPath += "?value=" + Uri.encode(intent.getStringExtra("value"));
		}
		mWebView.loadUrl(htmlPath);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initWebView() {
		WebSettings webSeting = mWebView.getSettings();
		// Page-content debugging is enabled only on KitKat and later, and only in debug builds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && LogUtil.debug) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		webSeting.setLoadsImagesAutomatically(true);
		webSeting.setUseWideViewPort(true);
		webSeting.setLoadWithOverviewMode(true);
		webSeting.setBuiltInZoomControls(true);
		webSeting.setSupportZoom(true);
		webSeting.setBlockNetworkImage(false);
		webSeting.setJavaScriptEnabled(true);
		webSeting.setAllowFileAccess(true);
		webSeting.setDomStorageEnabled(true);
		webSeting.setDatabaseEnabled(true);
		// One private app directory holds both the web database and the stored geolocation
		// permissions.
		String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webSeting.setDatabasePath(dir);
		webSeting.setGeolocationDatabasePath(dir);
		webSeting.setDefaultTextEncodingName("utf-8");
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Pages loaded from file URLs may not read content from other origins.
			webSeting.setAllowUniversalAccessFromFileURLs(false);
		}
		webSeting.setAppCacheEnabled(false);
		// Caching is off, so every load fetches the page afresh.
		webSeting.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	// 注册供页面js调用的本地对象，与首页相同
	@SuppressLint("JavascriptInterface")
	private void initJSExeLocaMethod() {
		IfWebLoad ifw = new IfWebLoad() {
			@Override
			public void loadUrl(String url) {
				// Null or empty URLs are ignored.
				if (url != null && !"".equals(url)) {
					mWebView.loadUrl(url);
				}
			}
		};
		// Only kndfunc also receives the IfGoBack callback, which is the only way goBack gets set.
		mWebView.addJavascriptInterface(new KndFunc(this, mHandler, ifw, new IfGoBack() {
			@Override
			public void setGoBackJs(String goBackJs) {
				goBack = goBackJs;
			}
		}), "kndfunc");
		mWebView.addJavascriptInterface(new CalendarFunc(this, mHandler, ifw), "calendarfunc");
		mWebView.addJavascriptInterface(new RecordingFunc(this, mHandler, ifw), "recordingfunc");
		mWebView.addJavascriptInterface(new VideoFunc(this, mHandler, ifw), "videofunc");
		mWebView.addJavascriptInterface(new CaptureFunc(this, mHandler, ifw), "capturefunc");
		mWebView.addJavascriptInterface(new QcodeFunc(this, mHandler, ifw), "qcodefunc");
		mWebView.addJavascriptInterface(new Cloundvolfunc(this, mHandler, ifw), "cloundvolfunc");
		mWebView.addJavascriptInterface(new SQLiteFunc(this, mHandler, ifw), "sqLitefunc");
		mWebView.addJavascriptInterface(new AccessoryFunc(this, mHandler, ifw), "accessoryfunc");
		mWebView.addJavascriptInterface(new ImFunc(this, mHandler, ifw), "imFunc");
	}

	@Override
	public void onBackPressed() {
		// The page's function runs only when backNative is not "true" and one has been set. For
		// example, goBack "closeForm" loads javascript:closeForm(); and the activity stays open.
		if (!"true".equals(backNative) && !TextUtils.isEmpty(goBack)) {
			mWebView.loadUrl("javascript:" + goBack + "();");
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		((ViewGroup) mWebView.getParent()).removeView(mWebView);
		// The view is removed from its parent first, so destroy runs on a detached WebView.
		mWebView.destroy();
		super.onDestroy();
	}
}
