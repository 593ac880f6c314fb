/*
 * Long-click handler built per message. It acts only when the open chat's mUser.type is 1 or 2,
 * looks the sender up by senderId, and broadcasts ACTION_HEAD_GETNAME carrying that user's name.
 */
package com.selvono.im.listener;

import android.content.Intent;
import android.view.View;

import com.selvono.im.activity.ChatActivity;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.IMPubConstant;

import java.util.List;

/**
 * 群聊中长按发送人头像：在输入框插入“@发送人”。
 */
public class HeadPortraitLongClickListener implements View.OnLongClickListener {
	private ChatActivity ct;
	private IMMessage msg;

	public HeadPortraitLongClickListener(ChatActivity ct, IMMessage msg, List<IMMessage> list) {
		this.ct = ct;
		this.msg = msg;
	}

	@Override
	public boolean onLongClick(View v) {
		if (1 != ct.mUser.type && 2 != ct.mUser.type) {
			// Returning false leaves the long click unconsumed, so other chat types fall through
			// to other handling.
			return false;
		}
		Intent it = new Intent(IMPubConstant.ACTION_HEAD_GETNAME);
		it.putExtra("name", UserManager.getInstance(ct).getUserById(msg.senderId).getName());
		ct.sendBroadcast(it);
		return true;
	}
}
