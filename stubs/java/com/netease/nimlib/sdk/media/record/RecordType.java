/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.media.record;

/**
 * AAC: ADTS AAC files (.aac).
 */
public enum RecordType {
    AAC
}
