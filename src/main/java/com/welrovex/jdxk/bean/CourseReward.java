/*
 * Tip record with the tipping student's id, avatar address and amount.
 */
package com.welrovex.jdxk.bean;

/**
 * 打赏实体
 */
public class CourseReward {
    public long studentId;
    //学生头像地址
    public String studentAvatar;
    //打赏金额
    public int reward;
}
