/*
 * IM helpers for dp-to-pixel rounding, readable file sizes, phone masking, app and device
 * information, foreground checks and system notifications. All chat notifications share one id, so
 * each new message replaces the previous notification and cancelChatMsgNotify() clears it. Other
 * notifications default to a second id.
 */
package com.selvono.im.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.selvono.im.activity.ChatMsgNotifyJumperActivity;
import com.selvono.im.activity.KeyguardActivity;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.manager.UserManager;
import com.selvono.xsimple.hc.R;

import java.text.DecimalFormat;

/**
 * IM工具：尺寸换算、通知、设备与应用信息；短信、邮件沿用 IMPubUtil
 */
public class Util extends IMPubUtil {

	/**
	 * This value is used both as the notification id and as the PendingIntent request code. A
	 * newer chat notification therefore replaces the old one, and with FLAG_UPDATE_CURRENT it also
	 * replaces the extras.
	 */
	private static final int CHAT_NOTIFY_ID = 100;
	private static final int NOTIFY_ID = 200;

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3dp at density 1.5 gives 4.5
	 * + 0.5 = 5 px.
	 */
	public static int dip2px(Context ct, float dp) {
		return (int) (dp * ct.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 文件大小文字，如 1.5MB
	 */
	public static String formatFileLen(long len) {
		// Shows up to two decimals and drops trailing zeros, e.g. 1536 gives 1.5KB and 1048576
		// gives 1MB.
		DecimalFormat df = new DecimalFormat("#.##");
		if (len < 1024) {
			return len + "B";
		} else if (len < 1024 * 1024) {
			return df.format(len / 1024.0) + "KB";
		} else if (len < 1024 * 1024 * 1024) {
			return df.format(len / 1024.0 / 1024) + "MB";
		}
		return df.format(len / 1024.0 / 1024 / 1024) + "GB";
	}

	/**
	 * 11位手机号隐藏中间四位，如 138****5678
	 */
	public static String changeMyPhoneStyle(String phone) {
		// Only strings of exactly 11 characters are masked, with characters 3 to 6 replaced; any
		// other length is returned unchanged.
		return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
	}

	public static String getAppVersionName(Context ct) {
		try {
			return ct.getPackageManager().getPackageInfo(ct.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getDevicesID(Context ct) {
		return com.selvono.utils.Util.getDevId(ct);
	}

	// 应用是否在后台
	public static boolean isBackground(Context ct) {
		ActivityManager am = (ActivityManager) ct.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks up this app's own process by package name; if it is not listed, the method returns
		// false.
		for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
			if (info.processName.equals(ct.getPackageName())) {
				return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	public static void openPhone(Context ct, String phone) {
		callPhone(ct, phone);
	}

	public static void notify(Context ct, Bitmap icon, String title, String message, Intent intent) {
		notify(ct, icon, title, message, intent, NOTIFY_ID);
	}

	public static void notify(Context ct, Bitmap icon, String title, String message, Intent intent, int id) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ct).setSmallIcon(R.drawable.ic_launcher)
				.setLargeIcon(icon).setContentTitle(title).setContentText(message).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(ct, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		((NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
	}

	/**
	 * 聊天消息通知，点击经 ChatMsgNotifyJumperActivity 进入会话；锁屏时另在锁屏上弹出消息
	 */
	public static void notifyChatMsg(Context ct, IMMessage msg) {
		if (msg == null) {
			return;
		}
		// On the lock screen the message is also shown in KeyguardActivity, and the notification
		// below is still posted.
		if (((KeyguardManager) ct.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
			ct.startActivity(new Intent(ct, KeyguardActivity.class).putExtra("immessage.key", msg)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		}
		// These extras tell ChatMsgNotifyJumperActivity which conversation to open: the target id
		// and type, the sender, the message type (IM_txt when absent) and the customer-service
		// flag.
		Intent intent = new Intent(ct, ChatMsgNotifyJumperActivity.class).putExtra("id", msg.targetId)
				.putExtra("senderId", msg.senderId).putExtra("type", msg.targetType)
				.putExtra("type_", msg.content.optString("type", "IM_txt"))
				.putExtra("isCustomerService", msg.content.optBoolean("isCustomerService", false));
		// Group messages use groupName as the title and other messages use the sender's name. The
		// default argument is evaluated first, so the sender lookup runs in both cases.
		String title = msg.content.optString("groupName",
				UserManager.getInstance(ct).getUserById(msg.senderId).getName());
		notify(ct, null, title, msg.content.optString("content", ""), intent, CHAT_NOTIFY_ID);
	}

	public static void cancelChatMsgNotify(Context ct) {
		((NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CHAT_NOTIFY_ID);
	}
}
