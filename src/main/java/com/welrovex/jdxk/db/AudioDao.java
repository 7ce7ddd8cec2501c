/*
 * Stores voice clip rows in the audio table through the shared DatabaseHelper. Queries are scoped
 * to the signed-in user read from SharedPrefs, and saves are keyed by file path.
 */
package com.welrovex.jdxk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrovex.jdxk.utils.SharedPrefs;

public class AudioDao {
    private SQLiteOpenHelper dbHelper;

    public AudioDao(Context context) {
        dbHelper = DatabaseHelper.getInstance();
    }

    private String[] columns = {
            "_id",
            "user_id",
            "length",
            "timeStamp",
            "upload_state",
            "progress",
            "size",
            "path",
            "position",
            "url",
            "group_id",
            "slide_id"
    };

    public Cursor queryByGroup(long groupId) {
        // Falls back to -1 when no "uid" is stored under "last_login"; -1 matches only rows saved
        // with user id -1.
        long userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Returns the group's clips oldest first by timeStamp. The caller owns the cursor and must
        // close it.
        return db.query("audio",
                columns,
                "user_id = " + userId + " AND group_id = " + groupId,
                new String[]{},
                null,
                null,
                "timeStamp");
    }

    public long insert(ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert("audio", null, values);
        return id;
    }

    public int updateByPath(ContentValues values, String path) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = db.update("audio", values, "path =? ", new String[]{path});
        return result;
    }

    /**
     * Updates every row with this path and inserts only when none matched, so values should
     * include path for the inserted row to be found again.
     */
    public void save(ContentValues values, String path) {
        if (updateByPath(values,path) == 0) {
            insert(values);
        }
    }
}
