/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.chatroom.model;

/**
 * Handed to the callback of a successful enterChatRoom.
 */
public class EnterChatRoomResultData {
}
