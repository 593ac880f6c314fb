/*
 * Builds the settings screen: onCreate wires the views, loads two boolean preferences into switch
 * buttons, hides rows by login state, registers a receiver and shows the version label. Clicks go
 * through onClick to other screens, the update check, a confirmed logout request, or the language
 * dialog. Both checkUpdate and the receiver can reveal the new_iv marker, and checkUpdate caches
 * the update URL in DataCache so showSoftVersion shows the marker on later openings. Picking a new
 * language saves its index, changes the resource locale and starts LoginActivity.
 */
package com.selvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.RequestConfig;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.im.widget.SwitchButton;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.AppManager;
import com.selvono.utils.LogUtil;
import com.selvono.utils.LoginUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.ActionBar;
import com.selvono.widget.CustomDialog;
import com.selvono.widget.ProgressDialog;
import com.selvono.xsimple.hc.R;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 
 * 设置
 * 
 */

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private ActionBar bar;
	private SwitchButton isWifiBtn;//新消息提醒开关
	private SwitchButton noticeSwitch;//静音开关
	private Context mContext;
	private ProgressDialog progressDialog;
	private RelativeLayout changePwd;
	private RelativeLayout isSound;//静音
	private RelativeLayout isWifi;
	private View isView;
	private RelativeLayout relBtn;
	private RelativeLayout settingLanguage;
	private RelativeLayout isPrivate;
	private TextView chageLanguage;
	private String str;
	int num=0;
    public Boolean isShow = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_seting);

		initView();
		initReceiver();
		showSoftVersion();
	}

	private void initView(){
		mContext = this;
		bar = (ActionBar) findViewById(R.id.seting_bar);
		bar.setTitle(R.string.set);
		changePwd = (RelativeLayout) findViewById(R.id.setting_change_password);
		isWifi = (RelativeLayout) findViewById(R.id.setting_func_msg_notify);
		isSound = (RelativeLayout) findViewById(R.id.set_is_sound);
		isView = findViewById(R.id.is_view);
		relBtn = (RelativeLayout) findViewById(R.id.rel_btn);
		changePwd.setOnClickListener(this);
		noticeSwitch = (SwitchButton) findViewById(R.id.nitice_switch);
		isWifiBtn = (SwitchButton) findViewById(R.id.msg_switch);
		findViewById(R.id.setting_about_soft).setOnClickListener(this);
		findViewById(R.id.setting_check_update).setOnClickListener(this);
		findViewById(R.id.base_exit).setOnClickListener(this);
		settingLanguage = (RelativeLayout) findViewById(R.id.setting_languages);	//语言
		chageLanguage = (TextView) findViewById(R.id.chanage_language);
		isPrivate = (RelativeLayout) findViewById(R.id.setting_provisions);
		settingLanguage.setOnClickListener(this);
		isPrivate.setOnClickListener(this);
		
		// The switch and the DataCache "isShow" entry are seeded from the same preference, default
		// false, so they agree before any toggle.
		isWifiBtn.setChecked(PreferenceUtils.getInstance().getBoolean("is_wifi_download", false));
		DataCache.getInstance().put("isShow", PreferenceUtils.getInstance().getBoolean("is_wifi_download", false));
		  // One progress dialog is created here and shared by the logout request and the update
		  // check; onDestroy dismisses it if still showing.
		  progressDialog = ProgressDialog.createDialog(mContext);
		  isWifiBtn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void checkedChange(boolean isChecked) {
				// The preference is written before the branch, so both on and off persist;
				// DataCache "isShow" then mirrors the new state, and the toast appears only when
				// turning it on.
				PreferenceUtils.getInstance().putBoolen("is_wifi_download", isChecked);
				if (isChecked) {
					ToastUtil.showToast(mContext, "设置成功");
					DataCache.getInstance().put("isShow", true);
				}else if (!isChecked) {
					DataCache.getInstance().put("isShow", false);
				}
				
			}
	    });
	    
	  //消息提示初始化值
	    noticeSwitch.setChecked(PreferenceUtils.getInstance().getBoolean("msg_sound_notify", false));
	  //开关监听
	    noticeSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			
			@Override
			public void checkedChange(boolean isChecked) {
				// Stored under "msg_sound_notify"; turning it off saves silently, turning it on
				// also shows a toast.
				PreferenceUtils.getInstance().putBoolen("msg_sound_notify", isChecked);
				if (isChecked) {
					ToastUtil.showToast(mContext, "设置静音成功");
				}
			}
		});
// Not logged in hides language, both switch rows, isView, relBtn and change password; logged in
// with disKey "AD" hides only change password; the third branch is reached only when logged in,
// and hides change password for any disKey starting with "user_".
if (!LoginUtil.isLogin) {
	settingLanguage.setVisibility(View.GONE);
	isWifi.setVisibility(View.GONE);
	isSound.setVisibility(View.GONE);
	isView.setVisibility(View.GONE);
	relBtn.setVisibility(View.GONE);
	changePwd.setVisibility(View.GONE);
}else if( LoginUtil.isLogin&&"AD".equals(LoginUtil.disKey)){
    changePwd.setVisibility(View.GONE);
}else if( LoginUtil.disKey.startsWith("user_")){
    changePwd.setVisibility(View.GONE);
}

	}
	/**
	 * 初始化广播接收者
	 */
	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		// Two actions are registered, but the receiver below only reacts to SHOW_UPDATA_SOFT.
		filter.addAction(PubConstant.SHOW_UPDATA_SOFT);
		filter.addAction(PubConstant.CHANGAGE_LANGUNG);
		Util.registerLocalReceiver(this, receiver, filter);
	}
	/**
	 * 显示软件版本
	 */
	private void showSoftVersion() {
		String version = "v "+Util.getSoftVersion();
		// In a test build the label becomes "v " plus the version plus "_test".
		if(PubConstant.BUILD_VERSION_TYPE.equals("test")){
			version += "_test";
		}
        ((TextView) findViewById(R.id.soft_version)).setText(version);
		// The marker appears only when a non-null, non-empty "update_url" is cached, which
		// checkUpdate stores after a successful parse.
		if (!"".equals(DataCache.getInstance().get("update_url")) && DataCache.getInstance().get("update_url") != null) {
			findViewById(R.id.new_iv).setVisibility(View.VISIBLE);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_languages:			//语言切换dialog
			showSelectLanguageDg();
			break;
		case R.id.setting_change_password:
			  startActivity(new Intent(mContext,ChangePwdActivity.class));
			break;
		case R.id.setting_check_update:
			checkUpdate();
			break;
		case R.id.setting_provisions:
			// HideActivity gets the extra "private" with the value "private".
			Intent intent= new Intent(SettingActivity.this, HideActivity.class);
			intent.putExtra("private", "private");
			startActivity(intent);
			break;
		case R.id.setting_about_soft:
			startActivity(new Intent(mContext, SoftInfoActivity.class));
			break;
		case R.id.base_exit:
			// Nothing is sent until the dialog's button callback runs; only then is the logout
			// request executed.
			Util.showMessageDg(
					mContext,
					getString(R.string.net_prompt_title),
					getString(R.string.sign_in),
					new CustomDialog.OnClickListener() {
						@Override
						public void onClick(CustomDialog dialog, int which,
								Object bundle) {
							RequestConfig.LogOut params = new RequestConfig.LogOut();
							progressDialog.show();
							new RequestTask(mContext, new RequestTask.RequestListener() {
								
								@Override
								public void responseResult(JSONObject result) {
									// On success every activity is closed through AppManager and
									// LoginActivity is started with the "islogin" extra; on
									// failure the user stays here and sees a toast.
									progressDialog.dismiss();
									
									AppManager.getAppManager()
											.AppExit(mContext, false);
									Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
									intent.putExtra("islogin", "islogin");
									AppManager.getAppManager().startActivity(mContext, intent);									
								}
								
								@Override
								public void responseException(String error) {
									progressDialog.dismiss();
									ToastUtil.showToast(mContext, R.string.login_out_fail);			
								}
							}, false, "","").execute(params);
						}
					});
			break;
		}
	}
	/**
	 * 软件升级
	 */
	private void checkUpdate() {
		// A null or empty "url" means no newer version and only shows a toast. Otherwise "vf" is
		// parsed as an int for the dialog; if it is not a number the exception is caught, so no
		// dialog is shown and neither "update_url" nor "Update_vf" is cached.
		RequestConfig.CheckUpdate params = new RequestConfig.CheckUpdate();
		progressDialog.show();
		new RequestTask(mContext, new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject result) {
				progressDialog.dismiss();
				String newUrl = result.optString("url");
				if (Util.isNull(newUrl)) {
					ToastUtil.showToast(mContext, R.string.setting_the_new_version);
				} else {
					// The broadcast is sent before "vf" is parsed, so it goes out even when the
					// parse later fails.
					sendBroadcast(new Intent(PubConstant.SHOW_UPDATA_SOFT));
					try {
						int type = Integer.parseInt(result.optString("vf"));
						Util.showUpdateDialog(mContext, 
								newUrl, 
								getString(R.string.soft_update_prompt), 
								getString(R.string.exit_prompt_title),
								type,false);
						DataCache.getInstance().put("update_url", newUrl);
						DataCache.getInstance().put("Update_vf", type + "");
					} catch (Exception e) {
						progressDialog.dismiss();
						LogUtil.exception(e);
					}
				}
			}
	
			@Override
			public void responseException(String error) {
				progressDialog.dismiss();
				ToastUtil.showToast(mContext, "版本更新接口错误信息："+error);
			}
		}, false, null,"检测版本更新update").execute(params);
	}
	/**
	 * 接收广播
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only SHOW_UPDATA_SOFT is handled; any other action received here is ignored.
			if(PubConstant.SHOW_UPDATA_SOFT.equals(action)){
                findViewById(R.id.new_iv).setVisibility(View.VISIBLE);
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(receiver != null){
			unregisterReceiver(receiver);
		}
		// An open progress dialog is dismissed so it is not left attached to the destroyed
		// activity.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	/**
	 * 切换语言Dialog
	 */
	private void showSelectLanguageDg() {
		final CustomDialog dialog = new CustomDialog(this);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setTitle("选择语言");
		final String arrayLanguage[] = getResources().getStringArray(R.array.array_language);
		// The saved index, default 0, is read from the config SharedPreferences file and
		// preselected in the list.
		final int language = Util.getSPValue(this, getString(R.string.spkey_file_config), Context.MODE_PRIVATE, getString(R.string.spkey_value_language), 0);
		dialog.setSingleSelectItems(arrayLanguage, language, new CustomDialog.OnClickListener() {
			@Override
			public void onClick(CustomDialog dialog, int which, Object bundle) {
				// Picking the already saved index only closes the dialog; a different one switches
				// the locale, saves it under "id" and broadcasts "chanage_language" with the index
				// as extra "id".
				if (which != language) {
					switchLanguage(which);
					Intent intent = new Intent();
					intent.setAction("chanage_language");
					intent.putExtra("id", which);
					PreferenceUtils.getInstance().putInt("id", which);
					sendBroadcast(intent);
					
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * APP语言切换
	 */
	private void switchLanguage(int languageIndex) {
		// One intent is built up front and every branch below starts it.
		Intent intent = new Intent(this, LoginActivity.class);
		//重启应用的作用
		Util.putSPValue(this, getString(R.string.spkey_file_config), Context.MODE_PRIVATE, getString(R.string.spkey_value_language), languageIndex);
		Resources resources = getResources();// 获得res资源对象
		Configuration config = resources.getConfiguration();// 获得设置对象
		// 0 follows Util.IsSystemLanguage, giving Chinese when true and English otherwise; 1 is
		// Chinese; 2 is English; any other index uses Locale.getDefault and sets no DataCache
		// "language". For example, 2 saves 2, sets Locale.ENGLISH and caches "en".
		switch (languageIndex) {
		case 0:
			//当版本为手机系统语言时
			if(Util.IsSystemLanguage(mContext)){
				config.locale = Locale.SIMPLIFIED_CHINESE; // 简体中文
				DataCache.getInstance().put("language", "zh");
				startActivity(intent);
			}else{
				config.locale = Locale.ENGLISH; // 英文
				startActivity(intent);
				DataCache.getInstance().put("language", "en");
			}
			break;
		case 1:
			config.locale = Locale.SIMPLIFIED_CHINESE; // 简体中文
			DataCache.getInstance().put("language", "zh");
			startActivity(intent);
			break;
		case 2:
			config.locale = Locale.ENGLISH; // 英文
			DataCache.getInstance().put("language", "en");
			startActivity(intent);
			break;
		default:
			config.locale = Locale.getDefault(); // 系统默认语言
			startActivity(intent);
			break;
		}
		DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。
		// The chosen locale is applied to this context's resources together with the current
		// display metrics.
		resources.updateConfiguration(config, dm);
	}

}
