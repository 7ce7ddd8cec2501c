/*
 * Serializable task published in a group, pointing at an item by type, id and name, with status,
 * review flag, join count and publisher.
 */
package com.welrovex.jdxk.bean;

import java.io.Serializable;

public class GroupTask implements Serializable {
    public long groupTaskId;
    public long groupId;
    public int itemType;
    public long itemId;
    public String itemName;
    public int status;
    public long curTime;

    public int isReviewed;
    public int joinCount;
    public long pubTime;
    public String publisherNick;
    public long publisherId;
}
