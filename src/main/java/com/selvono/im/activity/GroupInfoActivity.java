/*
 * Shows the details screen for a one-to-one chat (type 0) or a group chat (type 1 or 2), and
 * carries out the chat actions offered there. onCreate must run initView before initGirdView,
 * because initView sets chatType and mUser, which the grid setup and every later step read. For
 * groups, the announcement and the member list arrive through asynchronous IMMsgCenter callbacks
 * that fill mUsers and limitedUsers, with "add"/"remove" pseudo-users appended as button tiles.
 * Confirmed actions go through emptyDialog codes 1–3, and sub-screen results come back in
 * onActivityResult. Member changes send REFRESH_GROUP_MEMBER, which the receiver turns into a full
 * member reload.
 */
package com.selvono.im.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.activity.BaseActivity;
import com.selvono.activity.ChooseMembersActivity;
import com.selvono.data.DataCache;
import com.selvono.im.adapter.GroupInfoMemberAdapter;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.manager.RemoveMemberLisner;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.Util;
import com.selvono.im.widget.SwitchButton;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.widget.ActionBar;
import com.selvono.widget.MGirdView;
import com.selvono.widget.ProgressDialog;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天明细
 */
public class GroupInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult matches on them.
	 * CODE_MEMBER adds group members, CODE_NAME renames the group, CODE_REMARK edits the
	 * announcement, CODE_CHOOSEMEMBERS picks a new owner and CODE_SINGLE_CHAT turns a one-to-one
	 * chat into a new group.
	 */
	private static final int CODE_MEMBER = 0;

	private static final int CODE_NAME = 1;

	private static final int CODE_REMARK = 2;

	private static final int CODE_CHOOSEMEMBERS = 3;

	private static final int CODE_SINGLE_CHAT = 4;

	/**
	 * Toggled by the "remove" tile and passed to the adapter to show or hide the per-member delete
	 * controls.
	 */
	private boolean showDel = false;

	private User mUser;
	private TextView mTxtPhole;// 手机号码
	private TextView mTxtTelePhone;// 电话号码
	private TextView mTxtEmail;// 电子邮件
	private TextView mTxtRemark;// 备注信息
	private TextView mTxtRemark_title;// 备注标题
	private TextView mTxtChatName;// 群组聊天名称
	private MGirdView mGridView;
	private GroupInfoMemberAdapter mAdapter;
	/**
	 * Full member list: members first, pseudo-user tiles last. It is the adapter's data only for
	 * one-to-one chats, and initGirdView replaces the instance.
	 */
	private ArrayList<User> mUsers = new ArrayList<User>();// 成员集合
	/**
	 * Number of pseudo-user tiles at the end of mUsers, used as the insertion offset when members
	 * are added. It is reset to 1 on each load and becomes 2 when the current user owns a type 1
	 * group.
	 */
	private int button_count = 1;// 列表末尾按钮item的数量
	private Button base_exit;
	private RelativeLayout base_transfer;

	private String mGroupId;

	private int chatType;

	/**
	 * Ids of the one-to-one participants. They are excluded from the address-book picker, and the
	 * first one is added to the picked ids when a group is built.
	 */
	private ArrayList<String> chatlist = new ArrayList<String>();// 该聊天人员列表

	/**
	 * Number of real members, including the owner but not the tiles. It is shown in the title and
	 * checked (>1) before the owner may exit.
	 */
	private int count;// 群成员数量

	private ActionBar bar;

	private TextView allMembers;

	private User managerUser;// 群主

	/**
	 * Adapter data for groups: up to SHOW_NUMBER members, then an "add" tile, then a "remove" tile
	 * for the owner only. For example, 25 members gives 18 + add (+ remove) = 19 or 20 tiles.
	 */
	private ArrayList<User> limitedUsers = new ArrayList<User>();
	private final int SHOW_NUMBER = 18;

	private String remark;

	/**
	 * Set from the member whose job is "1". It stays null until members load, so the owner checks
	 * that compare the current user with it are false until then.
	 */
	private String groupMan_id;// 群主id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_group_info);
		// Order matters: views and the chat identity first, then the grid that reads them, then
		// the pin switch that reads mUser.
		initView();
		initGirdView();
		initMsgSwitch();
		initReceiver();
	}

	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(IMPubConstant.REFRESH_GROUP_MEMBER);
		com.selvono.utils.Util.registerLocalReceiver(this, receiver, filter);
	}

	/**
	 * Clears both lists before reloading, because loadGroupMembers prepends into mUsers and
	 * appends into limitedUsers, and old entries would otherwise be duplicated.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (IMPubConstant.REFRESH_GROUP_MEMBER.equals(action)) {
				mUsers.clear();
				limitedUsers.clear();
				loadGroupMembers();
			}
		}

	};

	private void initView() {
		bar = (ActionBar) findViewById(R.id.im_actionbar);
		bar.setTitle(R.string.group_chat_details_txt);
		mGridView = (MGirdView) findViewById(R.id.group_chat_gridview);
		mTxtPhole = (TextView) findViewById(R.id.group_chat_user_phone);// 手机号码
		mTxtRemark = (TextView) findViewById(R.id.emptyRemark);// 备注布局
		mTxtRemark_title = (TextView) findViewById(R.id.emptyRemark_title);// 备注标题
		mTxtTelePhone = (TextView) findViewById(R.id.group_chat_user_telephone);// 电话号码
		mTxtEmail = (TextView) findViewById(R.id.group_chat_user_email);// 电子邮件
		mTxtPhole.setOnClickListener(this);
		mTxtTelePhone.setOnClickListener(this);
		mTxtEmail.setOnClickListener(this);
		mTxtChatName = (TextView) findViewById(R.id.group_chat_name);
		findViewById(R.id.emptyMsg).setOnClickListener(this);
		base_exit = (Button) findViewById(R.id.base_exit);
		base_transfer = (RelativeLayout) findViewById(R.id.base_transfer);
		base_exit.setOnClickListener(this);
		base_transfer.setOnClickListener(this);
		RelativeLayout chatThemeRelayout = (RelativeLayout) findViewById(R.id.group_chat_name_relalayout);
		findViewById(R.id.group_chat_name).setOnClickListener(this);
		findViewById(R.id.emptyRemark).setOnClickListener(this);
		allMembers = (TextView) findViewById(R.id.group_numbers);
		allMembers.setOnClickListener(this);

		// Type 0 means a one-to-one chat whose "id" is a user id. Any other type treats "id" as a
		// group id and wraps the group in a User, named "unknown" if GroupManager has no such
		// group.
		String id = getIntent().getStringExtra("id");
		int type = getIntent().getIntExtra("type", 0);
		chatType = type;

		if (type != 0) {
			Group g = GroupManager.getInstance(ct).getGroup(id);
			mGroupId = id;
			mUser = new User(id, g != null ? g.name : "unknown", type, "");
		} else {
			allMembers.setVisibility(View.GONE);
			mUser = UserManager.getInstance(this).getUserById(id);
		}
		// A one-to-one chat hides every group-only row: the name, the user info, the chat theme,
		// exit and transfer.
		if (mUser.type == 0) {
			findViewById(R.id.group_chat_name_view).setVisibility(View.GONE);
			findViewById(R.id.group_chat_user_info).setVisibility(View.GONE);
			chatThemeRelayout.setVisibility(View.GONE);
			base_exit.setVisibility(View.GONE);
			base_transfer.setVisibility(View.GONE);
		} else {
			mTxtChatName.setText(mUser.getName());
			// 个人详细信息暂时隐藏
			findViewById(R.id.group_chat_user_info).setVisibility(View.GONE);
			// Type 1 groups hide the exit button. Its text is still set, so showing the button
			// later needs no extra step.
			if (mUser.type == 1) {
				base_exit.setVisibility(View.GONE);
				base_exit.setText(getResources().getString(
						R.string.exit_group_chat));
			} else {
				base_exit.setText(getResources().getString(
						R.string.txt_exit_groupchat));
			}
		}
	}

	/**
	 * Reads detail.remark from the response. A missing or empty value becomes the "no
	 * announcement" placeholder, which is also what the owner edits. Failures are ignored, so the
	 * field keeps its layout text.
	 */
	private void loadGroupInfo() {
		IMMsgCenter.loadGroupInfo(ct, mUser.id, new MsgSyncCenter.RequstListener() {

			@Override
			public void success(JSONObject result) {
				Log.e("ss", result.toString());
				try {
					JSONObject detail = result.getJSONObject("detail");
					remark = detail.optString("remark", "暂无群公告");
					if ("".equals(remark)) {
						remark = "暂无群公告";
					}
					mTxtRemark.setText(remark);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void faild(JSONObject result) {
			}
		});
	}

	/**
	 * 加载群成员列表
	 */
	private void loadGroupMembers() {
		// Tiles are rebuilt on every load, so the limited list and the tile count start over.
		limitedUsers.clear();
		button_count = 1;
		IMMsgCenter.getGroupMembers(ct, mUser.id, new MsgSyncCenter.RequstListener() {

			// Holds the owner across the loop so that the owner can be placed first after all
			// members are read.
			private User user_first;

			@Override
			public void success(JSONObject result) {
				JSONArray arr = result.optJSONArray("list");
				List<User> list = new ArrayList<User>();
				for (int i = 0; (arr != null) && (i < arr.length()); i++) {
					JSONObject emp = arr.optJSONObject(i);
					if (emp != null) {
						User user = UserManager.getInstance(ct).getUserById(
								emp.optString("id", ""));
						user.setName(emp.optString("name", ""));
						user.imgUrl = emp.optString("imageAddress", "");
						UserManager.getInstance(ct).saveUser(user);
						// job "1" marks the owner. A missing job defaults to "2", so a member
						// without that field counts as an ordinary member.
						if ("1".equals(emp.optString("job", "2"))) {
							groupMan_id = user.id;
							mAdapter.showGanapatiView(groupMan_id);
							user_first = user;
							managerUser = user;
						} else {
							list.add(user);
						}
						// Only the owner of a type 1 group gets this extra "add" tile. It is
						// appended before the members are prepended, so it ends up among the
						// trailing tiles.
						if ("1".equals(emp.optString("job", "2"))
								&& user.id.equals(MsgSyncCenter.getInstance(ct)
										.getHttpUser())&&mUser.type==1) {
							mUsers.add(new User("add", "", 0, ""));
							button_count++;
						}
					}
				}

				// Puts the owner in front; for example, owner A with members [B, C] gives [A, B,
				// C].
				if (user_first != null) {
					list.add(0, user_first);
				}
				// Inserts at index 0 so that tiles already in mUsers, such as the "add" tile from
				// initGirdView, stay at the end.
				mUsers.addAll(0, list);

				for (int i = 0; (i < list.size()) && (i < SHOW_NUMBER); i++) {
					limitedUsers.add(list.get(i));
				}
				// 判断群组显示多少

				limitedUsers.add(new User("add", "", 0, ""));
				if (MsgSyncCenter.getInstance(ct).getHttpUser()
						.equals(groupMan_id)) {
					limitedUsers.add(new User("remove", "", 0, ""));
				}
				DataCache.getInstance().put("group_members", mUsers);
				mAdapter.notifyDataSetChanged();
				// count is the member list size; with the example above the title reads "...(3)".
				count = list.size();
				bar.setTitle(getString(R.string.group_chat_details_txt) + "("
						+ count + ")");

				// Only the owner sees the transfer-ownership row, and it is hidden again if
				// ownership has changed on reload.
				if (MsgSyncCenter.getInstance(ct).getHttpUser()
						.equals(groupMan_id)) {
					base_transfer.setVisibility(View.VISIBLE);
				} else {
					base_transfer.setVisibility(View.GONE);
				}
			}

			@Override
			public void faild(JSONObject result) {
			}
		});
	}

	/**
	 * Builds a fresh mUsers, so any earlier member list is dropped. The adapter is bound to mUsers
	 * for one-to-one chats and to the capped limitedUsers for groups.
	 */
	private void initGirdView() {
		mUsers = new ArrayList<User>();
		if (chatType == 0) {
			mAdapter = new GroupInfoMemberAdapter(this, mUsers, removeListener);
		} else {
			mAdapter = new GroupInfoMemberAdapter(this, limitedUsers,
					removeListener);
		}

		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int index, long arg3) {
				User user;
				// The index is resolved against the same list the adapter was given, so that tile
				// positions match.
				if (chatType == 0) {
					user = mUsers.get(index);
				} else {
					user = limitedUsers.get(index);
				}
				if ("add".equals(user.id)) {
					// In a one-to-one chat, picking at least one more person starts a new group
					// (CODE_SINGLE_CHAT). In a group, the current ids are excluded and the current
					// count is passed to the picker (CODE_MEMBER).
					if (getIntent().getIntExtra("type", 0) == 0) {
						// 单聊添加群成员
						chatlist = new ArrayList<String>();
						for (User u : mUsers) {
							chatlist.add(u.id);
						}
						Intent it = new Intent(ct, AddressBookActivity.class);
						it.putExtra("selectModel", true);
						it.putExtra("minValue", 1);
						it.putStringArrayListExtra("excludeList", chatlist);
						startActivityForResult(it, CODE_SINGLE_CHAT);
					} else {
						ArrayList<String> list = new ArrayList<String>();
						for (User u : mUsers) {
							list.add(u.id);
						}
						Intent it = new Intent(ct, AddressBookActivity.class);
						it.putExtra("selectModel", true);
						it.putStringArrayListExtra("excludeList", list);
						it.putExtra("count", count);
						startActivityForResult(it, CODE_MEMBER);
					}
				} else if ("remove".equals(user.id)) {
					showDel = !showDel;
					mAdapter.showDeleteView(showDel);
				} else if (user.id.equals(MsgSyncCenter.getInstance(ct)
						.getHttpUser())) {
					// 点击自己时不跳转
				} else {
					Intent it = new Intent(ct, EmpInfoActivity.class);
					it.putExtra("id", user.id);
					ct.startActivity(it);
				}
			}
		});
		// One-to-one chats show only the partner plus an "add" tile, hide the announcement and
		// return before any network load.
		if (mUser.type == 0) {
			mUsers.add(mUser);
			mUsers.add(new User("add", "", 0, ""));
			mAdapter.notifyDataSetChanged();
			// 单聊时隐藏备注布局
			mTxtRemark_title.setVisibility(View.GONE);
			mTxtRemark.setVisibility(View.GONE);
			return;
		} else if (mUser.type == 2) {
			mUsers.add(new User("add", "", 0, ""));
			mAdapter.notifyDataSetChanged();
		}
		mTxtRemark_title.setVisibility(View.VISIBLE);
		mTxtRemark.setVisibility(View.VISIBLE);
		loadGroupInfo();
		loadGroupMembers();
	}

	/**
	 * 消息栏设置
	 */
	private void initMsgSwitch() {
		SwitchButton chatTopBT = (SwitchButton) findViewById(R.id.switch_chat_top_btn);
		// The initial state comes from NoticeManager. A change is only broadcast as ACTION_TO_TOP
		// with id, chatType and flag; this class stores nothing itself.
		chatTopBT.setChecked(NoticeManager
				.isToTop(mUser.id, mUser.type));
		chatTopBT.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void checkedChange(boolean isChecked) {
				Intent it = new Intent(IMPubConstant.ACTION_TO_TOP);
				it.putExtra("id", mUser.id);
				it.putExtra("chatType", mUser.type);
				it.putExtra("flag", isChecked);
				ct.sendBroadcast(it);
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.emptyMsg == id) {
			emptyDialog(
					getResources().getString(R.string.txt_del_chat_history),
					getResources().getString(R.string.txt_clear), 1);
		} else if (R.id.base_exit == id) {
			// An owner who still has other members (count > 1) is led to transfer ownership
			// (dialog code 3). Anyone else exits directly (code 2).
			if (MsgSyncCenter.getInstance(ct).getHttpUser().equals(groupMan_id)&&count>1) {
				emptyDialog(
						getResources().getString(
								R.string.txt_exit_del_groupchat_make_groupMan),
						getString(R.string.txt_transfer), 3);// 转移群主,不能直接删除
			} else {
				emptyDialog(getResources().getString(
						R.string.txt_exit_del_groupchat_make),
						getString(android.R.string.ok), 2);// 直接退出群聊
			}

		} else if (R.id.base_transfer == id) {
			emptyDialog("确定要转让群主么？", getString(R.string.txt_transfer), 3);
		} else if (R.id.group_chat_user_phone == id) {
			Util.openPhone(ct, mTxtPhole.getText().toString());
		} else if (R.id.group_chat_user_telephone == id) {
			Util.openPhone(ct, mTxtTelePhone.getText().toString());
		} else if (R.id.group_chat_user_email == id) {
			Util.openEmail(ct, mTxtEmail.getText().toString(), "", "");
		} else if (R.id.group_chat_name == id) {
			// Renaming is offered only for groups; taps on the name in a one-to-one chat do
			// nothing.
			if (mUser.type != 0) {
				Intent it = new Intent(ct, InputActivity.class);
				it.putExtra("title", "修改群组名称");
				it.putExtra("data", mUser.getName());
				startActivityForResult(it, CODE_NAME);
			}
		} else if (R.id.emptyRemark == id) {
			// Only the owner may edit the announcement, and the current remark is passed in as the
			// starting text.
			if (MsgSyncCenter.getInstance(ct).getHttpUser().equals(groupMan_id)) {
				Intent it = new Intent(ct, InputActivity.class);
				it.putExtra("title", "修改群组公告");
				it.putExtra("data", remark);
				startActivityForResult(it, CODE_REMARK);
			}
		} else if (R.id.group_numbers == id) {
			Intent intent = new Intent(this, GroupMemberActivity.class);
			intent.putExtra("id", mUser.id);
			intent.putExtra("type", mUser.type);
			intent.putExtra("manager", managerUser);
			intent.putExtra("selectMode", false);
			// mUsers goes along as an extra and includes its pseudo-user tile entries, and
			// managerUser may still be null if members have not loaded.
			intent.putExtra("users", mUsers);
			intent.putExtra("isGroupManager",
					MsgSyncCenter.getInstance(ct).getHttpUser()
							.equals(groupMan_id));
			startActivity(intent);
		}
	}

	/**
	 * 退出群组
	 */
	private void exitDiscusstion() {
		// Leaves the group by kicking the current user through the group-kick call. On success the
		// group is removed from GroupManager and the screen closes; on failure the server response
		// is shown.
		User user = UserManager.getInstance(ct).getUserById(
				MsgSyncCenter.getInstance(ct).getHttpUser());
		List<User> list = new ArrayList<User>();
		list.add(user);

		Group g = GroupManager.getInstance(ct).getGroup(mUser.id);
		final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, true);
		dlg.show();

		IMMsgCenter.kickGroupMembers(ct, g, list, new MsgSyncCenter.RequstListener() {

			@Override
			public void success(JSONObject result) {
				GroupManager.getInstance(ct).removeGroup(mUser.id);
				dlg.dismiss();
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
	 * 修改群组名称
	 * 
	 * @param name
	 */
	private void modifyGroupName(final String name) {
		// The request carries the current remark with the new name. The label and mUser change
		// only after the server succeeds.
		Group group = new Group(mUser.id, name, mUser.type, remark);
		IMMsgCenter.updateGroupName(ct, group, new MsgSyncCenter.RequstListener() {

			@Override
			public void success(JSONObject result) {
				mTxtChatName.setText(name);
				mUser.setName(name);
			}

			@Override
			public void faild(JSONObject result) {
				Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 修改群公告
	 * 
	 * @param newremark
	 */
	private void modifyGroupRemark(final String newremark) {
		// Sends the current name with the new remark; the local text and field are updated only on
		// success.
		Group group = new Group(mUser.id, mUser.getName(), mUser.type, newremark);
		IMMsgCenter.updateGroupRemark(ct, group, new MsgSyncCenter.RequstListener() {

			@Override
			public void success(JSONObject result) {
				mTxtRemark.setText(newremark);// 修改群组公告
				remark = newremark;
			}

			@Override
			public void faild(JSONObject result) {
				Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * start selects the action: 1 clears local messages and notices and broadcasts
	 * ACTION_DELETE_HISTORY_MESSAGE, 2 exits the group, and 3 opens the member chooser in
	 * "ChooseGanapati" mode to pick a new owner.
	 */
	protected void emptyDialog(String message, String positiveBtn,
			final int start) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(getResources().getString(R.string.net_prompt_title));
		builder.setPositiveButton(positiveBtn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (start == 1) {
							MessageManager.getInstance(ct).delMessageById(
									mUser.id, mUser.type);
							NoticeManager.getInstance(ct)
									.delChatNoticeHisWithSb(mUser.id,
											mUser.type);
							Toast.makeText(ct, "已经完成清空", Toast.LENGTH_SHORT)
									.show();
							Intent intent = new Intent(
									IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE);
							intent.putExtra("id", mUser.id);
							intent.putExtra("type", mUser.type);
							sendBroadcast(intent);
						} else if (start == 2) {
							exitDiscusstion();
						} else if (start == 3) {
							Intent it = new Intent(ct,
									ChooseMembersActivity.class);
							it.putExtra("group_id", mUser.id);
							it.putExtra("type", "ChooseGanapati");
							it.putExtra("isMultipleChoice", true);
							startActivityForResult(it, CODE_CHOOSEMEMBERS);
						}
					}

				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed sub-screens are ignored; only RESULT_OK results are acted on.
		if (RESULT_OK == resultCode) {
			if (requestCode == CODE_SINGLE_CHAT) {
				final List<String> list = data
						.getStringArrayListExtra("users");
				if (list == null) {
					return;
				}
				// The partner's id joins the picked ids. If the total is 1, only one other person
				// would be in the group, so the user must confirm before buildGroup.
				if (chatlist.size() > 0)
					list.add(chatlist.get(0));
				if (list.size() == 1) {
					new AlertDialog.Builder(ct)
							.setTitle(R.string.exit_prompt_title)
							.setMessage(R.string.txt_just_one_member)
							.setNegativeButton(R.string.cancel, null)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface arg0,
												int arg1) {
											buildGroup(list);
										}
									}).show();
				} else {
					buildGroup(list);
				}
			}
			// Resolves the picked ids to Users, then calls the fixed-group add for type 1 or the
			// normal add for type 2.
			if (requestCode == CODE_MEMBER) {
				List<String> list = data
						.getStringArrayListExtra("users");
				final List<User> members = new ArrayList<User>();
				for (String id : list) {
					members.add(UserManager.getInstance(ct).getUserById(id));
				}

				final ProgressDialog dlg = ProgressDialog.createDialog(ct,
						null, false);
				dlg.show();
				Group g = GroupManager.getInstance(ct).getGroup(mUser.id);
				MsgSyncCenter.RequstListener l = new MsgSyncCenter.RequstListener() {

					@Override
					public void success(JSONObject result) {
						// Inserts before the trailing tiles; for example, [A, B, add] with
						// button_count 1 inserts at index 2. The broadcast then triggers a full
						// reload.
						mUsers.addAll(mUsers.size() - button_count, members);
						limitedUsers.addAll(limitedUsers.size() - button_count,
								members);
						mAdapter.notifyDataSetChanged();
						count = count + members.size();
						bar.setTitle(getString(R.string.group_chat_details_txt)
								+ "(" + count + ")");
						dlg.dismiss();
						sendBroadcast(new Intent(
								IMPubConstant.REFRESH_GROUP_MEMBER));
					}

					@Override
					public void faild(JSONObject result) {
						dlg.dismiss();
						Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
					}
				};
				if (mUser.type == 1) {
					IMMsgCenter.addFixGroupMember(ct, g, members, l);
				} else if (mUser.type == 2) {
					IMMsgCenter.addGroupMembers(ct, g, members, l);
				} else {
					return;
				}
			}
			// InputActivity returns the edited text under "result"; the update goes to the server
			// first.
			if (requestCode == CODE_NAME) {
				modifyGroupName(data.getStringExtra("result"));
			} else if (requestCode == CODE_REMARK) {
				modifyGroupRemark(data.getStringExtra("result"));
			} else if (requestCode == CODE_CHOOSEMEMBERS) {
				// After a transfer the grid is rebuilt and members are reloaded, so groupMan_id
				// and the owner-only tiles follow the new owner.
				limitedUsers.clear();
				Toast.makeText(ct, "您已将群主转让", Toast.LENGTH_SHORT).show();
				initGirdView();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 创建群聊
	 * 
	 * @param list
	 */
	private void buildGroup(List<String> list) {
		// The group name starts with the current user's name and appends each picked member's
		// name.
		StringBuffer buffer = new StringBuffer();
		buffer.append(IMMsgCenter.userName);
		UserManager manager = UserManager.getInstance(ct);
		for (String id : list) {
			User user = manager.getUserById(id);
			buffer.append("," + user.getName());
		}
		String bufferStr = buffer.toString();
		// With more than three picked ids only the first three names are kept, followed by "...等".
		// For example, 4 ids give "me,n1,n2,n3...等".
		if (list.size() > 3) {
			bufferStr = IMMsgCenter.userName
					+","+
					manager.getUserById(list.get(0)).getName() + ","
					+ manager.getUserById(list.get(1)).getName() + ","
					+ manager.getUserById(list.get(2)).getName() + "...等";
		}

		final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, false);
		dlg.show();
		List<User> members = new ArrayList<User>();
		for (String id : list) {
			members.add(UserManager.getInstance(ct).getUserById(id));
		}
		IMMsgCenter.createGroup(ct, bufferStr.toString(), members,
				new MsgSyncCenter.RequstListener() {

					@Override
					public void success(JSONObject result) {
						// The new group's id comes back under "result". The chat opens as type 2
						// with CLEAR_TOP, so the activities stacked above an existing ChatActivity
						// are dropped.
						Intent intent = new Intent(ct, ChatActivity.class);
						intent.putExtra("id", result.optString("result", ""));
						intent.putExtra("type", 2);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						dlg.dismiss();
					}

					@Override
					public void faild(JSONObject result) {
						dlg.dismiss();
						Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * The adapter reports a tile index, which is read from limitedUsers. Type 1 groups use the
	 * fixed-group kick and others the normal kick. On success the user leaves mUsers, and the
	 * broadcast reloads both lists from the server.
	 */
	protected RemoveMemberLisner removeListener = new RemoveMemberLisner() {

		@Override
		public void removeId(final int id) {
			final User user = limitedUsers.get(id);
			List<User> list = new ArrayList<User>();
			list.add(user);
			Group g = GroupManager.getInstance(ct).getGroup(mUser.id);
			final ProgressDialog dlg = ProgressDialog.createDialog(ct, null,
					true);
			dlg.show();
			MsgSyncCenter.RequstListener l = new MsgSyncCenter.RequstListener() {

				@Override
				public void success(JSONObject result) {
					dlg.dismiss();
					mUsers.remove(user);
					sendBroadcast(new Intent(IMPubConstant.REFRESH_GROUP_MEMBER));
				}

				@Override
				public void faild(JSONObject result) {
					dlg.dismiss();
					Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
				}
			};
			if (mUser.type == 1) {
				IMMsgCenter.kickFixGroupMembers(ct, g, list, l);
			} else {
				IMMsgCenter.kickGroupMembers(ct, g, list, l);
			}
		}
	};
}
