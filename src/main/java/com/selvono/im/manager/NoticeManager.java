/*
 * Keeps the current user's conversation entries (Notice rows in im_notice) in two maps and a
 * SQLite table. saveNotice puts a notice into a pending map and a read cache. A timer started by
 * the constructor flushes pending entries to the table every second by delete-then-insert and
 * broadcasts ACTION_UPDATE_MSG_COUNT. Readers look in the cache, then the pending map, then the
 * table, and cache what they read. Keys join notice id, getHttpUser() and, except in
 * getNotice(id), the type; mapInsert's monitor is the single lock, so getInstance must run first.
 */
package com.selvono.im.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.im.entity.Notice;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.StringUtil;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 消息Manager
 */
public class NoticeManager {

	/**
	 * Set once by the constructor and used for broadcasts and for reading the current user; the
	 * first context passed to getInstance is the one kept.
	 */
	private static Context mContext;

	private static NoticeManager noticeManager = null;
	private static DBManager manager = null;

	// 记录要插入数据库的Notice
	private static ConcurrentHashMap<String, Notice> mapInsert;
	// 记录已加载的Notice到内存
	private static ConcurrentHashMap<String, Notice> mapCache = new ConcurrentHashMap<String, Notice>();

	/**
	 * @description - 获取数据库管理并启动定时写库
	 * @param context
	 */
	private NoticeManager(Context context) {
		mContext = context;
		manager = DBManager.getInstance(context);
		startTimer(); // 定时将内存中的记录，写入数据库
	}

	/**
	 * Lazy singleton without locking; the first caller's context and the timer it starts serve all
	 * later callers.
	 */
	public static NoticeManager getInstance(Context context) {
		if (noticeManager == null)
			noticeManager = new NoticeManager(context);
		return noticeManager;
	}

	/**
	 * @description - 清除所有缓存
	 */
	public static void clear() {
		// Takes the same lock as readers and the flush, so the cache is not emptied mid-use;
		// pending notices are left in place and still get written.
		synchronized (mapInsert) {
			mapCache.clear();
		}
	}

	/**
	 * @description - 获取当前用户所有的消息记录
	 */
	public List<Notice> getNotices() {
		// Stays empty when no SQLiteTemplate is available.
		List<Notice> lis = new ArrayList<Notice>();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		if (st != null) {
			synchronized (mapInsert) {
				// Orders pinned rows first (higher top_weight), then rows with unread messages
				// (new_msg is 1 when msg_count > 0), then newest time; e.g. an unpinned row with 3
				// unread at time 100 comes before an unpinned read row at time 200.
				String sql = "SELECT [notice_id],[type],[msg_count],[time],[content],[top_weight],[draft], [sender] ,"
						+ "(CASE WHEN [msg_count] > 0 THEN 1 ELSE 0 END) AS [new_msg] FROM "
						+ "[im_notice]"
						+ " WHERE " + "[cur_user]=?"
						+ " ORDER BY [top_weight] DESC,[new_msg] DESC, [time] DESC";
				
				lis = st.queryForList(new SQLiteTemplate.RowMapper<Notice>() {
					@Override
					public Notice mapRow(Cursor rs, int rowNum) {

						String _id = rs.getString(rs
								.getColumnIndex("notice_id"));
						int type = rs.getInt(rs
								.getColumnIndex("type"));
						int msg_count = rs.getInt(rs
								.getColumnIndex("msg_count"));
						long time = rs.getLong(rs
								.getColumnIndex("time"));
						String content = rs.getString(rs
								.getColumnIndex("content"));
						long top_weight = rs.getLong(rs
								.getColumnIndex("top_weight"));
						String draft = rs.getString(rs
								.getColumnIndex("draft"));
						String sender = rs.getString(rs
								.getColumnIndex("sender"));

						// A pending notice under the same key replaces the row, so saved but
						// unflushed changes are shown; e.g. id 42, user 7, type 1 gives key
						// "4271".
						Notice notice = mapInsert.get(_id
								+ MsgSyncCenter.getInstance(mContext)
										.getHttpUser() + type);

						if (notice == null) {
							notice = new Notice(_id, type, msg_count, time,
									content, top_weight, draft, sender);
						}
						// Every mapped row is cached, so later getNotice calls for it skip the
						// database.
						mapCache.put(
								_id
										+ MsgSyncCenter.getInstance(mContext)
												.getHttpUser() + notice.type,
								notice);
						return notice;
					}
				}, sql, new String[] { MsgSyncCenter.getInstance(mContext)
						.getHttpUser() + "" });
			}
		}
		return lis;
	}

	/**
	 * @description - 获取制订的Notice
	 * @param - type : 聊天类型
	 */
	public Notice getNotice(final String id, final int type) {
		// Lookup order is cache, then pending map, then database; the lock is held throughout, so
		// the synchronized blocks inside mapRow simply re-enter it.
		synchronized (mapInsert) {

			// 从内存那数据
			Notice notice = mapCache.get(id
					+ MsgSyncCenter.getInstance(mContext).getHttpUser() + type);

			if (notice == null) {
				notice = mapInsert.get(id
						+ MsgSyncCenter.getInstance(mContext).getHttpUser()
						+ type);
			}

			// 内存没数据，从数据库拿
			if (notice == null) {
				SQLiteTemplate st = SQLiteTemplate
						.getInstance(manager, false);
				if (st != null) {
					String sql = "SELECT [notice_id],[type],[msg_count],[time],"
							+ "[content],[top_weight],[draft], [sender] ,(CASE WHEN [msg_count] > 0 THEN 1 ELSE 0 END) AS [new_msg] FROM "
							+ "[im_notice]"
							+ " WHERE "
							+ "[cur_user]=?" + " AND "
							+ "[notice_id]=? AND [type]=?";
					// The matched row is also cached under the typed key, so the next call for it
					// is answered from memory.
					List<Notice> list = st.queryForList(new SQLiteTemplate.RowMapper<Notice>() {

						@Override
						public Notice mapRow(Cursor rs, int rowNum) {

							String _id = rs.getString(rs
									.getColumnIndex("notice_id"));
							int type = rs.getInt(rs
									.getColumnIndex("type"));
							int msg_count = rs.getInt(rs
									.getColumnIndex("msg_count"));
							long time = rs.getLong(rs
									.getColumnIndex("time"));
							String content = rs.getString(rs
									.getColumnIndex("content"));
							long top_weight = rs.getLong(rs
									.getColumnIndex("top_weight"));
							String draft = rs.getString(rs
									.getColumnIndex("draft"));
							String sender = rs.getString(rs
									.getColumnIndex("sender"));
							Notice notice = null;
							synchronized (mapInsert) {
								notice = mapInsert.get(_id
										+ MsgSyncCenter
												.getInstance(mContext)
												.getHttpUser() + type);
							}
							if (notice == null) {
								notice = new Notice(_id, type, msg_count, time,
										content, top_weight, draft, sender);
							}
							synchronized (mapInsert) {
								mapCache.put(
										_id
												+ MsgSyncCenter.getInstance(mContext)
														.getHttpUser()
												+ notice.type, notice);
							}
							return notice;
						}
					}, sql, new String[] {
							MsgSyncCenter.getInstance(mContext).getHttpUser()
									+ "", id, type + "" });
					// With no matching row the result stays null.
					if (list != null && list.size() > 0) {
						notice = list.get(0);
					}
				}
			}
			return notice;
		}
	}

	/**
	 * @description - 定时写入数据库
	 */
	private void startTimer() {
		// Created here before the timer is scheduled, so it exists by the first tick; every method
		// that locks on it relies on the constructor having run.
		mapInsert = new ConcurrentHashMap<String, Notice>();
		Timer timer = new Timer();
		// First run after 20 ms, then every 1000 ms on the Timer's own thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				final List<Notice> lis = new ArrayList<Notice>();
				synchronized (mapInsert) {
					// Idle ticks return at once without touching the database.
					if (mapInsert.isEmpty()) {
						return;
					}
					// The snapshot is written while the lock is still held, so saveNotice and
					// readers wait until the whole flush ends.
					lis.addAll(mapInsert.values());
					try {
						for (int i = 0; i < lis.size(); i++) {
							SQLiteTemplate st = SQLiteTemplate.getInstance(
									manager, false);
							ContentValues cv = new ContentValues();
							cv.put("cur_user", lis.get(i).curUser);
							cv.put("notice_id", lis.get(i).id);
							cv.put("type", lis.get(i).type);
							cv.put("msg_count", lis.get(i).msgCount);
							cv.put("time", lis.get(i).time);
							cv.put("content", lis.get(i).content);
							cv.put("top_weight", lis.get(i).topWeight);
							cv.put("draft", lis.get(i).draft);
							cv.put("sender", lis.get(i).sender);
							// Delete then insert acts as an upsert. The match is on notice_id,
							// cur_user and type.
							st.deleteByCondition(
									"im_notice",
									"[notice_id]=? and " + "[cur_user]=? and [type]=?",
									new String[] { lis.get(i).id, lis.get(i).curUser, lis.get(i).type + "" });
							st.insert("im_notice", cv);

							// One broadcast per written row, so flushing three notices sends
							// three.
							mContext.sendBroadcast(new Intent(
									IMPubConstant.ACTION_UPDATE_MSG_COUNT));
						}
						// Cleared only after every row is written; if a delete or insert throws,
						// the exception is logged and the whole pending map is kept and written
						// again on the next tick.
						mapInsert.clear();
					} catch (Exception e) {
						LogUtil.exception(e);
					}
				}

			}
		}, 20, 1000);
	}

	/**
	 * @description - 保存消息记录
	 */
	public void saveNotice(Notice notice) {
		synchronized (mapInsert) {
			// The same object goes into both maps, so later edits made through the cache, such as
			// a count change, are also seen by the flush.
			mapInsert.put(notice.id
					+ MsgSyncCenter.getInstance(mContext).getHttpUser()
					+ notice.type, notice);
			mapCache.put(notice.id
					+ MsgSyncCenter.getInstance(mContext).getHttpUser()
					+ notice.type, notice);
			// Set before the lock is released, so the timer, which needs the same lock, never
			// writes this notice without cur_user.
			notice.curUser = MsgSyncCenter.getInstance(mContext)
					.getHttpUser() + "";
		}
		// Sent outside the lock, so listeners are notified without waiting for a flush.
		mContext.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_MSG_COUNT));
	}

	/**
	 * @description - 删除聊天记录
	 * @param -targetId, chat类型 单聊、讨论组、公众号
	 * @return - 成功与否
	 */
	public boolean delChatNoticeHisWithSb(String targetId, int type) {
		boolean res = false;
		synchronized (mapInsert) {
			// An empty id returns false with no broadcast.
			if (StringUtil.empty(targetId)) {
				return res;
			}
			// 清空消息盒子记录
			try {
				SQLiteTemplate st = SQLiteTemplate.getInstance(
						manager, false);

				st.deleteByCondition(
						"im_notice",
						"[notice_id]=? and " + "[cur_user]=? and [type]=?",
						new String[] {
								targetId,
								MsgSyncCenter.getInstance(mContext)
										.getHttpUser() + "", type + "" });
				// Dropping the pending entry as well keeps the next tick from writing the deleted
				// row back.
				mapCache.remove(targetId
						+ MsgSyncCenter.getInstance(mContext).getHttpUser()
						+ type);
				mapInsert.remove(targetId
						+ MsgSyncCenter.getInstance(mContext).getHttpUser()
						+ type);
				res = true;
			} catch (Exception e) {
				LogUtil.exception(e);
				res = false;
			}
		}
		// Sent whether the delete succeeded or failed.
		mContext.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_MSG_COUNT));
		return res;
	}

	/**
	 * @description - 是否已置顶，type与getNotice一致
	 *              (判断当前用户是否置顶chatid信息，针对不同的用户置顶的消息不一样。如果用户a将b置顶，例用户c并没有)
	 */
	public static boolean isToTop(String id, int type) {
		// Checks only the typed cache key here; getNotice repeats that check and then tries the
		// pending map and the database, re-entering the same lock.
		synchronized (mapInsert) {
			Notice notice = mapCache.get(id
					+ MsgSyncCenter.getInstance(mContext).getHttpUser() + type);
			if (notice == null) {
				notice = NoticeManager.getInstance(mContext).getNotice(id,
						type);
			}
			if (notice == null) {
				return false;
			}
			// Any positive top_weight counts as pinned; zero or a negative value does not.
			return notice.topWeight > 0;
		}
	}

	public void updateNoticContent(String id, String content) {
		synchronized (mapInsert) {
			SQLiteTemplate st = SQLiteTemplate.getInstance(manager,
					false);
			ContentValues cv = new ContentValues();
			cv.put("content", content);
			cv.put("sender", "kingnode");
			// Matches on notice_id and the current user, so the row changes for every type. Copies
			// held in memory are updated too.
			String user = MsgSyncCenter.getInstance(mContext).getHttpUser() + "";
			st.update("im_notice", cv,
					"[" + "notice_id" + "]=? and [cur_user]=?",
					new String[] { id, user });
			// An entry matches when its notice id equals id and its key is either the type-less
			// form from getNotice(id) or the typed form; e.g. id 42 and user 7 match keys "427"
			// and "4271", while entries for user 8 stay unchanged.
			for (Map<String, Notice> map : Arrays.asList(mapCache, mapInsert)) {
				for (Map.Entry<String, Notice> e : map.entrySet()) {
					Notice n = e.getValue();
					if (id.equals(n.id) && (e.getKey().equals(id + user)
							|| e.getKey().equals(id + user + n.type))) {
						n.content = content;
						n.sender = "kingnode";
					}
				}
			}
		}
		
	}

	/**
	 * @description - 获取制订的Notice(不区分类型)
	 * @param id
	 */
	public Notice getNotice(final String id) {
		// Keys here are id plus user only, so entries stored by saveNotice or getNotice(id, type)
		// are not found in memory, and the query may match several types, of which the first
		// returned row is used.
		synchronized (mapInsert) {
			// 从内存那数据
			Notice notice = mapCache.get(id
					+ MsgSyncCenter.getInstance(mContext).getHttpUser());

			if (notice == null) {
				notice = mapInsert.get(id
						+ MsgSyncCenter.getInstance(mContext).getHttpUser());
			}

			// 内存没数据，从数据库拿
			if (notice == null) {
				SQLiteTemplate st = SQLiteTemplate
						.getInstance(manager, false);
				if (st != null) {
					String sql = "SELECT [notice_id],[type],[msg_count],[time],"
							+ "[content],[top_weight],[draft], [sender] ,(CASE WHEN [msg_count] > 0 THEN 1 ELSE 0 END) AS [new_msg] FROM "
							+ "[im_notice]"
							+ " WHERE "
							+ "[cur_user]=?" + " AND "
							+ "[notice_id]=?";
					List<Notice> list = st.queryForList(new SQLiteTemplate.RowMapper<Notice>() {

						@Override
						public Notice mapRow(Cursor rs, int rowNum) {

							String _id = rs.getString(rs
									.getColumnIndex("notice_id"));
							int type = rs.getInt(rs
									.getColumnIndex("type"));
							int msg_count = rs.getInt(rs
									.getColumnIndex("msg_count"));
							long time = rs.getLong(rs
									.getColumnIndex("time"));
							String content = rs.getString(rs
									.getColumnIndex("content"));
							long top_weight = rs.getLong(rs
									.getColumnIndex("top_weight"));
							String draft = rs.getString(rs
									.getColumnIndex("draft"));
							String sender = rs.getString(rs
									.getColumnIndex("sender"));
							Notice notice = null;
							synchronized (mapInsert) {
								// Pending notices are also looked up under the type-less key.
								notice = mapInsert.get(_id
										+ MsgSyncCenter
												.getInstance(mContext)
												.getHttpUser());
							}
							if (notice == null) {
								notice = new Notice(_id, type, msg_count, time,
										content, top_weight, draft, sender);
							}
							synchronized (mapInsert) {
								mapCache.put(
										_id
												+ MsgSyncCenter.getInstance(mContext)
														.getHttpUser(), notice);
							}
							return notice;
						}
					}, sql, new String[] {
							MsgSyncCenter.getInstance(mContext).getHttpUser()
									+ "", id });
					if (list != null && list.size() > 0) {
						notice = list.get(0);
					}
				}
			}
			return notice;
		}
	}

	public void updateNoticCount(String id, int targetType) {
		synchronized (mapInsert) {
			// getNotice leaves the notice in the cache, so the decrement changes that shared
			// object as well as the table row; if it is also pending, the next flush writes the
			// lowered count.
			Notice notice = getNotice(id, targetType);
			SQLiteTemplate st = SQLiteTemplate.getInstance(manager,
					false);
			ContentValues cv = new ContentValues();
			// Writes the count read from memory or the database minus one, for the row with this
			// notice_id, current user and type.
			notice.msgCount = notice.msgCount - 1;
			cv.put("msg_count", notice.msgCount);
			st.update("im_notice", cv,
					"[" + "notice_id" + "]=? and [cur_user]=? and [type]=?",
					new String[] { id, MsgSyncCenter.getInstance(mContext).getHttpUser() + "", targetType + "" });
		}
	}
}
