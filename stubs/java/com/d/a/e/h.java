/*
 * Stand-in for the Qiniu cloud-upload SDK (kept under the obfuscated names the app calls), written
 * for this project from the app's calls; an upload stores the file in the app's files folder
 * (uploads/<key>) and answers with its key instead of sending it to a cloud.
 */
package com.d.a.e;

import org.json.JSONObject;

/** Told once when an upload ends, with its key, how it went and the answer ({"key", "hash"}). */
public interface h {
    void a(String key, com.d.a.d.h info, JSONObject response);
}
