/*
 * Lists groups the user can join and filters them as text is typed. onCreate reads the held groups
 * from the "groups" extra, then runs one search with an empty key. Each result whose name matches
 * no held group is added to groupLists and shown in the main list. Every text change filters
 * groupLists by a case-insensitive substring match into the second list, which is hidden while the
 * filter is empty.
 */
package com.selvono.im.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvono.activity.BaseActivity;
import com.selvono.im.adapter.GroupListAdapter;
import com.selvono.im.entity.Group;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.msgsync.MsgSyncCenter.RequstListener;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ClearEditText;
import com.selvono.widget.ProgressView;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchGroupListActivity extends BaseActivity implements OnClickListener{
	private ClearEditText mClearEditText;
	private GroupListAdapter mGroupAdapter;
	private ListView mListView,lvSearch;
	private ProgressView progress;
	/**
	 * Groups from the intent extra; success iterates it for every result, so it must be non-null.
	 */
	private List<Group> groups;
	/**
	 * Shared store of joinable results: success appends to it and matchDatas filters it.
	 */
	private List<Group> groupLists=new ArrayList<Group>();
	private ImageView ivSearchBg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_search_group);
		initView();
		initData();
	}
	
	private void initView(){
		((ActionBar)findViewById(R.id.im_actionbar)).setTitle("查找群组");
		groups = (List<Group>) getIntent().getSerializableExtra("groups");
		mListView=(ListView)findViewById(R.id.im_discussion_group_listview);
		mClearEditText=(ClearEditText)findViewById(R.id.im_contact_filter_edit);
		mClearEditText.setOnClickListener(this);
		mClearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Lowercased here, and matchDatas lowercases each name, so "tea" matches "Team".
				matchDatas(s.toString().toLowerCase());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});	
		
		ivSearchBg = (ImageView)findViewById(R.id.msg_iv_search_bg);
		ivSearchBg.setOnClickListener(this);
		lvSearch=(ListView)findViewById(R.id.im_discussion_group_listview_result);
		progress=(ProgressView)findViewById(R.id.discussion_group_list_progress);
		
	}
	
	private void initData(){
		search("");
	}
	
	private void search(String key){
			progress.show();
			JSONObject json=new JSONObject();
			try {
				json.put("groupNameKey", key);
				// pageSize 10000 with pageNum 1 asks for all results in a single page.
				json.put("pageSize", 10000);
				json.put("pageNum", 1);
				json.put("type_status", 1);
				json.put("status", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			IMMsgCenter.requst(ct,"/api/v1/chat_group/fixGroup_search",json, new RequstListener() {
				@Override
				public void success(JSONObject result) {
					progress.hide();
					JSONArray arr = result.optJSONArray("list");
					for(int i = 0;arr!=null&&i < arr.length();i++){
						JSONObject json = arr.optJSONObject(i);
						if(json!=null){
							String id = json.optString("id","");
							String name = json.optString("name","");
							Group item=new Group(id,name,1);
							// only keep groups the user has not joined yet
							item.object=true;
							// Matching is by name, not id, so a held group named "A" hides every
							// result named "A", whatever its id.
							for(Group g:groups){
								if(g.name.equals(name)){
								item.object=false;
								break;
								}
							}
							// object is used as a Boolean flag, so it is null-checked and cast
							// before it is read.
							if(item.object!=null&&(Boolean)item.object){
								groupLists.add(item);
							}
							
						}
					}
					// The adapter is built once, after the loop, over the whole accumulated list.
					mGroupAdapter=new GroupListAdapter(ct,groupLists,1);
					mListView.setAdapter(mGroupAdapter);
					mListView.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void faild(JSONObject result) {
					progress.hide();
					// On failure the raw response JSON is shown as the toast text.
					ToastUtil.showToast(ct, result.toString());
				}
			});
	}

	@Override
	public void onClick(View v) {
		if(R.id.im_contact_filter_edit == v.getId()){
			mClearEditText.setCursorVisible(true);
			ivSearchBg.setVisibility(View.VISIBLE);
		}else if (R.id.msg_iv_search_bg == v.getId()) {
			ivSearchBg.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void matchDatas(String filterStr) {
		// An empty filter hides the result list, but the list below is still rebuilt with every
		// group, since "" is contained in every name.
		if (filterStr.length() == 0) {
			lvSearch.setVisibility(View.GONE);
		}else {
			lvSearch.setVisibility(View.VISIBLE);
		}
		// Each keystroke builds a fresh list and adapter instead of changing the old ones.
		List<Group> list=new ArrayList<Group>();
		for(Group g :groupLists){
			if(g.name.toLowerCase().contains(filterStr)){
				list.add(g);
			}
		}
		GroupListAdapter searchAdapter=new GroupListAdapter(ct, list, 1);
		lvSearch.setAdapter(searchAdapter);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the spinner in case the request is still pending when the screen closes.
		if(progress!=null){
			progress.hide();
		}
	}

}
