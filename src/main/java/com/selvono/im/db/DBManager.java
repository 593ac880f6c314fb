/*
 * Reference-counts one shared writable SQLite handle. getInstance builds the single manager over
 * the helper. Every openDatabase raises the count and closeDatabase lowers it, so the handle is
 * fetched on the first open and closed on the last close.
 */
package com.selvono.im.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * IM库的打开计数：每次 openDatabase 需对应一次关闭，计数归零时才真正关闭
 */
public class DBManager {

	private static DBManager instance;
	private ImSQLiteOpenHelper helper;
	private SQLiteDatabase db;
	private int openCount;

	private DBManager(Context context) {
		helper = ImSQLiteOpenHelper.getInstance(context.getApplicationContext());
	}

	public static synchronized DBManager getInstance(Context context) {
		if (instance == null) {
			instance = new DBManager(context);
		}
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		// Post-increment: only the call that finds the count at 0 fetches the handle. For example,
		// two opens then one close leave the count at 1 and the handle open.
		if (openCount++ == 0) {
			db = helper.getWritableDatabase();
		}
		return db;
	}

	synchronized void closeDatabase() {
		// The openCount > 0 guard makes a surplus close a no-op instead of driving the count
		// negative.
		if (openCount > 0 && --openCount == 0) {
			db.close();
		}
	}
}
