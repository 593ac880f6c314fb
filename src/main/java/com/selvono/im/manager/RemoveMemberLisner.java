/*
 * Callback receiving the list position of the member to remove.
 */
package com.selvono.im.manager;

/**
 * 移除群成员回调
 */
public interface RemoveMemberLisner {
	void removeId(int position);
}
