package com.welrovex.jdxk.bean;

import java.io.Serializable;

/**
 * The item an order was placed for, as the order reply describes it; price is in cents.
 */
public class OrderItemObj implements Serializable {
    public long id;
    public String title;
    public String pic;
    public String teacherName;
    public int count;
    public int price;
}
