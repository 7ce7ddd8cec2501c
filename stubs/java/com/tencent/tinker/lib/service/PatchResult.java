/*
 * Stand-in for the Tinker hot-patch SDK (com.tencent.tinker:tinker-android-lib 1.9.6), written for this project
 * from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.service;

import java.io.Serializable;

/** The outcome of a patch: whether it succeeded and the patch file's path. */
public class PatchResult implements Serializable {
    public boolean isSuccess;
    public String rawPatchFilePath;

    @Override
    public String toString() {
        return "PatchResult{success=" + isSuccess + ", path=" + rawPatchFilePath + "}";
    }
}
