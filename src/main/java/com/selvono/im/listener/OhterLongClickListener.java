/*
 * Reuses the text-message menu from TxtLongClickListener but passes false to showMenu, so the copy
 * entry never appears; forward, delete and withdraw behave exactly as for text.
 */
package com.selvono.im.listener;

import android.view.View;

import com.selvono.im.activity.ChatActivity;
import com.selvono.im.adapter.ChatMsgAdapter;
import com.selvono.im.entity.IMMessage;

import java.util.List;

/**
 * 图片、语音、文件、视频消息的长按菜单：转发、删除，自己发送成功的消息还可撤回。
 */
public class OhterLongClickListener extends TxtLongClickListener {

	public OhterLongClickListener(ChatActivity ct, IMMessage msg, ChatMsgAdapter.ChatItem item, List<IMMessage> list) {
		super(ct, msg, list);
	}

	@Override
	public boolean onLongClick(View v) {
		showMenu(false);
		return true;
	}
}
