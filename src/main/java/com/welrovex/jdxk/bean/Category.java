/*
 * Serializable category tree node whose children array can be turned into a display list headed by
 * an entry for all items.
 */
package com.welrovex.jdxk.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable {

    public long id;
    public String name;
    public String icon;
    public long code;
    public long parentId;
    public long showOrder;
    public Category[] children;

    /**
     * Returns an empty list when children is null. Otherwise a new Category named 全部, with id 0,
     * comes first and the children follow in array order, so three children give a list of four.
     */
    public ArrayList<Category> getChildren() {
        ArrayList<Category> list = new ArrayList<>();
        if (children != null) {
            Category all = new Category();
            all.name = "全部";
            list.add(all);

            for (Category item : children) {
                list.add(item);
            }
        }
        return list;
    }
}
