package com.welrovex.jdxk.bean;

import java.io.Serializable;

/**
 * One run of rich text: its content and the style it is drawn with (font_size, color, bold,
 * italic of the rich-text JSON).
 */
public class Text implements Serializable {
    public String content;
    public String color;
    public int fontSize;
    public boolean bold;
    public boolean italic;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }
}
