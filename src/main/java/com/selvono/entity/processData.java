/*
 * processData holds references to four TextView widgets through plain getters and setters. It
 * stores the views themselves, not their text, so callers read or change what is shown through the
 * returned view; any field not yet set returns null.
 */
package com.selvono.entity;

import android.widget.TextView;

public class processData {

	private TextView proName;
	private TextView userManuals;
	private TextView userVersion;
	private TextView dataNum;

	public TextView getProName() {
		return proName;
	}

	public void setProName(TextView proName) {
		this.proName = proName;
	}

	public TextView getUserManuals() {
		return userManuals;
	}

	public void setUserManuals(TextView userManuals) {
		this.userManuals = userManuals;
	}

	public TextView getUserVersion() {
		return userVersion;
	}

	public void setUserVersion(TextView userVersion) {
		this.userVersion = userVersion;
	}

	public TextView getDataNum() {
		return dataNum;
	}

	public void setDataNum(TextView dataNum) {
		this.dataNum = dataNum;
	}

}
