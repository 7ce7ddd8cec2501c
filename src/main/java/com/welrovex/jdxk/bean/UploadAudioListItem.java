package com.welrovex.jdxk.bean;

/**
 * One row of the upload list: its view type and the recording it shows.
 */
public class UploadAudioListItem {
    private int type;
    private RecordMedia recordMedia;

    public UploadAudioListItem(int type) {
        this.type = type;
    }

    public RecordMedia getRecordMedia() {
        return recordMedia;
    }

    public void setRecordMedia(RecordMedia recordMedia) {
        this.recordMedia = recordMedia;
    }
}
