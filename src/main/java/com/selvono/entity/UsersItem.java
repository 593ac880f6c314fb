/*
 * Holds one selectable user-type entry: an id, a key, a display value with an English variant, and
 * a checked flag for selection, set and read through plain accessors.
 */
package com.selvono.entity;

/**
 * 用户类型
 */
public class UsersItem {
	private String id;
	private String key;
	private String value;
	private String valueEn;
	private boolean checked;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValueEn(String valueEn) {
		this.valueEn = valueEn;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
