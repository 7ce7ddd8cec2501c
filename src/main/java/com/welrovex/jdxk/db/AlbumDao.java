/*
 * Reads and writes the album table through the shared DatabaseHelper. Albums are matched by their
 * album_id column, not the _id key. Upserts try an update first and insert when no row matched. A
 * row with album_id -100 is special: updateCourseIds may create it to hold a course id list, and
 * queryAll leaves it out.
 */
package com.welrovex.jdxk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrovex.jdxk.bean.Album;

public class AlbumDao {
    /**
     * Every DAO gets the same DatabaseHelper instance, so they all share one database.
     */
    private SQLiteOpenHelper dbHelper;

    public AlbumDao(Context context) {
        dbHelper = DatabaseHelper.getInstance();
    }

    /**
     * Projection for queryAll and queryById. Every name must exist in the table, including the
     * three album columns onUpgrade adds to version-1 databases.
     */
    private String[] columns = {
            "_id",
            "album_id",
            "album_name",
            "cover",
            "preview_url",
            "course_count",
            "courses",
            "author",
            "desc",
            "order_id",
            "view_count",
            "complete_count",
            "feedback_number",
            "feedback_star",
            "has_bought",
            "pay_price",
            "user_type",
            "total_price",
            "user_id",
            "category_name",
            "has_collect",
            "note_count",
            "has_newcourse",
            "study_status",
            "bought_count",
            "plan_course_count",
            "update_frequence",
            "new_course_time"
    };

    /**
     * Returns every album except the -100 row, in _id order. The caller owns the cursor and must
     * close it.
     */
    public Cursor queryAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor result = db.query("album",
                columns,
                "album_id!=?",
                new String[]{"-100"},
                null,
                null,
                "_id");

        return result;
    }

    public long insert(ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert("album", null, values);
        return id;
    }

    public int deleteById(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Matches album_id, so id is the album's own id, not the row key; returns the number of
        // rows removed.
        int result = db.delete("album",
                "album_id =?",
                new String[]{id + ""});
        return result;
    }

    public int deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where clause deletes all rows and returns how many were removed.
        int result = db.delete("album",
                null,
                null);
        return result;

    }

    public int updateOrInsert(ContentValues values, long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the updated row count, so 0 means a new row was inserted instead. values should
        // include album_id, or the inserted row will not match later lookups.
        int result = db.update("album", values, "album_id =?", new String[]{id + ""});
        if (result == 0) {
            insert(values);
        }
        return result;
    }

    public Album queryById(long id) {
        Album album = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Ordered by order_id and only the first row is read, so if one album_id has several rows,
        // the lowest order_id wins; returns null when none match.
        Cursor cursor = db.query("album", columns, "album_id =?", new String[]{id + ""}, null, null, "order_id");
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                album = new Album();
                album.id = cursor.getLong(cursor.getColumnIndex("album_id"));
                album.name = cursor.getString(cursor.getColumnIndex("album_name"));
                album.cover = cursor.getString(cursor.getColumnIndex("cover"));
                album.previewCover = cursor.getString(cursor.getColumnIndex("preview_url"));
                album.courseCount = cursor.getInt(cursor.getColumnIndex("course_count"));
                album.author = cursor.getString(cursor.getColumnIndex("author"));
                album.orderId = cursor.getLong(cursor.getColumnIndex("order_id"));
                album.viewCount = cursor.getInt(cursor.getColumnIndex("view_count"));
                album.completeCount = cursor.getInt(cursor.getColumnIndex("complete_count"));
                album.courseids = cursor.getString(cursor.getColumnIndex("courses"));
                album.feedbackNum = cursor.getInt(cursor.getColumnIndex("feedback_number"));
                album.feedbackStar = cursor.getDouble(cursor.getColumnIndex("feedback_star"));
                // Booleans are stored as text, and only the exact string "1" reads as true.
                album.hasBought = "1".equals(cursor.getString(cursor.getColumnIndex("has_bought")));
                album.payPrice = cursor.getInt(cursor.getColumnIndex("pay_price"));
                album.userType = cursor.getString(cursor.getColumnIndex("user_type"));
                album.totalPrice = cursor.getInt(cursor.getColumnIndex("total_price"));
                album.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                album.hasCollect = "1".equals(cursor.getString(cursor.getColumnIndex("has_collect")));
                album.categoryName = cursor.getString(cursor.getColumnIndex("category_name"));
            }
            // The cursor is closed here, unlike the one queryAll returns.
            cursor.close();
        }
        return album;
    }

    public int updateCourseIds(Album.CourseUpdateTime[] courses, long albumId) {
        // Returns 0 and writes nothing when courses is null.
        int update = 0;
        if (courses != null) {
            String courseIds = "";
            // Joins the ids with commas and no trailing comma: ids 3, 7 and 9 give "3,7,9". An
            // empty array gives "" and still overwrites the column.
            for (int i = 0; i < courses.length; i++) {
                courseIds += courses[i].id;
                if (i < courses.length - 1) {
                    courseIds += ",";
                }
            }
            ContentValues values = new ContentValues();
            values.put("courses", courseIds);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            update = db.update("album", values, "album_id =?", new String[]{albumId + ""});
            // Only the -100 row is created when missing. For any other album, a missing row stays
            // missing and 0 is returned.
            if (update == 0 && albumId == -100) {
                values.put("album_id", albumId);
                db.insert("album", null, values);
            }
        }
        return update;
    }

}
