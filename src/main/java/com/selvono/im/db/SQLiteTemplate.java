/*
 * Wraps each SQLiteDatabase call between a DBManager open and a matching release. Every operation
 * calls openDatabase inside a try and calls done in finally; done closes any cursor and, outside
 * transaction mode, lowers the open count again. In transaction mode each operation leaves the
 * count raised by one, and each public closeDatabase call lowers it by one. Query results are
 * mapped row by row through a caller's RowMapper.
 */
package com.selvono.im.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库操作模板。isTransaction 为 true 时各操作不关闭数据库，由调用者在事务结束后调用
 * closeDatabase；为 false 时每个操作完成后即关闭。
 */
public class SQLiteTemplate {

	private DBManager dbManager;
	private boolean isTransaction;

	public interface RowMapper<T> {
		/**
		 * rowNum is the cursor's zero-based position of the row being mapped.
		 */
		T mapRow(Cursor cursor, int rowNum);
	}

	private SQLiteTemplate(DBManager dbManager, boolean isTransaction) {
		this.dbManager = dbManager;
		this.isTransaction = isTransaction;
	}

	public static SQLiteTemplate getInstance(DBManager dbManager, boolean isTransaction) {
		return new SQLiteTemplate(dbManager, isTransaction);
	}

	public void execSQL(String sql, String[] bindArgs) {
		try {
			dbManager.openDatabase().execSQL(sql, bindArgs);
		} finally {
			done(null);
		}
	}

	public long insert(String table, ContentValues values) {
		try {
			return dbManager.openDatabase().insert(table, null, values);
		} finally {
			done(null);
		}
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return dbManager.openDatabase().update(table, values, whereClause, whereArgs);
		} finally {
			done(null);
		}
	}

	public int deleteByCondition(String table, String whereClause, String[] whereArgs) {
		try {
			return dbManager.openDatabase().delete(table, whereClause, whereArgs);
		} finally {
			done(null);
		}
	}

	public <T> List<T> queryForList(RowMapper<T> rowMapper, String sql, String[] selectionArgs) {
		// The list is filled before done runs, so rows stay readable while mapping; no rows yields
		// an empty list, never null.
		List<T> list = new ArrayList<T>();
		Cursor cursor = null;
		try {
			cursor = dbManager.openDatabase().rawQuery(sql, selectionArgs);
			while (cursor.moveToNext()) {
				list.add(rowMapper.mapRow(cursor, cursor.getPosition()));
			}
		} finally {
			done(cursor);
		}
		return list;
	}

	/**
	 * 取第一行，没有数据时返回 null
	 */
	public <T> T queryForObject(RowMapper<T> rowMapper, String sql, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = dbManager.openDatabase().rawQuery(sql, selectionArgs);
			// The mapped value is computed before finally closes the cursor; an empty result
			// returns null without calling the mapper.
			return cursor.moveToFirst() ? rowMapper.mapRow(cursor, 0) : null;
		} finally {
			done(cursor);
		}
	}

	public void closeDatabase(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
		dbManager.closeDatabase();
	}

	/**
	 * The cursor is closed in both modes, so mappers must copy values out rather than keep the
	 * cursor.
	 */
	private void done(Cursor cursor) {
		if (isTransaction) {
			if (cursor != null) {
				cursor.close();
			}
		} else {
			closeDatabase(cursor);
		}
	}
}
