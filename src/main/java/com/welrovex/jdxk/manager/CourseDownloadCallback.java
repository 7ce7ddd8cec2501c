/*
 * Abstract hooks for a course download flow: collecting a course's resources, saving a course with
 * a download listener, and starting resource downloads from an insertion-ordered map of keys to
 * download entries.
 */
package com.welrovex.jdxk.manager;

import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.CourseDonwload;

import java.util.LinkedHashMap;

/**
 * 管理课程下载的回调
 */
abstract class CourseDownloadCallback {
    abstract void collectResources(long courseId,Course course);
    abstract void saveCourse(long id , Course course ,CourseDownloader.DownloadListener listener);
    abstract void startResourceDownload(long courseId, LinkedHashMap<String, CourseDonwload> urlMap , Course course);
}
