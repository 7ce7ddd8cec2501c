/*
 * Category record with ordering and parent fields that carries the albums filed under it.
 */
package com.welrovex.jdxk.bean;

public class CategoryPackage {

    public long id;
    public long code;
    public long parentId;
    public long showOrder;
    public String name;
    public String icon;
    public Album[] albums;
}
