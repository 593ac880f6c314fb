/*
 * Keeps the current user's contact list in the im_contact table and reads it back as User objects.
 * Every query and write is scoped to the current user id from MsgSyncCenter, turned into a string.
 * saveContacts replaces the whole list at once, addContact replaces one row, isContacts checks for
 * one row, and loadContacts resolves each stored id through UserManager. A single shared instance
 * is created on the first getInstance call.
 */
package com.selvono.im.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.im.entity.User;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;

import java.util.List;

public class ContactManager {

	private static ContactManager manager = null;
	private static DBManager dbManager = null;
	private Context ct;

	private ContactManager(Context context) {
		dbManager = DBManager.getInstance(context);
		this.ct = context;
	}

	/**
	 * The context of the first call is kept for the life of the shared instance, and later
	 * arguments are ignored.
	 */
	public static ContactManager getInstance(Context context) {
		if (manager == null) {
			manager = new ContactManager(context);
		}
		return manager;
	}

	// 保存好友
	public void saveContacts(List<User> contacts) {
		try {
			SQLiteDatabase db = dbManager.openDatabase();
			// Delete and inserts run in one transaction. If any step throws,
			// setTransactionSuccessful is skipped, endTransaction rolls back, and the previous
			// list stays intact.
			db.beginTransaction();
			SQLiteTemplate st = SQLiteTemplate
					.getInstance(dbManager, true);
			try {
				String delSQL = "DELETE FROM [im_contact] "
						+ "WHERE [cur_user] = ?;";
				// Appending "" turns the user value into the string bound to the placeholder, so
				// only the current user's rows are wiped.
				String[] delWhereArgs = {MsgSyncCenter.getInstance(ct).getHttpUser()+""};
				st.execSQL(delSQL, delWhereArgs);
				for (User user : contacts) {
					ContentValues cv = new ContentValues();
					cv.put("contact_id", user.id);
					cv.put("cur_user", MsgSyncCenter.getInstance(ct).getHttpUser()+"");
					st.insert("[im_contact]", cv);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.exception(e);
			} finally {
				// Ending the transaction must come before the database is closed, so both steps
				// run in finally.
				db.endTransaction();
				st.closeDatabase(null);
			}
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}

	// 获取好友
	public List<User> loadContacts() {
		SQLiteTemplate st = SQLiteTemplate.getInstance(dbManager,
				false);
		// Each stored contact id becomes whatever UserManager.getUserById returns for it, so the
		// list follows that lookup rather than the table alone.
		return st
				.queryForList(new SQLiteTemplate.RowMapper<User>() {

					@Override
					public User mapRow(Cursor cursor, int index) {
						String id = cursor.getString(cursor
								.getColumnIndex("contact_id"));
						return UserManager.getInstance(ct)
								.getUserById(id);
					}
				}, "SELECT [contact_id] "
						+ "FROM [im_contact] WHERE [cur_user] = ?;", new String[]{MsgSyncCenter.getInstance(ct).getHttpUser()+""});
	}

	public boolean isContacts(String userId){
		boolean isContacts = false;
		SQLiteDatabase db = dbManager.openDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM [im_contact] WHERE [cur_user] = ? AND [contact_id] = ?;", new String[]{MsgSyncCenter.getInstance(ct).getHttpUser()+"",userId+""});
		// The loop stops at the first matching row, so duplicate rows still give true.
		while (cursor.moveToNext()) {
			isContacts = true;
			break;
		}
		cursor.close();
		return isContacts;
	}

	public void addContact(String userId){
		SQLiteTemplate st = SQLiteTemplate.getInstance(dbManager, true);
		String delSQL = "DELETE FROM [im_contact] "
				+ "WHERE [cur_user] = ? AND [contact_id] = ?;";
		String[] delWhereArgs = {MsgSyncCenter.getInstance(ct).getHttpUser()+"",userId+""};
		// Deleting first means a repeated add of the same id, for example "42" twice, leaves
		// exactly one row.
		st.execSQL(delSQL, delWhereArgs);
		ContentValues cv = new ContentValues();
		cv.put("contact_id", userId);
		cv.put("cur_user", MsgSyncCenter.getInstance(ct).getHttpUser()+"");
		st.insert("[im_contact]", cv);

	}

}
