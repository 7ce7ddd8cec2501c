package com.welrovex.jdxk.bean;

import java.io.Serializable;

/**
 * A topic page: title, picture, its description (rich items in descriptionJSON, else plain
 * description) and the teachers it presents.
 */
public class Topic implements Serializable {
    public String title;
    public String pic;
    public String description;
    public Course.PageItem[] descriptionJSON;
    public Teacher[] teachers;
}
