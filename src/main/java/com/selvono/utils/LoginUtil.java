/*
 * Runs the login as a chain of asynchronous steps, each started from the success callback of the
 * one before: network check, server info, device token check, cookie login, user info, app module
 * list, local module sync, IM login, then group sync and the success callback. A failing step ends
 * the chain through fail, which forwards an error code and text to the LoginResult passed to
 * login. login sets user, pwd and callback, and every later step reads them; task holds only the
 * request in flight. The public static fields share the user's id, name and type key with the rest
 * of the app once getUserInfo has parsed them.
 */
package com.selvono.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.AccountDao;
import com.selvono.data.db.DbOpenHelper;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.UserManager;
import com.selvono.msgsync.EncryptCenter;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.network.manager.RequestTask;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本类为登录逻辑工具类
 */
public class LoginUtil {
    private String user, pwd;
    private LoginResult callback;
    private Context context;
    private AccountDao accountDao;
    public static String isError = "";
    /**
     * Set to true only in loginSuccess; nothing here sets it back to false.
     */
    public static boolean isLogin = false;
    /**
     * Set from emp.id in getUserInfo and also used to name the user's file folder.
     */
    public static String userId;

    /**
     * Each request step replaces this, so it refers to the latest RequestTask started.
     */
    private RequestTask task;// 网络请求

    /**
     * Reused by every group sync: cleared and refilled on each successful response.
     */
    private List<Group> groups = new ArrayList<Group>();
    /**
     * 当前用户信息
     */
    public static String useName;
    /**
     * The user type's dicKey; empty until getUserInfo parses it, and its prefix decides whether
     * the user is saved locally.
     */
    public static String disKey = "";
    public static String disValue;
    public static String dicPid;
    

    /**
     * AccountDao is built here so getWorkFuncs and the module sync share it.
     */
    public LoginUtil(Context context) {
        this.context = context;
        accountDao = new AccountDao(context);
    }

    // ================================公开方法=================================//

    /**
     * 登录
     * 
     * @param user 用户名
     * @param pwd 密码
     * @param callback 回调
     */
    public void login(String user, String pwd, LoginResult callback) {
        // A second call overwrites user, pwd and callback, so steps still running from the first
        // call then report to the new callback.
        this.user = user;
        this.pwd = pwd;
        this.callback = callback;

        startLogin();
    }

    /**
     * 取消
     */
    @SuppressWarnings("unused")
	public void cancel() {
        // Only the RequestTask in task is cancelled; the module sync and IM login steps are not
        // stopped by this.
        if(task != null) {
            task.cancel(true);
        }
    }

    /**
     * 错误方法
     * 
     * @param errCode
     * @param text
     */
    private void fail(String errCode, String text) {
        // Without a callback the failure is dropped; the chain still stops because no next step is
        // started.
        if(callback != null) {
            callback.fail(errCode, text);
        }
    }

    /**
     * 开始登陆
     */
    private void startLogin() {
        // Without network the chain fails at once with an empty code and the network-unavailable
        // text.
        if(!Util.isNetConnect(context)) {
            fail("", context.getString(R.string.net_unavailable_prompt));
        }
        // 获取服务器版本
        else {
            getServerInfo();
        }
    }

    // ==================================请求方法=====================================//

    /**
     * 获取服务器版本信息
     */
    private void getServerInfo() {
        // 检验是否为空
        if(Util.isNull(user) || Util.isNull(pwd)) {
            // An empty user name or password fails here, after the network check and before any
            // request.
            fail("", context.getString(R.string.txt_username_not_null));
            return;
        }
        // Hosts are copied into EncryptCenter before the first request of the chain.
        EncryptCenter.getInstance().setAppHost(AppContext.getInstance().getAppHost());
        EncryptCenter.getInstance().setMchlHost(AppContext.getInstance().getMchlHost());
        RequestConfig.GetServerInfo pubUrl = new RequestConfig.GetServerInfo();
        task = new RequestTask(context,
            new RequestTask.RequestListener() {
                @Override
                public void responseResult(JSONObject result) {
                    // The EM value (default "") is stored as the server encryption version; on
                    // success and on failure alike the chain goes on to checkToken, so this step
                    // never stops the login.
                    String encryptV = result.optString("EM", "");
                    EncryptCenter.getInstance()
                            .setCurrentServerVersionn(encryptV);
                    checkToken();
                }

                @Override
                public void responseException(String errorInfo) {
                    // 获取失败
                    checkToken();
                }
            }, false, "", "getServerInfo");

        task.execute(pubUrl);
    }

    /**
     * 校验设备
     */
    private void checkToken() {
        RequestConfig.CheckToken pubUrl = new RequestConfig.CheckToken();
        pubUrl.param.put("loginName", user);
        // The device id from Util serves as the token, so the server checks the pair of login name
        // and device.
        pubUrl.param.put("token", Util.getDevId(AppContext.getInstance()));

        task = new RequestTask(context, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject result) {
                getCookie();
            }

            @Override
            public void responseException(String errorInfo) {
                // If errorInfo is not JSON, message stays null, no toast is shown and fail
                // receives null as text.
                String message = null;
                try {
                    message = new JSONObject(errorInfo).optString("message");
                    ToastUtil.showToast(context, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                fail("", message);
            }
        }, false, "", "");

        task.execute(pubUrl);
    }
    
    /**
     * 获取登录cookie
     */
    private void getCookie() {
        RequestConfig.GetCookie pubUrl = new RequestConfig.GetCookie();
        pubUrl.param.put("user", user);
        // The only request here that sends the password; on success the chain goes on to
        // getUserInfo.
        pubUrl.param.put("password", pwd);

        task = new RequestTask(context, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject result) {
                getUserInfo();
            }

            @Override
            public void responseException(String errorInfo) {
                errorInfo = parseErr(errorInfo);
                ToastUtil.showToast(context, errorInfo);
                fail("", errorInfo);
            }
        }, false, "", "login");

        task.execute(pubUrl);
    }

    /**
     * 处理错误
     * @param errorInfo
     * @return
     */
    private String parseErr(String errorInfo) {
        // The language comes from the current locale. With a JSON body, errorMessage replaces the
        // text; for Chinese only, errorCode then picks a fixed text: "unknown" gives user-missing,
        // "disabled" gives user-disabled, anything else gives wrong-name-or-password. Example:
        // {"errorMessage":"Bad","errorCode":"disabled"} yields "Bad" in English and the disabled
        // text in Chinese. If errorMessage is missing, the raw input is returned; if only
        // errorCode is missing, errorMessage is returned.
        String lang = context.getResources().getConfiguration().locale
                .getLanguage();
        try {
            JSONObject json = new JSONObject(errorInfo);
            errorInfo = json.getString("errorMessage");
            String errorCode = json.getString("errorCode");
            if ("zh".equals(lang)) {
                if ("unknown".equals(errorCode)) {
                     errorInfo = "用户不存在";
                } else if ("disabled".equals(errorCode)) {
                     errorInfo = "用户已被禁用";
                } else {
                     errorInfo = "用户名或密码错误";
                }
             }
        } catch (JSONException e) {
             e.printStackTrace();
        }

        return errorInfo;
    }
    
    /**
     * 获取当前用户信息
     */
    private void getUserInfo() {
        RequestConfig.GetUserInfo pubUrl = new RequestConfig.GetUserInfo();
        pubUrl.param.put("login", user);

        task = new RequestTask(
                context, new RequestTask.RequestListener() {
                public void responseResult(final JSONObject json) {
                    // Parsing and database work run on AppContext.hcThreadPool, so fail, the later
                    // steps and the callback are reached from that pool thread.
                    AppContext.hcThreadPool.execute(new Runnable() {
                        public void run() {
                            // Any exception here, for example a missing "emp" or "userType"
                            // object, is logged and ends the login through fail. The update
                            // fields are then not stored and getWorkFuncs does not run.
                            try {
                                JSONObject result = json.optJSONObject("emp");
                                userId = result.optString("id");

                                // The user record from UserManager is filled in place; it is
                                // written back only in the saveUser case below.
                                User u = UserManager
                                        .getInstance(context)
                                        .getUserById(
                                                userId);
                                u.setName(result
                                        .optString("userName","")
                                        .trim());
                                String loginName = result.optString("loginName","");
                                loginName = loginName.trim();
                                String departName = result
                                        .optString("departName","")
                                        .trim();
                                u.setLoginName(loginName);
                                u.setDepartName(departName);// 部门

                                useName = result.optString(
                                        "userName","").trim();
                                u.mail = result.optString(
                                        "email");
                                u.imgUrl = result.optString(
                                        "imageAddress");
                                u.phone = result.optString(
                                        "phone");// 手机号码
                                u.telPhone = result.optString(
                                        "telephone");
                                
                                String userLevel = result.optString("userLevel");
                                
                                JSONObject usersType = result.optJSONObject("userType");
                                disKey = usersType.optString("dicKey");
                                disValue = usersType.optString("dicValue");
                                dicPid = usersType.optString("dicPid");
                                
                                u.setDicPid(dicPid);//保存pid
                                u.setDicKey(disKey);// 保存字典类型key
                                
                                // Sets a per-user folder name for files, e.g. userId "42" gives
                                // "42_file".
                                com.selvono.network.utils.FilePathUtils.FILE_PATH_NAME = userId
                                        + "_file";
        
                                // Key "diKey" holds the same value as disKey for readers of
                                // DataCache.
                                DataCache
                                        .getInstance()
                                        .put("diKey",
                                        		disKey);
                                DataCache.getInstance().put("userLevel",
                                        userLevel);
                                
                                /**
                                 * 判断员工类型，员工与非员工登录权限区分
                                 * 
                                 */
                                if (!disKey.startsWith("APP_") && !disKey.startsWith("user_")) {
                                    UserManager.getInstance(context)
                                            .saveUser(u);
                                }

                                // 配置是否显示省流量开关
                                DataCache
                                        .getInstance()
                                        .put("isShow",
                                                PreferenceUtils
                                                        .getInstance()
                                                        .getBoolean(
                                                                "is_wifi_download",
                                                                false));
                              

                                DataCache.getInstance().put("user_info",
                                        result.toString());
                                
                                // deviceType is read from the top-level response, not from emp;
                                // when it is missing it is "" and the login goes on.
                                String deviceType = json.optString("deviceType");
                                if(deviceType.equals("device")) {
                                	// For "device" the chat database and all preferences are wiped
                                	// first, and clear_client is written after the clear so it
                                	// survives; deviceType is then passed to fail as the error
                                	// code with an empty message.
                                	DbOpenHelper.getInstance(context).removeDB();//聊天记录数据清空
                                	PreferenceUtils.getInstance().clear();
                                	PreferenceUtils.getInstance().putBoolen("clear_client", true);//清空客户端特殊处理标识
                                	fail(deviceType, "");
                                	return;
                                }else if(deviceType.equals("dodelete") || deviceType.equals("account") || deviceType.equals("isdelete")) {
                                	fail(deviceType, "");
                                	return;
                                }
                            } catch (Exception e) {
                                LogUtil.exception(e);
                                Log.e("Tag",e.toString());
                                fail("", e.toString());
                                return;
                             }

                            // Stored only when the parsing above completed without an exception.
                            DataCache
                                    .getInstance()
                                    .put("update_url",
                                    		json.optString(
                                                            "url",
                                                            ""));
                            DataCache
                                    .getInstance()
                                    .put("Update_vf",
                                    		json.optString(
                                                            "vf",
                                                            ""));
                            
                            //获取app角色权限
                            getWorkFuncs();
                        } });
                }

                public void responseException(String errorInfo) {
                	try {
						// getString throws when errorMessage is missing, and the raw errorInfo is
						// then passed on; otherwise the errorMessage text is shown and used.
						String errorMessage = new JSONObject(errorInfo).getString("errorMessage");
						ToastUtil.showToast(context, errorMessage);
						
						if (errorMessage.equals("该设备被擦除,无法登录"))
						{
							ToastUtil.showToast(context, "该设备被擦除,无法登录");
						}
						
						errorInfo = errorMessage;
					} catch (JSONException e) {
						LogUtil.exception(e);
					}
                   
                    fail("", errorInfo);
                }
            } ,false,
                context.getString(R.string.txt_is_login)
                , "获取用户信息功能模块");

        task.execute(pubUrl);
    }
    
    /**
     * 获取APP功能模块
     */
    private void getWorkFuncs() {
    	RequestConfig.GetWorkFuncsInfo pubUrl = new RequestConfig.GetWorkFuncsInfo();
    	// The stored "newType" data is sent as text with each escaped "\/" turned into "/", e.g.
    	// "a\/b" becomes "a/b".
    	String modules = accountDao.findOldData("newType").toString()
    			.replaceAll("\\\\/", "/");
    	
    	pubUrl.param.put("modules",modules);
		task = new RequestTask(context,
				new RequestTask.RequestListener() {
			
					@Override
					public void responseResult(JSONObject json) {
						// Either array may be null; initFunction then skips the sync but still
						// goes on to the IM login.
						JSONArray modules = json.optJSONArray("modules");
						JSONArray smodules = json.optJSONArray("smodules");
						initFunction(modules, smodules);
					}
			
					@Override
					public void responseException(String errorInfo) {
						try {
							errorInfo = new JSONObject(errorInfo).optString("errorMessage");
						} catch (JSONException e) {
							LogUtil.exception(e);
						}
						fail("", errorInfo);
					}
				}, false, context.getString(R.string.txt_is_login), "获取用户功能模块");
		
		task.execute(pubUrl);
    }
    
    /**
	 * 获取模块数据同步到本地数据库
	 */
	protected void initFunction(final JSONArray moduleInfos,
			final JSONArray moduleSorts) {

		new android.os.AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				if (null != moduleInfos) {
					int len = moduleInfos.length();
					for (int i = 0; i < len; i++) {
						JSONObject moduleInfo = moduleInfos.optJSONObject(i);
						// The k1 field names the action, compared ignoring case: add, update or
						// del; entries with any other k1 are skipped.
						String type = moduleInfo.optString("k1");
						if ("add".equalsIgnoreCase(type)) {
							accountDao.addModule(moduleInfo);
						} else if ("update".equalsIgnoreCase(type)) {
							accountDao.updateModule(moduleInfo);
						} else if ("del".equalsIgnoreCase(type)) {
							accountDao.deleteModule(moduleInfo);
						}
					}

					// Sorting and loading of work modules run only when a module list came back.
					accountDao.initSort(moduleSorts);
					accountDao.findWorkModule();

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// onPostExecute runs on the main thread after the database work, so the IM login
				// starts only after the modules are stored.
				loginMchl();
				super.onPostExecute(result);
			}
		}.execute();

	}
    
    /**
     * 登录到mchl
     */
    public void loginMchl() {
        // IMMsgCenter gets the hosts, MQTT server, device id and app key before IMMsgCenter.login
        // is called below.
        IMMsgCenter.initConfig(context, AppContext.getInstance().getMchlHost(),
                "", 0, "", "111111", AppContext.getInstance().getMqttServer(),
                Util.getDevId(context), AppContext.getInstance().getAppKey());
        IMMsgCenter.setEmpImageAdressPath(AppContext.getInstance().getAppHost());
		
        // The same user name and password are used for the IM login; success leads to
        // loginSuccess, and failure passes the result JSON text to fail.
        IMMsgCenter.login(context, user, pwd, AppContext.getInstance().getAppKey(), new MsgSyncCenter.RequstListener() {
            public void success(final JSONObject result) {
                loginSuccess();
            }

            public void faild(final JSONObject result) {
                fail("", result.toString());
            }
        });
    }

    /**
     * 登录成功后同步讨论组并通知回调
     */
    private void loginSuccess() {
        //登录完成立即同步讨论组
        loadDiscussionGroups(2, new RequestTask.RequestListener(){

            @Override
            public void responseResult(JSONObject result) {
            }

            @Override
            public void responseException(String errorInfo) {
            }
        });
        // The group sync started above uses an empty listener, so its result does not change the
        // login outcome. isLogin becomes true only after callback.success returns, so code in
        // success that reads it still sees false.
        if(callback != null) {
            callback.success();
        }
        isLogin = true;
        
		// 发送推送消息广播
		try {
			// GET_META_DATA is needed for ai.metaData to be filled. If "pushmsg.action" is missing,
			// the exception is logged and the login still counts as successful.
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Intent intent_ = new Intent(ai.metaData.getString("pushmsg.action"));
			intent_.putExtra("package", context.getPackageName());
			context.sendBroadcast(intent_);
		} catch (Exception e) {
			LogUtil.exception(e);
		}
    }

    /*================================获取讨论组===========================================*/
    private void loadDiscussionGroups(final int type, final RequestTask.RequestListener listener) {
        // type_status carries the group type (2 from loginSuccess), and GroupManager stores the
        // results under that type. A JSONException here is only logged, and the request is still
        // sent.
        JSONObject param = new JSONObject();
        try {
            param.put("tip", "0");
            param.put("emp_tip", "0");
            param.put("active", "1");
            param.put("type_status", type);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        IMMsgCenter.requst(context, "/api/v1/chat_group/group_list", param,
                new MsgSyncCenter.RequstListener() {
                    @Override
                    public void faild(JSONObject result) {
                        // On failure the result JSON is shown as a toast and passed to the
                        // listener.
                        ToastUtil.showToast(context, result.toString());
                        listener.responseException(result.toString());
                    }

                    @Override
                    public void success(JSONObject result) {
                        JSONArray ary = result.optJSONArray("list");
                        groups.clear();
                        // A missing list saves an empty group set; entries that are not objects
                        // are skipped, and id and name default to "".
                        for(int i = 0; ary != null && i < ary.length(); i ++) {
                            JSONObject json = ary.optJSONObject(i);
                            if(json == null) {
                                continue;
                            }
                            String id = json.optString("id", "");
                            String name = json.optString("name", "");
                            Group g = new Group(id, name, type);
                            groups.add(g);
                        }
                        // Groups are saved under the same type before the listener is told.
                        GroupManager.getInstance(context).saveGroups(groups, type);
                        listener.responseResult(result);
                    }
                });
    }

    // ===========================内部接口=====================================//
    /**
     * 登录状态回掉接口
     */
    public interface LoginResult {
        /**
         * 错误调用方法
         * 
         * @param errorCode 错误码
         * @param message 错误内容
         */
        public void fail(String errorCode, String message);

        /**
         * 成功时调用
         */
        public void success();
    }

}
