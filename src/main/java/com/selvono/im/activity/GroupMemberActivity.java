/*
 * Shows a group's members, passed in through the intent, in a swipe list that can be filtered by
 * name. It works in one of two ways: in select mode a tap picks one member, who is returned to the
 * caller; otherwise a tap opens that member's profile and the action bar opens the address book to
 * invite people. If the caller flags the user as group manager, members can also be swiped away.
 * searchLists holds the full member set, and mUsers is the filtered subset the adapter shows.
 * After the server confirms an invite or a removal, both lists are rebuilt and
 * REFRESH_GROUP_MEMBER is broadcast with the group id and type.
 */
package com.selvono.im.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.selvono.activity.BaseActivity;
import com.selvono.im.adapter.GroupMemberAdapter;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.Util;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ClearEditText;
import com.selvono.widget.ProgressDialog;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群成员界面
 * 
 */
public class GroupMemberActivity extends BaseActivity {

	/**
	 * Request code for the address book picker; onActivityResult only acts on results that carry
	 * it.
	 */
	public static final int CODE_MEMBER_RESULT = 0;

	/**
	 * Backing list of the adapter, holding the rows currently shown, which may be a filtered
	 * subset of searchLists.
	 */
	private List<User> mUsers = new ArrayList<User>();
	/**
	 * Raw member list from the "users" extra; initListView copies it and then drops the reference.
	 */
	private List<User> tmpLists = new ArrayList<User>();
	/**
	 * Full member set without the "add"/"remove" entries; every filter and every rebuild after an
	 * add or delete starts from here.
	 */
	private List<User> searchLists = new ArrayList<User>();
	private User mUser;
	private SwipeMenuListView mListView;
	private Context mContext;
	private GroupMemberAdapter mAdapter;

	private ClearEditText mClearEdit;
	private String groupId;// 群ID
	private int groupType;// 群组类型
	private boolean isGroupManager; // 是否群组管理员，外层界面判断
	private User managerUser;
	private ActionBar bar;
	private boolean selectMode; // 是否处于选择模式
	/**
	 * Shared with the adapter; the click handler clears it before adding, so it holds at most one
	 * user.
	 */
	private List<User> selectUsers = new ArrayList<User>();

	/**
	 * Set when a swipe starts, so that the item click which follows is swallowed instead of
	 * opening or selecting the row.
	 */
	private boolean isLeftMenuShow;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_group_member);
		mContext = this;

		// initData must run first, because initView reads selectMode and initListView reads
		// tmpLists and managerUser.
		initData();
		initView();
		initListView();
	}

	private void initData() {
		String id = MsgSyncCenter.getInstance(ct).getHttpUser();
		mUser = UserManager.getInstance(mContext).getUserById(id);
		Intent intent = getIntent();
		groupId = intent.getStringExtra("id");
		groupType = intent.getIntExtra("type", 0);
		isGroupManager = intent.getBooleanExtra("isGroupManager", false);
		// Stays null when the extra is absent; the code reads its id only where isGroupManager is
		// true.
		managerUser = intent.hasExtra("manager")?(User)intent.getSerializableExtra("manager"):null;
		selectMode = intent.getBooleanExtra("selectMode", false);
		// initListView iterates this list without a null check.
		tmpLists = (List<User>) intent.getSerializableExtra("users");
	}

	private void initView() {
		bar = (ActionBar) findViewById(R.id.group_member_actionbar);
		if (selectMode) {
			bar.setTitle("指定群管理员");
			bar.setRightTxt("确定");
		} else {
			bar.setTitle("群成员");
			bar.setRightTxt("");
			bar.setRightImage(R.drawable.ic_xx_nav_add);
		}

		bar.setRightListenner(new View.OnClickListener() {
			public void onClick(View v) {
				// The button's role is chosen by its text, and "确定" is only set in select mode;
				// otherwise it opens the address book and excludes the current member ids so they
				// cannot be picked again.
				if (!bar.getRightTxt().equals("确定")) {
					List<String> list = new ArrayList<String>();
					for (User u : searchLists) {
						list.add(u.id);
					}
					Intent it = new Intent(ct, AddressBookActivity.class);
					it.putExtra("selectModel", true);
					it.putStringArrayListExtra("excludeList", (ArrayList<String>) list);
					startActivityForResult(it, CODE_MEMBER_RESULT);
				} else {
					// Confirming with nothing selected closes the screen without setting a result.
					if (selectUsers == null || selectUsers.size() == 0) {
						finish();
					} else {
						Intent intent = new Intent();
						// Only the first selected user is returned, which is the only one given
						// the single-select rule.
						intent.putExtra("reMasterId", selectUsers.get(0).id);
						intent.putExtra("reMasterName", selectUsers.get(0).getName());
						setResult(RESULT_OK, intent);

						finish();
					}

				}
			};
		});

		mClearEdit = (ClearEditText) findViewById(R.id.group_member_find_edit);
		mClearEdit.setHint("请输入名称");
		mClearEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					hindInput();
					search();
				}
				// Returning false lets the key event continue to the view's default handling.
				return false;
			}
		});

		mClearEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clearing the text restores the full list from searchLists; any other change
				// reruns search, so filtering happens as the user types.
				if (s.length() == 0) {
					mUsers.clear();
					for (User user : searchLists) {
						mUsers.add(user);
					}
					mAdapter.refreshList(mUsers);
				} else {
					search();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}
	
	/**
	 * Filters searchLists into mUsers by a case-sensitive substring match on the name; for
	 * example, key "张" keeps both "张三" and "小张". Empty text shows a toast and leaves the list as
	 * it is.
	 */
	private void search() {
		if (!mClearEdit.getText().toString().equals("")) {
			String key = mClearEdit.getText().toString();
			mUsers.clear();
			for (User user : searchLists) {
				if (user.getName().contains(key)) {
					mUsers.add(user);
				}
			}
			mAdapter.refreshList(mUsers);

		} else {
			ToastUtil.showToast(mContext, "请输入人名后再搜索");
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initListView() {
		mListView = (SwipeMenuListView) findViewById(R.id.group_member_listview);
		searchLists.clear();
		mUsers.clear();
		for (User user : tmpLists) {
			// Entries with the ids "add" and "remove" are kept out of both lists.
			if (!user.id.equals("add") && !user.id.equals("remove")) {
				if (isGroupManager && !user.id.equals(managerUser.id)) {
				}
				searchLists.add(user);
				mUsers.add(user);
			}
		}
		// Nothing reads tmpLists after this copy.
		tmpLists.clear();
		tmpLists = null;
		// The adapter gets mUsers and selectUsers themselves, so changes made to those lists in
		// place show up after a refresh or notify.
		mAdapter = new GroupMemberAdapter(mContext, mUsers,selectUsers,selectMode);
		mListView.setAdapter(mAdapter);

		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// Only managers outside select mode get the delete item; everyone else gets an
				// empty swipe menu.
				if (isGroupManager && !selectMode) {
					SwipeMenuItem deleteItem = new SwipeMenuItem(ct);
					deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
					deleteItem.setWidth(Util.dip2px(ct, 80));
					deleteItem.setTitle("移除本群");
					deleteItem.setTitleSize(14);
					deleteItem.setTitleColor(Color.WHITE);
					menu.addMenuItem(deleteItem);
				}
			}
		};
		// set creator
		mListView.setMenuCreator(creator);
		// step 2. listener item click event
		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
				switch (index) {
				// Index 0 is the only item the creator ever adds, the "移除本群" action.
				case 0:
					// delete
					deleteUser(position);
					break;
				}
			}
		});

		mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position, SwipeMenu menu, int direction) {
				isLeftMenuShow = true;
				Log.e("Log", "swipe start");
			}

			@Override
			public void onSwipeEnd(int position) {
				Log.e("Log", "swipe end");
			}
		});

		mListView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_DOWN) {
					event.getAction();
				}
				return false;
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mUsers, the filtered list, not searchLists.
				final User user = mUsers.get(position);
				try {
					Thread.sleep(100);

					if (isLeftMenuShow) {
						isLeftMenuShow = false;
					} else {
						// The manager's own row can be neither selected nor opened.
						if(isGroupManager&&user.id.equals(managerUser.id)){
							ToastUtil.showToast(mContext, "当前群组管理员");
							return ;
						}
						if (selectMode) {
							// Tapping the selected user deselects them; tapping another user
							// replaces the selection.
							if (selectUsers.contains(user)) {
								selectUsers.remove(user);
							} else {
								selectUsers.clear();
								selectUsers.add(user);
							}
							mAdapter.notifyDataSetChanged();
						} else {
							Intent intent = new Intent(ct, EmpInfoActivity.class);
							intent.putExtra("id", user.id);
							startActivity(intent);
						}

					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fetches the member list from the server, writes each name into the local user store and
	 * replaces mUsers with the result. searchLists is left unchanged, so a later filter or a
	 * cleared search works from the earlier set.
	 */
	private void loadGroupMembers() {
		IMMsgCenter.getGroupMembers(ct, groupId, new MsgSyncCenter.RequstListener() {

			@Override
			public void success(JSONObject result) {
				JSONArray arr = result.optJSONArray("list");
				List<User> list = new ArrayList<User>();
				for (int i = 0; arr != null && i < arr.length(); i++) {
					JSONObject emp = arr.optJSONObject(i);
					if (emp != null) {
						User user = UserManager.getInstance(ct).getUserById(emp.optString("id", ""));
						user.setName(emp.optString("name", ""));
						UserManager.getInstance(ct).saveUser(user);
						list.add(user);
					}
				}
				mUsers.clear();
				mUsers.addAll(list);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void faild(JSONObject result) {

			}

		});
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	/**
	 * 删除成员
	 * 
	 * @param position
	 */
	protected void deleteUser(final int position) {
		// A manager cannot remove their own row.
		if (isGroupManager && mUsers.get(position).id.equals(managerUser.id)) {
			// 管理删除自己,不可操作
			ToastUtil.showToast(mContext, "无法移除群组管理员");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定移除该成员");
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doDeleteUser(position);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();

	}

	private void doDeleteUser(final int  position){
		List<User> list = new ArrayList<User>();
		// The User is captured before the request, so the success callback removes this exact
		// object from searchLists.
		final User target = mUsers.get(position);
		list.add(target);
		Group g = GroupManager.getInstance(ct).getGroup(groupId);
		final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, false);
		dlg.show();
		MsgSyncCenter.RequstListener l = new MsgSyncCenter.RequstListener() {
			@Override
			public void success(JSONObject result) {
				dlg.dismiss();
				// On success mUsers is rebuilt from the whole of searchLists, which drops any
				// active filter.
				searchLists.remove(target);
				mUsers.clear();
				mUsers.addAll(searchLists);
				mAdapter.refreshList(searchLists);

				Intent intent = new Intent();
				intent.putExtra("id", groupId);
				intent.putExtra("type", groupType);
				// The broadcast carries the group id and type so other screens can reload this
				// group's members.
				intent.setAction(IMPubConstant.REFRESH_GROUP_MEMBER);
				sendBroadcast(intent);
				ToastUtil.showToast(mContext, "移除成员成功");
			}

			@Override
			public void faild(JSONObject result) {
				dlg.dismiss();
				ToastUtil.showToast(mContext, "移除成员失败");
			}
		};
		// Type 1 uses the fixed-group request; every other type uses the regular one.
		if(groupType==1){//固定群
			IMMsgCenter.kickFixGroupMembers(ct, g, list, l);
		}else{
			IMMsgCenter.kickGroupMembers(ct, g, list, l);
		}
	}
	
	@Override
	public void hindInput() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// The catch covers the case where no view has focus.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_OK == resultCode && requestCode == CODE_MEMBER_RESULT) {
			// The "users" extra holds the chosen ids, and each is resolved through UserManager.
			List<String> list = data.getStringArrayListExtra("users");
			final List<User> members = new ArrayList<User>();
			for (String id : list) {
				members.add(UserManager.getInstance(ct).getUserById(id));
			}
			final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, false);
			dlg.show();
			Group g = GroupManager.getInstance(ct).getGroup(groupId);
			MsgSyncCenter.RequstListener l = new MsgSyncCenter.RequstListener() {
				@Override
				public void success(JSONObject result) {
					// The new members are added to the full set and sorted by User's natural
					// ordering, and the shown list is then rebuilt without any filter.
					searchLists.addAll(members);
					Collections.sort(searchLists);
					mUsers.clear();
					mUsers.addAll(searchLists);
					mAdapter.refreshList(searchLists);

					dlg.dismiss();
					
					Intent intent = new Intent();
					intent.putExtra("id", groupId);
					intent.putExtra("type", groupType);
					intent.setAction(IMPubConstant.REFRESH_GROUP_MEMBER);
					sendBroadcast(intent);
					ToastUtil.showToast(mContext, "邀请群成员成功");
				}

				@Override
				public void faild(JSONObject result) {
					dlg.dismiss();
					// A failure shows the raw server JSON as well as the fixed message.
					Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
					ToastUtil.showToast(mContext, "邀请群成员失败");
				}
			};
			if(groupType==1){//固定群
				IMMsgCenter.addFixGroupMember(ct, g, members, l);
			}else{
				IMMsgCenter.addGroupMembers(ct, g, members, l);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
