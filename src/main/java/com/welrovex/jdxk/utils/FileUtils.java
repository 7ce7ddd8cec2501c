/*
 * Builds the app's storage paths on external volumes and manages the files under them. getDir
 * picks a base directory from the mounted volumes and a stored "file_path" choice. The download,
 * image, voice, video, log and cache helpers nest their folders under that base, and download
 * folders are keyed by the stored "last_login" uid. clearCache deletes, and getCacheSize sums, the
 * internal cache folder, the download folders that have no saved update time and the children of
 * an nim folder, using deleteRecursive and getDirSize, and formatSize turns the byte total into
 * text. The cache read and write helpers name files by the key's hash code, and the stream helpers
 * close or remove what they open when a step fails.
 */
package com.welrovex.jdxk.utils;

import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.manager.CourseDownloader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class FileUtils {
    /**
     * Returns, and creates if needed, the directory for dirType. With more than one volume, a
     * "file_path" of 0 selects non-removable volumes. Any other value, including the unset -1,
     * prefers removable ones. The last matching volume that exists wins. Example: removable
     * "/storage/X" with "cache" gives "/storage/X/Android/data/com.welrovex.jdxk/files//jdxk/cache".
     */
    public static File getDir(String dirType) {
        String path = null;
        ArrayList<StorageVolumes.VolumeInfo>  volumes = StorageVolumes.listVolumes(MyApplication.getInstance().getApplication());
        int filePath = SharedPrefs.getInstance().getInt2("last_login", "file_path",-1);
        // With one volume or none the loop is skipped, and the primary external storage fallback
        // below is used.
        if(volumes.size()>1){
            boolean preferRemoveStore = filePath != 0;
            for(int i=0;i<volumes.size();i++ ){
                StorageVolumes.VolumeInfo volume = volumes.get(i);
                if((volume.removable==true&&preferRemoveStore)||(volume.removable==false&&!preferRemoveStore)){
                    try {
                        // A volume whose path is missing is passed over. An exception while
                        // checking a volume is logged and only that volume is skipped, so an
                        // earlier match stays in path.
                        if(new File(volume.path).exists()){
                            if (volume.removable){
                                if(!new File(volume.path+"/Android/data/com.welrovex.jdxk/files/").exists()){
                                    // This call is made only for its side effect. The returned
                                    // directories are discarded.
                                    ContextCompat.getExternalFilesDirs(MyApplication.getInstance().getApplication(), null);
                                }
                                // java.io.File collapses the doubled slash, so this resolves to
                                // .../files/jdxk/<dirType>.
                                path = volume.path+"/Android/data/com.welrovex.jdxk/files/"+"/jdxk/"+dirType;
                            }else{
                                // Non-removable volumes get jdxk directly under the volume root,
                                // for example "/storage/emulated/0/jdxk/downloads".
                                path = volume.path+"/jdxk/"+dirType;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reached when no volume matched, or none that matched existed.
        if(TextUtils.isEmpty(path)){
            path = Environment.getExternalStorageDirectory()+"/jdxk/"+dirType;
        }

        File f = new File(path);
        // The mkdirs result is not checked, so the returned File may not exist if creation failed.
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    /**
     * Builds the same path as getDownloadDirById but does not create it. With no stored uid the -1
     * default is used, so course 42 gives .../jdxk/downloads/-1/42.
     */
    public static File getDownloadDir(long courseId){
        PrefsStore prefs = SharedPrefs.getInstance();
        long uid = prefs.getLong("last_login", "uid", -1);
        String path = getDir("downloads") + "/" + String.valueOf(uid) + "/" + String.valueOf(courseId);
        File f = new File(path);
        return f;
    }

    /**
     * The file is named by CommonUtils.md5(url) inside the course's image folder. The folder is
     * created here, but the file is not.
     */
    public static File getImageFile(long courseId,String url){
        PrefsStore prefs = SharedPrefs.getInstance();
        long uid = prefs.getLong("last_login", "uid", -1);
        String path = getDownloadDirById(courseId) + "/image";
        File dir = new File(path);
        if (!dir.exists()){
            dir.mkdirs();
        }
        File f = new File(dir,CommonUtils.md5(url));
        return f;
    }

    /**
     * Per-user download root .../downloads/<uid>, created if missing. clearCache and getCacheSize
     * scan this same folder.
     */
    public static File getUserDownloadDir(){
        PrefsStore prefs = SharedPrefs.getInstance();
        long uid = prefs.getLong("last_login", "uid", -1);
        String path = getDir("downloads")+"/"+String.valueOf(uid);
        File f = new File(path);
        if(!f.exists()){
            f.mkdirs();
        }
        return f;
    }

    public static File getVoiceFile(long lessonId,String voiceUrl){
        // lessonId fills the course slot of getDownloadDirById, so voice files sit in
        // .../downloads/<uid>/<lessonId>/voice.
        String path = getDownloadDirById(lessonId)+"/voice";
        File dir = new File(path);
        if (!dir.exists()){
            dir.mkdirs();
        }
        // The name is the text after the last "/", so "a/b/c.mp3" gives "c.mp3". With no slash,
        // lastIndexOf returns -1 and the whole URL is used.
        String name = ""+voiceUrl.subSequence(voiceUrl.lastIndexOf("/") + 1, voiceUrl.length());
        File f = new File(dir,name);
        return f;
    }

    public static File getDownloadDirById(long courseId) {
        PrefsStore prefs = SharedPrefs.getInstance();
        long uid = prefs.getLong("last_login", "uid", -1);
        String path = getDir("downloads") + "/" + String.valueOf(uid) + "/" + courseId;
        File f = new File(path);

        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    public static File getLogDir(){
        String path = getDir("cache") + File.separator + "log";
        File dir = new File(path);
        if (!dir.exists()){
            dir.mkdirs();
        }
        return dir;
    }

    public static File getVideoCacheDir(){
        String path = getDir("cache") + File.separator + "video";
        File dir = new File(path);
        if (!dir.exists()){
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Uses the same naming as getImageFile, but in the course's video folder.
     */
    public static File getVideoFile(long courseId,String videoUrl) {
        String path = getDownloadDirById(courseId)+"/video";
        File dir = new File(path);
        if (!dir.exists()){
            dir.mkdirs();
        }
        File f = new File(dir,CommonUtils.md5(videoUrl));
        return f;
    }

    /**
     * Empties four places in order: the internal files/cache folder, the video cache folder, the
     * per-user download folders selected below, and everything under the nim folder on primary
     * external storage. The results of deleteRecursive are not checked.
     */
    public static void clearCache(){
        File file = new File(MyApplication.getInstance().getApplication().getFilesDir(), "cache");  //项目的缓存
        deleteRecursive(file);
        // getVideoCacheDir recreates the folder if it is missing. deleteRecursive then removes
        // only its contents and leaves the folder.
        File videoCacheDir = getVideoCacheDir();
        deleteRecursive(videoCacheDir);
        //清除没有保存更新时间的下载目录
        PrefsStore prefs = SharedPrefs.getInstance();
        long uid = prefs.getLong("last_login", "uid", -1);
        String path = getDir("downloads")+"/"+String.valueOf(uid);
        File f = new File(path);
        if(f.exists()&&f.isDirectory()){
            File[] listFiles = f.listFiles();
            for (int i = 0;i<listFiles.length;i++){
                String name = listFiles[i].getName();
                // The folder name is the course id text written by getDownloadDirById, for example
                // "42". A saved update time of 0 selects that folder for removal.
                if(CourseDownloader.getInstance().getSavedUpdateTime(name)==0l){
                    deleteRecursive(listFiles[i]);
                    // deleteRecursive leaves the folder itself, so it is deleted here once it is
                    // empty.
                    listFiles[i].delete();
                }
            }
        }
        //清除nim缓存
        String path_nim = Environment.getExternalStorageDirectory()
                + "/"
                + MyApplication.getInstance().getApplication().getPackageName()
                + "/nim";
        File fileDir_nim = new File(path_nim);
        if(fileDir_nim.exists()&&fileDir_nim.isDirectory()){
            File[] listFiles = fileDir_nim.listFiles();
            for(int i = 0;i<listFiles.length;i++){
                deleteRecursive(listFiles[i]);
                listFiles[i].delete();
            }
        }
    }

    /**
     * Sums the internal cache folder, the download folders that clearCache would remove, and the
     * nim folder's children. An entry that fails is logged and skipped. A failure anywhere else
     * returns "0kb" instead of a formatSize result.
     */
    public static String getCacheSize(){
        File file = new File(MyApplication.getInstance().getApplication().getFilesDir(), "cache");  //项目的缓存
        try {
            long size = getDirSize(file);
            PrefsStore prefs = SharedPrefs.getInstance();
            long uid = prefs.getLong("last_login", "uid", -1);
            String path = getDir("downloads")+"/"+String.valueOf(uid);
            File f = new File(path);
            if(f.exists()&&f.isDirectory()){
                File[] listFiles = f.listFiles();
                for (int i = 0;i<listFiles.length;i++){
                    String name = listFiles[i].getName();
                    if(CourseDownloader.getInstance().getSavedUpdateTime(name)==0l){
                        try {
                            long dirSize = getDirSize(listFiles[i]);
                            size += dirSize;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            //nim缓存路径
            String path_nim = Environment.getExternalStorageDirectory()
                    + "/"
                    + MyApplication.getInstance().getApplication().getPackageName()
                    + "/nim";
            File fileDir_nim = new File(path_nim);
            if(fileDir_nim.exists()&&fileDir_nim.isDirectory()){
                File[] listFiles = fileDir_nim.listFiles();
                for(int i = 0;i<listFiles.length;i++){
                    try {
                        long dirSize = getDirSize(listFiles[i]);
                        size += dirSize;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return formatSize(size);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0kb";
    }

    /**
     * Deletes everything inside a directory but not the directory itself. Null, missing or
     * non-directory input returns true with nothing deleted. The result turns false when a direct
     * child's delete fails, and a subfolder that couldn't be emptied fails its own delete, so that
     * case is reported too.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean result = true;
        if (fileOrDirectory != null && fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
            // listFiles gives null when the folder can't be listed, and that is treated as
            // success.
            if (fileOrDirectory.listFiles() == null) {
                return result;
            }
            for (File child : fileOrDirectory.listFiles()) {
                if (child.isDirectory()) {
                    deleteRecursive(child);
                }
                result = child.delete() ? result : false;
            }
        }
        return result;
    }

    /**
     * Opens an object stream on the file. When the stream header can't be read, for example in an
     * empty or cut-off file, the file is closed again before the error is thrown.
     */
    public static ObjectInputStream openObjectInput(File file) throws IOException {
        FileInputStream input = new FileInputStream(file);
        try {
            return new ObjectInputStream(input);
        } catch (IOException e) {
            input.close();
            throw e;
        }
    }

    /**
     * Copies the stream into the file. A copy that fails part way deletes the file, so no cut-off
     * file is kept; the input stream is left to the caller.
     */
    public static void saveStream(InputStream input, File target) throws IOException {
        FileOutputStream output = new FileOutputStream(target);
        boolean complete = false;
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();
            // Set only after flush succeeds, so a failing flush also deletes the target.
            complete = true;
        } finally {
            output.close();
            if (!complete) {
                target.delete();
            }
        }
    }

    /**
     * The file name is the key's hashCode in decimal, so key "a" gives "97". Keys with equal hash
     * codes, such as "Aa" and "BB", share one file and overwrite each other. Write errors are
     * logged, not thrown.
     */
    public static void writeCache(String value, String key) {
        File file = new File(getDir("cache"), "" + key.hashCode());
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file), 1024);
            bw.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    bw.flush();
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file is missing or a read fails. readLine drops line breaks, so text
     * written as the two lines "x" and "y" comes back as "xy".
     */
    public static String readCache(String key) {
        BufferedReader br = null;
        String result = null;
        File file = new File(FileUtils.getDir("cache"), "" + key.hashCode());
        try {
            if (file != null && file.exists()) {
                br = new BufferedReader(new FileReader(file));
                result = "";
                String s;
                while ((s = br.readLine()) != null) {
                    result += s;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the byte count that available() reports on a fresh stream, or 0 on error. A missing
     * file is created empty as a side effect and reported as 0.
     */
    public static long getFileSize(File f) {
        long size = 0;
        FileInputStream fis = null;
        try {
            if (!f.exists()) {
                f.createNewFile();
            } else {
                fis = new FileInputStream(f);
                size = fis.available();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        return size;
    }

    /**
     * Sums file sizes recursively. listFiles gives null for a plain file or an unreadable folder,
     * and that counts as 0.
     */
    public static long getDirSize(File dir) throws IOException {

        long size = 0;
        File[] flist = dir.listFiles();
        if (flist == null) {
            return size;
        }
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getDirSize(flist[i]);
            } else {
                size = size + getFileSize(flist[i]);
            }
        }
        return size;
    }

    /**
     * Sums the folder's entries the way getDirSize does, then returns the formatted text.
     */
    public static String getDirSizeText(File dir) throws Exception {
        long size = 0;
        File[] flist = dir.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getDirSize(flist[i]);
            } else {
                size = size + getFileSize(flist[i]);
            }
        }
        return formatSize(size);
    }

    /**
     * Any size under 1024 bytes, including 0 and negative values, returns fixed megabyte text
     * before any formatting. Worked example: 1536 is below 1048576 (1024 squared), so it is
     * divided by 1024 to give 1.5. The pattern "#.00" formats that as "1.50", which is passed to
     * trimTrailingZeros and suffixed with "K". 1073741824 is 1024 cubed.
     */
    public static String formatSize(long size) {
        String format;
        if (size == 0) {
            return "0.00M";
        } else if (size < 1024) {
            return "0.01M";
        }
        DecimalFormat df = new DecimalFormat("#.00");
        if (size == 0) {
            format = "0B";
        } else if (size < 1024) {
            format = df.format((double) size);
            format = CommonUtils.trimTrailingZeros(format) + "B";
        } else if (size < 1048576) {
            format = df.format((double) size / 1024);
            format = CommonUtils.trimTrailingZeros(format) + "K";
        } else if (size < 1073741824) {
            format = df.format((double) size / 1048576);
            format = CommonUtils.trimTrailingZeros(format) + "M";
        } else {
            format = df.format((double) size / 1073741824);
            format = CommonUtils.trimTrailingZeros(format) + "G";
        }
        return format;
    }
}
