/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk;

/**
 * Login state of the client. KICKOUT is what a test sets through NimCloud.changeStatus to stand
 * for this account being signed in elsewhere.
 */
public enum StatusCode {
    INVALID,
    UNLOGIN,
    NET_BROKEN,
    CONNECTING,
    LOGINED,
    KICKOUT;

    /**
     * True when the client gave up and only a new login from the user brings it back.
     */
    public boolean wontAutoLogin() {
        return this == KICKOUT;
    }

    /**
     * True when the client is not logged in and is not on its way back in.
     */
    public boolean shouldReLogin() {
        return this == INVALID || this == UNLOGIN || wontAutoLogin();
    }
}
