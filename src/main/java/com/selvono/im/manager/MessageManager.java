package com.selvono.im.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.im.db.SQLiteTemplate.RowMapper;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.util.IMPubConstant;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that stores chat messages in the im_msg_his table. New messages wait in mapInsert and
 * a timer writes them about once a second. Every public method locks on mapInsert, so database
 * reads, writes and the flush never overlap, and maxServerId only changes under that lock.
 */
public class MessageManager {
    private static MessageManager messageManager = null;
    private static DBManager manager = null;
    /**
     * Messages saved but not yet written, keyed by localId followed by curUser. It is created in
     * startTimer, so the constructor must call startTimer before anything locks on it.
     */
    private HashMap<String, IMMessage> mapInsert;
    private Context mContext;
    /**
     * Highest server_id seen so far. It is static, so all users share it. Locally created messages
     * get the next value after it.
     */
    private static long maxServerId = -1;

    /**
     * startTimer creates mapInsert. It must run here, before getInstance locks on mapInsert, or
     * that lock would be taken on null.
     */
    private MessageManager(Context context) {
        mContext = context;
        manager = DBManager.getInstance(context);
        startTimer();
    }

    /**
     * The first call builds the instance and seeds maxServerId from the table. Later calls return
     * the same instance and ignore the context passed in.
     */
    public static MessageManager getInstance(Context context) {
        if (messageManager != null)
            return messageManager;
        messageManager = new MessageManager(context);

        // The timer may already be running 20 ms after construction, so the seed query takes the
        // same lock as the flush.
        synchronized (messageManager.mapInsert) {
            SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);

            // MAX(server_id) covers every row in the table, not just the current user's rows. The
            // seed is therefore the largest id across all accounts.
            maxServerId = st.queryForObject(new SQLiteTemplate.RowMapper<Integer>() {

                @Override
                public Integer mapRow(Cursor cursor, int rowNum) {
                    return cursor.getInt(cursor.getColumnIndex("rowCount"));
                }

            }, "SELECT MAX(server_id) AS [rowCount] FROM [im_msg_his]", null);
        }
        return messageManager;
    }

    /**
     * Starts the flush. The first run comes after 20 ms and then one runs every 1000 ms. A message
     * saved now can take up to about a second to reach the table.
     */
    private void startTimer() {
        mapInsert = new HashMap<String, IMMessage>();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                List<IMMessage> tmp = new ArrayList<IMMessage>();
                // The whole flush holds the lock. A query therefore never sees a message after it
                // has left mapInsert but before its row is inserted.
                synchronized (mapInsert) {
                    if (mapInsert.isEmpty()) {
                        return;
                    }
                    tmp.addAll(mapInsert.values());
                    SQLiteTemplate st = SQLiteTemplate.getInstance(manager,
                            false);
                    // The map is cleared after the inserts. If an insert throws, the exception is
                    // logged, the timer keeps running and the batch is written again next time.
                    try {
                        for (IMMessage msg : tmp) {
                            // Deleting the matching row first makes the insert act as a replace.
                            // Saving the same cur_user, local_id and send_flag again overwrites the
                            // stored message instead of adding a second row.
                            st.deleteByCondition(
                                    "im_msg_his",
                                    "[cur_user]=? AND [local_id]=? AND [send_flag]=?",
                                    new String[]{
                                            msg.curUser,
                                            msg.localId,
                                            msg.sendFlag ? "1" : "0"});
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("cur_user", msg.curUser);
                            contentValues.put("server_id", msg.serviceId);
                            contentValues.put("local_id", msg.localId);
                            contentValues.put("tagert_id", msg.targetId);
                            contentValues.put("send_flag", msg.sendFlag ? 1 : 0);
                            // Every write resets show_flag to 0, so a rewritten message is shown again
                            // by the show_flag query in getFirstUnReadMessageAndAtMeMessageListById.
                            contentValues.put("show_flag", 0);
                            contentValues.put("sender_id", msg.senderId);
                            contentValues.put("time", msg.time);
                            contentValues.put("content", msg.content.toString());
                            contentValues.put("send_status", msg.sendStatus);
                            contentValues.put("his_flag", msg.hisFlag);
                            contentValues.put("file_id", msg.fileId);
                            contentValues.put("readFlag", msg.readFlag);
                            contentValues.put("target_type", msg.targetType);
                            contentValues.put("virtual_id", msg.virtualId);

                            String type = msg.content.optString(
                                    "type", "IM_txt");
                            if (!"IM_txt".equals(type)) {
                                contentValues.put("time", msg.time);
                            }
                            // 文本内容单独存一列，供搜索使用
                            contentValues.put("txt_content",
                                    msg.content.optString("content", ""));
                            st.insert("im_msg_his", contentValues);
                        }
                        mapInsert.clear();
                    } catch (Exception e) {
                        LogUtil.exception(e);
                    }
                }
            }
        }, 20, 1000);
    }

    /**
     * Queues a message for the next flush. A serviceId of -1 means the server has not assigned one
     * yet.
     */
    public void saveIMMessage(IMMessage msg) {
        synchronized (mapInsert) {
            // curUser is always replaced with the current HTTP user, whatever the caller set.
            msg.curUser = MsgSyncCenter.getInstance(mContext).getHttpUser() + "";
            // For example, if maxServerId is 41, an unassigned message gets 42 and the maximum
            // becomes 42. If a message arrives with 50, the maximum becomes 50 and the next local
            // message gets 51.
            if (-1 == msg.serviceId) {
                msg.serviceId = ++maxServerId;
            } else if (msg.serviceId > maxServerId) {
                maxServerId = msg.serviceId;
            }
            // The key has no send_flag. Two saves with the same localId before a flush keep only
            // the last one, even if one was sent and one received.
            mapInsert.put(msg.localId + msg.curUser, msg);
        }
    }

    /**
     * Older history before an anchor. It returns rows with server_id strictly below serviceId,
     * newest first. page is the row count for the LIMIT, not a page number. For example, serviceId
     * 100 and page 20 return up to 20 rows from 99 downward. Messages still waiting in mapInsert
     * are not returned.
     */
    public List<IMMessage> getMessageListById(String id, long serviceId,
                                              int page, int targetType) {
        synchronized (mapInsert) {
            SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
            return st.queryForList(
                    new RowMapper<IMMessage>() {

                        @Override
                        public IMMessage mapRow(Cursor cursor, int rowNum) {
                            String localId = cursor.getString(cursor
                                    .getColumnIndex("local_id"));
                            long serviceId = cursor.getLong(cursor
                                    .getColumnIndex("server_id"));
                            String targetId = cursor.getString(cursor
                                    .getColumnIndex("tagert_id"));
                            boolean sendFlag = cursor.getInt(cursor
                                    .getColumnIndex("send_flag")) > 0 ? true
                                    : false;
                            String senderId = cursor.getString(cursor
                                    .getColumnIndex("sender_id"));
                            long time = cursor.getLong(cursor
                                    .getColumnIndex("time"));
                            // If the stored content is not valid JSON, the message keeps this
                            // empty object and the error is only logged.
                            JSONObject content = new JSONObject();
                            try {
                                content = new JSONObject(cursor.getString(cursor
                                        .getColumnIndex("content")));
                            } catch (JSONException e) {
                                LogUtil.exception(e);
                            }
                            int sendStatus = cursor.getInt(cursor
                                    .getColumnIndex("send_status"));
                            IMMessage msg = new IMMessage(localId, serviceId,
                                    targetId, sendFlag, senderId, time, content,
                                    sendStatus);

                            msg.hisFlag = cursor.getInt(cursor
                                    .getColumnIndex("his_flag"));
                            msg.fileId = cursor.getInt(cursor
                                    .getColumnIndex("file_id"));
                            msg.readFlag = cursor.getInt(cursor
                                    .getColumnIndex("readFlag"));
                            msg.unReadNumber = cursor.getInt(cursor
                                    .getColumnIndex("unReadCount"));
                            msg.targetType = cursor.getInt(cursor
                                    .getColumnIndex("target_type"));
                            msg.virtualId = cursor.getString(cursor
                                    .getColumnIndex("virtual_id"));

                            // One broadcast goes out for every row mapped, so a 20-row page sends
                            // 20 broadcasts.
                            mContext.sendBroadcast(new Intent(
                                    IMPubConstant.ACTION_UPDATE_MSG_COUNT));
                            return msg;
                        }
                    },

                    "SELECT [local_id], [server_id], [tagert_id], [send_flag], [sender_id], [time], [content], [send_status], [his_flag], [file_id], [readFlag], [unReadCount], [target_type], [virtual_id] FROM [im_msg_his] WHERE [cur_user]=? AND [tagert_id]=? AND [server_id]<? AND [target_type]=? "
                            + "ORDER BY [server_id] DESC LIMIT 0 , ? ",
                    new String[]
                            {
                                    MsgSyncCenter.getInstance(mContext)
                                            .getHttpUser() + "", id,
                                    serviceId + "", targetType + "", page + ""
                            });
        }
    }

    /**
     * Same columns as the method above, but forward from the anchor. server_id >= serviceId in
     * ascending order, so the anchor row itself is included.
     */
    public List<IMMessage> getMessageListByFirstId(String id, long serviceId,
                                                   int page, int targetType) {
        synchronized (mapInsert) {
            SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
            return st.queryForList(
                    new RowMapper<IMMessage>() {

                        @Override
                        public IMMessage mapRow(Cursor cursor, int rowNum) {
                            String localId = cursor.getString(cursor
                                    .getColumnIndex("local_id"));
                            long serviceId = cursor.getLong(cursor
                                    .getColumnIndex("server_id"));
                            String targetId = cursor.getString(cursor
                                    .getColumnIndex("tagert_id"));
                            boolean sendFlag = cursor.getInt(cursor
                                    .getColumnIndex("send_flag")) > 0 ? true
                                    : false;
                            String senderId = cursor.getString(cursor
                                    .getColumnIndex("sender_id"));
                            long time = cursor.getLong(cursor
                                    .getColumnIndex("time"));
                            JSONObject content = new JSONObject();
                            try {
                                content = new JSONObject(cursor.getString(cursor
                                        .getColumnIndex("content")));
                            } catch (JSONException e) {
                                LogUtil.exception(e);
                            }
                            int sendStatus = cursor.getInt(cursor
                                    .getColumnIndex("send_status"));
                            IMMessage msg = new IMMessage(localId, serviceId,
                                    targetId, sendFlag, senderId, time, content,
                                    sendStatus);

                            msg.hisFlag = cursor.getInt(cursor
                                    .getColumnIndex("his_flag"));
                            msg.fileId = cursor.getInt(cursor
                                    .getColumnIndex("file_id"));
                            msg.readFlag = cursor.getInt(cursor
                                    .getColumnIndex("readFlag"));
                            msg.unReadNumber = cursor.getInt(cursor
                                    .getColumnIndex("unReadCount"));
                            msg.targetType = cursor.getInt(cursor
                                    .getColumnIndex("target_type"));
                            msg.virtualId = cursor.getString(cursor
                                    .getColumnIndex("virtual_id"));
                            mContext.sendBroadcast(new Intent(
                                    IMPubConstant.ACTION_UPDATE_MSG_COUNT));
                            return msg;
                        }
                    },
                    "SELECT [local_id], [server_id], [tagert_id], [send_flag], [sender_id], [time], [content], [send_status], [his_flag], [file_id], [readFlag], [unReadCount], [target_type], [virtual_id] FROM [im_msg_his] WHERE [cur_user]=? AND [tagert_id]=? AND [server_id]>=? AND [target_type]=? "
                            + "ORDER BY [server_id]  LIMIT 0 , ? ",
                    new String[]
                            {
                                    MsgSyncCenter.getInstance(mContext)
                                            .getHttpUser() + "", id,
                                    serviceId + "", targetType + "", page + ""
                            });
        }
    }

    // 取某个会话中server_id大于lastId的记录，按server_id升序
    public List<IMMessage> getMessageListBylastId(String id, long lastId,
                                                  int page, int targetType) {
        // Unlike getMessageListByFirstId, this uses a strict >, so the row with server_id equal to
        // lastId is left out.
        synchronized (mapInsert) {
            SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
            return st.queryForList(
                    new RowMapper<IMMessage>() {

                        @Override
                        public IMMessage mapRow(Cursor cursor, int rowNum) {
                            String localId = cursor.getString(cursor
                                    .getColumnIndex("local_id"));
                            long serviceId = cursor.getLong(cursor
                                    .getColumnIndex("server_id"));
                            String targetId = cursor.getString(cursor
                                    .getColumnIndex("tagert_id"));
                            boolean sendFlag = cursor.getInt(cursor
                                    .getColumnIndex("send_flag")) > 0 ? true
                                    : false;
                            String senderId = cursor.getString(cursor
                                    .getColumnIndex("sender_id"));
                            long time = cursor.getLong(cursor
                                    .getColumnIndex("time"));
                            JSONObject content = new JSONObject();
                            try {
                                content = new JSONObject(cursor.getString(cursor
                                        .getColumnIndex("content")));
                            } catch (JSONException e) {
                                LogUtil.exception(e);
                            }
                            int sendStatus = cursor.getInt(cursor
                                    .getColumnIndex("send_status"));
                            IMMessage msg = new IMMessage(localId, serviceId,
                                    targetId, sendFlag, senderId, time, content,
                                    sendStatus);

                            msg.hisFlag = cursor.getInt(cursor
                                    .getColumnIndex("his_flag"));
                            msg.fileId = cursor.getInt(cursor
                                    .getColumnIndex("file_id"));
                            msg.readFlag = cursor.getInt(cursor
                                    .getColumnIndex("readFlag"));
                            msg.unReadNumber = cursor.getInt(cursor
                                    .getColumnIndex("unReadCount"));
                            msg.targetType = cursor.getInt(cursor
                                    .getColumnIndex("target_type"));
                            msg.virtualId = cursor.getString(cursor
                                    .getColumnIndex("virtual_id"));

                            mContext.sendBroadcast(new Intent(
                                    IMPubConstant.ACTION_UPDATE_MSG_COUNT));
                            return msg;
                        }
                    },
                    "SELECT [local_id], [server_id], [tagert_id], [send_flag], [sender_id], [time], [content], [send_status], [his_flag], [file_id], [readFlag], [unReadCount], [target_type], [virtual_id] FROM [im_msg_his] WHERE [cur_user]=? AND [tagert_id]=? AND [server_id]>? AND [target_type]=? "
                            + "ORDER BY [server_id]  LIMIT 0 , ? ",
                    new String[]
                            {
                                    MsgSyncCenter.getInstance(mContext)
                                            .getHttpUser() + "", id,
                                    lastId + "", targetType + "", page + ""
                            });
        }
    }

    // 查询未读消息返回消息列表
    public List<IMMessage> getUnReadMessageListById(String id, long serviceId) {
        // Returns received messages (send_flag = 0) whose readFlag is not 1, for one target and
        // the current user, in no particular order. target_type and virtual_id are neither
        // filtered nor read.
        synchronized (mapInsert) {
            SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
            return st.queryForList(
                    new RowMapper<IMMessage>() {

                        @Override
                        public IMMessage mapRow(Cursor cursor, int rowNum) {
                            String localId = cursor.getString(cursor
                                    .getColumnIndex("local_id"));
                            long serviceId = cursor.getLong(cursor
                                    .getColumnIndex("server_id"));
                            String targetId = cursor.getString(cursor
                                    .getColumnIndex("tagert_id"));
                            boolean sendFlag = cursor.getInt(cursor
                                    .getColumnIndex("send_flag")) > 0 ? true
                                    : false;
                            String senderId = cursor.getString(cursor
                                    .getColumnIndex("sender_id"));
                            long time = cursor.getLong(cursor
                                    .getColumnIndex("time"));
                            JSONObject content = new JSONObject();
                            try {
                                content = new JSONObject(cursor.getString(cursor
                                        .getColumnIndex("content")));
                            } catch (JSONException e) {
                                LogUtil.exception(e);
                            }
                            int sendStatus = cursor.getInt(cursor
                                    .getColumnIndex("send_status"));
                            IMMessage msg = new IMMessage(localId, serviceId,
                                    targetId, sendFlag, senderId, time, content,
                                    sendStatus);

                            msg.hisFlag = cursor.getInt(cursor
                                    .getColumnIndex("his_flag"));
                            msg.fileId = cursor.getInt(cursor
                                    .getColumnIndex("file_id"));
                            msg.readFlag = cursor.getInt(cursor
                                    .getColumnIndex("readFlag"));
                            msg.unReadNumber = cursor.getInt(cursor
                                    .getColumnIndex("unReadCount"));
                            mContext.sendBroadcast(new Intent(
                                    IMPubConstant.ACTION_UPDATE_MSG_COUNT));
                            return msg;
                        }
                    },
                    "SELECT [local_id], [server_id], [tagert_id], [send_flag], [sender_id], [time], [content], [send_status], [his_flag], [file_id], [readFlag], [unReadCount] FROM [im_msg_his] WHERE [cur_user]=? AND [tagert_id]=?  AND [readFlag] != 1 AND [send_flag] = 0",
                    new String[]
                            {
                                    MsgSyncCenter.getInstance(mContext)
                                            .getHttpUser() + "", id
                            });
        }
    }

    //返回第一条的实体和@我的实体
    public HashMap<String, List<IMMessage>> getFirstUnReadMessageAndAtMeMessageListById(
            String id, long serviceId, int unRead) {
        // The current user's display name is built into the LIKE pattern for @ mentions further
        // down.
        synchronized (mapInsert) {
            String myName = UserManager.getInstance(mContext)
                    .getUserById(
                            MsgSyncCenter.getInstance(mContext).getHttpUser())
                    .getName();
            // Turns a count into a zero-based offset. For example, unRead 5 becomes offset 4,
            // which selects the 5th newest received unshown message. A value of 0 or below is left
            // unchanged.
            unRead = unRead > 0 ? unRead - 1 : unRead;
            SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
            // This returns at most one row. It filters on show_flag, while the mention query
            // filters on readFlag.
            List<IMMessage> firstList = st
                    .queryForList(
                            new RowMapper<IMMessage>() {

                                @Override
                                public IMMessage mapRow(Cursor cursor,
                                                        int rowNum) {
                                    String localId = cursor.getString(cursor
                                            .getColumnIndex("local_id"));
                                    long serviceId = cursor.getLong(cursor
                                            .getColumnIndex("server_id"));
                                    String targetId = cursor.getString(cursor
                                            .getColumnIndex("tagert_id"));
                                    boolean sendFlag = cursor
                                            .getInt(cursor
                                                    .getColumnIndex("send_flag")) > 0 ? true
                                            : false;
                                    String senderId = cursor.getString(cursor
                                            .getColumnIndex("sender_id"));
                                    long time = cursor.getLong(cursor
                                            .getColumnIndex("time"));
                                    JSONObject content = new JSONObject();
                                    try {
                                        content = new JSONObject(cursor
                                                .getString(cursor
                                                        .getColumnIndex("content")));
                                    } catch (JSONException e) {
                                        LogUtil.exception(e);
                                    }
                                    int sendStatus = cursor.getInt(cursor
                                            .getColumnIndex("send_status"));
                                    IMMessage msg = new IMMessage(localId,
                                            serviceId, targetId, sendFlag,
                                            senderId, time, content, sendStatus);

                                    msg.hisFlag = cursor.getInt(cursor
                                            .getColumnIndex("his_flag"));
                                    msg.fileId = cursor.getInt(cursor
                                            .getColumnIndex("file_id"));
                                    msg.readFlag = cursor.getInt(cursor
                                            .getColumnIndex("readFlag"));
                                    msg.unReadNumber = cursor.getInt(cursor
                                            .getColumnIndex("unReadCount"));
                                    msg.virtualId = cursor.getString(cursor
                                            .getColumnIndex("virtual_id"));
                                    mContext.sendBroadcast(new Intent(
                                            IMPubConstant.ACTION_UPDATE_MSG_COUNT));
                                    return msg;
                                }
                            },
                            "SELECT [local_id], [server_id], [tagert_id], [send_flag], [show_flag], [sender_id], [time], [content], [send_status], [his_flag], [file_id], [readFlag], [unReadCount], [virtual_id] FROM [im_msg_his] WHERE [cur_user]=? AND [tagert_id]=?  AND [show_flag] != 1 AND [send_flag] = 0 "
                                    + "ORDER BY [server_id] DESC LIMIT ? , 1 ",
                            new String[]
                                    {
                                            MsgSyncCenter.getInstance(mContext)
                                                    .getHttpUser() + "", id,
                                            unRead + ""
                                    });
            // The patterns are matched against the raw JSON text in content, not txt_content. Any
            // received unread message whose JSON contains "@" followed by the name, or the
            // all-members mention, is counted. A name containing % or _ acts as a wildcard.
            List<IMMessage> aboutMe = st
                    .queryForList(
                            new RowMapper<IMMessage>() {

                                @Override
                                public IMMessage mapRow(Cursor cursor,
                                                        int rowNum) {
                                    String localId = cursor.getString(cursor
                                            .getColumnIndex("local_id"));
                                    long serviceId = cursor.getLong(cursor
                                            .getColumnIndex("server_id"));
                                    String targetId = cursor.getString(cursor
                                            .getColumnIndex("tagert_id"));
                                    boolean sendFlag = cursor
                                            .getInt(cursor
                                                    .getColumnIndex("send_flag")) > 0 ? true
                                            : false;
                                    String senderId = cursor.getString(cursor
                                            .getColumnIndex("sender_id"));
                                    long time = cursor.getLong(cursor
                                            .getColumnIndex("time"));
                                    JSONObject content = new JSONObject();
                                    try {
                                        content = new JSONObject(cursor
                                                .getString(cursor
                                                        .getColumnIndex("content")));
                                    } catch (JSONException e) {
                                        LogUtil.exception(e);
                                    }
                                    int sendStatus = cursor.getInt(cursor
                                            .getColumnIndex("send_status"));
                                    IMMessage msg = new IMMessage(localId,
                                            serviceId, targetId, sendFlag,
                                            senderId, time, content, sendStatus);

                                    msg.hisFlag = cursor.getInt(cursor
                                            .getColumnIndex("his_flag"));
                                    msg.fileId = cursor.getInt(cursor
                                            .getColumnIndex("file_id"));
                                    msg.readFlag = cursor.getInt(cursor
                                            .getColumnIndex("readFlag"));
                                    msg.unReadNumber = cursor.getInt(cursor
                                            .getColumnIndex("unReadCount"));
                                    msg.virtualId = cursor.getString(cursor
                                            .getColumnIndex("virtual_id"));
                                    mContext.sendBroadcast(new Intent(
                                            IMPubConstant.ACTION_UPDATE_MSG_COUNT));
                                    return msg;
                                }
                            },
                            "SELECT [local_id], [server_id], [tagert_id], [send_flag], [sender_id], [time], [content], [send_status], [his_flag], [file_id], [readFlag], [unReadCount], [virtual_id] FROM [im_msg_his] WHERE [cur_user]=? AND [tagert_id]=?  AND [readFlag] != 1 AND [send_flag] = 0 AND ([content] LIKE ? OR [content] LIKE ?)",
                            new String[]
                                    {
                                            MsgSyncCenter.getInstance(mContext)
                                                    .getHttpUser() + "", id,
                                            "%@" + myName + "%", "%@所有人%"

                                    });

            // Callers read the results under the keys "firstList" and "atMeList". Either list can
            // be empty.
            HashMap<String, List<IMMessage>> map = new HashMap<String, List<IMMessage>>();
            map.put("firstList", firstList);
            map.put("atMeList", aboutMe);

            return map;
        }
    }

    // 标记消息发送成功，消息仍在缓存中时直接修改缓存
    public void sendSecuss(String localId, long time, long id, String virtualId) {
        // Marks an outgoing message as sent with its server id and time. A message still waiting
        // in mapInsert is changed in memory, and the flush writes the new values.
        synchronized (mapInsert) {
            IMMessage message = mapInsert.get(localId
                    + MsgSyncCenter.getInstance(mContext).getHttpUser());
            // The update is limited to send_flag = 1, so a received message with the same local_id
            // is left alone.
            if (null == message) {
                SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
                ContentValues contentValues = new ContentValues();
                contentValues.put("send_status", 1);
                contentValues.put("server_id", id);
                contentValues.put("time", time);
                contentValues.put("virtual_id", virtualId);
                st.update(
                        "im_msg_his",
                        contentValues,
                        "[cur_user]=? AND [local_id]=? AND [send_flag]=1",
                        new String[]
                                {
                                        MsgSyncCenter.getInstance(mContext)
                                                .getHttpUser() + "", localId
                                                + ""
                                });
            } else {
                // A send_status of 1 means success here. sendFail uses -1.
                message.sendStatus = 1;
                message.serviceId = id;
                message.time = time;
            }
        }
    }

    /**
     * Sets send_status to -1 on the current user's stored outgoing row with this localId. Only the
     * table is touched.
     */
    public void sendFail(String localId) {
        synchronized (mapInsert) {
            SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
            ContentValues contentValues = new ContentValues();
            contentValues.put("send_status", -1);
            st.update("im_msg_his", contentValues,
                    "[cur_user]=? AND [local_id]=? AND [send_flag]=1",
                    new String[]
                            {
                                    MsgSyncCenter.getInstance(mContext)
                                            .getHttpUser() + "", localId + ""
                            });
        }
    }

    /**
     * Sets readFlag to 1 for every stored row of the current user with this localId, whether sent
     * or received.
     */
    public void isRead(String localId) {
        synchronized (mapInsert) {
            Log.d("androidxx", "置为已读" + localId);
            SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
            ContentValues contentValues = new ContentValues();
            contentValues.put("readFlag", 1);
            st.update(
                    "im_msg_his",
                    contentValues,
                    "[cur_user]=? AND [local_id]=? ",
                    new String[]
                            {
                                    MsgSyncCenter.getInstance(mContext)
                                            .getHttpUser() + "",
                                    localId + ""
                            });
        }
    }

    /**
     * Hides everything up to and including this server id. It sets show_flag on all of the current
     * user's rows with server_id <= id, in every conversation.
     */
    public void isShow(long id) {
        synchronized (mapInsert) {
            Log.e("id", id + "");
            SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
            ContentValues contentValues = new ContentValues();
            contentValues.put("show_flag", 1);
            st.update(
                    "im_msg_his",
                    contentValues,
                    "[cur_user]=? AND [server_id]<=? ",

                    new String[]
                            {
                                    MsgSyncCenter.getInstance(mContext)
                                            .getHttpUser() + "", id + ""
                            });
        }
    }

    /**
     * Stores the count in unReadCount. The history queries read it back into unReadNumber.
     */
    public void unReadCount(int count, String localId) {
        synchronized (mapInsert) {
            SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
            ContentValues contentValues = new ContentValues();
            contentValues.put("unReadCount", count);
            st.update(
                    "im_msg_his",
                    contentValues,
                    "[cur_user]=? AND [local_id]=? ",
                    new String[]
                            {
                                    MsgSyncCenter.getInstance(mContext)
                                            .getHttpUser() + "",
                                    localId + ""
                            });
        }
    }

    // 判断消息是否已存在
    public boolean exist(String local_id) {
        // Reuses MAX(server_id), so a row is counted as existing only if its server_id is above
        // zero. A message still waiting in mapInsert is not seen.
        synchronized (mapInsert) {
            SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
            int count = st
                    .queryForObject(
                            new RowMapper<Integer>() {

                                @Override
                                public Integer mapRow(Cursor cursor, int rowNum) {
                                    return cursor.getInt(cursor
                                            .getColumnIndex("rowCount"));
                                }

                            },
                            "SELECT MAX(server_id) AS [rowCount] FROM [im_msg_his] WHERE [cur_user]=? AND [local_id]=?",
                            new String[]
                                    {
                                            MsgSyncCenter.getInstance(mContext)
                                                    .getHttpUser() + "",
                                            local_id
                                    });
            // For example, a stored row with server_id 0 gives false.
            return count > 0;
        }
    }

    /**
     * Removes a whole conversation for the current user, with its messages still waiting in
     * mapInsert.
     */
    public void delMessageById(String id, int targetType) {
        synchronized (mapInsert) {
            for (Iterator<IMMessage> it = mapInsert.values().iterator(); it.hasNext();) {
                IMMessage m = it.next();
                if (id.equals(m.targetId) && m.targetType == targetType) {
                    it.remove();
                }
            }
            SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
            st.deleteByCondition(
                    "im_msg_his",
                    "[cur_user]=? AND [tagert_id]=? AND [target_type]=?",
                    new String[]
                            {
                                    MsgSyncCenter.getInstance(mContext)
                                            .getHttpUser() + "", id + "",
                                    targetType + ""
                            });
        }
    }

    // 根据serverId删除当前msg
    public void delMessageByserverId(String id) {
        // The delete has no cur_user condition, so rows with this server_id are removed for every
        // account.
        synchronized (mapInsert) {
            SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
            st.deleteByCondition("im_msg_his", "[server_id]=?",
                    new String[]{id});
        }
    }

    /**
     * Full-text search over txt_content, grouped per target. Each result holds "type" (1 for a
     * group, 0 otherwise), "count" and "id". % or _ in data act as LIKE wildcards.
     */
    public List<JSONObject> matchDatas(String data) {
        synchronized (mapInsert) {
            SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
            List<JSONObject> list = st
                    .queryForList(
                            new RowMapper<JSONObject>() {
                                @Override
                                public JSONObject mapRow(Cursor cursor,
                                                         int rowNum) {
                                    // The content read below comes from one row of the group,
                                    // chosen by SQLite. The group and customer-service checks
                                    // therefore depend on that one row.
                                    JSONObject json = new JSONObject();
                                    try {
                                        int count = cursor.getInt(cursor
                                                .getColumnIndex("count"));
                                        String targertId = cursor.getString(cursor
                                                .getColumnIndex("tagert_id"));
                                        JSONObject content = new JSONObject(
                                                cursor.getString(cursor
                                                        .getColumnIndex("content")));
                                        String type = content.optString(
                                                "mk", "chat");
                                        Boolean b = content
                                                .optBoolean(
                                                        "isCustomerService",
                                                        false);
                                        Boolean isCusto = content
                                                .optBoolean(
                                                        "isCust",
                                                        false);
                                        // Customer-service conversations map to null here, and the
                                        // loop below drops them. If content fails to parse, the
                                        // exception is caught and an empty object is returned,
                                        // which the loop keeps.
                                        if (b || isCusto) {
                                            json = null;
                                        } else if ("group".equalsIgnoreCase(type)) {
                                            json.put("type", 1);
                                            json.put("count", count);
                                            json.put("id", targertId);
                                        } else {
                                            json.put("type", 0);
                                            json.put("count", count);
                                            json.put("id", targertId);
                                        }
                                    } catch (JSONException e) {
                                        LogUtil.exception(e);
                                    }
                                    return json;
                                }
                            },
                            "SELECT COUNT(*) AS [count], [content], [tagert_id] FROM [im_msg_his] WHERE [cur_user]=? AND [txt_content] LIKE ? GROUP BY [tagert_id] ",
                            new String[]
                                    {
                                            MsgSyncCenter.getInstance(mContext)
                                                    .getHttpUser() + "",
                                            "%" + data + "%"
                                    });
            // Removes the null rows produced for customer-service targets.
            List<JSONObject> result = new ArrayList<JSONObject>();
            for (JSONObject obj : list) {
                if (obj != null) {
                    result.add(obj);
                }
            }
            return result;
        }
    }

    /* 将消息ID由localId更新为virtualMsgId */
    public void updateLocalId(String localId, String virtualMsgId) {
        // Renames a message's localId to virtualMsgId. The database branch matches local_id only,
        // so rows of every account with that id are renamed.
        synchronized (mapInsert) {
            IMMessage message = mapInsert.get(localId
                    + MsgSyncCenter.getInstance(mContext).getHttpUser());
            if (null == message) {
                SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
                ContentValues values = new ContentValues();
                values.put("local_id", virtualMsgId);
                st.update("im_msg_his", values, "[local_id]=?",
                        new String[]{localId});
            } else {
                // The map key still holds the old localId, so until the next flush, cache lookups
                // must use the old id. The flush then writes the new local_id.
                message.localId = virtualMsgId;
                Log.d("androidxx", "localId" + localId + "virtualMsgId"
                        + virtualMsgId);
            }
        }
    }

    /**
     * Replaces a message's JSON content. When the message is not pending, the stored update
     * matches local_id only, for every account, and txt_content is left as it was.
     */
    public void updateMessageContent(String localId, JSONObject msgContent) {
        synchronized (mapInsert) {
            IMMessage message = mapInsert.get(localId
                    + MsgSyncCenter.getInstance(mContext).getHttpUser());
            if (null == message) {
                SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
                ContentValues values = new ContentValues();
                values.put("content", msgContent.toString());
                st.update("im_msg_his", values, "[local_id]=?",
                        new String[]{localId});
            } else {
                message.content = msgContent;
            }
        }
    }

    /**
     * Looks in mapInsert first and falls back to the table. The table lookup matches local_id
     * only, with no cur_user condition.
     */
    public IMMessage getMessageByLocalId(String localId) {
        SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
        synchronized (mapInsert) {
            IMMessage msg = mapInsert.get(localId
                    + MsgSyncCenter.getInstance(mContext).getHttpUser());
            if (null == msg) {
                // local_id is not selected. The message is built with the localId argument
                // instead, and targetType, virtualId and unReadCount keep their defaults.
                msg = st.queryForObject(
                        new RowMapper<IMMessage>() {

                            @Override
                            public IMMessage mapRow(Cursor cursor, int rowNum) {
                                long serviceId = cursor.getLong(cursor
                                        .getColumnIndex("server_id"));
                                String targetId = cursor.getString(cursor
                                        .getColumnIndex("tagert_id"));
                                boolean sendFlag = cursor.getInt(cursor
                                        .getColumnIndex("send_flag")) > 0 ? true
                                        : false;
                                String senderId = cursor.getString(cursor
                                        .getColumnIndex("sender_id"));
                                long time = cursor.getLong(cursor
                                        .getColumnIndex("time"));
                                JSONObject content = new JSONObject();
                                try {
                                    content = new JSONObject(cursor
                                            .getString(cursor
                                                    .getColumnIndex("content")));
                                } catch (JSONException e) {
                                    LogUtil.exception(e);
                                }
                                int sendStatus = cursor.getInt(cursor
                                        .getColumnIndex("send_status"));
                                IMMessage msg = new IMMessage(localId,
                                        serviceId, targetId, sendFlag, senderId,
                                        time, content, sendStatus);

                                msg.hisFlag = cursor.getInt(cursor
                                        .getColumnIndex("his_flag"));
                                msg.fileId = cursor.getInt(cursor
                                        .getColumnIndex("file_id"));
                                msg.readFlag = cursor.getInt(cursor
                                        .getColumnIndex("readFlag"));
                                return msg;
                            }
                        },
                        "SELECT [server_id], [tagert_id], [send_flag], [sender_id], [time], [content], [send_status], [his_flag], [file_id], [readFlag] FROM [im_msg_his] WHERE [local_id]=?",
                        new String[]{localId});
            }
            return msg;
        }
    }

    /**
     * Returns every stored message of one conversation for the current user, with no order, no
     * limit and no target_type filter. readFlag, unReadCount, target_type and virtual_id are not
     * read.
     */
    public List<IMMessage> getMessageListById(String id) {
        synchronized (mapInsert) {
            SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
            return st.queryForList(
                    new RowMapper<IMMessage>() {
                        @Override
                        public IMMessage mapRow(Cursor cursor, int rowNum) {
                            String localId = cursor.getString(cursor
                                    .getColumnIndex("local_id"));
                            long serviceId = cursor.getLong(cursor
                                    .getColumnIndex("server_id"));
                            String targetId = cursor.getString(cursor
                                    .getColumnIndex("tagert_id"));
                            boolean sendFlag = cursor.getInt(cursor
                                    .getColumnIndex("send_flag")) > 0 ? true
                                    : false;
                            String senderId = cursor.getString(cursor
                                    .getColumnIndex("sender_id"));
                            long time = cursor.getLong(cursor
                                    .getColumnIndex("time"));
                            JSONObject content = new JSONObject();
                            try {
                                content = new JSONObject(cursor.getString(cursor
                                        .getColumnIndex("content")));
                            } catch (JSONException e) {
                                LogUtil.exception(e);
                            }
                            int sendStatus = cursor.getInt(cursor
                                    .getColumnIndex("send_status"));
                            IMMessage msg = new IMMessage(localId, serviceId,
                                    targetId, sendFlag, senderId, time, content,
                                    sendStatus);
                            msg.hisFlag = cursor.getInt(cursor
                                    .getColumnIndex("his_flag"));
                            msg.fileId = cursor.getInt(cursor
                                    .getColumnIndex("file_id"));
                            return msg;
                        }
                    },
                    "SELECT [local_id], [server_id], [tagert_id], [send_flag], [sender_id], [time], [content], [send_status], [his_flag], [file_id] "
                            + "FROM [im_msg_his] WHERE [cur_user]=? AND [tagert_id]=?",
                    new String[]
                            {
                                    MsgSyncCenter.getInstance(mContext)
                                            .getHttpUser() + "", id
                            });
        }
    }

    /**
     * 通过虚拟id,查找这条消息对应的localId
     */
    public String getMessageLocalIdByVirtualId(String VirtualId) {
        // Matches virtual_id across all accounts and returns the local_id from one matching row.
        synchronized (mapInsert) {
            SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
            String local_id = st
                    .queryForObject(
                            new RowMapper<String>() {

                                @Override
                                public String mapRow(Cursor cursor, int rowNum) {
                                    String localId = cursor.getString(cursor
                                            .getColumnIndex("local_id"));
                                    Log.d("androdxx", "localId---" + localId);
                                    return localId;
                                }
                            },
                            "SELECT [local_id] FROM [im_msg_his] WHERE [virtual_id]=?",
                            new String[]{VirtualId});

            return local_id;
        }

    }
}
