package com.selvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.RequestConfig;
import com.selvono.activity.fragment.HomeFragment;
import com.selvono.activity.fragment.HomePageFragment;
import com.selvono.activity.fragment.PersonFrament;
import com.selvono.activity.fragment.ServiceFragment;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.im.entity.Notice;
import com.selvono.im.entity.User;
import com.selvono.im.fragment.KimFragment;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.util.IMPubConstant;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.receiver.PushMsgReceiver;
import com.selvono.utils.AppManager;
import com.selvono.utils.LogUtil;
import com.selvono.utils.LoginUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.xsimple.hc.R;

import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述: 程序主界面
 */
public class MainFragmentActivity extends BaseFragmentActivity {

	private Context mContext;
	private Fragment[] fragments;
	private Button[] mTabs;
	private LinearLayout tabBar;

	private int index;
	// 当前fragment的index
	private int currentTabIndex = 2;

	public static boolean exist = false;

	private TextView tvMsgCount;
	// 在线状态定时器
	private Timer checkDwlineTimer;
	private RelativeLayout imContainer;
	private Button workSpace;
	private ImageView mNewLogoImage;

	private ImageView newHomePageImage;

	private boolean uploading = false;

	private Boolean isSelect = false;
	private User users;

	{
		users = new User();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Log.e("xxxMain", Thread.currentThread().getId() + "");
		mContext = this;
		exist = true;
		setContentView(R.layout.activity_main_fragment);
		initView();
		initFragment();
		initReceiver();
		checkUpdate();
	}

	/**
	 * 初始化广播
	 */
	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(PubConstant.SHOW_UPDATA_SOFT);
		filter.addAction(IMPubConstant.ACTION_UPDATE_MSG_COUNT);
		filter.addAction("imei_logout_topic");
		filter.addAction("show_status_bar");
		filter.addAction("hiden_status_bar");
		filter.addAction("refrsh_main_new_image");
		filter.addAction("refrsh_home_hide_image");
		Util.registerLocalReceiver(this, receiver, filter);
	}

	/**
	 * 初始化界面
	 */
	public void initView() {
		mTabs = new Button[5];
		mTabs[0] = (Button) findViewById(R.id.main_home_page);
		mTabs[1] = (Button) findViewById(R.id.main_im_bt);
		mTabs[2] = (Button) findViewById(R.id.main_service_bt);
		mTabs[3] = (Button) findViewById(R.id.main_word_bt);
		mTabs[4] = (Button) findViewById(R.id.main_me_bt);
		imContainer = (RelativeLayout) findViewById(R.id.im);
		workSpace = (Button) findViewById(R.id.main_word_bt);
		mNewLogoImage = (ImageView) findViewById(R.id.main_new_logo_iv);
		newHomePageImage = (ImageView) findViewById(R.id.main_contact_tv_count);
		mNewLogoImage.setVisibility(View.INVISIBLE);
		tabBar = (LinearLayout) findViewById(R.id.main_tabwidget);
		tvMsgCount = (TextView) findViewById(R.id.main_contact_tv_msg_count);
		tvMsgCount.setVisibility(View.GONE);
		if (!LoginUtil.isLogin) {
			imContainer.setVisibility(View.GONE);
			workSpace.setVisibility(View.GONE);
		} else if (LoginUtil.isLogin) {
			if (LoginUtil.disKey.startsWith("APP_") || LoginUtil.disKey.startsWith("user_")) {
				imContainer.setVisibility(View.GONE);
				workSpace.setVisibility(View.GONE);
			} else if ("AD".equals(LoginUtil.disKey)) {
				imContainer.setVisibility(View.VISIBLE);
				workSpace.setVisibility(View.VISIBLE);
			} else {
				imContainer.setVisibility(View.VISIBLE);
				workSpace.setVisibility(View.VISIBLE);
			}
		}
		updateMsgCount();
	}

	private void updateMsgCount() {
		List<Notice> listNotices = NoticeManager.getInstance(mContext).getNotices();

		int msgChatCount = 0;
		for (int i = 0; listNotices != null && i < listNotices.size(); i++) {
			if (listNotices.get(i).msgCount > 0) {
				msgChatCount += listNotices.get(i).msgCount;
			}
		}
		if (msgChatCount > 0) {
			if (msgChatCount < 99) {
				if (IMMsgCenter.isCustomer) {
					tvMsgCount.setVisibility(View.GONE);
				} else {
					tvMsgCount.setText(msgChatCount + "");
					tvMsgCount.setVisibility(View.VISIBLE);
				}
			} else {
				tvMsgCount.setText("99+");
			}
		} else {
			tvMsgCount.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化碎片
	 */
	private void initFragment() {
		HomeFragment homeFragment = new HomeFragment();

		HomePageFragment hpFragment = new HomePageFragment();

		KimFragment goruopFragment = new KimFragment();

		ServiceFragment serviceFragment = new ServiceFragment();

		PersonFrament personFragment = new PersonFrament();

		fragments = new Fragment[] { hpFragment, goruopFragment, serviceFragment, homeFragment, personFragment };
		index = 0;
		currentTab();
	}

	private void currentTab() {
		if (currentTabIndex != index) {
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			if (!fragments[index].isAdded()) {
				trx.add(R.id.fragment_container, fragments[index]);
			}
			trx.hide(fragments[currentTabIndex]).show(fragments[index]).commitAllowingStateLoss();
		}
		mTabs[currentTabIndex].setSelected(false);
		mTabs[index].setSelected(true);
		currentTabIndex = index;
	}

	public void onTabClicked(View view) {
		if (view.getId() == R.id.main_home_page) {
			index = 0;
		} else if (view.getId() == R.id.main_im_bt) {
			index = 1;
		} else if (view.getId() == R.id.main_service_bt) {
			index = 2;
		} else if (view.getId() == R.id.main_word_bt) {
			index = 3;
		} else if (view.getId() == R.id.main_me_bt) {
			index = 4;
		}
		currentTab();
	}

	/**
	 * 监听用户点击返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (keyCode == KeyEvent.KEYCODE_BACK && isSelect==false ) {
					Intent home = new Intent(Intent.ACTION_MAIN);
					home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					home.addCategory(Intent.CATEGORY_HOME);
					startActivity(home);
				}else if (keyCode == KeyEvent.KEYCODE_BACK && isSelect==true) {
					mContext.startActivity(new Intent(mContext,MainFragmentActivity.class));
				}else{
					flag=isSelect;
				}
				break;
			default:
				flag = super.onKeyDown(keyCode, event);
				break;
		}
		return flag;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent it = (Intent) DataCache.getInstance().get("alertIntent");
		if (it != null) {
			AppManager.getAppManager().startActivity(ct, it);
			DataCache.getInstance().put("alertIntent", null);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * 检测版本更新
	 */
	private void checkUpdate() {
		RequestConfig.CheckUpdate params = new RequestConfig.CheckUpdate();
		RequestTask.RequestListener requestListener = new RequestTask.RequestListener() {

			@Override
			public void responseResult(JSONObject jsonObject) {
				String newUrl = jsonObject.optString("url");
				if (!Util.isNull(newUrl)) {
					// 检查是否有新的版本
					Intent showupdata = new Intent(PubConstant.SHOW_UPDATA_SOFT);
					sendBroadcast(showupdata);
					try {
						int type = Integer.parseInt(jsonObject.optString("vf"));

						Util.showUpdateDialog(mContext, newUrl, getString(R.string.soft_update_prompt),
								getString(R.string.exit_prompt_title), type, false);
						DataCache.getInstance().put("update_url", newUrl);
						DataCache.getInstance().put("Update_vf", type + "");
					} catch (Exception e) {
						LogUtil.exception(e);
					}
				}
			}

			@Override
			public void responseException(String errorMessage) {
				ToastUtil.showToast(mContext, "版本更新接口错误信息：" + errorMessage);
			}
		};
		new RequestTask(mContext, requestListener, false, null, "检测版本更新update").execute(new PubURL[] { params });

	}

	private void showUpdateDlg() {
		PreferenceUtils.getInstance().putBoolen("isupdateshow", false);
		String newUrl = (String) DataCache.getInstance().get("update_url");
		if (!Util.isNull(newUrl)) {
			// 检查是否有新的版本
			Intent showupdata = new Intent(PubConstant.SHOW_UPDATA_SOFT);
			sendBroadcast(showupdata);
			try {
				int type = Integer.parseInt((String) DataCache.getInstance().get("Update_vf"));
				Util.showUpdateDialog(mContext, newUrl, getString(R.string.soft_update_prompt),
						getString(R.string.exit_prompt_title), type, false);
			} catch (Exception e) {
				LogUtil.exception(e);
			}
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PubConstant.SHOW_UPDATA_SOFT.equals(action)) {
				// 收到广播，隐藏更新软件图标
				mNewLogoImage.setVisibility(View.GONE);
			} else if (IMPubConstant.ACTION_UPDATE_MSG_COUNT.equals(action)) {
				if (fragments[1] instanceof KimFragment) {
					updateMsgCount();

				}
			}
			else if ("imei_logout_topic".equals(action)) {
				JSONObject json = new JSONObject();
				try {
					json.put("type", "dwline");
					json.put("message", getString(R.string.txt_mdm_offline));
					json.put("title", "登录异常");
					json.put("mqtt_logout", intent.getBooleanExtra("mqtt_logout", true));
				} catch (JSONException e) {
					LogUtil.exception(e);
				}
				PushMsgReceiver.mxmPush(mContext, json, null);
			}
			else if ("show_status_bar".equals(action)) {
				tabBar.setVisibility(View.VISIBLE);
				isSelect = false;
			} else if ("hiden_status_bar".equals(action)) {
				tabBar.setVisibility(View.GONE);
				isSelect = true;
			}
			else if ("refrsh_main_new_image".equals(action))
			{
				newHomePageImage.setVisibility(View.VISIBLE);
			}
			else if ("refrsh_home_hide_image".equals(action))
			{
				newHomePageImage.setVisibility(View.GONE);
			}
		}
	};
}
