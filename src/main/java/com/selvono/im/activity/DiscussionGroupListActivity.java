/*
 * Shows the groups or discussion groups the current user belongs to; the "type" extra picks which
 * kind. On creation the list is filled from the groups stored in GroupManager. It then requests
 * the server list, which replaces the shared groups list, is saved back to GroupManager and
 * refreshes the adapter. A local broadcast receiver reloads the list from GroupManager when groups
 * change or the user leaves one. Typing in the filter box shows a second list of matching groups.
 * For discussion groups, the action bar opens AddressBookActivity to pick members, and the picked
 * members are used to create a group and open its chat; contacts are also synced on a worker
 * thread into UserManager and DataCache.
 */
package com.selvono.im.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.activity.BaseActivity;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.im.adapter.AddressBookAdapter;
import com.selvono.im.adapter.GroupListAdapter;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.IMPubConstant;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ClearEditText;
import com.selvono.widget.ProgressDialog;
import com.selvono.widget.ProgressView;
import com.selvono.xsimple.hc.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionGroupListActivity extends BaseActivity implements View.OnClickListener {

	private ListView mListView;
	/**
	 * Group kind from the "type" extra, default 1. The value 1 gives the group title with a search
	 * button; any other value gives the discussion group title with an add button. It is also sent
	 * to GroupManager, the adapters, the server request and ChatActivity.
	 */
	private int type;

	/**
	 * Backing list of mGroupAdapter, shared by the receiver, the server callback and the filter.
	 * Each of them changes its contents in place rather than replacing the reference, so the
	 * adapter keeps seeing the same list.
	 */
	private List<Group> groups;
	private GroupListAdapter mGroupAdapter;

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (IMPubConstant.ACTION_UPDATE_GROUPS.equals(action)) {

				// Cleared and refilled, not reassigned, because mGroupAdapter holds this list
				// instance; both actions reload it the same way.
				groups.clear();
				groups.addAll(GroupManager.getInstance(ct).getGroups(type));
				mGroupAdapter.notifyDataSetChanged();

			} else if (IMPubConstant.ACTION_EXIT_GROUP.equals(action)) {
				// TODO 退群后相关操作
				groups.clear();
				groups.addAll(GroupManager.getInstance(ct).getGroups(type));
				mGroupAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_discussion_group);

		type = getIntent().getIntExtra("type", 1);

		// Order matters: initView finds mListView and progress, which initListData and
		// loadDiscussionGroups use, and initListData creates groups and mGroupAdapter, which the
		// receiver and the server callback need.
		initView();
		initListData();
		initReceiver();

		loadDiscussionGroups();

		loadContacts();
	}

	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(IMPubConstant.ACTION_UPDATE_GROUPS);
		filter.addAction(IMPubConstant.ACTION_EXIT_GROUP);
		Util.registerLocalReceiver(this, receiver, filter);
	}

	private void initListData() {
		groups = new ArrayList<Group>();
		// Stored groups show at once; loadDiscussionGroups replaces them when the server answers.
		groups.addAll(GroupManager.getInstance(ct).getGroups(type));

		mGroupAdapter = new GroupListAdapter(ct, groups, type);
		mListView.setAdapter(mGroupAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Group group = (Group) parent.getItemAtPosition(position);

				Intent intent = new Intent(ct, ChatActivity.class);
				intent.putExtra("id", group.id);
				intent.putExtra("type", type);
				// FLAG_ACTIVITY_CLEAR_TOP reuses an existing ChatActivity in the task and clears
				// the activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	/**
	 * Set only in the success callback of loadDiscussionGroups, so SearchGroupListActivity is
	 * given the server list and not just the stored one; after a failed request it stays false.
	 */
	private boolean loadComplte; // 网络加载好之后，才能跳到查找页面

	private void initView() {

		mListView = (ListView) this
				.findViewById(R.id.im_discussion_group_listview);
		ActionBar bar = (ActionBar) this.findViewById(R.id.im_actionbar);
		if (type == 1) {
			bar.setTitle(R.string.group);
			bar.setRightTxt("查找群组");
			bar.setRightListenner(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (loadComplte) {
						Intent it = new Intent(ct,
								SearchGroupListActivity.class);
						// The cast holds because groups is an ArrayList; its Group elements must
						// also be serializable for the extra to be written.
						it.putExtra("groups", (Serializable) groups);
						startActivity(it);
					}
				}
			});
		} else {

			bar.setTitle(R.string.discussion_group);
			bar.setRightImage(R.drawable.ic_xx_nav_add);
			bar.setRightListenner(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent it = new Intent(ct, AddressBookActivity.class);
					// The ids chosen in AddressBookActivity come back in onActivityResult under
					// "users"; request code 0 is not checked there.
					it.putExtra("selectModel", true);
					it.putExtra("minValue", 1);
					startActivityForResult(it, 0);
				}
			});
		}

		mClearEditText = (ClearEditText) findViewById(R.id.im_contact_filter_edit);
		mClearEditText.setOnClickListener(this);
		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The text is lower-cased here and each name is lower-cased in matchDatas, so
				// matching ignores case.
				matchDatas(s.toString().toLowerCase());
			}
		});

		ivSearchBg = (ImageView) findViewById(R.id.msg_iv_search_bg);
		ivSearchBg.setOnClickListener(this);

		lvSearch = (ListView) findViewById(R.id.im_discussion_group_listview_result);

		progress = (ProgressView) findViewById(R.id.discussion_group_list_progress);
	}

	private ProgressView progress;

	private void loadDiscussionGroups() {

		progress.show();

		JSONObject json = new JSONObject();
		try {
			// All fields are strings except type_status, which carries the int type.
			json.put("tip", "0");
			json.put("emp_tip", "0");
			json.put("active", "1");
			json.put("type_status", type);
		} catch (JSONException e2) {
			// If a put fails, the request still goes out with the fields already added.
			LogUtil.exception(e2);
		}

		// 请求自己加入的群组/讨论组
		IMMsgCenter.requst(ct, "/api/v1/chat_group/group_list", json,
				new MsgSyncCenter.RequstListener() {
					@Override
					public void faild(JSONObject arg0) {
						progress.hide();
						// On failure the stored list stays on screen and loadComplte stays false,
						// so the search button does nothing.
						ToastUtil.showToast(ct, arg0.toString());

					}

					@Override
					public void success(JSONObject arg0) {
						progress.hide();
						// A missing "list" leaves groups empty. Entries that aren't objects are
						// skipped, and a missing id or name becomes "".
						JSONArray arr = arg0.optJSONArray("list");
						groups.clear();
						for (int i = 0; arr != null && i < arr.length(); i++) {
							JSONObject g = arr.optJSONObject(i);
							if (g != null) {
								String id = g.optString("id", "");
								String name = g.optString("name", "");
								groups.add(new Group(id, name, type));
							}
						}
						loadComplte = true;
						// Saving here lets the next onCreate and the receiver reload show these
						// groups.
						GroupManager.getInstance(ct).saveGroups(groups, type);
						mGroupAdapter.notifyDataSetChanged();

					}
				});
	}

	private ClearEditText mClearEditText;
	private ImageView ivSearchBg;
	private ListView lvSearch;

	/***
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void matchDatas(String filterStr) {

		// Empty text only hides the result list; the loop still runs, and every name contains "",
		// so the hidden list holds all groups. Typing "Dev" becomes "dev" and matches "Android Dev
		// Team".
		if (filterStr.length() == 0) {
			lvSearch.setVisibility(View.GONE);
		} else {
			lvSearch.setVisibility(View.VISIBLE);
		}

		List<Group> list = new ArrayList<Group>();
		for (Group g : groups) {
			if (g.name.toLowerCase().contains(filterStr)) {
				list.add(g);
			}
		}

		// A new adapter and click listener are set on each keystroke; clicks open the chat the
		// same way as in the main list.
		lvSearch.setAdapter(new GroupListAdapter(ct, list, type));
		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Group group = (Group) parent.getItemAtPosition(position);

				Intent intent = new Intent(ct, ChatActivity.class);
				intent.putExtra("id", group.id);
				intent.putExtra("type", type);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	private List<User> alllistEmp;
	/**
	 * Filled on the worker thread with every user known to UserManager after the sync, then stored
	 * in DataCache under "contact_info".
	 */
	private List<User> listEmp;

	// 获取通讯录
	private void loadContacts() {

		listEmp = new Vector<User>();
		// Sync cursor: "0" when nothing is stored yet. The server's lastTime is saved back after
		// each response and sent on the next call.
		String lasttime = PreferenceUtils.getInstance().getString(
				"contact_last_time", "0");
		PubURL pubUrl = new RequestConfig.LoadContacts(lasttime);

		new RequestTask(ct, new RequestTask.RequestListener() {
			@Override
			public void responseResult(final JSONObject jsonObject) {

				// Parsing and storage run on AppContext.hcThreadPool instead of the callback's
				// thread.
				AppContext.hcThreadPool.execute(new Runnable() {
					@Override
					public void run() {

						JSONArray listArray = jsonObject
								.optJSONArray("updateList");
						JSONArray DeleteListArray = jsonObject
								.optJSONArray("deleteList");
						// optLong yields 0 when lastTime is absent, and that 0 is stored as the
						// next cursor.
						long lastTime = jsonObject.optLong("lastTime");
						PreferenceUtils.getInstance().putString(
								"contact_last_time", lastTime + "");
						JSONObject emp = null;
						int i = 0;
						for (i = 0; listArray != null && i < listArray.length(); i++) {
							emp = listArray.optJSONObject(i);
							if (emp != null) {
								String id = emp.optString("id");
								// The fields of each update entry are copied onto the user
								// UserManager returns for that id, which is then saved back.
								User user = UserManager.getInstance(ct)
										.getUserById(id);
								user.setName(emp.optString("userName", "")
										.trim());
								user.setLoginName(emp.optString("loginName"));
								user.setDepartName(emp.optString("deptName"));
								user.mail = emp.optString("email");
								user.imgUrl = emp.optString("imageAddress");
								user.phone = emp.optString("phone");
								user.telPhone = emp.optString("telephone");
								user.userId = emp.optString("userId");

								String userLevel = emp.optString("userLevel");
								user.setUserLevel(userLevel);
								UserManager.getInstance(ct).saveUser(user);
							}
						}

						for (i = 0; DeleteListArray != null
								&& i < DeleteListArray.length(); i++) {
							// Delete entries are read as ints and made into string ids, e.g. 42
							// becomes "42", to match the String ids used elsewhere.
							String deleteId = "" + DeleteListArray.optInt(i);
							UserManager.getInstance(ct).deleteUserById(
									deleteId);
						}

						// After the updates and deletes, listEmp takes every user in UserManager's
						// map, not only the changed ones.
						Iterator<Map.Entry<String, User>> iterator = UserManager
								.getInstance(ct).getMapUser().entrySet()
								.iterator();

						while (iterator.hasNext()) {
							Map.Entry<String, User> entry = iterator.next();
							listEmp.add(entry.getValue());
						}

						DataCache.getInstance().put("contact_info", listEmp);

						// C 级用户看不到 A 级用户
						for (User user : listEmp) {
							// The current user's level is read from DataCache key "userLevel".
							// When it is "C", users of level "A" are left out; otherwise every
							// user is added, each flagged by whether mapAdded has its id.
							if ("C".equals(DataCache.getInstance().get(
									"userLevel"))) {
								if ("A".equals(user.getUserLevel())) {
									continue;
								}
							}
							users.add(new AddressBookAdapter.ContactItem(user, mapAdded
									.containsKey(user.id)));
						}
						try {
							// Sorts by User's natural ordering; any exception is caught and
							// printed.
							Collections.sort(listEmp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			@Override
			public void responseException(String errorMessage) {

			}
		}, false, "", "").execute(pubUrl);
	}

	@Override
	public void onClick(View v) {
		// Tapping the filter box shows its cursor and the overlay image; tapping the overlay hides
		// it again.
		switch (v.getId()) {
		case R.id.im_contact_filter_edit:
			mClearEditText.setCursorVisible(true);
			ivSearchBg.setVisibility(View.VISIBLE);
			break;
		case R.id.msg_iv_search_bg:
			ivSearchBg.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	private List<AddressBookAdapter.ContactItem> users = new ArrayList<AddressBookAdapter.ContactItem>();
	private Map<String, String> mapAdded = new HashMap<String, String>();

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {

		// Cancelled or other results skip group creation.
		if (RESULT_OK == resultCode) {

			// Ids of the members picked in AddressBookActivity.
			final List<String> list = data.getStringArrayListExtra("users");
			if (list == null) {
				return;
			}

			// With a single member a confirm dialog appears first, and cancelling creates nothing;
			// with two or more members the group is created directly.
			if (list.size() == 1) {

				AlertDialog.Builder builder = new AlertDialog.Builder(ct);
				builder.setTitle(R.string.exit_prompt_title)
						.setMessage(R.string.txt_just_one_member)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										buildGroup(list);
									}
								}).show();
			} else {

				buildGroup(list);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void buildGroup(final List<String> list) {
		StringBuffer buffer = new StringBuffer();
		// The default name is the current user's name followed by each member's name,
		// comma-separated.
		buffer.append(IMMsgCenter.userName);
		UserManager manager = UserManager.getInstance(ct);
		for (String id : list) {
			User user = manager.getUserById(id);
			buffer.append("," + user.getName());
		}

		String bufferStr = buffer.toString();
		// With more than three members only the first three are named. If the current user is A
		// and the members are B, C, D and E, the name is "A,B,C,D...等".
		if (list.size() > 3) {
			bufferStr = IMMsgCenter.userName + ","
					+ manager.getUserById(list.get(0)).getName() + ","
					+ manager.getUserById(list.get(1)).getName() + ","
					+ manager.getUserById(list.get(2)).getName() + "...等";
		}

		final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, false);
		dlg.show();

		// Only the picked ids are passed as members; the current user appears only in the name.
		List<User> members = new ArrayList<User>();
		for (String id : list) {

			members.add(UserManager.getInstance(ct).getUserById(id));
		}

		IMMsgCenter.createGroup(ct, bufferStr, members, new MsgSyncCenter.RequstListener() {// 创建群

					@Override
					public void success(JSONObject result) {

						Intent intent = new Intent(ct, ChatActivity.class);
						// The server returns the new group's id in "result"; if it is missing, ""
						// is used.
						intent.putExtra("id", result.optString("result", ""));
						intent.putExtra("type", type);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						dlg.dismiss();
					}

					@Override
					public void faild(JSONObject result) {
						dlg.dismiss();
						Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT)
								.show();
					}
				});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		// progress is hidden in case a request is still showing it.
		if (null != progress) {
			progress.hide();
		}
	}
}
