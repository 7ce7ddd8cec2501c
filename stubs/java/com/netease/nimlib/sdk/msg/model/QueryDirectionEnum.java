/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.msg.model;

/**
 * QUERY_OLD: messages older than the anchor.
 */
public enum QueryDirectionEnum {
    QUERY_OLD
}
