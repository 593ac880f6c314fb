/*
 * Sets up process-wide services when the Android process starts, and gives static access to them
 * and to the server settings. onCreate stores the instance first. It then installs the crash
 * handler and logging, configures the image loader, passes the manifest's push action to
 * MsgSyncCenter, registers a re-login-on-drop listener and starts Bugly crash reporting. The image
 * option factories, the host getters and clearHost read or remove values in PreferenceUtils, so a
 * stored value overrides each built-in default until it is cleared. Callers of getInstance depend
 * on onCreate having already run.
 */
package com.selvono;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.selvono.data.PreferenceUtils;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.CrashHandler;
import com.selvono.utils.LogUtil;
import com.selvono.utils.LoginUtil;
import com.selvono.xsimple.hc.R;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppContext extends Application {
	/**
	 * Null until onCreate assigns it, and getInstance returns it as is.
	 */
	private static AppContext mInstance;
	public boolean mRestartTag;

	/**
	 * Has one worker thread, so tasks submitted here run one at a time in submission order.
	 */
	public static ExecutorService kimThreadPool = Executors.newSingleThreadExecutor();
	/**
	 * Creates threads on demand and reuses idle ones, so tasks here can run concurrently with no
	 * fixed thread limit.
	 */
	public static ExecutorService hcThreadPool = Executors.newCachedThreadPool();

	public static AppContext getInstance() {
		return mInstance;
	}

	public void onCreate() {
		super.onCreate();

		// Assigned before any other step so that the later steps and the drop listener, which uses
		// mInstance directly, see a non-null instance.
		mInstance = this;

		CrashHandler.getInstance().init(this);
		LogUtil.init(this);

		initImageLoader();

		try {
			// Reads the pushmsg.action meta-data entry declared in the manifest. If the lookup
			// throws NameNotFoundException, the exception is only logged and no push callback is
			// set.
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			MsgSyncCenter.getInstance(this).setMsgCallback(info.metaData.getString("pushmsg.action"));
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.exception(e);
		}

		// 掉线监听
		MsgSyncCenter.getInstance(this).addDwlineListener(new MsgSyncCenter.DwlineListener() {
			// MsgSyncCenter calls this when the connection drops. It logs back in to IM only while
			// LoginUtil.isLogin is true, using the saved save_name value and the current app key.
			public void dwline() {
				if (LoginUtil.isLogin) {
					IMMsgCenter.login(mInstance, PreferenceUtils.getInstance().getString("save_name", ""), "", getAppKey(), null);
				}
			}
		});

		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
	}

	private void initImageLoader() {
		// The memory cache is 5*1024*1024 = 5,242,880 bytes, and the disk cache is capped at
		// 31,457,280 bytes and 100 files. ImageLoader has to be initialised before any image is
		// displayed, which is why this runs inside onCreate.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.memoryCache(new LruMemoryCache(5*1024*1024))
				.memoryCacheSize(5*1024*1024) // 内存缓存5M
				.diskCacheSize(30*1024*1024) // 磁盘缓存30M
				.diskCacheFileCount(100) // 磁盘缓存文件数量
				.build();
		ImageLoader.getInstance().init(configuration);
	}

	/**
	 * Uses the same avatar placeholder for loading, an empty URI and failure. RGB_565 takes 2
	 * bytes per pixel instead of 4, and power-of-2 sampling decodes large images at 1/2, 1/4 and
	 * so on of full size. Each call builds a new options object.
	 */
	public DisplayImageOptions getOptions() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_touxiang)
				.showImageForEmptyUri(R.drawable.ic_touxiang)
				.showImageOnFail(R.drawable.ic_touxiang)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer())
				.build();
	}

	/**
	 * Resource 0 means nothing is shown while loading, and defaultResId is used only for an empty
	 * URI or a failure. The second displayer call replaces the first, so images fade in over 1000
	 * ms.
	 */
	public DisplayImageOptions getOptions(int defaultResId) {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(0)
				.showImageForEmptyUri(defaultResId)
				.showImageOnFail(defaultResId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer())
				.displayer(new FadeInBitmapDisplayer(1000))
				.build();
	}

	/**
	 * Same as getOptions(int), except that defaultResId is also shown while the image loads.
	 */
	public DisplayImageOptions getAllOptions(int defaultResId) {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultResId)
				.showImageForEmptyUri(defaultResId)
				.showImageOnFail(defaultResId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer())
				.displayer(new FadeInBitmapDisplayer(1000))
				.build();
	}

	public String getAppHost() {
		return "https://" + PreferenceUtils.getInstance().getString("host_key", "mobile.server.example:17788/mxm");
	}

	public String getMchlHost() {
		return "https://" + PreferenceUtils.getInstance().getString("mchl_host_key", "mobile.server.example:17788/mchl/jsse");
	}

	public String getXmppHost() {
		return PreferenceUtils.getInstance().getString("xmpp_host_key", "test.host.example");
	}

	public int getXmppPort() {
		return PreferenceUtils.getInstance().getInt("xmpp_port_key", 5300);
	}

	/**
	 * Unlike the HTTP hosts, the stored value carries its own scheme and is returned unchanged.
	 */
	public String getMqttServer() {
		return PreferenceUtils.getInstance().getString("mqtt_server_key", "tcp://mobile.server.example:17782");
	}

	public String getAppKey() {
		return PreferenceUtils.getInstance().getString("app_key_key", "YOUR_APP_KEY");
	}

	public String getFromSys() {
		return PreferenceUtils.getInstance().getString("from_sys_key", "FT");
	}

	/**
	 * Removes the keys read by getAppHost, getMchlHost, getXmppHost, getXmppPort, getAppKey and
	 * getFromSys, so each of them returns its default on its next call.
	 */
	public void clearHost() {
		PreferenceUtils.getInstance().remove("host_key");
		PreferenceUtils.getInstance().remove("mchl_host_key");
		PreferenceUtils.getInstance().remove("xmpp_host_key");
		PreferenceUtils.getInstance().remove("xmpp_port_key");
		PreferenceUtils.getInstance().remove("app_key_key");
		PreferenceUtils.getInstance().remove("from_sys_key");
	}
}
