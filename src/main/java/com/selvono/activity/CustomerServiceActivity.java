/*
 * Lists customer service categories from the server and opens a chat with the one the user picks.
 * initData fills mList, which the adapter was built with, and saves a User for each service
 * account. Tapping a row asks the server to create a service record. On success the record id is
 * cached in DataCache, and ChatActivity starts with the service's user id, record id, name and
 * feedback text.
 */
package com.selvono.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvono.RequestConfig;
import com.selvono.adapter.CustomerServiceAdapter;
import com.selvono.data.DataCache;
import com.selvono.entity.CustomerServiceEntity;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerServiceActivity extends BaseActivity {
   
	/**
	 * Shared with the adapter; entries are appended in response order, and only initData adds
	 * them.
	 */
	private List<CustomerServiceEntity>mList = new ArrayList<CustomerServiceEntity>();
	private CustomerServiceAdapter adapter;
	private ListView mListView;
	
	/**
	 * Overwritten on every loop iteration in initData, so it ends up holding the last entry's
	 * userId.
	 */
	private int userId;
	private ActionBar bar;
	@Override
	protected void onCreate(Bundle saveBundle) {
		super.onCreate(saveBundle);
		setContentView(R.layout.custom_service_layout);
		initView();
		initData();
	}
	
	
	
	private void initView(){			
		bar = (ActionBar) findViewById(R.id.service_bar);
		bar.setTitle("客服");
		mListView = (ListView) findViewById(R.id.service_type_list);
		adapter = new CustomerServiceAdapter(ct, mList);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The row position indexes mList directly, which matches because the adapter was
				// created from mList.
				final CustomerServiceEntity entity = mList.get(arg2);
				RequestConfig.SaveServiceRecord pubUrl = new RequestConfig.SaveServiceRecord();
				pubUrl.param.put("id", entity.getId()+"");
				new RequestTask(ct, new RequestTask.RequestListener() {
					@Override
					public void responseResult(JSONObject jsonObject) {
						// The chat starts only when status is true; otherwise the server's
						// errorMessage is shown as a toast and nothing else changes.
						if(jsonObject.optBoolean("status")){
							int serviceRecordId = jsonObject.optInt("serviceRecordId");
							// The record id goes both into DataCache and into the intent extras.
							DataCache.getInstance().put("serviceRecordId", serviceRecordId);
							Intent intent = new Intent(ct,ChatActivity.class);
							intent.putExtra("isCustomerService", true);
							intent.putExtra("id", entity.getUserId()+"");
							intent.putExtra("type", 0);
							intent.putExtra("feedBack", entity.getFeedBack());
							intent.putExtra("serviceRecordId", serviceRecordId);
							intent.putExtra("serviceName", entity.getServiceName());
							// The service account is saved as a User before the chat opens, under
							// the same id string that is passed as the id extra.
							User user = new User(entity.getUserId()+"", entity.getServiceName(),3, "");
							UserManager.getInstance(ct).saveUser(user);
							ct.startActivity(intent);
						}else{
							ToastUtil.showToast(ct, jsonObject.optString("errorMessage"));
						}
					}
					
					@Override
					public void responseException(String errorMessage) {
						ToastUtil.showToast(ct, errorMessage);
					}
				}).execute(pubUrl);
			}
		});
	}
	
	
	private void initData(){
		RequestConfig.GetServiceType getServiceType = new RequestConfig.GetServiceType();
		new RequestTask(ct, new RequestTask.RequestListener() {
			
			@Override
			public void responseResult(JSONObject jsonObject) {
				
			    JSONArray array = jsonObject.optJSONArray("list");
			    // A response without a list leaves mList empty and skips the adapter refresh.
			    if (array == null) {
			    	return;
			    }
			    for(int i = 0; i< array.length();i++){
			    	JSONObject object = array.optJSONObject(i);
			    	CustomerServiceEntity entity = new CustomerServiceEntity();
			    	int id = object.optInt("id");
			    	String serviceName = object.optString("serviceName");
			    	userId = object.optInt("userId");
			    	User user = new User(userId+"", serviceName,3, "");
			    	// Each service account is registered with UserManager as soon as it is parsed,
			    	// before any row is tapped.
			    	UserManager.getInstance(ct).saveUser(user);
			    	String serviceType = object.optString("serviceType");
			    	String feedBack = object.optString("feedback");
			    	entity.setId(id);
			    	entity.setServiceName(serviceName);
			    	entity.setUserId(userId);
			    	entity.setServiceType(serviceType);
			    	entity.setFeedBack(feedBack);
			    	mList.add(entity);
			    }
			    // A single refresh after the loop is enough because the adapter reads the same
			    // mList the loop appended to.
			    adapter.notifyDataSetChanged();
			}
			
			@Override
			public void responseException(String errorMessage) {
				
				
			}
		}).execute(getServiceType);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		
	}
	
	
}
