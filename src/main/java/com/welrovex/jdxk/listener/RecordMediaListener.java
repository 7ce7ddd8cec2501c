/*
 * Callback delivering one RecordMedia object through onRecordMedia to the implementer.
 */
package com.welrovex.jdxk.listener;

import com.welrovex.jdxk.bean.RecordMedia;

public interface RecordMediaListener {
    void onRecordMedia(RecordMedia recordMedia);
}
