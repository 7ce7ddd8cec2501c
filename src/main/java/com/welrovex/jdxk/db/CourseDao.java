/*
 * Reads and writes the course table through the shared DatabaseHelper, matching courses by their
 * course_id column; updateOrInsert updates first and falls back to an insert.
 */
package com.welrovex.jdxk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CourseDao {
    private SQLiteOpenHelper dbHelper;

    public CourseDao(Context context) {
        dbHelper = DatabaseHelper.getInstance();
    }

    private String[] columns = {
            "_id",
            "course_id",
            "course_name",
            "author",
            "average_star",
            "total_student_num",
            "study_status",
            "time",
            "cover",
            "preview_cover",
            "desc",
            "update_time",
            "price",
            "order_id",
            "category_name",
            "has_collect",
            "has_bought",
            "new_course",
            "note_count",
            "first_pub_time"
    };

    /**
     * course_id is stored as text and compared with the decimal string of id. Matching rows are
     * ordered by order_id, and the caller owns the cursor and must close it.
     */
    public Cursor queryById(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor result = db.query("course",
                columns,
                "course_id =?",
                new String[]{id + ""},
                null,
                null,
                "order_id");
        return result;
    }

    public long insert(ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert("course", null, values);
        return id;
    }

    public int updateOrInsert(ContentValues values, long id) {
        // Returns the updated row count, so 0 means a row was inserted. values should include
        // course_id so queryById can find the new row.
        int result = updateById(values, id);
        if (result == 0) {
            insert(values);
        }
        return result;
    }

    public int updateById(ContentValues values, long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Updates every row with this course_id and returns how many changed.
        int result = db.update("course", values, "course_id =?", new String[]{id + ""});
        return result;
    }
}
