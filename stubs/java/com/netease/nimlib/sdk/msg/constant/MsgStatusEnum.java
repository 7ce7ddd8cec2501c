/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.msg.constant;

/**
 * sending and then success or fail for a sent message; unread and then read for a received one.
 */
public enum MsgStatusEnum {
    sending,
    success,
    fail,
    unread,
    read
}
