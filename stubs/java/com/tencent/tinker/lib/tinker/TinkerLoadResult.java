/*
 * Stand-in for the Tinker hot-patch SDK (com.tencent.tinker:tinker-android-lib 1.9.6), written for this project
 * from the app's calls; no patch is ever loaded.
 */
package com.tencent.tinker.lib.tinker;

/** The result of the last patch load. */
public class TinkerLoadResult {
    /** A value of the loaded patch's package config; null, as no patch is loaded. */
    public String getPackageConfigByName(String name) {
        return null;
    }
}
