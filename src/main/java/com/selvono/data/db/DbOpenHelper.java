/*
 * Owns the app's main SQLite database: one shared helper creates the login, data, file, transfer
 * and contact tables and changes them through numbered schema steps. A fresh database goes through
 * onCreate, which replays every step from 0. A new install and an upgraded one therefore end with
 * the same columns. The DAO classes get the helper from getInstance and open connections from it.
 * closeDB and removeDB clear the shared instance, so the next getInstance builds a new helper, and
 * removeDB also drops and rebuilds every table empty.
 */
package com.selvono.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvono.AppContext;
import com.selvono.utils.LogUtil;

public class DbOpenHelper extends SQLiteOpenHelper {
    //数据库版本号
    private static final int DATABASE_VERSION = 7;

    //登录账号表 login_account
    private static final String CREATE_LOGIN_ACCOUNT = "CREATE TABLE IF NOT EXISTS [login_account] ("
            + "a_id INTEGER PRIMARY KEY autoincrement, "
            + "name VARCHAR, "
            + "pwd VARCHAR, "
            + "isSavePwd VARCHAR);";

    // mdata表
    private static final String CREATE_M_DATA = "CREATE TABLE IF NOT EXISTS [mdatas] ("
            + "a_id INTEGER PRIMARY KEY autoincrement, "
            + "mid VARCHAR, "
            + "msid VARCHAR, "
            + "mtitle VARCHAR, "
            + "mversion VARCHAR, "
            + "k1 VARCHAR, "
            + "msort VARCHAR);";

    //fdatas
    private static final String CREATE_F_DATA = "CREATE TABLE IF NOT EXISTS [fdatas] ("
            + "a_id INTEGER PRIMARY KEY autoincrement, "
            + "fid VARCHAR, "
            + "fsid VARCHAR, "
            + "title VARCHAR, "
            + "k2 VARCHAR, "
            + "zip VARCHAR, "
            + "size VARCHAR, "
            + "zver VARCHAR, "
            + "status VARCHAR, "
            + "icon VARCHAR, "
            + "ver VARCHAR, "
            + "url VARCHAR, "
            + "key VARCHAR, "
            + "mid VARCHAR, "
            + "newmsg INTEGER, "
            + "fsort VARCHAR);";

    //left_lately表
    private static final String CREATE_LEFT_LATELY = "CREATE TABLE IF NOT EXISTS [left_lately] ("
            + "a_id INTEGER PRIMARY KEY autoincrement, "
            + "icon VARCHAR, "
            + "name VARCHAR, "
            + "key VARCHAR, "
            + "url VARCHAR, "
            + "time VARCHAR);";


    //文件信息表
    private static final String CREATE_FILE_INFO = "CREATE TABLE IF NOT EXISTS [file_info] ("
            + "a_id INTEGER PRIMARY KEY autoincrement, "
            + "json VARCHAR, "
            + "sha VARCHAR, "
            + "filePath VARCHAR, "
            + "fileSize VARCHAR);";

    /**
     * row_id is declared INTEGER PRIMARY KEY without autoincrement, so it aliases SQLite's rowid,
     * and an insert that leaves it out gets the next free rowid.
     */
    private static final String CREATE_FILE_TRANSFER = "CREATE TABLE IF NOT EXISTS [im_file_transfer] ("
            + "[row_id] INTEGER NOT NULL PRIMARY KEY, "
            + "[type] INTEGER, "
            + "[path] NVARCHAR, "
            + "[tmp_name] NVARCHAR, "
            + "[pos] INTEGER, "
            + "[size] INTEGER, "
            + "[sha] NVARCHAR);";

    //通讯录表
    private static final String CREATE_CONTACTS = "CREATE TABLE IF NOT EXISTS [contacts_info] ("
            + "a_id INTEGER PRIMARY KEY autoincrement, "
            + "id VARCHAR, "
            + "loginName VARCHAR, "
            + "userName VARCHAR, "
            + "email VARCHAR, "
            + "imageAddress VARCHAR, "
            + "address VARCHAR, "
            + "sex VARCHAR, "
            + "phone VARCHAR, "
            + "telephone VARCHAR, "
            + "signature VARCHAR, "
            + "orgName VARCHAR, "
            + "post VARCHAR, "
            + "userId VARCHAR, "
            + "parentOrgName VAECHAR, "
            + "userSystem VARCHAR, "
            + "userType VARCHAR, "
            + "catalog VARCHAR, "
            + "pinyin VARCHAR);";


    private static final String CREATE_COMMAND_CONTACTS = "CREATE TABLE IF NOT EXISTS [command_contact_info] ("
            + "a_id INTEGER PRIMARY KEY autoincrement, "
            + "m_id VARCHAR, "
            + "c_id VARCHAR, "
            + "c_name VARCHAR);";

    //清空fdatas表
    public static final String DELETE_TABLE_FDATAS = "delete from [fdatas]";
    /**
     * These three columns are not in CREATE_F_DATA; they reach fdatas only through upgrade step 7,
     * which also runs on a fresh install.
     */
    public static final String ADD_COLUMN_ADDRESS = "alter table [fdatas] add column [address] varchar";
    public static final String ADD_COLUMN_TYPE = "alter table [fdatas] add column [type] varchar";
    public static final String ADD_COLUMN_ANDROIDPACKAGE = "alter table [fdatas] add column [androidPackage] varchar";
    
    /**
     * Process-wide helper shared by every DAO; closeDB and removeDB set it back to null.
     */
    private static DbOpenHelper instance;


    /**
     * Private so callers go through getInstance; the version passed here decides whether the first
     * open triggers onCreate or onUpgrade.
     */
    private DbOpenHelper(Context context) {
        super(context, getUserDatabaseName(), null, DATABASE_VERSION);
    }

    /**
     * 获取实例
     */
    public static DbOpenHelper getInstance(Context context) {
        // Built lazily on the first call; later calls ignore their context and return the same
        // helper, which keeps the application context rather than the caller's.
        if (instance == null) {
            instance = new DbOpenHelper(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * 数据库名称
     */
    private static String getUserDatabaseName() {
        // The name comes from the application package name obtained through AppContext and ends in
        // ".db", so it does not depend on the context passed to getInstance.
        return new StringBuilder(AppContext.getInstance().getPackageName()
                .replaceAll(".", "_")).append(".db").toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Replays every schema step from version 0, so the tables are created first and then
        // altered by steps 3 to 7, in the same order an old database would have seen them.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // i is incremented inside the switch, so the loop visits oldVersion+1 through
        // newVersion+1. From 5 to 7 it visits 6, 7 and 8, and only case 7 does anything. Numbers
        // without a case, such as 2 and 6, fall to default and change nothing.
        for (int i = oldVersion; i <= newVersion; ) {
            switch (++i) {
                case 1:
                    // This step must come first, because the ALTER steps below assume that
                    // file_info and fdatas already exist.
                    createTable(db);
                    break;
                case 3:
                    // Adds the columns that the nine-argument addDownloadInfo writes and rawQuery
                    // reads.
                    db.execSQL("ALTER TABLE [file_info] ADD [name] NVARCHAR;");
                    db.execSQL("ALTER TABLE [file_info] ADD [datum_version] NVARCHAR;");
                    db.execSQL("ALTER TABLE [file_info] ADD [datum_code] NVARCHAR;");
                    break;
                case 4:
                    db.execSQL("ALTER TABLE [file_info] ADD [headimg] NVARCHAR;");
                    break;
                case 5:
                    // user_id is the column that getDownloadInfo and rawQuery filter on.
                    db.execSQL("ALTER TABLE [file_info] ADD [user_id] NVARCHAR;");
                    break;
                case  7:
                	// Adds the three fdatas columns and then empties fdatas, so existing rows are
                	// not kept across this step.
                	db.execSQL(ADD_COLUMN_TYPE);
                    db.execSQL(ADD_COLUMN_ANDROIDPACKAGE);
                    db.execSQL(ADD_COLUMN_ADDRESS);
                    
                    // 清空原fdatas表数据，
                    db.execSQL(DELETE_TABLE_FDATAS);
                    default:
                        break;
            }
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so a table that already exists keeps its columns and
     * rows.
     */
    private void createTable(SQLiteDatabase db) {
        /**登录账号表**/
        db.execSQL(CREATE_LOGIN_ACCOUNT);
        db.execSQL(CREATE_M_DATA);
        db.execSQL(CREATE_F_DATA);
        db.execSQL(CREATE_LEFT_LATELY);
        db.execSQL(CREATE_FILE_INFO);
        db.execSQL(CREATE_FILE_TRANSFER);
        db.execSQL(CREATE_CONTACTS);
        db.execSQL(CREATE_COMMAND_CONTACTS);
    }

    /**
     * 关闭数据库
     */
    public void closeDB() {
        // Failures while closing are only logged, and the singleton is cleared either way.
        if (instance != null) {
            try {
                SQLiteDatabase db = instance.getWritableDatabase();
                db.close();
            } catch (Exception e) {
                LogUtil.exception(e);
            }
            instance = null;
        }
    }

    public void removeDB() {
        if (instance != null) {
            try {
                SQLiteDatabase db = instance.getWritableDatabase();
                // Drops all eight tables and then rebuilds them through onCreate, leaving an empty
                // database at the current schema. An exception part-way is logged and the
                // remaining statements are skipped.
                db.execSQL("DROP TABLE IF EXISTS [login_account];");
                db.execSQL("DROP TABLE IF EXISTS [mdatas];");
                db.execSQL("DROP TABLE IF EXISTS [fdatas];");
                db.execSQL("DROP TABLE IF EXISTS [left_lately];");
                db.execSQL("DROP TABLE IF EXISTS [file_info];");
                db.execSQL("DROP TABLE IF EXISTS [im_file_transfer];");
                db.execSQL("DROP TABLE IF EXISTS [contacts_info];");
                db.execSQL("DROP TABLE IF EXISTS [command_contact_info];");
                onCreate(db);// 重建空表，擦除后仍可登录
            } catch (Exception e) {
                LogUtil.exception(e);
            }
            // The singleton is cleared even when the drop or rebuild failed, so the next
            // getInstance opens a new helper.
            instance = null;
        }
    }
}
