/*
 * Message record with sender nick, title, content and types, optionally referring to an earlier
 * message by its content and creation time.
 */
package com.welrovex.jdxk.bean;

public class KMessage {
    public long createTime;
    public long id;
    public String target;
    public int type;
    public String nick;
    public String title;
    public String content;
    public int messageType;
	public RefMessage ref;
	
	public static class RefMessage {
        public String content;
        public long createTime;
    }
}
