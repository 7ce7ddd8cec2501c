/*
 * Stand-in for the Qiniu cloud-upload SDK (com.qiniu:qiniu-android-sdk 7.3, under its real names),
 * written for this project from the app's calls; an upload stores the file in the app's files
 * folder (uploads/<key>) and answers with its key instead of sending it to a cloud.
 */
package com.qiniu.android.http;

/** How an upload went: an HTTP-like status code and, on failure, the reason. */
public class ResponseInfo {
    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    /** Whether the upload succeeded. */
    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    @Override
    public String toString() {
        return "UploadInfo{status=" + statusCode + ", error=" + error + "}";
    }
}
