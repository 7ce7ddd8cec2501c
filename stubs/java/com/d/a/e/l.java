/*
 * Stand-in for the Qiniu cloud-upload SDK (kept under the obfuscated names the app calls), written
 * for this project from the app's calls; an upload stores the file in the app's files folder
 * (uploads/<key>) and answers with its key instead of sending it to a cloud.
 */
package com.d.a.e;

import java.util.Map;

/** Options of one upload: extra values, mime type, whether to check the CRC, progress listener. */
public class l {
    final Map<String, String> a;
    final String b;
    final boolean c;
    final i d;
    final Object e;

    public l(Map<String, String> params, String mimeType, boolean checkCrc, i progressHandler, Object cancellationSignal) {
        this.a = params;
        this.b = mimeType;
        this.c = checkCrc;
        this.d = progressHandler;
        this.e = cancellationSignal;
    }
}
