/*
 * Serializable pairing of a Course with a this_time value.
 */
package com.welrovex.jdxk.bean;

import java.io.Serializable;

public class MirrorCourse implements Serializable {
    public Course course;
    public long this_time;
}
