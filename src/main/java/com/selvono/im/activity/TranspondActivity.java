/*
 * Lets the user forward a message to a contact or a group. initData builds two fixed rows, and the
 * tapped row's position decides which picker opens through startActivityForResult.
 * onActivityResult turns a successful pick into this activity's result, carrying the target type,
 * the chosen users and the message entity the caller passed in.
 */
package com.selvono.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvono.activity.BaseActivity;
import com.selvono.im.adapter.TranspondAdapter;
import com.selvono.im.entity.TranspondListItem;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;

public class TranspondActivity extends BaseActivity{
	
	private ListView mListView;
	private TranspondAdapter adapter;
	private ArrayList<TranspondListItem> itemList=new ArrayList<TranspondListItem>();
	private ActionBar actionBar;
	/**
	 * Request codes that tell the two picker results apart in onActivityResult.
	 */
	private int selectPersonCode=6666;
	private int selectGroupCode=7777;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transpond);
		initView();
	}
	
	private void initView() {
		mListView=(ListView)findViewById(R.id.person_or_group);
		actionBar=(ActionBar)findViewById(R.id.transpond_actionbar);
		actionBar.setTitle("转发");
		actionBar.setLeftListenner(leftListener);
		
		// itemList must be filled before the adapter is built; the switch below relies on friends
		// being row 0 and groups row 1.
		initData();
		adapter=new TranspondAdapter(TranspondActivity.this,itemList);
		mListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				switch (position) {
				case 0://转发到个人
					Intent selectPersonIntent=new Intent(TranspondActivity.this,AddressBookActivity.class);
					Bundle data=new Bundle();
					// The address book opens in select mode with minValue and maxValue both 1.
					data.putInt("minValue", 1);
					data.putInt("maxValue", 1);
					data.putBoolean("selectModel", true);
					selectPersonIntent.putExtras(data);
					startActivityForResult(selectPersonIntent, selectPersonCode);
					break;

				case 1://转发到群组
					Intent selectGroupIntent=new Intent(TranspondActivity.this,SelectGroupActivity.class);
					startActivityForResult(selectGroupIntent, selectGroupCode);
					break;

				default:
					break;
				}
			}
		});
	}
	
	private void initData(){
		TranspondListItem friends=new TranspondListItem();
		friends.setIconResource(R.drawable.ic_touxiang);
		friends.setTextValue(getString(R.string.text_friend));
		itemList.add(friends);
		
		TranspondListItem groups=new TranspondListItem();
		groups.setIconResource(R.drawable.ic_duihua);
		groups.setTextValue(getString(R.string.group));
		itemList.add(groups);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // A cancelled picker leaves this activity open. On success, targetType is 0 for a person
	    // and 2 for a group, the picker's users list is copied, and the caller's immessage_entity
	    // is returned as received.
	    if(resultCode==RESULT_OK){
	    	Intent intent=new Intent();
	    	if(requestCode==selectPersonCode){
	    		intent.putExtra("targetType", 0);
	    	}else if(requestCode==selectGroupCode){
				intent.putExtra("targetType", 2);
	    	}
		    intent.putStringArrayListExtra("users", data.getStringArrayListExtra("users"));
		    Bundle bundle=new Bundle();
		    bundle.putParcelable("immessage_entity",this.getIntent().getParcelableExtra("immessage_entity"));
		    intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	private View.OnClickListener leftListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
			
		}
	};
}
