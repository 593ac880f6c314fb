/*
 * Stops push for the given context by calling MsgSyncCenter.stopPush(), which marks the user as
 * logged out and drops the MQTT connection.
 */
package com.selvono.msgsync;

import android.content.Context;

/**
 * 推送服务控制：停止后不再保持 MQTT 连接，直到再次登录
 */
public class ServiceManager {

	private Context context;

	public ServiceManager(Context context) {
		this.context = context;
	}

	public void stopService() {
		MsgSyncCenter.getInstance(context).stopPush();
	}
}
