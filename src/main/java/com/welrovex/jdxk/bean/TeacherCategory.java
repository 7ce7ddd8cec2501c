package com.welrovex.jdxk.bean;

import java.io.Serializable;

/**
 * A teacher category tab: its id and display name.
 */
public class TeacherCategory implements Serializable {
    public long id;
    public String name;
}
