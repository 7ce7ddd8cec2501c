package com.welrovex.jdxk.utils.scoring.evaluation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A parsed spoken-evaluation result: the overall score on the 0-5 scale (score and totalScore
 * hold the same value) and the sentences (sentences and details hold the same list). Without
 * sentences, sentences is null and details an empty list.
 */
public class EvaluateResult implements Serializable {
    public float totalScore;
    public float score;
    public ArrayList<SentenceEvaluation> sentences;
    public ArrayList<SentenceEvaluation> details;
}
