package com.welrovex.jdxk.utils.scoring.evaluation;

import java.io.Serializable;

/**
 * One word of a spoken-evaluation result: the word as recognised (text and content hold the same
 * value) and its score on the 0-5 scale (score and totalScore hold the same value).
 */
public class SpeechWord implements Serializable {
    public String content;
    public String text;
    public float totalScore;
    public float score;
}
