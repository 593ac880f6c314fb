/*
 * Receives a broadcast that starts a pull of pending push messages for this app, then sorts each
 * fetched JSON item on a pool thread. Withdrawals and IM traffic go to IMMsgCenter, and
 * avatar-change notices purge cached and on-disk head images. Portal pushes go to mxmPush, which
 * shows a dialog or system notification and may log the user out. Ordinary portal items are also
 * posted to mHandler; while the screen is locked, parse turns the item into an IMMessage, which is
 * shown as a chat notification unless do-not-disturb is on. mContext is set on each receive and
 * shared with the handler.
 */
package com.selvono.receiver;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.selvono.AppContext;
import com.selvono.activity.AlertDialogActivity;
import com.selvono.activity.fragment.HomePageFragment;
import com.selvono.data.db.DbOpenHelper;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.BitmapCache;
import com.selvono.im.util.DateUtil;
import com.selvono.im.util.ImageUtil;
import com.selvono.im.util.ListImageCache;
import com.selvono.im.util.MD5Util;
import com.selvono.im.util.Util;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.AppManager;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.xsimple.hc.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMsgReceiver extends BroadcastReceiver {

    public static final String TAG = "PushMsg";
    /**
     * Offset added to the device clock by getServerTime; nothing in this class changes it from 0.
     */
    private static long        timeSpan  = 0;
    /**
     * Public static flag set true whenever a portal push asks the home page to load its new-image
     * marker; it is not reset in this class.
     */
    static public Boolean isShow = false;
    /**
     * Written at the start of each onReceive and read later by mHandler and the avatar path, so a
     * newer broadcast replaces the context they use.
     */
    protected Context mContext;
    
    @Override  
    public void onReceive(final Context ct, Intent intent) {  
    	mContext = ct;
    	String packageName = intent.getStringExtra("package");
    	// Only broadcasts whose package extra equals this app's package start a sync; a missing
    	// extra fails the equals check and the broadcast is ignored.
    	if(ct.getPackageName().equals(packageName)) {
			MsgSyncCenter.getInstance(ct).startGetMsg(new MsgSyncCenter.GetMsgCallback() {
				
				@Override
				public void newMsg(final JSONArray msgs) {
					// Items are handled on the shared thread pool, off the callback's thread, so
					// file deletes and database work run there.
					AppContext.hcThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							for(int i = 0; i < msgs.length(); i++) {
								JSONObject jsonItem = msgs.optJSONObject(i);
								if(jsonItem != null) {
									LogUtil.d(TAG, jsonItem.toString());
									
									JSONObject msgContent = jsonItem.optJSONObject("msgContent");
									if(msgContent == null) {
										continue;
									}
									// An item carrying an appkey is kept only when it equals the
									// literal below; an absent or empty appkey passes.
									if(!"".equals(msgContent.optString("appkey")) && !"YOUR_APP_KEY".equals(msgContent.optString("appkey"))) {
										continue;
									}
									
									// Upgrade notices whose newUrl points at a .plist are dropped,
									// so only other upgrade links reach mxmPush.
									if("UPGRADE".equals(msgContent.optString("type")) && msgContent.optString("newUrl").contains(".plist")) {
										continue;
									}
									
									String type = msgContent.optString("type", "");
									String userId = msgContent.optString("userId", "");
									if("MESSAGE_WITHDRAWAL_SINGLE_CHAT".equals(type)) {//撤回单聊消息
										IMMsgCenter.handleSingleWithdraw(ct, jsonItem);
									} else if("MESSAGE_WITHDRAWAL_GROUP_CHAT".equals(type)) {//撤回群聊消息
										IMMsgCenter.handleGroupWithdraw(ct, jsonItem);
									} else {
										String sdPath = Environment.getExternalStorageDirectory().getPath();   
										// Local avatar copies live as userId.jpg and userId.png in
										// the app's external cache file folder, built from the
										// storage root.
										String imgPath = sdPath + "/Android/data/" +  mContext.getPackageName() + "/" + "cache" + "/" + "file" + "/";
										if(type.equals("VCARD_IMAGE_UPDATED")){//头像更改同步
											String imagUrl = IMMsgCenter.empImgAddrPath+"/uf/employee/photo/"+userId+".jpg";
											// Evicts the server avatar URL from both Universal
											// Image Loader caches so the next load fetches it
											// again.
											MemoryCacheUtils.removeFromCache(imagUrl, ImageLoader.getInstance().getMemoryCache());
									    	DiskCacheUtils.removeFromCache(imagUrl, ImageLoader.getInstance().getDiskCache());
											// Both names are checked by canonical path. If userId
											// holds separators or .. that lead outside imgPath,
											// nothing is deleted, because inImgDir needs both
											// checks to pass.
											boolean inImgDir = isInsideDir(imgPath, new File(imgPath + userId + ".jpg"))
													&& isInsideDir(imgPath, new File(imgPath + userId + ".png"));
											if(inImgDir && fileIsExists(imgPath +userId+".jpg" )){
												File imgFile = new File(imgPath +userId+".jpg");
												imgFile.delete();
												
												ImageUtil.remove(ct, imgPath + userId + ".jpg", ImageUtil.IMAGE_TYPE.ME_HEAD);
												
												ListImageCache.getCache().remove(userId);
											}
											if(inImgDir && fileIsExists(imgPath +userId+".png" )){
												File imgFile = new File(imgPath +userId+".png");
												imgFile.delete();
												
												ImageUtil.remove(ct, imgPath + userId + ".png", ImageUtil.IMAGE_TYPE.ME_HEAD);
												
												ListImageCache.getCache().remove(userId);
											}
											
											// Avatar updates end here and never reach the IM or
											// portal branches.
											continue;
										}
										// A prefix match sends every IM, friend, group and
										// fixed-group event, such as type IM_txt, to IMMsgCenter.
										if(type.startsWith("IM_") || type.startsWith("FRIEND_") || type.startsWith("GROUP_") || type.startsWith("FIXGROUP_")) {//处理im消息
											IMMsgCenter.handleMsg(ct, jsonItem);
										}else if("dwline".equals(type)||"clearClient".equals(type)||"clearDevice".equals(type)){
											mxmPush(mContext, msgContent, jsonItem);
										} else {//处理移动门户推送
											// Any other type counts as a portal push: mxmPush
											// surfaces it, then the item is queued to mHandler for
											// the locked-screen chat notification.
											mxmPush(mContext, msgContent, jsonItem);
												Message message = mHandler.obtainMessage();
												message.what = 1;
												// The handler reads the item carried by the
												// message, so each item keeps its own data.
												message.obj = jsonItem;
												mHandler.sendMessage(message);
										}
									}
								}
							}
						}
					});
					
				}
				
				@Override
				public void err(JSONObject error) {
					
				}
			});
		} 
    }  
 
    /**
     * Picks how a portal push is surfaced from msgContent.type, held in notificationUri. URL
     * pushes always post a notification. Other pushes depend on whether the app is in the
     * background and the keyguard is up. dwline, clearClient and clearDevice end in logOut.
     */
    public static  void mxmPush(Context mContext,JSONObject msgContent,JSONObject json_mxm){
    	String notificationUri = msgContent.optString("type", "");
    	String notificationMessage = msgContent.optString("message", "");
    	String notificationTitle = msgContent.optString("title", "");
    	String value = msgContent.optString("url", "");
    	Boolean isMqttLogout	= msgContent.optBoolean("mqtt_logout", false);
    	// clearClient closes the database and wipes cached files before any display logic, so it
    	// happens in foreground and background alike.
    	if("clearClient".equals(notificationUri)) {
    		DbOpenHelper.getInstance(mContext).closeDB();
    		FilePathUtils.deleteAllCacel();
    	}
    	
    	if("URL".equals(notificationUri)){
    		// The notification id depends on the target, so each category replaces its own earlier
    		// notice. For example, value db_oa gives 252, and any unlisted value shares 250.
    		int nId = 250;
    		if ("qsnrList".equals(value)) {
    			nId = 251;
    		}else if("db_oa".equals(value)){
    			nId = 252;
    		}else if ("db_erp".equals(value)) {
    			nId = 253;
    		}else if ("oa_news".equals(value)) {
    			nId = 254;
    		}
    		Intent i = new Intent(mContext, AlertDialogActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("uri", notificationUri);
			i.putExtra("title", notificationTitle);
			i.putExtra("message", notificationMessage);
			i.putExtra("value", value);
			i.putExtra("mqtt_logout", isMqttLogout);
    		Util.notify(mContext, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_login),notificationTitle, notificationMessage, i, nId);
    		// After every URL push, listeners are told to refresh task counts.
    		Intent intent = new Intent(PubConstant.REFRESH_TASK_NUM);
    		mContext.sendBroadcast(intent);
    	} else {
			if(isBackground(mContext)) {
				AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				switch (audio.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT:

					break;
				case AudioManager.RINGER_MODE_VIBRATE:

					break;
				case AudioManager.RINGER_MODE_NORMAL:
		
					break;
				}
				KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
				// With the screen locked, system messages and upgrades open the dialog activity
				// directly instead of posting a notification.
				if (km.inKeyguardRestrictedInputMode()) {
					if("systemmes".equals(notificationUri)||notificationUri.contains("upgrade")){
						Intent intentAlert = new Intent(mContext,AlertDialogActivity.class);
						intentAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentAlert.putExtra("uri", notificationUri);
						intentAlert.putExtra("title", notificationTitle);
						intentAlert.putExtra("message", notificationMessage);
						intentAlert.putExtra("mqtt_logout", isMqttLogout);
						intentAlert.putExtra("value", value);
						mContext.startActivity(intentAlert);
						if("dwline".equals(notificationUri)||"clearClient".equals(notificationUri)||"clearDevice".equals(notificationUri)) {//处理移动门户推送
							logOut(mContext);
						}else if(!"systemmes".equals(notificationUri)&&!notificationUri.contains("upgrade")){
							HomePageFragment.loadNewImage();
							isShow = true;
							mContext.sendBroadcast(new Intent("refrsh_main_new_image"));
						}
					}else{
						Intent i = new Intent(mContext, AlertDialogActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("uri", notificationUri);
						i.putExtra("title", notificationTitle);
						i.putExtra("mqtt_logout", isMqttLogout);
						i.putExtra("message", notificationMessage);
						i.putExtra("value", value);
						// Empty, upgrade and systemmes types skip side effects. Logout commands
						// exit the app, and any other type marks new content on the home page and
						// broadcasts a refresh. The notification is posted in every case.
						if(!notificationUri.contains("upgrade")&&!"".equals(notificationUri) &&!"systemmes".equals(notificationUri)) {
							if("dwline".equals(notificationUri)||"clearClient".equals(notificationUri)||"clearDevice".equals(notificationUri)) {//处理移动门户推送
								logOut(mContext);
							}else{
								HomePageFragment.loadNewImage();
								isShow = true;
								mContext.sendBroadcast(new Intent("refrsh_main_new_image"));
							}
						}
						Util.notify(mContext, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_login),notificationTitle, notificationMessage, i);
					}

				}else{
					Intent i = new Intent(mContext, AlertDialogActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("uri", notificationUri);
					i.putExtra("title", notificationTitle);
					i.putExtra("mqtt_logout", isMqttLogout);
					i.putExtra("message", notificationMessage);
					i.putExtra("value", value);
					// With the screen unlocked, the same rules as the locked non-system case
					// apply.
					if(!notificationUri.contains("upgrade")&&!"".equals(notificationUri) &&!"systemmes".equals(notificationUri)) {
						if("dwline".equals(notificationUri)||"clearClient".equals(notificationUri)||"clearDevice".equals(notificationUri)) {//处理移动门户推送
							logOut(mContext);
						}else{
							HomePageFragment.loadNewImage();
							isShow = true;
							mContext.sendBroadcast(new Intent("refrsh_main_new_image"));
						}
					}
					Util.notify(mContext, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_login),notificationTitle, notificationMessage, i);
				}
		} else {
			// In the foreground no notification is posted: systemmes, dwline and upgrade pushes
			// open the dialog at once, and the others only refresh the home page marker.
			if(notificationUri.equals("systemmes")||notificationUri.equals("dwline")||notificationUri.contains("upgrade")) {
				Intent intentAlert = new Intent(mContext,AlertDialogActivity.class);
				intentAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentAlert.putExtra("uri", notificationUri);
				intentAlert.putExtra("title", notificationTitle);
				intentAlert.putExtra("message", notificationMessage);
				intentAlert.putExtra("mqtt_logout", isMqttLogout);
				intentAlert.putExtra("value", value);
				mContext.startActivity(intentAlert);
			}else{
				HomePageFragment.loadNewImage();
				isShow = true;
				mContext.sendBroadcast(new Intent("refrsh_main_new_image"));
			}
			// Logout comes after the dialog start, so a dwline push still launches its dialog
			// first.
			if("dwline".equals(notificationUri)||"clearClient".equals(notificationUri)||"clearDevice".equals(notificationUri)) {//处理移动门户推送
				logOut(mContext);
			}
		}
		}
    }
    
    /**
     * Do-not-disturb switch from the default shared preferences; false when it was never set.
     */
    public static boolean getDNDFalg(Context ct) {
		SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(ct);
		return ps.getBoolean("IMDoNotDisturb", false);
    }
    
    private static void logOut(Context mContext){
    	AppManager.getAppManager().AppExit(mContext,false);
    }
    // 应用是否在后台
	private static boolean isBackground(Context mContext) {
		boolean background = false;
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// Looks for the process named like this package. It counts as background when its
		// importance is anything but foreground. If the process is not listed, false is returned
		// and the app counts as foreground.
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if(appProcess.processName.equals(mContext.getPackageName())) {
				if(appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					background = true;
				}
				break;
			}
		}
		return background;
	}
	/**
	 * Built without a Looper, so it runs on the looper of the thread that constructs the receiver;
	 * messages from pool threads are queued to it.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				switch (audio.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT:

					break;
				case AudioManager.RINGER_MODE_VIBRATE:

					break;
				case AudioManager.RINGER_MODE_NORMAL:
		
					break;
				}
				KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
				// The item is parsed and shown as a chat notification only while the keyguard is
				// up. parse may return null for a stored repeat or missing content.
				if (km.inKeyguardRestrictedInputMode()) {
					IMMessage msg_mxm = parse(mContext, (JSONObject) msg.obj);
					if(!getDNDFalg(mContext)) {
						Util.notifyChatMsg(mContext, msg_mxm);
					}
				}
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Builds an IMMessage from one pushed item. It returns null for null input, an already stored
	 * repeat, or missing msgContent. The sender is looked up, and its name is filled from
	 * senderName when stored as unknown.
	 */
	public static IMMessage parse(Context ct, JSONObject json) {
		if(json == null) {
			return null;
		}
		
		String localId = "";
		localId = json.optString("msgID", "");
		
		// An item counts as a duplicate only when the server flags isRepeat and its msgID is
		// already in the message store.
		if(json.optBoolean("isRepeat", false) && MessageManager.getInstance(ct).exist(localId)) {
			return null;
		}
		
		String sTime = json.optString("sendTime", null);
		long time = getServerTime();
		
		// When present, sendTime overrides the server clock, and the same value also becomes
		// serviceId.
		if(sTime != null){
			time = DateUtil.str2Date(sTime).getTime();
		}
		
		long serviceId = time;
		
		boolean sendFlag = false;
		String senderId = json.optString("sender", "");

		String targetId = senderId;
		
		JSONObject jsonContent = json.optJSONObject("msgContent");
		if(jsonContent == null) {
			return null;
		}
		
		User user = UserManager.getInstance(ct).getUserById(targetId);
		if("unknown".equals(user.getName())) {
			user.setName(jsonContent.optString("senderName", ""));
			UserManager.getInstance(ct).saveUser(user);
		}
		
		// Group chats target the rids id instead of the sender. A missing group is created with
		// type 2 for group or 1 for fixGroup, named from groupName or unknown, and the group is
		// saved either way. For example, mk group with rids g1 gives targetId g1.
		if("group".equalsIgnoreCase(jsonContent.optString("mk", "chat"))) {
			targetId = jsonContent.optString("rids", "");
			
			Group g = GroupManager.getInstance(ct).getGroup(targetId);
			if (g == null) {
				g = new Group(targetId, jsonContent.optString("groupName", "unknown"), 2);
			}
			GroupManager.getInstance(ct).saveGroup(g);
		} else if("fixGroup".equalsIgnoreCase(jsonContent.optString("mk", "chat"))) {
			targetId = jsonContent.optString("rids", "");
			
			Group g = GroupManager.getInstance(ct).getGroup(targetId);
			if (g == null) {
				g = new Group(targetId, jsonContent.optString("groupName", "unknown"), 1);
			}
			GroupManager.getInstance(ct).saveGroup(g);
		}
		
		int status = 0;
		String type = jsonContent.optString("type", "IM_txt");
		// A missing type defaults to IM_txt, so it also gets status 1; every type other than text
		// and share gets 0.
		if("IM_txt".equals(type)
			|| "IM_share".equals(type)) {
			status = 1;
		} 
		
		return new IMMessage(localId, serviceId, targetId, sendFlag, senderId, time, jsonContent, status);
	}
	
	public static long getServerTime() {
		return new Date().getTime() + timeSpan;
	}

	/**
	 * Returns false when the path does not exist or building or checking it throws.
	 */
	public boolean fileIsExists(String strFile) {

		try {
			File f = new File(strFile);
			if (!f.exists()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * True only for a strict descendant: the canonical target must start with the canonical base
	 * plus a separator, so the base itself and siblings like file2 fail. Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(String baseDir, File file) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * The chat image's cache key and file name are both the MD5 of the full avatar URL. The bitmap
	 * is dropped from memory, and the file is deleted when present.
	 */
	private void removeImage(Context ct, String userId) {
		User user = UserManager.getInstance(ct).getUserById(userId);
		String chatFileName = MD5Util.encode(IMMsgCenter.empImgAddrPath+user.imgUrl);
		String chatFilePath = com.selvono.im.util.FilePathUtils.getIntance(ct).getDefaultImageFilePath() + "/" + chatFileName;
		
		BitmapCache.getCache().remove(chatFileName);
		if(fileIsExists(chatFilePath)) {
			new File(chatFilePath).delete();
		}
	}
}
