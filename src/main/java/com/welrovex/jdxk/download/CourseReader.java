/*
 * Deserializes one object from a named file in the "course" directory on a background thread and
 * hands it to the handler, with what 104 and the object in obj, or an empty 105 message when
 * nothing could be read.
 */
package com.welrovex.jdxk.download;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welrovex.jdxk.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;

public class CourseReader extends Thread {
    private String fileName;
    private Handler handler;

    public CourseReader(String fileName, Handler handler) {
        this.fileName = fileName;
        this.handler = handler;
    }

    @Override
    public void run() {
        super.run();
        Object object = null;
        ObjectInputStream oi = null;
        try {
            oi = FileUtils.openObjectInput(new File(FileUtils.getDir("course") +"/" + fileName));
            object = oi.readObject();
            Log.e("deserialize","success");

        }catch (IOException e){
            e.printStackTrace();
            Log.e("desrialize","failed");
        }catch (ClassNotFoundException e){
            e.printStackTrace();
        }finally {

            // Closed whether or not reading succeeded; oi stays null when opening the file threw.
            if(oi != null){
                try {
                    oi.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        // An IOException and a ClassNotFoundException both leave object null, as does a file that
        // stored null, so all of them end in 105.
        if(object == null){
            // load failed
            handler.sendEmptyMessage(105);
        }else{
            Message message = new Message();
            message.obj = object;
            // load succeeded
            message.what = 104;
            handler.sendMessage(message);
        }
    }
}
