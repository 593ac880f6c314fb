/*
 * Plain data row for one conversation in the message list; the constructor sets every field except
 * curUser, which stays null until assigned.
 */
package com.selvono.im.entity;

/**
 * 消息列表中的一条会话记录（im_notice 表）
 */
public class Notice {
	// 会话对象Id（用户或群组）
	public String id;
	// 会话类型
	public int type;
	// 未读数
	public int msgCount;
	public long time;
	// 最后一条消息内容
	public String content;
	// 置顶权重，0 为不置顶
	public long topWeight;
	// 草稿
	public String draft;
	public String sender;
	public String curUser;

	public Notice(String id, int type, int msgCount, long time, String content, long topWeight, String draft,
			String sender) {
		this.id = id;
		this.type = type;
		this.msgCount = msgCount;
		this.time = time;
		this.content = content;
		this.topWeight = topWeight;
		this.draft = draft;
		this.sender = sender;
	}
}
