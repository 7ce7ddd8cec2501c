/*
 * Current state of a group as a response: notice, teacher ids, disable flag, punch totals and
 * window, latest schedule, and punch and in-class flags.
 */
package com.welrovex.jdxk.bean;

import com.welrovex.jdxk.net.BaseResponseData;

public class GroupStatus extends BaseResponseData{
    public String[] teacherIds;
    public long id;
    public long tid;
    public String name;
    public String notice;
    public int disable;
    public int type;
    public int punchTotal;
    public int punchCount;
    public long punchStart;
    public long punchEnd;
    public String punchDesc;
    public long creatorId;
    public GroupShedule latestSchedule;
    public int hasPunch;
    public int inClass;
}
