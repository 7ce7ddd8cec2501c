/*
 * Turns push broadcasts into system notifications. For one broadcast action whose extras carry
 * action 10001, onReceive parses the JSON payload into instance fields and starts a thread that
 * downloads the icon into a hashed file cache and scales it. When the thread ends, successfully or
 * not, it messages notifyHandler, which builds a notification that opens IndexActivity with the
 * push fields as extras. The worker thread and the handler share the fields written in onReceive
 * and the bitmap set by the thread.
 */
package com.welrovex.jdxk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.welrovex.jdxk.activity.IndexActivity;
import com.welrovex.jdxk.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
    private Context context;
    private String iconUrl = "";
    private String title = "";
    private String content = "";
    /**
     * -1 means no target was given, as does an empty targetName.
     */
    private long targetId = -1;
    private String targetName = "";
    private int pushType;
    private File imageFile;
    private File cacheDir;
    private Bitmap iconBitmap;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (intent != null && intent.getAction() != null && intent.getAction().equals("com.igexin.sdk.action.1oiUkARkTq5neFhPtsCDS")) {
            Bundle data = intent.getExtras();
            if(data != null){
                // Other action values are ignored.
                int action = data.getInt("action");
                switch (action){
                    case 10001:
                        byte [] messageBody = data.getByteArray("payload");
                        if(messageBody != null){
                            String payload = new String(messageBody);
                            try{
                                JSONObject object = new JSONObject(payload);
                                // "icon", "title", "content" and "target" are optional: if one is
                                // missing its field keeps its current value ("" or -1 at first).
                                // "meta" and "type" are required, and if they fail the outer catch
                                // ends handling with no notification.
                                try{
                                    iconUrl = object.getString("icon");
                                }catch (Exception e){}
                                // "meta" is itself a JSON string, so it is parsed a second time.
                                String metaStr = object.getString("meta");
                                JSONObject meta = new JSONObject(metaStr);
                                try{
                                    title = meta.getString("title");
                                }catch (Exception e){}
                                try{
                                    content = meta.getString("content");
                                }catch (Exception e){}
                                try{
                                    targetId = meta.getLong("target");
                                }catch (Exception e){}
                                try{
                                    targetName = meta.getString("targetName");
                                }catch (Exception e){
                                    targetName = "";
                                }
                                pushType = meta.getInt("type");
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The cache root is a "cache" folder under the app
                                            // files directory; it stays null if that directory
                                            // does not exist.
                                            if (cacheDir == null) {
                                                File datadir = MyApplication.getInstance().getApplication().getFilesDir();
                                                if (datadir.exists()) {
                                                    cacheDir = new File(datadir, "cache");
                                                    if (!cacheDir.exists()) {
                                                        cacheDir.mkdir();
                                                    }
                                                }
                                            }
                                            // An empty or invalid icon URL throws here; the catch
                                            // leaves iconBitmap null and the handler falls back to
                                            // the launcher icon.
                                            URL imageUrl = new URL(iconUrl);
                                            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                                            InputStream is = conn.getInputStream();
                                            imageFile = getCacheFile(iconUrl);
                                            // A file already cached under this URL is reused
                                            // instead of rewritten; if getCacheFile returned null,
                                            // this line throws and the catch handles it.
                                            if(!imageFile.exists()){
                                                OutputStream os = new FileOutputStream(imageFile);
                                                byte [] buffer = new byte[1024];
                                                int len = 0;
                                                while ((len = is.read(buffer)) != -1) {
                                                    os.write(buffer, 0, len);
                                                }
                                                os.flush();
                                            }
                                            iconBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                            // If decodeFile returns null, the scaling call throws,
                                            // iconBitmap stays null and the launcher icon is used.
                                            iconBitmap = Bitmap.createScaledBitmap(iconBitmap, 150, 150, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Sent after the try block, so a notification is posted
                                        // even when the download fails.
                                        notifyHandler.sendEmptyMessage(0);
                                    }
                                });
                                thread.start();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns null for an empty key or when there is no cache root; otherwise files spread over
     * numbered subfolders, e.g. a hash code of -45 gives 45 % 20 = 5, so the file goes in folder
     * "5" under the key's MD5 name.
     */
    private File getCacheFile(String key) {
        File file = null;
        if (!CommonUtils.isEmpty(key) && cacheDir != null) {
            int hashKey = Math.abs(key.hashCode());
            int dirName = hashKey % 20;
            File dirFile = new File(cacheDir, String.valueOf(dirName));
            if (!dirFile.exists()) {
                dirFile.mkdir();
            }
            String fileName = CommonUtils.md5(key);
            file = new File(dirFile, fileName);
        }
        return file;
    }

    private Handler notifyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent = new Intent();
            intent.setClass(context, IndexActivity.class);
            intent.putExtra("pushtype", pushType);
            intent.putExtra("target", targetId);
            intent.putExtra("targetName", targetName);
            intent.putExtra("title", title);
            // The request code is the id the notification is posted under below, so each stacked
            // notification keeps the extras of its own push.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, pushType == 11 || pushType == 12 ? MyApplication.notificationId : 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setAutoCancel(true).
                    setContentTitle(title).
                    setContentText(content).
                    setWhen(System.currentTimeMillis()).
                    setContentIntent(pendingIntent);
            if(iconBitmap == null){
                iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
            }
            builder.setLargeIcon(iconBitmap);
            // From Lollipop on, the notify drawable is used as the small icon; older versions use
            // the launcher icon.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_notify);
            }else{
                builder.setSmallIcon(R.drawable.ic_launcher);
            }
            Notification notification = builder.build();
            // Assigned after build(), so the notification keeps only the default sound.
            notification.defaults = Notification.DEFAULT_SOUND;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try{
                // Types 11 and 12 each get a new id, so they stack; all other types reuse id 0, so
                // each one replaces the previous.
                if(pushType == 11 || pushType == 12){
                    notificationManager.notify(MyApplication.notificationId++, notification);
                }else {
                    notificationManager.notify(0, notification);
                }
            }catch (RuntimeException e){
                e.printStackTrace();
            }
        }
    };
}
