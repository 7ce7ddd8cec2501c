/*
 * Stand-in for the Tinker hot-patch SDK (com.tencent.tinker:tinker-android-lib 1.9.6), written for this project
 * from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.patch;

/** Upgrade-patch processor handed to install; it holds nothing. */
public class UpgradePatch {
    public UpgradePatch() {
    }
}
