/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.msg.constant;

/**
 * def: the file is not on this device yet; transferring: upload or download running;
 * transferred: the file is at the attachment's path; fail: the last transfer failed.
 */
public enum AttachStatusEnum {
    def,
    transferring,
    transferred,
    fail
}
