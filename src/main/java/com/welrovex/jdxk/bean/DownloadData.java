/*
 * Tracks one course download: the file count (num), total size, a state code, the downloader
 * thread, listener ids, and the latest progress of each file keyed by URL. getProgress records
 * each file update and turns the summed downloaded sizes into a percentage of total. Listener ids
 * are kept free of duplicates and nulls.
 */
package com.welrovex.jdxk.bean;

import com.welrovex.jdxk.download.CourseDownloader;
import com.welrovex.jdxk.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadData {

    private ArrayList<String> listeners = new ArrayList<String>();
    public int num;
    public long total;
    public int state;
    public CourseDownloader thread;
    int pendingCount = 0;

    HashMap<String, CourseDonwload> finishedDatas = new HashMap<String, CourseDonwload>();

    /**
     * Stores data under its URL, replacing any older entry for that URL. Once at least num files
     * are recorded and this one is complete, state becomes 2 and 100 is returned without summing.
     * Otherwise the result is the summed finishedSize over total, so 300 of 1200 gives 25. A null
     * argument just recomputes from the stored entries.
     */
    public int getProgress(CourseDonwload data) {
        if (data != null) {
            finishedDatas.put(data.url, data);
            if (this.num <= finishedDatas.size() && data.size == data.finishedSize) {
                state = 2;
                return 100;
            }
        }
        long finished = 0;
        Iterator<Map.Entry<String, CourseDonwload>> iterator = finishedDatas.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CourseDonwload> entry = iterator.next();
            CourseDonwload d = entry.getValue();
            if (d != null) {
                finished = finished + d.finishedSize;
            }
        }
        // With total 0 the double division yields NaN or infinity, and the int cast turns these
        // into 0 or Integer.MAX_VALUE.
        int percent = (int) ((double) finished / total * 100.0);
        return percent;
    }

    public String getSize() {
        return FileUtils.formatSize(total);
    }

    public ArrayList<String> getListeners() {
        return listeners;
    }

    /**
     * Synchronized and duplicate-free: an id that is already present is not added again, and null
     * is ignored.
     */
    synchronized public void addListener(String id) {
        if (id != null) {
            if (listeners.indexOf(id) == -1) {
                listeners.add(id);
            }
        }
    }

    /**
     * Removes the first matching id; null is ignored.
     */
    public void removeListener(String id) {
        if (id != null) {
            listeners.remove(id);
        }
    }

    public void cleaerListeners() {
        listeners.clear();
    }
}
