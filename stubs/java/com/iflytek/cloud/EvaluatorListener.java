/*
 * Stand-in for the iFlytek speech-evaluation SDK, written for this project from the app's calls; it
 * records nothing and reaches no cloud: every evaluation reads each word of the given text as
 * correct with one plain score.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface EvaluatorListener {
    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(EvaluatorResult result, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
