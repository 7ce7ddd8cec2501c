/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.List;

public class MsgServiceObserve {

    /**
     * Messages from other accounts (NimCloud.receiveMessage); own sent messages are not repeated
     * here.
     */
    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        NimCloud.observe(NimCloud.EVENT_RECEIVE, observer, register);
    }

    public void observeMsgStatus(Observer<IMMessage> observer, boolean register) {
        NimCloud.observe(NimCloud.EVENT_MSG_STATUS, observer, register);
    }

    public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
        NimCloud.observe(NimCloud.EVENT_CUSTOM_NOTIFICATION, observer, register);
    }

    public void observeRecentContact(Observer<List<RecentContact>> observer, boolean register) {
        NimCloud.observe(NimCloud.EVENT_RECENT, observer, register);
    }

    /**
     * Gets the deleted contact.
     */
    public void observeRecentContactDeleted(Observer<RecentContact> observer, boolean register) {
        NimCloud.observe(NimCloud.EVENT_RECENT_DELETED, observer, register);
    }
}
