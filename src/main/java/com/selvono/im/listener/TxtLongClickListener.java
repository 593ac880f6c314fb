/*
 * Builds the long-press menu from the message state, then dispatches on the label the user picks.
 * Copy goes straight to the clipboard, and forward broadcasts the message itself. Delete removes
 * the local row before broadcasting. Withdraw sends a server request and turns its success into a
 * broadcast. Subclasses reuse showMenu and only choose whether copy is offered.
 */
package com.selvono.im.listener;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.selvono.RequestConfig;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.util.IMPubConstant;
import com.selvono.network.manager.RequestTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 文本消息的长按菜单：复制、转发、删除，自己发送成功的消息还可撤回。
 * 转发、删除和撤回都以广播交给ChatActivity处理。
 */
public class TxtLongClickListener implements View.OnLongClickListener {
	protected ChatActivity ct;
	protected IMMessage msg;

	public TxtLongClickListener(ChatActivity ct, IMMessage msg, List<IMMessage> list) {
		this.ct = ct;
		this.msg = msg;
	}

	@Override
	public boolean onLongClick(View v) {
		showMenu(true);
		return true;
	}

	/**
	 * Items are added in a fixed order but some are optional, so positions shift; the click
	 * handler therefore matches on the chosen label rather than on which.
	 */
	protected void showMenu(boolean canCopy) {
		final List<String> items = new ArrayList<String>();
		if (canCopy) {
			items.add("复制");
		}
		items.add("转发");
		items.add("删除");
		// Withdraw is offered only for messages this side sent (sendFlag) whose sendStatus is 1.
		if (msg.sendFlag && 1 == msg.sendStatus) {
			items.add("撤回");
		}
		new AlertDialog.Builder(ct).setItems(items.toArray(new String[items.size()]),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String item = items.get(which);
						if ("复制".equals(item)) {
							ClipboardManager cm = (ClipboardManager) ct.getSystemService(Context.CLIPBOARD_SERVICE);
							// Copies the "content" field of the message JSON, or an empty string
							// when that key is absent.
							cm.setPrimaryClip(ClipData.newPlainText(null, msg.content.optString("content", "")));
						} else if ("转发".equals(item)) {
							Intent it = new Intent(IMPubConstant.ACTION_TRANSPOND_MESSAGE);
							it.putExtra("immessage_entity", msg);
							ct.sendBroadcast(it);
						} else if ("删除".equals(item)) {
							// The local row is deleted before the broadcast, so receivers already
							// see the history without it.
							MessageManager.getInstance(ct).delMessageByserverId(String.valueOf(msg.serviceId));
							Intent it = new Intent(IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY);
							it.putExtra("service_id", msg.serviceId);
							it.putExtra("target_id", msg.targetId);
							ct.sendBroadcast(it);
						} else {
							// Only the withdraw label can reach this branch, since it is the sole
							// item not matched above.
							withdraw();
						}
					}
				}).show();
	}

	/**
	 * 撤回：服务端按消息的服务端id（virtualId）撤回并推送给对方，成功后本地按自己撤回处理。
	 */
	private void withdraw() {
		// mUser.type 1 or 2 marks a group chat, which adds groupId to the request and selects the
		// group withdraw broadcast.
		final boolean isGroup = 1 == ct.mUser.type || 2 == ct.mUser.type;
		RequestConfig.WithdrawMessage pubUrl = new RequestConfig.WithdrawMessage();
		pubUrl.param.put("msgId", msg.virtualId);
		pubUrl.param.put("senderId", msg.senderId);
		if (isGroup) {
			pubUrl.param.put("groupId", msg.targetId);
		}
		new RequestTask(ct, new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject resp) {
				// Any response delivered here counts as success; resp is not inspected.
				Intent it = new Intent(isGroup ? IMPubConstant.ACTION_GROUP_WITHDRAW_MESSAGE
						: IMPubConstant.ACTION_SINGLE_WITHDRAW_MESSAGE);
				it.putExtra(IMMessage.IMESSAGE_ID, msg.localId);
				it.putExtra("sender", "ME");
				// 会话列表按会话id更新预览
				it.putExtra("senderId", msg.targetId);
				ct.sendBroadcast(it);
			}

			@Override
			public void responseException(String errorInfo) {
				// Failure only shows a toast; no local state was changed before the request.
				Toast.makeText(ct, "撤回失败", Toast.LENGTH_SHORT).show();
			}
		}).execute(pubUrl);
	}
}
