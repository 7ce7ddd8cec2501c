/*
 * Fills a caller-owned list with upload list items, one for each recorded audio stored under one
 * group id, reading the database in the background and calling back on the UI thread when done.
 */
package com.welrovex.jdxk.download;

import android.content.Context;
import android.os.AsyncTask;

import com.welrovex.jdxk.db.AudioDao;
import com.welrovex.jdxk.bean.RecordMedia;
import com.welrovex.jdxk.bean.UploadAudioListItem;
import com.welrovex.jdxk.utils.DbMapper;

import java.util.List;

public class LoadUploadListTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private List<UploadAudioListItem> items;

    public interface LoadCallback {
        void onComplete();
    }

    private LoadCallback callback;

    private long courseId;

    public LoadUploadListTask(Context context, List<UploadAudioListItem> list, LoadCallback callback, long schoolTableId) {
        this.context = context;
        // The caller's list is cleared here on the constructing thread and filled later off the UI
        // thread, so it should not be read until onComplete.
        if (list != null) {
            list.clear();
        }
        this.items = list;
        this.callback = callback;
        this.courseId = schoolTableId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        loadItems();
        return null;
    }

    /**
     * Can also be called directly to load synchronously; it appends to the list, which must be
     * non-null whenever records exist.
     */
    public void loadItems() {
        AudioDao audioDao = new AudioDao(context);
        List<RecordMedia> tempList = DbMapper.cursorToRecordMedias(audioDao.queryByGroup(courseId));
        if (tempList != null && tempList.size() != 0) {
            for (RecordMedia media : tempList) {
                // Each record becomes an item of type 1 wrapping that RecordMedia, in query order.
                UploadAudioListItem audioListItem = new UploadAudioListItem(1);
                audioListItem.setRecordMedia(media);
                items.add(audioListItem);
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after loadItems has finished filling the list.
        if (callback != null) {
            callback.onComplete();
        }
    }

}
