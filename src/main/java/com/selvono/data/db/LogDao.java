/*
 * Stores and reads entries of a log table through LogDbOpenHelper, with LogItem carrying the
 * values both ways. save writes one row, load returns up to fifty matching rows, and clear removes
 * every row.
 */
package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class LogDao {
    /**
     * Plain holder; dt is written to and read from the date column.
     */
    public static class LogItem
    {
        public LogItem(int level, long dt, String tag, String msg)
        {
            this.level = level;
            this.dt = dt;
            this.tag = tag;
            this.msg = msg;
        }
        public int level;
        public long dt;
        public String tag;
        public String msg;
    }

    private LogDbOpenHelper dbOpenHelper;

    public LogDao(Context context)
    {
        dbOpenHelper = LogDbOpenHelper.getInstance(context);
    }

    public void save(LogItem logItem)
    {
        SQLiteDatabase sdb = dbOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("level", logItem.level);
        values.put("date", logItem.dt);
        values.put("tag", logItem.tag);
        values.put("msg", logItem.msg);
        sdb.insert("log", null, values);
    }

    public List<LogItem> load(int level, String key)
    {
        List<LogItem> logItems = new ArrayList<LogItem>();

        SQLiteDatabase sdb = dbOpenHelper.getReadableDatabase();

        if (sdb.isOpen()) {
            // The level goes into the SQL text, while the key is a bound argument wrapped in %, so
            // it matches anywhere in the tag. A % or _ inside the key also acts as a wildcard.
            Cursor cursor = sdb.rawQuery("select * from log where level >= " + level + " and tag like ? order by a_id desc limit 0,50", new String[]{"%" + key + "%"});
            while (cursor.moveToNext()) {
                int l = cursor.getInt(cursor.getColumnIndex("level"));
                long d = cursor.getLong(cursor.getColumnIndex("date"));
                String tag = cursor.getString(cursor.getColumnIndex("tag"));
                String msg = cursor.getString(cursor.getColumnIndex("msg"));

                // The query gives the newest rows first and each one is inserted at index 0, so
                // the list ends up oldest first. With matching ids 1 to 60, the query returns 60
                // down to 11 and the list holds 11 up to 60.
                logItems.add(0, new LogItem(l, d, tag, msg));
            }
            cursor.close();
        }
        return logItems;
    }

    public void clear()
    {
        dbOpenHelper.getWritableDatabase().delete("log", null, null);
    }
}
