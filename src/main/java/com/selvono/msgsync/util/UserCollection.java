/*
 * Records usage events as JSON text rows in the "user_collection" table, each saved with state 0.
 * enable and login store the app key and token in static fields, and login also stores the uid.
 * menu, nativeEnable, network and netstate copy these into their own events, so their values
 * depend on which of those calls came last. Every event carries "datetime" in seconds since the
 * epoch.
 */
package com.selvono.msgsync.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.selvono.msgsync.DbOpenHelper;

import org.json.JSONObject;

public class UserCollection { 
	public static String APPKEY ;
	public static String TOKEN ;
	public static String UID ;
 
	/**
	 * Any database error is swallowed, so an event that fails to insert is lost without notice.
	 */
	private static void save(Context ct,String json) {
		try {
			SQLiteDatabase db = DbOpenHelper.getInstance(ct).getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("json", json);
			values.put("state", 0);
			db.insert("user_collection", null, values);
		} catch (Exception e) {
		}

	}

	/**
	 * If the package lookup throws, the keys put before it stay and the row is still saved without
	 * appversion, appname and mxm.
	 */
	public static void enable(Context ct, String appkey,String token,String mxm) {
		APPKEY = appkey ;
		TOKEN = token ;
		JSONObject json = new JSONObject();
		try {
			json.put("action", "enable");
			json.put("appkey", appkey);
			json.put("datetime", System.currentTimeMillis()/1000);
			json.put("platform", "Android");
			json.put("device", Build.MODEL);
			json.put("token", token);
			json.put("appid", ct.getPackageName());
			PackageManager pm = ct.getPackageManager();  
			PackageInfo packinfo = pm.getPackageInfo(ct.getPackageName(), 0);
	        json.put("appversion", packinfo.versionName);
	        // ApplicationInfo.name holds the app's Application class name; it is null when none is
	        // declared, and org.json then leaves the key out.
	        json.put("appname",packinfo.applicationInfo.name);
			json.put("mxm", mxm);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		save(ct,json.toString());
	}

	public static void login(Context ct,String appkey,String token,String uid) {
		APPKEY = appkey ;
		TOKEN = token ;
		UID = uid ;
		
		JSONObject json = new JSONObject();
		try {

			json.put("action", "login");
			json.put("appkey", appkey);
			json.put("datetime", System.currentTimeMillis()/1000);
			json.put("token", token);
			json.put("uid", uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		save(ct,json.toString());
	}

	public static void menu(Context ct,String menuId,String menuName) {
		JSONObject json = new JSONObject();
		try {

			json.put("action", "menu");
			// Before enable or login has run, these statics are null and org.json omits the keys;
			// UID stays null until login.
			json.put("appkey", APPKEY);
			json.put("datetime", System.currentTimeMillis()/1000);
			json.put("token", TOKEN);
			json.put("uid", UID);

			json.put("menuid", menuId);
			json.put("menuname", menuName);

		} catch (Exception e) {
			e.printStackTrace();
		}
		save(ct,json.toString());
	}

	public static void nativeEnable(Context ct,String nativeId,String nativeName) {
		JSONObject json = new JSONObject();
		try {

			json.put("action", "native");
			json.put("appkey", APPKEY);
			json.put("datetime", System.currentTimeMillis()/1000);
			json.put("token", TOKEN);
			json.put("uid", UID);
			json.put("nativeid", nativeId);
			json.put("nativename", nativeName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		save(ct,json.toString());
	}

	public static void network(Context ct,String url ) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "network");
			json.put("appkey", APPKEY);
			json.put("datetime", System.currentTimeMillis()/1000);
			json.put("token", TOKEN);
			json.put("uid", UID); 
			json.put("url", url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		save(ct,json.toString()); 
	}

	public static void netstate(Context ct,String state) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "netstate");
			json.put("appkey", APPKEY);
			json.put("datetime", System.currentTimeMillis()/1000);
			json.put("token", TOKEN);
			json.put("uid", UID); 
			json.put("state", state);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		save(ct,json.toString());
	}
 
}
