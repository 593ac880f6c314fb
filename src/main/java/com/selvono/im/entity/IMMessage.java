/*
 * Holds one chat message with its ids, direction, time, JSON content and send state, and passes it
 * between Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel must
 * write and read the same fields in the same order. Eleven fields travel this way, and the rest
 * come back with their declared defaults. compareTo orders messages by time, so a list of them can
 * be sorted oldest first.
 */
package com.selvono.im.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvono.im.manager.IMMsgCenter;
import com.selvono.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息结构体，具体消息内容用JsonObject封装
 */
public class IMMessage implements Parcelable,Comparable<IMMessage> {
    // 本地消息标识
    public String localId = "";
    // 服务端消息标识
    public long serviceId = -1;
    // 消息目标Id，单聊对方Id为userId，群聊为群Id
    public String targetId;
    // 消息方向，true：发送方，false：接收方
    public boolean sendFlag = true;
    // 消息发送方Id
    public String senderId;
    // 消息时间
    public long time;
    // 消息内容
    public JSONObject content;
    // 发送状态：0：正在发送，1：发送成功，2：发送失败
    public int sendStatus;
    // 文件Id，仅文件消息有效
    public int fileId = -1;
    // 0:已读,1:未读
    public int readFlag=0;
    // 未读消息数
    public int unReadNumber = 0;
    // 当前用户
    public String curUser = "";
    // 临时参数，用于对应“消息发送”编辑框的编辑文本
    public Object param;
    // 消息类型，0：单聊，1：群聊
    public int targetType;
    // 消息id集合（以'|'分隔），一般用于已读消息的处理
    public String rids = "";
    // 历史标识
    public int hisFlag;
    
    //是否显示   查看聊天记录用的
    public int showFlag = 0;
    //本地Id
    public String virtualId = "";
    
    //临时标识：0：文字，1：单人语音，2：群聊语音
    public String type;

    public static final String IMESSAGE_ID = "immessage.id";

    public static final String IMMESSAGE_KEY = "immessage.key";

    /**
     * Sets the eight core fields directly; fileId, targetType, virtualId and the rest keep their
     * defaults, so createFromParcel sets those afterwards.
     */
    public IMMessage(String id, long msgId, String tagertId, boolean sendFlag,
                     String senderId, long time, JSONObject content,
                     int sendStatus) {
        this.localId = id;
        this.serviceId = msgId;
        this.targetId = tagertId;
        this.sendFlag = sendFlag;
        this.senderId = senderId;
        this.time = time;
        this.content = content;
        this.sendStatus = sendStatus;
    }

    /**
     * Builds a new message with time taken from IMMsgCenter.getServerTime() and sendStatus 0,
     * meaning sending; serviceId keeps its default of -1.
     */
    public IMMessage(String id, String sender, String tagert,
                     JSONObject content) {
        super();
        this.localId = id;
        this.targetId = tagert;
        this.senderId = sender;
        this.time = IMMsgCenter.getServerTime();
        this.content = content;
        this.sendStatus = 0;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the layout that createFromParcel reads back; a new field must be
        // written and read at the same position in both.
        dest.writeString(localId);
        dest.writeLong(serviceId);
        dest.writeString(targetId);
        dest.writeInt(sendFlag ? 1 : 0);
        dest.writeString(senderId);
        dest.writeLong(time);
        // Content travels as its JSON text, so content must not be null here, or toString throws.
        dest.writeString(content.toString());
        dest.writeInt(sendStatus);
        dest.writeInt(fileId);
        dest.writeInt(targetType);
        dest.writeString(virtualId);
        
    }
    public static final Creator<IMMessage> CREATOR = new Creator<IMMessage>() {

        @Override
        public IMMessage createFromParcel(Parcel source) {
            String id = source.readString();
            long msgId = source.readLong();
            String tagertId = source.readString();
            // Any positive int reads as true; writeToParcel only ever writes 1 or 0.
            boolean sendFlag = source.readInt() > 0 ? true : false;
            String senderId = source.readString();
            long time = source.readLong();
            // Starts as an empty object, so if parsing fails the error is logged and the message
            // still comes back, with empty content.
            JSONObject content = new JSONObject();
            try {
                content = new JSONObject(source.readString());
            } catch (JSONException e1) {
                LogUtil.exception(e1);
            }
            int sendStatus = source.readInt();
            int fileId = source.readInt();
            int targetType = source.readInt();
            String virtualId = source.readString();
            IMMessage msg = new IMMessage(id, msgId, tagertId, sendFlag,
                    senderId, time, content, sendStatus);
            // These three are not constructor parameters, so they are set after building;
            // readFlag, curUser, rids, hisFlag, showFlag, param and type are not in the parcel and
            // keep their defaults.
            msg.fileId = fileId;
            msg.targetType = targetType;
            msg.virtualId = virtualId;
            return msg;
        }

        @Override
        public IMMessage[] newArray(int size) {
            return new IMMessage[size];
        }
    };
    @Override
    public int compareTo(IMMessage other) {
        // Compares with < and > rather than subtracting, since a long difference cast to int can
        // wrap and flip the sign; equal times give 0.
        return (this.time>other.time)?1:(this.time<other.time?-1:0);
    }
    public int getReadFlag() {
        return readFlag;
    }
    public void setReadFlag(int readFlag) {
        this.readFlag = readFlag;
    }
    public int getUnReadNumber() {
        return unReadNumber;
    }
    public void setUnReadNumber(int unReadNumber) {
        this.unReadNumber = unReadNumber;
    }

    @Override
    public String toString() {
        return "IMMessage [localId=" + localId + ", serviceId=" + serviceId
                + ", targetId=" + targetId + ", sendFlag=" + sendFlag
                + ", senderId=" + senderId + ", time=" + time + ", content="
                + content + ", sendStatus=" + sendStatus + ", hisFlag="
                + hisFlag + ", fileId=" + fileId + ", readFlag=" + readFlag
                + ", curUser=" + curUser + ", param=" + param + ", rids=" + rids
                + "]";
    }
}
