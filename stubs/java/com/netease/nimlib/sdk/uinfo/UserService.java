/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.List;

/**
 * Profiles are the ones put with NimCloud.putUser; unknown accounts are left out of lists.
 */
public class UserService {

    public NimUserInfo getUserInfo(String account) {
        return NimCloud.findUser(account);
    }

    public List<NimUserInfo> getUserInfoList(List<String> accounts) {
        return NimCloud.findUsers(accounts);
    }

    public InvocationFuture<List<NimUserInfo>> fetchUserInfo(List<String> accounts) {
        return NimCloud.fetchUsers(accounts);
    }
}
