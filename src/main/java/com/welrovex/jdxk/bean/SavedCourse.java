package com.welrovex.jdxk.bean;

import java.io.Serializable;

/**
 * What is kept about one downloaded course in the saved index: when it was updated and the size
 * text of its download folder. The "uid" entry uses updateTime for the owner's id.
 */
public class SavedCourse implements Serializable {
    public long updateTime;
    public String size;
}
