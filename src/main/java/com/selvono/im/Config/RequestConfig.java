/*
 * Holds relative request paths used as constants for message read status, read-member lists, group
 * updates and message withdrawal.
 */
package com.selvono.im.Config;

public class RequestConfig {
	
	/**
	 * 获取用户消息阅读状态
	 */
	public static final String ACTION_MSGREADSTATUS = "/mchl/msgReadStatus";
	public static final String ACTION_UNREADMEMBERSLIST = "/mchl/msgReadPeopleList";
	/**
	 * 更改会话名称
	 */
	public static final String ACTION_GROUP_UPDATE_NAME = "/api/v1/chat_group/addOrUpdate";
	
	/**
	 * Same path as ACTION_GROUP_UPDATE_NAME.
	 */
	public static final String ACTION_GROUP_UPDATE_REMARK = "/api/v1/chat_group/addOrUpdate";
	
	public static final String ACTION_WITHDRAW = "/api/msgWithdraw";
	
}
