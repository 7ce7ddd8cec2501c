/*
 * Callbacks for completion, error, and a dialog for a named permission.
 */
package com.welrovex.jdxk.listener;

public interface StatusListener {
    void onComplete();

    void onError();

    void showPermissionDialog(String permissionName);
}
