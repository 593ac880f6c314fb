/*
 * Shows a loading dialog with a spinning image. Static factories build it and save the newest
 * instance, its task and a lock flag in static fields that every instance shares. The back key
 * cancels the saved task and closes the dialog unless the lock flag is set. setMessage and the
 * spin animation always act on the dialog created most recently, so a factory must run before
 * either is used.
 */
package com.selvono.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.selvono.utils.AsyncTask;
import com.selvono.xsimple.hc.R;

public class ProgressDialog extends Dialog {

	private static ProgressDialog progressDialog = null;
	private static AsyncTask mTask;
	/**
	 * The one-argument createDialog leaves mTask and locked unchanged, so values from an earlier
	 * three-argument call stay in effect.
	 */
	private static boolean locked = false;

	@Override
	public void onBackPressed() {
		// While locked, the back key is ignored: the dialog stays open and the task keeps running.
		if (!locked) {
			if (mTask != null) {
				mTask.cancel(true);
			}
			super.onBackPressed();
		}

	}

	public ProgressDialog(Context context) {
		super(context);
	}

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 创建与异步任务关联的dialog
	 * 
	 * @param context
	 * @param task 异步任务对象
	 * @param locked 当为true时，dialog不能用返回键取消；否则返回键会结束异步操作；
	 * @return
	 */
	public static ProgressDialog createDialog(Context context, AsyncTask task, boolean locked) {
		mTask = task;
		progressDialog = new ProgressDialog(context, R.style.popProgressDialog);
		progressDialog.setContentView(R.layout.kim_dlg_progress);
		progressDialog.setCanceledOnTouchOutside(false);
		ProgressDialog.locked = locked;
		progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return progressDialog;
	}

	public static ProgressDialog createDialog(Context context) {
		progressDialog = new ProgressDialog(context, R.style.popProgressDialog);
		progressDialog.setContentView(R.layout.kim_dlg_progress);
		progressDialog.setCanceledOnTouchOutside(false);

		progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return progressDialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// Returns early until a factory has created a dialog.
		if (progressDialog == null) {
			return;
		}

		LinearInterpolator lin = new LinearInterpolator();
		// The image turns 10000 degrees over 20000 ms at a steady rate around its centre, which is
		// 180 degrees a second, and a repeat count of -1 repeats it without end. It is restarted
		// on every focus change, both gained and lost.
		RotateAnimation am = new RotateAnimation(0, 10000,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		am.setDuration(20000);
		am.setRepeatCount(-1);
		am.setInterpolator(lin);
		progressDialog.findViewById(R.id.loadingImageView).startAnimation(am);

	}

	public ProgressDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		tvMsg.setText(strMessage);
		// Returns the static dialog so calls can be chained after createDialog.
		return progressDialog;
	}

	/**
	 * Changes which task a later back press cancels.
	 */
	public void replaceTask(AsyncTask task) {
		mTask = task;
	}
}
