/*
 * Stand-in for the iFlytek speech-evaluation SDK, written for this project from the app's calls; it
 * records nothing and reaches no cloud: every evaluation reads each word of the given text as
 * correct with one plain score.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;
    private final Context context;
    private final String params;

    private SpeechUtility(Context context, String params) {
        this.context = context;
        this.params = params;
    }

    /** Sets up the speech services for the app with its "appid=..." parameters. */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(context, params);
        return utility;
    }
}
