/*
 * Groups a category with its single and double adverts, albums and advert id ordering.
 */
package com.welrovex.jdxk.bean;

public class AdModule {

    public Category category;
    public Advert[] singleAdList;
    public Advert[] doubleAdList;
    public Album[] pubAlbumList;
    public String[] sortedAdIdList;
}
