/*
 * Keeps saved login accounts in the login_account table, one row per login name, with the
 * save-password flag stored as the string "1" or "0". All access goes through the shared
 * DbOpenHelper, and each method does nothing when the connection is not open.
 */
package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.entity.UASel;

import java.util.ArrayList;
import java.util.List;

public class UserDao {
    private DbOpenHelper dbOpenHelper;

    public UserDao(Context context)
    {
        dbOpenHelper = DbOpenHelper.getInstance(context);
    }


    /**
     * 返回全部帐号密码
     */
    public List<UASel> findAllUA() {
        // Returns every stored account in the order the query yields them; the list is empty,
        // never null, when the table is empty or the database is not open.
        List<UASel> uaSels = new ArrayList<UASel>();

        SQLiteDatabase sdb = dbOpenHelper.getReadableDatabase();

        if (sdb.isOpen()) {
            Cursor cursor = sdb.rawQuery("select * from login_account", null);
            while (cursor.moveToNext()) {
                String loginName = cursor.getString(cursor.getColumnIndex("name"));
                String loginPwd = cursor.getString(cursor.getColumnIndex("pwd"));
                String savepwd = cursor.getString(cursor.getColumnIndex("isSavePwd"));
                // Only the exact string "1" counts as saved; "0" and every other value read as
                // false.
                boolean isSavePwd = savepwd.equals("1") ? true : false;

                UASel uaSel = new UASel(loginName, loginPwd, isSavePwd);
                uaSels.add(uaSel);
            }
            cursor.close();
        }

        return uaSels;
    }

    /**
     * 保存帐号密码数据
     */
    public void insertOrUpdateUA(UASel uSel) {
        SQLiteDatabase sdb = dbOpenHelper.getWritableDatabase();
        if (sdb.isOpen()) {
            // Deleting by name before inserting makes this an upsert: a name never ends up with
            // two rows, and the saved row gets a new a_id each time.
            sdb.delete("login_account", "name=?", new String[]{uSel.getLoginName()});

            ContentValues values = new ContentValues();
            values.put("name", uSel.getLoginName());
            values.put("pwd", uSel.getLoginPwd());
            values.put("isSavePwd", uSel.isSavePwd() ? "1" : "0");

            sdb.insert("login_account", null, values);
        }
    }

    /**
     * 清空账号密码数据
     */
    public void clearPwd(String accountId) {
        SQLiteDatabase sdb = dbOpenHelper.getWritableDatabase();
        if (sdb.isOpen()) {
            ContentValues values = new ContentValues();
            // Blanks the password and clears the flag on the row whose name equals accountId; if
            // no row matches, nothing changes.
            values.put("pwd", "");
            values.put("isSavePwd", "0");
            sdb.update("login_account", values, "name=?", new String[]{accountId});
        }
    }

    /**
     * 删除
     */
    public void deleteUs(String loginName) {
        SQLiteDatabase sdb = dbOpenHelper.getWritableDatabase();
        if (sdb.isOpen()) {
            sdb.delete("login_account", "name=?", new String[]{loginName});
        }
    }


    /**
     * 修改账号的密码
     */
    public void updateUs(String name, String pwd) {
        SQLiteDatabase sdb = dbOpenHelper.getWritableDatabase();
        if (sdb.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("pwd", pwd);
            // Changes only pwd, so isSavePwd keeps its previous value.
            sdb.update("login_account", values, "name=?", new String[]{name});
        }
    }

}
