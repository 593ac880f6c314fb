/*
 * Shows the chat conversation list on the messaging tab, keeps it current from local broadcasts,
 * and drives the badge for one separate notice whose id is kingnode. onActivityCreated first binds
 * views in init, then loads the list and adapter in initListData, then registers the receiver.
 * That order matters because initListData writes to tvNewMsg and mListView, and the receiver calls
 * noticeAdapter. Each broadcast edits listNotice in place and then calls notifyDataSetChanged. The
 * edits keep pinned entries (topWeight > 0) ahead of unpinned ones. Typing in the filter box runs
 * a message search into a second list, and the buttons open contact, group, system-message and
 * group-creation flows.
 */
package com.selvono.im.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.im.activity.AddressBookActivity;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.DiscussionGroupListActivity;
import com.selvono.im.activity.SysMsgActivity;
import com.selvono.im.adapter.ChatHisAdapter;
import com.selvono.im.adapter.MoveListenner;
import com.selvono.im.adapter.SearchResultAdapter;
import com.selvono.im.entity.Notice;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.IMPubUtil;
import com.selvono.im.util.Util;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ClearEditText;
import com.selvono.widget.ProgressDialog;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息
 */
public class KimFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
	private Context ct;
	private ActionBar mActionBar;
	private ClearEditText mClearEditText;
	private ListView mListView;

	private ChatHisAdapter noticeAdapter;
	/**
	 * Starts empty, then initListData replaces it with the list from NoticeManager and hands that
	 * same list to ChatHisAdapter. Every receiver branch edits this list before notifying the
	 * adapter.
	 */
	private List<Notice> listNotice = new ArrayList<Notice>();
	
	private TextView tvNewMsg;
	private ImageView ivSearchBg;
	private ListView lvSearch;
	/**
	 * The notice with id kingnode (type -1 at load time). It is kept out of listNotice and only
	 * feeds the tvNewMsg badge and its reset.
	 */
	private Notice noticeSys;
	
	/**
	 * Dispatches on the intent action. Every branch except exit and reload updates listNotice or
	 * the adapter directly, so it relies on initListData having run.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Another login was detected: a dialog that cannot be cancelled or closed by an
			// outside touch leaves the user only the OK button, which finishes the host activity.
			if (action.equals(IMPubConstant.ACTION_EXIT)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ct);
				builder.setTitle("账号异常");
				builder.setMessage("你的账号已在其它地方登录");
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});
				AlertDialog dlg = builder.create();
				dlg.setCancelable(false);
				dlg.setCanceledOnTouchOutside(false);
				dlg.show();
			}else if(action.equals(IMPubConstant.ACTION_UPDATE_USERS)){//更新用户昵称
				noticeAdapter.notifyDataSetChanged();
			}else if(action.equals(IMPubConstant.ACTION_UPDATE_GROUPS)){//更新群信息
				noticeAdapter.notifyDataSetChanged();
			}else if(action.equals(IMPubConstant.ACTION_USER_STATE)){
				noticeAdapter.notifyDataSetChanged();
			}else if(action.equals(IMPubConstant.ACTION_UPDATE_NOTICE)){
				// The extras carry only id/type pairs. The full Notice is reloaded from
				// NoticeManager for each pair.
				ArrayList<IMMsgCenter.NoticSign> noticeSigns = intent.getParcelableArrayListExtra("notices");
				Log.e("test", "getNoticefferContainer ACTION_UPDATE_NOTICE : "+noticeSigns.size());
				List<Notice> noticeList = new ArrayList<Notice>(4);
				// This local shadows the field, so the field is written through KimFragment.this
				// only when a kingnode notice arrived in this batch.
				Notice noticeSys = null;
				for(IMMsgCenter.NoticSign noticeSign : noticeSigns){
					Notice n = NoticeManager.getInstance(ct).getNotice(noticeSign.id, noticeSign.type);
					if(n == null){// 排队期间已删除（如退出讨论组）
						continue;
					}
					if("kingnode".equals(n.id)){
						noticeSys = n;
					}else{
						noticeList.add(n);
					}
				}
				if(noticeSys != null){
					KimFragment.this.noticeSys = noticeSys;
					if(noticeSys.msgCount > 0){
						tvNewMsg.setVisibility(View.VISIBLE);
						tvNewMsg.setText(noticeSys.msgCount + "");
					}else{
						tvNewMsg.setVisibility(View.GONE);
					}
				}
				// Moves each updated notice into place. insertIndex is the first unpinned slot,
				// and any existing entry with the same id and type is removed first. Example: list
				// [A pinned, B, C] with an update for C. At i=1, B is unpinned, so insertIndex=1.
				// At i=2, C matches and is removed, so index=2. Both are now set, so the loop
				// breaks, giving [A, C, B].
				for(Notice n : noticeList){
					int index = -1;
					int insertIndex = -1;
					for (int i = 0; i < listNotice.size(); i++) {
						Notice bean = listNotice.get(i);
						if(bean == null)continue;
						// The unpinned check runs before the id match on the same row. An unpinned
						// match therefore always has insertIndex set by then, and the loop stops
						// right after the removal.
						if(bean.topWeight == 0 && -1 == insertIndex){
							insertIndex = i;
						}
						if (bean.id.equals(n.id)&&bean.type == n.type) {
							index = i;
							listNotice.remove(i);
							// A pinned entry, or an update with msgCount -1, goes back to its old
							// position instead of moving to the top of the unpinned section.
							if(bean.topWeight > 0 || n.msgCount == -1){
								insertIndex = i;
								break;
							}
						}
						if(index>=0&&insertIndex>=0)break;
					}
					// The list is empty or every entry is pinned, so the notice is appended.
					if(-1 == insertIndex)
						insertIndex = listNotice.size();
					listNotice.add(insertIndex, n);
				}
				noticeAdapter.notifyDataSetChanged();
				ct.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_MSG_COUNT));
			}else if(action.equals(IMPubConstant.ACTION_SAVE_DRAFT)){
				String id = intent.getStringExtra("id");
				int type = intent.getIntExtra("type", 0);
				String draft = intent.getStringExtra("draft");
				Notice bean = null;
				int index = -1;
				int returnIndex = -1;
				for(int i=0;i<listNotice.size();i++){
					Notice b = listNotice.get(i);
					if(b.topWeight == 0 && -1 == returnIndex)
						returnIndex = i;
					if(b.id.equals(id)){
						bean = b;
						index = i;
						listNotice.remove(index);
						if(bean.topWeight>0||draft.length() == 0){
							returnIndex = i;
							break;
						}
					}
					if(bean != null && returnIndex >= 0)break;
				}
				if(-1 == returnIndex)
					returnIndex = listNotice.size();
				// No conversation exists for this id yet, so a new Notice is built with the server
				// time and the draft text.
				if(null == bean){
					bean = new Notice(id, type, 0, IMMsgCenter.getServerTime(), "", 0, draft, "");
				}
				bean.draft = draft;
				listNotice.add(returnIndex,bean);
				NoticeManager.getInstance(ct).saveNotice(bean);//保存草稿信息到数据库
				noticeAdapter.notifyDataSetChanged();
			}else if(action.equals(IMPubConstant.ACTION_TO_TOP)){
				String id = intent.getStringExtra("id");
				boolean isTop = intent.getBooleanExtra("flag", true);
				Notice bean = null;
				int index = -1;
				int returnIndex = -1;
				for(int i=0;i<listNotice.size();i++){
					Notice b = listNotice.get(i);
					if(b.topWeight == 0 && -1 == returnIndex)
						returnIndex = i;
					if(b.id.equals(id)){
						bean = b;
						index = i;
						listNotice.remove(index);
						i--;
					}
					if(bean != null && returnIndex >= 0)break;
				}
				if(-1 == returnIndex)
					returnIndex = listNotice.size();
				// A pinned entry always goes to index 0. An unpinned one goes to the first
				// unpinned slot found during the scan.
				if(isTop)
					returnIndex = 0;
				// Unpinning an entry that is not pinned, or one absent from the list, stops here.
				if(bean != null && bean.topWeight == 0 && !isTop){
					return;
				}
				// Pinning an id with no row builds a new Notice whose type comes from the chatType
				// extra.
				if(bean == null){
					if(!isTop)return;
					int type = intent.getIntExtra("chatType", 0);
					if(type == 0){
						UserManager.getInstance(ct).getUserById(id);
					}else{
						GroupManager.getInstance(ct).getGroup(id);
					}
					bean = new Notice(id,type,0,IMMsgCenter.getServerTime(),"",0,"","");
				}
				// Pinning clears and persists the flag on every other pinned row, so afterwards
				// only this bean has topWeight > 0. Its weight is the current time in
				// milliseconds.
				if(isTop){
					for(int i=0;i<listNotice.size();i++){
						Notice b = listNotice.get(i);
						if(null != b && b.topWeight > 0){
							b.topWeight = 0;
							NoticeManager.getInstance(ct).saveNotice(b);//清空置顶标志
						}
					}
					bean.topWeight = new Date().getTime();
				}else 
					bean.topWeight = 0;
				listNotice.add(returnIndex,bean);
				noticeAdapter.notifyDataSetChanged();
				NoticeManager.getInstance(ct).saveNotice(bean);//保存置顶状态
			}else if(action.equals(IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE)){
				String id = intent.getStringExtra("id");
				int type = intent.getIntExtra("type", 0);
				// The break right after remove ends the for-each before the iterator sees the
				// changed list. Only the first row matching both id and type is removed.
				for(Notice bean:listNotice){
					try {
						if(bean.id.equals(id) && bean.type == type){
							listNotice.remove(bean);
							break;
						}
					} catch (Exception e) {
						LogUtil.exception(e);
					}
				}
				noticeAdapter.notifyDataSetChanged();
			} else if (IMPubConstant.ACTION_BACKGROUND_WITHDRAW_MESSAGE_KIM.equals(action)) {//后台 撤回
				String senderId = intent.getExtras().getString("senderId");
				String groupId = intent.getExtras().getString("groupId");
				User user = UserManager.getInstance(getActivity()).getUserById(senderId);
				// Example: groupId "" or null with senderId "u1" gives contactId "u1". Otherwise
				// the group's row is updated.
				String contactId = groupId;//有群组id时取群组id，否则取发送者id
				if ("".equals(groupId) || groupId == null) {
					contactId = senderId;
				}
				String msgContent = user.getName();
				int index = 0;
				for (Notice notice : listNotice) {
					if (notice.id.equals(contactId)) {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("type", "IM_txt");
							jsonObject.put("content", msgContent + "撤回了一条消息");

						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The preview is replaced with an IM_txt JSON whose text is the sender's
						// name plus the recall phrase. The stored message itself is not touched
						// here.
						listNotice.get(index).content = jsonObject.toString();
						noticeAdapter.notifyDataSetChanged();
						break;
					}
					index++;
				}

			} else if (IMPubConstant.ACTION_FOREGROUND_WITHDRAW_MESSAGE_KIM.equals(action)) {//前台 撤回
				String senderId = intent.getExtras().getString("senderId");
				String targetId = intent.getExtras().getString("targetId");
				User user = UserManager.getInstance(getActivity()).getUserById(senderId);
				String msgContent = "";
				// The recaller is shown as "你" when senderId equals the user from
				// MsgSyncCenter.getHttpUser, and by name otherwise.
				if (user.id.equals(MsgSyncCenter.getInstance(getActivity()).getHttpUser())) {
					msgContent = "你";
				} else{
					msgContent = user.getName();
				}
				int index = 0;
				for (Notice notice : listNotice) {
					if (notice.id.equals(targetId)) {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("type", "IM_txt");
							jsonObject.put("content", msgContent+"撤回了一条消息");

						} catch (JSONException e) {
							e.printStackTrace();
						}
						listNotice.get(index).content = jsonObject.toString();
						noticeAdapter.notifyDataSetChanged();
						break;
					}
					index++;
				}

			}else if(action.equals(IMPubConstant.ACTION_DELETE_GROUP_NOTICE_HISTORY)){
				// Reruns the whole lifecycle setup, which rebinds views, reloads listNotice from
				// NoticeManager and builds a new adapter.
				onActivityCreated(null);
			} else if (IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY_KIM.equals(action)) {//删除消息后更新首页展示
				String targetId = intent.getStringExtra("target_id");
				int index = 0;
				for (Notice notice : listNotice) {
					if (notice.id.equals(targetId)) {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("type", "sys");
							jsonObject.put("content", "你删除了一条消息");

						} catch (JSONException e) {
							e.printStackTrace();
						}
						listNotice.get(index).content = jsonObject.toString();
						// The preview becomes a sys-type JSON, and its sender is set to kingnode.
						listNotice.get(index).sender = "kingnode";
						noticeAdapter.notifyDataSetChanged();
						break;
					}
					index++;
				}
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.kim_fragment_main, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cached for the receiver, listeners and managers, which all use ct instead of calling
		// getActivity again.
		ct = getActivity();

		init();// 初始化控件及点击事件
		initListData();
		registMessageBrodcast();

	}


	/**
	 * 动作注册广播
	 */
	private void registMessageBrodcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(IMPubConstant.ACTION_EXIT);// 账号在其它地方登录广播
		filter.addAction(IMPubConstant.ACTION_UPDATE_USERS);// 用户昵称改变广播
		filter.addAction(IMPubConstant.ACTION_FRIEND_NOTICE);// 好友通知
		filter.addAction(IMPubConstant.ACTION_UPDATE_GROUPS);//群信息更新广播
		filter.addAction(IMPubConstant.ACTION_UPDATE_NOTICE);//新消息到达更新
		filter.addAction(IMPubConstant.ACTION_SAVE_DRAFT);
		filter.addAction(IMPubConstant.ACTION_USER_STATE);
		filter.addAction(IMPubConstant.ACTION_TO_TOP);
		filter.addAction(IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE);
		filter.addAction(IMPubConstant.ACTION_FOREGROUND_WITHDRAW_MESSAGE_KIM);//前台撤回消息
		filter.addAction(IMPubConstant.ACTION_BACKGROUND_WITHDRAW_MESSAGE_KIM);//后台撤回消息
		filter.addAction(IMPubConstant.ACTION_DELETE_GROUP_NOTICE_HISTORY);
		filter.addAction(IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY_KIM);//广播接受，更新删除消息后首页
		// Registers through the project's local-receiver helper, so these actions reach receiver
		// only through that route.
		com.selvono.utils.Util.registerLocalReceiver(getActivity(), receiver, filter);
	}

	private void initListData() {
		listNotice = NoticeManager.getInstance(ct).getNotices();
		
		// Takes out the first notice with type -1, sets the badge from its msgCount, and removes
		// it from the list. The break right after remove ends the for-each before the iterator
		// sees the change.
		for (Notice n : listNotice) {
			if(n.type==-1){
				if(n.msgCount>0){
					tvNewMsg.setVisibility(View.VISIBLE);
				}else{
					tvNewMsg.setVisibility(View.GONE);
				}
				tvNewMsg.setText(n.msgCount + "");
				this.noticeSys = n;
				listNotice.remove(n);//从列表删除
				break;
			}
		}
		if(null != listNotice)
			listNotice.size();
		// The adapter gets the same list object, and the ListView height is then fixed to the sum
		// of its rows.
		noticeAdapter = new ChatHisAdapter(ct, listNotice,mListView);
		mListView.setAdapter(noticeAdapter);
		IMPubUtil.setListViewHeightBasedOnChildren(mListView);
		
		//初始化左滑删除
		noticeAdapter.setMoveListenner(new MoveListenner() {
			@Override
			public void onclickItem(Notice chatHisBean) {
				// Row taps are ignored while the search background image is showing.
				if(ivSearchBg.getVisibility() == View.VISIBLE)
					return;
				// The kingnode row opens the system message screen after its unread count is reset
				// and saved. Any other row opens ChatActivity with its id, type and unread count.
				if("kingnode".equals(chatHisBean.id)){
					chatHisBean.msgCount=0;
					NoticeManager.getInstance(ct).saveNotice(chatHisBean);
					noticeAdapter.notifyDataSetChanged();
					startActivity(new Intent(ct, SysMsgActivity.class));
				}else{
					Intent intent = new Intent(ct, ChatActivity.class);
					intent.putExtra("id", chatHisBean.id);
					intent.putExtra("type", chatHisBean.type);
					intent.putExtra("unReadMsgCount", chatHisBean.msgCount);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}

			@Override
			public void deleteItem(Notice chatHisBean) {
				if(chatHisBean!=null){
					listNotice.remove(chatHisBean);
					noticeAdapter.notifyDataSetChanged();
					// Resets the swipe state after deletion. delChatNoticeHisWithSb also removes
					// the row's stored history by id and type.
					noticeAdapter.setMove(false);
					noticeAdapter.setOffet(false);
					NoticeManager.getInstance(getActivity()).delChatNoticeHisWithSb(chatHisBean.id,chatHisBean.type);
					if(null != listNotice)
						listNotice.size();
					if(noticeAdapter.isOffet()){
						noticeAdapter.setFlybackMove(noticeAdapter.getMoveJid());
					}
				}
			}

			@Override
			public void showDeleteView(boolean showDeletePop) {
			}
		});
	}

	private void init() {
		mActionBar = (ActionBar) getActivity().findViewById(R.id.im_actionbar);
		mActionBar.setLeftGongOrVisibility(View.GONE);
		mActionBar.setTitle(R.string.main_contacts_im);

		tvNewMsg = (TextView) getActivity().findViewById(R.id.tv_new_msg);
		tvNewMsg.setVisibility(View.GONE);//隐藏信息

		mClearEditText = (ClearEditText) getActivity().findViewById(R.id.im_contact_filter_edit);
		mClearEditText.addTextChangedListener(MyTextWatcher);
		mClearEditText.setOnClickListener(this);
		
		getActivity().findViewById(R.id.im_contact_addressbook).setOnClickListener(this);
		getActivity().findViewById(R.id.im_contact_discussion_group).setOnClickListener(this);
		getActivity().findViewById(R.id.im_contact_group).setOnClickListener(this);
		getActivity().findViewById(R.id.im_contact_sys_msg).setOnClickListener(this);
		mListView = (ListView) getActivity().findViewById(R.id.communicate_listview);
		
		ivSearchBg = (ImageView) getActivity().findViewById(R.id.msg_iv_search_bg);
		ivSearchBg.setOnClickListener(this);
		lvSearch = (ListView) getActivity().findViewById(R.id.msg_lv_search_result);
	}

	public void onResume() {
		super.onResume();
		IMMsgCenter.initMainContext(ct);
		Util.cancelChatMsgNotify(getActivity());
		noticeAdapter.notifyDataSetChanged();
		// Each time the tab returns, it scrolls to the top and hides the filter cursor. Tapping
		// the filter box shows the cursor again.
		mListView.setSelection(0);
		mClearEditText.setCursorVisible(false);//隐藏光标
	}

	private TextWatcher MyTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			// Every keystroke runs a new search on the lowercased text.
			matchDatas(s.toString().toLowerCase());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int arg2, int arg3) {
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private void matchDatas(String filterStr) {
		// Empty text hides the results list, but the search and adapter rebuild still run.
		if (filterStr.length() == 0) {
			lvSearch.setVisibility(View.GONE);
		} else {
			lvSearch.setVisibility(View.VISIBLE);
		}
		List<JSONObject> list = MessageManager.getInstance(ct).matchDatas(filterStr);
		final SearchResultAdapter adapter = new SearchResultAdapter(ct, list);
		lvSearch.setAdapter(adapter);
		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				JSONObject json = adapter.getItem(arg2);
				// A search result of type 1 is opened in ChatActivity as type 2. Every other type
				// is passed through unchanged.
				int type = json.optInt("type", 0);
				if (type == 1) {
					type = 2;
				}
				String id = json.optString("id", "");
				Intent intent = new Intent(ct, ChatActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("type", type);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}
	
	public void onDestroy(){
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		// The discussion-group button opens DiscussionGroupListActivity with type 2, and the group
		// button opens it with type 1.
		if (R.id.im_contact_filter_edit == v.getId()) {
			mClearEditText.setCursorVisible(true);
		}else if(R.id.msg_iv_search_bg == v.getId()){
			ivSearchBg.setVisibility(View.GONE);
		}else if (R.id.im_contact_addressbook == v.getId()) {
			startActivity(new Intent(getActivity(), AddressBookActivity.class));
		}else if (R.id.im_contact_discussion_group == v.getId()) {
			Intent it = new Intent(getActivity(), DiscussionGroupListActivity.class);
			it.putExtra("type", 2);
			startActivity(it);			
		}else if (R.id.im_contact_group == v.getId()) {
			Intent it = new Intent(getActivity(), DiscussionGroupListActivity.class);
			it.putExtra("type", 1);
			startActivity(it);
		}else if (R.id.im_contact_sys_msg == v.getId()) {
			// Clears the badge and persists msgCount 0 on noticeSys, when one was loaded, before
			// opening the system messages.
			tvNewMsg.setVisibility(View.GONE);
			if(noticeSys!=null){
				noticeSys.msgCount = 0;
				NoticeManager.getInstance(ct).saveNotice(noticeSys);
			}
			startActivity(new Intent(ct, SysMsgActivity.class));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(Activity.RESULT_OK == resultCode){
			final List<String> list = data.getStringArrayListExtra("users");
			if(list == null)return;
			// A selection of exactly one member asks for confirmation before the group is created.
			// Larger selections build it straight away.
			if(list.size() == 1){
				new AlertDialog.Builder(ct).setTitle(R.string.exit_prompt_title).setMessage(R.string.txt_just_one_member)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						buildGroup(list);
					}
				}).show();
			}else{
				buildGroup(list);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void buildGroup(List<String> list){
		StringBuffer buffer = new StringBuffer();
		// The group name starts with the current user's name followed by each member's name,
		// joined with commas.
		buffer.append(IMMsgCenter.userName);
		UserManager manager = UserManager.getInstance(ct);
		for (String id : list) {
			User user = manager.getUserById(id);
			buffer.append("," + user.getName());
		}
		String bufferStr = buffer.toString();
		// With more than three members, the name is shortened. Example: members a, b, c, d give
		// "me,a,b,c...等".
		if(list.size()>3){
			bufferStr = IMMsgCenter.userName + "," + manager.getUserById(list.get(0)).getName() + ","+manager.getUserById(list.get(1)).getName()+ ","+manager.getUserById(list.get(2)).getName()+ "...等";
		}
		final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, false);
		dlg.show();
		List<User> members = new ArrayList<User>();
		for (String id : list) {
			members.add(UserManager.getInstance(ct).getUserById(id));
		}
		// The progress dialog is dismissed on both success and failure. Success opens the new chat
		// as type 1, and failure shows the raw result JSON in a toast.
		IMMsgCenter.createGroup(ct, bufferStr.toString(),members, new MsgSyncCenter.RequstListener() {
			@Override
			public void success(JSONObject result) {
				Intent intent = new Intent(ct, ChatActivity.class);
				// The new group's id is read from the result field, or an empty string if that
				// field is absent.
				intent.putExtra("id", result.optString("result", ""));
				intent.putExtra("type", 1);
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

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			int action = event.getAction();
			// A press hides the keyboard first. It then consumes the event if a row is being
			// swiped, or if a row is shifted open, in which case that row is slid back first.
			if (action == MotionEvent.ACTION_DOWN) {
				hindInput();
				boolean isMove = noticeAdapter.isMove();
				if (!isMove) {
					boolean isOffet = noticeAdapter.isOffet();
					if (isOffet) {
						noticeAdapter.setFlybackMove(noticeAdapter.getMoveJid());
						return true;
					}
				} else {
					return true;
				}
			} else if (MotionEvent.ACTION_MOVE == event.getAction()) {
				boolean isOffet = noticeAdapter.isOffet();
				if (isOffet) {
					return true;
				}
			}
		} catch (Exception e) {
			LogUtil.exception(e);
			return true;
		}
		return false;
	}

	/**
	 * 隐藏键盘
	 */
	public void hindInput() {
		// getCurrentFocus can return null when nothing has focus. The resulting exception is
		// caught and logged instead of crashing.
		try {
			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}

}
