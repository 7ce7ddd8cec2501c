/*
 * Stand-in for the Qiniu cloud-upload SDK (com.qiniu:qiniu-android-sdk 7.3, under its real names),
 * written for this project from the app's calls; an upload stores the file in the app's files
 * folder (uploads/<key>) and answers with its key instead of sending it to a cloud.
 */
package com.qiniu.android.storage;

import java.util.Map;

/** Options of one upload: extra values, mime type, whether to check the CRC, progress listener. */
public class UploadOptions {
    final Map<String, String> params;
    final String mimeType;
    final boolean checkCrc;
    final UpProgressHandler progressHandler;
    final Object cancellationSignal;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc, UpProgressHandler progressHandler, Object cancellationSignal) {
        this.params = params;
        this.mimeType = mimeType;
        this.checkCrc = checkCrc;
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
