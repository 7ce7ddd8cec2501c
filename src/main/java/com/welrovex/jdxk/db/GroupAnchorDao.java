/*
 * Keeps per-user message anchors in group_anchor, one row per message id and user. queryAll and
 * deleteByMessageId scope by the signed-in uid read from SharedPrefs, while updateOrInsert takes
 * the uid from the values it is given.
 */
package com.welrovex.jdxk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrovex.jdxk.utils.SharedPrefs;

public class GroupAnchorDao {
    private SQLiteOpenHelper dbHelper;

    public GroupAnchorDao() {
        dbHelper = DatabaseHelper.getInstance();
    }

    private String[] columns = {
            "_id",
            "uid",
            "tid",
            "messageTime",
            "messageId"
    };

    public Cursor queryAll() {
        // Falls back to -1 when no uid is stored under "last_login", so only rows saved with uid
        // -1 are returned.
        long userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // No order is requested, so rows come back in whatever order SQLite yields. The caller
        // must close the cursor.
        Cursor result = db.query("group_anchor",
                columns,
                "uid = " + userId,
                new String[]{},
                null,
                null,
                null);

        return result;
    }

    public long insert(ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert("group_anchor", null, values);
        return id;
    }

    /**
     * Matches both messageId and the uid in values and inserts when neither matches. values should
     * carry uid and messageId, or the new row cannot be matched later.
     */
    public void updateOrInsert(ContentValues values, String messageId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long result = db.update("group_anchor", values, "messageId = ? AND uid = ?", new String[]{messageId, values.getAsString("uid")});
        if(result == 0){
            insert(values);
        }
    }

    public int deleteByMessageId(String messageId){
        // Deletes only the current user's row for this message; returns the number removed, which
        // is 0 when none matched.
        long userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = db.delete("group_anchor",
                "messageId =? AND uid = ?",
                new String[]{messageId + "", userId+""});
        return result;
    }


}
