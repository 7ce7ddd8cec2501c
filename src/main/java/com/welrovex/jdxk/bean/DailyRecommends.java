/*
 * Titled list of daily recommendations, each naming a target by type and id together with course
 * and teacher details, a cover and a price.
 */
package com.welrovex.jdxk.bean;

public class DailyRecommends {

    public String title;
    public DailyRecommend[] recommendList;

    public static class DailyRecommend {

        public long id;
        public String cover;
        public int targetType;
        public long targetId;
        public long courseId;
        public long teacherId;
        public String courseName;
        public String teacherName;
        public String teacherAvatar;
        public int price;
    }
}
