/*
 * Pairs a card's text content with the course pages it carries; both are stored and returned
 * exactly as given, with no copying.
 */
package com.welrovex.jdxk.compoent.bean;

import com.welrovex.jdxk.bean.Course;

import java.util.ArrayList;

public class FlipCard {
    private String content;
    private ArrayList<Course.CoursePage> mCoursePages;

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setCoursePages(ArrayList<Course.CoursePage> coursePages) {
        mCoursePages = coursePages;
    }

    public ArrayList<Course.CoursePage> getCoursePages() {
        return mCoursePages;
    }
}
