/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.team;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

/**
 * Teams and members come from NimCloud.addTeam / addTeamMember and from the team messages
 * stored: a sender counts as a member, a kick or leave notification takes the member out.
 */
public class TeamService {

    /**
     * The callback gets the member, or null when the account was never in the team.
     */
    public InvocationFuture<TeamMember> queryTeamMember(String tid, String account) {
        return NimCloud.queryTeamMember(tid, account);
    }

    public TeamMember queryTeamMemberBlock(String tid, String account) {
        return NimCloud.findTeamMember(tid, account);
    }

    public Team queryTeamBlock(String tid) {
        return NimCloud.findTeam(tid);
    }
}
