/*
 * Stand-in for the Qiniu cloud-upload SDK (com.qiniu:qiniu-android-sdk 7.3, under its real names),
 * written for this project from the app's calls; an upload stores the file in the app's files
 * folder (uploads/<key>) and answers with its key instead of sending it to a cloud.
 */
package com.qiniu.android.storage;

/** Told how far an upload has come, from 0 to 1. */
public interface UpProgressHandler {
    void progress(String key, double percent);
}
