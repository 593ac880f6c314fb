/*
 * Shows group members in a list for selection, configured by the intent extras type,
 * isMultipleChoice, selectModel and group_id. Members come from the cached group_members list, or
 * from a server request when the cache is empty or the type is ChooseLockMembers. Either way the
 * entries with ids remove and add and the current user are left out of the list, and the current
 * user's id and name are saved as reMasterId and reMasterName. Row clicks toggle
 * ContactItem.isCheck, keep the chosen users in mDiscussionUsers, and record the last checked
 * member in masterName and masterId. Confirm either returns the chosen names to the caller or
 * sends a group update and finishes once the server succeeds.
 */
package com.selvono.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selvono.data.DataCache;
import com.selvono.im.adapter.ChooseMembersAdapter;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.UserManager;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ProgressDialog;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择人员的界面
 */
public class ChooseMembersActivity extends BaseActivity {
	// 列表中显示的人员信息
	private List<ChooseMembersAdapter.ContactItem> users = new ArrayList<ChooseMembersAdapter.ContactItem>();
	// 被选中人员的集合
	private List<User> mDiscussionUsers = new ArrayList<User>();
	/**
	 * The unfiltered member list, which may include the add/remove entries and the current user;
	 * users holds only the rows shown.
	 */
	private List<User> mUsers;
	// 进行筛选人的listview
	private ListView mLinkmanListView;
	/**
	 * Built over the users list itself, so rows added later by the async member request appear
	 * after notifyDataSetChanged.
	 */
	private ChooseMembersAdapter linkManChatAdapter;
	/**
	 * When true, a click leaves at most one row checked; when false, each click toggles its row
	 * independently.
	 */
	private boolean isMultipleChoice = true;
	private String groupId;
	// 选中人员的id
	private String masterId;
	// 选中人员的姓名
	private String masterName;
	// 当前登录用户的id
	private String reMasterId;
	// 当前登录用户的姓名
	private String reMasterName;
	/**
	 * When false, the screen only lists members: the title changes and the right button is hidden.
	 */
	private boolean selectModel;
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_choose_members);
		initView();
		initGirdView();
	}

	private void initGirdView() {
		initListView();
	}

	private void initView() {
		type = getIntent().getStringExtra("type");
		isMultipleChoice = getIntent().getBooleanExtra("isMultipleChoice", true);
		selectModel = getIntent().getBooleanExtra("selectModel", true);
		groupId = getIntent().getStringExtra("group_id");
		ActionBar bar = (ActionBar) findViewById(R.id.im_choose_members_bar);
		if (selectModel) {
			bar.setTitle("选择人员");
			bar.setRightTxt("确定");
			bar.setRightListenner(new View.OnClickListener() {
				/**
				 * 点击确定按钮之后
				 */
				@Override
				public void onClick(View v) {
					Intent it = new Intent();
					// For ChooseLockMembers the names go back to the caller; for ChooseGanapati
					// the checked member and the current user are sent to the server instead.
					if ("ChooseLockMembers".equals(type)) {
						// If 所有人 is among the chosen users, the result is just that name: a choice
						// made in the order Li, 所有人, Wang returns [所有人].
						ArrayList<String> list = new ArrayList<String>();
						for (User user : mDiscussionUsers) {
							if ("所有人".equals(user.getName())) {
								list.clear();
								list.add(user.getName());
								// 如果选中所有人，后面的不在遍历
								break;
							}
							list.add(user.getName());
						}
						it.putStringArrayListExtra("masterName", list);
						setResult(RESULT_OK, it);
						finish();
					}else if ("ChooseGanapati".equals(type)) {
						// masterName and masterId come from the most recent click and are null if
						// that click unchecked a row.
						exitDiscussion(groupId, masterName, masterId, reMasterName, reMasterId);
					}
				}
			});
			bar.setLeftGongOrVisibility(View.VISIBLE);
		} else {
			bar.setTitle("讨论组成员");
			bar.setLeftGongOrVisibility(View.VISIBLE);
			bar.setRightGongOrVisibility(View.GONE);
		}
		mLinkmanListView = (ListView) findViewById(R.id.choose_members_lv_user);
	}
	/**
	 * 初始化人员的数据
	 */
	private void initListView() {
		// The cache is used for any type except ChooseLockMembers, which always fetches so that it
		// can put the 所有人 entry first.
		mUsers = (List<User>) DataCache.getInstance().get("group_members");
		if (mUsers != null && !"ChooseLockMembers".equals(type)) {
			for (User user : mUsers) {
				// The current user is found by comparing each id with getHttpUser, and is kept out
				// of the rows at the next check.
				if (user.id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
					reMasterId = user.id;
					reMasterName = user.getName();
				}
				if (!user.id.equals("remove")
						&& !user.id.equals("add")
						&& !user.id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
					users.add(new ChooseMembersAdapter.ContactItem(user, false));
				}
			}
		}
		else
		{
			getmebers();
		}
		// The adapter is attached right away, even while getmebers is still waiting, and starts
		// with an empty list in that case.
		linkManChatAdapter = new ChooseMembersAdapter(ct, users, selectModel);
		mLinkmanListView.setAdapter(linkManChatAdapter);
		mLinkmanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				ChooseMembersAdapter.ContactItem item = (ChooseMembersAdapter.ContactItem) parent
						.getItemAtPosition(position);
				// The clicked member is recorded only when this click checks it.
				masterName = item.isCheck ? null : item.user.getName();
				masterId = item.isCheck ? null : item.user.id;
				// 只保留当前点击项的选中状态
				if (isMultipleChoice) {
					for (ChooseMembersAdapter.ContactItem it : users) {
						if (it != item) {
							it.isCheck = false;
						}
					}
					item.isCheck = !item.isCheck;
					if (item.isCheck) {
						mDiscussionUsers.clear();
						mDiscussionUsers.add(item.user);
					} else {
						mDiscussionUsers.clear();
					}
					linkManChatAdapter.notifyDataSetChanged();
					// The whole list is already notified; this call then redraws the clicked row
					// directly.
					updateSingleRow(mLinkmanListView, id);
				}
				// 切换当前点击项，可同时选中多人
				else {
					item.isCheck = !item.isCheck;
					if (item.isCheck) {
						mDiscussionUsers.add(item.user);
					} else {
						// Removal matches the user through equals, so it finds the entry added on
						// the earlier click.
						mDiscussionUsers.remove(item.user);
					}
					updateSingleRow(mLinkmanListView, id);
				}
			}
		});
	}
	/**
	 * 讨论组获取人员
	 */
	private void getmebers() {
		final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, true);
		dlg.show();
		IMMsgCenter.getGroupMembers(ct, getIntent().getStringExtra("group_id"), new MsgSyncCenter.RequstListener(){

			@Override
			public void success(JSONObject result) {
				dlg.dismiss();
				JSONArray arr = result.optJSONArray("list");
				List<User> list = new ArrayList<User>();
				//将服务返回的用户数据转成user
				for (int i=0;arr!=null && i<arr.length();i++){
					JSONObject emp = arr.optJSONObject(i);
					if (emp != null) {
						// Each user comes from UserManager by id; its name and image address are
						// overwritten from the response and saved back before use.
						User user = UserManager.getInstance(ct).getUserById(emp.optString("id", ""));
						user.setName(emp.optString("name", ""));
						user.imgUrl = emp.optString("imageAddress", "");
						UserManager.getInstance(ct).saveUser(user);
						list.add(user);
					}
				}
				if ("ChooseLockMembers".equals(type)) {
					// The 所有人 entry has an empty id, so the filter below keeps it, and inserting
					// it at index 0 makes it the first row.
					User user_all = new User("", "所有人",
							1, "");
					list.add(0, user_all);
				}
				// mUsers is replaced by the fetched list, and the same filter as initListView
				// fills the shown rows.
				mUsers = new ArrayList<User>();
				mUsers.addAll(0, list);
				for (User user : mUsers) {
					if (user.id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
						reMasterId = user.id;
						reMasterName = user.getName();
					}
					if (!user.id.equals("remove")
							&& !user.id.equals("add")
							&& !user.id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
						users.add(new ChooseMembersAdapter.ContactItem(user, false));
					}
				}
				linkManChatAdapter.notifyDataSetChanged();
			}

			@Override
			public void faild(JSONObject result) {
				dlg.dismiss();
				// The failure JSON is shown as raw text.
				Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 提交选中的人员更新讨论组，成功后返回
	 */
	private void exitDiscussion(String groupId, String dismasterName, String dismasterId, String removeMasterName, String removeMasterId) {
		// Sends the chosen member and the current user, in that order, as the group update; the
		// activity returns RESULT_OK only after the server succeeds.
		final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, true);
		dlg.show();
		IMMsgCenter.fixGroupUpdate(ct, groupId, dismasterName, dismasterId, removeMasterName, removeMasterId, new MsgSyncCenter.RequstListener(){

			@Override
			public void success(JSONObject result) {
				dlg.dismiss();
				Intent it = new Intent();
				setResult(RESULT_OK, it);
				finish();
			}

			@Override
			public void faild(JSONObject result) {
				dlg.dismiss();
				Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 确认对话框，确定后更新讨论组
	 */
	protected void emptyDialog(String message, String positiveBtn, final int start) {
		// A confirmation dialog: the positive button sends the same update as the confirm action,
		// using the current master and reMaster fields.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(getResources().getString(R.string.net_prompt_title));

		builder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				exitDiscussion(groupId, masterName, masterId, reMasterName, reMasterId);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Treats id as a list position and converts it to a child index: id 12 with the first visible
	 * position 10 gives child 2. getChildAt returns null for rows that are not on screen.
	 */
	private void updateSingleRow(ListView listView, long id) {
		if (listView != null) {
			int start = listView.getFirstVisiblePosition();
			View view = listView.getChildAt((int) id - start);
			linkManChatAdapter.getSigleView((int) id, view, listView);
		}
	}
}
