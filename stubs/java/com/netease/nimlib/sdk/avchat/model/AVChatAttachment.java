/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

/**
 * Attachment of a call record; nothing here makes one.
 */
public class AVChatAttachment implements MsgAttachment {
}
