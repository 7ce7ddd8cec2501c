/*
 * Serializable album record holding pricing, purchase, study progress and update fields, along
 * with an array of its courses and the latest update time of each course. Apart from the private
 * hasUpdate flag, which is read and written through its accessor pair, every field is public and
 * set directly.
 */
package com.welrovex.jdxk.bean;

import java.io.Serializable;

public class Album implements Serializable {

    public long id;
    public long userId;
    /**
     * Version number for Java serialization; changing it makes previously serialized Album objects
     * fail to deserialize.
     */
    private static final long serialVersionUID = 2L;
    public String name;
    public String tags;
    /**
     *产品类型
     */
    public int type;
    public int price;
    public int payPrice;
    public String cover;
    public String previewCover;
    public boolean isPrivate;
    public long createTime;
    public String userType;

    public int totalPrice;
    public long shareFreeId;
    public boolean hasBought;
    public int hasBoughtCount;
    public String author;
    public long orderId;
    public long originId;
    public String pvid;

    public int courseCount;
    /**
     * A newly constructed album has an empty array here rather than null, so loops over courseList
     * work before any courses are assigned.
     */
    public Course[] courseList = new Course[0];
    //已完成课程个数
    public int completeCount;
    public long collectTime;
    public String courseids;
    //是否存在更新的字段
    private boolean hasUpdate = false;
    //课程是否被删除
    public boolean hasDelete;
    public boolean hasCollect;
    public boolean hasJoin;
    //是否是默认课程
    public boolean isDefault;
    public String token;
    //套课课程总数
    public int planCourseCount;
    //已购专栏更新时间
    public long newCourseTime;
    public int boughtType;
    //已购课程更新课时
    public boolean hasNewCourse;
    public int viewCount;
    //别名
    public String aliasName;
    public String categoryName;
    public int studyStatus;
    public int noteCount;
    //专栏课程更新频率
    public String updateFrequence;
    //专栏课程最大updateTime
    public CourseUpdateTime[] coursesUpdateTime;

    public int feedbackNum;
    public double feedbackStar;
    //精品课程
    public boolean elite;

    /**
     * Pairs a course id with its latest update time; it must be serializable because Album holds
     * an array of it.
     */
    public static class CourseUpdateTime implements Serializable {
        private static final long serialVersionUID = 1L;
        public long id;
        public long updateTime;
    }

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }
}
