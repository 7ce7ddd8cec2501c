/*
 * Stores live sessions in the live table through the shared DatabaseHelper. Rows are keyed by
 * groupId, upserts try an update first, and nothing is filtered per user.
 */
package com.welrovex.jdxk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LiveDao {
    private SQLiteOpenHelper dbHelper;

    public LiveDao(Context context) {
        dbHelper = DatabaseHelper.getInstance();
    }

    private String[] columns = {
            "_id",
            "categoryName",
            "cover",
            "endTime",
            "groupId",
            "name",
            "orderId",
            "price",
            "startTime",
            "status",
            "teacherAvatar",
            "teacherName",
            "teacherIncome",
            "teacherId",
            "memberCount"
    };

    /**
     * Returns every row ordered by orderId. The caller owns the cursor and must close it.
     */
    public Cursor queryAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor result = db.query("live",
                columns,
                null,
                null,
                null,
                null,
                "orderId");

        return result;
    }

    public long insert(ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long id = db.insert("live", null, values);
        return id;
    }

    public int deleteByGroupId(long groupId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // groupId is stored as text, so the long is compared as its decimal string; returns the
        // number of rows removed.
        int result = db.delete("live",
                "groupId =?",
                new String[]{groupId + ""});
        return result;
    }

    public int updateOrInsert(ContentValues values, long groupId) {
        // Returns the updated row count, so 0 means a new row was inserted. values should carry
        // groupId so later updates and deletes can find the row.
        int result = updateByGroupId(values, groupId);
        if (result == 0) {
            insert(values);
        }
        return result;
    }

    public int updateByGroupId(ContentValues values, long groupId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = db.update("live", values, "groupId =?", new String[]{groupId + ""});
        return result;
    }

}
