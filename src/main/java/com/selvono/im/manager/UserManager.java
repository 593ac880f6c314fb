/*
 * Keeps every row of im_user in a static in-memory map keyed by user id, filled from the database
 * on first getInstance and again whenever the map is found empty. saveUser updates that map at
 * once and queues the user in a pending map; a timer started by the constructor drains the queue
 * every second and writes each batch in one transaction, deleting then inserting per user. Lookups
 * by id do not return null: empty or unknown ids get a new placeholder named UNKNOWN, which is not
 * stored.
 */
package com.selvono.im.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.im.entity.User;
import com.selvono.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class UserManager {
	// 未知发消息的人
	public static final String UNKNOWN = "unknown";
	private static UserManager userManager = null;
	private static DBManager manager = null;
	/**
	 * Static, so it is shared by all callers and outlives the instance; getMapUser hands out this
	 * same map.
	 */
	private static ConcurrentHashMap<String, User> mapUser = new ConcurrentHashMap<String, User>();
	// 记录要插入数据库的user
	private HashMap<String, User> mapInsert;
	
	private UserManager(Context context) {
		manager = DBManager.getInstance(context);
		startTimer();
	}

	/**
	 * loadAllUsers runs only when the singleton is first created; later calls reuse it without
	 * locking.
	 */
	public static UserManager getInstance(Context context) {
		if (userManager == null) {
			userManager = new UserManager(context);
			userManager.loadAllUsers();
		}
		return userManager;
	}

	private void loadAllUsers() {
		// Reads every row without a filter, then adds the system sender with type -1 after the
		// rows, so it replaces any stored user with that id.
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		String sql = "SELECT [user_id],[type],[name],[img],[phone],[tel],[mail],[users_level],[dept],[emp_num] "
				+ "FROM " + "[im_user]"
				+ ";";
		// Users go into mapUser as each row is mapped; the returned list itself is not needed for
		// that.
		List<User> list = st.queryForList(new SQLiteTemplate.RowMapper<User>() {
			@Override
			public User mapRow(Cursor rs, int rowNum) {
				String _id = rs.getString(rs.getColumnIndex("user_id"));
				int type = rs.getInt(rs.getColumnIndex("type"));
				String name = rs.getString(rs.getColumnIndex("name"));
				String imgUrl = rs.getString(rs.getColumnIndex("img"));
				String phone = rs.getString(rs.getColumnIndex("phone"));
				String tel = rs.getString(rs.getColumnIndex("tel"));
				String mail = rs.getString(rs.getColumnIndex("mail"));
				String usersLevel = rs.getString(rs.getColumnIndex("users_level"));
				String dept = rs.getString(rs.getColumnIndex("dept"));
				String empNum = rs.getString(rs.getColumnIndex("emp_num"));
				// 只保存到已加载列表
				User user = new User(_id, name, type, imgUrl,
						phone, tel, mail, usersLevel, dept, empNum);
				mapUser.put(user.id, user);
				return user;
			}
		}, sql, null);
		
		// 默认添加系统通知人
		mapUser.put("kingnode", new User("kingnode", "系统消息", -1, ""));
		list.size();
	}

	/**
	 * @description - 启动定时线程---定时将map中的数据写入db
	 */
	private void startTimer() {
		// A plain HashMap, so every access goes through synchronized (mapInsert).
		mapInsert = new HashMap<String, User>();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// 复制出来
				List<User> zero = new ArrayList<User>();
				// The batch is copied and the queue cleared under the lock, so database writes
				// happen outside it and saveUser is not held up by a flush.
				synchronized (mapInsert) {
					if (mapInsert.isEmpty()) {
						return;
					}
					zero.addAll(mapInsert.values());
					mapInsert.clear();
				}

				SQLiteDatabase db = manager.openDatabase();
				// All users in the batch commit together; if one write throws,
				// setTransactionSuccessful is skipped and endTransaction rolls the batch back.
				db.beginTransaction();
				SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
				try {
					for (User user : zero) {
						ContentValues cv = new ContentValues();
						cv.put("user_id", user.id);
						cv.put("type", user.type);
						cv.put("name", user.getName());
						cv.put("img", user.imgUrl);
						cv.put("phone", user.phone);
						cv.put("tel", user.telPhone);
						cv.put("mail", user.mail);
						cv.put("users_level", user.getUserLevel());
						cv.put("dept", user.getDepartName());
						cv.put("emp_num", user.getLoginName());
						// Delete then insert replaces any earlier row for this user id.
						st.deleteByCondition("im_user",
								"[" + "user_id" + "] = ?",
								new String[] { user.id });
						st.insert("im_user", cv);
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					LogUtil.exception(e);
				} finally {
					db.endTransaction();
					st.closeDatabase(null);
				}

			}
		}, 20, 1000);
	}

	/**
	 * @description - 保存用户数据
	 * @param user
	 */
	public void saveUser(User user) {
		// The in-memory map is updated first, so getUserById sees the change before it is written.
		mapUser.put(user.id, user);
		synchronized (mapInsert) {
			mapInsert.put(user.id, user);
		}
	}

	/**
	 * @description - 根据ID获取用户
	 * @param id 用户id
	 * @return 系统用户
	 */
	public User getUserById(String id) {
		User user;
		// Null or empty ids get a placeholder instead of null.
		if (id == null || "".equals(id)) { // 防止返回null给adapter
			user = new User(id, UserManager.UNKNOWN, 0, "");
		} else {
			if (mapUser.size() == 0) {// 如果当前内存为空，回到数据库拿一次
				loadAllUsers();
			}

			user = mapUser.get(id);

			if (user == null) { // 防止返回null给adapter
				user = new User(id, UserManager.UNKNOWN, 0, "");
			}
		}
		return user;
	}

	/**
	 * @description - 根据ID获取User(图片)
	 * @param id
	 * @param imageUrl
	 * @return new User(如果imgUrl为空，则默认为空)
	 */
	public User getUserById(String id, String imageUrl) {
		// Same as getUserById(id) except that an unknown non-empty id gets a placeholder carrying
		// imageUrl; an empty id still gets an empty image.
		User user;
		if (id == null || "".equals(id)) { // 防止返回null给adapter
			user = new User(id, UserManager.UNKNOWN, 0, "");
		} else {
			if (mapUser.size() == 0) {// 如果当前内存为空，回到数据库拿一次
				loadAllUsers();
			}
			user = mapUser.get(id);
			if (user == null) { // 防止返回null给adapter
				user = new User(id, UserManager.UNKNOWN, 0, imageUrl);
			}
		}
		return user;
	}

	/**
	 * @description - 删除指定ID的用户(内存和数据库)
	 * @param id
	 */
	public void deleteUserById(String id) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		// Removing from memory and the queue first keeps the timer from writing this user back.
		mapUser.remove(id);
		synchronized (mapInsert) {
			mapInsert.remove(id);
		}
		// An empty id is only removed from the maps; the table is not touched.
		if (!TextUtils.isEmpty(id)) {
			st.deleteByCondition("im_user", "["
					+ "user_id" + "]=?", new String[] { id });
		}
	}

	/**
	 * @return the mapUser
	 */
	public ConcurrentHashMap<String, User> getMapUser() {
		// Returns the live map, not a copy, so changes made by the caller alter the cache.
		if (mapUser.size() <= 0) {
			loadAllUsers();
		}
		return mapUser;
	}

}
