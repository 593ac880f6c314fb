/*
 * Keeps one MQTT client connected to a push server and routes what arrives on it. The constructor
 * reads the server address, app key and user id from the "msgSyncCenter" preferences, and takes
 * the client id from MsgSyncCenter. sendMessageKeepAlive starts a thread that, when the network is
 * up, holds a partial wake lock while checkConnect builds, connects and subscribes the client,
 * with one retry. As the client's callback, a message on the device's IMEI topic sends a logout
 * broadcast and any other message goes to MsgSyncCenter. A lost connection starts another
 * keepalive. Topics have the form "/push/<appKey>/...".
 */
package com.selvono.msgsync.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selvono.msgsync.MsgSyncCenter;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttUtils implements MqttCallback {

	private static String TAG = "MQTT";
	private static String USERID = "test";
	private static String IMEI = "";

	private Context mContext;
	MqttClient mClient;
	private static int tryTimes = 0;

	private String TOPIC_PUSH = "/push/";
	private String appKey;
	private String userId;
	private String senderId;
	private String mqttServer;

	SharedPreferences sp;

	private MsgSyncCenter center;
	private TelephonyManager telephonyManager;

	public MqttUtils(Context context) {
		this.mContext = context;
		center = MsgSyncCenter.getInstance(mContext);
		sp = context.getSharedPreferences("msgSyncCenter", Context.MODE_PRIVATE);
		appKey  = sp.getString("APP_APPKEY", "");
		userId  = sp.getString("MQTT_USERID", "");
		senderId  = center.getHttpUser();
		mqttServer  = sp.getString("MQTT_ADDRESS", "");
		tryTimes =0;
		
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Stored in a static field, so every instance shares the last value read; it forms the
		// logout topic used in both checkConnect and messageArrived.
		IMEI = telephonyManager.getDeviceId(); 
	}

	// 发送keepalive 消息
	public void sendMessageKeepAlive() {
		// Each call starts a new thread; checkConnect is synchronized, so overlapping keepalives
		// connect one at a time.
		new threadKeepAlive().start();
	}

	// 另开一个线程，发送心跳
	void doSendMessageKeepAlive() {
		Log.v(TAG, "doSendMessageKeepAlive");

			boolean hasNetWork = volidateNet();

			if (!hasNetWork) {
				Log.d(TAG, "hasNetwork false");

			} else {

				PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
				// The wake lock keeps the CPU running through a connect that may take up to the 30
				// s timeout; both attempts catch their exceptions, so the release below is always
				// reached.
				wl.acquire();

				try {
					Log.v(TAG, "===0  mClient.getClientId=" + mClient);
					checkConnect();
					Log.v(TAG, "===1  mClient.getClientId=" + mClient);
				} catch (Exception e) {
					Log.e(TAG, "e44");
					e.printStackTrace();
					try {
						
						// A failed subscribe has already set mClient to null in checkConnect, so
						// this retry builds a fresh client and connects again.
						checkConnect();
					} catch (Exception ee) {
						Log.d(TAG, "e4");
					}
				}

				wl.release();
			}
	}

	synchronized void checkConnect() throws Exception {
		Log.v(TAG, "checkConnect USERID=" + USERID);

		// USER_LOGOUT defaults to true, so no connection is made until a login has stored false.
		if (sp.getBoolean("USER_LOGOUT", true) || "test".equals(userId)) {
			//尚未登录过
			return;
		}
		
		// A changed sender id means another user, so the old client is dropped and one is rebuilt
		// under the new client id.
		if (mClient != null && !senderId.equals(mClient.getClientId())) {
			disconnect();
		}	
		
		if (mClient == null) {
			mClient = new MqttClient(mqttServer, senderId, new MemoryPersistence());

			Log.v(TAG, "initMqtt server=" + mqttServer + " userid=" + userId);
			mClient.setCallback(this);
		}
		
		if (!mClient.isConnected()) {
			Log.v(TAG, "checkConnect---------1");
	
			MqttConnectOptions opt = new MqttConnectOptions();
			// With clean session off, the broker keeps this client id's subscriptions and queued
			// messages across reconnects; the keepalive is 50 s.
			opt.setCleanSession(false);
			opt.setConnectionTimeout(30);
			opt.setKeepAliveInterval(50);
			opt.setUserName(senderId);
			
			Log.v(TAG, "checkConnect---------2 -->" + mClient.getClientId() + " server-->" + mClient.getServerURI());
			mClient.connect(opt);
			Log.v(TAG, "checkConnect---------3");
			try {
				// For app key "abc" and sender "u1", this subscribes to "/push/abc/u/u1".
				mClient.subscribe(TOPIC_PUSH + appKey + "/u/"+senderId);
				Log.v(TAG, "subscribe---------" + TOPIC_PUSH + appKey + "/u/"+senderId);
			
				if (MsgSyncCenter.getInstance(mContext).isLogined()) {
					subGroup();
					mClient.subscribe(TOPIC_PUSH + appKey + "/"+IMEI, 0);
				}
			} catch (Exception e) {
				// Dropping the client makes the next check reconnect from scratch instead of
				// keeping a half-subscribed connection; the rethrow lets doSendMessageKeepAlive
				// retry.
				disconnect();
				throw e;
			}
	
		}

	}

	/**
	 * Asks MsgSyncCenter for the active group list and, on success, subscribes to
	 * "/push/<appKey>/g/<id>" for each entry with a non-empty id. This happens in a callback, so
	 * it only takes effect if the client is still connected then.
	 */
	private void subGroup() {
		JSONObject params = new JSONObject();
		try {
			params.put("tip", "0");
			params.put("emp_tip", "0");
			params.put("active", "1");
		} catch (JSONException e) {
		}
		center.loadGroupList(params, new MsgSyncCenter.RequstListener() {

			@Override
			public void success(JSONObject json) {
				JSONArray array = json.optJSONArray("list");
				for (int i = 0; array != null && i < array.length(); i++) {
					JSONObject object = array.optJSONObject(i);
					if (object != null) {
						String gId = object.optString("id", "");
						if (!"".equals(gId)) {
							subscribeToTopic("g/" + gId);
						}
					}
				}
			}

			@Override
			public void faild(JSONObject json) {
			}
		});
	}

	public void disconnect() {
		try {
			if (mClient != null) {
				if (mClient.isConnected()) {
					// The argument is Paho's quiesce timeout in milliseconds, so pending work gets
					// 1 ms before the connection closes.
					mClient.disconnect(1);
				}
				mClient = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "disconnect==>");
		}

	}

	class threadKeepAlive extends Thread {

		public threadKeepAlive() {

		}

		@Override
		public void run() {

			try {
				doSendMessageKeepAlive();
			} catch (Exception e) {
				Log.e(TAG, "e1");
				e.printStackTrace();
			}

		}

	}

	@Override
	public void connectionLost(Throwable arg0) {
		Log.v(TAG, "connectionLost");

		// Without a network nothing is retried here; a later sendMessageKeepAlive call must
		// reconnect.
		if (volidateNet()) {
			sendMessageKeepAlive();
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken arg0) {
		Log.v(TAG, "deliveryComplete");
	}

	@Override
	public void messageArrived(String arg0, MqttMessage arg1) throws Exception {

		String payload = new String(arg1.getPayload(), "UTF-8");
		Log.e(TAG, "messageArrived Topic=" + arg0.toString() + "====>" + payload);
		String str = arg0.toString();
		
		String logoutTopic = TOPIC_PUSH + appKey +"/"+ IMEI;
		
		// Exact match with the topic subscribed in checkConnect, e.g. "/push/abc/<IMEI>".
		if(str.equals(logoutTopic)){
			Intent intent = new Intent("imei_logout_topic");
			mContext.sendBroadcast(intent);
		} else {
			notify(payload);
		}

	}
	 
	/**
	 * Wraps the raw payload text under the key "msg" for MsgSyncCenter.handlePushMsg.
	 */
	private void notify(String msg) {
		JSONObject massage = new JSONObject();
		try {
			massage.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		center.handlePushMsg( massage);

	}

	// 检测网络
	public boolean volidateNet() {

		try {
			ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connManager != null) // Check for network connections
			{
				NetworkInfo info = connManager.getActiveNetworkInfo();
				if (info != null) {
					// True only if the active network is connected, in the CONNECTED state and
					// available; any exception counts as no network.
					if (info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED && info.isAvailable()) {
						return true;
					}
				}
			}
		} catch (Exception ee) {
			Log.e("error", ee.toString());
		}
		return false;

	}
	
	/**
	 * The topic is relative and gets "/push/<appKey>/" in front. When the client is not connected,
	 * the request is only logged and is not retried.
	 */
	public void subscribeToTopic(String topic) {
		if(mClient!=null && mClient.isConnected()){
			
			try {
				mClient.subscribe(TOPIC_PUSH + appKey +"/"+ topic);
				Log.v(TAG, "add Topic---------" + TOPIC_PUSH + appKey +"/"+ topic);
			} catch (MqttException e) {
				
				e.printStackTrace();
			}
		} else{
			Log.v(TAG, "Connection error");
		}
	}
	
	public void unsubscribeToTopic(String topic) {
		if(mClient!=null && mClient.isConnected()){
			
			try {
				mClient.unsubscribe(TOPIC_PUSH + appKey +"/"+ topic);
				Log.v(TAG, "delete Topic---------" + TOPIC_PUSH + appKey +"/"+topic);
			} catch (MqttException e) {
				
				e.printStackTrace();
			}
		} else{
			Log.v(TAG, "Connection error");
		}
	}
}
