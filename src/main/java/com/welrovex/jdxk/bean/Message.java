package com.welrovex.jdxk.bean;

import java.io.Serializable;

/**
 * One line of a chat component in a course page: which side it stands on ("left" or other),
 * the speaker's avatar and nickname, and the text.
 */
public class Message implements Serializable {
    private String align;
    private String text;
    private String icon;
    private String nick;

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }
}
