/*
 * Fetches a single voice or image file for a course into the path FileUtils gives, and does
 * nothing when that file already exists. Data is streamed into a ".cached" sibling and renamed
 * into place only when the stream ends without cancellation. Unlike the course-wide downloader it
 * sends no messages and makes no retries; errors are only printed, leaving the file absent so a
 * later run with the same arguments tries again.
 */
package com.welrovex.jdxk.download;

import com.welrovex.jdxk.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;

public class ResourceDownloader extends Thread {
    private long courseId;
    private String url;
    private MediaType type;
    /**
     * volatile so that cancel() called from another thread is seen by the read loop.
     */
    private volatile boolean cancelled;
    public ResourceDownloader(long courseId, String url, MediaType type){
        this.courseId = courseId;
        this.url = url;
        this.type = type;
    }
    public void cancel(){
        cancelled = true;
    }
    @Override
    public void run() {
        super.run();
        File file;
        File fileTemp;
        // Any type other than voice, which here means image, uses the image path.
        if(type == MediaType.voice){
            file = FileUtils.getVoiceFile(courseId,url);
            fileTemp = new File(file.getAbsolutePath()+".cached");
        }else{
            file = FileUtils.getImageFile(courseId, url);
            fileTemp = new File(file.getAbsolutePath()+".cached");
        }
        if (!file.exists()) {
            URL connectUrl;
            OutputStream outputStream = null;
            InputStream inputStream = null;
            HttpURLConnection connection = null;
            try {
                connectUrl = new URL(url);
                connection = (HttpURLConnection) connectUrl.openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.getHeaderFields();
                inputStream = connection.getInputStream();

                if (fileTemp.exists()) {
                    fileTemp.delete();
                }
                outputStream = new FileOutputStream(fileTemp);
                // Cancellation is checked once per chunk of up to 1 KiB, so it takes effect within
                // a single read.
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = inputStream.read(buffer)) != -1) {
                    // Breaking still runs the flush and the delete below, while the check before
                    // renameTo drops the partial data.
                    if(cancelled){
                        break;
                    }
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
                // a cancelled download is incomplete and must not become the cached file
                if (!cancelled) {
                    fileTemp.renameTo(file);
                }
                // After a successful rename the temp path is gone, so this only removes a
                // cancelled download's data.
                fileTemp.delete();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (ConnectTimeoutException e){
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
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
                    // Removes the partial temp file when an exception skipped the rename.
                    if (fileTemp.exists()) {
                        fileTemp.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public enum MediaType {
        image, voice;
    }
}
