/*
 * Keeps one NotePageLoader per note type and object id, so every caller asking for the same pair
 * shares the same loaded pages. Delete and restore apply a page's flag to every cached loader, and
 * all methods lock on the singleton.
 */
package com.welrovex.jdxk.manager;

import java.util.HashMap;
import java.util.Map;

public class NotePageLoaderCache {
    private static NotePageLoaderCache instance;

    private HashMap<String, NotePageLoader> loaders;

    private NotePageLoaderCache() {
        loaders = new HashMap<>();
    }

    public static synchronized NotePageLoaderCache getInstance() {
        if (instance == null) {
            instance = new NotePageLoaderCache();
        }
        return instance;
    }

    public synchronized NotePageLoader getLoader(long objId, int type) {
        // Type 2 with object id 15 gives the key "2_15".
        String key = type + "_" + objId;
        if (loaders.get(key) == null) {
            NotePageLoader loader = new NotePageLoader(objId, type);
            loaders.put(key, loader);
        }
        return loaders.get(key);
    }

    /**
     * Every cached loader flags the page, so each list that holds it treats it as deleted.
     */
    public synchronized void deletePageInAll(long pageId, long courseId) {
        for (Map.Entry<String, NotePageLoader> entry : loaders.entrySet()) {
            NotePageLoader value = entry.getValue();
            value.deletePage(pageId);
        }
    }

    public synchronized void restorePageInAll(long recordId) {
        for (Map.Entry<String, NotePageLoader> entry : loaders.entrySet()) {
            NotePageLoader value = entry.getValue();
            value.restorePage(recordId);
        }
    }

    /**
     * Later getLoader calls create new loaders with empty page lists.
     */
    public synchronized void clear(){
        loaders.clear();
    }
}
