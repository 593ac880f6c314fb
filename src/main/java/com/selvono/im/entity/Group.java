/*
 * Serializable holder for a chat group, so it can travel in Intent extras; the four-argument
 * constructor adds the notice text to the basic id, name and type.
 */
package com.selvono.im.entity;

import java.io.Serializable;

/**
 * 群组：type 1 为固定群组，2 为讨论组
 */
public class Group implements Serializable {
	public String id;
	public String name;
	public int type;
	// 群主Id
	public String creater;
	// 群公告
	public String remark;
	// 界面附带的标记
	public Object object;

	public Group(String id, String name, int type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public Group(String id, String name, int type, String remark) {
		this(id, name, type);
		this.remark = remark;
	}
}
