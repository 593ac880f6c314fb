/*
 * A Button whose default click finishes its context when that context is an Activity; with a
 * wrapped context such as a theme wrapper the click does nothing, and setOnClickListener replaces
 * the default.
 */
package com.selvono.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * 标题栏返回按钮：默认点击关闭所在的Activity，可用setOnClickListener替换
 */
public class BackButton extends Button {

	public BackButton(final Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		});
	}
}
