package com.welrovex.jdxk.bean;

/**
 * The "more ..." row closing a section of the search results; type names the result kind that
 * the full list opens.
 */
public class SearchListMore {
    public int type;
    public String text;
}
