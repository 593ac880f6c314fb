/*
 * Shows the static agreement layout under a fixed action bar title. It reads no extras and keeps
 * no state.
 */
package com.selvono.activity;

import android.os.Bundle;

import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

/**
 * 用户协议，从注册界面打开
 */
public class AgreeMentActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("示例App协议");
	}
}
