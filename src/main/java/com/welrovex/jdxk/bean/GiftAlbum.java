/*
 * Holds a gift album, its courses and the user's current course selection. The album and each
 * course can each carry a Gift, set separately from the other fields. Every accessor except
 * removeAll creates the selection list when it is null, so getSelectCourses never returns null,
 * even after setSelectCourses(null).
 */
package com.welrovex.jdxk.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class GiftAlbum implements Serializable{
    public static class GiftCourse implements Serializable{
        public String cover;
        public long id;
        public long orderId;
        public String name;
        private Gift gift;
        public void setGift(Gift g){
            gift = g;
        }

        public Gift getGift() {
            return gift;
        }
    }

    public String cover;
    public GiftCourse[] courses;
    public long id;
    public String name;
    public int type;
    private Gift gift;

    /**
     * Appends without checking for duplicates, so adding the same course twice leaves two entries.
     */
    public void addSelects(GiftCourse item) {
        if (selectCourses == null) {
            selectCourses = new ArrayList<>();
        }
        selectCourses.add(item);
    }

    /**
     * Removes the first equal entry; GiftCourse does not override equals, so only the same object
     * matches.
     */
    public void removeSelects(GiftCourse item) {
        if (selectCourses == null) {
            selectCourses = new ArrayList<>();
        }
        selectCourses.remove(item);
    }

    public void setSelectCourses(ArrayList<GiftCourse> selectCourses) {
        this.selectCourses = selectCourses;
    }

    public void removeAll() {
        if (selectCourses != null) {
            selectCourses.clear();
        }
    }
    private ArrayList<GiftCourse> selectCourses;

    /**
     * Returns the live list, so changes made through it change the album's selection.
     */
    public ArrayList<GiftCourse> getSelectCourses() {
        if (selectCourses == null) {
            selectCourses = new ArrayList<>();
        }
        return selectCourses;
    }
    public void setGift(Gift g){
        gift = g;
    }

    public Gift getGift() {
        return gift;
    }
}
