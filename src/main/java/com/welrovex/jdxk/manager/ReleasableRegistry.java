/*
 * Keeps one process-wide registry of ResourceDownloader objects keyed by string, and releaseAll
 * cancels and forgets all of them in one step.
 */
package com.welrovex.jdxk.manager;

import com.welrovex.jdxk.download.ResourceDownloader;

import java.util.HashMap;

/**
 * 记录全局继承于ResourceDownloader的对象
 */
public class ReleasableRegistry {
    private static ReleasableRegistry instance = null;
    private String[] tipKeys = new String[]{"tip", "correct_feedback", "error_feedback"};
    private boolean released = false;

    private HashMap<String, ResourceDownloader> viewCleaners = new HashMap<>();

    private ReleasableRegistry() {
    }

    public static ReleasableRegistry getInstance() {
        if (instance == null) {
            instance = new ReleasableRegistry();
        }
        return instance;
    }

    /**
     * Marks the registry released, cancels every non-null downloader, then empties the map so no
     * cancelled downloader is kept.
     */
    public void releaseAll() {
        released = true;
        for (ResourceDownloader item : viewCleaners.values()) {
            if (item != null)
                item.cancel();
        }
        viewCleaners.clear();
    }
}
