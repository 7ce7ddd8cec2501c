/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.uinfo.UserInfoProvider;

public class SDKOptions {
    /**
     * Folder for downloaded attachments (image/, audio/, thumb/ below it); null means the app's
     * files folder plus "/nim".
     */
    public String sdkStorageRootPath;
    /**
     * When true, attachments of received messages are downloaded before the message is delivered.
     */
    public boolean preloadAttach;
    public int thumbnailSize;
    public UserInfoProvider userInfoProvider;
}
