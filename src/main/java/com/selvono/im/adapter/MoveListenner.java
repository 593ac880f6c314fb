/*
 * Three callbacks a row's owner implements; the first two receive the Notice involved.
 */
package com.selvono.im.adapter;

import com.selvono.im.entity.Notice;

/**
 * 会话列表左滑删除的回调
 */
public interface MoveListenner {
	void onclickItem(Notice notice);

	void deleteItem(Notice notice);

	void showDeleteView(boolean show);
}
