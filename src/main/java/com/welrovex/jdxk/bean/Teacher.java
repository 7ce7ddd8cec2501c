package com.welrovex.jdxk.bean;

import java.io.Serializable;

/**
 * A teacher as the search, follow, topic and recommend replies carry it; passed to TeacherActivity
 * as the "teacher" extra.
 */
public class Teacher implements Serializable {
    public long id;
    public long orderId;
    public String title;
    public String avatar;
    public String sign;
    public int vip;
    public double feedbackStar;
    public int feedbackNum;
    public int groupCount;
    public Direction[] direction;
    public Album[] albums;

    /**
     * A subject the teacher teaches.
     */
    public static class Direction implements Serializable {
        public String name;
    }
}
