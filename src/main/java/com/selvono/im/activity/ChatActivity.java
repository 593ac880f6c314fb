/*
 * Shows one conversation's messages in a pull-to-refresh list, pages older messages in from the
 * local database, and keeps the list in step with broadcasts about new, withdrawn, deleted,
 * forwarded or re-stated messages. message_pool is the list the adapter renders; loadFromDb and
 * loadFromDbByFirstId produce pages into the static listNextPage, which addList merges into the
 * pool on a pull-down before loadNextPage prefetches the next older page on a background thread.
 * Sending builds an IMMessage, appends and saves it and hands text to the server; sendSecuss and
 * sendFail update the stored record and broadcast ACTION_UPDATE_MESSAGE_STATE, which msgReceiver
 * turns into a row refresh. Read receipts go out through updataUnReadCount when unread text or
 * image messages are loaded or arrive.
 */
package com.selvono.im.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import com.selvono.im.adapter.ChatMsgAdapter;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.Notice;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMFileManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.widget.XListView;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.LogUtil;
import com.selvono.utils.Util;
import com.selvono.widget.ProgressDialog;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseChatActivity {
	/**
	 * Set true in onCreate and false in onDestroy; static, so it describes whichever chat screen
	 * was created or destroyed last.
	 */
	public static boolean isForeground = false;
	public static boolean isCustomerService = false;// 是不是客服
	public static boolean isOnClick = false;

	/**
	 * Compared by serviceId with the tail of message_pool to tell whether the pool currently ends
	 * at the newest message; sendMessage and transpondMessage reload through initData when they
	 * differ.
	 */
	private IMMessage lastmessage;// 最后一条消息
	/**
	 * Backing list shared with the adapter; it is re-sorted by IMMessage's natural order after
	 * each page merge and replaced by a new list in initData, which then builds a new adapter
	 * around it.
	 */
	private List<IMMessage> message_pool = new ArrayList<IMMessage>();
	private final int PAGE_SIZE = 20;

	private XListView mListView;
	private ChatMsgAdapter adapter;
	/**
	 * Prefetched page of older messages. A background thread in loadNextPage writes it and
	 * onRefresh reads it on the UI thread; it stays null until initData runs.
	 */
	private static List<IMMessage> listNextPage;
	private Handler handlerRefresh = new Handler();
	/**
	 * Time of the last pull-down; addList and addNextPage derive a delay of 400 ms minus the time
	 * since then, clamped to zero, so a merge 150 ms after the pull gets a 250 ms delay.
	 */
	private long lastRefresh;
	private int HisCount;

	/**
	 * Request code for TranspondActivity, matched again in onActivityResult.
	 */
	private int selectPersonCode = 6666;
	private int unReadMsgCount;// 未读消息
	private ProgressDialog loadingDialog;
	/**
	 * Once this reaches 1 the unread banner is dismissed for good; onScroll stops re-evaluating
	 * it. The at-me counter below works the same way.
	 */
	private int unReadMsgIsShow = 0;
	private int unReadMsgAtMeIsShow = 0;

	private IMMessage firstUnReadMsg;// 第一条未读消息
	/**
	 * Filled only on the initial load when unReadMsgCount is above zero; onScroll reads its
	 * "firstList" and "atMeList" entries.
	 */
	private HashMap<String, List<IMMessage>> firstMsgAndAtMeMsg;

	private int lastVisibleIndex;

	/**
	 * Dispatches on the intent action; registered in initReceiver, so it runs on the UI thread and
	 * may touch message_pool and the adapter directly.
	 */
	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (IMPubConstant.ACTION_NEW_MESSAGE.equals(action)) {
				ArrayList<IMMessage> messages = intent.getParcelableArrayListExtra("immessage.key");
				Log.i("IMMessageTest", "ChatActivity onPull list : " + messages.size()+"  ,  message_pool size : "+ message_pool);
				// A broadcast with a null or empty list changes nothing.
				if (messages == null || messages.isEmpty()) {
					return;
				}
				handleNewMsg(messages);
			} else if (IMPubConstant.ACTION_UPDATE_MESSAGE_STATE.equals(action)) {
				IMMessage message = intent.getParcelableExtra("immessage.key");
				// Only messages sent from this side (sendFlag) are matched, by localId, and the
				// search stops at the first match.
				for (IMMessage msg : message_pool) {
					if (msg.sendFlag && msg.localId.equals(message.localId)) {
						msg.sendStatus = message.sendStatus;
						break;
					}
				}

				adapter.notifyDataSetChanged();

			} else if(IMPubConstant.ACTION_REFRESH_CHAT_MSG_LIST.equals(action)){
				adapter.notifyDataSetChanged();
			} else if (IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE.equals(action)) {
				message_pool.clear();
				adapter.notifyDataSetChanged();

			} else if (IMPubConstant.ACTION_EXIT_GROUP.equals(action)) {
				String id = intent.getStringExtra("id");
				// Closes the screen only when the group that was left is the open conversation.
				if (mUser.id.equals(id)) {
					finish();
				}

			} else if (IMPubConstant.ACTION_UPDATE_GROUPS.equals(action)) {
				initActionBar();
			} else if (IMPubConstant.ACTION_HEAD_GETNAME.equals(action)) {
				String name = intent.getStringExtra("name");
				// Puts an @mention of the chosen member's name into the input box.
				editInsert("@" + name);
			} else if (IMPubConstant.ACTION_SINGLE_WITHDRAW_MESSAGE.equals(action)
					|| IMPubConstant.ACTION_GROUP_WITHDRAW_MESSAGE.equals(action)) {
				String localId = intent.getStringExtra("immessage.id");
				String sender = intent.getStringExtra("sender");
				String senderId = intent.getStringExtra("senderId");
				// 群聊的会话为群组
				String targetId = TextUtils.isEmpty(intent.getStringExtra("groupId")) ? senderId : intent.getStringExtra("groupId");
				String withdrawerName = "";
				JSONObject msgContent = null;
				// "ME" marks a withdrawal by the current user, shown as "你"; otherwise the
				// sender's display name is looked up by id.
				if ("ME".equals(sender)) {
					withdrawerName = "你";
					msgContent =getWithDrawJsonObject(withdrawerName, "sys");
				} else {
					User user = UserManager.getInstance(ct).getUserById(senderId);
					withdrawerName = user.getName();
					msgContent = getWithDrawJsonObject(user.getName(), "sys");
				}
				// The stored message becomes a "sys" message with the withdrawal text, while the
				// conversation-list notice gets the same text typed as IM_txt.
				MessageManager.getInstance(ct).updateMessageContent(localId, msgContent);
				JSONObject noticeContent = getWithDrawJsonObject(withdrawerName, "IM_txt");
				NoticeManager.getInstance(ct).updateNoticContent(targetId,noticeContent.toString());
				// 为了 更新消息列表的自定义广播
				Intent intentKim = new Intent(IMPubConstant.ACTION_FOREGROUND_WITHDRAW_MESSAGE_KIM);
				intentKim.putExtra("senderId", senderId);
				intentKim.putExtra("targetId", targetId);
				ct.sendBroadcast(intentKim);

				// 显示
				int i = 0;
				// The in-memory copy gets the same replaced content; if it is the last pooled
				// message, a second broadcast carries that message's own sender and target ids so
				// the list preview follows.
				for (IMMessage message : message_pool) {
					if (message.localId.equals(localId)) {
						message_pool.get(i).content = msgContent;
						adapter.notifyDataSetChanged();
						if(i == message_pool.size()-1){
							Intent intentToKim = new Intent(IMPubConstant.ACTION_FOREGROUND_WITHDRAW_MESSAGE_KIM);
							intentToKim.putExtra("senderId", message.senderId);
							intentToKim.putExtra("targetId", message.targetId);
							ct.sendBroadcast(intentToKim);
						}
						
						break;
					}
					i++;
				}
			}else if("action_single_unred".equals(action) || "action_group_unred".equals(action)){
				// unReadNumber arrives as a string and goes through Integer.parseInt; there is no
				// break, so every pooled message with that localId is updated.
				String virtualMsgId =  intent.getStringExtra("virtualMsgId");
				String unReadNumber=intent.getStringExtra("unReadNumber");
				for (IMMessage message : message_pool) {
					if(virtualMsgId.equals(message.localId)){
						message.setUnReadNumber(Integer.parseInt(unReadNumber));
					}
				}
				adapter.notifyDataSetChanged();
			} else if (IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY.equals(action)) {
				// A missing extra reads as 0, and the 0L test keeps such a broadcast from matching
				// any message.
				Long serviceId = intent.getLongExtra("service_id", 0l);
				String targetId = intent.getStringExtra("target_id");
				int i =0;
				for(IMMessage message:message_pool){
					if(0L!=serviceId&& serviceId ==message.serviceId){
						// When the deleted message is the newest shown, the conversation-list
						// notice is replaced with the "deleted" system text and the list screen is
						// told to refresh.
						if(i==message_pool.size()-1){
							JSONObject content =getDeleteJsonObject();
							NoticeManager.getInstance(ct).updateNoticContent(targetId,content.toString());
							Intent intentToKim = new Intent(IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY_KIM);
							intentToKim.putExtra("target_id", targetId);
							ct.sendBroadcast(intentToKim);
						}
						// Removal by index is followed at once by break, so the for-each iterator
						// never advances over the changed list.
						message_pool.remove(i);
						adapter.notifyDataSetChanged();
						break;
					}
					i++;
				}
			} else if (IMPubConstant.ACTION_TRANSPOND_MESSAGE.equals(action)) {
				// Forwarding opens TranspondActivity with the message; the chosen target returns
				// through onActivityResult under selectPersonCode.
				IMMessage message = intent.getParcelableExtra("immessage_entity");
				Intent selectIntent = new Intent(ct, TranspondActivity.class);
				Bundle data = new Bundle();
				data.putParcelable("immessage_entity", message);
				selectIntent.putExtras(data);
				startActivityForResult(selectIntent, selectPersonCode);
			}
		}
	};

	/**
	 * Zero means no first unread message is known yet; onScroll sets it from firstList.
	 */
	private long first_unread_time = 0;
	private List<IMMessage> unread_messages = new ArrayList<IMMessage>();
	private List<IMMessage> list_message_atme = new ArrayList<IMMessage>();
	private int firstVisibleItem_data;// 当前列表中显示的第一条消息

	/**
	 * True when no newest message is recorded or the pool's tail has lastmessage's serviceId,
	 * meaning the list shows the newest message. With lastmessage set it needs a non-empty pool,
	 * which handleNewMsg checks first.
	 */
	private boolean isLastItemInDB() {
		return lastmessage == null || lastmessage.serviceId == message_pool.get(message_pool.size() - 1).serviceId;
	}

	/**
	 * 将新收到的文字和图片消息标记为已读并回执
	 */
	private void updateService(List<IMMessage> messages) {
		// Only IM_img and IM_txt messages are acknowledged, a missing type counting as IM_txt;
		// each one gets its own single-id receipt call.
		for (IMMessage message : messages) {
			String type = message.content.optString("type", "IM_txt");
			if (!"IM_img".equals(type) && !"IM_txt".equals(type)) {
				continue;
			}
			List<String> list_localid = new ArrayList<String>();
			list_localid.add(message.localId);
			if (list_localid.size() > 0) {
				// For conversation types 1 and 2 the conversation id is sent as the group id;
				// other types send an empty string.
				int type_int = getIntent().getIntExtra("type", 0);
				message.readFlag = 1;
				MessageManager.getInstance(ct).isRead(list_localid.get(0));
				if (1 == type_int || 2 == type_int) {
					updataUnReadCount(list_localid, mUser.id);
				} else {
					updataUnReadCount(list_localid, "");
				}
			}
		}
	}

	/**
	 * 统计发给当前会话的消息条数
	 */
	private int getReceiverCount(List<IMMessage> messages) {
		// Counts the messages addressed to the open conversation; a null or empty list gives 0.
		int count = 0;
		if (messages != null && !messages.isEmpty()) {
			for (IMMessage msg : messages) {
				if (msg.targetId.equals(mUser.id)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Filters a broadcast batch to the open conversation on a background thread, then either
	 * appends it or only shows the new-message indicator.
	 */
	private void handleNewMsg(final List<IMMessage> messages) {
		new AsyncTask<Integer, Integer, Boolean>() {
			private List<IMMessage> newMessages;

			@Override
			protected Boolean doInBackground(Integer... params) {
				List<IMMessage> messageList = new ArrayList<IMMessage>();
				for (int i = 0; i < messages.size(); i++) {
					IMMessage message = messages.get(i);
					if (message.targetId.equals(mUser.id)) {
						messageList.add(message);
					}
				}
				if (messageList.size() <= 0) {
					return false;
				}
				// The last message of the filtered batch becomes lastmessage and refreshes the
				// conversation notice.
				IMMessage oneBroadcastLastMsg = messageList.get(messageList.size() - 1);
				if (!oneBroadcastLastMsg.targetId.equals(mUser.id)) {
					return false;
				}
				IMMsgCenter.noticeList(ct, 0, 0, mUser.type, oneBroadcastLastMsg);
				// Three cases: an empty pool appends the batch; a pool at the newest message and
				// scrolled to the bottom appends and scrolls; otherwise the batch is not appended
				// and the indicator shows its count, e.g. three arrivals while reading history
				// show 3. All three mark the batch read.
				if (message_pool.size() <= 0) {
					lastmessage = oneBroadcastLastMsg;
					newMessages = messageList;
					MessageManager.getInstance(ct).isShow(lastmessage.serviceId);
					updateService(messageList);
					return true;
				} else if (isLastItemInDB() && isListViewReachBottomEdge(mListView)) {
					lastmessage = oneBroadcastLastMsg;
					newMessages = messageList;
					MessageManager.getInstance(ct).isShow(lastmessage.serviceId);
					updateService(messageList);
					return true;
				} else {
					lastmessage = oneBroadcastLastMsg;
					publishProgress(getReceiverCount(messageList));
					updateService(messageList);
					return false;
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				showNewMsgIcon(values[0]);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				if (success) {
					// The pool is changed in onPostExecute, on the UI thread, because it backs the
					// adapter.
					message_pool.addAll(newMessages);
					// The adapter's history count grows by one per appended batch, whatever the
					// batch size.
					adapter.setHisCount(adapter.getHisCount() + 1);
					adapter.notifyDataSetChanged();
					mListView.toBottom();
				}
			}
		}.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initListView must run first because initData uses mListView; the receiver is registered
		// last, after the pool and adapter exist.
		super.onCreate(savedInstanceState);
		isForeground = true;
		isCustomerService = getIntent().getBooleanExtra("isCustomerService", false);
		isOnClick = getIntent().getBooleanExtra("isCustomerService", false);
		initListView();
		initData();
		ListViewListene();
		initReceiver();
	}

	@Override
	protected void onResume() {
		initActionBar();
		getIntent().getIntExtra("type", 0);
		super.onResume();
	}

	private void initData() {
		// Also called to jump back to the newest messages, from the new-message bar and from the
		// send paths, so it rebuilds the pool and adapter from scratch.
		message_pool = new ArrayList<IMMessage>();
		// With a null argument and an empty pool this loads the newest page.
		listNextPage = loadFromDb(null);
		adapter = new ChatMsgAdapter(this, message_pool, mListView, getIntent().getIntExtra("type", 0), mUser.id);
		addList(listNextPage);
		// For customer service, a message carrying the feedBack text is synthesized as an incoming
		// one, from the conversation id to the current user, with sendStatus 1 and a serviceId one
		// past the tail so it sorts last; it is added only when feedBack is non-empty.
		if (isCustomerService) {
			JSONObject json = new JSONObject();
			String feedBack = getIntent().getStringExtra("feedBack");
			if (feedBack != null && !"".equals(feedBack)) {
				try {
					json.put("content", feedBack);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			IMMessage msg = new IMMessage(UUID.randomUUID().toString(), getIntent().getStringExtra("id"), MsgSyncCenter
					.getInstance(ct).getHttpUser(), json);
			msg.sendFlag = false;
			msg.time = IMMsgCenter.getServerTime();
			msg.targetType = 0;
			msg.sendStatus = 1;
			if (message_pool.size() > 0) {
				msg.serviceId = message_pool.get(message_pool.size() - 1).serviceId + 1;
			}
			if (feedBack != null && !"".equals(feedBack)) {
				message_pool.add(msg);
			}
		}
		Notice notice = NoticeManager.getInstance(ct).getNotice(mUser.id, mUser.type);
		// When the notice has a positive count and a page was loaded, the count goes to the
		// adapter and HisCount, and the notice is updated with the newest loaded message.
		if (null != notice && notice.msgCount > 0 && listNextPage.size() > 0) {
			adapter.setHisCount(notice.msgCount);
			HisCount = notice.msgCount;
			IMMsgCenter.noticeList(ct, 0, -1, mUser.type, listNextPage.get(listNextPage.size() - 1));
		}
		mListView.setAdapter(adapter);
		// Selects the last row, then scrolls to the bottom.
		if (listNextPage.size() > 0) {
			mListView.setSelection(listNextPage.size() - 1);
			toBottom();
		}
		// Starts prefetching the next older page for the first pull-down.
		loadNextPage();

		// The launching intent may carry a message to send at once; audio content is prefixed with
		// its duration and '#' to match sendMessage, e.g. time 5 and content p give "5#p".
		// Removing msgType keeps later initData calls with this intent from sending it again.
		try {
			Intent it = getIntent();
			String type = it.getStringExtra("msgType");
			String content = it.getStringExtra("msgContent");
			int time = it.getIntExtra("audioMsgTime", 0);
			if ("IM_audio".equals(type)) {
				content = time + "#" + content;
			}
			if (!TextUtils.isEmpty(type)) {
				it.removeExtra("msgType");
				sendMessage(type, content);
			}
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}

	/**
	 * 根据未读消息的id初始化列表数据
	 * 
	 * @param msg
	 */
	private void initFirstUnReadData(IMMessage msg) {
		// Replaces the pool with a page starting at the given message and attaches a new adapter,
		// then prefetches.
		message_pool.clear();
		List<IMMessage> pre = new ArrayList<IMMessage>();
		pre.add(msg);
		listNextPage = loadFromDbByFirstId(pre);
		message_pool.addAll(listNextPage);
		adapter = new ChatMsgAdapter(this, message_pool, mListView, getIntent().getIntExtra("type", 0), mUser.id);
		mListView.setAdapter(adapter);
		loadNextPage();
	}

	/**
	 * 初始化广播接受者
	 */
	private void initReceiver() {
		// Every action listed here must also be handled in msgReceiver; ACTION_OFFLINE_MESSAGE has
		// no branch there.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(IMPubConstant.ACTION_NEW_MESSAGE);
		intentFilter.addAction(IMPubConstant.ACTION_OFFLINE_MESSAGE);
		intentFilter.addAction(IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE);
		intentFilter.addAction(IMPubConstant.ACTION_UPDATE_MESSAGE_STATE);
		intentFilter.addAction(IMPubConstant.ACTION_REFRESH_CHAT_MSG_LIST);
		intentFilter.addAction(IMPubConstant.ACTION_EXIT_GROUP);
		intentFilter.addAction(IMPubConstant.ACTION_UPDATE_GROUPS);
		intentFilter.addAction(IMPubConstant.ACTION_SINGLE_WITHDRAW_MESSAGE);
		intentFilter.addAction(IMPubConstant.ACTION_GROUP_WITHDRAW_MESSAGE);
		intentFilter.addAction(IMPubConstant.ACTION_HEAD_GETNAME);
		intentFilter.addAction(IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY);
		intentFilter.addAction(IMPubConstant.ACTION_TRANSPOND_MESSAGE);
		intentFilter.addAction("action_single_unred");
		intentFilter.addAction("action_group_unred");
		Util.registerLocalReceiver(this, msgReceiver, intentFilter);
	}

	/**
	 * A null listNextPage starts nothing. A first message with hisFlag above zero takes the server
	 * path; otherwise the next older page comes from the database, keyed on the current page's
	 * first message.
	 */
	private void loadNextPage() {
		if (null != listNextPage) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (listNextPage.size() > 0 && listNextPage.get(0).hisFlag > 0) {
						ChatActivity.listNextPage = loadHisFromServer(ChatActivity.listNextPage);
					} else {
						ChatActivity.listNextPage = loadFromDb(ChatActivity.listNextPage);
					}
				}
			}).start();
		}
	}

	private List<IMMessage> loadHisFromServer(List<IMMessage> pre) {
		return new ArrayList<IMMessage>();
	}

	/**
	 * Returns up to PAGE_SIZE messages older than pre's first message; an empty pre falls back to
	 * the pool, and a key of 0 means an initial load, queried with Long.MAX_VALUE as the upper
	 * bound.
	 */
	private List<IMMessage> loadFromDb(List<IMMessage> pre) {
		unReadMsgCount = getIntent().getIntExtra("unReadMsgCount", 0);
		if (unReadMsgCount < 0) {
			unReadMsgCount = 0;
		}
		List<IMMessage> messages = new ArrayList<IMMessage>();
		List<String> unReadLocalId = new ArrayList<String>();
		if (pre == null || pre.size() == 0) {
			pre = message_pool;
		}
		long lastId = 0l;
		if (null != pre && pre.size() > 0)
			lastId = pre.get(0).serviceId;
		// 如果lastId=0则显示的是初始化数据
		if (lastId == 0) {
			// The unread and at-me lists are fetched only on the initial load and only when the
			// intent reports unread messages.
			if (unReadMsgCount > 0)
				firstMsgAndAtMeMsg = MessageManager.getInstance(ct).getFirstUnReadMessageAndAtMeMessageListById(
						mUser.id, lastId, unReadMsgCount);
			lastId = Long.MAX_VALUE;
		}
		try {
			int targetType = getIntent().getIntExtra("type", 0);
			messages = MessageManager.getInstance(ct).getMessageListById(mUser.id, lastId, PAGE_SIZE, targetType);
			// On the initial load the first returned message becomes lastmessage; an empty result
			// makes get(0) throw, which the catch logs, leaving the empty list.
			if (lastId == Long.MAX_VALUE) {
				lastmessage = messages.get(0);
				MessageManager.getInstance(ct).isShow(lastmessage.serviceId);
			}
		} catch (Exception e) {
			LogUtil.exception(e);
		}
		Collections.sort(messages);
		int pos = -1;
		// 未读消息回执
		for (int i = 0; i < messages.size(); i++) {
			// Unread text or image messages are marked read locally and queued for one receipt;
			// the scan stops at the first message with hisFlag above zero.
			IMMessage msg = messages.get(i);
			if (msg.readFlag != 1) {
				String type = msg.content.optString("type", "IM_txt");
				if ("IM_img".equals(type) || "IM_txt".equals(type)) {
					msg.setReadFlag(1);
					MessageManager.getInstance(ct).isRead(msg.localId);
					unReadLocalId.add(msg.localId);
				}
			}
			if (msg.hisFlag > 0) {
				pos = i;
				break;
			}
		}
		// Messages before that hisFlag marker are dropped so the page starts at it, e.g. pos 3
		// removes indexes 0 to 2.
		if (pos >= 0) {
			for (int i = 0; i < pos; i++) {
				messages.remove(0);
			}
		}

		// Status 1 and -1 are final; any other status is pending. A pending text message not
		// actually being sent is marked -1 and saved; a file message needs a fileId other than -1,
		// no send or transfer in progress, and for IM_file a transfer at 100 percent.
		for (IMMessage msg : messages) {
			if (1 == msg.sendStatus || -1 == msg.sendStatus) {
				continue;
			}
			String type = msg.content.optString("type", "IM_txt");
			if ("IM_txt".equals(type)) {
				if (!IMMsgCenter.isSending(msg.localId)) {
					msg.sendStatus = -1;
					MessageManager.getInstance(ct).saveIMMessage(msg);
				}
			} else {
				if (-1 != msg.fileId) {
					if (!IMMsgCenter.isSending(msg.localId)
							&& !IMFileManager.getInstance(ct).isTransfering(msg.fileId)) {
						if (!"IM_file".equals(type)
								|| 100 == IMFileManager.getInstance(ct).getTransPercentage(msg.fileId)) {
							msg.sendStatus = -1;
							MessageManager.getInstance(ct).saveIMMessage(msg);
						}
					}
				}
			}
		}

		Collections.sort(messages);
		// All read messages in the page share one receipt call.
		if (unReadLocalId.size() > 0) {
			int type = getIntent().getIntExtra("type", 0);
			if (1 == type || 2 == type) {
				updataUnReadCount(unReadLocalId, mUser.id);
			} else {
				updataUnReadCount(unReadLocalId, "");
			}

		}
		return messages;
	}

	/**
	 * Same processing as loadFromDb, but the page is fetched from pre's last message onward; when
	 * pre and the pool are both empty it returns an empty list.
	 */
	private List<IMMessage> loadFromDbByFirstId(List<IMMessage> pre) {
		unReadMsgCount = getIntent().getIntExtra("unReadMsgCount", 0);
		if (unReadMsgCount < 0) {
			unReadMsgCount = 0;
		}
		List<IMMessage> messages = new ArrayList<IMMessage>();
		List<String> unReadLocalId = new ArrayList<String>();
		if (pre == null || pre.size() == 0) {
			pre = message_pool;
		}
		if (null != pre && pre.size() > 0) {
			long firstId = pre.get(pre.size() - 1).serviceId;
			try {
				int targetType = getIntent().getIntExtra("type", 0);
				messages = MessageManager.getInstance(ct).getMessageListByFirstId(mUser.id, firstId, PAGE_SIZE, targetType);
			} catch (Exception e) {
				LogUtil.exception(e);
			}
		}
		Collections.sort(messages);
		int pos = -1;
		// 未读消息回执
		for (int i = 0; i < messages.size(); i++) {
			IMMessage msg = messages.get(i);
			if (msg.readFlag != 1) {
				String type = msg.content.optString("type", "IM_txt");
				if ("IM_img".equals(type) || "IM_txt".equals(type)) {
					msg.setReadFlag(1);
					MessageManager.getInstance(ct).isRead(msg.localId);
					unReadLocalId.add(msg.localId);
				}
			}
			if (msg.hisFlag > 0) {
				pos = i;
				break;
			}
		}
		if (pos >= 0) {
			for (int i = 0; i < pos; i++) {
				messages.remove(0);
			}
		}

		for (IMMessage msg : messages) {
			if (1 == msg.sendStatus || -1 == msg.sendStatus) {
				continue;
			}
			String type = msg.content.optString("type", "IM_txt");
			if ("IM_txt".equals(type)) {
				if (!IMMsgCenter.isSending(msg.localId)) {
					msg.sendStatus = -1;
					MessageManager.getInstance(ct).saveIMMessage(msg);
				}
			} else {
				if (-1 != msg.fileId) {
					if (!IMMsgCenter.isSending(msg.localId)
							&& !IMFileManager.getInstance(ct).isTransfering(msg.fileId)) {
						if (!"IM_file".equals(type)
								|| 100 == IMFileManager.getInstance(ct).getTransPercentage(msg.fileId)) {
							msg.sendStatus = -1;
							MessageManager.getInstance(ct).saveIMMessage(msg);
						}
					}
				}
			}
		}
		Collections.sort(messages);
		if (unReadLocalId.size() > 0) {
			int type = getIntent().getIntExtra("type", 0);
			if (1 == type || 2 == type) {
				updataUnReadCount(unReadLocalId, mUser.id);
			} else {
				updataUnReadCount(unReadLocalId, "");
			}

		}
		return messages;
	}

	/**
	 * Merges a page into the pool at once: trims it to start at its hisFlag marker, appends,
	 * re-sorts, refreshes the rows and ends the pull-down animation.
	 */
	private void addList(final List<IMMessage> list) {
		long curTime = System.currentTimeMillis();
		long delay = 400 - (curTime - lastRefresh);
		if (delay < 0) {
			delay = 0;
		}

		if (null != list && list.size() > 0) {
			Collections.sort(list);
			int pos = -1;
			for (int i = 0; i < list.size(); i++) {
				IMMessage msg = list.get(i);
				if (msg.hisFlag > 0) {
					pos = i;
					break;
				}
			}
			if (pos >= 0) {
				for (int i = 0; i < pos; i++) {
					list.remove(0);
				}
			}
			message_pool.addAll(list);
			Collections.sort(message_pool);
		}
		adapter.notifyDataSetChanged();
		mListView.stopRefresh();
	}

	/**
	 * Same merge as addList but posted through handlerRefresh after the computed delay.
	 */
	private void addNextPage(final List<IMMessage> list) {
		long curTime = System.currentTimeMillis();
		long delay = 400 - (curTime - lastRefresh);
		if (delay < 0) {
			delay = 0;
		}
		handlerRefresh.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (null != list && list.size() > 0) {
					Collections.sort(list);
					int pos = -1;
					for (int i = 0; i < list.size(); i++) {
						IMMessage msg = list.get(i);
						if (msg.hisFlag > 0) {
							pos = i;
							break;
						}
					}
					if (pos >= 0) {
						for (int i = 0; i < pos; i++) {
							list.remove(0);
						}
					}
					message_pool.addAll(list);
					Collections.sort(message_pool);
				}
				adapter.notifyDataSetChanged();
			}
		}, delay);
	}

	private void initListView() {
		// Tapping the new-message bar reloads the newest page.
		layoutNewMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initData();
			}
		});
		findViewById(R.id.layout_unread_msg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果未读消息小于等于20条就直接列表定位,如果大于20条就把读取未读消息
				if (unReadMsgCount <= PAGE_SIZE) {
					// The target row is pool size minus unread count, e.g. 50 rows with 8 unread
					// go to row 42.
					mListView.smoothScrollToPosition(message_pool.size() - unReadMsgCount);
					mListView.setSelection(message_pool.size() - unReadMsgCount);
					layoutUnReadMsg.setVisibility(View.GONE);
					unReadMsgIsShow += 1;
				} else {
					// More unread than one page: the list is rebuilt starting at the first unread
					// message.
					initFirstUnReadData(firstUnReadMsg);
					layoutUnReadMsg.setVisibility(View.GONE);
					unReadMsgIsShow += 1;
				}
			}
		});
		// 有人@我或问候我的消息
		findViewById(R.id.layout_unread_msg_atme).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 先从列表中定位，如果列表中不存在就查询并加载出来
				boolean isSkip = false;
				// At-me messages are taken from the end of list_message_atme; a match in the pool
				// scrolls to it and removes it, and the bar hides when none remain.
				for (int i = 0; i < message_pool.size(); i++) {
					if (list_message_atme.size() > 0
							&& message_pool.get(i).localId
									.equals(list_message_atme.get(list_message_atme.size() - 1).localId)) {
						mListView.smoothScrollToPosition(i);
						mListView.setSelection(i);
						list_message_atme.remove(list_message_atme.size() - 1);
						if (list_message_atme.size() == 0) {
							findViewById(R.id.layout_unread_msg_atme).setVisibility(View.GONE);
						}
						return;
					}
				}
				// Not in the pool: the list is rebuilt from that message and it is removed from
				// the list.
				if (!isSkip) {
					int k = list_message_atme.size() - 1;
					if (k >= 0) {
						initFirstUnReadData(list_message_atme.get(k));
						list_message_atme.remove(k);
						if (list_message_atme.size() == 0) {
							findViewById(R.id.layout_unread_msg_atme).setVisibility(View.GONE);
						}
					}
				}
			}
		});
		mListView = (XListView) findViewById(R.id.single_chat_listview);
		// Pull-down loads older messages; loading at the bottom is switched off.
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Records the pull time, merges the prefetched page and starts the next prefetch.
				lastRefresh = System.currentTimeMillis();
				if (listNextPage != null) {
					addList(listNextPage);
					loadNextPage();
				}
			}

			@Override
			public void onLoadMore() {

			}
		});

	}

	private void ListViewListene() {
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int lastVisiblePosition = mListView.getLastVisiblePosition();
				lastVisibleIndex = lastVisiblePosition - mListView.getHeaderViewsCount() - 1;
				firstVisibleItem_data = firstVisibleItem;
				// 未读消息，读取全部未读消息,距离最后一条未读消息小于等于20条
				if (firstMsgAndAtMeMsg != null) {
					// The map is re-read on every scroll callback; both keys are assumed present.
					if (firstMsgAndAtMeMsg.get("firstList").size() > 0) {
						firstUnReadMsg = firstMsgAndAtMeMsg.get("firstList").get(0);
						first_unread_time = firstUnReadMsg.time;
					}
					if (firstMsgAndAtMeMsg.get("atMeList").size() > 0)
						list_message_atme = firstMsgAndAtMeMsg.get("atMeList");
				}
				// The unread banner is considered only when the first unread time is known, unread
				// messages outnumber visible rows, the list is past its top two rows and the
				// banner was not dismissed. If the first unread message is no older than the row
				// above the first visible one, it has been reached and the banner hides for good;
				// otherwise it shows.
				if (first_unread_time > 0 && unReadMsgCount > visibleItemCount && firstVisibleItem > 1
						&& unReadMsgIsShow < 1) {
					if (first_unread_time >= message_pool.get(firstVisibleItem_data - 1).time) {
						layoutUnReadMsg.setVisibility(View.GONE);
						unReadMsgIsShow += 1;
					} else {
						showUnReadMsgIcon(unReadMsgCount);
					}
				}
				// Same test for the at-me banner, using the first entry of list_message_atme.
				if (list_message_atme.size() > 0 && unReadMsgCount > 0 && firstVisibleItem > 1
						&& unReadMsgAtMeIsShow < 1) {
					long first_unread_atme_time = list_message_atme.get(0).time;
					if (first_unread_atme_time >= message_pool.get(firstVisibleItem_data - 1).time) {
						layoutUnReadMsgAtMe.setVisibility(View.GONE);
						unReadMsgAtMeIsShow += 1;
					} else {
						layoutUnReadMsgAtMe.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	public void sendToServer(final IMMessage msg, final boolean isRepeat) {
		// On success the server's sendTime, or the local time when absent, serves as both the
		// message time and its new serviceId.
		IMMsgCenter.sendChatMsg(ct, mUser, msg, new MsgSyncCenter.RequstListener() {
			@Override
			public void success(JSONObject arg0) {
				Date dt = new Date(arg0.optLong("sendTime", new Date().getTime()));
				String virtualMsgId = arg0.optString("virtualMsgId","");
				sendSecuss(msg.localId, dt.getTime(), dt.getTime(),virtualMsgId);
			}

			@Override
			public void faild(JSONObject arg0) {
				sendFail(msg.localId);
			}
		});
	}

	/**
	 * The target is msg.rids: a user lookup for type 0, otherwise a group wrapped as a type 2 User
	 * named after the group or "unknown".
	 */
	public void sendTranspondMessage(final IMMessage msg, Boolean isRepeat, int targetType) {
		User user = null;
		if (targetType == 0) {
			user = UserManager.getInstance(ct).getUserById(msg.rids);
		} else {
			Group g = GroupManager.getInstance(ct).getGroup(msg.rids);
			user = new User(msg.rids, g != null ? g.name : "unknown", 2, "");
		}
		IMMsgCenter.sendChatMsg(ct, user, msg, new MsgSyncCenter.RequstListener() {
			@Override
			public void success(JSONObject arg0) {
				Date dt = new Date(arg0.optLong("sendTime", new Date().getTime()));
				String virtualMsgId = arg0.optString("virtualMsgId","");
				sendSecuss(msg.localId, dt.getTime(), dt.getTime(),virtualMsgId);
			}

			@Override
			public void faild(JSONObject arg0) {
				sendFail(msg.localId);
			}
		});
	}

	private IMMessage getMsgByLocalId(String localId) {
		// Searches from the newest end and returns null when the message is not in the pool.
		for (int i = message_pool.size() - 1; i >= 0; i--) {
			IMMessage msg = message_pool.get(i);
			if (msg.localId.equals(localId)) {
				return msg;
			}
		}
		return null;
	}

	public void sendSecuss(String localId, long serverTime, long index,String virtualMsgId) {
		// The database is updated first; if the message left the pool its stored copy is loaded
		// and updated instead.
		MessageManager.getInstance(ct).sendSecuss(localId, serverTime, index,virtualMsgId);
		IMMessage message = getMsgByLocalId(localId);
		// 当点击发送时在前台与历史消息界面左滑会在数据源中删除该消息，再次返回收取回执，从数据库查询该条消息
		if (null == message) {
			message = MessageManager.getInstance(ct).getMessageByLocalId(localId);
		}
		if (null != message) {
			message.virtualId=virtualMsgId;
			message.serviceId = index;
			// count comes from the base class and is set to the group size in loadGroupMembers, so
			// 5 members give 4 readers pending.
			message.unReadNumber=count-1;
			MessageManager.getInstance(ct).unReadCount(count - 1, message.localId);
			message.time = serverTime;
			if (index != -1) {
				message.serviceId = index;
			}
			message.sendStatus = 1;
			// msgReceiver's update-state branch copies the new status onto the pooled row and
			// refreshes it.
			Intent it = new Intent(IMPubConstant.ACTION_UPDATE_MESSAGE_STATE);
			it.putExtra("immessage.key", message);
			ct.sendBroadcast(it);
		}
	}

	// 发送失败
	public void sendFail(String localId) {
		// The database is marked failed even when the message is no longer pooled; only a pooled
		// message gets status -1, its upload canceled and the broadcast.
		MessageManager.getInstance(ct).sendFail(localId);
		IMMessage msg = getMsgByLocalId(localId);
		// 如果发送失败，后台发送失败广播
		if (null != msg) {
			msg.sendStatus = -1;
			if (-1 != msg.fileId) {
				IMFileManager.getInstance(ct).cancel(msg.fileId);
			}
			Intent it = new Intent(IMPubConstant.ACTION_UPDATE_MESSAGE_STATE);
			it.putExtra("immessage.key", msg);
			ct.sendBroadcast(it);
		}
	}

	public void reSend(IMMessage msg) {
		// Moves the message to the end as a new pending send with serviceId -1 and the current
		// server time; it is sent now only when it has no file or its upload is complete.
		message_pool.remove(msg);
		msg.serviceId = -1;
		msg.time = IMMsgCenter.getServerTime();
		msg.sendStatus = 0;
		if (-1 == msg.fileId
				|| 100 == IMFileManager.getInstance(ct).getTransPercentage(msg.fileId)) {
			sendToServer(msg, true);
		}
		message_pool.add(msg);
		adapter.notifyDataSetChanged();
		MessageManager.getInstance(ct).saveIMMessage(msg);
		mListView.toBottom();
	}

	public void toBottom() {
		if (null != mListView) {
			mListView.toBottom();
		}
	}

	@Override
	public void sendMessage(String sendType, String sendContent) {
		// Builds the content JSON from the type plus a preview string. Audio content is
		// "seconds#path" split at the first '#'; video is split on '#' into path and time.
		JSONObject json = new JSONObject();
		if (isCustomerService) {
			try {
				json.put("isCust", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			json.put("type", sendType);
			if ("IM_txt".equals(sendType)) {
				json.put("content", sendContent);
			} else if ("IM_img".equals(sendType)) {
				json.put("content", "[图片]");
			} else if ("IM_audio".equals(sendType)) {
				String time = sendContent.substring(0, sendContent.indexOf("#"));
				sendContent = sendContent.substring(sendContent.indexOf("#") + 1);
				json.put("content", "[语音]");
				json.put("time", time);
			} else if ("IM_video".equals(sendType)) {
				String[] contents = sendContent.split("#");
				sendContent = contents[0];
				Log.e("video", "sendContent : " + sendContent);
				Log.e("video", "time : " + contents[1]);
				json.put("content", "[视频]");
				json.put("time", contents[1]);
			} else if ("IM_file".equals(sendType)) {
				json.put("content", "[文件]");
			} else if ("IM_share".equals(sendType)) {
				json.put("content", "[分享]");
			}
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		IMMessage msg = new IMMessage(UUID.randomUUID().toString(), MsgSyncCenter.getInstance(ct).getHttpUser(),
				mUser.id, json);
		if (isCustomerService) {
			msg.targetType = 0;
		} else {
			msg.targetType = getIntent().getIntExtra("type", 0);
		}
		// Anything but text or share registers an upload for the path and passes the message to
		// the adapter's file handling with 111.
		if (!"IM_txt".equals(sendType) && !"IM_share".equals(sendType)) {
			msg.fileId = IMFileManager.getInstance(ct).addUploadItem(sendContent);
			adapter.handleFile(msg, 111);
		}
		msg.time = IMMsgCenter.getServerTime();
		msg.sendStatus = 0;
		// Only text goes to the server directly here.
		if ("IM_txt".equals(sendType)) {
			sendToServer(msg, false);
		}
		// If the pool does not end at the newest message, the newest page is reloaded before
		// appending; a null lastmessage throws and is only printed.
		if (!isCustomerService) {
			if (message_pool.size() > 0) {
				try {
					if (lastmessage.serviceId != message_pool.get(message_pool.size() - 1).serviceId)
						initData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		message_pool.add(msg);
		lastmessage = msg;
		MessageManager.getInstance(ct).isShow(lastmessage.serviceId);
		adapter.notifyDataSetChanged();
		MessageManager.getInstance(ct).saveIMMessage(msg);
		IMMsgCenter.noticeList(ct, 0, 0, mUser.type, msg);
		mListView.toBottom();
	}

	@Override
	protected void onStop() {
		// Stops audio playback when the screen is no longer visible.
		adapter.stopPlay();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isForeground = false;
		unregisterReceiver(msgReceiver);
	}

	/**
	 * Builds {"type": type, "content": name plus the withdrawal text} for both the message and the
	 * notice.
	 */
	private JSONObject getWithDrawJsonObject(String user, String type) {
		JSONObject content = new JSONObject();
		try {
			content.put("type", type);
			content.put("content", user + "撤回了一条消息");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	
	private JSONObject getDeleteJsonObject() {
		JSONObject content = new JSONObject();
		try {
			content.put("type", "sys");
			content.put("content", "你删除了一条消息");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The first selected id becomes the forward target; the copy keeps the original content, a
		// new localId and status 1.
		if (selectPersonCode == requestCode && RESULT_OK == resultCode) {
			List<String> result = intent.getStringArrayListExtra("users");
			IMMessage message = intent.getParcelableExtra("immessage_entity");
			IMMessage newMessage = new IMMessage(UUID.randomUUID().toString(), MsgSyncCenter.getInstance(ct)
					.getHttpUser(), result.get(0), message.content);
			newMessage.time = IMMsgCenter.getServerTime();
			newMessage.sendStatus = 1;
			newMessage.rids = result.get(0);
			int targetType = intent.getIntExtra("targetType", 0);
			newMessage.targetType = targetType;
			transpondMessage(newMessage, message.fileId, targetType);
		}
	}

	private void transpondMessage(IMMessage message, int fileId, int targetType) {
		// Files are re-uploaded from the path of the original fileId; text is sent directly. The
		// copy joins the pool only when the target is this conversation.
		String sendType = message.content.optString("type");
		if (!"IM_txt".equals(sendType) && !"IM_share".equals(sendType)) {
			IMFileManager imFileManager = IMFileManager.getInstance(ct);
			message.fileId = imFileManager.addUploadItem(imFileManager.getFileBeanById(fileId).path);
			adapter.handleFile(message, targetType);
		}
		if ("IM_txt".equals(sendType)) {
			sendTranspondMessage(message, false, targetType);
		}
		String id = getIntent().getStringExtra("id");

		if (!TextUtils.isEmpty(id) && id.equals(message.targetId)) {
			if (message_pool.size() > 0) {
				if (lastmessage.serviceId != message_pool.get(message_pool.size() - 1).serviceId)
					initData();
			}
			message_pool.add(message);
			lastmessage = message;
			MessageManager.getInstance(ct).isShow(lastmessage.serviceId);
			adapter.setHisCount(adapter.getHisCount() + 1);
			adapter.notifyDataSetChanged();
		}
		MessageManager.getInstance(ct).saveIMMessage(message);
		IMMsgCenter.noticeList(ct, 0, 0, targetType, message);
		mListView.toBottom();
	}

	public void loadGroupMembers() {
		// Refreshes each member's name and image, saves them, and sets count and the title
		// "name(count)".
		IMMsgCenter.getGroupMembers(ct, mUser.id, new MsgSyncCenter.RequstListener() {
			@Override
			public void success(JSONObject result) {
				JSONArray arr = result.optJSONArray("list");
				List<User> list = new ArrayList<User>();
				// A missing "list" array gives zero members.
				for (int i = 0; arr != null && i < arr.length(); i++) {
					JSONObject emp = arr.optJSONObject(i);
					if (null != emp) {
						User user = UserManager.getInstance(ct).getUserById(emp.optString("id", ""));
						user.setName(emp.optString("name", ""));
						user.imgUrl = emp.optString("imageAddress", "");
						UserManager.getInstance(ct).saveUser(user);
						list.add(user);
					}
				}
				count = list.size();
				bar.setTitle(mUser.getName() + "(" + count + ")");
			}

			@Override
			public void faild(JSONObject result) {

			}
		});
	}

	/**
	 * 消息已读接口
	 * 
	 * @param list_localid 未读消息本地id
	 * @param groupid 群组id
	 */
	public void updataUnReadCount(List<String> list_localid, String groupid) {
		// Receipt results are only logged; a failure is not retried.
		IMMsgCenter.updateReadFlag(ct, list_localid, groupid, new MsgSyncCenter.RequstListener() {
			@Override
			public void success(JSONObject result) {
				Log.e("unread_messages", "消息标记为已读成功");
			}

			@Override
			public void faild(JSONObject result) {
				Log.e("unread_messages", "消息标记为已读失败");
			}
		});
	}
	/**
	 * 判断是否滑到底部
	 * @param listView
	 * @return
	 */
	public boolean isListViewReachBottomEdge(AbsListView listView){
		boolean result = false;
		// At the bottom when the last visible row is the last item and its bottom edge lies within
		// the list's height.
		if(listView.getLastVisiblePosition() == (listView.getCount() - 1)){
			final View bottomChildView = listView.getChildAt(listView.getLastVisiblePosition() - listView.getFirstVisiblePosition());
			result = (listView.getHeight() >= bottomChildView.getBottom());
		}
		return result;
	}
}
