/*
 * Stand-in for the NetEase NIM SDK, written for this project's tests.
 */
package com.netease.nimlib.sdk.team.model;

public class TeamMember {
    private String teamNick;
    private boolean inTeam = true;

    public TeamMember(String teamNick) {
        this.teamNick = teamNick;
    }

    public String getTeamNick() {
        return teamNick;
    }

    public void setTeamNick(String teamNick) {
        this.teamNick = teamNick;
    }

    /**
     * False once the member was kicked or left.
     */
    public boolean isInTeam() {
        return inTeam;
    }

    public void setInTeam(boolean inTeam) {
        this.inTeam = inTeam;
    }
}
