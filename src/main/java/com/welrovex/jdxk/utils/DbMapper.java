/*
 * Converts the app's beans to and from SQLite rows. Each *ToValues method builds a ContentValues
 * keyed by column name for an insert or update, and each cursorTo* method walks an Android Cursor
 * and rebuilds beans from those same column names. The reader and writer of each table are paired
 * by hand, so a column renamed on one side must be renamed on the other. Booleans are written as
 * ContentValues booleans and read back by comparing the column text with "1". No method here
 * closes the cursor it is given, so closing stays with the caller.
 */
package com.welrovex.jdxk.utils;

import android.content.ContentValues;
import android.database.Cursor;

import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.RecordMedia;
import com.welrovex.jdxk.manager.MessageCacheManager.SessionState;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData.LiveRecommedListData.LiveListBean;

import java.util.ArrayList;
import java.util.HashMap;

public class DbMapper {

    //将album转化为contenvalues
    public static ContentValues albumToValues(Album album) {
        // Writes 25 album columns. Some keys differ from the field names: previewCover goes to
        // preview_url, feedbackNum to feedback_number and hasBoughtCount to bought_count.
        // cursorToAlbums reads exactly these keys back.
        ContentValues values = new ContentValues();
        values.put("album_id", album.id);
        values.put("album_name", album.name);
        values.put("cover", album.cover);
        values.put("preview_url", album.previewCover);
        values.put("course_count", album.courseCount);
        values.put("author", album.author);
        values.put("order_id", album.orderId);
        values.put("view_count", album.viewCount);
        values.put("complete_count", album.completeCount);
        values.put("feedback_number", album.feedbackNum);
        values.put("feedback_star", album.feedbackStar);
        // SQLite stores boolean fields as the integer 1 or 0, which is why the readers test the
        // column's string form against "1".
        values.put("has_bought", album.hasBought);
        values.put("pay_price", album.payPrice);
        values.put("user_type", album.userType);
        values.put("total_price", album.totalPrice);
        values.put("user_id", album.userId);
        values.put("category_name", album.categoryName);
        values.put("has_collect", album.hasCollect);
        values.put("note_count", album.noteCount);
        values.put("has_newcourse", album.hasNewCourse);
        values.put("study_status", album.studyStatus);
        values.put("bought_count", album.hasBoughtCount);
        values.put("plan_course_count", album.planCourseCount);
        values.put("update_frequence", album.updateFrequence);
        values.put("new_course_time", album.newCourseTime);
        return values;
    }

    //从Cursor中卸载album
    public static ArrayList<Album> cursorToAlbums(Cursor cursor) {
        // Returns an empty list, never null. A null cursor skips the loop, and on an empty cursor
        // moveToFirst leaves the position after the last row, so the loop body never runs.
        ArrayList<Album> albums = new ArrayList<Album>();
        if (cursor != null) {
            // Rewinds to the first row wherever the caller left the cursor, so repeated calls on
            // the same cursor give the same list.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Album album = new Album();
                // getColumnIndex yields -1 for a column missing from the query's projection, and
                // the getter then throws, so the query must select every column read below.
                album.id = cursor.getLong(cursor.getColumnIndex("album_id"));
                album.name = cursor.getString(cursor.getColumnIndex("album_name"));
                album.cover = cursor.getString(cursor.getColumnIndex("cover"));
                album.previewCover = cursor.getString(cursor.getColumnIndex("preview_url"));
                album.courseCount = cursor.getInt(cursor.getColumnIndex("course_count"));
                album.author = cursor.getString(cursor.getColumnIndex("author"));
                album.orderId = cursor.getLong(cursor.getColumnIndex("order_id"));
                album.viewCount = cursor.getInt(cursor.getColumnIndex("view_count"));
                album.completeCount = cursor.getInt(cursor.getColumnIndex("complete_count"));
                album.feedbackNum = cursor.getInt(cursor.getColumnIndex("feedback_number"));
                album.feedbackStar = cursor.getDouble(cursor.getColumnIndex("feedback_star"));
                // Worked example: a stored true reads back as "1" and gives true, while 0 reads as
                // "0" and a NULL column reads as null, and both of those give false.
                album.hasBought = "1".equals(cursor.getString(cursor.getColumnIndex("has_bought")));
                album.payPrice = cursor.getInt(cursor.getColumnIndex("pay_price"));
                album.userType = cursor.getString(cursor.getColumnIndex("user_type"));
                album.totalPrice = cursor.getInt(cursor.getColumnIndex("total_price"));
                album.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                album.hasCollect = "1".equals(cursor.getString(cursor.getColumnIndex("has_collect")));
                album.categoryName = cursor.getString(cursor.getColumnIndex("category_name"));
                album.noteCount = cursor.getInt(cursor.getColumnIndex("note_count"));
                album.hasNewCourse = "1".equals(cursor.getString(cursor.getColumnIndex("has_newcourse")));
                album.studyStatus = cursor.getInt(cursor.getColumnIndex("study_status"));
                album.hasBoughtCount = cursor.getInt(cursor.getColumnIndex("bought_count"));
                album.planCourseCount = cursor.getInt(cursor.getColumnIndex("plan_course_count"));
                album.updateFrequence = cursor.getString(cursor.getColumnIndex("update_frequence"));
                album.newCourseTime = cursor.getLong(cursor.getColumnIndex("new_course_time"));
                albums.add(album);
                // Advancing at the end of the body gives one album per row; after the final row
                // isAfterLast turns true and the loop ends.
                cursor.moveToNext();
            }
        }
        return albums;
    }

    /**
     * Writes 19 course columns. cursorToCourse reads back every key written here, so the two
     * methods must change together.
     */
    public static ContentValues courseToValues(Course course) {
        ContentValues values = new ContentValues();
        values.put("course_id", course.id);
        values.put("course_name", course.name);
        values.put("author", course.author);
        values.put("average_star", course.averageStar);
        values.put("total_student_num", course.totalStudentNum);
        values.put("study_status", course.studyStatus);
        values.put("time", course.time);
        values.put("cover", course.cover);
        values.put("preview_cover", course.previewCover);
        values.put("update_time", course.updateTime);
        values.put("price", course.price);
        values.put("order_id", course.orderId);
        values.put("category_name", course.categoryName);
        values.put("has_collect", course.hasCollect);
        values.put("has_bought", course.hasBought);
        values.put("note_count", course.noteCount);
        values.put("content_length", course.contentLength);
        values.put("new_course", course.newCourse);
        values.put("first_pub_time", course.firstPubTime);
        return values;
    }


    /**
     * Maps only the first row of the cursor to a Course and ignores any further rows. It returns
     * null when the cursor is null or has no rows, so callers must check for null.
     */
    public static Course cursorToCourse(Cursor cursor) {
        Course course = null;
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                course = new Course();
                course.id = cursor.getLong(cursor.getColumnIndex("course_id"));
                course.name = cursor.getString(cursor.getColumnIndex("course_name"));
                course.author = cursor.getString(cursor.getColumnIndex("author"));
                course.averageStar = cursor.getInt(cursor.getColumnIndex("average_star"));
                course.totalStudentNum = cursor.getInt(cursor.getColumnIndex("total_student_num"));
                course.studyStatus = cursor.getString(cursor.getColumnIndex("study_status"));
                course.time = cursor.getInt(cursor.getColumnIndex("time"));
                course.cover = cursor.getString(cursor.getColumnIndex("cover"));
                course.previewCover = cursor.getString(cursor.getColumnIndex("preview_cover"));
                course.price = cursor.getInt(cursor.getColumnIndex("price"));
                course.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                course.orderId = cursor.getLong(cursor.getColumnIndex("order_id"));
                course.categoryName = cursor.getString(cursor.getColumnIndex("category_name"));
                course.hasCollect = "1".equals(cursor.getString(cursor.getColumnIndex("has_collect")));
                course.hasBought = "1".equals(cursor.getString(cursor.getColumnIndex("has_bought")));
                // new_course uses the same "1" test as the other flags, so only a stored true
                // marks the course as new.
                course.newCourse = "1".equals(cursor.getString(cursor.getColumnIndex("new_course")));
                course.noteCount = cursor.getInt(cursor.getColumnIndex("note_count"));
                course.contentLength = cursor.getLong(cursor.getColumnIndex("content_length"));
                course.firstPubTime = cursor.getLong(cursor.getColumnIndex("first_pub_time"));
            }
        }
        return course;
    }


    //从Cursor中卸载RecordMedia
    public static ArrayList<RecordMedia> cursorToRecordMedias(Cursor cursor) {
        // Returns an empty list for a null or empty cursor. Each row becomes one RecordMedia built
        // through its constructor rather than by assigning fields, so the argument order in that
        // call must match the constructor's parameter order.
        ArrayList<RecordMedia> recordMedias = new ArrayList<RecordMedia>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                long length = cursor.getLong(cursor.getColumnIndex("length"));
                long timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
                int uploadState = cursor.getInt(cursor.getColumnIndex("upload_state"));
                long progress = cursor.getLong(cursor.getColumnIndex("progress"));
                long size = cursor.getLong(cursor.getColumnIndex("size"));
                String path = cursor.getString(cursor.getColumnIndex("path"));
                int position = cursor.getInt(cursor.getColumnIndex("position"));
                long groupId = cursor.getLong(cursor.getColumnIndex("group_id"));
                // The slide_id column fills the constructor argument held in courseId.
                // recordMediaToValues writes the same column from getSlideId, so both methods name
                // the same stored value.
                long courseId = cursor.getLong(cursor.getColumnIndex("slide_id"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                RecordMedia media = new RecordMedia(timeStamp,userId, length, timeStamp,uploadState,progress,size,path,position,groupId,courseId,url);
                recordMedias.add(media);
                cursor.moveToNext();
            }
        }
        return recordMedias;
    }

    /**
     * Writes, from the bean's getters, the same 11 columns that cursorToRecordMedias reads.
     */
    public static ContentValues recordMediaToValues(RecordMedia bean) {
        ContentValues values = new ContentValues();
        values.put("user_id", bean.getUserId());
        values.put("length", bean.getLength());
        values.put("timeStamp", bean.getTimeStamp());
        values.put("upload_state", bean.getUploadState());
        values.put("progress", bean.getProgress());
        values.put("size", bean.getSize());
        values.put("path", bean.getPath());
        values.put("position", bean.getPosition());
        values.put("group_id", bean.getGroupId());
        values.put("slide_id", bean.getSlideId());
        values.put("url", bean.getUrl());
        return values;
    }

    /**
     * Parses a comma-separated id list. Null or "" gives an empty list, "3,5,8" gives [3, 5, 8],
     * and "3,5," gives [3, 5] because split drops trailing empty pieces.
     */
    public static ArrayList<Long> splitToLongs(String splitedString) {
        ArrayList<Long> ids = new ArrayList<Long>();
        if (splitedString != null && splitedString.length() > 0) {
            String[] strIds = splitedString.split(",");
            for (int i = 0; i < strIds.length; i++) {
                // Long.parseLong accepts no spaces and no empty pieces, so "3, 5" or ",5" throws
                // NumberFormatException out of the method instead of skipping the bad entry.
                ids.add(Long.parseLong(strIds[i]));
            }
        }
        return ids;
    }


    //以下针对直播
    public static ContentValues liveBeanToValues(LiveListBean bean) {
        // Unlike the album and course tables, these column keys are the bean's field names in
        // camelCase. cursorToLiveBeans reads back the same 14 keys.
        ContentValues values = new ContentValues();
        values.put("categoryName",bean.categoryName);
        values.put("cover",bean.cover);
        values.put("endTime",bean.endTime);
        values.put("groupId",bean.groupId);
        values.put("memberCount",bean.memberCount);
        values.put("name",bean.name);
        values.put("orderId",bean.orderId);
        values.put("price",bean.price);
        values.put("startTime",bean.startTime);
        values.put("status",bean.status);
        values.put("teacherAvatar",bean.teacherAvatar);
        values.put("teacherId",bean.teacherId);
        values.put("teacherIncome",bean.teacherIncome);
        values.put("teacherName",bean.teacherName);
        return values;
    }

    /**
     * Returns an empty list for a null or empty cursor, and otherwise one LiveListBean per row in
     * cursor order.
     */
    public static ArrayList<LiveListBean> cursorToLiveBeans(Cursor cursor) {
        ArrayList<LiveListBean> beans = new ArrayList<LiveListBean>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                LiveListBean bean = new LiveListBean();
                bean.categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
                bean.cover = cursor.getString(cursor.getColumnIndex("cover"));
                bean.endTime = cursor.getLong(cursor.getColumnIndex("endTime"));
                bean.groupId = cursor.getLong(cursor.getColumnIndex("groupId"));
                bean.memberCount = cursor.getInt(cursor.getColumnIndex("memberCount"));
                bean.name = cursor.getString(cursor.getColumnIndex("name"));
                bean.orderId = cursor.getLong(cursor.getColumnIndex("orderId"));
                bean.price = cursor.getFloat(cursor.getColumnIndex("price"));
                bean.startTime = cursor.getLong(cursor.getColumnIndex("startTime"));
                bean.status = cursor.getInt(cursor.getColumnIndex("status"));
                bean.teacherAvatar = cursor.getString(cursor.getColumnIndex("teacherAvatar"));
                bean.teacherId = cursor.getInt(cursor.getColumnIndex("teacherId"));
                bean.teacherIncome = cursor.getFloat(cursor.getColumnIndex("teacherIncome"));
                bean.teacherName = cursor.getString(cursor.getColumnIndex("teacherName"));
                beans.add(bean);
                cursor.moveToNext();
            }
        }
        return beans;
    }

    /**
     * Groups message rows by their tid column into one SessionState per session. The map is empty
     * for a null or empty cursor, and entries are added to each session in cursor row order.
     */
    public static HashMap<String, SessionState> cursorToMessageMap(Cursor cursor){
        HashMap<String, SessionState> messageMap = new HashMap<String, SessionState>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String sessionId = cursor.getString(cursor.getColumnIndex("tid"));
                long messageTime = cursor.getLong(cursor.getColumnIndex("messageTime"));
                String messageId = cursor.getString(cursor.getColumnIndex("messageId"));
                // The first row seen for a session creates its SessionState. The map holds that
                // same object, so setting the id after put still changes the stored entry.
                if (messageMap.get(sessionId) == null) {
                    SessionState sessionState = new SessionState();
                    messageMap.put(sessionId, sessionState);
                    sessionState.setSessionId(sessionId);
                }
                // Each cached entry is the message id and time joined by a comma; for example,
                // messageId "abc" with messageTime 1234 becomes "abc,1234".
                messageMap.get(sessionId).addCachedMessage(messageId + "," + messageTime);
                cursor.moveToNext();
            }
        }
        return messageMap;
    }
}
