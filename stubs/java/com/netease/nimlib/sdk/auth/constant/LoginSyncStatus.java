/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.auth.constant;

/**
 * Reported to the login-sync observers after each login, BEGIN_SYNC then SYNC_COMPLETED.
 */
public enum LoginSyncStatus {
    BEGIN_SYNC,
    SYNC_COMPLETED
}
