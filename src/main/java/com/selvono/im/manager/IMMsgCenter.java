/*
 * Routes incoming push messages and drives the chat, friend and group features through static
 * methods. handleMsg turns a pushed JSON payload into an IMMessage via parse, and then either
 * stores it as chat and updates the conversation's Notice through noticeList, or hands friend and
 * group events to friendNotice, groupNoteic or fixGroupNoteic, which build system messages of
 * their own. Outgoing actions (login, friends, groups, chat sending, read status) build JSON
 * payloads and post them through requst to MsgSyncCenter, and change local managers only in the
 * success callbacks. Each stored message and each saved notice is also pushed into one of two
 * lazily created buffer containers, whose batches are broadcast to the UI. The handlers share
 * static state: the context, the logged-in userName and the server clock offset timeSpan.
 */
package com.selvono.im.manager;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selvono.AppContext;
import com.selvono.activity.AlertDialogActivity;
import com.selvono.data.DataCache;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.Notice;
import com.selvono.im.entity.User;
import com.selvono.im.util.BufferContainer;
import com.selvono.im.util.BufferContainer.BufferAdapter;
import com.selvono.im.util.DateUtil;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.Util;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.msgsync.MsgSyncCenter.RequstListener;
import com.selvono.utils.LogUtil;
import com.selvono.utils.LoginUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中心，调用各模块
 */
public class IMMsgCenter {
	/**
	 * 实时消息、通知主动刷新聚合时间间隔
	 */
	private static final long REFRESH_CYCLE = 500L;
	/**
	 * Created on first use by getMsgBufferContainer; addChatRefreshAction pushes every stored
	 * message into it, and each batch it hands back is broadcast as ACTION_NEW_MESSAGE.
	 */
	private static BufferContainer<IMMessage> msgBufferContainer;
	/**
	 * Created on first use by getNoticefferContainer; noticeList pushes every saved Notice into
	 * it, and each batch is broadcast as ACTION_UPDATE_NOTICE with the entries reduced to id/type
	 * pairs.
	 */
	private static BufferContainer<Notice> noticeBufferContainer;
	/**
	 * Display name of the logged-in user, set in the login success callback; later payloads send
	 * it as "name" or "cu", so it stays empty until a login has succeeded.
	 */
	public static String userName = "";
	/**
	 * Milliseconds to add to the local clock to approximate server time; sendChatMsg updates it
	 * after each successful send and getServerTime reads it. At 0, server time equals local time.
	 */
	private static long timeSpan = 0l;
	/**
	 * Context used by the push handlers and for every broadcast; it starts as the application
	 * instance and initMainContext may replace it.
	 */
	private static Context mainContext = AppContext.getInstance();
	/**
	 * Base address set to the HTTP host by initConfig, or to any path by setEmpImageAdressPath.
	 */
	public static String empImgAddrPath = "";
	/**
	 * Set from the isCustomerService flag of each incoming IM_ message and reset to false once the
	 * customer-service dialog has been started.
	 */
	public static Boolean isCustome;
	/**
	 * Read from the same pushed flag as isCustome but not reset after the dialog;
	 * showCustomerDialog passes it on as the isCustomer extra.
	 */
	public static Boolean isCustomer = false;
	private static String senderId;
	public static boolean isDialogShowIng = false;
	/**
	 * Bound at class load to the main looper of the context held at that moment.
	 */
	static Handler mHandler = new Handler(mainContext.getMainLooper());
	
	/**
	 * @param ct
	 */
	public static void initMainContext(Context ct){
		// A null argument falls back to the application instance, so this call never leaves
		// mainContext null.
		mainContext = ct;
		if(mainContext == null){
			mainContext = AppContext.getInstance();
		}
	}

	/**
	 * 处理收到的推送消息，按消息类型分发到聊天、好友、群组和固定群组的处理
	 * @param ct
	 * @param json
	 */
	public static void handleMsg(Context ct, JSONObject json) {
		// Nothing happens when the payload or its msgContent object is missing.
		if (null != json) {
			JSONObject msgContent = json.optJSONObject("msgContent");
			if (null != msgContent) {
				String type = msgContent.optString("type", "");
				String groupType = msgContent.optString("groupType");
				// groupType defaults to an empty string, so only an explicit "2" triggers the
				// rewrite; for example FIXGROUP_ADD becomes GROUP_ADD and is later routed to
				// groupNoteic. The new type is written back into msgContent so that parse and the
				// handlers see it too.
				if (type.startsWith("FIXGROUP_") && groupType.equals("2")) { // 固定群组类型调整为普通群组
					type = type.replace("FIXGROUP_", "GROUP_");
					try {
						msgContent.put("type", type);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if ("IM_txt".equals(type)) {
					String content = msgContent.optString("content", "");
					content = unicode2String(content);
					try {
						msgContent.put("content", content);
						json.put("msgContent", msgContent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// parse returns null for a repeated message that is already stored, and that skips
				// everything below, including the system notification.
				IMMessage msg = parse(ct, json);
				if (null != msg) {
					int chatType = 0;
					// mk picks the conversation kind used for the notice: chat gives 0, fixGroup
					// 1, group 2, and any other value keeps 0.
					String mk = msgContent.optString("mk", "chat");
					if ("chat".equals(mk)) {
						chatType = 0;
					} else if ("fixGroup".equals(mk)) {
						chatType = 1;
					} else if ("group".equals(mk)) {
						chatType = 2;
					}
					// While the do-not-disturb preference is on, no notification is raised; this
					// applies to every message type that reaches this point, not only chat.
					if(!getDNDFalg(ct)){
						Util.notifyChatMsg(ct, msg);
					}
					// Only IM_ types are stored here as chat messages; friend and group events are
					// not saved from this method, because their handlers build and store their own
					// system messages.
					if (type.startsWith("IM_")) {
						noticeList(ct, 1, 1, chatType, msg);
						MessageManager.getInstance(ct).saveIMMessage(msg);
						JSONObject jsonContent = json.optJSONObject("msgContent");
						isCustome = jsonContent.optBoolean("isCustomerService", false);
						isCustomer = jsonContent.optBoolean("isCustomerService", false);
						senderId = jsonContent.optString("senderId","");
						KeyguardManager km = (KeyguardManager) ct.getSystemService(Context.KEYGUARD_SERVICE);
						// The customer-service dialog opens only when the message carries the
						// flag, no chat screen is in front, input is not locked by the keyguard,
						// and the app is not in the background.
						if (isCustome && !ChatActivity.isForeground && !km.inKeyguardRestrictedInputMode() && !Util.isBackground(mainContext)) {
							showCustomerDialog(mainContext, msg);
							isCustome = false;
						}
						// Queued after saveIMMessage, so the message is already in storage when
						// its batch is broadcast.
						addChatRefreshAction(msg);
					} else if (type.startsWith("FRIEND_")) {
						friendNotice(json);
					} else if (type.startsWith("GROUP_")) {
						
						groupNoteic(json);
					} else if (type.startsWith("FIXGROUP_")) {
						
						fixGroupNoteic(json);
					}

				}
			}
		}

	}
	/**
	 * Opens AlertDialogActivity with the message as the impublic extra; FLAG_ACTIVITY_NEW_TASK
	 * lets this start from a non-activity context such as the application instance in mainContext.
	 */
	public static void showCustomerDialog(Context context, IMMessage msg){
		Intent intentAlert = new Intent(context, AlertDialogActivity.class);
		intentAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentAlert.putExtra("uri", "isCustom");
		intentAlert.putExtra("title", "客服消息");
		intentAlert.putExtra("message", "你有一条客服消息");
		intentAlert.putExtra("impublic", msg);
		intentAlert.putExtra("mqtt_logout", false);
		intentAlert.putExtra("isCustomer", isCustomer);
		context.startActivity(intentAlert);
	}
	/**
	 * 初始化方法
	 * @param ct 上下文对象
	 * @param httpHost 调用业务平台的地址
	 * @param xmppHost 聊天功能的xmpp服务地址
	 * @param xmppPort 聊天功能的xmpp服务端口
	 * @param xmppUser 聊天功能的xmpp登录用户名
	 * @param xmppPwd 聊天功能的xmpp登录密码
	 */
	public static void initConfig(Context ct, String httpHost, String xmppHost, int xmppPort, String xmppUser, String xmppPwd,String mqttServer, String mqttUserId,String appkey){
		// Only the HTTP host is kept here, as the image base path; every connection setting,
		// including the MQTT server, user id and app key, is handed to MsgSyncCenter.
		empImgAddrPath = httpHost;
		MsgSyncCenter.getInstance(ct).initConfig(httpHost, xmppHost, xmppPort, xmppUser, xmppPwd,mqttServer,mqttUserId,appkey);
	}
	
	public static void setEmpImageAdressPath(String path){
		empImgAddrPath = path;
	}
	

	public static void setDNDFlag(Context ct,boolean falg){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ct);
		// commit writes synchronously, so a getDNDFalg call right after it already returns the new
		// value.
		sp.edit().putBoolean("IMDoNotDisturb", falg).commit();
	}
	
	/**
	 * Defaults to false, so notifications are shown until the flag has been set.
	 */
	public static boolean getDNDFalg(Context ct){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ct);
		return sp.getBoolean("IMDoNotDisturb", false);
	}
	
	/**
	 * 访问类远程接口
	 * @param ct context对象
	 * @param url 访问路径
	 * @param json 请求参数
	 * @param l 远程调用结果
	 */
	public static void requst(Context ct, String url, JSONObject json,RequstListener l){
		// Uses three retries after timeouts.
		requst(ct, url, json, 3, l);
	}
	/**
	 * @param ct
	 * @param url
	 * @param json
	 * @param tryTime 超时后重试的次数
	 * @param l
	 */
	public static void requst(final Context ct, String url, JSONObject json, int tryTime, final RequstListener l){
		// The wrapper forwards both outcomes unchanged, so callers may pass a null listener.
		MsgSyncCenter.getInstance(ct).requstInBackground(url, json, tryTime, new RequstListener() {
			
			@Override
			public void success(JSONObject result) {
				if(l != null){
					l.success(result);
				}
			}
			
			@Override
			public void faild(JSONObject result) {
				if(l != null){
					l.faild(result);
				}
			}
		});
	}
	
	/**
	 * 登录
	 * @param ct
	 * @param user
	 * @param pwd
	 */
	public static void login(final Context ct,String user,String pwd, String appKey, final RequstListener l) {
		MsgSyncCenter center = MsgSyncCenter.getInstance(ct);
		// The device id is sent in the payload under the imei key.
		String deviceId = Util.getDevicesID(ct);
		JSONObject json = new JSONObject();
		try {
			json.put("loginName", user);
			json.put("password", pwd);
			json.put("osType", "Android");
			json.put("osVersion", Build.VERSION.SDK_INT+"");
			json.put("imei", deviceId);
			json.put("appKey", appKey);
			json.put("appVersion", Util.getAppVersionName(ct));
			json.put("versionType", "ENABLE");
			json.put("deviceType", "phone");
			json.put("bizInput", new JSONObject());
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		// On success, the returned data supplies userName, which every later friend and group
		// payload reads; those calls therefore depend on a completed login.
		center.login(json, new RequstListener() {
			
			@Override
			public void success(JSONObject json) {
				JSONObject data = json.optJSONObject("data");
				if(data != null){
					userName = data.optString("userName","");
					String imageAddress = data.optString("imageAddress", "");
					// The local user record is saved only when LoginUtil.disKey starts with
					// neither APP_ nor user_; its id is the HTTP user that MsgSyncCenter holds.
					if(!LoginUtil.disKey.startsWith("APP_")&&!LoginUtil.disKey.startsWith("user_")){
						UserManager.getInstance(ct).saveUser(new User(MsgSyncCenter.getInstance(ct).getHttpUser(), userName, 0,imageAddress));
					}
					
				}
				
				// The caller hears of success after the cache update, even when the response has
				// no data object.
				if(l != null){
					l.success(json);
				}
			}
			
			@Override
			public void faild(JSONObject json) {
				if(l != null){
					l.faild(json);
				}
			}
		});

	}
	/**
	 * 登出
	 * @param ct
	 */
	public static void logout(Context ct, RequstListener l){
		// Sends an empty payload; local state such as userName is not cleared here.
		MsgSyncCenter.getInstance(ct).logout(new JSONObject(), l);
	}
	/**
	 * 添加好友
	 * @param ct
	 * @param id
	 */
	public static void addFriend(final Context ct, final String id,final RequstListener l){
		JSONObject json = new JSONObject();
		try {
			// receiver is the target id and name carries the current user's cached display name.
			json.put("receiver", id);
			json.put("name",userName);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/friend/add", json, l);
	}
	
	/**
	 * 好友的申请、同意、拒绝通知
	 * @param json
	 */
	public static void friendNotice(JSONObject json){
		// Handles FRIEND_NOTICE, FRIEND_AGREE and FRIEND_REFUSE, compared case-insensitively; any
		// other type only refreshes the sender's stored name.
		if(mainContext ==null){
			mainContext = AppContext.getInstance();
		}
		JSONObject msgContent = json.optJSONObject("msgContent");
		if(msgContent != null){
			String sTime = json.optString("sendTime", null);
			// Every message built in this method is stamped with the server-corrected local clock.
			long time = getServerTime();
			if(sTime != null){
				DateUtil.str2Date(sTime).getTime();
			}
			String id = msgContent.optString("send", "");
			String name = msgContent.optString("name", "");
			String type = msgContent.optString("type", "");
			
			// The sender's record takes the pushed name before any branch runs, so notices and
			// chat lists resolve the new name when they look the user up.
			User user = UserManager.getInstance(mainContext).getUserById(id);
			user.setName(name);
			UserManager.getInstance(mainContext).saveUser(user);
			
			
			
			// A friend request becomes a system notice (chatType -1) from the fixed system id,
			// carrying noticeType, the requester's id and the name so the notice can identify who
			// asked.
			if("FRIEND_NOTICE".equalsIgnoreCase(type)){//申请
				JSONObject jsonContent = new JSONObject();
				try {
					jsonContent.put("type", "IM_txt");
					jsonContent.put("noticeType", type);
					jsonContent.put("content", name+"申请加您为好友");
					jsonContent.put("id", id);
					jsonContent.put("name", name);
				} catch (JSONException e) {
					LogUtil.exception(e);
				}
				IMMessage msg = new IMMessage(UUID.randomUUID().toString(),time, "kingnode", false, "kingnode", time, jsonContent, 1);
				noticeList(mainContext, 1, 1, -1, msg);
				MessageManager.getInstance(mainContext).saveIMMessage(msg);
				addChatRefreshAction(msg);
			}else if("FRIEND_AGREE".equalsIgnoreCase(type)){
				if(mainContext ==null){
					mainContext = AppContext.getInstance();
				}
				ContactManager.getInstance(mainContext).addContact(id);
				mainContext.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_USERS).setPackage(mainContext.getPackageName()));
			
				JSONObject jsonContent = new JSONObject();
				try {
					jsonContent.put("type", "IM_txt");
					jsonContent.put("content", "我同意了您的好友申请，现在可以聊天了");
				} catch (JSONException e) {
					LogUtil.exception(e);
				}
				// Sender and target are both the friend's id, so this line lands in the chat with
				// that friend under chatType 0, as if the friend had sent it.
				IMMessage msg = new IMMessage(UUID.randomUUID().toString(),time, id, false, id, time, jsonContent, 1);
				noticeList(mainContext, 1, 1, 0, msg);
				MessageManager.getInstance(mainContext).saveIMMessage(msg);
				addChatRefreshAction(msg);
				JSONObject jsonContent1 = new JSONObject();
				try {
					jsonContent1.put("type", "IM_txt");
					jsonContent1.put("noticeType", type);
					jsonContent1.put("content", name+"同意了您的好友申请");
					jsonContent1.put("id", id);
					jsonContent1.put("name", name);
				} catch (JSONException e) {
					LogUtil.exception(e);
				}
				IMMessage msg1 = new IMMessage(UUID.randomUUID().toString(),time, "kingnode", false, "kingnode", time, jsonContent1, 1);
				noticeList(mainContext, 1, 1, -1, msg1);
				MessageManager.getInstance(mainContext).saveIMMessage(msg1);
			}else if("FRIEND_REFUSE".equalsIgnoreCase(type)){
				JSONObject jsonContent = new JSONObject();
				try {
					jsonContent.put("type", "IM_txt");
					jsonContent.put("noticeType", type);
					jsonContent.put("content", name+"拒绝了您的好友申请");
					jsonContent.put("id", id);
					jsonContent.put("name", name);
				} catch (JSONException e) {
					LogUtil.exception(e);
				}
				IMMessage msg = new IMMessage(UUID.randomUUID().toString(),time, "kingnode", false, "kingnode", time, jsonContent, 1);
				noticeList(mainContext, 1, 1, -1, msg);
				MessageManager.getInstance(mainContext).saveIMMessage(msg);
				addChatRefreshAction(msg);
			}
			
		
		}
	}
	
	/**
	 * 同意、拒绝添加好友
	 * @param ct
	 * @param id
	 * @param agreae false：拒绝；true：接受
	 */
	public static void friendAgreeOrRefuse(Context ct, String id, boolean agreae, RequstListener l){
		JSONObject json = new JSONObject();
		try {
			json.put("receiver", id);
			json.put("name",userName);
			// mark is AGREE when agreae is true, otherwise REFUSE.
			json.put("mark", agreae ? "AGREE" : "REFUSE");
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/friend/agreeOrRefuse", json, l);

	}
	
	
	
	/**
	 * 搜索联系人
	 * @param key 关键词
	 * @param l 成功搜索后的回调
	 */
	public static void searchUser(Context ct, String key, RequstListener l){
		JSONObject json = new JSONObject();
		try {
			// tip "0" and the keyword as un are sent as given; the listener gets the raw result.
			json.put("tip", "0");
			json.put("un", key);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/org/emp-list-name", json, l);
	}
	
	/**
	 * 加载用户信息
	 * @param ct
	 * @param user
	 * @param l 成功后返回用户信息
	 */
	public static void loadUserDetail(final Context ct, final User user, final RequstListener l){
		JSONObject json = new JSONObject();
		try {
			// Only the user id is sent, under ln.
			json.put("ln", user.id);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/emp/detail-emp", json, new RequstListener() {
			
			@Override
			public void success(JSONObject result) {
				JSONObject emp = result.optJSONObject("detail");
				// On success the detail object overwrites name, image, telephone, phone and mail
				// on the passed User, which is saved before the caller is told. A missing
				// user_name becomes "unknown", the same placeholder parse checks before refilling
				// a name.
				user.setName(emp.optString("user_name", "unknown"));
				user.imgUrl = emp.optString("image_address","");
				user.telPhone = emp.optString("telephone","");
				user.phone = emp.optString("phone","");
				user.mail = emp.optString("email","");
				UserManager.getInstance(ct).saveUser(user);
				
				if(l != null){
					l.success(result);
				}
			}
			
			@Override
			public void faild(JSONObject result) {
				if(l != null){
					l.faild(result);
				}
			}
		});
	}
	
	/**
	 * 更新用户信息
	 * @param ct
	 * @param user
	 * @param json 信息改变的字段和数据
	 * @param l
	 */
	public static void updateUser(Context ct, final User user, JSONObject json, RequstListener l){

		try {
			// The caller's json is changed in place: ln is added to it before it is sent.
			json.put("ln", user.id);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}

		requst(ct, "/api/v1/emp/update-emp", json, l);
	}
	
	/**
	 * 创建普通群
	 * @param ct 
	 * @param name 群名称
	 * @param l 创建成功后加载出的群信息
	 */
	public static void createGroup(final Context ct, final String name, List<User> members, final RequstListener l){
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			json.put("cu", userName);
			JSONArray arr = new JSONArray();
			// Members go out as ln/un pairs, and cu carries the current display name.
			for(User m : members){
				JSONObject member = new JSONObject();
				member.put("ln", m.id);
				member.put("un", m.getName());
				arr.put(member);
			}
			json.put("mems", arr);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/chat_group/addOrUpdate", json, new RequstListener() {

		
			@Override
			public void success(JSONObject result) {
				// The new group's id comes from the result field; it is saved as type 2 with the
				// current user as creator, and topic g/<id> is subscribed so that the group's
				// messages start arriving.
				Group group = new Group(result.optString("result", ""), name, 2);
				group.creater = MsgSyncCenter.getInstance(ct).getHttpUser();
				GroupManager.getInstance(ct).saveGroup(group);
				MsgSyncCenter.getInstance(ct).addTopic("g/" + group.id);
				if(l != null){
					l.success(result);
				}
			}
			
		
			@Override
			public void faild(JSONObject result) {
				if(l != null){
					l.faild(result);
				}
			}
		});
	}
	
	/**
	 * 更新群信息
	 * @param ct
	 * @param group 该群的id、新的名称和公告
	 * @param l 成功后返回
	 */
	public static void updateGroupInfo(final Context ct, final Group group, final RequstListener l){
		// The three group-update methods post to the same addOrUpdate endpoint and differ only in
		// the fields sent; each saves the caller's Group object locally only after success.
		JSONObject json = new JSONObject();
		try {
			json.put("id", group.id);
			json.put("name", group.name);
			json.put("cu", userName);
			json.put("remark", group.remark);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/chat_group/addOrUpdate", json, new RequstListener() {
			
			@Override
			public void success(JSONObject result) {
				GroupManager.getInstance(ct).saveGroup(group);
				if(l != null){
					l.success(result);
				}
			}
			
			@Override
			public void faild(JSONObject result) {
				if(l != null){
					l.faild(result);
				}
			}
		});
	}
	
	/**
	 * 更改群名称
	 * @param ct
	 * @param group
	 * @param l
	 */
	public static void updateGroupName(final Context ct, final Group group, final RequstListener l){
		JSONObject json = new JSONObject();
		try {
			json.put("id", group.id);
			// Sends only id, name and cu, so the remark is not part of this request.
			json.put("name", group.name);
			json.put("cu", userName);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/chat_group/addOrUpdate", json, new RequstListener() {
			
			@Override
			public void success(JSONObject result) {
				GroupManager.getInstance(ct).saveGroup(group);
				if(l != null){
					l.success(result);
				}
			}
			
			@Override
			public void faild(JSONObject result) {
				if(l != null){
					l.faild(result);
				}
			}
		});
	}
	
	/**
	 * 更改群公告
	 * @param ct
	 * @param group
	 * @param l
	 */
	public static void updateGroupRemark(final Context ct, final Group group, final RequstListener l){
		JSONObject json = new JSONObject();
		try {
			json.put("id", group.id);
			// Sends only id, cu and remark, leaving the name out.
			json.put("cu", userName);
			json.put("remark", group.remark);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/chat_group/addOrUpdate", json, new RequstListener() {
	
			@Override
			public void success(JSONObject result) {
				GroupManager.getInstance(ct).saveGroup(group);
				if(l != null){
					l.success(result);
				}
			}
			
			@Override
			public void faild(JSONObject result) {
				if(l != null){
					l.faild(result);
				}
			}
		});
	}

	/**
	 * 加载群信息
	 * @param ct
	 * @param groupId 群id
	 * @param l 成功后，返回群信息
	 */
	public static void loadGroupInfo(Context ct, String groupId, RequstListener l){
		JSONObject json = new JSONObject();
		try {		
			// The listener receives the raw response; nothing is cached here.
			json.put("id", groupId);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/chat_group/groupDetail", json, l);
	}

	/**
	 * 获取群成员
	 * @param ct
	 * @param groupId 群id
	 * @param l 成功后，返回群成员
	 */
	public static void getGroupMembers(Context ct, String groupId, RequstListener l){
		JSONObject json = new JSONObject();
		try {		
			// The listener receives the raw response; nothing is cached here.
			json.put("id", groupId);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/chat_group/groupEmpList", json, l);
	}
	
	/**
	 * 添加群成员
	 * @param ct
	 * @param group
	 * @param members 待加入的群人员
	 * @param l 成功后返回
	 */
	public static void addGroupMembers(Context ct, Group group, List<User> members, RequstListener l){
		JSONObject json = new JSONObject();
		try {
			JSONArray arr = new JSONArray();
			for(User m : members){
				JSONObject member = new JSONObject();
				member.put("ln", m.id);
				member.put("un", m.getName());
				arr.put(member);
			}
			// tip add asks managerPerson to add the listed members; nothing local changes on
			// success.
			json.put("id", group.id);
			json.put("name", group.name);
			json.put("cu", userName);
			json.put("tip", "add");
			json.put("mems", arr);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/chat_group/managerPerson", json, l);
	}
	
	/**
	 * 移除/删除群成员，成员中包含自己时为退出该群
	 * @param ct
	 * @param g 指定群
	 * @param members 待移除的群成员
	 * @param l 成功后返回
	 */
	public static void kickGroupMembers(final Context ct, final Group g, List<User> members, final RequstListener l){
		// flag records whether the current user is among the members, which turns the request into
		// leaving the group.
		boolean flag = false;
		JSONObject json = new JSONObject();
		try {
			JSONArray arr = new JSONArray();
			for(User m : members){
				JSONObject member = new JSONObject();
				member.put("ln", m.id);
				member.put("un", m.getName());
				arr.put(member);
				// Finding the current user replaces the array with that member alone and stops the
				// loop, and tip becomes own. For members [A, self, B] the payload is mems=[self],
				// tip=own, so A and B are not removed.
				if(m.id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())){
					flag = true;
					arr = new JSONArray();
					arr.put(member);
					break;
				}
			}
			json.put("id", g.id);
			json.put("name", g.name);
			json.put("cu", userName);
			json.put("tip", flag ? "own" : "remove");
			json.put("mems", arr);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		// A final copy is needed because the callback cannot capture flag, which is reassigned.
		final boolean flag1 = flag;
		requst(ct, "/api/v1/chat_group/managerPerson", json, new RequstListener() {
			
			@Override
			public void success(JSONObject result) {
				// After leaving, the group is dropped locally and its topic unsubscribed; removing
				// other members changes nothing locally.
				if(flag1){
					GroupManager.getInstance(ct).removeGroup(g.id);
					MsgSyncCenter.getInstance(ct).deleteTopic("g/" + g.id);
				}
				if(l != null){
					l.success(result);
				}
			}
			
			@Override
			public void faild(JSONObject result) {
				if(l != null){
					l.faild(result);
				}
			}
			
		
		});
	}
	
	/**
	 * 替换固定群组管理员
	 * @param ct
	 * @param groupId 群id
	 * @param masterName 旧管理员名字
	 * @param masterId 旧管理员id
	 * @param reMasterName 新管理员名字
	 * @param reMasterId 新管理员id
	 * @param l 申请成功回调
	 */
	public static void fixGroupUpdate(Context ct, String groupId, String masterName, String masterId, String reMasterName, String reMasterId, RequstListener l){
		JSONObject json = new JSONObject();
		JSONArray mems = new JSONArray();
		JSONObject value = new JSONObject();
		try {
			// value is put into mems before it is filled; the array holds that same object, so the
			// later puts still reach the payload.
			mems.put(value);
			value.put("masterName", masterName);
			value.put("masterId", masterId);
			value.put("reMasterName", reMasterName);
			value.put("reMasterId", reMasterId);
			json.put("mems", mems);
			json.put("tip", "replaceMaster");	
			json.put("id", groupId);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/chat_group/fixGroupUpdate", json, l);
	}

	/**
	 * 同意、拒绝加群
	 * @param ct
	 * @param groupId 群id
	 * @param groupName 群名称
	 * @param inviterId 邀请人id
	 * @param inviterName 邀请人名字
	 * @param agreae true：接受；false：拒绝
	 */
	public static void groupAgreeOrRefuse(Context ct, 
			String groupId, String groupName, String inviterId, String inviterName, 
			boolean agreae, RequstListener l){
		JSONObject json = new JSONObject();
		try {
			json.put("id", groupId);
			json.put("name", groupName);
			json.put("inviter_id", inviterId);
			json.put("inviter_name", inviterName);
			// invited_id is the current HTTP user and invited_name and cu are the cached name;
			// mark follows agreae.
			json.put("invited_id", MsgSyncCenter.getInstance(ct).getHttpUser());
			json.put("invited_name", userName);
			json.put("cu", userName);
			json.put("mark", agreae ? "AGREE" : "REFUSE");
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/chat_group/agreeOrRefuse", json, l);

	}
	
	/**
	 * 申请加入固定群
	 * @param g 群
	 * @param l 申请成功回调
	 */
	public static void applyFixGroup(Context ct, final Group g, RequstListener l){
		JSONObject json = new JSONObject();
		try {
			// Only groupId is sent; no local state changes.
			json.put("groupId", g.id);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/chat_group/fixGroup_joinApply", json, l);
	}
	
	/***
	 * 固定群管理员添加成员
	 * @param group 群
	 * @param mems 成员的id,name
	 */
	public static void addFixGroupMember(Context ct, Group group,List<User> mems,RequstListener l){
		JSONObject json = new JSONObject();
		try {
			JSONArray arr = new JSONArray();
			// A null mems list gives an empty array instead of failing.
			for(int i = 0; mems != null && i < mems.size(); i++){
				JSONObject member = new JSONObject();
				member.put("ln", mems.get(i).id);
				member.put("un", mems.get(i).getName());
				arr.put(member);
			}
			json.put("id", group.id);
			json.put("name", group.name);
			// The current user's id is read through the shared mainContext rather than ct.
			json.put("cuId", MsgSyncCenter.getInstance(mainContext).getHttpUser());
			json.put("cu", userName);
			json.put("tip", "add");
			// type_status 1 and addFlag 3 are sent as given; fixGroupAgree posts to the same
			// endpoint with addFlag 2.
			json.put("type_status", 1);
			json.put("addFlag", 3);
			json.put("mems", arr);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/chat_group/managerPerson", json, l);
	}
	
	/***
	 * 固定群管理员踢人
	 * @param g 群
	 * @param members 成员的id,name
	 * @param l 操作成功回调
	 */
	public static void kickFixGroupMembers(Context ct, Group g,List<User> members, RequstListener l){
		JSONObject json = new JSONObject();
		try {
			JSONArray arr = new JSONArray();
			for(User m : members){
				JSONObject member = new JSONObject();
				member.put("ln", m.id);
				member.put("un", m.getName());
				arr.put(member);
			}
			json.put("id", g.id);
			json.put("name", g.name);
			json.put("cuId", MsgSyncCenter.getInstance(mainContext).getHttpUser());
			json.put("cu", userName);
			// tip is FIXGROUP_REMOVE, and there is no self-leave handling like kickGroupMembers
			// has.
			json.put("tip", "FIXGROUP_REMOVE");
			json.put("mems", arr);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/chat_group/managerPerson", json, l);
	}
	/**
	 * 固定群管理员同意加群申请
	 * @param ct 
	 * @param group 群id和名称
	 * @param user 申请人id和名称
	 * @param l 同意成功回调
	 */
	public static void fixGroupAgree(Context ct, Group group,User user, RequstListener l){
		JSONObject json = new JSONObject();
		try {
			JSONArray arr = new JSONArray();
				// The single applicant is wrapped in a one-element mems array, the same shape
				// addFixGroupMember sends.
				JSONObject member = new JSONObject();
				member.put("ln", user.id);
				member.put("un", user.getName());
				arr.put(member);
			json.put("id", group.id);
			json.put("name", group.name);
			json.put("cuId", MsgSyncCenter.getInstance(mainContext).getHttpUser());
			json.put("cu", userName);
			json.put("tip", "add");
			json.put("type_status", 1);
			json.put("addFlag", 2 );
			json.put("mems", arr);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/chat_group/managerPerson", json, l);
	}
	/**
	 * 固定群管理员拒绝加群申请
	 * @param ct 
	 * @param group 群id和名字
	 * @param user 申请人id和名字
	 * @param l 拒绝成功回调
	 */
	public static void fixGroupRefuse(Context ct, Group group,User user, RequstListener l){
		JSONObject json = new JSONObject();
		try {
				
			// This endpoint takes flat groupId, groupName and memberId fields rather than a mems
			// array.
			json.put("groupId", group.id);
			json.put("groupName", group.name);
			json.put("memberId", user.id);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		requst(ct, "/api/v1/chat_group/refuseApplyfixGroup", json, l);
	}
	
	/**
	 * 普通群组的各种通知，如:被添加，被移除，群组解散，退出，群组修改
	 * @param json
	 */
	private static void groupNoteic(JSONObject json){
		// Handles GROUP_ events. A JSONException anywhere, for example a mems entry that is not an
		// object, stops the rest of the event and is only logged.
		if(mainContext ==null){
			mainContext = AppContext.getInstance();
		}
		try{
			String sTime = json.optString("sendTime", null);
			long time = getServerTime();
			if(sTime != null){
				DateUtil.str2Date(sTime).getTime();
			}
		
			// msgContent is parsed again from its string form, so this works on a copy of the
			// pushed object.
			JSONObject content = new JSONObject(json.optString("msgContent", ""));
			
			String type = content.optString("type", "");
			// Id, name and remark each try the g_ key first and fall back to the plain key when it
			// is empty.
			String groupId =  content.optString("g_id", "");
			if("".equals(groupId)){
				groupId =  content.optString("groupId", "");
			}
			String groupName =  content.optString("g_name", "");
			if("".equals(groupName)){
				groupName =  content.optString("groupName", "");
			}
			String groupRemark = content.optString("g_remark", "");
			if("".equals(groupRemark)){
				groupRemark =  content.optString("remark", "");
			}
			
			// A cached group's name wins over the pushed name. With no cached group, a type 2
			// group is built from the push so that the update branches below have an object to
			// change.
			Group g = GroupManager.getInstance(mainContext).getGroup(groupId);
			if(g !=null){
				
				groupName =  g.name;
			}else{
				g = new Group(groupId, groupName, 2);
			}
			String inviterId = content.optString("inviter_id", "");
			String inviterName = content.optString("inviter_name", "unknown");
			// Ids that match the current user are shown as 您 (you) in the generated text.
			if(inviterId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())){
				inviterName = "您";
			}
			
			
			String invitedId = content.optString("invited_id", "");
			String invitedName = content.optString("invited_name", "unknown");
			if(invitedId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())){
				invitedName = "您";
			}
			// The text is the inviter, 邀请, the members joined by 、, then 加入讨论组; for example
			// inviter X with mems [A, self] gives X邀请A、您加入讨论组.
			if("GROUP_ADD".equals(type)){

				JSONObject jsonContent = new JSONObject();
				jsonContent.put("type", "sys");
				jsonContent.put("groupName", groupName);
				StringBuffer buf = new StringBuffer();
				buf.append(inviterName).append("邀请");

				JSONArray mems = content.optJSONArray("mems");
				boolean selfAdded = false;
				// With no member list, the text names the current user as the one invited.
				if(mems == null || mems.length() == 0){
					buf.append("您");
				}
				for(int i  = 0; mems != null && i< mems.length(); i++){
					JSONObject member = mems.getJSONObject(i);
					String userName = member.optString("un", "");
					String userId = member.optString("ln", "");
					if(userId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())){
						buf.append("您");
						selfAdded = true;
						// Being among the added members subscribes g/<groupId>, so later group
						// messages arrive.
						MsgSyncCenter.getInstance(mainContext).addTopic("g/" + groupId);
					}else{
						buf.append(userName);
					}
					if(i != mems.length()-1){
						buf.append("、");
					}
				}
				buf.append("加入讨论组");
				jsonContent.put("content", buf.toString());
				// Only the user who was added also gets the line in the system notice list.
				if(selfAdded){
					showSysMsgInList(time, groupId, jsonContent, 0);
				}

				// Every receiver gets the line in the group conversation under chatType 2, and
				// then a type 2 group with the chosen name is saved.
				IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, groupId, false, "kingnode", time, jsonContent, 1);
				msg.targetType = 2;
				noticeList(mainContext, 1, 1, 2, msg);
				MessageManager.getInstance(mainContext).saveIMMessage(msg);
				addChatRefreshAction(msg);
				GroupManager.getInstance(mainContext).saveGroup(new Group(groupId, groupName, 2));

	
			}else if("GROUP_AGREE".equals(type)){
				// The text is the invited name, 通过, the inviter (or 您), then 的邀请加入讨论组, written to
				// the group conversation.
				StringBuffer buf = new StringBuffer();
				buf.append(invitedName).append("通过");
				if(inviterId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())){
					buf.append("您");
				}else{
					buf.append(inviterName);
				}
				buf.append("的邀请加入讨论组");
				JSONObject jsonContent = new JSONObject();
				jsonContent.put("type", "sys");
				jsonContent.put("content", buf.toString());
				IMMessage msg = new IMMessage(UUID.randomUUID().toString(),time, groupId, false, "kingnode", time, jsonContent, 1);
				msg.targetType = 2;
				noticeList(mainContext, 1, 1, 2, msg);
				MessageManager.getInstance(mainContext).saveIMMessage(msg);
				addChatRefreshAction(msg);
	
			
				
			}else if("GROUP_REFUSE".equals(type)){
				// The refusal goes to the notice list twice: once through noticeList with chatType
				// -1, and once through showSysMsgInList with targetType 2, each with the invited
				// id, name and group.
				JSONObject jsonContent = new JSONObject();
				try {
					jsonContent.put("type", "IM_txt");
					jsonContent.put("noticeType", type);
					jsonContent.put("content", invitedName+"拒绝加入讨论组"+groupName);
					jsonContent.put("id", invitedId);
					jsonContent.put("name", invitedName);
					jsonContent.put("groupId", groupId);
					jsonContent.put("groupName", groupName);
				} catch (JSONException e) {
					LogUtil.exception(e);
				}
				IMMessage msg = new IMMessage(UUID.randomUUID()
						.toString(), time, "kingnode", false,
						"kingnode", time, jsonContent,
						1);
				msg.targetType = 2;
				noticeList(mainContext, 1, 1, -1, msg);
				showSysMsgInList(time, groupId, jsonContent, 2);
				MessageManager.getInstance(mainContext).saveIMMessage(msg);	
				addChatRefreshAction(msg);

			}else if("GROUP_REMOVE".equals(type)){

				// name is the remover and reArray lists the removed members; an empty or missing
				// reArray produces no message at all.
				String remover = content.optString("name", "unknown");
				StringBuffer buf = new StringBuffer();
				buf.append(remover).append("将");
				
				JSONArray arr = content.optJSONArray("reArray");
				if(arr!= null && arr.length() != 0){
					for(int i = 0; i < arr.length(); i++){
						JSONObject removed = arr.optJSONObject(i);
						if(removed != null){
							String id = removed.optString("ln", "");
							// If the current user was removed, only a personal system notice is
							// written, the group is dropped locally, its topic unsubscribed and
							// the method returns, so names already appended are discarded and no
							// group-chat line is made.
							if(MsgSyncCenter.getInstance(mainContext).getHttpUser().equals(id)){
								buf = new StringBuffer();
								buf.append(remover).append("将您移出讨论组").append(groupName);
									
								JSONObject jsonContent = new JSONObject();
								jsonContent.put("type", "IM_txt");
								jsonContent.put("content", buf.toString());
								jsonContent.put("noticeType", type);
								jsonContent.put("id", invitedId);
								jsonContent.put("name", remover);
								jsonContent.put("groupId", groupId);
								jsonContent.put("groupName", groupName);
								IMMessage msg = new IMMessage(UUID.randomUUID().toString(),time, "kingnode", false, "kingnode", time, jsonContent, 1);
								msg.targetType = 2;
								MessageManager.getInstance(mainContext).saveIMMessage(msg);
								showSysMsgInList(time, groupId, jsonContent, 0);
								addChatRefreshAction(msg);							
								GroupManager.getInstance(mainContext).removeGroup(groupId);
								MsgSyncCenter.getInstance(mainContext).deleteTopic("g/" + groupId);
								return;
							}else{
								buf.append(removed.optString("un", "unknown"));
								if(i < arr.length() - 1){
									buf.append("、");
								}
							}
						}
					}
					// Otherwise one group-chat line lists the removed names, for example
					// X将A、B移出讨论组.
					buf.append("移出讨论组");
					JSONObject jsonContent = new JSONObject();
					jsonContent.put("type", "sys");
					jsonContent.put("content", buf.toString());
					
					IMMessage msg = new IMMessage(UUID.randomUUID().toString(),time, groupId, false, "kingnode", time, jsonContent, 1);
					msg.targetType = 2;
					noticeList(mainContext, 1, 1, 2, msg);
					MessageManager.getInstance(mainContext).saveIMMessage(msg);
					addChatRefreshAction(msg);									
				}

			
				
			}else if("GROUP_DEL".equals(type)){	
					
				// Dissolution only adds a system notice, then drops the group and its topic; no
				// group-chat line is written.
				JSONObject jsonContent = new JSONObject();
				jsonContent.put("type", "sys");
				jsonContent.put("noticeType", type);
				jsonContent.put("groupId", groupId);
				jsonContent.put("groupName",groupName);
				jsonContent.put("content", "群组已解散");
				showSysMsgInList(time, groupId, jsonContent, 0);
				GroupManager.getInstance(mainContext).removeGroup(groupId);
				MsgSyncCenter.getInstance(mainContext).deleteTopic("g/" + groupId);

			}else if("GROUP_OWN".equals(type)){

				// Another member left: one line goes to the group chat and one to the system
				// notice list.
				String remover = content.optString("name", "unknown");
				JSONObject jsonContent = new JSONObject();
				jsonContent.put("type", "sys");
				jsonContent.put("content", remover+"已退出讨论组");
				jsonContent.put("groupName", groupName);
				IMMessage msg = new IMMessage(UUID.randomUUID().toString(),time, groupId, false, "kingnode", time, jsonContent, 1);
				msg.targetType = 2;
				noticeList(mainContext, 1, 1, 2, msg);
				showSysMsgInList(time, groupId, jsonContent, 0);		
				MessageManager.getInstance(mainContext).saveIMMessage(msg);
				addChatRefreshAction(msg);
				
			}else if("GROUP_UPDATE".equals(type)){
				
				// The new name comes only from g_name, so a push without that key sets an empty
				// name.
				groupName =  content.optString("g_name", "");
				// This branch and the two after it update the cached group, or a new one built
				// from the push when none is cached.
				g.name = groupName;
				GroupManager.getInstance(mainContext).saveGroup(g);
				JSONObject jsonContent = new JSONObject();
				jsonContent.put("type", "sys");
				jsonContent.put("content", inviterName+"已将讨论组名字修改为"+groupName);
				jsonContent.put("groupName", groupName);		
				// This branch writes two group messages: one through showSysMsgInChat with
				// chatType 1, and the one built below with chatType 2.
				showSysMsgInChat(time, groupId, jsonContent, 0);		
				IMMessage msg = new IMMessage(UUID.randomUUID().toString(),time, groupId, false, "kingnode", time, jsonContent, 1);
				msg.targetType = 2;
				noticeList(mainContext, 1, 1, 2, msg);
				MessageManager.getInstance(mainContext).saveIMMessage(msg);
				addChatRefreshAction(msg);	
				
			}else if("GROUP_UPDATE_NAME".equals(type)){
				
				groupName =  content.optString("g_name", "");
				g.name=groupName;
				GroupManager.getInstance(mainContext).saveGroup(g);
				JSONObject jsonContent = new JSONObject();
		
				jsonContent.put("type", "sys");
				jsonContent.put("content", inviterName+"已将讨论组名字修改为"+groupName);
				jsonContent.put("groupName", groupName);
				IMMessage msg = new IMMessage(UUID.randomUUID().toString(),time, groupId, false, "kingnode", time, jsonContent, 1);
				msg.targetType = 2;
				noticeList(mainContext, 1, 1, 2, msg);
				showSysMsgInList(time, groupId, jsonContent, 0);		
				MessageManager.getInstance(mainContext).saveIMMessage(msg);
				addChatRefreshAction(msg);

			}else if("GROUP_UPDATE_REMARK".equals(type)){
				
				// The remark is read from remark only, not from g_remark, and is saved on the
				// group before the notice text uses it.
				String groupRemark1 =  content.optString("remark", "");
				g.remark = groupRemark1;
				GroupManager.getInstance(mainContext).saveGroup(g);
				JSONObject jsonContent = new JSONObject();
				jsonContent.put("type", "sys");
				jsonContent.put("content", inviterName+"已将讨论组公告修改为"+groupRemark1);
				jsonContent.put("groupName", groupName);		
				IMMessage msg = new IMMessage(UUID.randomUUID().toString(),time, groupId, false, "kingnode", time, jsonContent, 1);
				msg.targetType = 2;
				noticeList(mainContext, 1, 1, 2, msg);
				showSysMsgInList(time, groupId, jsonContent, 0);		
				MessageManager.getInstance(mainContext).saveIMMessage(msg);
				addChatRefreshAction(msg);

			}else if("GROUP_SET_ADMIN".equals(type)){
				String reMasterId = content.optString("masterId", "");
				String rMaster = "";
				// masterId matching the current user shows 您, otherwise masterName.
				if(reMasterId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())){
					rMaster = "您";
				}else{
					rMaster =  content.optString("masterName", "");	
				}
				JSONObject jsonContent = new JSONObject();
				jsonContent.put("type", "sys");
				jsonContent.put("content", rMaster+"已被设置为管理员");
				jsonContent.put("groupName", groupName);
				IMMessage msg = new IMMessage(UUID.randomUUID().toString(),time, groupId, false, "kingnode", time, jsonContent, 1);
				msg.targetType = 2;
				noticeList(mainContext, 1, 1, 2, msg);
				showSysMsgInList(time, groupId, jsonContent, 0);		
				MessageManager.getInstance(mainContext).saveIMMessage(msg);
				addChatRefreshAction(msg);

			}
			
		}catch(JSONException e){
			LogUtil.exception(e);
		}

	}


	
	

	/**
	 * 固定群组的各种通知，如:被添加，被移除，群组解散，群组修改
	 * @param json
	 */
	private static void fixGroupNoteic(JSONObject json){
		
		// Handles FIXGROUP_ events, reading groupId and groupName directly, with fallbacks only
		// for apply and refuse events.
		if(mainContext ==null){
			mainContext = AppContext.getInstance();
		}
		try{
			String sTime = json.optString("sendTime", null);
			long time = getServerTime();
			if(sTime != null){
				DateUtil.str2Date(sTime).getTime();
			}

		
			JSONObject content = new JSONObject(json.optString("msgContent", ""));
			String type = content.optString("type","");
			String groupId = content.optString("groupId","");
			String groupName = content.optString("groupName", "");
			String applyPersonId = content.optString("applyPersonId", "");
			String applyPersonName = content.optString("applyPersonName", "");
			String adminId = content.optString("adminId", "");
			String adminName = content.optString("adminName", "");
		

			// Every event first saves a type 1 group with the pushed id and name, before the type
			// is examined; the dissolve, forbid and self-removal branches then remove it again.
			GroupManager.getInstance(mainContext).saveGroup(new Group(groupId, groupName, 1));
			
			// The current user as admin is shown as 您 unless the pushed adminName is literally
			// admin.
			if(adminId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())&&!"admin".equals(adminName)){
				adminName = "您";
			}
			// Apply and refuse events may carry g_id, g_name, userId and userName instead; these
			// fill the local values only where the primary keys were empty.
			if("FIXGROUP_APPLY".equals(type) || "FIXGROUP_REFUSE".equals(type)){
				if("".equals(groupId)){
					groupId = content.optString("g_id","");
				}
				if("".equals(groupName)){
					groupName = content.optString("g_name", "");
				}
				if("".equals(applyPersonId)){
					applyPersonId = content.optString("userId","");
				}
				if("".equals(applyPersonName)){
					applyPersonName = content.optString("userName", "");
				}
					
			}
			// One jsonContent object is shared by every branch; branches that call both show
			// methods pass the same object to each.
			JSONObject jsonContent = new JSONObject();
			jsonContent.put("type", "sys");
			jsonContent.put("noticeType", type);
			jsonContent.put("groupId", groupId);
			jsonContent.put("groupName", groupName);
			// A name change adds only a chat line, with targetType 1.
			if("FIXGROUP_UPDATE".equals(type)){
				jsonContent.put("content", "群组名字变更为"+groupName);
				showSysMsgInChat(time, groupId, jsonContent, 1);
				
			}else if("FIXGROUP_DEL".equals(type)){
				
				jsonContent.put("content", "群组已解散");
				// Dissolve and forbid both write a system notice, drop the group and unsubscribe
				// g/<groupId>.
				showSysMsgInList(time, groupId, jsonContent, 0);
				GroupManager.getInstance(mainContext).removeGroup(groupId);
				MsgSyncCenter.getInstance(mainContext).deleteTopic("g/" + groupId);

			}else if("FIXGROUP_FORBIDDEN".equals(type)){

				jsonContent.put("content", "您所在的"+groupName+"群组被禁用了");
				showSysMsgInList(time, groupId, jsonContent, 0);
				GroupManager.getInstance(mainContext).removeGroup(groupId);
				MsgSyncCenter.getInstance(mainContext).deleteTopic("g/" + groupId);
				
			}else if("FIXGROUP_ACTIVE".equals(type)){

				jsonContent.put("content", "您所在的"+groupName+"群组被启用了");
				showSysMsgInList(time, groupId, jsonContent, 0);
				// Activation subscribes the topic again; the group record was already saved at the
				// top.
				MsgSyncCenter.getInstance(mainContext).addTopic("g/" + groupId);
				
			}else if("FIXGROUP_SET_ADMIN".equals(type)){
				// Setting and cancelling admin rights both write a chat line (targetType 1) and a
				// system notice (targetType 0).
				jsonContent.put("content", "您已被设置为管理员");
				showSysMsgInChat(time, groupId, jsonContent, 1);
				showSysMsgInList(time, groupId, jsonContent, 0);

			}else if("FIXGROUP_CANCLE_ADMIN".equals(type)){
				jsonContent.put("content", "您的管理员权限已被取消");	
				showSysMsgInChat(time, groupId, jsonContent, 1);
				showSysMsgInList(time, groupId, jsonContent, 0);

			}else if("FIXGROUP_ADD".equals(type)){
				// Like GROUP_ADD, but the text ends in 加入群组. The system-list line is written for
				// an added current user, and again when the current user is the admin; the chat
				// line is always written.
				StringBuffer buf = new StringBuffer();
				buf.append(adminName).append("邀请");
				boolean selfAdded = false;
	
				JSONArray mems = content.optJSONArray("mems");
				for(int i  = 0; mems != null && i< mems.length(); i++){
					JSONObject member = mems.getJSONObject(i);
					String userId = member.optString("ln", "");
					String userName = member.optString("un", "");
					if(userId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())){
						buf.append("您");
						selfAdded = true;
						MsgSyncCenter.getInstance(mainContext).addTopic("g/" + groupId);
					}else{
						buf.append(userName);
					}
					if(i != mems.length()-1){
						buf.append("、");
					}
				}
				buf.append("加入群组");
				jsonContent.put("content", buf.toString());
				if(selfAdded){
					showSysMsgInList(time, groupId, jsonContent, 0);
				}
				if(adminId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())){
					showSysMsgInList(time, groupId, jsonContent, 0);
				}
				showSysMsgInChat (time, groupId, jsonContent, 1);

			}else if("FIXGROUP_REMOVE".equals(type)){
				StringBuffer buf = new StringBuffer();
				buf.append(adminName).append("将");

				// Self-removal returns early, as in GROUP_REMOVE; otherwise the names are joined
				// with 、 and the admin also gets a system notice.
				JSONArray mems = content.optJSONArray("mems");

				for(int i  = 0; mems != null && i< mems.length(); i++){
					JSONObject member = mems.optJSONObject(i);
					String userId = member.optString("ln", "");
					String userName = member.optString("un", "");
					if(userId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())){
						buf = new StringBuffer();
						buf.append(adminName).append("将您移出群组"); 
						jsonContent.put("content", buf.toString());
						showSysMsgInList(time, groupId, jsonContent,0);		
						GroupManager.getInstance(mainContext).removeGroup(groupId);
						MsgSyncCenter.getInstance(mainContext).deleteTopic("g/" + groupId);
						return;
					}else{
						buf.append(userName);
					}
					if(i != mems.length()-1){
						buf.append("、");
					}
				}
				buf.append("移出群组");
				jsonContent.put("content", buf.toString());
				if(adminId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())){
					showSysMsgInList(time, groupId, jsonContent,0);
				}
				showSysMsgInChat(time, groupId, jsonContent,1);

			}else if("FIXGROUP_APPLY".equals(type)){
				
				// An application reaches the admin as a system notice carrying the applicant's id
				// and name.
				jsonContent.put("content", applyPersonName+"申请加入群组");
				jsonContent.put("applyPersonId", applyPersonId);
				jsonContent.put("applyPersonName", applyPersonName);
				showSysMsgInList(time, groupId, jsonContent, 0);	

			}else if("FIXGROUP_AGREE".equals(type)){
				
				if(applyPersonId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())){ //申请人本人收到的消息
					jsonContent.put("content", adminName+"通过您的群组申请");
					showSysMsgInList(time, groupId, jsonContent, 0);		
					MsgSyncCenter.getInstance(mainContext).addTopic("g/" + groupId);
				}else{
					jsonContent.put("content", applyPersonName+"通过"+adminName+"的审批加入群组");
				}
				// Both the applicant and the other members get this chat line with targetType 0;
				// only the applicant subscribes the topic.
				showSysMsgInChat(time, groupId, jsonContent, 0);
				
			}else if("FIXGROUP_REFUSE".equals(type)){
				
				// A refusal is written only as a system notice.
				jsonContent.put("content", "群组申请被拒绝");	
				showSysMsgInList(time, groupId, jsonContent, 0);	
				
			}

		}catch(JSONException e){
			e.printStackTrace();
		}
		
	}
	/**
	 * 在系统通知列表中显示系统消息
	 * @param time
	 * @param groupId
	 * @param sysMsg
	 * @param targetType
	 */
	private static void showSysMsgInList(long time, String groupId,
			JSONObject sysMsg, int targetType) {
		// Stores a message whose sender and target are both the fixed system id, with chatType -1,
		// so every such notice is keyed the same way in noticeList; targetType distinguishes the
		// kind.
		if(mainContext ==null){
			mainContext = AppContext.getInstance();
		}
		IMMessage msg = new IMMessage(UUID.randomUUID().toString(),time, "kingnode", false, "kingnode", time, sysMsg, 1);
		msg.targetType = targetType;
		noticeList(mainContext, 1, 1, -1, msg);
		MessageManager.getInstance(mainContext).saveIMMessage(msg);
		addChatRefreshAction(msg);
	}
	/**
	 * 在群组的聊天中显示系统消息
	 * @param time
	 * @param groupId
	 * @param sysMsg
	 * @param targetType
	 */
	public static void showSysMsgInChat(long time, String groupId,
			JSONObject sysMsg, int targetType) {
		// Stores a message whose target is the group, with chatType 1, so it shows in that group's
		// conversation.
		if(mainContext ==null){
			mainContext = AppContext.getInstance();
		}
		IMMessage msg = new IMMessage(UUID.randomUUID().toString(),time, groupId, false, "kingnode", time, sysMsg, 1);
		msg.targetType = targetType;
		noticeList(mainContext, 1, 1, 1, msg);
		MessageManager.getInstance(mainContext).saveIMMessage(msg);
		addChatRefreshAction(msg);
	}
	
	/**
	 * Maps localId to the outgoing payload while a send is in flight.
	 */
	private static Map<String, JSONObject> mapChatMsgSending = new HashMap<String, JSONObject>();
	public static boolean isSending(String localId){
		// True while a send for this localId awaits its result; both callbacks remove the entry.
		return mapChatMsgSending.get(localId) != null;
	}
	

	/**
	 * 聊天消息发送
	 * @param ct
	 * @param user 接收的人或群组，type：0、3：个人；1：固定群组；其他：自由群组
	 * @param msg 消息内容
	 * @param l
	 */
	public static void sendChatMsg(Context ct, User user, final IMMessage msg, final RequstListener l){
		JSONObject json = new JSONObject();
		try{
			String id = user.id;
			// Types 0 and 3 go to one receiver through a receivers array with mk chat; type 1 uses
			// group_id with mk fixGroup, and any other type uses group_id with mk group, both also
			// adding the group name.
			if(0 != user.type && 3 != user.type){
				if(1 == user.type){
					json.put("group_id", id);
					msg.content.put("mk", "fixGroup");
					msg.content.put("groupName", user.getName());
				}else{
					json.put("group_id", id);
					msg.content.put("mk", "group");
					msg.content.put("groupName", user.getName());
				}
			}else{
				JSONArray receivers = new JSONArray();
				receivers.put(id);
				json.put("receivers", receivers);
				msg.content.put("mk", "chat");
			}
			// rids and senderName are written into msg.content itself, so the caller's message
			// keeps them; the payload gets a copy made after that.
			msg.content.put("rids", id);
			msg.content.put("senderName", userName);
			JSONObject msgContent = new JSONObject(msg.content.toString());
			json.put("msgContent", msgContent);
			json.put("sender", MsgSyncCenter.getInstance(ct).getHttpUser());
			// Only the copy's text is escaped with string2Unicode, so msg.content keeps the plain
			// text. A content without a type throws here and is only logged, and the request is
			// still sent.
			if("IM_txt".equals(msg.content.getString("type"))){
				String content = msg.content.getString("content");
				content = string2Unicode(content);
				msgContent.put("content", content);
				json.put("msgContent", msgContent);
			}
		}catch(JSONException e){
			LogUtil.exception(e);
		}
		
		// Registered before the request starts, so isSending returns true for the whole round
		// trip.
		mapChatMsgSending.put(msg.localId, json);
		final long tick = System.currentTimeMillis();
		requst(ct, "/mchl/sendMsg", json, new RequstListener() {
			
			@Override
			public void success(JSONObject result) {
				mapChatMsgSending.remove(msg.localId);
				// A reply without sendTime falls back to a fixed time string.
				Date dt = DateUtil.str2Date(result.optString("sendTime", "2015-09-21 16:03:50"));
				// Example: the round trip took 200 ms and the server time is 300 ms behind local
				// now, so timeSpan = -300 + 100 = -200, and getServerTime returns local time minus
				// 200 ms.
				long trans = System.currentTimeMillis() - tick;
				// 按请求往返时间的一半估算与服务器的时间差
				timeSpan = dt.getTime() - new Date().getTime() + trans/2;

				if(l != null){
					l.success(result);
				}
			}
			
			@Override
			public void faild(JSONObject result) {
				mapChatMsgSending.remove(msg.localId);
				if(l != null){
					l.faild(result);
				}
				
			}
		});
		
	}

	public static long getServerTime(){
		// Local time corrected by the offset from the last successful send.
		return new Date().getTime() + timeSpan;
	}
	

	public static IMMessage parse(Context ct, JSONObject json) {
		if(json == null){
			return null;
		}
		String localId = json.optString("msgID", "");
		// A repeat flag alone does not drop a message; it must also already be stored under its
		// msgID.
		if(json.optBoolean("isRepeat", false) && MessageManager.getInstance(ct).exist(localId)){
			return null;
		}
		String sTime = json.optString("sendTime", null);
		long time = getServerTime();
		if(sTime != null){
			// The pushed sendTime wins; without it the corrected local clock is used. The same
			// value also becomes the message's serviceId.
			time = DateUtil.str2Date(sTime).getTime();//转换时间
		}
		long serviceId = time;
		boolean sendFlag = false;
		String senderId = json.optString("sender", "");
		// For one-to-one messages the conversation is the sender; the group kinds replace targetId
		// with rids below.
		String targetId = senderId;
        JSONObject jsonContent = json.optJSONObject("msgContent"); 
		if(jsonContent == null){
			return null;
		}
		
		//用户信息处理
		String senderImg = jsonContent.optString("senderImg","");
		// Each message refreshes the sender's avatar from senderImg, which is also kept in
		// DataCache, and fills in the name only while it is still unknown.
		User user = UserManager.getInstance(ct).getUserById(targetId);
		user.imgUrl = senderImg;
		DataCache.getInstance().put("senderImg", senderImg);
		UserManager.getInstance(ct).saveUser(user);
		if("unknown".equals(user.getName())){
			user.setName(jsonContent.optString("senderName", ""));
			UserManager.getInstance(ct).saveUser(user);
		}

		int targetType = 0;
		
		// 群组对象赋值
		if("group".equalsIgnoreCase(jsonContent.optString("mk", "chat"))){
			
			targetId = jsonContent.optString("rids", "");
			
			Group g = GroupManager.getInstance(ct).getGroup(targetId);
			
			if(g == null){
				g = new Group(targetId, jsonContent.optString("groupName", "unknown"), 2);
			}
			
			GroupManager.getInstance(ct).saveGroup(g);
			targetType = 2;
		}else if("fixGroup".equalsIgnoreCase(jsonContent.optString("mk", "chat"))){
			targetId = jsonContent.optString("rids", "");
			Group g = GroupManager.getInstance(ct).getGroup(targetId);
			if(g == null){
				g = new Group(targetId, jsonContent.optString("groupName", "unknown"), 1);
			}
			GroupManager.getInstance(ct).saveGroup(g);
			targetType = 1;
		}
		
		int status = 0;
		String msgType = jsonContent.optString("type", "IM_txt");
		// Text and share messages get status 1; any other type gets 0.
		if ("IM_txt".equals(msgType)
				|| "IM_share".equals(msgType)) {// 文字和分享消息内容，直接显示出来
			status = 1;
		}
		// sendFlag false marks the message as received rather than sent.
		IMMessage msg = new IMMessage(localId, serviceId , targetId, sendFlag, senderId, time, jsonContent, status);
		msg.targetType = targetType;
		Log.d("xxx", "Center:"+msg.targetType);
		return msg;
	}
	
	
	/**
	 * Updates or creates the Notice for msg.targetId and chatType, saves it and queues it for the
	 * notice broadcast; synchronized so that concurrent handlers do not lose counts.
	 */
	public static synchronized void noticeList(Context ct, int type, int count, int chatType, IMMessage msg){
		Notice notice =  NoticeManager.getInstance(ct).getNotice(msg.targetId,chatType);
		String sender = "";
		// The preview shows 我 (me) for the user's own messages, otherwise the stored name of the
		// sender.
		if(msg.senderId.equals(MsgSyncCenter.getInstance(ct).getHttpUser())){
			sender = "我";
		}else{
			User user = UserManager.getInstance(ct).getUserById(msg.senderId);
			sender = user.getName();
		}
		if(notice == null){
			notice = new Notice(msg.targetId, chatType, 0, msg.time, "", 0, "", sender);
		}else{
			notice.sender = sender;
		}
		
		
		// type 0 sets the unread count to count; any other type adds to it, treating -1 as 0.
		// Example: msgCount -1 and count 1 give 1, and msgCount 3 gives 4.
		if(type == 0){
			notice.msgCount = count;
		}else{
			if(-1 == notice.msgCount){
				notice.msgCount = 0;
			}
			notice.msgCount += count;
		}
		// An older message still changes the count but never replaces the newer preview or time.
		// The preview is msg.content with senderId added, which also changes the message's own
		// content before it is saved.
		if(msg.time >= notice.time){
			try {
				msg.content.put("senderId", msg.senderId);
				notice.content = msg.content.toString();
			} catch (JSONException e) {
				LogUtil.exception(e);
			}
			notice.time = msg.time;
		}
		
		NoticeManager.getInstance(ct).saveNotice(notice);
		
		addKimRefreshAction(notice);
	}
	/**
	 * 单聊消息撤回处理
	 * @param ct
	 * @param jsonItem
	 */
	public static void handleSingleWithdraw(Context ct, JSONObject jsonItem) {
		// With a chat screen in front, a broadcast lets it handle the withdrawal. Otherwise the
		// stored message becomes a sys line saying the sender withdrew a message, the sender's
		// notice preview gets the same text as IM_txt, and a background broadcast is sent.
		JSONObject content = jsonItem.optJSONObject("msgContent");
		String  msgId = content.optString("msgId","");
		if(ChatActivity.isForeground){
			Intent intent = new Intent(IMPubConstant.ACTION_SINGLE_WITHDRAW_MESSAGE);
			intent.setPackage(ct.getPackageName());
			intent.putExtra("immessage.id", msgId);
			intent.putExtra("sender", "OTHER");
			intent.putExtra("senderId", content.optString("senderId", ""));
			ct.sendBroadcast(intent);
		}else{
			String senderId = content.optString("senderId","");
			User user = UserManager.getInstance(ct).getUserById(senderId);
			JSONObject updateContent = getWithDrawJsonObject(user.getName(), "sys");
			MessageManager.getInstance(ct).updateMessageContent(msgId,updateContent);
			JSONObject noticeContent = getWithDrawJsonObject(user.getName(), "IM_txt");
			// The notice is looked up by senderId, which is the conversation id for one-to-one
			// chats.
			NoticeManager.getInstance(ct).updateNoticContent(senderId, noticeContent.toString());
			Intent intentToKim = new Intent(IMPubConstant.ACTION_BACKGROUND_WITHDRAW_MESSAGE_KIM);
			intentToKim.putExtra("senderId", senderId);
			intentToKim.setPackage(ct.getPackageName());
			ct.sendBroadcast(intentToKim);
				
		}
		
	}
	
	/**
	 * 群聊消息撤回处理
	 * @param ct
	 * @param jsonItem
	 */
	public static void handleGroupWithdraw(Context ct, JSONObject jsonItem) {
		// Same flow as handleSingleWithdraw, but the notice updated is the group's, and both
		// broadcasts also carry groupId.
		JSONObject content = jsonItem.optJSONObject("msgContent");
		String  msgId = content.optString("msgId","");
		String groupId = content.optString("groupId");
		if(ChatActivity.isForeground){
			Intent intent = new Intent(IMPubConstant.ACTION_GROUP_WITHDRAW_MESSAGE);
			intent.setPackage(ct.getPackageName());
			intent.putExtra("immessage.id", msgId);
			intent.putExtra("sender", "OTHER");
			intent.putExtra("senderId", content.optString("senderId", ""));
			intent.putExtra("groupId", groupId);
			ct.sendBroadcast(intent);
		}else{
			String senderId = content.optString("senderId","");
			User user = UserManager.getInstance(ct).getUserById(senderId);
			JSONObject updateContent = getWithDrawJsonObject(user.getName(), "sys");
			MessageManager.getInstance(ct).updateMessageContent(msgId,updateContent);
			JSONObject noticeContent = getWithDrawJsonObject(user.getName(), "IM_txt");
			NoticeManager.getInstance(ct).updateNoticContent(groupId, noticeContent.toString());
			Intent intentToKim = new Intent(IMPubConstant.ACTION_BACKGROUND_WITHDRAW_MESSAGE_KIM);
			intentToKim.putExtra("senderId", senderId);
			intentToKim.putExtra("groupId", groupId);
			intentToKim.setPackage(ct.getPackageName());
			ct.sendBroadcast(intentToKim);
				
		}
	}
	private static JSONObject getWithDrawJsonObject(String user, String type) {
		// Builds {type, content}, with the text being the user's name followed by 撤回了一条消息.
		JSONObject content = new JSONObject();
		try {
			content.put("type", type);
			content.put("content", user+ "撤回了一条消息");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	/**
	 * unicode处理
	 * @param unicode
	 * @return
	 */
	public static String unicode2String(String unicode){  
	    if(unicode.startsWith("\\u")){  
	        StringBuffer string = new StringBuffer();  
	        String[] hex = unicode.split("\\\\u");  
	        for (int i = 1; i < hex.length; i++) {  
	            // Each part must be pure hex; any other character makes parseInt throw
	            // NumberFormatException, which is not caught here.
	            int data = Integer.parseInt(hex[i], 16);  
	            string.append((char) data);  
	        }  
	        return string.toString();  
	    }else{  
	        return unicode;  
	    }  
	} 
	
	public static String string2Unicode(String string) {  
        StringBuffer unicode = new StringBuffer();  
      
        for (int i = 0; i < string.length(); i++) {  
      
            char c = string.charAt(i);   
      
            unicode.append("\\u" + Integer.toHexString(c));  
        }  
      
        return unicode.toString();  
    }  
	//聊天消息更新已读状态。
    public static void updateReadFlag(Context ct,List<String> list_localid,String groupId,final RequstListener l){
    	// An empty groupId leaves the groupId key out, which is the form used for one-to-one
    	// chats.
    	JSONObject json = new JSONObject();
 
    	JSONArray array = new JSONArray();
 	    for (String string : list_localid) {
 	    	array.put(string);
		}
    	try {
			json.put("msgIds", array);
			if(!"".equals(groupId))
				json.put("groupId", groupId);
		} catch (JSONException e) {
			LogUtil.exception(e);
			}
    	requst(ct, "/mchl/msgReadStatus", json,new RequstListener() {
				
				@Override
				public void success(JSONObject arg0) {
					
					if(null != l){
						l.success(arg0);
					}
				}
				
				@Override
				public void faild(JSONObject arg0) {
					
					if(null != l){
						l.faild(arg0);
					}
				
				}
			});
    
    }
	
	
	/**
	 * 推送消息处理
	 * @param imMessage
	 */
	private static void addChatRefreshAction(IMMessage imMessage) {
	    // Queues the message for the next batched ACTION_NEW_MESSAGE broadcast.
	    Log.i("test","onPull addChatRefreshAction : " + imMessage.localId);
		getMsgBufferContainer().pushTask(imMessage);
	}
	
	/**
	 * Parcelable (id, type) key of a Notice, so notice broadcasts name which notices changed
	 * without carrying their contents.
	 */
	public static class NoticSign implements Parcelable {
		public String id;
		public int type;
		
		public NoticSign(String id, int type){
			this.id = id;
			this.type = type;
		}
		
		public NoticSign(Notice notice){
			this(notice.id, notice.type);
		}

		/**
		 * Keeps the first entry of each (type, id) pair in list order and skips null notices.
		 * Example: [(a,0), (b,2), (a,0)] gives [(a,0), (b,2)]. A null list returns null.
		 */
		public static List<NoticSign> getNoticeSignList(List<Notice> list) {
			if(list == null){
				return null;
			}
			
			List<NoticSign> noticSigns = new ArrayList<>();
			for (Notice notice : list) {
				if(notice != null){
					boolean exist = false;
					for (NoticSign noticSign : noticSigns) {
						if(noticSign.type == notice.type && noticSign.id.equals(notice.id)){
							exist = true;
							break;
						}
					}
					
					if(!exist){
						noticSigns.add(new NoticSign(notice));
					}
				}
			}
			
			return noticSigns;
		}

	    /**
	     * Reads in the same order writeToParcel writes: the id string first, then the type int.
	     */
	    protected NoticSign(Parcel in) {
	    	this(in.readString(), in.readInt());
	    }

	    public static final Creator<NoticSign> CREATOR = new Creator<NoticSign>() {
	        @Override
	        public NoticSign createFromParcel(Parcel in) {
	            return new NoticSign(in);
	        }

	        @Override
	        public NoticSign[] newArray(int size) {
	            return new NoticSign[size];
	        }
	    };

	    @Override
	    public int describeContents() {
	        return 0;
	    }

	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	        dest.writeString(id);
	        dest.writeInt(type);
	    }
	}
	/**
	 * 推送通知处理
	 * @param notice
	 */
	private static void addKimRefreshAction(Notice notice) {
		// Queues the notice for the next batched ACTION_UPDATE_NOTICE broadcast.
		getNoticefferContainer().pushTask(notice);
	}
	
	private static BufferContainer<IMMessage> getMsgBufferContainer() {
		if(msgBufferContainer == null){
			// The adapter reports REFRESH_CYCLE as its cycle and receives each batch of pushed
			// messages.
			msgBufferContainer = new BufferContainer<>(new BufferAdapter<IMMessage>() {

				@Override
				public long getCycle() {
					return REFRESH_CYCLE;
				}

				@Override
				public void onPull(List<IMMessage> list) {
					Log.i("IMMessageTest","getMsgBufferContainer onPull list : " + list.size());
					Intent msgIntent = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
					msgIntent.setPackage(mainContext.getPackageName());
					// The cast requires the container to hand over an ArrayList; the whole list is
					// sent under immessage.key.
					msgIntent.putParcelableArrayListExtra("immessage.key", 
							(ArrayList<? extends Parcelable>) list);
					mainContext.sendBroadcast(msgIntent);
				}
			});	
		}
		return msgBufferContainer;
	}
	private static BufferContainer<Notice> getNoticefferContainer() {
		if(noticeBufferContainer == null){
			noticeBufferContainer = new BufferContainer<>(new BufferAdapter<Notice>() {

				@Override
				public long getCycle() {
					return REFRESH_CYCLE;
				}

				@Override
				public void onPull(List<Notice> list) {
				    Log.i("test","getNoticefferContainer onPull list : " + list.size());
				    // Only the deduplicated id/type pairs are broadcast, under the notices key.
				    ArrayList<? extends Parcelable> noticSigns = (ArrayList) NoticSign.getNoticeSignList(list);
					if(list != null){
						Intent noticeIntent = new Intent(IMPubConstant.ACTION_UPDATE_NOTICE);
						noticeIntent.setPackage(mainContext.getPackageName());
						noticeIntent.putParcelableArrayListExtra("notices", noticSigns);
						mainContext.sendBroadcast(noticeIntent);		
					}
				}
			});
		}
		return noticeBufferContainer;
	}

}
