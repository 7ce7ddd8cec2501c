/*
 * Serializable leaderboard entry for spoken practice, holding a user's avatar, nickname, score,
 * rank and voice recordings.
 */
package com.welrovex.jdxk.compoent.bean;

import java.io.Serializable;

public class SpokenRankItemBean implements Serializable {
    public String avatar;// 头像
    public String nick;// 姓名
    public int score;// 得分
    public int rank;// 排名
    public SpokenVoice[] voices;
}
