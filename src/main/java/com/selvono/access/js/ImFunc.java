/*
 * Exposes instant-messaging actions to JavaScript running in a WebView: creating and renaming
 * discussion groups, adding and removing members, opening a chat screen and sharing a link card to
 * users. Each JS-facing method parses a JSON argument string, updates local user records through
 * UserManager and passes the request to IMMsgCenter. When the listener fires, it reports back by
 * calling a JS function named in the arguments with a JSON object whose status is success or fail.
 * Group creation and sharing keep their callback names in fields, so a later call replaces the
 * names that an earlier pending request will use.
 */
package com.selvono.access.js;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.selvono.access.AccessInstance;
import com.selvono.activity.WebViewActivity;
import com.selvono.data.db.IMFileDao;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.DateUtil;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImFunc {
	private WebViewActivity.IfWebLoad webview = null;
	private Handler handler;
	private Context ct;
	private UserManager userManager;
	private GroupManager groupManager;
	private IMFileDao mIMFileDao;

	
	public ImFunc(Context context,Handler handler,WebViewActivity.IfWebLoad webView){
		webview = webView;
		this.handler = handler;
		ct = context;
		userManager = UserManager.getInstance(context);
		groupManager = GroupManager.getInstance(context);
		mIMFileDao=new IMFileDao(ct);
	}
	
	/**
	 * Posts the load to the handler because JavascriptInterface methods are invoked on a WebView
	 * background thread, not the thread the handler runs on; if either the handler or the webview
	 * is null, the URL is dropped silently.
	 */
	private void loadUrl(final String url){
		if(handler != null && webview != null){
			handler.post(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl(url);
				}
			});
		}
	}
	
	/**
	 * Backslashes are doubled before quotes are escaped; in the reverse order the backslash just
	 * added before each quote would be doubled too. Example: {"a":"x'y"} is sent as
	 * cb('{"a":"x\'y"}'), which JS reads back as the original JSON text.
	 */
	private void callback(String callback,JSONObject json){
		// escape so the JSON text survives as a single-quoted JS string literal
		String text = json.toString().replace("\\", "\\\\").replace("'", "\\'");
		// The callback name goes in unescaped; when a caller's sCallback or fCallback was absent
		// it is empty, and the script becomes a bare parenthesised string that calls nothing.
		loadUrl("javascript:" + callback + "('" + text + "');");
	}
	
	/**
	 * Reply preset to status fail with the default or given msg; callers may put extra keys before
	 * passing it to callback.
	 */
	class FJson extends JSONObject{
		public FJson(){
			try {
				this.put("status", "fail");
				this.put("msg","失败");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		public FJson(String msg){
			try {
				this.put("status", "fail");
				this.put("msg", msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Success counterpart of FJson, preset to status success.
	 */
	class SJson extends JSONObject{
		public SJson(){
			try {
				this.put("status", "success");
				this.put("msg", "成功");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		public SJson(String msg){
			try {
				this.put("status", "success");
				this.put("msg", msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Set by createGroup(String) and read later by createGroup(List) when the server answers,
	 * possibly after the picker screen returns; another createGroup call in between replaces them.
	 */
	private String cName;
	private String csCallback;
	private String cfCallback;

	@JavascriptInterface
	public void createGroup(String args){
		try {
			JSONObject json = new JSONObject(args);
			String name = json.optString("name", "");
			JSONArray mems = json.optJSONArray("mems");
			List<User> members = new ArrayList<User>();
			// The current user is skipped, and each listed user's name from the args overwrites
			// the stored name before the group exists.
			for(int i = 0; mems != null && i < mems.length(); i++){
				JSONObject m = mems.optJSONObject(i);
				String userId = m.optString("id", "");
				if(userId.equals(MsgSyncCenter.getInstance(ct).getHttpUser())){
					continue;
				}
				String userName = m.optString("name", "");
				User user = userManager.getUserById(userId);
				user.setName(userName);
				userManager.saveUser(user);
				members.add(user);
			}
			cName = name;
			csCallback = json.optString("sCallback","");
			cfCallback = json.optString("fCallback", "");
			// Counts exclude the current user: 0 listed members opens the picker, 1 is rejected,
			// and 2 or more (three people with the current user) creates the group at once.
			if(members.size() == 0){
				AccessInstance.getInstance(ct).goSelUsers(null, false, new AccessInstance.SeleUsersCallBack() {

					@Override
					public void success(ArrayList<String> ids) {
						List<User> picked = new ArrayList<User>();
						for (String id : ids) {
							if (!id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
								picked.add(userManager.getUserById(id));
							}
						}
						// The picker result follows the same rule; picking A plus oneself leaves
						// picked at size 1 and fails.
						if (picked.size() < 2) {
							callback(cfCallback, new FJson("包括当前用户必须三个成员以上才能创建讨论组"));
						} else {
							createGroup(picked);
						}
					}

					@Override
					public void error(String err) {
						callback(cfCallback, new FJson(err));
					}
				});
			}else if(members.size() == 1){
				callback(cfCallback,new FJson("包括当前用户必须三个成员以上才能创建讨论组"));
			}else{
				createGroup(members);
			}
		} catch (JSONException e) {
			// Malformed args only print a stack trace; neither callback fires.
			e.printStackTrace();
		}
	}
	
	/**
	 * Must run after createGroup(String) has set cName and the callback fields. On success the new
	 * group's id is read from the response's result field (empty if absent) and added to the
	 * success reply.
	 */
	public void createGroup(List<User> members) {
		IMMsgCenter.createGroup(ct, cName, members,new MsgSyncCenter.RequstListener() {
			
			@Override
			public void success(JSONObject arg0) {
				SJson s = new SJson("创建成功");
				try {
					s.put("id",arg0.optString("result", ""));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback(csCallback,s);
			}
			
			@Override
			public void faild(JSONObject arg0) {
				// The failure reply carries the whole server response text as msg.
				callback(cfCallback, new FJson(arg0.toString()));
			}
		});
	}
	
	@JavascriptInterface
	public void updateGroupInfo(String args) {
		try {
			JSONObject json = new JSONObject(args);
			final String sCallback = json.optString("sCallback","");
			final String fCallback = json.optString("fCallback", "");
			String id = json.optString("id", "");
			String name = json.optString("name", "");
			Group g = groupManager.getGroup(id);
			// A null lookup is answered with the fail callback and no request is sent.
			if(g == null){
				callback(fCallback, new FJson("不存在的讨论组或非讨论组成员"));
			}else{
			    // The new name is set on the group object before it is sent; an absent name sends
			    // an empty string.
			    g.name = name;
				IMMsgCenter.updateGroupInfo(ct, g, new MsgSyncCenter.RequstListener() {
					
					@Override
					public void success(JSONObject arg0) {
						callback(sCallback, new SJson("修改成功"));
					}
					
					@Override
					public void faild(JSONObject arg0) {
						callback(fCallback,new FJson(arg0.toString()));
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void addGroupMembers(String args){
		try {
			JSONObject json = new JSONObject(args);
			final String sCallback = json.optString("sCallback","");
			final String fCallback = json.optString("fCallback", "");
			String gid = json.optString("id", "");
			Group g = groupManager.getGroup(gid);
			if(g == null){
				callback(fCallback, new FJson("不存在的讨论组或非讨论组成员"));
			}else{
				JSONArray mems = json.optJSONArray("mems");
				List<User> members = new ArrayList<User>();
				// Unlike createGroup, the current user is not filtered out here. Each listed
				// user's name is saved before the request is made, so the save happens whether or
				// not the request succeeds.
				for(int i = 0; mems != null && i < mems.length(); i++){
					JSONObject m = mems.optJSONObject(i);
					String userId = m.optString("id", "");
					String userName = m.optString("name", "");
					User user = userManager.getUserById(userId);
					user.setName(userName);
					userManager.saveUser(user);
					members.add(user);
				}
				IMMsgCenter.addGroupMembers(ct,g,members, new MsgSyncCenter.RequstListener() {
					
					@Override
					public void success(JSONObject arg0) {
						callback(sCallback, new SJson("添加成功"));
					}
					
					@Override
					public void faild(JSONObject arg0) {
						callback(fCallback,new FJson(arg0.toString()));
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void kickGroupMembers(String args){
		try {
			JSONObject json = new JSONObject(args);
			final String sCallback = json.optString("sCallback","");
			final String fCallback = json.optString("fCallback", "");
			String gid = json.optString("id", "");
			Group g = groupManager.getGroup(gid);
			if(g == null){
				callback(fCallback, new FJson("不存在的讨论组或非讨论组成员"));
			}else{
				JSONArray mems = json.optJSONArray("mems");
				List<User> members = new ArrayList<User>();
				// Member list is built the same way as in addGroupMembers, including the local
				// name save.
				for(int i = 0; mems != null && i < mems.length(); i++){
					JSONObject m = mems.optJSONObject(i);
					String userId = m.optString("id", "");
					String userName = m.optString("name", "");
					User user = userManager.getUserById(userId);
					user.setName(userName);
					userManager.saveUser(user);
					members.add(user);
				}
				IMMsgCenter.kickGroupMembers(ct,g,members, new MsgSyncCenter.RequstListener() {
					
					@Override
					public void success(JSONObject arg0) {
						callback(sCallback, new SJson("修改成功"));
					}
					
					@Override
					public void faild(JSONObject arg0) {
						callback(fCallback,new FJson(arg0.toString()));
					}
				});;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void chatTo(String args){
		try {
			JSONObject json = new JSONObject(args);
			final String sCallback = json.optString("sCallback","");
			final String fCallback = json.optString("fCallback", "");
			String id = json.optString("id", "");
			String name = json.optString("name", "");
			// Type 0 opens a one-to-one chat after saving the given name. Any other value is
			// treated as a group id that must resolve locally, else the fail callback fires and no
			// screen opens.
			int type = json.optInt("type", 0);
			if(type == 0){
				User user = userManager.getUserById(id);
				user.setName(name);
				userManager.saveUser(user);
			}else{
				Group g= groupManager.getGroup(id);
				if(g == null){
					callback(fCallback,new FJson("不存在的讨论组或非讨论组成员"));
					return;
				}
			}
			Intent intent = new Intent(ct,ChatActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("type", type);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The optional msg object is forwarded as extras for ChatActivity, with type
			// defaulting to IM_txt and time to 0. The success callback fires only when msg is
			// present, and before the activity starts.
			JSONObject msg = json.optJSONObject("msg");
			if(msg != null){
				intent.putExtra("msgType", msg.optString("type", "IM_txt"));
				intent.putExtra("msgContent", msg.optString("content", ""));
				intent.putExtra("audioMsgTime", msg.optInt("time",0));
				callback(sCallback, new SJson("跳转成功"));
			}
			ct.startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Shared by shareMsg and every sendMsg listener; each shareMsg call replaces it, including for
	 * sends still pending.
	 */
	private String sCallback = "";
	
	/**
	 * * 功能： IM分享，选人，多选，单选
	 * @param json 格式
     *
     * 单选：
     *
     * {"type": "single","title": "分享","imgUrl": "","content": "标题","url": "详情Url.html？Para","sCallback": "KND.NativeCb.shareMsg"}
     *
     * 多选或选人
     *
     * {"type": "multi"，"title": "分享","imgUrl": "","content": "标题","url": "详情Url.html？Para","sCallback": "分享方法"}
     *
     * 指定用户
     *
     * {"type": "no"，"title": "分享","imgUrl": "","content": "标题","url": "详情Url.html？Para","sCallback": "分享方法","users":[{"id":"..."},{"id":"..."}]}
	 */
	@JavascriptInterface
	public void shareMsg(String json) {
		LogUtil.d("HTML5", "imFunc.shareMsg(" + json + ")");
		UserCollection.nativeEnable(ct, "shareMsg", "IM分享");
		try {
			JSONObject jsonObject = new JSONObject(json);
			String type = jsonObject.optString("type");
			String imgUrl = jsonObject.optString("imgUrl");
			String title = jsonObject.optString("title");
			String url = jsonObject.optString("url");
			String content = jsonObject.optString("content");
			sCallback = jsonObject.optString("sCallback");
			// Every recipient gets the same payload: type IM_share, a fixed placeholder content
			// and the link card under shareInfo.
			final JSONObject jsonData = new JSONObject();
			try {
				jsonData.put("type", "IM_share");
				jsonData.put("content", "[分享]");

				JSONObject shareJson = new JSONObject();
				shareJson.put("imgUrl", imgUrl);
				shareJson.put("title", title);
				shareJson.put("url", url);
				shareJson.put("content", content);

				jsonData.put("shareInfo", shareJson);
			} catch (JSONException e) {
				LogUtil.exception(e);
			}
			// Type no, in any letter case, sends straight to the listed ids without a picker; an
			// absent users array sends nothing and fires no callback.
			if ("no".equalsIgnoreCase(type)) {
				JSONArray array = jsonObject.optJSONArray("users");
				List<String> list = new ArrayList<String>();
				if (array != null) {
					int len = array.length();
					for (int i = 0; i < len; i++) {
						JSONObject object = array.getJSONObject(i);
						String id = object.optString("id");
						list.add(id);
					}
				}
				// An exception from one sendMsg ends the loop, so later ids are not sent.
				try {
					// 迭代遍历发送消息
					for (String  id: list) {
						sendMsg(jsonData, id);
					}
				} catch (Exception e) {
					LogUtil.exception(e);
				}
			} else {
				boolean single = false;
				// Any other type opens the picker; a type ending in single picks one user, while
				// multi or an absent type (empty string) allows several.
				if (type.endsWith("single")) {
					single = true;
				}
				AccessInstance.getInstance(ct).goSelUsers(null, single, new AccessInstance.SeleUsersCallBack() {
					
					@Override
					public void success(ArrayList<String> list) {
						try {
							for (String  id: list) {
								sendMsg(jsonData, id);
							}
						} catch (Exception e) {
							LogUtil.exception(e);
						}
					}
					
					@Override
					public void error(String err) {
						callback(sCallback, new FJson(err));
					}
				});
				
			}
		} catch (Exception e) {
			// JSON errors, including a users entry that is not an object, end here with a
			// parameter-error toast and no callback.
			LogUtil.exception(e);
			ToastUtil.showToast(ct, R.string.js_parameter_error_txt);
		}
	}
	
	/**
	 * Builds an outgoing message with a random local id, from the current user to id, stamps it
	 * with server time and status 0, then stores it and updates the conversation list before
	 * sending, so the stored copy exists while the request is pending. The listener later marks
	 * that copy, found by localId, as sent or failed. Each recipient's reply calls sCallback, so
	 * sharing to three users fires it three times.
	 */
	private void sendMsg(JSONObject json,String id){
		final IMMessage msg = new IMMessage(UUID.randomUUID().toString(),
				MsgSyncCenter.getInstance(ct).getHttpUser(), id,
				json);
		msg.time = IMMsgCenter.getServerTime();
		msg.sendStatus = 0;
		User mUser = UserManager.getInstance(ct).getUserById(id);
		MessageManager.getInstance(ct).saveIMMessage(msg);
		IMMsgCenter.noticeList(ct, 0, 0, mUser.type,msg);
		IMMsgCenter.sendChatMsg(ct, mUser, msg,new MsgSyncCenter.RequstListener() {
			@Override
			public void success(JSONObject arg0) {
				// A response without sendTime falls back to a fixed timestamp string, and the
				// parsed time is passed as both time arguments of sendSecuss.
				Date dt=DateUtil.str2Date(arg0.optString("sendTime","2015-09-21 16:03:50"));
				MessageManager.getInstance(ct).sendSecuss(msg.localId, dt.getTime(), dt.getTime(), "");
				callback(sCallback, new SJson());
			}
			
			@Override
			public void faild(JSONObject arg0) {
				MessageManager.getInstance(ct).sendFail(msg.localId);
				callback(sCallback, new FJson(arg0.toString()));
			}
		});
	}
}
