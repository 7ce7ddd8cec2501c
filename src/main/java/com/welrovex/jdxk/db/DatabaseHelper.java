/*
 * Opens the app's single SQLite database at schema version 5 and creates or upgrades its five
 * tables. One instance, built lazily on the application context, is shared by every DAO. Each
 * create step first checks sqlite_master. As a result, onCreate and the cumulative steps in
 * onUpgrade can run against a database where some tables already exist without failing.
 */
package com.welrovex.jdxk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrovex.jdxk.MyApplication;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set on the first getInstance call and kept for the life of the process.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        // An installed database older than the version passed here triggers onUpgrade.
        super(context, "jdxk_1.6.db", null, 5);
    }

    public static DatabaseHelper getInstance() {
        if (instance == null) {
            // Uses the application context, so the helper holds no activity.
            instance = new DatabaseHelper(MyApplication.getInstance().getApplication());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAlbumTable(db);
        createCourseTable(db);
        createAudioTable(db);
        createLiveTable(db);
        createGroupAnchorTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative and run in sequence. A version-1 database gets the album and course
        // columns plus the audio, live and group_anchor tables, while a version-3 one gets only
        // live and group_anchor. The column checks make each ALTER run at most once.
        if (oldVersion == 1) {
            if (!columnExists(db, "album", "plan_course_count")) {
                db.execSQL("ALTER TABLE album ADD COLUMN plan_course_count INTEGER");
            }
            if (!columnExists(db, "album", "update_frequence")) {
                db.execSQL("ALTER TABLE album ADD COLUMN update_frequence TEXT");
            }
            if (!columnExists(db, "album", "new_course_time")) {
                db.execSQL("ALTER TABLE album ADD COLUMN new_course_time TEXT");
            }

            if (!columnExists(db, "course", "first_pub_time")) {
                db.execSQL("ALTER TABLE course ADD COLUMN first_pub_time TEXT");
            }
        }

        if (oldVersion <= 2) {
            createAudioTable(db);
        }

        if (oldVersion <= 3) {
            createLiveTable(db);
        }
        if (oldVersion <= 4) {
            createGroupAnchorTable(db);
        }
    }

    private void createLiveTable(SQLiteDatabase db) {
        if (!tableExists(db, "live")) {
            String sql = "CREATE TABLE live (_id INTEGER PRIMARY KEY AUTOINCREMENT, groupId TEXT, categoryName TEXT, cover TEXT, endTime LONG, memberCount INTEGER, name TEXT, orderId LONG, price TEXT, startTime LONG, status INTEGER, teacherAvatar TEXT, teacherId INTEGER, teacherIncome TEXT, teacherName TEXT);";
            db.execSQL(sql);
        }
    }

    private void createAlbumTable(SQLiteDatabase db) {
        if (!tableExists(db, "album")) {
            String sql = "CREATE TABLE album (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id TEXT, album_name TEXT," + " cover TEXT, preview_url TEXT, course_count TEXT, feedback_number INTEGER, courses TEXT, author TEXT," + " order_id LONG, view_count INTEGER, feedback_star TEXT, has_bought TEXT, pay_price INTEGER," + " user_type TEXT, category_name TEXT, has_collect TEXT, bought_count INTEGER," + " has_newcourse TEXT, note_count INTEGER, study_status INTEGER, plan_course_count INTEGER," + " update_frequence TEXT, new_course_time TEXT, total_price INTEGER, complete_count INTEGER," + " user_id TEXT, desc TEXT); ";
            db.execSQL(sql);
        }
    }

    private void createCourseTable(SQLiteDatabase db) {
        if (!tableExists(db, "course")) {
            String sql = "CREATE TABLE course (_id INTEGER PRIMARY KEY AUTOINCREMENT, course_id TEXT, course_name TEXT," + " cover TEXT, preview_cover TEXT, update_time TEXT, price TEXT, order_id LONG," + " author TEXT, average_star TEXT, total_student_num TEXT, category_name TEXT," + " has_collect TEXT, has_bought TEXT, note_count INTEGER, new_course TEXT, content_length LONG," + " first_pub_time text, study_status TEXT, time TEXT, desc TEXT);";
            db.execSQL(sql);
        }
    }

    private void createAudioTable(SQLiteDatabase db) {
        if (!tableExists(db, "audio")) {
            String sql = "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id LONG, length INTEGER,timeStamp INTEGER," + "group_id LONG, upload_state INTEGER,  INTEGER, progress INTEGER, size INTEGER, path TEXT, url TEXT," + " position INTEGER, slide_id LONG);";
            db.execSQL(sql);
        }
    }

    private void createGroupAnchorTable(SQLiteDatabase db) {
        if (!tableExists(db, "group_anchor")) {
            String sql = "CREATE TABLE group_anchor (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid LONG,tid TEXT,messageTime LONG,messageId TEXT);";
            db.execSQL(sql);
        }
    }

    /**
     * Counts entries in sqlite_master of type table named tableName, trimmed. Returns false for
     * null, for no match, and when the query throws.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        boolean result = false;
        if (tableName == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =? ";
            cursor = db.rawQuery(sql, new String[]{tableName.trim()});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            // LIMIT 0 returns no rows but still reports the table's column names, which is all
            // getColumnIndex needs; a missing table throws and yields false.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            result = cursor != null && cursor.getColumnIndex(columnName) != -1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }
}
