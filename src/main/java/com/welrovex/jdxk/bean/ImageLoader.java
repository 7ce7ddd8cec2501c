/*
 * Tracks one pending image load, identified by url key and whether it is a head image, and gathers
 * the ImageViews and progress listeners waiting on it. Views and listeners are added without
 * duplicates. cancelView and releaseViews detach views, and cancelView returning true tells the
 * caller that no view still waits on this load.
 */
package com.welrovex.jdxk.bean;

import android.widget.ImageView;

import com.welrovex.jdxk.listener.ProgressUpdateListener;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageLoader {
    public String key;
    public boolean isHead = false;
    public ArrayList<ImageView> mViews = new ArrayList<>();
    public ArrayList<ProgressUpdateListener> mListeners = new ArrayList<>();

    public ImageLoader(String key, boolean isHead) {
        this.key = key;
        this.isHead = isHead;
    }

    /**
     * Appends 1 for a head image and 0 otherwise, so one url loaded both ways gets two keys; key
     * "a" with isHead true gives "a1".
     */
    public String getKey() {
        return key + getTypePostFix(isHead);
    }

    /**
     * Matches only when neither string is empty per CommonUtils.isEmpty, the url equals key, and
     * the head flag agrees.
     */
    public boolean checkKey(String url, boolean isHead) {
        boolean ret = true;
        if (CommonUtils.isEmpty(key) ||  CommonUtils.isEmpty(url)) {
            ret = false;
        } else if (!key.equals(url)) {
            ret = false;
        } else if (this.isHead != isHead) {
            ret = false;
        }
        return ret;
    }

    public List<ImageView> getViews() {
        return mViews;
    }

    public void clearViews() {
        mViews.clear();
    }

    /**
     * Drops the views of a failed load. A view still tagged with this loader loses the tag, so
     * the next fetch of the same url loads it again.
     */
    public void releaseViews() {
        for (ImageView view : mViews) {
            if (view != null && view.getTag() == this) {
                view.setTag(null);
            }
        }
        mViews.clear();
    }

    /**
     * Returns true when no view remains, also when the view was never added.
     */
    public boolean cancelView(ImageView view) {
        int ind = mViews.indexOf(view);
        if (ind >= 0) {
            mViews.remove(ind);
        }
        return mViews.size() == 0;
    }

    public void addView(ImageView view) {
        if (!mViews.contains(view)) {
            mViews.add(view);
        }
    }

    public void addListener(ProgressUpdateListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public ArrayList<ProgressUpdateListener> getmListeners() {
        return mListeners;
    }

    public void clearListeners() {
        mListeners.clear();
    }

    private String getTypePostFix(boolean isHead) {
        return isHead ? "1" : "0";
    }
}
