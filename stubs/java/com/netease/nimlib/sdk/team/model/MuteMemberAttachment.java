/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.msg.constant.NotificationType;

import java.util.ArrayList;

public class MuteMemberAttachment extends MemberChangeAttachment {
    private final boolean mute;

    public MuteMemberAttachment(ArrayList<String> targets, boolean mute) {
        super(NotificationType.MuteTeamMember, targets);
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }
}
