/*
 * Stand-in for the Tinker hot-patch SDK, written for this project from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.service;

import java.io.Serializable;

/** The outcome of a patch: whether it succeeded and the patch file's path. */
public class b_2 implements Serializable {
    public boolean a;
    public String b;

    @Override
    public String toString() {
        return "PatchResult{success=" + a + ", path=" + b + "}";
    }
}
