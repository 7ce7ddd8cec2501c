/*
 * Group category node with code, icon, parent id and display order.
 */
package com.welrovex.jdxk.bean;

public class GroupCategory {
    public String name;
    public long id;
    public long code;
    public long parentId;
    public String icon;
    public int showOrder;
}
