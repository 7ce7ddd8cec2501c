/*
 * Stand-in for the iFlytek speech-evaluation SDK, written for this project from the app's calls; it
 * records nothing and reaches no cloud: every evaluation reads each word of the given text as
 * correct with one plain score.
 */
package com.iflytek.cloud;

public class EvaluatorResult {
    private final String resultString;

    public EvaluatorResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
