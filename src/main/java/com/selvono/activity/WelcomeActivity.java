/*
 * A splash screen that waits two seconds and then decides where the user goes. If the in-memory
 * login flag is set, it opens the main screen. If credentials are saved and no logout marker is
 * stored, it logs in silently and opens either the main or the login screen. Otherwise it clears
 * login state, caches a blank user profile, starts a module-list request and opens the main
 * screen. onCreate applies the saved language and starts the timer, and onDestroy cancels it. The
 * server's module changes are written to the local store on a background task.
 */
package com.selvono.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.AccountDao;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.AppManager;
import com.selvono.utils.LogUtil;
import com.selvono.utils.LoginUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.Util;
import com.selvono.xsimple.hc.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
    /**
     * Shared by getWorkFuncs, which reads the stored "newType" data, and by the background task in
     * initFunction, which writes module rows.
     */
    AccountDao accountDao = new AccountDao(AppContext.getInstance());
    /**
     * The total time and the tick interval are both 2000 ms, so only onFinish does any work. The
     * timer is started as the last step of onCreate.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(2000,2000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }
        // 计时完毕时触发
        @Override
        public void onFinish() {
            String name = PreferenceUtils.getInstance().getString("save_name","");
            String pwd = PreferenceUtils.getInstance().getString("save_pwd","");
            // A non-empty isOut value blocks silent login even when a name and password are saved,
            // so control falls through to the logged-out branch.
            String isOutValue = PreferenceUtils.getInstance().getString("isOut","");
            if(LoginUtil.isLogin) {
                AppManager.getAppManager().startActivity(WelcomeActivity.this,new Intent(WelcomeActivity.this,MainFragmentActivity.class));
                WelcomeActivity.this.finish();
            }/**隐式登录*/ else if(!LoginUtil.isLogin && name != null && pwd != null
                    && !"".equals(name) && !"".equals(pwd) && "".equals(isOutValue)) {
                try {
                    // Both callbacks finish this activity: success opens the main screen and
                    // failure opens the login screen.
                    new LoginUtil(ct).login(name, pwd, new LoginUtil.LoginResult() {
                        @Override
                        public void success() {
                            AppManager.getAppManager().startActivity(WelcomeActivity.this,new Intent(WelcomeActivity.this,MainFragmentActivity.class));
                            WelcomeActivity.this.finish();
                        }

                        @Override
                        public void fail(String errCode, String msg) {
                            AppManager.getAppManager().startActivity(WelcomeActivity.this,new Intent(WelcomeActivity.this,LoginActivity.class));
                            WelcomeActivity.this.finish();
                        }
                    });
                } catch (Exception e) {
                    // If login throws before a callback runs, the activity finishes without
                    // opening any other screen.
                    e.printStackTrace();
                    WelcomeActivity.this.finish();
                }
            }
            else{/**未登录状态 */
                // Logged-out path: broadcast a request to clear the saved password and drop the
                // stored service id before the main screen opens.
                sendBroadcast(new Intent(PubConstant.CLEAR_LOGIN_PWD));
                PreferenceUtils.getInstance().remove("ServiceFid");//服务号id
                // Every profile field is set to an empty string, so code reading "user_info" finds
                // each key present but blank.
                JSONObject userInfo = new JSONObject();
                try{
                    userInfo.put("loginName", "");
                    userInfo.put("userName", "");
                    userInfo.put("email", "");
                    userInfo.put("imageAddress", "");
                    userInfo.put("companyName", "");
                    userInfo.put("companyName", "");
                    DataCache.getInstance().put("user_info", userInfo.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This only starts the request. The main screen opens at once, without waiting for
                // the module response.
                getWorkFuncs();
                AppManager.getAppManager().startActivity(WelcomeActivity.this,new Intent(WelcomeActivity.this,MainFragmentActivity.class));
                WelcomeActivity.this.finish();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        initData();
        // The saved choice defaults to 0, which means the system-language check in switchLanguage
        // decides the locale.
        switchLanguage(PreferenceUtils.getInstance().getInt("id",0));
        AppContext.getInstance().mRestartTag = true;

        // firstRun defaults to true and is then stored as false, so the collection setup runs once
        // per install.
        if(PreferenceUtils.getInstance().getBoolean("firstRun", true)) {
            //用户体验改进计划
            UserCollection.enable(this, "YOUR_APP_ID", Util.getDevId(this), "mobile.company.example:17788/mxm");
            PreferenceUtils.getInstance().putBoolen("firstRun", false);
        }
        mCountDownTimer.start();
    }

    private void initData() {
        // Any "login" extra in the launching intent clears the login flag, so the timer cannot
        // take the already-logged-in branch.
        String login = getIntent().getStringExtra("login");
        if(login != null && login != null){
            LoginUtil.isLogin=false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onFinish from launching screens after this activity has been
        // destroyed, for example when it is closed during the two-second wait.
        mCountDownTimer.cancel();
    }

    /**
     * 获取所有的主页面功能模块
     */
    private void getWorkFuncs(){
        RequestConfig.GetWorkFuncsInfo pubUrl = new RequestConfig.GetWorkFuncsInfo();
        Object oldData = accountDao.findOldData("newType");
        // The regex matches a backslash followed by a slash, so a stored "a\/b" is sent as "a/b".
        String listValue = oldData.toString().replaceAll("\\\\/", "/");//http里面带/有反斜杠，去掉反斜杠
        pubUrl.param.put("modules", listValue);
        new RequestTask(ct, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject response) {
                // optJSONArray returns null when a key is missing. A null "modules" array makes
                // initFunction skip all database work.
                JSONArray modules = response.optJSONArray("modules");
                JSONArray smodules = response.optJSONArray("smodules");
                initFunction(modules, smodules);
            }

            @Override
            public void responseException(String mes) {
                try {
                    JSONObject object = new JSONObject(mes);
                    object.optString("errorMessage");
                } catch (JSONException e) {
                    LogUtil.exception(e);
                }
            }
        }, false, ct.getString(R.string.txt_is_login), "获取用户功能模块").execute(pubUrl);
    }


    protected void initFunction(final JSONArray moduleInfos, final JSONArray moduleSorts){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                if(moduleInfos != null){
                    int len = moduleInfos.length();
                    // The "k1" value of each entry chooses add, update or del, compared without
                    // regard to case. Entries with any other value are ignored.
                    for(int i=0;i<len;i++){
                        JSONObject object = moduleInfos.optJSONObject(i);
                        String mk = object.optString("k1");
                        if("add".equalsIgnoreCase(mk)){
                            accountDao.addModule(object);
                        }else if("update".equalsIgnoreCase(mk)){
                            accountDao.updateModule(object);
                        }else if("del".equalsIgnoreCase(mk)) {
                            accountDao.deleteModule(object);
                        }
                    }

                    // The sort order is applied only after every module change in the batch has
                    // been written, and only when modules is non-null.
                    accountDao.initSort(moduleSorts);

                    //查询工作台module
                    accountDao.findWorkModule();
                    return null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * which selects the locale: 0 lets Util.IsSystemLanguage choose between simplified Chinese and
     * English, 1 forces Chinese, 2 forces English, and any other value uses the device default.
     * The value is saved before it is applied.
     */
    public void switchLanguage(int which) {
        Util.putSPValue(this, getString(R.string.spkey_file_config),
                Context.MODE_PRIVATE, getString(R.string.spkey_value_language), which);
        Resources resources = getResources();// 获得res资源对象
        Configuration config = resources.getConfiguration();// 获得设置对象
        switch (which) {
            case 0:
                if(Util.IsSystemLanguage(ct)){
                    config.locale = Locale.SIMPLIFIED_CHINESE;
                } else {
                    config.locale = Locale.ENGLISH;
                }
                break;
            case 1:
                config.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 2:
                config.locale = Locale.ENGLISH;
                break;
            default:
                config.locale = Locale.getDefault();
                break;
        }
        DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数
        // Strings resolved after this call use the new locale. The welcome layout was already
        // inflated in onCreate before this method ran.
        resources.updateConfiguration(config, dm);
    }
}
