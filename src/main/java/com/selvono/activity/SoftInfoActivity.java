/*
 * Shows the about screen: it inflates its layout and sets the action bar title from a string
 * resource, with no other behaviour.
 */
package com.selvono.activity;

import android.os.Bundle;

import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

/**
 * 
 * 关于
 *
 */

public class SoftInfoActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_soft_info);
		
		ActionBar bar = (ActionBar) findViewById(R.id.actionbar);
		bar.setTitle(getString(R.string.setting_func_title03));
	}

}
