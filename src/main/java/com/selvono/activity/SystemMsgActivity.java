/*
 * Sets up the system message screen: onCreate inflates the layout, initView finds the action bar
 * and list view, then initData sets the title and builds an adapter over a new empty list.
 */
package com.selvono.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.selvono.adapter.SystemMsgAdapter;
import com.selvono.im.entity.SysmessageData;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息
 *
 */

public class SystemMsgActivity extends BaseActivity {

	private ActionBar msgBar;
	private ListView sysList;
	private SystemMsgAdapter adapter;
	private List<SysmessageData> data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_msg);
		
		initView();
		// initData depends on msgBar, so initView must run first.
		initData();
	}
	
	private void initView() {
		msgBar = (ActionBar) findViewById(R.id.im_actionbar);
		sysList = (ListView) findViewById(R.id.im_sys_msg_listview);
	}
	
	private void initData() {
		msgBar.setTitle("系统消息");
		data = new ArrayList<SysmessageData>();
		adapter = new SystemMsgAdapter(ct, data);
	}
	
	private void loadData() {
		
	}
}
