package com.welrovex.jdxk.bean;

import java.io.Serializable;

/**
 * One order of the student's order list and of the pay-result query. type is the bought item's
 * kind (0 course, 1 and 2 album, 3 group, 8 package, ...) and itemId its id; payType the pay
 * method; payState 2 means paid; totalPay is in cents.
 */
public class Order implements Serializable {
    public long lastId;
    public int type;
    public long itemId;
    public String name;
    public String cover;
    public int courseCount;
    public int totalPay;
    public int payType;
    public int payState;
    public long createTime;
}
