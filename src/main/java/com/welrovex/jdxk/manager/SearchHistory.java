/*
 * Keeps the current user's recent search keywords, newest first, and holds them in memory for the
 * rest of the process. They are loaded once from a comma-joined string in shared preferences,
 * under a key that includes the uid, and are written back only by saveHistory(). addKeyword()
 * moves a repeated keyword to the front and keeps no more than ten entries.
 */
package com.welrovex.jdxk.manager;

import com.welrovex.jdxk.utils.SharedPrefs;

import java.util.ArrayList;

public class SearchHistory {
    private static SearchHistory instance;
    private ArrayList<String> history;

    private SearchHistory() {
        history = new ArrayList<>();

        long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        String data = SharedPrefs.getInstance().getString("last_login", "search_history_" + uid, "");

        // An empty stored string splits into a single empty item, and the length check skips it,
        // so the list starts out empty.
        String[] items = data.split(",");
        if (items != null) {
            for (String item : items) {
                if (item.length() > 0) {
                    history.add(item);
                }
            }
        }
    }

    /**
     * Created on the first call; this method is not synchronized.
     */
    public static SearchHistory getInstance() {
        if(instance == null) {
            instance = new SearchHistory();
        }
        return instance;
    }

    /**
     * Adding "b" to [a, b, c] gives [b, a, c]. An eleventh distinct keyword pushes out the oldest
     * one. The live list is returned.
     */
    public ArrayList<String> addKeyword(String key) {
        history.remove(key);
        history.add(0, key);
        if (history.size() > 10) {
            history.remove(history.size() - 1);
        }
        return history;
    }

    public void saveHistory() {
        if (history != null) {
            // Writes no more than the first ten entries.
            int a = history.size() > 10 ? 10 : history.size();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < a; i++) {
                if(i > 0) {
                    sb.append(",");
                }
                sb.append(history.get(i));
            }
            long uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
            SharedPrefs.getInstance().putString2("last_login", "search_history_" + uid, sb.toString());
        }
    }

    public ArrayList<String> getHistory() {
        return history;
    }

    public ArrayList<String> clearHistory() {
        if (history != null) {
            history.clear();
        }
        return history;
    }
}
