/*
 * Stand-in for the Tinker hot-patch SDK, written for this project from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.b;

/** Upgrade-patch processor handed to install; it holds nothing. */
public class f {
    public f() {
    }
}
