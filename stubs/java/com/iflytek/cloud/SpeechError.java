/*
 * Stand-in for the iFlytek speech-evaluation SDK, written for this project from the app's calls; it
 * records nothing and reaches no cloud: every evaluation reads each word of the given text as
 * correct with one plain score.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;
    private final String errorDescription;

    public SpeechError(int errorCode, String errorDescription) {
        super(errorDescription);
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
