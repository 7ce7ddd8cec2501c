package com.welrovex.jdxk.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.welrovex.jdxk.MyApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * The emoji set of the chat input: each emoji's text key (what the message carries) and its image.
 * The set is read once from the assets index "emoji/emoji.txt", one "key=file" a line, the images
 * lying beside it in "emoji/"; without the index the set is empty.
 */
public class EmojiData {

    private static final String DIR = "emoji/";

    private static ArrayList<String> keys;
    private static HashMap<String, String> files;
    private static HashMap<String, Drawable> drawables = new HashMap<>();
    private static Pattern pattern;

    private static synchronized void load() {
        if (keys != null) {
            return;
        }
        keys = new ArrayList<>();
        files = new HashMap<>();
        try {
            Context context = MyApplication.getInstance().getApplication();
            InputStream in = context.getAssets().open(DIR + "emoji.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.lastIndexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                if (!files.containsKey(key)) {
                    keys.add(key);
                    files.put(key, line.substring(eq + 1).trim());
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuilder regex = new StringBuilder();
        for (String key : keys) {
            if (regex.length() > 0) {
                regex.append('|');
            }
            regex.append(Pattern.quote(key));
        }
        pattern = Pattern.compile(regex.length() > 0 ? regex.toString() : "(?!)");
    }

    public static int getCount() {
        load();
        return keys.size();
    }

    public static int getEmojiCount() {
        return getCount();
    }

    /**
     * The text key of the emoji at index, or null past the end.
     */
    public static String getEmoji(int index) {
        load();
        return index >= 0 && index < keys.size() ? keys.get(index) : null;
    }

    /**
     * Matches every emoji key in a text.
     */
    public static Pattern getPattern() {
        load();
        return pattern;
    }

    public static Drawable getDrawable(Context context, int index) {
        return getDrawable(context, getEmoji(index));
    }

    /**
     * A new drawable of the emoji with this key, or null for an unknown key.
     */
    public static Drawable getDrawable(Context context, String key) {
        load();
        if (key == null || !files.containsKey(key)) {
            return null;
        }
        Drawable cached = drawables.get(key);
        if (cached == null) {
            try {
                InputStream in = context.getAssets().open(DIR + files.get(key));
                cached = Drawable.createFromStream(in, key);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cached == null) {
                return null;
            }
            drawables.put(key, cached);
        }
        Drawable.ConstantState state = cached.getConstantState();
        return state != null ? state.newDrawable(context.getResources()) : cached;
    }
}
