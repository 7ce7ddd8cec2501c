package com.welrovex.jdxk.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named group of teachers in the recommend list ("名师推荐", "热门名师").
 */
public class TeacherGroup implements Serializable {
    public String name;
    public ArrayList<Teacher> teachers;
}
