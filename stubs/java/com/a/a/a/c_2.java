/*
 * Stand-in for a video proxy-cache library (kept under the obfuscated names the app calls), written
 * for this project from the app's calls; it runs no proxy: a video already in the cache folder is
 * played from there, any other is played from its own address.
 */
package com.a.a.a;

/** Names the cache file of a url. */
public interface c_2 {
    String a(String url);
}
