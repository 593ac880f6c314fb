/*
 * Record of a saved login: the login name, the password and whether the password is to be kept,
 * all set only through the constructor.
 */
package com.selvono.entity;

/**
 * 保存的登录帐号
 */
public class UASel {
	private String loginName;
	private String loginPwd;
	private boolean savePwd;

	public UASel(String loginName, String loginPwd, boolean savePwd) {
		this.loginName = loginName;
		this.loginPwd = loginPwd;
		this.savePwd = savePwd;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getLoginPwd() {
		return loginPwd;
	}

	public boolean isSavePwd() {
		return savePwd;
	}
}
