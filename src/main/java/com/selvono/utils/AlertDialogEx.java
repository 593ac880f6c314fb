/*
 * Wraps AlertDialog with a small Builder that stores a title, a message and one positive button,
 * then applies them all to a new dialog in create.
 */
package com.selvono.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示对话框
 */
public class AlertDialogEx extends AlertDialog {

	protected AlertDialogEx(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context mContext;
		private String mTitle;
		private String mMessage;
		private String mPositiveText;
		private DialogInterface.OnClickListener mPositiveListener;

		public Builder(Context context) {
			mContext = context;
		}

		/**
		 * Setters return void, so calls cannot be chained; each must come before create, which
		 * reads the fields once.
		 */
		public void setTitle(String title) {
			mTitle = title;
		}

		public void setMessage(String message) {
			mMessage = message;
		}

		public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
		}

		public AlertDialogEx create() {
			AlertDialogEx dialog = new AlertDialogEx(mContext);
			dialog.setTitle(mTitle);
			dialog.setMessage(mMessage);
			dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
			return dialog;
		}
	}
}
