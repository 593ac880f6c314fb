/*
 * Lets the user browse an organisation tree one department at a time, loading each level over the
 * network and listing sub-departments ahead of employees. Navigation keeps a stack of ItemPos
 * entries. Tapping a department pushes the current level, with its scroll position, and loads the
 * child; back pops it and reloads, and the screen finishes only at the starting id. In select
 * mode, tapping an employee toggles it in mDiscussionUsers and mapAdded, and refreshScroll redraws
 * a strip of chosen members and the confirm button. The chosen ids go back to the caller as the
 * "users" extra, either on back at the top level or on confirm.
 */
package com.selvono.im.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.selvono.RequestConfig;
import com.selvono.activity.BaseActivity;
import com.selvono.im.adapter.AddMemberGalleryAdapter;
import com.selvono.im.adapter.CompanyAdapter;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.Util;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.LogUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ProgressView;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyActivity extends BaseActivity implements View.OnClickListener{

	private ListView lvDept;
	private ProgressView progress;
	private ActionBar mActionBar;
	private List<CompanyAdapter.ContactItem> listData;
	private CompanyAdapter adapter;
	private String topId;
	private String TOP_NAME;
	
	private int length;
	private boolean selectModel;
	private GridView mGridView;
	private AddMemberGalleryAdapter mAddMemberGalleryAdapter;
	private HorizontalScrollView mHorizontalScrollView;
	private Button mOkBt;
	private LinearLayout mSelectLayout;
	private List<User> mDiscussionUsers = new ArrayList<User>();//传递过来的idList转化成userlist进行显示
	private int mCount;
	
	/**
	 * Used as a set of user ids whose employee rows are hidden; the values are never read.
	 */
	private Map<String,String> mapExclude = new HashMap<String,String>();
	/**
	 * Set of currently selected ids, kept in step with mDiscussionUsers; it decides each row's
	 * checked state whenever a level loads.
	 */
	private Map<String,String> mapAdded = new HashMap<String,String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_company);
		// get exist size
		length = getIntent().getIntExtra("count", 0);
		selectModel = getIntent().getBooleanExtra("selectModel", false);
		
		List<String> list = getIntent().getStringArrayListExtra("excludeList");
		for(int i=0;list!=null&&i<list.size();i++) {
			mapExclude.put(list.get(i), "");
		}
		// The signed-in user's id is always excluded, so they never appear as a pickable employee.
		mapExclude.put(MsgSyncCenter.getInstance(ct).getHttpUser(), "");
		list = getIntent().getStringArrayListExtra("addedList");
		for(int i=0;list!=null&&i<list.size();i++) {
			mapAdded.put(list.get(i), "");
			mDiscussionUsers.add(UserManager.getInstance(ct).getUserById(list.get(i)));
		}
		// For example, count 5 with 2 pre-added ids gives 3, and refreshScroll adds the current
		// selection size to it for the button label.
		mCount = length - mDiscussionUsers.size();
		
		// initData must run before initGridView, because refreshScroll calls
		// adapter.notifyDataSetChanged and the adapter is created in initData.
		initView();
		initData();
		initGridView();
	}
	
	private void initView(){
		lvDept = (ListView) findViewById(R.id.section_listview);
		mActionBar = (ActionBar) findViewById(R.id.company_actionbar);
		progress = (ProgressView) findViewById(R.id.company_progress);
		mActionBar.setLeftListenner(this);
	}
	
	private void initGridView() {
		mSelectLayout = (LinearLayout) findViewById(R.id.images_layout);
		mOkBt = (Button) findViewById(R.id.create_group_confirm);
		mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.discussion_h_scrollview);
		
		mGridView = (GridView) findViewById(R.id.discussion_group_gridview);
		mAddMemberGalleryAdapter = new AddMemberGalleryAdapter(ct, mDiscussionUsers);
		mGridView.setAdapter(mAddMemberGalleryAdapter);
		refreshScroll();
		
		mOkBt.setOnClickListener(this);
	}

	/**
	 * The grid is 55dp wide per selected user with one column each, so it stays a single row
	 * inside the scroll view; 3 users give 165dp and 3 columns.
	 */
	private void refreshScroll() {
		int len = mDiscussionUsers.size();
		int count = len + mCount;
		//gridView的初始化  
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Util.dip2px(ct, 55) * len,  		
		LinearLayout.LayoutParams.WRAP_CONTENT);  
		mGridView.setLayoutParams(params);  
		mGridView.setNumColumns(len);
		//refresh adapter
		adapter.notifyDataSetChanged();
		mAddMemberGalleryAdapter.refreshList(mDiscussionUsers);
		if(len == 0) {
			mSelectLayout.setVisibility(View.GONE);
		}else {
			mSelectLayout.setVisibility(View.VISIBLE);
			mOkBt.setText(getResources().getString(R.string.ok)+"("+count+")");
			// Posting delays the scroll until after layout, so the newest member at the right end
			// is shown.
			new Handler().post(new Runnable() {

					@Override
					public void run() {
						mHorizontalScrollView.fullScroll(View.FOCUS_RIGHT);
					}
			});
			
		}
	}
	
	private void initData(){
		topId = getIntent().getStringExtra("id");
		listHisPos=new ArrayList<CompanyActivity.ItemPos>();
		curPos=new ItemPos();
		curPos.id=topId;
		curPos.name=getIntent().getStringExtra("name");
		mActionBar.setTitle(curPos.name);
		
		listData = new ArrayList<CompanyAdapter.ContactItem>();
		adapter = new CompanyAdapter(this,listData,selectModel,lvDept);
		lvDept.setAdapter(adapter);
		lvDept.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CompanyAdapter.ContactItem item = (CompanyAdapter.ContactItem) parent.getItemAtPosition(position);
				// Type 1 marks a department, the type getNetDepartment gives every "org" entry.
				if(item.user.type==1){
					//查看部门，进入下级
					listHisPos.add(0, curPos);
					curPos.pos = position;
					try {
						curPos.y = view.getY();
					} catch (Exception e) {
						LogUtil.exception(e);
					}
					// A fresh ItemPos has pos 0 and y 0, so the child level opens scrolled to the
					// top.
					curPos=new ItemPos();
					curPos.id=item.user.id;
					curPos.name=item.user.getName();
					getNetDepartment();
				}else{
					if(selectModel) {
						item.isCheck = !item.isCheck;
						if(item.isCheck) {
							mDiscussionUsers.add(item.user);
							mapAdded.put(item.user.id, "");
						}else {
							mDiscussionUsers.remove(item.user);
							mapAdded.remove(item.user.id);
						}
						refreshScroll();
					}
					else {
						Intent it = new Intent(ct, EmpInfoActivity.class);
						it.putExtra("id", item.user.id);
						ct.startActivity(it);
					}
				}
			}
		});
		getNetDepartment();
	}
	
	/**
	 * Appends curPos.id to the LoadDepartment url. On success it rebuilds listData for curPos; on
	 * failure it only hides the progress view.
	 */
	private void getNetDepartment(){
		progress.show();
		RequestConfig.LoadDepartment params=new RequestConfig.LoadDepartment();
		params.url+=curPos.id;
		new RequestTask(ct, new RequestTask.RequestListener() {
			
			@Override
			public void responseResult(JSONObject result) {
				progress.hide();
				listData.clear();
				listEmp.clear();
				List<User> listDept = new ArrayList<User>();
				JSONArray listArray = result.optJSONArray("org");
				for(int i=0;listArray!=null&&i<listArray.length();i++){
					JSONObject obj = listArray.optJSONObject(i);
					// Department parsing stops at the first entry that is not an object, while the
					// employee loop below skips such entries and goes on.
					if (obj == null)
						break;
					String id = obj.optString("id","");
					String name = obj.optString("name","");
					User user = new User(id, name, 1, "");
					listDept.add(user);
				}
				Collections.sort(listDept);
				listArray = result.optJSONArray("emp");
				for(int i=0;listArray!=null&&i<listArray.length();i++){
					JSONObject obj = listArray.optJSONObject(i);
					if(obj==null)
						continue;
					String id = obj.optString("id");
					// The employee record comes from UserManager, is overwritten with the response
					// fields and saved back, so later lookups by id see the fresh data.
					User user = UserManager.getInstance(ct).getUserById(id);
					user.setName(obj.optString("userName","").trim());
					user.mail = obj.optString("email");
					user.imgUrl = obj.optString("imageAddress");
					user.phone = obj.optString("phone");
					user.telPhone = obj.optString("telephone");
					UserManager.getInstance(ct).saveUser(user);
					listEmp.add(user);
				}
				Collections.sort(listEmp);
				// Each group is sorted on its own and employees are appended after departments, so
				// departments always come first.
				listDept.addAll(listEmp);
				mActionBar.setTitle(curPos.name);
				
				listData.clear();
				for(User u:listDept) {
					// The exclusion applies only to non-department rows, so a department whose id
					// matches an excluded id still shows.
					if(mapExclude.containsKey(u.id) && u.type != 1) {
						continue;
					}
					// The checked state is read from mapAdded, so selections made at other levels
					// stay checked when a level is reloaded.
					listData.add(new CompanyAdapter.ContactItem(u, mapAdded.containsKey(u.id)));
				}
				adapter.notifyDataSetChanged();
				// Restores the row and pixel offset saved when this level was left; it is 0,0 for
				// a newly entered level.
				lvDept.setSelectionFromTop(curPos.pos, (int) curPos.y);
			}
			
			@Override
			public void responseException(String e) {
				progress.hide();
			}
		}, false, null, "").execute(params);
	}
	
	/**
	 * One navigation level: the department id, its title, and the clicked row index with that
	 * row's top offset in pixels.
	 */
	class ItemPos{
		String id;
		String name;
		int pos;
		float y;
	}
	List<User> listEmp = new ArrayList<User>();
	private List<ItemPos> listHisPos;
	private ItemPos curPos;
	/**
	 * At the starting department it finishes the screen, in select mode after returning the chosen
	 * ids without the "finish" flag. Otherwise it pops one level and reloads it.
	 */
	private void goBack(){
		if(topId.equals(curPos.id)){
			if(selectModel) {
				Intent it = new Intent();
				ArrayList<String> list = new ArrayList<String>();
				for(User user:mDiscussionUsers) {
					list.add(user.id);
				}
				it.putStringArrayListExtra("users", list);
				setResult(Activity.RESULT_OK, it);
			}
			finish();
		}else{
			// Pushes insert at index 0, so removing index 0 returns the most recently left level.
			curPos=listHisPos.remove(0);
			getNetDepartment();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.actionbar_btn_back) {
			goBack();
		}
		else if (R.id.create_group_confirm == v.getId()) {
			callback();
		}
	}
	
	private void callback() {
		// The required minimum defaults to 1 when the caller passes no minValue.
		int count = getIntent().getIntExtra("minValue", 1);
		if(mDiscussionUsers.size() >= count) {
			Intent it = new Intent();
			ArrayList<String> list = new ArrayList<String>();
			for(User user:mDiscussionUsers) {
				list.add(user.id);
			}
			it.putStringArrayListExtra("users", list);
			// The "finish" flag marks this as a confirm result, unlike the back result built in
			// goBack.
			it.putExtra("finish", true);
			setResult(Activity.RESULT_OK, it);
			finish();
		}else {
			Toast.makeText(ct, String.format(getString(R.string.txt_at_least_member), count), 
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Same body as callback: returns the selection once minValue is met, otherwise shows the
	 * at-least toast.
	 */
	private void callbackc() {
		int count = getIntent().getIntExtra("minValue", 1);
		if(mDiscussionUsers.size() >= count) {
			Intent it = new Intent();
			ArrayList<String> list = new ArrayList<String>();
			for(User user:mDiscussionUsers) {
				list.add(user.id);
			}
			it.putStringArrayListExtra("users", list);
			it.putExtra("finish", true);
			setResult(Activity.RESULT_OK, it);
			finish();
		}else {
			Toast.makeText(ct, String.format(getString(R.string.txt_at_least_member), count), 
					Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Hardware back goes through goBack, so it moves up one department instead of closing the
		// screen, and super is not called for it.
		case KeyEvent.KEYCODE_BACK:
			goBack();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Hides the progress view in case a request is still showing it when the screen is
		// destroyed.
		if(progress!=null)
			progress.hide();
		super.onDestroy();
	}
}
