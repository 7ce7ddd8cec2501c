/*
 * Serializable gift record from a server response: cover, name, id, target, type and an included
 * flag.
 */
package com.welrovex.jdxk.bean;

import com.welrovex.jdxk.net.BaseResponseData;

import java.io.Serializable;

public class Gift extends BaseResponseData implements Serializable{
    public String cover;
    public long id;
    public String name;
    public long target;
    public int type;
    public boolean included;
}
