/*
 * Callbacks for a recording start and a finish carrying RecordMedia.
 */
package com.welrovex.jdxk.listener;

import com.welrovex.jdxk.bean.RecordMedia;

public interface RecordStateListener {
    void onRecordStart();
    void onRecordFinished(RecordMedia recordMedia);
}
