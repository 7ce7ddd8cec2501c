/*
 * Course feedback from a student with its star rating and time, optional teacher and admin replies
 * with their times, and the course it refers to.
 */
package com.welrovex.jdxk.bean;

public class Comment {

    public long id;
    public long studentId;
    public String studentAvatar;
    public String studentName;
    public String feedbackDetail;
    public float feedbackStar;
    public long feedbackTime;

    public String teacherReply;
    public long teacherReplyTime;

    public String adminReply;
    public long adminReplyTime;

    public long courseId;
    public String courseName;
}
