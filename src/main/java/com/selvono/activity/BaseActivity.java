/*
 * Base for plain screens: each onCreate hides the title bar and soft keyboard, locks portrait,
 * tints the status bar and registers with AppManager, and onDestroy unregisters. The static
 * getDeviceStatus sends a status request whose DeviceStatusListener later calls
 * showDeviceStateDialog, so the host that getDeviceStatus records in sHost is where the dialog
 * appears. onResume calls AppExit when AppContext's mRestartTag is false.
 */
package com.selvono.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.AppManager;
import com.selvono.utils.Util;
import com.selvono.widget.SystemBarTintManager;
import com.selvono.xsimple.hc.R;

import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends Activity {
	protected Context ct;
	/**
	 * Set true when a device-status request starts, and set back to false by DeviceStatusListener
	 * on either a result or an error.
	 */
	static boolean tag = false;
	/** The screen whose restart asked for the device status; its dialogs attach to it. */
	private static Activity sHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// 设置竖屏显示
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Registered so AppManager can finish it; onDestroy removes it again.
		AppManager.getAppManager().addActivity(this);
		ct = this;
		Util.setTranslucentStatus(this, Color.parseColor("#0081cd"));
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
	}
	
	/**
	 * 检查设备状态
	 */
	public static  void getDeviceStatus(Activity host){
		// Static; the request is built on the application context, and its dialogs attach to the
		// screen that asked.
		sHost = host;
		tag = true;
		Context mContext = AppContext.getInstance();
		RequestConfig.CheckDeviceStatus params = new RequestConfig.CheckDeviceStatus();
		new RequestTask(mContext,new DeviceStatusListener(mContext),false,"","onRestart请求").execute(params);
        
		
	}
	
	/**
	 * Each call creates a new Timer for the 100 ms delay, so the keyboard request runs on that
	 * timer's thread rather than the caller's.
	 */
	public void showInput(final EditText et){
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
		    public void run() {
		         InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);     
				imm.showSoftInput(et, -1);
		    }
		}, 100);
	}
	/**
	 * 隐藏输入法
	 */
	public void hindInput(){
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
		    public void run() {
		         InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);     
				 
				 // When no view holds focus, nothing is hidden.
				 View view = BaseActivity.this.getCurrentFocus();
				  	if (view != null) {
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
		    }
		}, 100);
	}

    /**
     * The dialog attaches to the screen that asked for the device status and cannot be cancelled
     * by back or outside touch. Cancel has no listener, so it only dismisses.
     */
    static void showDeviceStateDialog(final String message, final DialogInterface.OnClickListener listener) {
        // Read once into a local; with no host or a finishing host, the status result shows no
        // dialog at all.
        final Activity host = sHost;
        if (host == null || host.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        builder.setTitle(AppContext.getInstance().getString( R.string.clear_title));
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog mdialog = builder.create();
        mdialog.setCancelable(false);
        mdialog.setCanceledOnTouchOutside(false);
        mdialog.show();
    }
	@Override
	protected void onResume() {
		
		hindInput();
		com.selvono.im.util.Util.cancelChatMsgNotify(this);
		super.onResume();
		// Checked on every resume; when mRestartTag is false, AppExit is called with false for
		// this screen.
		if(!AppContext.getInstance().mRestartTag)
		AppManager.getAppManager().AppExit(this, false);
	}

	
	 
	@Override
	protected void onPause() {
		super.onPause();
		hindInput();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
        hindInput();

	}

	/**
	 * 设置沉浸式状态栏
	 * 
	 * */
	private void setTintBar() {
		// Makes both system bars translucent and tints them with the same color that onCreate
		// passes to Util.setTranslucentStatus.
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setTintColor(Color.parseColor("#0081cd"));
	}
}
