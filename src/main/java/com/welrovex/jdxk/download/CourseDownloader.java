/*
 * Downloads every resource of one course on a background thread, walking the shared map of
 * CourseDonwload entries in insertion order and handling one file at a time. Each entry maps by
 * type to a voice, video or image path from FileUtils. A missing file is streamed into a sibling
 * ".cache" file and renamed into place at the end, while a file already present is reported as
 * complete. Progress, cancellation and failure are posted to the handler as messages with what 3,
 * -5 and -3, each carrying the course id. The entries' size, finishedSize and finished fields are
 * updated in place, and the progress number comes from the manager singleton's record for this
 * course.
 */
package com.welrovex.jdxk.download;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.CourseDonwload;
import com.welrovex.jdxk.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.http.conn.ConnectTimeoutException;

public class CourseDownloader extends Thread {
    /**
     * Owned by the caller; this thread only walks its values in order and writes the size and
     * completion fields of each entry.
     */
    private LinkedHashMap<String,CourseDonwload> downloads;
    private Handler handler;
    private Course course;
    /**
     * volatile so that a cancel() call from another thread is seen by the read loop and the
     * per-file check without locking.
     */
    private volatile boolean cancelled = false;

    public CourseDownloader(Handler handler, LinkedHashMap<String,CourseDonwload> downloads,Course course,boolean isVideoAllowed){
        this.downloads = downloads;
        this.course = course;
        this.handler = handler;

    }
    /**
     * Only sets the flag; the running thread notices it at the next read chunk or after the
     * current file, then posts a -5 message.
     */
    public void cancel(){
        cancelled = true;
    }

    @Override
    public void run() {
        super.run();
        // The permission request is asynchronous, so the loop below starts right away whatever the
        // user answers.
        if(ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(BaseActivity.currentActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
            }
        // Entries are handled strictly one after another; a failed file sends -3 and the loop
        // moves on to the next entry instead of stopping.
        Iterator<CourseDonwload> iterator = downloads.values().iterator();
        while (iterator.hasNext()){
            CourseDonwload download = iterator.next();
            String url = download.url;
            File file;
            File fileTemp;
            if(download.type == CourseDonwload.TYPE.VOICE){
                file = FileUtils.getVoiceFile(course.id, url);
                fileTemp = new File(file.getAbsolutePath()+".cache");
            }else if(download.type == CourseDonwload.TYPE.VIDEO){
                file = FileUtils.getVideoFile(course.id, url);
                fileTemp = new File(file.getAbsolutePath()+".cache");
            }else{
                file = FileUtils.getImageFile(course.id, url);
                fileTemp = new File(file.getAbsolutePath()+".cache");
            }
            if (!file.exists()) {
                boolean needRedownload = false;
                URL connectUrl;
                int retryCount = 0;
                OutputStream outputStream = null;
                // retries the same file after a timeout, at most three times
                while (true) {
                    // Reset on each pass so that only a timeout caught in this attempt can cause
                    // another pass.
                    needRedownload = false;
                    HttpURLConnection connection = null;
                    InputStream inputStream = null;
                    try {

                        connectUrl = new URL(url);
                        connection = (HttpURLConnection) connectUrl.openConnection();
                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);
                        // Reading the headers makes the request happen here, so connect timeouts
                        // surface before any local file is opened.
                        connection.getHeaderFields();
                        inputStream = connection.getInputStream();
                        // This is -1 when the server sends no length; then count never equals it
                        // and the loop never sets finished.
                        long length = connection.getContentLength();
                        long count = 0;
                        if (fileTemp.exists()) {
                            fileTemp.delete();
                        }
                        outputStream = new FileOutputStream(fileTemp);
                        // A 1 MiB buffer; read may fill only part of it, so each progress message
                        // follows whatever len bytes arrived.
                        byte[] buffer = new byte[1024 * 1024];
                        int len = -1;
                        download.size = length;
                        while ((len = inputStream.read(buffer)) != -1) {
                            // Returning from inside try still runs finally, which closes both
                            // streams and deletes the partial ".cache" file.
                            if (cancelled) {
                                Message message = handler.obtainMessage();
                                // cancelled
                                message.what = -5;
                                Bundle bundle = new Bundle();
                                bundle.putLong("courseId",course.id);
                                message.setData(bundle);
                                handler.sendMessage(message);
                                return;
                            }
                            outputStream.write(buffer, 0, len);
                            count += len;
                            // For example, length 3,000,000 read as 1,048,576, 1,048,576 and
                            // 902,848 bytes marks finished only after the third chunk.
                            if(count == length){
                                download.finished = true;
                            }
                            download.finishedSize = count;
                            Message message = handler.obtainMessage();
                            // progress
                            message.what = 3;
                            Bundle bundle = new Bundle();
                            bundle.putLong("courseId",course.id);
                            int progress = -1;
                            // Progress stays -1 when the manager holds no record for this course
                            // id.
                            if(com.welrovex.jdxk.manager.CourseDownloader.getInstance().peekDownload(course.id+"")!=null){
                                progress = com.welrovex.jdxk.manager.CourseDownloader.getInstance().peekDownload(course.id+"").getProgress(download);
                            }
                            bundle.putSerializable("course", course);
                            bundle.putInt("progress", progress);
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }
                        outputStream.flush();
                        // Renaming only after the stream ends keeps partial data off the final
                        // name, so the exists() check above treats only completed files as done.
                        fileTemp.renameTo(file);
                        fileTemp.delete();
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        // Timeouts on attempts one to three bring retryCount to 1, 2 and 3 and
                        // retry; a fourth timeout makes it 4 and sends the failure message, so at
                        // most four attempts are made.
                        if (++retryCount <= 3) {
                            needRedownload = true;
                        }else{
                            sendFailureMessage();
                        }
                    } catch (ConnectTimeoutException e){
                        e.printStackTrace();
                        if (++retryCount <= 3) {
                            needRedownload = true;
                        }else{
                            sendFailureMessage();
                        }
                    }
                    catch (Exception e){
                        // Any other error, such as a malformed URL or a broken write, fails this
                        // file at once without a retry.
                        e.printStackTrace();
                        sendFailureMessage();
                    }
                    finally {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                            // After a successful rename the temp path no longer exists, so this
                            // only removes leftovers from a failed, cancelled or interrupted
                            // attempt.
                            if (fileTemp.exists()) {
                                fileTemp.delete();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Loops back only after a timeout that was granted a retry; success, any other
                    // error or exhausted retries all end the attempts for this file.
                    if (needRedownload && retryCount <= 3) {
                        continue;
                    }
                    break;
                }
            }else{
                // An already-downloaded file skips the network and is reported as a single
                // progress message with the entry marked fully done.
                Message message = handler.obtainMessage();
                com.welrovex.jdxk.manager.CourseDownloader.getInstance();
                // progress
                message.what = 3;
                Bundle bundle = new Bundle();
                bundle.putLong("courseId", course.id);
                // Errors while reading the size are ignored, so the progress message is still sent
                // even if the entry's fields are only partly updated.
                try{
                    download.finished = true;
                    download.size = FileUtils.getFileSize(file);
                    download.finishedSize = download.size;
                }catch (Exception e){
                }
                int progress = -1;

                if(com.welrovex.jdxk.manager.CourseDownloader.getInstance().getDownload(course.id+"")!=null){
                    progress = com.welrovex.jdxk.manager.CourseDownloader.getInstance().peekDownload(course.id+"").getProgress(download);
                }
                bundle.putSerializable("course", course);
                bundle.putInt("progress", progress);
                message.setData(bundle);
                handler.sendMessage(message);
            }
            // Checked after each entry as well, so a cancel that arrives between files stops the
            // walk before the next download begins.
            if(cancelled){
                Message message = handler.obtainMessage();
                // cancelled
                message.what = -5;
                Bundle bundle = new Bundle();
                bundle.putLong("courseId",course.id);
                message.setData(bundle);
                handler.sendMessage(message);
                break;
            }
        }
    }
    /**
     * Carries only the course id, so the receiver cannot tell which file failed; the thread then
     * goes on with the remaining entries.
     */
    private void sendFailureMessage(){
        Message message = handler.obtainMessage();
        // failed
        message.what = -3;
        Bundle bundle = new Bundle();
        bundle.putLong("courseId",course.id);
        message.setData(bundle);
        handler.sendMessage(message);
    }

}
