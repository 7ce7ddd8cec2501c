/*
 * Keeps one process-wide list of categories in memory, loaded from a per-user JSON cache file and
 * written back when asked. Creating the singleton starts a background thread. That thread reads
 * the file for the user id stored in SharedPrefs and adds each category whose id is not already in
 * the list. It then posts message 1 to a WeakHandler, so notifyListeners runs through
 * handleMessage. addRecent moves a category to the front and trims the list, and saveCategories
 * serializes it on CourseCache's queue. The categories list is also the lock shared by the load
 * task, the save task and the mutators.
 */
package com.welrovex.jdxk.manager;

import android.os.Handler;
import android.os.Message;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.bean.Category;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.widget.util.JSONHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class CategoryCache implements MessageCallback {
    /**
     * Message 1 posted here from the load thread comes back through handleMessage, which notifies
     * listeners.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);
    private static CategoryCache instance;
    private ArrayList<Category> categories;
    private ArrayList<CategoryListener> listeners;

    private class CategoryLoadTask implements Runnable {
        private long userId;

        public CategoryLoadTask() {
            // The user id is read once, when the task is built, and is -1 if none is stored, so
            // the file read is "category_-1".
            userId = SharedPrefs.getInstance().getLong("last_login",
                    "uid", -1L);
        }

        @Override
        public void run() {
            try {
                String json = FileUtils.readCache("category_" + userId);
                Collection<Category> tmp = JSONHelper.fromJsonStringToCollection(
                        json, ArrayList.class, Category.class);
                // A null or empty result changes nothing and posts no message, so listeners are
                // not told.
                if (tmp != null && tmp.size() > 0) {
                    synchronized (categories) {
                        for (Category album : tmp) {
                            // Deduplicates by id, so categories added through addRecent before the
                            // load finishes keep their place and loaded ones go after them.
                            if (!containsCategory(album)) {
                                categories.add(album);
                            }
                        }
                    }
                    handler.sendEmptyMessage(1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // On any read or parse failure the cache file is deleted, so the next load starts
                // without it.
                File cache = new File(FileUtils.getDir("cache") + "/"
                        + "category_" + userId);
                if (cache.exists()) {
                    cache.delete();
                }
            }
        }
    }

    private class CategorySaveTask implements Runnable {
        private long userId;

        public CategorySaveTask() {
            userId = SharedPrefs.getInstance().getLong("last_login",
                    "uid", -1L);
        }

        @Override
        public void run() {
            // The list lock is held during serialization, so addRecent cannot change the list
            // halfway through a write.
            synchronized (categories) {
                try {
                    String json = JSONHelper.toJson(categories);
                    FileUtils.writeCache(json, "category_" + userId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                notifyListeners();
                break;
        }
    }

    /**
     * The load starts as soon as the singleton exists, so the list may still be empty on the first
     * getCategories call.
     */
    private CategoryCache() {
        categories = new ArrayList<>();
        listeners = new ArrayList<>();
        new Thread(new CategoryLoadTask()).start();
    }

    public static CategoryCache getInstance() {
        if (instance == null) {
            instance = new CategoryCache();
        }
        return instance;
    }

    public void addRecent(Category category) {
        if (category == null) {
            return;
        }
        synchronized (categories) {
            // An existing entry with the same id is removed first, so the category appears only
            // once; for example, [A, B, C] with addRecent(B) becomes [B, A, C].
            removeCategory(category);
            categories.add(0, category);
            // keep at most six recent categories
            if (categories.size() > 6) {
                // After the insert the list holds at most seven entries, and dropping index 6
                // removes the oldest.
                categories.remove(6);
            }
        }
        // Listeners are called on the caller's thread here, unlike the load path, which goes
        // through the handler.
        notifyListeners();
    }

    public void removeCategory(Category category) {
        synchronized (categories) {
            for (int i = 0; i < categories.size(); i++) {
                // Matches by id, not by reference, so a different object with the same id counts
                // as the same category.
                if (categories.get(i).id == category.id) {
                    categories.remove(i);
                }
            }
        }
    }

    /**
     * Reads the list without locking, so callers hold the categories lock, as the load task does.
     */
    private boolean containsCategory(Category category) {
        for (Category c : categories) {
            if (c.id == category.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list, not a copy, so callers see later changes made by the load task and
     * addRecent.
     */
    public ArrayList<Category> getCategories() {
        return categories;
    }

    private void notifyListeners() {
        // Every listener receives the same live list.
        for (CategoryListener listener : listeners) {
            if (listener != null) {
                listener.onCategoriesChanged(categories);
            }
        }
    }

    public void saveCategories() {
        // The user id is taken now, when the task is built, and the write happens later on
        // whatever thread CourseCache posts to.
        CourseCache.getInstance().post(new CategorySaveTask());
    }

    public interface CategoryListener {
        public void onCategoriesChanged(ArrayList<Category> categories);
    }
}
