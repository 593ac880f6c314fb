/*
 * Holds the current user's groups in a static in-memory map and writes them to the im_group table
 * later, through a queue that a timer drains. saveGroup updates the map and queues the group. Once
 * a second the timer copies and clears the queue under its lock, then deletes and reinserts each
 * group's row. Reads load every row into the map when it is empty. removeGroup drops the group
 * from the map and the queue, deletes its row at once, clears its messages and notices, and sends
 * broadcasts so listeners refresh.
 */
package com.selvono.im.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.selvono.AppContext;
import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.im.entity.Group;
import com.selvono.im.util.IMPubConstant;
import com.selvono.msgsync.MsgSyncCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GroupManager {
    private static GroupManager groupManager = null;
    private static DBManager manager = null;
    private static Context ct;
    /**
     * Shared cache keyed by group id, filled by loadAllGroups and by saveGroup.
     */
    public static HashMap<String, Group> mapCache = new HashMap<String, Group>();
    /**
     * Groups waiting to be written by the timer. Every access locks on this map, so a new save for
     * the same id replaces the pending entry.
     */
    private HashMap<String, Group> mapInsert;

    private GroupManager(Context context) {
    	// A null context falls back to the application-wide AppContext, so broadcasts still have a
    	// sender.
    	if(context == null){
    		ct = AppContext.getInstance();
    	}else {
        	ct = context.getApplicationContext();
		}
        manager = DBManager.getInstance(context);
        // startTimer creates mapInsert, which saveGroup and removeGroup lock on. It therefore has
        // to run in the constructor before either can be called.
        startTimer();
    }

    // 初始化
    public static GroupManager getInstance(Context context) {
        if (groupManager == null)
            groupManager = new GroupManager(context);
        return groupManager;
    }


    public List<Group> getGroups(int type) {
        // An empty cache triggers a database load. If the table has no rows for this user, every
        // call queries again.
        if (mapCache.isEmpty()) {
            loadAllGroups();
        }
        List<Group> list = new ArrayList<Group>();
        for (Group g: mapCache.values()) {
            // Only groups of the requested type are returned. For example, with cached types 1, 2
            // and 1, a request for 1 returns two groups.
            if (g.type == type) {
                list.add(g);
            }
        }
        return list;
    }


    // 初始化获取群聊
    private void loadAllGroups() {
        SQLiteTemplate st = SQLiteTemplate.getInstance(manager,
                false);
        if (st != null) {
            // The mapper fills mapCache as a side effect of reading each row, and the returned
            // list is not used.
            st.queryForList(new SQLiteTemplate.RowMapper<Group>() {
                        @Override
                        public Group mapRow(Cursor cursor, int index) {
                            String id = cursor.getString(cursor.getColumnIndex("id"));
                            String name = cursor.getString(cursor.getColumnIndex("name"));
                            String creater = cursor.getString(cursor.getColumnIndex("creater"));
                            int type = cursor.getInt(cursor.getColumnIndex("type"));
                            Group group = new Group(id, name, type);
                            group.creater = creater;
                            mapCache.put(group.id, group);
                            return group;
                        }
                    }, "SELECT [id],[name],[creater],[type]"
                            + " FROM [im_group] WHERE [cur_user]=?",
                    new String[]{MsgSyncCenter.getInstance(ct).getHttpUser() + ""});
        }
    }


    // 保存群聊
    public void saveGroups(List<Group> groups, int type) {
        // Each group passes through saveGroup, which queues it and broadcasts once per group. One
        // final broadcast follows the loop.
        for (Group group: groups) {
            saveGroup(group);
            mapCache.put(group.id, group);
        }
        ct.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_GROUPS));
    }


    public Group getGroup(String groupId) {
        if (mapCache.isEmpty()) {
            loadAllGroups();
        }
        return mapCache.get(groupId);
    }


    // 添加群聊
    public void saveGroup(Group group) {
        // This changes the in-memory cache, queues the group for the database, then notifies listeners.
        mapCache.put(group.id, group);
        synchronized (mapInsert) {
            mapInsert.put(group.id, group);
        }
        if (ct != null) {
            ct.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_GROUPS));
        }
    }


    // 删除群聊
    public void removeGroup(String groupId) {
        // The group is removed from the cache and the pending queue before its row is deleted, so
        // the timer does not write it back from the queue.
        Group group = mapCache.remove(groupId);
        synchronized (mapInsert) {
            mapInsert.remove(groupId);
        }
        SQLiteTemplate.getInstance(manager, false).deleteByCondition("im_group", "[id]=? and [cur_user]=?",
                new String[]{groupId, MsgSyncCenter.getInstance(ct).getHttpUser() + ""});
        // 0 marks a group that was not cached. In that case the "type" extra is left out of the
        // intent.
        int groupType = 0;
        if (group != null) {
            // 清除聊天内容和聊天通知
            MessageManager.getInstance(ct).delMessageById(groupId,
                    group.type);
            NoticeManager.getInstance(ct).delChatNoticeHisWithSb(
                    groupId, 2);
            groupType = group.type;
        }

        Intent intent = new Intent(IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE);
        intent.putExtra("id", groupId);
        if (groupType != 0) {
            intent.putExtra("type", groupType);
        }
        ct.sendBroadcast(intent);
        ct.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_MSG_COUNT));
        ct.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_GROUPS));
        //跳出
        Intent intent2 = new Intent(IMPubConstant.ACTION_EXIT_GROUP);
        intent2.putExtra("id", groupId);
        ct.sendBroadcast(intent2);
    }


    // 清空群聊
    public void removeAll() {
        // Only the cache is cleared. Queued writes and database rows remain, so the next read
        // reloads from the table.
        mapCache.clear();
    }


    // 启动线程通知插入数据库
    private void startTimer() {
        mapInsert = new HashMap<String, Group>();
        // Arguments 20 and 1000 give a first run after 20 ms, then a run every 1000 ms with fixed
        // delay, all on the Timer's own thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                List<Group> listGroups = new ArrayList<Group>();
                // The queue is copied and cleared under the lock, so the database writes below
                // happen outside it and saveGroup does not wait on them.
                synchronized (mapInsert) {
                    if (mapInsert.isEmpty()) {
                        return;
                    } else {
                        listGroups.addAll(mapInsert.values());
                    }
                    mapInsert.clear();
                }
                for (Group group: listGroups) {
                    SQLiteTemplate st = SQLiteTemplate.getInstance(
                            manager, false);
                    ContentValues cv = new ContentValues();
                    // The current user is read at flush time, not when the group was queued.
                    cv.put("cur_user", MsgSyncCenter.getInstance(ct).getHttpUser() + "");
                    cv.put("id", group.id);
                    cv.put("name", group.name);
                    cv.put("type", group.type);
                    cv.put("creater", group.creater);
                    // Deleting by id and user before inserting leaves one row per group for each
                    // user.
                    st.deleteByCondition("im_group", "[id]=? and [cur_user]=?", new String[]{group.id,MsgSyncCenter.getInstance(ct).getHttpUser() + ""});
                    st.insert("im_group", cv);
                }
            }
        }, 20, 1000);
    }
}
