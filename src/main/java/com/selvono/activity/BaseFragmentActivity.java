/*
 * Base for fragment screens: it applies the same window setup as BaseActivity except the title-bar
 * request, and registers with AppManager. Each onRestart calls BaseActivity.getDeviceStatus with
 * this screen as host, so any device-status dialog appears over it. Each onResume calls AppExit
 * with false when mRestartTag is false.
 */
package com.selvono.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.selvono.AppContext;
import com.selvono.utils.AppManager;
import com.selvono.utils.Util;
import com.selvono.widget.SystemBarTintManager;

//Fragment 基类
public class BaseFragmentActivity extends FragmentActivity
{
	protected Context ct;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// 设置竖屏显示
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ct = this;
		Util.setTranslucentStatus(this, Color.parseColor("#0081cd"));
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Runs on every return from the stopped state, so each restart sends a new status request.
		BaseActivity.getDeviceStatus(this);
	}

	protected void onResume()
	{
		super.onResume();
		if(!AppContext.getInstance().mRestartTag)
			AppManager.getAppManager().AppExit(this, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	/**
	 * 设置沉浸式状态栏
	* */
	private void setTintBar() {
		// Same bar setup as BaseActivity's setTintBar.
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setTintColor(Color.parseColor("#0081cd"));
	}
}
