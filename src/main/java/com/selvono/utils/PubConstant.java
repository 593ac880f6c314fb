/*
 * Holds string constants shared across the app: a build-type flag and action names for broadcasts.
 * These are matched by exact string equality, so senders and receivers must use the same constant
 * rather than a copied literal.
 */
package com.selvono.utils;

/**
 * 广播Action与版本类型
 */
public class PubConstant {
	/** 版本类型，"test"为测试版 */
	public static final String BUILD_VERSION_TYPE = "release";

	public static final String ACTION_NEW_LOG = "action_new_log";
	public static final String CHANGAGE_LANGUNG = "chanage_language";
	public static final String CLEAR_LOGIN_PWD = "clear_login_pwd";
	public static final String REFRESH_LOGIN_PWD = "refresh_login_pwd";
	public static final String REFRESH_DWONLOAD_PUBLIC_ZIP = "refresh_dwonload_public_zip";
	public static final String REFRESH_QIPAO = "refresh_qipao";
	public static final String REFRESH_SCAN = "refresh_scan";
	public static final String REFRESH_TASK_NUM = "refresh_task_num";
	public static final String REFRESH_WORKSHOP = "refresh_workshop";
	public static final String SERVICE_REFRESH_WORKSHOP = "service_refresh_workshop";
	public static final String SHOW_UPDATA_SOFT = "show_updata_soft";
	public static final String UPDATE_MY_INFO = "update_my_info";
}
