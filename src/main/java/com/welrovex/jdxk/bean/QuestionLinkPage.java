package com.welrovex.jdxk.bean;

import java.io.Serializable;

/**
 * One page of the word-matching question, holding the word pairs shown together.
 */
public class QuestionLinkPage implements Serializable {
    private Word[] words;

    public Word[] getWords() {
        return words;
    }

    public void setWords(Word[] words) {
        this.words = words;
    }
}
