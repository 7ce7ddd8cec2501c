/*
 * Stand-in for the Qiniu cloud-upload SDK (com.qiniu:qiniu-android-sdk 7.3, under its real names),
 * written for this project from the app's calls; an upload stores the file in the app's files
 * folder (uploads/<key>) and answers with its key instead of sending it to a cloud.
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

/** Told once when an upload ends, with its key, how it went and the answer ({"key", "hash"}). */
public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
