package com.welrovex.jdxk.bean;

import java.io.Serializable;

/**
 * The study report shown after a course (studyReportResult): the score, the course just studied,
 * the next course and the recommendations.
 */
public class ReportDatas implements Serializable {
    public int credit;
    public boolean firstStudyComplete;
    public int completeCourseCount;
    public long currentCourseId;
    public String currentCourseName;
    public String currentCourseCover;
    public String currentCourseTeacherName;
    public String currentCourseTeacherAvator;
    public long currentAlbumId;
    public boolean albumInCollection;
    public Course nextCourse;
    public Recommend[] recommends;

    /**
     * A recommended album or course (type "ALBUM"/"COURSE"); price in cents. When
     * showRecReasonOrFeedback is 1 it carries a reason or a user's feedback (source "TEACHER",
     * "ALBUM", ...).
     */
    public static class Recommend implements Serializable {
        public long id;
        public String type;
        public String name;
        public String cover;
        public int price;
        public int courseNum;
        public double feedbackStar;
        public int feedbackNum;
        public long teacherId;
        public String teacherName;
        public String pvid;
        public int showRecReasonOrFeedback;
        public String source;
        public String recTitleText;
        public String recReasonOrFeedback;
        public String recUserName;
        public double recFeedbackStar;
        public long recFeedbackTime;
    }
}
