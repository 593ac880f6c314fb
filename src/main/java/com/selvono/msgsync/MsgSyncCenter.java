/*
 * Acts as one process-wide hub for the IM service. Settings and login state live in
 * SharedPreferences, and requests are posted as JSON on a background pool with results delivered
 * on the main thread. Logging in stores the user and then opens or reuses an MQTT connection; a
 * lost connection is reported to DwlineListeners on the main thread. Logging out or calling
 * stopPush() marks the user as logged out and disconnects. Pushed messages are queued in memory,
 * and a broadcast tells receivers to collect them with startGetMsg().
 */
package com.selvono.msgsync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.selvono.AppContext;
import com.selvono.msgsync.util.MqttUtils;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息同步中心：保存IM服务配置和当前用户，向IM服务发请求（后台线程发送，主线程回调），
 * 维持MQTT推送连接，暂存推送来的消息并广播通知接收者来取。
 * 配置存在 "msgSyncCenter" 中，MqttUtils 从同一处读取。
 */
public class MsgSyncCenter {

	public interface RequstListener {
		void success(JSONObject json);

		void faild(JSONObject json);
	}

	/**
	 * 掉线监听
	 */
	public interface DwlineListener {
		void dwline();
	}

	public interface GetMsgCallback {
		void newMsg(JSONArray msgs);

		void err(JSONObject json);
	}

	private static MsgSyncCenter instance;

	private Context ct;
	private SharedPreferences sp;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private MqttUtils mqtt;
	/**
	 * The user the current MQTT connection was built for; connect() compares it with the logged-in
	 * user to decide whether to reuse the connection.
	 */
	private String mqttUser;
	private String msgAction;
	/**
	 * Pending push messages, guarded by this; startGetMsg() replaces the array with a new one.
	 */
	private JSONArray msgs = new JSONArray();
	private List<DwlineListener> dwlineListeners = new CopyOnWriteArrayList<DwlineListener>();

	private MsgSyncCenter(Context context) {
		ct = context.getApplicationContext();
		sp = ct.getSharedPreferences("msgSyncCenter", Context.MODE_PRIVATE);
	}

	public static synchronized MsgSyncCenter getInstance(Context context) {
		if (instance == null) {
			instance = new MsgSyncCenter(context);
		}
		return instance;
	}

	/**
	 * 聊天走 MQTT，xmpp 参数不再使用
	 */
	public void initConfig(String httpHost, String xmppHost, int xmppPort, String xmppUser, String xmppPwd,
			String mqttServer, String mqttUserId, String appkey) {
		// commit() writes before returning, so the values are in place for the next request or
		// connection.
		sp.edit().putString("HTTP_HOST", httpHost).putString("MQTT_ADDRESS", mqttServer)
				.putString("MQTT_USERID", mqttUserId).putString("APP_APPKEY", appkey).commit();
	}

	/**
	 * 当前登录用户的id（与业务平台员工id相同），未登录过为 ""
	 */
	public String getHttpUser() {
		return sp.getString("HTTP_USER", "");
	}

	public boolean isLogined() {
		// USER_LOGOUT defaults to true, so a fresh install reports not logged in.
		return !sp.getBoolean("USER_LOGOUT", true);
	}

	/**
	 * 登录成功后记下 data.id 为当前用户，并连接推送
	 */
	public void login(JSONObject json, final RequstListener l) {
		requstInBackground("/mchl/login", json, 3, new RequstListener() {

			@Override
			public void success(JSONObject result) {
				JSONObject data = result.optJSONObject("data");
				// A success response without a data object is reported as a failure.
				if (data == null) {
					l.faild(result);
					return;
				}
				String user = data.optString("id", "");
				// The user is saved before connect(), because connect() compares getHttpUser()
				// with the user of the current connection.
				sp.edit().putString("HTTP_USER", user).putBoolean("USER_LOGOUT", false).commit();
				UserCollection.login(ct, sp.getString("APP_APPKEY", ""), sp.getString("MQTT_USERID", ""), user);
				connect();
				l.success(result);
			}

			@Override
			public void faild(JSONObject result) {
				l.faild(result);
			}
		});
	}

	public void logout(JSONObject json, final RequstListener l) {
		requstInBackground("/mchl/logout", json, 3, new RequstListener() {

			@Override
			public void success(JSONObject result) {
				// Push stops only when the server accepts the logout; on failure the connection
				// stays up.
				stopPush();
				if (l != null) {
					l.success(result);
				}
			}

			@Override
			public void faild(JSONObject result) {
				if (l != null) {
					l.faild(result);
				}
			}
		});
	}

	public void loadGroupList(JSONObject params, RequstListener l) {
		requstInBackground("/api/v1/chat_group/group_list", params, 3, l);
	}

	/**
	 * POST json 到 IM服务地址+path，后台安全版本为 "AEM" 时报文加密；tryTime 为出错重试次数。
	 * 请求在IM的单一线程上依次发出（如分条发送的消息按序到达），回调在主线程，成功规则与 RequestTask 相同。
	 */
	public void requstInBackground(final String path, final JSONObject json, final int tryTime,
			final RequstListener l) {
		AppContext.kimThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				String url = sp.getString("HTTP_HOST", "") + path;
				// EncryptCenter decides whether to encrypt for this URL; a body equal to the JSON
				// text means it was sent as plain JSON.
				String body = EncryptCenter.getInstance().encryptJson(url, json.toString());
				Map<String, String> header = new HashMap<String, String>();
				header.put("Content-Type", "application/json");
				// The version header is added only when the body was actually encrypted.
				if (!json.toString().equals(body)) {
					header.put("X-xSimple-EM", EncryptCenter.getInstance().getCurrentServerVersion());
				}
				final JSONObject result = Http.request(url, Http.HTTP_TYPE.post, header, body, null, tryTime);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (isSuccess(result)) {
							l.success(result);
						} else {
							l.faild(result);
						}
					}
				});
			}
		});
	}

	private static boolean isSuccess(JSONObject json) {
		// Any one of these marks success: resultCode or resCode equal to "200", status equal to
		// "success" or "true" ignoring case, or a stat key with any value.
		String status = json.optString("status");
		return "200".equals(json.optString("resultCode")) || "200".equals(json.optString("resCode"))
				|| "success".equalsIgnoreCase(status) || "true".equalsIgnoreCase(status) || json.has("stat");
	}

	/**
	 * 同一用户再次登录时沿用原连接，换了用户则重建
	 */
	private synchronized void connect() {
		// A new connection is built when none exists or the logged-in user has changed, and the
		// old one is stopped first.
		if (mqtt == null || !getHttpUser().equals(mqttUser)) {
			stopMqtt();
			mqttUser = getHttpUser();
			mqtt = new MqttUtils(ct) {
				@Override
				public void connectionLost(Throwable e) {
					super.connectionLost(e);
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							for (DwlineListener l : dwlineListeners) {
								l.dwline();
							}
						}
					});
				}
			};
		}
		// Runs on every connect() call, including when the existing connection is reused.
		mqtt.sendMessageKeepAlive();
	}

	/**
	 * 标记为已登出并断开推送连接
	 */
	synchronized void stopPush() {
		sp.edit().putBoolean("USER_LOGOUT", true).commit();
		stopMqtt();
	}

	private void stopMqtt() {
		// The field is cleared at once so later calls see no connection, while disconnect runs on
		// hcThreadPool instead of the calling thread.
		final MqttUtils m = mqtt;
		mqtt = null;
		if (m != null) {
			AppContext.hcThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					m.disconnect();
				}
			});
		}
	}

	public void addTopic(String topic) {
		if (mqtt != null) {
			mqtt.subscribeToTopic(topic);
		}
	}

	public void deleteTopic(String topic) {
		if (mqtt != null) {
			mqtt.unsubscribeToTopic(topic);
		}
	}

	public void addDwlineListener(DwlineListener l) {
		dwlineListeners.add(l);
	}

	/**
	 * @param action 有推送消息时发出的广播
	 */
	public void setMsgCallback(String action) {
		msgAction = action;
	}

	/**
	 * 暂存一条推送（json.msg 为消息原文），并通知接收者来取
	 */
	public void handlePushMsg(JSONObject json) {
		try {
			// json.msg holds the message as a JSON string; if it does not parse, nothing is queued
			// and no broadcast is sent.
			JSONObject item = new JSONObject(json.optString("msg"));
			synchronized (this) {
				msgs.put(item);
			}
		} catch (JSONException e) {
			LogUtil.exception(e);
			return;
		}
		if (msgAction != null) {
			ct.sendBroadcast(new Intent(msgAction).putExtra("package", ct.getPackageName()));
		}
	}

	/**
	 * 取走暂存的推送消息
	 */
	public void startGetMsg(GetMsgCallback callback) {
		JSONArray items;
		synchronized (this) {
			// Swapping the array under the lock hands each queued message over exactly once. The
			// callback then runs on the calling thread outside the lock, and receives an empty
			// array when nothing is pending.
			items = msgs;
			msgs = new JSONArray();
		}
		callback.newMsg(items);
	}
}
