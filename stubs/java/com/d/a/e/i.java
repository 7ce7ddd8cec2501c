/*
 * Stand-in for the Qiniu cloud-upload SDK (kept under the obfuscated names the app calls), written
 * for this project from the app's calls; an upload stores the file in the app's files folder
 * (uploads/<key>) and answers with its key instead of sending it to a cloud.
 */
package com.d.a.e;

/** Told how far an upload has come, from 0 to 1. */
public interface i {
    void a(String key, double percent);
}
