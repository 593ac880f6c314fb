/*
 * Opens log.db through one shared helper and creates its single log table, with an
 * auto-incremented id and level, date, tag and msg columns, when the database is first created.
 */
package com.selvono.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 日志数据库 log.db
 */
public class LogDbOpenHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;

    //日志表 log
    private static final String CREATE_LOG = "CREATE TABLE IF NOT EXISTS [log] ("
            + "a_id INTEGER PRIMARY KEY autoincrement, "
            + "level INTEGER, "
            + "date INTEGER, "
            + "tag TEXT, "
            + "msg TEXT);";

    private static LogDbOpenHelper instance;

    private LogDbOpenHelper(Context context) {
        super(context, "log.db", null, DATABASE_VERSION);
    }

    /**
     * 获取实例
     */
    public static synchronized LogDbOpenHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the helper never holds on to a short-lived
            // caller's context.
            instance = new LogDbOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_LOG);
    }

    /**
     * Runs when DATABASE_VERSION is raised above the stored version; with an empty body, an
     * existing table stays as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
