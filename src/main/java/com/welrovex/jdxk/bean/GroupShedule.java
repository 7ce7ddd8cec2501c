/*
 * Serializable schedule of a group: latest start and end times plus a list of periods, each a
 * start and end time.
 */
package com.welrovex.jdxk.bean;

import java.io.Serializable;

public class GroupShedule implements Serializable{
    public static class Period implements Serializable{
        public long startTime;
        public long endTime;
    }

    public long groupid;
    public long id;
    public long latestEndTime;
    public long latestStartTime;
    public String name;
    public int type;
    public Period[] period;
}
