/*
 * Moves a user's old downloaded and cached course files into the current per-user layout, then
 * rebuilds the saved course list from old index files. run works in stages on the calling thread:
 * per-course image and voice folders in downloadDir are copied into downloads/<userId>/<name>/,
 * top-level files in cacheDir are copied into the course dir, then the index_<userId> file in
 * downloadDir and the one in the user download dir are read and handed to CourseDownloader. Each
 * copied source is deleted, and source folders are deleted afterward, which succeeds only once
 * they are empty. At the end a save task starts on a new thread and, when a handler was given,
 * message 103 is sent and old downloads are moved.
 */
package com.welrovex.jdxk.download;

import android.os.Handler;

import com.welrovex.jdxk.bean.SavedCourse;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.utils.SharedPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * 缓存文件迁移
 */
public class CacheMigrationTask implements Runnable {
    private File downloadDir;
    private File cacheDir;
    private Handler handler;
    /**
     * Read once at construction from the last_login prefs, -1 when none is stored; it names the
     * target folder and both index files and is matched against an index's "uid" entry.
     */
    private long userId;

    public CacheMigrationTask(Handler handler, File downloadDir, File cacheDir) {
        this.downloadDir = downloadDir;
        this.cacheDir = cacheDir;
        this.handler = handler;
        userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
    }

    @Override
    public void run() {
        // Both downloadDir and cacheDir must exist and be listable when run starts, since their
        // listings are indexed directly.
        File[] files = downloadDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File child = files[i];
            // Names containing "index_" are skipped so the index file stays in place until it is
            // read below.
            if (!child.getName().contains("index_")) {
                // Only subfolders are migrated here; plain files directly under downloadDir stay
                // untouched and keep downloadDir from being deleted at the end.
                if (child.isDirectory()) {
                    String name = child.getName();
                    // Targets are built from the downloads dir, the user id and the course folder
                    // name, e.g. folder 42 for user 7 maps to downloads/7/42/image and
                    // downloads/7/42/voice.
                    File imageDir = new File(FileUtils.getDir("downloads").getAbsolutePath() + "/" + userId + "/" + name + "/image");
                    File voiceDir = new File(FileUtils.getDir("downloads").getAbsolutePath() + "/" + userId + "/" + name + "/voice");
                    if (!imageDir.exists()) {
                        imageDir.mkdirs();
                    }
                    if (!voiceDir.exists()) {
                        voiceDir.mkdirs();
                    }
                    File image = new File(child, "image");
                    File voice = new File(child, "voice");
                    // Files are copied in 1024-byte chunks; an existing target of the same name is
                    // overwritten, since FileOutputStream truncates it.
                    if (image.exists() && image.listFiles() != null && image.listFiles().length > 0) {
                        File[] imageFiles = image.listFiles();
                        for (int j = 0; j < imageFiles.length; j++) {
                            File file = imageFiles[j];
                            FileInputStream inputStream = null;
                            FileOutputStream outputStream = null;
                            boolean copied = false;
                            try {
                                inputStream = new FileInputStream(file);
                                File outFile = new File(imageDir, file.getName());
                                outputStream = new FileOutputStream(outFile);
                                byte[] buffer = new byte[1024];
                                int read = 0;
                                // read returns -1 at end of stream, which ends the loop.
                                while ((read = inputStream.read(buffer)) > 0) {
                                    outputStream.write(buffer, 0, read);
                                }
                                copied = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (inputStream != null) inputStream.close();
                                } catch (Exception e) {
                                }
                                try {
                                    if (outputStream != null) outputStream.close();
                                } catch (Exception e) {
                                }
                                // The source file is deleted in finally, only when its copy
                                // succeeded.
                                if (copied) file.delete();
                            }
                        }
                    }
                    // File.delete removes a folder only when it is empty, so image, voice and the
                    // course folder stay behind if any copy failed or they hold subfolders.
                    image.delete();
                    // Same copy-then-delete as for images, into the voice target folder.
                    if (voice != null && voice.exists() && voice.listFiles() != null && voice.listFiles().length > 0) {
                        File[] voiceFiles = voice.listFiles();
                        for (int j = 0; j < voiceFiles.length; j++) {
                            File file = voiceFiles[j];
                            FileInputStream inputStream = null;
                            FileOutputStream outputStream = null;
                            boolean copied = false;
                            try {
                                inputStream = new FileInputStream(file);
                                File outFile = new File(voiceDir, file.getName());
                                outputStream = new FileOutputStream(outFile);
                                byte[] buffer = new byte[1024];
                                int read = 0;
                                while ((read = inputStream.read(buffer)) > 0) {
                                    outputStream.write(buffer, 0, read);
                                }
                                copied = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (inputStream != null) inputStream.close();
                                } catch (Exception e) {
                                }
                                try {
                                    if (outputStream != null) outputStream.close();
                                } catch (Exception e) {
                                }
                                if (copied) file.delete();
                            }
                        }
                    }
                    voice.delete();
                    child.delete();
                }
            }
        }

        // Top-level cache files are copied flat into the "course" dir under the same name, and
        // each source is then deleted once its copy succeeded.
        File[] cacheFiles = cacheDir.listFiles();
        for (int i = 0, len = cacheFiles.length; i < len; i++) {
            File child = cacheFiles[i];
            if (!child.getName().contains("index_")) {
                FileInputStream inputStream = null;
                FileOutputStream outputStream = null;
                boolean copied = false;
                try {
                    inputStream = new FileInputStream(child);
                    // Every cache file lands in the same course dir; a subfolder in cacheDir
                    // cannot be opened as a stream, so it stays in place and keeps cacheDir from
                    // being deleted.
                    File outFile = new File(FileUtils.getDir("course"), child.getName());
                    outputStream = new FileOutputStream(outFile);
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    while ((read = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, read);
                    }
                    copied = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (inputStream != null) inputStream.close();
                    } catch (Exception e) {
                    }
                    try {
                        if (outputStream != null) outputStream.close();
                    } catch (Exception e) {
                    }
                    if (copied) child.delete();
                }
            }
        }

        //旧的课程信息
        ObjectInputStream ois = null;
        // First index: the old file in downloadDir, deleted in finally whether or not it could be
        // read.
        File indexFile = new File(downloadDir, "index_" + userId);
        try {
            ois = FileUtils.openObjectInput(indexFile);
            Object object = ois.readObject();
            if (object != null) {
                try {
                    // Generic casts are unchecked, so this line cannot fail by itself; a
                    // ClassCastException arises when a Long "uid" value is read as a SavedCourse,
                    // which routes the older format to the catch branch.
                    HashMap<String, SavedCourse> infoMap = (HashMap<String, SavedCourse>) object;
                    // A map is accepted only if it has no "uid" entry or that entry matches
                    // userId, so an index of another user is ignored.
                    if (infoMap != null && (infoMap.get("uid") == null || infoMap.get("uid").updateTime == userId)) {
                        CourseDownloader.getInstance().restoreSavedCourses(infoMap);
                    }
                } catch (Exception e) {
                    // older index format: course id -> update time
                    HashMap<String, Long> infoMap = (HashMap<String, Long>) object;
                    // Comparing a Long with a long unboxes it, so this compares numbers rather
                    // than references.
                    if (infoMap != null && (infoMap.get("uid") == null || infoMap.get("uid") == userId)) {
                        Iterator iterator = infoMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            SavedCourse info = new SavedCourse();
                            Entry<String, Long> entry = (Entry<String, Long>) iterator.next();
                            String courseId = entry.getKey();
                            info.updateTime = entry.getValue();
                            try {
                                // Size is measured from the course's download dir; a non-numeric
                                // key makes parseLong throw, leaving size unset, and the entry is
                                // still saved.
                                info.size = FileUtils.getDirSizeText(FileUtils.getDownloadDirById(Long.parseLong(courseId)));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            CourseDownloader.getInstance().saveCourseInfo(courseId, info.updateTime, info.size);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            indexFile.delete();
        }
        ObjectInputStream indexIs = null;
        try {
            // Second index: the file in the user download dir, parsed the same way; unlike the
            // first, it is not deleted here.
            indexIs = FileUtils.openObjectInput(new File(FileUtils.getUserDownloadDir(), "index_" + userId));
            Object object = indexIs.readObject();

            if (object != null) {
                try {
                    HashMap<String, SavedCourse> infoMap = (HashMap<String, SavedCourse>) object;
                    if (infoMap != null && (infoMap.get("uid") == null || infoMap.get("uid").updateTime == userId)) {
                        CourseDownloader.getInstance().restoreSavedCourses(infoMap);
                    }
                } catch (Exception e) {
                    // older index format: course id -> update time
                    HashMap<String, Long> infoMap = (HashMap<String, Long>) object;
                    if (infoMap != null && (infoMap.get("uid") == null || infoMap.get("uid") == userId)) {
                        Iterator iterator = infoMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            SavedCourse info = new SavedCourse();
                            Entry<String, Long> entry = (Entry<String, Long>) iterator.next();
                            String courseId = entry.getKey();
                            info.updateTime = entry.getValue();
                            try {
                                info.size = FileUtils.getDirSizeText(FileUtils.getDownloadDirById(Long.parseLong(courseId)));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            CourseDownloader.getInstance().saveCourseInfo(courseId, info.updateTime, info.size);
                        }

                    }
                }
            }
        } catch (Exception e) {
            // Any exception while reading the second index also removes courses_<userId> from the
            // course dir.
            e.printStackTrace();
            File oldDownloadFile = new File(FileUtils.getDir("course") + "/courses_" + userId);
            if (oldDownloadFile.exists()) {
                oldDownloadFile.delete();
            }
        } finally {
            // Starts CourseDownloader's save task on its own thread after both indexes have been
            // processed, whatever their outcome.
            new Thread(CourseDownloader.getInstance().createSaveTask(-1)).start();
            if (indexIs != null) {
                try {
                    indexIs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The first index stream is closed only here, after both reads have finished.
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // These deletes succeed only if everything inside was moved or deleted, including the
            // index file removed above.
            downloadDir.delete();
            cacheDir.delete();
            // Without a handler neither the 103 message nor moveOldDownloads happens; with one,
            // the message is sent before the old downloads are moved.
            if (handler != null) {
                handler.sendEmptyMessage(103);
                CourseDownloader.getInstance().moveOldDownloads(userId);
            }
        }
    }
}
