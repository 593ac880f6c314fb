/*
 * Shows the privacy and legal terms screen: it sets the layout, looks up des_text and sets the
 * action bar title.
 */
package com.selvono.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

/**
 * 隐私及法律条款
 */
public class HideActivity extends BaseActivity {

    
    private LinearLayout mId;
    private TextView mTextView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_intent_falv);
		mTextView = (TextView) findViewById(R.id.des_text);
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle("隐私及法律条款");
	}
}
