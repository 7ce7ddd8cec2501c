/*
 * Stand-in for the Qiniu cloud-upload SDK (kept under the obfuscated names the app calls), written
 * for this project from the app's calls; an upload stores the file in the app's files folder
 * (uploads/<key>) and answers with its key instead of sending it to a cloud.
 */
package com.d.a.d;

/** How an upload went: an HTTP-like status code and, on failure, the reason. */
public class h {
    public final int a;
    public final String c;

    public h(int statusCode, String error) {
        this.a = statusCode;
        this.c = error;
    }

    /** Whether the upload succeeded. */
    public boolean b() {
        return a == 200 && c == null;
    }

    @Override
    public String toString() {
        return "UploadInfo{status=" + a + ", error=" + c + "}";
    }
}
