/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.List;

/**
 * Team messages kept in NimCloud, one list per session, ordered by time.
 */
public class MsgService {

    /**
     * Passed to setChattingAccount when no chat is on screen.
     */
    public static final String MSG_CHATTING_ACCOUNT_NONE = "";

    /**
     * Incoming messages of the session on screen do not raise its unread count; setting it
     * clears that count.
     */
    public void setChattingAccount(String sessionId, SessionTypeEnum sessionType) {
        NimCloud.setChatting(sessionId, sessionType);
    }

    /**
     * Stores the message (once per uuid) as sending; then, on the main thread, uploads its file,
     * marks it success (fail when not logged in or the file is missing), reports it to the
     * message-status and recent-contact observers and calls back.
     */
    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        return NimCloud.sendMessage(message);
    }

    /**
     * Stores a message that is not stored yet; notify reports the session's recent contact.
     */
    public void saveMessageToLocal(IMMessage message, boolean notify) {
        NimCloud.saveMessage(message, notify);
    }

    public List<IMMessage> queryMessageListByUuidBlock(List<String> uuids) {
        return NimCloud.findMessages(uuids);
    }

    /**
     * The limit newest messages older than the anchor (anchor time 0: the newest), oldest
     * first when asc is true.
     */
    public InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc) {
        return NimCloud.queryMessages(anchor, limit, asc);
    }

    /**
     * The limit newest messages older than the anchor (anchor time 0: the newest), newest first.
     */
    public InvocationFuture<List<IMMessage>> pullMessageHistory(IMMessage anchor, int limit, boolean persist) {
        return NimCloud.queryMessages(anchor, limit, false);
    }

    /**
     * Sessions with their last message, newest first.
     */
    public InvocationFuture<List<RecentContact>> queryRecentContacts() {
        return NimCloud.queryRecentContacts();
    }

    /**
     * Takes the session out of the recent list (its messages stay) and tells the observers.
     */
    public void deleteRecentContact2(String sessionId, SessionTypeEnum sessionType) {
        NimCloud.deleteRecentContact(sessionId, sessionType);
    }

    /**
     * Copies the attachment from the cloud to this device (image/ or audio/ below the storage
     * folder, named by md5) and reports the message to the message-status observers.
     */
    public InvocationFuture<Void> downloadAttachment(IMMessage message, boolean thumb) {
        return NimCloud.downloadAttachment(message);
    }

    public void updateIMMessage(IMMessage message) {
        NimCloud.updateMessage(message);
    }

    public void updateIMMessageStatus(IMMessage message) {
        NimCloud.updateMessage(message);
    }
}
