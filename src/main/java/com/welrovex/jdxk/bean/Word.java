package com.welrovex.jdxk.bean;

import java.io.Serializable;

/**
 * One pair of the word-matching question: the key and the value it matches.
 */
public class Word implements Serializable {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
