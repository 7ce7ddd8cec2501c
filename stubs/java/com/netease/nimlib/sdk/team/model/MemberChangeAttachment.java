/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.NotificationType;

import java.util.ArrayList;

/**
 * A team notification naming the accounts it acts on (invited, kicked, made manager, ...).
 */
public class MemberChangeAttachment extends NotificationAttachment {
    private final ArrayList<String> targets;

    public MemberChangeAttachment(NotificationType type, ArrayList<String> targets) {
        super(type);
        this.targets = targets;
    }

    public ArrayList<String> getTargets() {
        return targets;
    }
}
