package com.selvono.im.util;

import com.selvono.AppContext;

/**
 * 功能说明：app基本常量
 */
public class IMPubConstant {
    /**
     * 1.action前缀
     */
    public static final String ACTION_PRE = AppContext.getInstance().getPackageName() + ".";
    /**
     * 2.action-更新用户列表
     */
    public static final String ACTION_UPDATE_USERS = ACTION_PRE + "update.users";
    /**
     * 3.action-更新用户状态
     */
    public static final String ACTION_USER_STATE = ACTION_PRE + "user.state";
    /**
     * 5.action-更新好友申请通知
     */
    public static final String ACTION_FRIEND_NOTICE = ACTION_PRE + "friend.notice";
    /**
     * 6.action-更新通知数目
     */
    public static final String ACTION_UPDATE_MSG_COUNT = ACTION_PRE + "update.msg.count";
    /**
     * 7.action-断线登陆
     */
    public static final String ACTION_DWLINE = ACTION_PRE + "dwline";
    /**
     * 11.action-接收到新消息
     */
    public static final String ACTION_NEW_MESSAGE = ACTION_PRE + "new.message";
    /**
     * 12.action-收到离线消息
     */
    public static final String ACTION_OFFLINE_MESSAGE = ACTION_PRE + "offline.message";
    /**
     * 13.action-刷新消息记录
     */
    public static final String ACTION_DELETE_HISTORY_MESSAGE = ACTION_PRE + "delete.history.message";
    /**
     * 14.action-更新消息状态
     */
    public static final String ACTION_UPDATE_MESSAGE_STATE = ACTION_PRE + "update.message.state";

    /**
     * 15.action-刷新历史聊天记录列表
     */
    public static final String ACTION_REFRESH_CHAT_MSG_LIST = ACTION_PRE + "refresh.chat.msg.list";
    /**
     * 16.action-更新通用消息通知数目
     */
    public static final String ACTION_UPDATE_NOTICE = ACTION_PRE + "update.notice";
    /**
     * 18.置顶
     */
    public static final String ACTION_TO_TOP = ACTION_PRE + "to.top";
    /**
     * 19.更新群组信息
     */
    public static final String ACTION_UPDATE_GROUPS = ACTION_PRE + "update.groups";
    /**
     * 20.退群
     */
    public static final String ACTION_EXIT_GROUP = ACTION_PRE + "exit.group";
    /**
     * 21.退出
     */
    public static final String ACTION_EXIT = ACTION_PRE + "exit";
    /**
     * 22.保存草稿
     */
    public static final String ACTION_SAVE_DRAFT = ACTION_PRE + "save.draft";
    /**
     * 23.单聊撤回消息
     */
    public static final String ACTION_SINGLE_WITHDRAW_MESSAGE = ACTION_PRE + "single_withdraw.message";
    /**
     * 24.群聊撤回消息
     */
    public static final String ACTION_GROUP_WITHDRAW_MESSAGE = ACTION_PRE + "group_withdraw.message";
    /**
     * 25.后台撤回消息， KIM多端同步
     */
    public static final String ACTION_BACKGROUND_WITHDRAW_MESSAGE_KIM = ACTION_PRE + "background_withdraw_kim.message";
    /**
     * 26.前台撤回消息， KIM多端同步
     */
    public static final String ACTION_FOREGROUND_WITHDRAW_MESSAGE_KIM = ACTION_PRE + "foreground_withdraw_kim.message";
    /**
     * 27.头像获取名称
     */
    public static final String ACTION_HEAD_GETNAME = ACTION_PRE + "head_getname";
    /**
     * 28.删除群通知记录
     */
    public static final String ACTION_DELETE_GROUP_NOTICE_HISTORY = ACTION_PRE + "delete_wrong_group";
    /**
     * 29.删除会话
     */
    public static final String ACTION_DELETE_MESSAGE_IN_HISTORY = ACTION_PRE + "delete_message_in_history";
    /**
     * 30.删除会话内的单条消息
     */
    public static final String ACTION_DELETE_MESSAGE_IN_HISTORY_KIM = ACTION_PRE + "delete_message_in_history_kim";
    /**
     * 31.转发消息
     */
    public static final String ACTION_TRANSPOND_MESSAGE = ACTION_PRE + "transpond_message";
    /**
     * 32.广播刷新群里的member
     */
    public static final String REFRESH_GROUP_MEMBER = ACTION_PRE + "refresh_group_member";
    /**
     * 33.群聊选择传递参数
     */
    public static final String CHOOSE_GANAPATI = "ChooseGanapati";


    /**
     * 默认发送
     */
    public static final String SEND_DEFAULT = "IM_txt";
    /**
     * 图片
     */
    public static final String SEND_IMAGE = "IM_img";

    /***
     * 原图
     */
    public static final String SEND_ORIGINAL_IMAGE = "ORIGINAL_IMAGE";
    /**
     * 系统消息
     */
    public static final String SEND_SYS = "sys";
    /**
     * 分享
     */
    public static final String SEND_SHARE = "IM_share";


    /**
     * 文件
     */
    public static final String SEND_FILE = "IM_file";
    /**
     * 语音
     */
    public static final String SEND_AUDIO = "IM_audio";
    /**
     * 视频
     */
    public static final String SEND_VIDEO = "IM_video";
    /**
     * IMMessageEntity
     */
    public static final String IMMESSAGE_ENTITY = "immessage_entity";
    /**
     * service
     */
    public static final String SERVICE_ID = "service_id";
    /**
     * target
     */
    public static final String TARGET_ID = "target_id";
    /**
     * 指定人锁屏
     */
    public static final String CHOOSE_LOCK_MEMBERS = "ChooseLockMembers";
    /**
     * 登出topic
     */
    public static final String MQTT_IMEI_LOGOUT_TOPIC= "imei_logout_topic";
}
