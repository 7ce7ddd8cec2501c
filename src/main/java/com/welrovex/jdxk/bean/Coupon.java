/*
 * Serializable coupon with start and end dates, price, title, description and a status code.
 */
package com.welrovex.jdxk.bean;

import java.io.Serializable;

public class Coupon implements Serializable {

    public long id;
    public long startDate;
    public long endDate;
    public int price;
    public String title;
    public String description;
    public int status;
}
