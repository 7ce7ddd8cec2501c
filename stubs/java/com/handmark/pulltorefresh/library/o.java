/*
 * Stand-in for the Android-PullToRefresh view library, written for this project from the app's
 * calls; a plain working pull-to-refresh: pulling the list down from its top past a threshold
 * shows a refreshing header and calls the listener, and j() ends the refresh.
 */
package com.handmark.pulltorefresh.library;

/** The pull mode under its short name; the same values as PullToRefreshBase.Mode. */
public enum o {
    DISABLED, PULL_FROM_START
}
