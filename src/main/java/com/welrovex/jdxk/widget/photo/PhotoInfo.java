package com.welrovex.jdxk.widget.photo;

/**
 * A picture of a punch (clock-in) record: its url and, when the record gives them, its real width
 * and height in px (0 when unknown).
 */
public class PhotoInfo {
    public String url;
    public int width;
    public int height;
}
