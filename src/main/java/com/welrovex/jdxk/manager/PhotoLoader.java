/*
 * Builds a map of image folders from the MediaStore, containing JPEG and PNG files sorted
 * newest-modified first. loadFolders first broadcasts a media-scan request for the external
 * storage root. It then queries the images and groups each one by its parent directory path. Every
 * photo is also added to an aggregate entry created up front, so the same Photo object appears in
 * two lists.
 */
package com.welrovex.jdxk.manager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.bean.Photo;
import com.welrovex.jdxk.bean.PhotoFloder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoLoader {
    private Context context;
    private static PhotoLoader instance;
    public ArrayList<Photo> photos;

    private PhotoLoader() {
        if (context == null) {
            // Holds the application context, so the singleton keeps no reference to an activity.
            context = MyApplication.getInstance().getApplication();
        }
        if (photos == null) {
            photos = new ArrayList<>();
        }
    }

    public static synchronized PhotoLoader getInstance() {
        if (instance == null) {
            instance = new PhotoLoader();
        }
        return instance;
    }

    // 扫描图片文件
    private void scanMediaFiles() {
        // The query in loadFolders runs right after this broadcast and does not wait for the scan
        // to finish.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
        context.sendBroadcast(intent);
    }

    public Map<String, PhotoFloder> loadFolders() {
        scanMediaFiles();
        Map<String, PhotoFloder> folders = new HashMap<>();
        PhotoFloder allImages = new PhotoFloder();
        allImages.setName("所有图片");
        allImages.setDirPath("所有图片");
        allImages.setPhotoList(new ArrayList<Photo>());
        // The aggregate entry uses the same string as its key, name and dirPath, so it is found
        // later under that fixed key.
        folders.put("所有图片", allImages);
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The two placeholders are bound to the JPEG and PNG MIME types, and the descending sort
        // keeps each folder's list newest first.
        Cursor cursor = context.getContentResolver().query(uri, null, MediaStore.Images.Media.MIME_TYPE + " in(?, ?)"
                , new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        // A null or empty cursor returns a map holding only the empty aggregate entry.
        if (cursor != null && cursor.getCount() > 0) {
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            cursor.moveToFirst();
            do {
                String path = cursor.getString(index);
                long id = cursor.getLong(idColumn);
                // Rows with no file path, or whose path has no parent directory, are skipped.
                if (path != null) {
                    File parentFile = new File(path).getParentFile();
                    if (parentFile != null) {
                        String dirPath = parentFile.getAbsolutePath();
                        if (folders.containsKey(dirPath)) {
                            Photo photo = new Photo(path);
                            photo.setId(id);
                            folders.get(dirPath).getPhotoList().add(photo);
                            folders.get("所有图片").getPhotoList().add(photo);
                        } else {
                            PhotoFloder photoFloder = new PhotoFloder();
                            List<Photo> list = new ArrayList<>();
                            Photo photo = new Photo(path);
                            photo.setId(id);
                            list.add(photo);
                            photoFloder.setPhotoList(list);
                            photoFloder.setDirPath(dirPath);
                            // The folder name is the last path segment; for example,
                            // "/storage/emulated/0/DCIM/Camera" gives "Camera".
                            photoFloder.setName(dirPath.substring(dirPath.lastIndexOf(File.separator) + 1, dirPath.length()));
                            folders.put(dirPath, photoFloder);
                            folders.get("所有图片").getPhotoList().add(photo);
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return folders;
    }
}
