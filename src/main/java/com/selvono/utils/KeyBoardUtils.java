/*
 * Hides the soft keyboard through the input method service, using the window token of the given
 * view.
 */
package com.selvono.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘
 */
public class KeyBoardUtils {

	/**
	 * 收起view所在窗口的软键盘；view为null（没有焦点）时没有要收起的
	 */
	public static void closeKeybord(View view, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view == null ? null : view.getWindowToken(), 0);
	}
}
