/*
 * Adds plain views directly to the window's decor view, sized to the platform's status-bar or
 * navigation-bar height and pinned to the top or bottom. A later setTintColor paints the area
 * behind translucent bars through these views. The enable calls must come before setTintColor,
 * which only colors views that already exist. Each enable call with true adds one more view.
 */
package com.selvono.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 透明状态栏/导航栏时，在其位置上铺一层着色的View
 */
public class SystemBarTintManager {
	private final ViewGroup mDecorView;
	private View mStatusBarTintView;
	private View mNavBarTintView;

	public SystemBarTintManager(Activity activity) {
		mDecorView = (ViewGroup) activity.getWindow().getDecorView();
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		if (enabled) {
			mStatusBarTintView = addTintView("status_bar_height", Gravity.TOP);
		}
	}

	/**
	 * 设备有虚拟导航栏时才着色
	 */
	public void setNavigationBarTintEnabled(boolean enabled) {
		Resources res = mDecorView.getResources();
		int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
		// The flag is looked up by name in the android package. If the resource is missing (id 0)
		// or false, no navigation view is added and mNavBarTintView stays null.
		if (enabled && id > 0 && res.getBoolean(id)) {
			mNavBarTintView = addTintView("navigation_bar_height", Gravity.BOTTOM);
		}
	}

	public void setTintColor(int color) {
		if (mStatusBarTintView != null) {
			mStatusBarTintView.setBackgroundColor(color);
		}
		if (mNavBarTintView != null) {
			mNavBarTintView.setBackgroundColor(color);
		}
	}

	private View addTintView(String heightName, int gravity) {
		Resources res = mDecorView.getResources();
		int id = res.getIdentifier(heightName, "dimen", "android");
		View view = new View(mDecorView.getContext());
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				id > 0 ? res.getDimensionPixelSize(id) : 0, gravity));
		mDecorView.addView(view);
		return view;
	}
}
