package com.welrovex.jdxk.bean;

/**
 * A section heading in a result list, with the view count shown beside it when there is one.
 */
public class SearchListTitle {
    public String title;
    public int viewCount;
}
