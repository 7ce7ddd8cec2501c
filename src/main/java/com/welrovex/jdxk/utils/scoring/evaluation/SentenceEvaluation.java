package com.welrovex.jdxk.utils.scoring.evaluation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One sentence of a spoken-evaluation result with its words in reading order.
 */
public class SentenceEvaluation implements Serializable {
    public String content;
    public float totalScore;
    public ArrayList<SpeechWord> words = new ArrayList<>();
}
