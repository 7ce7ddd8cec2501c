/*
 * Callbacks for resetting course pages and for a click on a page's resource view.
 */
package com.welrovex.jdxk.compoent.listener;

import android.view.View;

import com.welrovex.jdxk.bean.Course;

public interface CoursePageListener {
    public void onReset();

    public void onPageClick(int position, int resIndex, Course.CoursePage resource, View view);
}
