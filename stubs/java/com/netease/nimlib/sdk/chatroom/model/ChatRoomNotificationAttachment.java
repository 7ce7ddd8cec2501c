/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.NotificationType;

import java.util.ArrayList;

/**
 * A room notification: who did it (operator) and to whom (targets), e.g. a member muted.
 */
public class ChatRoomNotificationAttachment extends NotificationAttachment {
    private final String operator;
    private final ArrayList<String> targets;

    public ChatRoomNotificationAttachment(NotificationType type, String operator, ArrayList<String> targets) {
        super(type);
        this.operator = operator;
        this.targets = targets;
    }

    public String getOperator() {
        return operator;
    }

    public ArrayList<String> getTargets() {
        return targets;
    }
}
