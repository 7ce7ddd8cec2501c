/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;

import java.util.List;

/**
 * Rooms are made on first entry. Sending needs a login and having entered the room.
 */
public class ChatRoomService {

    public InvocationFuture<EnterChatRoomResultData> enterChatRoom(EnterChatRoomData data) {
        return NimCloud.enterChatRoom(data);
    }

    public InvocationFuture<Void> sendMessage(ChatRoomMessage message, boolean resend) {
        return NimCloud.sendRoomMessage(message);
    }

    /**
     * Messages older than time (0: the newest), newest first, at most limit.
     */
    public InvocationFuture<List<ChatRoomMessage>> pullMessageHistory(String roomId, long time, int limit) {
        return NimCloud.roomHistory(roomId, time, limit);
    }

    public InvocationFuture<List<ChatRoomMember>> fetchRoomMembersByIds(String roomId, List<String> accounts) {
        return NimCloud.fetchRoomMembers(roomId, accounts);
    }

    public InvocationFuture<ChatRoomInfo> fetchRoomInfo(String roomId) {
        return NimCloud.fetchRoomInfo(roomId);
    }
}
