/*
 * Reads and writes file_info rows that tie a file path, size or sha to stored metadata for uploads
 * and downloads. Every method uses the DbOpenHelper singleton and asks it for a readable or
 * writable database on each call. When that database is not open, reads return null or an empty
 * list and writes return -1. Each add method deletes the matching earlier row before inserting, so
 * each key it uses keeps at most one row. Several columns used here exist only after
 * DbOpenHelper's upgrade steps 3 to 5.
 */
package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.entity.DownloadData;

import java.util.ArrayList;
import java.util.List;

public class IMFileDao {
    private DbOpenHelper dbOpenHelper;


    public IMFileDao(Context context) {
        // DAOs built from any context share this one helper.
        this.dbOpenHelper = DbOpenHelper.getInstance(context);
    }

    /**
     * 返回dbOpenHelper;
     */
    public DbOpenHelper getDbOpenHelper() {
        return dbOpenHelper;
    }

    /**
     * 通过文件路径和文件大小来得到文件上传的相关信息.如果没有返回为null
     */
    public String getUploadInfo(String path, String size) {
        // Matches on both path and size, so a file whose size changed since its upload finds no
        // row and gets null. Only the first matching row's json is returned.
        SQLiteDatabase sdb = dbOpenHelper.getReadableDatabase();
        if (sdb.isOpen()) {
            String sql = "select * from file_info where filePath=? and fileSize=?";
            Cursor cursor = sdb.rawQuery(sql, new String[]{path, size});
            String json = cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex("json")) : null;
            cursor.close();
            return json;
        }

        return null;
    }

    /**
     * 添加一条文件数据
     *
     * @param json     此文件上传成功后的文件信息的json字符串
     * @param sha      idcode
     * @param path     文件路径
     * @param fileSize 文件大小
     */
    public long addUploadInfo(String json, String sha, String path,
                              String fileSize) {
        // Returns the new row id from insert, or -1 when the insert fails or the database is not
        // open.
        SQLiteDatabase sdb = dbOpenHelper.getWritableDatabase();
        long result = -1L;
        if (sdb.isOpen()) {
            // 先执行删除操作再添加
            sdb.delete("file_info", "filePath=?", new String[]{path});
            ContentValues values = new ContentValues();
            values.put("json", json);
            values.put("sha", sha);
            values.put("filePath", path);
            values.put("fileSize", fileSize);
            result = sdb.insert("file_info", null, values);
        }
        return result;
    }

    /**
     * 通过sha和user_id得到文件保存地址
     */
    public String getDownloadInfo(String sha, String user_id) {
        SQLiteDatabase sdb = dbOpenHelper.getReadableDatabase();
        if (sdb.isOpen()) {
            // Returns the filePath of the first row matching both sha and user_id, or null when no
            // row matches.
            String sql = "select filePath from file_info where sha=? AND user_id=?";
            Cursor cursor = sdb.rawQuery(sql, new String[]{sha, user_id});
            String filePath = cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex("filePath")) : null;
            cursor.close();
            return filePath;
        }

        return null;
    }

    /**
     * 添加一条文件下载信息
     */
    public long addDownloadInfo(String json, String sha, String path,
                                String fileSize, String name, String datum_version,
                                final String datum_code, final String headImg, String user_id) {
        SQLiteDatabase sdb = dbOpenHelper.getWritableDatabase();
        long result = -1L;
        if (sdb.isOpen()) {
            // 先执行删除操作再添加
            sdb.delete("file_info", "sha=? AND user_id =? ", new String[]{sha, user_id});
            ContentValues values = new ContentValues();
            values.put("json", json);
            values.put("sha", sha);
            values.put("filePath", path);
            values.put("fileSize", fileSize);
            values.put("name", name);
            values.put("datum_version", datum_version);
            values.put("datum_code", datum_code);
            values.put("headimg", headImg);
            values.put("user_id", user_id);
            result = sdb.insert("file_info", null, values);
        }
        return result;

    }


    /**
     * 添加一条文件下载信息
     */
    public long addDownloadInfo(String json, String sha, String path,
                                String fileSize) {
        SQLiteDatabase sdb = dbOpenHelper.getWritableDatabase();
        long result = -1L;
        if (sdb.isOpen()) {
            // 先执行删除操作再添加
            sdb.delete("file_info", "sha=?", new String[]{sha});
            ContentValues values = new ContentValues();
            values.put("json", json);
            values.put("sha", sha);
            values.put("filePath", path);
            values.put("fileSize", fileSize);
            result = sdb.insert("file_info", null, values);
        }
        return result;

    }

    /**
     * Builds one DownloadData per row recorded for user_id, holding the path, name, version, code
     * and head image. The list is empty, never null, when nothing matches or the database is not
     * open.
     */
    public List<DownloadData> rawQuery(String user_id) {
        SQLiteDatabase sdb = dbOpenHelper.getReadableDatabase();
        List<DownloadData> listData = new ArrayList<DownloadData>();
        if (sdb.isOpen()) {
            Cursor cursor = sdb.rawQuery("select * from file_info where user_id=?", new String[]{user_id});
            while (cursor.moveToNext()) {
                String filePath = cursor.getString(cursor.getColumnIndex("filePath"));
                cursor.getString(cursor.getColumnIndex("fileSize"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String datum_version = cursor.getString(cursor.getColumnIndex("datum_version"));
                String datum_code = cursor.getString(cursor.getColumnIndex("datum_code"));
                String headimg = cursor.getString(cursor.getColumnIndex("headimg"));
                DownloadData dd = new DownloadData();

                dd.setDatumCode(datum_code);
                dd.setName(name);
                dd.setDatumVersion(datum_version);
                dd.setHeadimg(headimg);
                dd.setPath(filePath);
                listData.add(dd);
            }
            cursor.close();
        }
        return listData;
    }

    /**
     * 按文件名删除文件记录
     */
    public void deleteFile(SQLiteDatabase sdb, String fileName) {
        // Uses the database the caller passes in, so it runs on the caller's connection. Every row
        // with this name is removed, whatever its user_id.
        sdb.delete("file_info", "name=?", new String[]{fileName});
    }
}
