/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

import java.io.File;

public class ChatRoomMessageBuilder {

    public static ChatRoomMessage createChatRoomTextMessage(String roomId, String text) {
        ChatRoomMessage message = new ChatRoomMessage(roomId, MsgTypeEnum.text);
        message.setContent(text);
        return message;
    }

    /**
     * The displayName argument is ignored in this stub, so the image attachment gets no display
     * name. In the NIM SDK, the builder keeps it as the name shown for the image.
     */
    public static ChatRoomMessage createChatRoomImageMessage(String roomId, File file, String displayName) {
        ChatRoomMessage message = new ChatRoomMessage(roomId, MsgTypeEnum.image);
        message.setAttachment(MessageBuilder.imageAttachment(file));
        return message;
    }

    /**
     * duration in milliseconds.
     */
    public static ChatRoomMessage createChatRoomAudioMessage(String roomId, File file, long duration) {
        ChatRoomMessage message = new ChatRoomMessage(roomId, MsgTypeEnum.audio);
        message.setAttachment(MessageBuilder.audioAttachment(file, duration));
        return message;
    }

    public static ChatRoomMessage createChatRoomCustomMessage(String roomId, MsgAttachment attachment) {
        ChatRoomMessage message = new ChatRoomMessage(roomId, MsgTypeEnum.custom);
        message.setAttachment(attachment);
        return message;
    }
}
