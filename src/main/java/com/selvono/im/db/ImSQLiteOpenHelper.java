/*
 * Creates and migrates the app's SQLite database for messages, the conversation list, users,
 * contacts, groups and file transfers. getInstance keeps one shared helper. Android calls onCreate
 * on a new database file and onUpgrade when the stored version is below DB_VERSION. onCreate hands
 * off to onUpgrade from version 0, so both paths take the same steps. Versions 0 and 1 drop and
 * rebuild all six tables, and then a loop applies the column changes for each later version in
 * rising order.
 */
package com.selvono.im.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 类名称：ImSQLiteOpenHelper
 */
public class ImSQLiteOpenHelper extends SQLiteOpenHelper {
    /**
     * File name passed to SQLiteOpenHelper; the file is kept in the app's database directory.
     */
    private static String DB_NAME = "im.db";
    /**
     * Target schema version; raising it makes Android call onUpgrade, but the loop there only
     * changes the schema for versions that have a case.
     */
    private static final int DB_VERSION = 7;
    private static ImSQLiteOpenHelper mInstance = null;

    /**
     * Builds the helper on the first call and returns that same instance afterwards, so the
     * context passed on any later call is not used.
     */
    public static ImSQLiteOpenHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ImSQLiteOpenHelper(context);
        }
        return mInstance;
    }

    public ImSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Starting from 0 takes the rebuild branch, which then sets the start to 1 so the loop
        // runs every step from 2 up to DB_VERSION. A fresh install and an upgrade from an old
        // version therefore end with the same columns.
        onUpgrade(db, 0, DB_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /*
         * 消息历史表：
         *      json        NVARCHAR
         *      cur_user    NVARCHAR
         *      local_id    NVARCHAR
         *      server_id   INTEGER
         *      tagert_id   NVARCHAR
         *      send_flag   INTEGER
         *      sender_id   NVARCHAR
         *      time        INTEGER
         *      content     NVARCHAR
         *      send_status INTEGER
         */

        if (oldVersion <= 1) {
            // 重建消息历史表
            db.execSQL("DROP TABLE IF EXISTS [im_msg_his];");
            // im_msg_his has no primary key column; readFlag through txt_content are part of the
            // base schema, while target_type, show_flag and virtual_id are added by later steps.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS [im_msg_his] ("
                    + "[json] NVARCHAR, "
                    + "[cur_user] NVARCHAR, "
                    + "[local_id] NVARCHAR, "
                    + "[server_id] INTEGER, "
                    + "[tagert_id] NVARCHAR, "
                    + "[send_flag] INTEGER, "
                    + "[sender_id] NVARCHAR, "
                    + "[time] INTEGER, "
                    + "[content] NVARCHAR, "
                    + "[send_status] INTEGER,"
                    + "[readFlag] INTEGER,"
                    + "[unReadCount] INTEGER,"
                    + "[his_flag] INTEGER, "
                    + "[file_id] INTEGER, "
                    + "[txt_content] NVARCHAR);"
            );

            /*
             * 消息列表表：
             *      ID          INTEGER
             *      cur_user    NVARCHAR
             *      notice_id   NVARCHAR
             *      type        INTEGER
             *      msg_count   INTEGER
             *      time        INTEGER
             *      content     NVARCHAR
             *      top_weight  INTEGER
             *      draft       NVARCHAR
             *      sender      NVARCHAR
             */
            // 重建消息列表表
            db.execSQL("DROP TABLE IF EXISTS [im_notice];");
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS [im_notice] ("
                    + "[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + "[cur_user] NVARCHAR, "
                    + "[notice_id] NVARCHAR, "
                    + "[type] INTEGER, "
                    + "[msg_count] INTEGER, "
                    + "[time] INTEGER, "
                    + "[content] NVARCHAR, "
                    + "[top_weight] INTEGER, "
                    + "[draft] NVARCHAR, "
                    + "[sender] NVARCHAR);"
            );

            /*
             * 用户表：
             *      user_id 	NVARCHAR
             *      type 		INTEGER		（用户类型，0：人，1：群）
             *      name 		NVARCHAR
             *      img 		NVARCHAR
             *      phone 		NVARCHAR
             *      tel 		NVARCHAR
             *      mail 		NVARCHAR
             *      can_chat 	INTEGER		（能否聊天，0：允许，1：不允许）
             */
            // 重建用户表
            db.execSQL("DROP TABLE IF EXISTS [im_user];");
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS [im_user] ("
                    + "[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + "[user_id] NVARCHAR, "
                    + "[type] INTEGER, "
                    + "[name] NVARCHAR, "
                    + "[img] NVARCHAR, "
                    + "[phone] NVARCHAR, "
                    + "[tel] NVARCHAR, "
                    + "[mail] NVARCHAR, "
                    + "[can_chat] INTEGER);"
            );

            /*
             * 联系人表：
             *      ID          INTEGER
             *      cur_user    NVARCHAR
             *      contact_id  NVARCHAR		（联系人Id）
             */
            // 重建联系人表
            db.execSQL("DROP TABLE IF EXISTS [im_contact];");
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS [im_contact] ("
                    + "[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + "[cur_user] NVARCHAR, "
                    + "[contact_id] NVARCHAR);"
            );

            /*
             * 群组表：
             *      ID          INTEGER
             *      cur_user    NVARCHAR
             *      id          NVARCHAR		（群组Id）
             *      name        NVARCHAR		（群组姓名）
             *      creater     NVARCHAR		（群主Id）
             */
            // 重建群组表
            db.execSQL("DROP TABLE IF EXISTS [im_group];");
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS [im_group] ("
                    + "[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + "[cur_user] NVARCHAR, "
                    + "[id] NVARCHAR, "
                    + "[name] NVARCHAR, "
                    + "[creater] NVARCHAR);"
            );

            /*
             * 文件传输进度表：
             *      primary key     ROWID INTEGER
             *      type            INTEGER			（0：下载，1：上传）
             *      path            NVARCHAR		（相对路径）
             *      tmp_name        NVARCHAR
             *      pos             INTEGER
             *      size            INTEGER
             *      sha             NVARCHAR
             */
            // 重建文件传输进度表
            db.execSQL("DROP TABLE IF EXISTS [im_file_transfer];");
            // Declaring row_id as INTEGER PRIMARY KEY makes it an alias for SQLite's rowid, so an
            // insert that leaves it out gets the next rowid.
            db.execSQL("CREATE TABLE IF NOT EXISTS [im_file_transfer] ("
                    + "[row_id] INTEGER NOT NULL PRIMARY KEY, "
                    + "[type] INTEGER, "
                    + "[path] NVARCHAR, "
                    + "[tmp_name] NVARCHAR, "
                    + "[pos] INTEGER, "
                    + "[size] INTEGER, "
                    + "[sha] NVARCHAR);"
            );

            // Marks the rebuilt tables as version 1 so the loop below adds the version 2 and later
            // columns to them as well.
            oldVersion = 1;
        }

        // 升级数据库
        for (int ver = oldVersion; ver < newVersion; ) {

            // The pre-increment makes the first step applied oldVersion + 1. For example, an
            // upgrade from 3 to 7 visits 4 and 5, which fall to default and change nothing, then 6
            // adds show_flag and 7 adds virtual_id. Each step must run at most once, since SQLite
            // rejects ALTER TABLE ADD for a column that already exists.
            switch (++ver) {
                // Adds the group type column and empties the group and conversation-list tables,
                // so none of their rows are left with a NULL type and both must be filled again.
                case 2:
                    // 群组类型
                    db.execSQL("ALTER TABLE [im_group] ADD [type] INTEGER;");

                    // 删除表数据，重新读取数据库
                    db.execSQL("DELETE FROM [im_group];");
                    db.execSQL("DELETE FROM [im_notice];");
                    break;

                // Adds the target type to messages, and level, department and employee number to
                // users; rows that already exist get NULL in the new columns.
                case 3:
                    // 用户类别
                    db.execSQL("ALTER TABLE [im_msg_his] ADD [target_type] INTEGER;");
                    // 用户级别
                    db.execSQL("ALTER TABLE [im_user] ADD [users_level] NVARCHAR;");
                    // 部门
                    db.execSQL("ALTER TABLE [im_user] ADD [dept] NVARCHAR");
                    // 工号
                    db.execSQL("ALTER TABLE [im_user] ADD [emp_num] NVARCHAR");
                    break;
                // Adds show_flag to messages; rows stored before this step hold NULL there.
                case 6:
                	//历史标识
                	db.execSQL("ALTER TABLE [im_msg_his] ADD [show_flag] INTEGER;");
                	break;
                // Adds virtual_id to messages, the last step for DB_VERSION 7; a version 8 would
                // need its own case below this one.
                case 7:
                	//本地Id
                	db.execSQL("ALTER TABLE [im_msg_his] ADD [virtual_id] NVARCHAR;");
                	break;
                default: break;
            }
        }
    }

    /**
     * Only defers to the superclass and adds no cleanup of its own.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

    }
}
