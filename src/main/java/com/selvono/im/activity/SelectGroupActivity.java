/*
 * Lets the user pick one group and returns its id. initView sets up the bar, starts the group_list
 * request, and attaches an adapter over the shared groups list. The request's success callback
 * clears and refills that list in place and notifies the adapter, so the list stays empty until
 * the response arrives. Tapping a row returns a one-element "users" list holding that group's id
 * with RESULT_OK.
 */
package com.selvono.im.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.selvono.im.adapter.GroupListAdapter;
import com.selvono.im.entity.Group;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.msgsync.MsgSyncCenter.RequstListener;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectGroupActivity extends Activity {
	private ListView selectGroupListView;
	/**
	 * The same instance the adapter holds; it is refilled in place, so notifyDataSetChanged is
	 * enough and no new adapter is needed.
	 */
	private List<Group> groups = new ArrayList<Group>();
	private GroupListAdapter mGroupAdapter;
	private ActionBar actionBar;
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_group_layout);
		mContext = this;
		initView();
		initItemClickAction();
	}
	
	private void initView(){
		selectGroupListView = (ListView) findViewById(R.id.select_group_listview);
		actionBar = (ActionBar) findViewById(R.id.select_group_actionbar);
		actionBar.setTitle("选择群组");
		actionBar.setLeftListenner(leftListener);
		// The request starts before mGroupAdapter is assigned; success calls notifyDataSetChanged
		// on it, so this relies on the response arriving after the next line runs.
		loadDiscussionGroups();
		mGroupAdapter = new GroupListAdapter(mContext, groups, 2);
		selectGroupListView.setAdapter(mGroupAdapter);
	}
	
	private void initItemClickAction(){
		selectGroupListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> myAdapterView, View myView, int myItemInt, long mylng) {
				// The position indexes groups directly because the adapter wraps this same list.
				Group group=groups.get(myItemInt);
				Intent resultIntent=new Intent();
				ArrayList<String> resultList = new ArrayList<String>();
				// The list always holds exactly one id, even though the extra is named "users".
				resultList.add(group.id);
				resultIntent.putStringArrayListExtra("users", resultList);
				SelectGroupActivity.this.setResult(RESULT_OK,resultIntent);
				SelectGroupActivity.this.finish();
			}
		});
	}
	
	private void loadDiscussionGroups(){
		JSONObject json=new JSONObject();
		try {
			json.put("tip", "0");
			json.put("emp_tip", "0");
			json.put("active", "1");
			json.put("type_status", 2);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		IMMsgCenter.requst(mContext,"/api/v1/chat_group/group_list",json, new RequstListener() {
			
			@Override
			public void faild(JSONObject result) {
				ToastUtil.showToast(mContext, result.toString());
			}
			
			@Override
			public void success(JSONObject result) {
				JSONArray arr = result.optJSONArray("list");
				// Clearing first keeps a repeated success from duplicating rows.
				groups.clear();
				for(int i = 0;arr!=null&&i < arr.length();i++){
					JSONObject g = arr.optJSONObject(i);
					if(g!=null){
						String id = g.optString("id","");
						// Missing fields fall back to "", so an entry without an id still appears
						// and returns "".
						String name = g.optString("name","");
						groups.add(new Group(id, name, 2));
					}
				}
				mGroupAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * finish without setResult, so the caller receives RESULT_CANCELED with no data.
	 */
	private View.OnClickListener leftListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SelectGroupActivity.this.finish();
		}
	};
}
