/*
 * Related courses split into machine-recommended and teacher-recommended lists, each entry a
 * RelatedCourse.
 */
package com.welrovex.jdxk.bean;

public class CourseRelated {

    public RelatedCourse[] machineRecommendCourses;
    public RelatedCourse[] teacherRecommendCourses;

    /**
     * Summary of a recommended item with its cover, course count, price, reason, teacher, rating,
     * purchase and collect flags, and pvid.
     */
    public static class RelatedCourse {

        public long id;
        public String name;
        public String previewCover;
        public int courseCount;
        public int price;
        /**
         * 推荐原因
         */
        public String recommendReason;
        public long teacherId;
        public String teacherName;
        public String teacherAvator;
        public double feedback_star;
        public int feedback_num;
        public int albumOrCourse;
        /**
         * 是否购买
         */
        public boolean hasBought;
        /**
         * 专栏是否收藏
         */
        public boolean hasCollect;
        public String pvid;
    }
}
