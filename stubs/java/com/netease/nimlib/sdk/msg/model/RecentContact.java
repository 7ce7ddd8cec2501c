/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * One session in the recent list, described by its last message, with its unread count.
 */
public class RecentContact {
    /**
     * In the NIM SDK, RecentContact is an interface whose values the SDK keeps up. Here it is a
     * plain class that holds copies taken in setLastMessage, plus whatever setMsgStatus and
     * setUnreadCount last stored.
     */
    private final String contactId;
    private final SessionTypeEnum sessionType;
    private MsgTypeEnum msgType;
    private MsgAttachment attachment;
    private String fromAccount;
    private String fromNick;
    private String content;
    private String recentMessageId;
    private long time;
    private MsgStatusEnum msgStatus;
    private int unreadCount;

    public RecentContact(String contactId, SessionTypeEnum sessionType) {
        this.contactId = contactId;
        this.sessionType = sessionType;
    }

    /**
     * Takes the fields of the session's new last message.
     */
    public void setLastMessage(IMMessage message) {
        msgType = message.getMsgType();
        attachment = message.getAttachment();
        fromAccount = message.getFromAccount();
        fromNick = message.getFromNick();
        content = message.getContent();
        recentMessageId = message.getUuid();
        time = message.getTime();
        msgStatus = message.getStatus();
    }

    public String getContactId() {
        return contactId;
    }

    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    public MsgAttachment getAttachment() {
        return attachment;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public String getFromNick() {
        return fromNick;
    }

    public String getContent() {
        return content;
    }

    public String getRecentMessageId() {
        return recentMessageId;
    }

    public long getTime() {
        return time;
    }

    public void setMsgStatus(MsgStatusEnum msgStatus) {
        this.msgStatus = msgStatus;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
