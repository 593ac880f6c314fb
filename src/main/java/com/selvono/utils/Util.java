/*
 * Static helpers used across the app: device and network queries, shared-preference ints,
 * status-bar colour, app-only receiver registration, starting other apps and calls, size and
 * percent text, several dialogs, and unpacking a resource zip. The class holds no fields, so no
 * call depends on an earlier one.
 */
package com.selvono.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.selvono.AppContext;
import com.selvono.msgsync.EncryptCenter;
import com.selvono.widget.CustomDialog;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 通用工具
 */
public class Util {

	/**
	 * True for both null and "".
	 */
	public static boolean isNull(String str) {
		return TextUtils.isEmpty(str);
	}

	/**
	 * 是否有可用网络
	 */
	public static boolean isNetConnect(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// There is no NetworkInfo when no network is active, so null means not connected.
		return info != null && info.isConnected();
	}

	/**
	 * 设备标识
	 */
	public static String getDevId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * 本机号码，无权限读取时为空串
	 */
	public static String getPhone(Context context) {
		try {
			// Without the phone permission this throws SecurityException, which is caught below
			// and turned into "".
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (SecurityException e) {
			LogUtil.exception(e);
			return "";
		}
	}

	/**
	 * 软件版本名
	 */
	public static String getSoftVersion() {
		AppContext app = AppContext.getInstance();
		try {
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.exception(e);
			return "";
		}
	}

	/**
	 * 系统语言是否为中文
	 */
	public static boolean IsSystemLanguage(Context context) {
		// Reads the system locale rather than the app's configuration, so a language set inside
		// the app does not change the answer.
		return "zh".equals(Resources.getSystem().getConfiguration().locale.getLanguage());
	}

	public static int getSPValue(Context context, String fileName, int mode, String key, int defValue) {
		return context.getSharedPreferences(fileName, mode).getInt(key, defValue);
	}

	public static void putSPValue(Context context, String fileName, int mode, String key, int value) {
		// commit writes to disk before returning.
		context.getSharedPreferences(fileName, mode).edit().putInt(key, value).commit();
	}

	/**
	 * 状态栏颜色
	 */
	public static void setTranslucentStatus(Activity activity, int color) {
		// setStatusBarColor exists only from API 21; older systems keep their default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setStatusBarColor(color);
		}
	}

	/**
	 * 注册只收本应用广播的接收器：API 33起为RECEIVER_NOT_EXPORTED，之前要求发送方持有本应用的签名权限
	 */
	public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// AccessPictureActivity registers its scan-refresh receiver through this method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.LOCAL_BROADCAST", null);
		}
	}

	/**
	 * 地址是否属于应用服务或MCHL服务（需加密）
	 */
	public static boolean isMxmOrMchlUrl(String url) {
		return EncryptCenter.getInstance().isMxmOrMchl(url);
	}

	public static boolean isAvilible(Context context, String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which gives false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 启动已安装的应用
	 */
	public static void doStartApplicationWithPackageName(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// A package with no launcher activity gives null, and then nothing is started.
		if (intent != null) {
			context.startActivity(intent);
		}
	}

	public static void goCallPhone(Context context, String phone) {
		// ACTION_CALL dials at once and needs the CALL_PHONE permission; without it startActivity
		// throws SecurityException.
		context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
	}

	/**
	 * 多个号码时选择拨打
	 */
	public static void selectCallPhone(final Context context, final String[] phones) {
		new AlertDialog.Builder(context).setTitle(R.string.txt_please_select_phone)
				.setItems(phones, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped item in phones.
						goCallPhone(context, phones[which]);
					}
				}).show();
	}

	/**
	 * 文件大小文字
	 */
	public static String formatFileLen(long len) {
		DecimalFormat df = new DecimalFormat("0.00");
		// The thresholds are powers of 1024, shown with two decimals, e.g. 1023 gives 1023B and
		// 1536 gives 1.50KB.
		if (len < 1024) {
			return len + "B";
		} else if (len < 1024 * 1024) {
			return df.format(len / 1024d) + "KB";
		} else if (len < 1024 * 1024 * 1024) {
			return df.format(len / (1024d * 1024)) + "MB";
		}
		return df.format(len / (1024d * 1024 * 1024)) + "GB";
	}

	/**
	 * 下载进度百分比文字
	 */
	public static String getProgressPercent(int allSize, int curSize) {
		// Multiplying as a long keeps curSize*100 from overflowing int; the division truncates,
		// e.g. 1 of 3 gives 33%. An allSize of 0 throws ArithmeticException.
		return curSize * 100L / allSize + "%";
	}

	public static void showDialog(Context context, String title, String message, String okText,
			DialogInterface.OnClickListener okListener, String cancelText,
			DialogInterface.OnClickListener cancelListener, int icon) {
		new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message)
				.setPositiveButton(okText, okListener)
				.setNegativeButton(cancelText, cancelListener).show();
	}

	/**
	 * 确认对话框，确定时回调listener
	 */
	public static void showMessageDg(Context context, String title, String message, CustomDialog.OnClickListener listener) {
		CustomDialog dialog = new CustomDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message, listener);
		dialog.show();
	}

	/**
	 * 版本更新对话框。检查更新时传入(下载地址, 提示, 标题)；推送时传入(消息, 标题, 推送类型)，
	 * 推送没有下载地址，只作提示，关闭后结束推送界面。type为1是强制升级：不能取消，确定后退出应用
	 */
	public static void showUpdateDialog(final Context context, final String url, String message, String title,
			final int type, final boolean isPush) {
		// For a push the parameters shift: message is shown as the title and url carries the body
		// text.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(isPush ? message : title)
				.setMessage(isPush ? url : message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A push has no download address, so only the update check starts a
						// download.
						if (!isPush) {
							KndDownLoadManager.getInstance().startNotiUpdateTask(context, url, context.getString(R.string.app_name));
						}
						// A forced upgrade exits the app once the download has been started.
						if (type == 1) {
							AppManager.getAppManager().AppExit(context, false);
						}
					}
				});
		// A forced upgrade shows no cancel button.
		if (type != 1) {
			builder.setNegativeButton(R.string.cancel, null);
		}
		AlertDialog dialog = builder.create();
		// The back key cannot close a forced dialog, and a touch outside never closes any of them.
		dialog.setCancelable(type != 1);
		dialog.setCanceledOnTouchOutside(false);
		if (isPush) {
			// Here context must be an Activity; closing the push dialog in any way finishes that
			// screen.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					((Activity) context).finish();
				}
			});
		}
		dialog.show();
	}

	/**
	 * 解压资源包到目录
	 */
	public static boolean unZipResourcePackage(File zipFile, String outDir) {
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(zipFile));
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(outDir, entry.getName());
				// Entries whose canonical path falls outside outDir are skipped, e.g. "../x". The
				// added separator stops a sibling such as outDir2 from matching the prefix.
				if (!file.getCanonicalPath().startsWith(new File(outDir).getCanonicalPath() + File.separator)) {
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// A file entry can come before any entry for its folder, so the parent folders are
				// made here.
				file.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(file);
				int len;
				// read returns -1 at the end of the current entry, not the end of the zip.
				while ((len = zis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.close();
			}
			// Skipped entries still count, so true means only that no exception was thrown.
			return true;
		} catch (Exception e) {
			LogUtil.exception(e);
			return false;
		} finally {
			try {
				if (zis != null) {
					zis.close();
				}
			} catch (Exception e) {
				LogUtil.exception(e);
			}
		}
	}
}
