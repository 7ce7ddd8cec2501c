/*
 * One reward ranking entry: student avatar, name, id, reward and time.
 */
package com.welrovex.jdxk.bean;

public class LiveRewardRanking {
    public String studentAvatar;
    public String name;
    public int reward;
    public long studentId;
    public long time;
}
