/*
 * Lets the user pick a user type and returns the choice to the calling activity. onCreate runs
 * initView, initData, which attaches an empty adapter and a click handler, then loadData, which
 * requests the list with key "user_type" and prefix "APP". On response the items are parsed, the
 * adapter is refreshed, and the click handler is replaced by one reading the parsed list. A tap
 * finishes the screen with RESULT_OK and the choice in extras.
 */
package com.selvono.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selvono.RequestConfig;
import com.selvono.adapter.UserTypeAdapter;
import com.selvono.entity.UsersItem;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 选择用户类型
 *
 */

public class UsesTypeActivity extends BaseActivity implements View.OnClickListener{

	
	private Context ct;
	private UserTypeAdapter adapter;
	private ActionBar titleBar;
	private ListView typeList;
	private List<UsersItem> datas;
	private String type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before initData, which passes it to the adapter.
		ct = this;
		
		setContentView(R.layout.activity_users_type);
		
		initView();
		initData();
		loadData();
		
	}
	
	private void initView() {
		titleBar = (ActionBar) findViewById(R.id.tv_title);
		typeList = (ListView) findViewById(R.id.type_listview);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		}
	}
	
	private void initData() {
		datas = new ArrayList<UsersItem>();
		titleBar.setTitle("用户类型");
		adapter = new UserTypeAdapter(ct, datas);
		typeList.setAdapter(adapter);
		
		// This handler reads the activity's datas field, which the response does not fill; a
		// successful load replaces it.
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				UsersItem item = datas.get(position);
				Intent it = new Intent();
				it.putExtra("value", item.getValue());
				setResult(Activity.RESULT_OK, it);
				UsesTypeActivity.this.finish();
			}
		});
	}
	
	private void loadData(){
		RequestConfig.GetUserType pubURL = new RequestConfig.GetUserType();
		pubURL.param.put("key", "user_type");
		pubURL.param.put("prefix", "APP");
		
		new RequestTask(ct, new RequestTask.RequestListener() {
			// This list belongs to the listener, separate from the activity's datas field; the
			// replacement click handler reads from it.
			List<UsersItem> datas = new ArrayList<UsersItem>();
			
			@Override
			public void responseResult(JSONObject result) {
				JSONArray listArray = result.optJSONArray("list");
				// A missing "list" skips the loop and the adapter is refreshed with an empty list.
				for (int i = 0; listArray != null && i < listArray.length(); i++) {
					UsersItem roleItem =new UsersItem();
					// The item is added before its fields are set; the list holds the same object,
					// so the setters below still apply.
					datas.add(roleItem);
					JSONObject object = listArray.optJSONObject(i);
					String id = object.optString("id");
					String key = object.optString("key");
					String value = object.optString("value");
					String valueEn = object.optString("valueEn");
					// Missing fields become "" from optString and false from optBoolean.
					boolean checked= object.optBoolean("checked");
					roleItem.setKey(key);
					roleItem.setValue(value);
					roleItem.setValueEn(valueEn);
					roleItem.setId(id);
					roleItem.setChecked(checked);
				}
				adapter.refreshList(datas);
				typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						UsersItem item = datas.get(position);
						Intent it = new Intent();
						it.putExtra("value", item.getValue());
						// The caller receives both "value" and "id" in the result intent.
						it.putExtra("id", item.getId());
						setResult(Activity.RESULT_OK, it);
						UsesTypeActivity.this.finish();
					}
				});
			}
			
			@Override
			public void responseException(String errorMessage) {
				// On failure the error is toasted, the list stays empty and the first click
				// handler remains.
				Toast.makeText(ct, errorMessage, Toast.LENGTH_SHORT).show();
			}
		}).execute(pubURL);
	}


}
