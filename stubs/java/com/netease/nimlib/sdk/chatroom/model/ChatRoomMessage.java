/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

/**
 * A chat-room message; the session id is the room id. The extension holds the sender's nick and
 * avatar as given when entering the room.
 */
public class ChatRoomMessage extends IMMessage {
    private ChatRoomMessageExtension chatRoomMessageExtension;

    public ChatRoomMessage(String roomId, MsgTypeEnum msgType) {
        super(roomId, SessionTypeEnum.ChatRoom, msgType);
    }

    public ChatRoomMessageExtension getChatRoomMessageExtension() {
        return chatRoomMessageExtension;
    }

    public void setChatRoomMessageExtension(ChatRoomMessageExtension extension) {
        this.chatRoomMessageExtension = extension;
    }
}
