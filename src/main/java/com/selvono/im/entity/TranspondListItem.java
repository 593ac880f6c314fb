/*
 * Mutable bean filled through setters; until set, iconResource is 0 and textValue is null.
 */
package com.selvono.im.entity;

/**
 * 转发目标列表的一行：图标和文字
 */
public class TranspondListItem {
	private int iconResource;
	private String textValue;

	public int getIconResource() {
		return iconResource;
	}

	public void setIconResource(int iconResource) {
		this.iconResource = iconResource;
	}

	public String getTextValue() {
		return textValue;
	}

	public void setTextValue(String textValue) {
		this.textValue = textValue;
	}
}
