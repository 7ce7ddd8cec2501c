/*
 * Keeps one process-wide queue of course downloads and lets at most three run at a time. It also
 * stores per-course metadata in an index file for the logged-in user. startDownload and its
 * network-checking variant add listener keys to pendingListeners, and startPendingDownloads moves
 * courses from that queue into downloads. For each course it fetches the detail, collects media
 * URLs from the page JSON and hands them to a worker thread. The worker and the index tasks post
 * messages to a main-looper handler, whose handleMessage updates progresses, notifies listeners
 * registered by hash-code key and then tries to start more queued courses. A separate start-up
 * path picks a storage volume, can offer to move old downloads, and loads the saved index on a
 * background thread before signalling the caller's handler.
 */
package com.welrovex.jdxk.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers.WeakHandler;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.CourseDonwload;
import com.welrovex.jdxk.bean.DownloadData;
import com.welrovex.jdxk.bean.SavedCourse;
import com.welrovex.jdxk.download.CacheMigrationTask;
import com.welrovex.jdxk.fragment.MyCourseFragment;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetCourseDetailData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.StorageVolumes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance; the private constructor keeps other code from building a
 * second copy with its own maps. As the MessageCallback of its own handler, it receives every
 * worker and index-task result in handleMessage.
 */
public class CourseDownloader extends CourseDownloadCallback implements MessageCallback,Serializable{

    /**
     * Created lazily in getInstance; static, so every caller shares the same queue, registry and
     * index.
     */
    private static CourseDownloader mInstance;
    /**
     * Bound to the main looper, so handleMessage and the map updates it makes run on the UI thread
     * even when worker threads post the messages.
     */
    private Handler                 handler      = new WeakHandler(Looper.getMainLooper(), this);
    private TextView messageView;
    /**
     * Keys of the JSON arrays under a question item that parseItem scans for more media; their
     * order sets the order those URLs enter the caches.
     */
    private String[]                feedbackTypes= {"tip", "correct_feedback", "error_feedback"};
    private int mode = CommonUtils.getScreenSizeFromApp()[0];

    /**
     * Course id string to saved metadata. SaveIndexTask also adds a "uid" entry whose updateTime
     * carries the user id. The map is the lock used by saveCourseInfo, SaveIndexTask and
     * LoadIndexTask.
     */
    private final HashMap<String, SavedCourse> savedCourses = new HashMap<>();

    /**
     * Active downloads keyed by the course id as decimal text (""+courseId); its size is the count
     * compared with the limit of three.
     */
    private HashMap<String, DownloadData>      downloads= new HashMap<>();
    /**
     * Courses waiting to start, each mapped to the listener keys to attach. A LinkedHashMap, so
     * startPendingDownloads starts them in the order they were first queued.
     */
    private LinkedHashMap<Long, ArrayList<String>> pendingListeners = new LinkedHashMap<>();
    /**
     * Course id text to a path given to setCoursePath; only stored, read and cleared here.
     */
    private HashMap<String, String>                coursePaths      = new HashMap<>();
    /**
     * Last progress value reported per course, keyed by the long id, unlike downloads.
     */
    private HashMap<Long, Double>                  progresses       = new HashMap<>();
    /**
     * Listener objects keyed by the decimal text of their hashCode. downloads and pendingListeners
     * hold only these keys, so once a listener is removed here every notification loop skips its
     * key.
     */
    private HashMap<String, DownloadListener>      listeners        = new HashMap<>();

    private CourseDownloader() {
    }

    /**
     * Guarded by the moved_old_path flag. With more than one volume, it takes the /jdxk/ folder on
     * the last removable volume in the list. When both downloads/<uid> and course there are
     * non-empty, it starts a CacheMigrationTask with no handler. The flag is set even when nothing
     * was found, so later calls do nothing.
     */
    public void moveOldDownloads(long uid) {
        if(SharedPrefs.getInstance().getBoolean("last_login", "moved_old_path", false) == false) {
            ArrayList<StorageVolumes.VolumeInfo> vols = StorageVolumes.listVolumes(MyApplication.getInstance().getApplication());
            String cachePath = null;
            if(vols.size() > 1) {
                for(int i = 0; i < vols.size();i ++) {
                    StorageVolumes.VolumeInfo info = vols.get(i);
                    // Each removable volume overwrites cachePath, so the last one wins; a
                    // non-removable volume keeps the earlier value.
                    cachePath = (info.removable) ? info.path + "/jdxk/" : cachePath;
                }
            }

            // A single volume, or no removable one, leaves cachePath null and skips migration.
            if(cachePath != null){
                File f1 = new File(cachePath + "downloads/" + uid);
                File f2 = new File(cachePath + "course");
                if(f1.exists() && f1.listFiles().length > 0 && f2.exists() && f2.listFiles().length > 0) {
                    new Thread(new CacheMigrationTask(null, f1, f2)).start();
                }
            }
            SharedPrefs.getInstance().putBoolean2("last_login", "moved_old_path", true);
        }
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
    public synchronized static CourseDownloader getInstance() {
        if (mInstance == null) {
            mInstance = new CourseDownloader();
        }

        return mInstance;
    }

    /**
     * Dispatches on what. Negative codes are failures or cancellation, 2 and 3 report size and
     * progress, and 4 reports a saved index. SaveIndexTask posts -4 and 4 with the course id boxed
     * in obj.
     */
    @Override
    public void handleMessage(Message nmsg) {
        switch (nmsg.what) {

        case -5:
            this.onDownloadCancelled(nmsg);
            break;
        case -4:
            Log.e("course", "serialize failed");
            // Listeners are told, then the active entry is dropped so its slot can be reused.
            long courseId = (long) nmsg.obj;
            // The id comes from obj, not the bundle; an id with no active entry only leads to
            // startPendingDownloads.
            if(downloads.get("" + courseId) != null) {
                for(String key : downloads.get("" + courseId).getListeners()) {
                    if(key != null && listeners.get(key) != null)
                        listeners.get(key).onError(0, "", courseId);
                }
                downloads.remove("" + courseId);
                progresses.remove(courseId);
            }
            // Runs even when no entry matched, so any free slot can be filled from the queue.
            startPendingDownloads();
            break;
        case -3:
            this.onDownloadError(nmsg);
            break;

        case -2:
            // download course main request failed
            this.onRequestFailed(nmsg);
            break;
        case 2:
            this.onContentLength(nmsg);
            break;

        case 3:
            this.onDownloadProgress(nmsg);
            break;

        // Listeners get onError(0, "", id) here exactly as in the -4 branch; this branch also
        // empties the entry's key list before dropping it.
        case 4:
            Log.e("course", "serialize success");
            long courseId1 = (long) nmsg.obj;
            if(downloads.get("" + courseId1) != null) {
                for(String key : downloads.get("" + courseId1).getListeners()) {
                    if(key != null && listeners.get(key) != null)
                        listeners.get(key).onError(0, "", courseId1);
                }
                downloads.get("" + courseId1).cleaerListeners();
                downloads.remove("" + courseId1);
                progresses.remove(courseId1);
            }
            startPendingDownloads();
            break;

        default:
            break;
        }

    }

    /**
     * Handles -3 with the id read from the bundle. Each listener key of the active entry that is
     * still registered gets onError(-1) with a fixed failure text. Then the entry and its progress
     * are removed and the queue is advanced.
     */
    private void onDownloadError(Message m) {
        Bundle bundle = m.getData();
        long courseId = bundle.getLong("courseId");

        if(downloads.get("" + courseId)!= null) {
            if(downloads.get("" + courseId) == null)
                return;
            for(String key : downloads.get("" + courseId).getListeners()) {
                if(key != null && listeners.get(key) != null)
                    listeners.get(key).onError(-1, "下载失败", courseId);
            }
        }
        // Removal and the queue step happen even when no entry existed.
        downloads.remove("" + courseId);
        progresses.remove(courseId);
        this.startPendingDownloads();
    }

    /**
     * Handles 3: stores the value, forwards it with the entry's total to each listener, and for an
     * entry in state 2 saves the course carried in the bundle. The no-resource path of
     * startResourceDownload posts this without a progress key, so getInt yields 0. That value
     * passes the negative check, and the state-2 branch saves the course.
     */
    private void onDownloadProgress(Message msg) {

           Bundle tBundle =msg.getData();
           long  courseId = tBundle.getLong("courseId");
           int current =  tBundle.getInt("progress");
           DownloadData downloadData=downloads.get(""+courseId);
           if(downloadData==null) {
               return ;
           }
           // Negative values never reach progresses or listeners.
           if(current<0) {
               return ;
           }
           // Stored as a double for getProgress, e.g. 42 becomes 42.0.
           progresses.put(courseId, (double) current);
           for(String  key :  downloadData.getListeners() ) {
               if(key==null){
                   continue;
               }
               DownloadListener downloadListener=listeners.get(key);
               if(downloadListener ==null) {
                   continue;
               }
               downloadListener.onProgress(0, current, downloadData.total, courseId);
           }
           // State 3 is set before saving, so a later progress message for the same entry does not
           // save again.
           if(downloadData.state == 2){
               Course course=(Course) tBundle.getSerializable("course");
               if(course==null){
                   return ;
               }
                   downloadData.state = 3;
                   this.saveCourse(courseId, course, null);
           }
    }


    /**
     * Handles -5: drops the course from the active, progress and queue maps without notifying any
     * listener, then fills the freed slot.
     */
    private void onDownloadCancelled(Message msg) {
        Bundle tBundle =msg.getData();
        long  courseId = tBundle.getLong("courseId");
        downloads.remove(""+courseId);
        progresses.remove(courseId);

        pendingListeners.remove(courseId);
        startPendingDownloads();
    }

    /**
     * Handles -2, posted by startCourseDownload when the detail request fails or returns no
     * course. Listeners get onError(-1) with the server's message, and the key list is emptied.
     * The entry is then removed, so it no longer counts toward the limit of three.
     */
    private void onRequestFailed(Message msg) {
        Bundle             bundle       = msg.getData();
        long               currentReund = bundle.getLong("courseId");
        String msgString=bundle.getString("msg");
        int error_code = msg.arg1;
        if(downloads.get("" + currentReund) != null) {
            for(String key : downloads.get("" + currentReund).getListeners()) {
                if(key != null && listeners.get(key) != null)
                    listeners.get(key).onError(-1, msgString, currentReund);
            }
            downloads.get("" + currentReund).cleaerListeners();
            downloads.remove("" + currentReund);
        }
        startPendingDownloads();
    }

    /**
     * Handles 2 from startResourceDownload, with the Course in obj and the id in the bundle.
     * Listeners get onProgress with current -1, marking a size report rather than progress. The
     * total is course.contentLength as is, so a course reporting 0 sends 0 even though the entry's
     * total became the 5 MiB fallback.
     */
    private void onContentLength(Message msg) {
        Bundle  bundle=msg.getData();
        long courseId=bundle.getLong("courseId");
        if(downloads.get("" + courseId) != null) {
            Course course=(Course)msg.obj;
             for(String key : downloads.get(""+courseId).getListeners()) {
                if(key == null || listeners.get(key) == null)
                    continue;
                listeners.get(key).onProgress(0, -1, course.contentLength, courseId);
            }
        }
    }

    /**
     * Returns 0 for a course with no reported progress instead of unboxing null.
     */
    public double getProgress(long currentReund) {
        return progresses.get(currentReund) == null ? 0 : progresses.get(currentReund);
    }

    /**
     * Takes a long but looks up the decimal text, matching how downloads is keyed; 0 for a course
     * not active.
     */
    public long getTotalSize(long currentRound){
        return downloads.get(currentRound+"")!=null?downloads.get(currentRound+"").total:0;
    }
    /**
     * Told by deleteCourseFiles whether recursive removal of the course folder succeeded.
     */
    public abstract static interface DeleteCallback {
        public abstract void onDeleted(boolean success);
    }

    /**
     * Implementations are stored under their hashCode text, so two distinct listeners with equal
     * hash codes share one slot and the later put wins. onProgress with current -1 carries a size.
     * startDownload calls onComplete with an empty path when it accepts a request.
     */
    public abstract static interface DownloadListener {
        public abstract void onProgress(int status, int current, long total, long courseId);

        public abstract void onError(int error, String msg, long courseId);

        public abstract void onComplete(int status, String path, long courseId);
    }

    /**
     * Replaces a course's record under the savedCourses lock. MyCourseFragment is notified only
     * when an older record existed with a smaller updateTime: 100 over 90 notifies, while 100 over
     * nothing or over 100 does not. A non-numeric id makes parseLong throw, and the catch logs it.
     */
    public void saveCourseInfo(String courseId, long updateTime, String size) {
        synchronized (savedCourses) {
            SavedCourse course = new SavedCourse();
            course.updateTime = updateTime;
            course.size = size;
            SavedCourse previous = savedCourses.put(courseId, course);

            //update MY COURSE
            if(previous != null && previous.updateTime < updateTime) {
                try {
                    MyCourseFragment.onCourseUpdated(Long.parseLong(courseId));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Merges the given records; keys already present take the incoming values.
     */
    public void restoreSavedCourses(HashMap<String, SavedCourse> courses) {
        savedCourses.putAll(courses);
    }

    /**
     * Returns 0 for a course with no saved record.
     */
    public long getSavedUpdateTime(String courseId) {
        if(savedCourses == null){
            restoreSavedCoursesIfPresent(null);
        }

        return savedCourses.get(courseId) == null ? 0 : savedCourses.get(courseId).updateTime;
    }

    /**
     * Prefers the size text saved with the record. Without one, it measures the course's download
     * folder, and any failure there, including a non-numeric id, yields "0MB".
     */
    public String getCourseSize(String courseId) {


        if(savedCourses == null){
            restoreSavedCoursesIfPresent(null);
        }
        if(savedCourses.get(courseId) == null || savedCourses.get(courseId).size == null) {
            try {
                return FileUtils.getDirSizeText(FileUtils.getDownloadDirById(Long.parseLong(courseId)));
            } catch(Exception e) {
                e.printStackTrace();
                return "0MB";
            }
        } else {
            return savedCourses.get(courseId).size;
        }
    }

    /**
     * Stored under the decimal text of the id, so getCoursePath must be given the same text, e.g.
     * "15" for 15L.
     */
    public void setCoursePath(long courseId, String path) {
        coursePaths.put("" + courseId, path);
    }

    public void clearCoursePaths() {
        coursePaths.clear();
    }

    public String getCoursePath(String courseId) {
        return coursePaths.get(courseId);
    }

    /**
     * Returns the list held in the map, not a copy, or null when the course is not queued.
     */
    public ArrayList<String> getPendingListeners(long courseId) {
        return pendingListeners.get(courseId);
    }

    /**
     * Registers the listener unless an equal one is already stored, then adds its key to the
     * course's queue entry without duplicates. Creating the list also queues the course, at the
     * end of the insertion order. A null listener changes nothing, so the course is not queued.
     */
    public void addPendingListener(long courseId, DownloadListener listener) {

        if(listener != null) {
            // containsValue compares with equals while the key is the hashCode text; an equal
            // listener already stored skips the put.
            if(!listeners.containsValue(listener)) {
                listeners.put("" + listener.hashCode(), listener);
            }

            if(pendingListeners.get(courseId) != null) {
                if(pendingListeners.get(courseId).indexOf("" + listener.hashCode()) == -1)
                    pendingListeners.get(courseId).add("" + listener.hashCode());
            } else {
                ArrayList<String> listenerHashList = new ArrayList<String>();
                listenerHashList.add("" + listener.hashCode());
                pendingListeners.put(courseId, listenerHashList);
            }
        }


    }

    /**
     * Same result as peekDownload: the active entry, or null.
     */
    public DownloadData getDownload(String courseId) {
        if(downloads.get(courseId) != null) {
            return downloads.get(courseId);
        }

        return null;
    }

    /**
     * Only unregisters the listener; its key may stay in queue and entry lists, where notification
     * loops skip it because the lookup returns null.
     */
    public void removeListener2(DownloadListener listener) {
        if(listener != null) {
            listeners.remove("" + listener.hashCode());
        }
    }

    /**
     * Detaches the key from both the queued list and the active entry. The listener then hears
     * nothing more about this course but stays registered for others.
     */
    public void removePendingListener(long courseId, DownloadListener listener) {
        if(pendingListeners.get(courseId) != null && listener != null) {
            pendingListeners.get(courseId).remove("" + listener.hashCode());
        }
        if(downloads.get("" + courseId) != null && listener != null) {
            downloads.get("" + courseId).removeListener("" + listener.hashCode());
        }
    }

    /**
     * Total of the active entry, or 0. After startResourceDownload it is contentLength, or 5 MiB
     * when that was 0.
     */
    public long getDownloadTotal(String courseId) {
        if(downloads.get(courseId) != null) {
            return downloads.get(courseId).total;
        }

        return 0;
    }

    public DownloadData peekDownload(String courseId) {
        return downloads.get(courseId);
    }

    /**
     * Acts only while the course is active; a queued course takes listeners through
     * addPendingListener.
     */
    public void addDownloadListener(long courseId, DownloadListener listener) {
        if(downloads.get(""+courseId) != null  && listener != null) {
            if(!listeners.containsValue(listener)) {
                listeners.put("" + listener.hashCode(), listener);
            }
            downloads.get("" + courseId).addListener("" + listener.hashCode());
        }
    }

    /**
     * Resets per-user state but keeps the listener registry and handler. Workers already started
     * are not cancelled here, so their later messages find no active entries.
     */
    public void clearAll() {
        pendingListeners.clear();
        downloads.clear();
        synchronized(savedCourses) {
            savedCourses.clear();
        }
        progresses.clear();
        coursePaths.clear();
    }

    /**
     * A null map is ignored.
     */
    public void restoreSavedCoursesIfPresent(HashMap<String, SavedCourse> saveInStorage) {
        if(saveInStorage != null)
            savedCourses.putAll(saveInStorage);
    }
// 保存index信息到本地
    private class SaveIndexTask implements Runnable {

        /**
         * Read from preferences when the task is built, so a save created before a login change
         * writes under the earlier user's id.
         */
        private long               uid;
        /**
         * The savedCourses map itself, locked for the whole write so saveCourseInfo and
         * LoadIndexTask wait on the same monitor.
         */
        private HashMap            index;
        /**
         * -1 marks a save not tied to a download; no result message is posted for it.
         */
        private long courseId;

        public SaveIndexTask(HashMap saveInStorage,long courseIdDone) {
            this.courseId=courseIdDone;
            this.uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1);
            this.index = saveInStorage;

        }

        @Override
        public void run() {
            // Holding the lock while serializing keeps the locked writers from changing the map
            // mid-write.
            synchronized(index) {
                ObjectOutputStream output = null;
                FileOutputStream fileOutput = null;
                try {
                    // Stamps the map with a "uid" entry whose updateTime holds the user id;
                    // LoadIndexTask compares it with the current user before merging. The entry
                    // stays in savedCourses after the write.
                    SavedCourse s = new SavedCourse();
                    s.updateTime = uid;
                    index.put("uid", s);

                    // The file is index_ plus the uid, e.g. index_42 for user 42, in the user
                    // download folder.
                    fileOutput = new FileOutputStream(new File(FileUtils.getUserDownloadDir(), "index_" + uid));
                    output = new ObjectOutputStream(fileOutput);
                    output.writeObject(index);
                    // Success is posted as what 4 with the id boxed in obj; handleMessage then
                    // frees the slot and advances the queue.
                    if(courseId!=-1) {
                        Message nmsg = handler.obtainMessage();
                        nmsg.obj = courseId;
                        nmsg.what = 4;
                        handler.sendMessage(nmsg);
                    }
                } catch(IOException e) {
                    if(courseId!=-1) {
                        Message nmsg = handler.obtainMessage();
                        nmsg.obj = courseId;
                        nmsg.what = -4;
                        handler.sendMessage(nmsg);
                    }
                    e.printStackTrace();
                }catch(ConcurrentModificationException ce){
                    if(courseId!=-1) {
                        Message nmsg = handler.obtainMessage();
                        nmsg.obj = courseId;
                        nmsg.what = -4;
                        handler.sendMessage(nmsg);
                    }
                    ce.printStackTrace();
                } finally {
                    // Closing the object stream also closes the file stream under it, so the file
                    // stream is closed directly only when the object stream was never built.
                    if(output != null) {
                        try {
                            output.close();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    } else if(fileOutput != null) {
                        try {
                            fileOutput.close();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the task without running it, so the caller picks the thread. Passing -1 gives a save
     * that posts neither 4 nor -4.
     */
    public Runnable createSaveTask(long courseId) {
        return new SaveIndexTask(savedCourses, courseId);
    }

    /**
     * Asks which volume to use. On confirm it stores 0 when the phone tick is visible and 1
     * otherwise, then calls removeListener2 again, which now skips this dialog because the stored
     * value is no longer -1. Without a focused, unfinished current activity, it stores 1 at once
     * and continues the same way.
     */
    private void showStorageDialog(final WeakHandler handler) {
        LayoutInflater inflater = LayoutInflater.from(BaseActivity.currentActivity());
        View contentView = inflater.inflate(R.layout.save_path_seletect_dialog, null);
        final RelativeLayout phoneLay = (RelativeLayout) contentView.findViewById(R.id.layout_phone);
        final RelativeLayout sdcardLay = (RelativeLayout) contentView.findViewById(R.id.layout_sdcard);
        final ImageView phoneImage = (ImageView) contentView.findViewById(R.id.phone_image);
        final ImageView sdcardImage = (ImageView) contentView.findViewById(R.id.sdcard_image);
        Activity currentActivity=BaseActivity.currentActivity();
        // show can still throw BadTokenException, which is only logged; the click listeners and
        // content are set up regardless.
        if(currentActivity!=null&&!currentActivity.isFinishing()&&currentActivity.hasWindowFocus()) {
            final AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
            phoneLay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sdcardImage.setVisibility(View.INVISIBLE);
                    phoneImage.setVisibility(View.VISIBLE);
                }
            });
            sdcardLay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sdcardImage.setVisibility(View.VISIBLE);
                    phoneImage.setVisibility(View.INVISIBLE);
                }
            });
            contentView.findViewById(R.id.sure).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if(phoneImage.getVisibility() == View.VISIBLE) {
                        SharedPrefs.getInstance().putInt2("last_login", "file_path", 0);
                    } else {
                        SharedPrefs.getInstance().putInt2("last_login", "file_path", 1);
                    }
                    removeListener2(handler);
                }
            });
            // Set after show so that AlertDialog's own setup, which runs during the first show,
            // does not replace this view.
            dialog.setContentView(contentView);
            android.view.WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Width comes from the dialog_width dimension, truncated to whole pixels by the cast.
            layoutParams.width = (int) MyApplication.getInstance().getApplication().getResources().getDimension( R.dimen.dialog_width);
            dialog.getWindow().setAttributes(layoutParams);
        }else{
            SharedPrefs.getInstance().putInt2("last_login", "file_path", 1);
            removeListener2(handler);
        }
    }

    private class LoadIndexTask implements Runnable {
        /**
         * Read at construction; it picks index_<uid> and is matched against the file's "uid"
         * entry.
         */
        private long    uid;
        /**
         * Gets message 103 when loading ends, whether or not it succeeded; may be null.
         */
        private Handler handler;

        public LoadIndexTask(Handler handler) {
            this.handler = handler;
            this.uid = SharedPrefs.getInstance().getLong("last_login", "uid", -1);
        }

        @Override
        public void run() {
            ObjectInputStream input = null;
            try {
                // Any failure from here, such as a missing file, goes to the outer catch.
                input = FileUtils.openObjectInput(new File(FileUtils.getUserDownloadDir(), "index_" + uid));
                Object obj=input.readObject();
                if(obj!=null) {
                    try {
                        // Generic types are erased, so this cast always succeeds. Every value is
                        // checked first, so a file whose values are Long goes to the catch below
                        // whether or not it has a uid entry.
                        HashMap<String, SavedCourse> indexs = (HashMap<String, SavedCourse>) obj;
                        for (Object value : indexs.values()) {
                            if (value != null && !(value instanceof SavedCourse))
                                throw new ClassCastException();
                        }
                        // Accepts a file with no "uid" entry or one stamped with the current user.
                        // For uid 42, only a file whose "uid" updateTime is 42 merges; another
                        // user's file leaves savedCourses unchanged.
                        if (indexs != null && (indexs.get("uid") == null || indexs.get("uid").updateTime == uid)) {
                            synchronized (savedCourses) {
                                savedCourses.putAll(indexs);
                            }
                        }
                    } catch (Exception e) {
                        // older index format: course id -> update time
                        HashMap<String, Long> indexs = (HashMap<String, Long>) obj;
                        // The older map stored the user id directly as the "uid" value, unboxed
                        // here for the comparison.
                        if (indexs != null && (indexs.get("uid") == null || indexs.get("uid") == uid)) {
                            // Every entry, "uid" included, becomes a SavedCourse. For "uid",
                            // parseLong of the key throws inside the inner try, so its size stays
                            // null.
                            for (Map.Entry<String, Long> entry : indexs.entrySet()) {
                                SavedCourse course = new SavedCourse();
                                String courseId = entry.getKey();
                                course.updateTime = entry.getValue();
                                try {
                                    course.size = FileUtils.getDirSizeText(FileUtils.getDownloadDirById(Long.parseLong(courseId)));
                                } catch (Exception e1) {
                                    e.printStackTrace();
                                }
                                synchronized (savedCourses) {
                                    savedCourses.put(courseId, course);
                                }
                            }
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
                // After a failed load, an older-layout file courses_<uid> under the course folder
                // is deleted if it exists.
                File old = new File(FileUtils.getDir("course") + "/courses_" + uid);
                if(old.exists()){
                    old.delete();
                }
            }finally {
                if(input != null) {
                    try {
                        input.close();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // Sent from finally, so the caller is signalled after success, after a file for
                // another user and after any failure.
                if(handler!=null) {
                    handler.sendEmptyMessage(103);
                }

                // Runs on this background thread after the signal and does nothing once
                // moved_old_path is set.
                moveOldDownloads(uid);
            }
        }
    }

    /**
     * Start-up storage step. With no stored choice (-1) and several volumes, it asks through
     * showStorageDialog. Otherwise it looks for downloads on the volume opposite the stored
     * choice, then either offers to move them or loads the index.
     */
    public void removeListener2(final WeakHandler handler)  {
        ArrayList<StorageVolumes.VolumeInfo> vols = StorageVolumes.listVolumes(MyApplication.getInstance().getApplication());
        int userPath = SharedPrefs.getInstance().getInt2("last_login", "file_path", -1);

        if(userPath == -1 && vols.size() > 1) {
            //显示选择路径界面
            showStorageDialog(handler);
        } else {
            String cachePath = null;
            if(vols.size() > 1) {
                // needInternal is true for any stored value other than 0. A stored 0 therefore
                // scans removable volumes and a stored 1 scans non-removable ones, which finds the
                // volume not chosen. For example, a stored 0 with an SD card present gives the
                // card's app folder as cachePath.
                boolean needInternal = userPath != 0;
                for(int i = 0; i < vols.size();i ++) {
                    StorageVolumes.VolumeInfo info = vols.get(i);
                    // Without braces the if governs only the try, so volumes of the other kind are
                    // skipped; among matching volumes the last one that exists sets cachePath.
                    if((!info.removable && needInternal) || (info.removable && !needInternal))
                        try {
                            if(!new File(info.path).exists())
                                continue;
                            cachePath = info.path + "/jdxk/";
                            if(info.removable) {
                                if(!new File(info.path + "/Android/data/com.welrovex.jdxk/files/").exists()) {
                                    // getExternalFilesDirs creates the app-specific directory on
                                    // every volume when it is missing, so the path below can be
                                    // used.
                                    ContextCompat.getExternalFilesDirs(MyApplication.getInstance().getApplication(), null);
                                }
                                // Removable volumes use the app-specific folder rather than the
                                // volume root.
                                cachePath = info.path + "/Android/data/com.welrovex.jdxk/files//jdxk/";
                            }
                        } catch(Exception e1) {
                            e1.printStackTrace();
                            continue;
                        }
                }
            }
            
            // -1 when no user is stored, which gives a downloads/-1 folder.
            long uid=SharedPrefs.getInstance().getLong("last_login", "uid", -1);
            
            File downloadDir = null;
            File courseDir = null;
            if(cachePath != null) {
                downloadDir = new File(cachePath + "downloads/" + uid);
                courseDir = new File(cachePath + "course");
                // listFiles returns null for a path that is not a readable directory, hence the
                // null checks before length; both folders must hold files for the move offer.
                if(downloadDir.exists() && downloadDir.listFiles() != null && downloadDir.listFiles().length > 0 && courseDir.exists() && courseDir.listFiles() != null && courseDir.listFiles().length > 0)
                    showMoveDialog(handler, downloadDir, courseDir, userPath);
                else
                    new Thread(new LoadIndexTask(handler)).start();
            } else {
                new Thread(new LoadIndexTask(handler)).start();
            }
        }
    }

    /**
     * Confirm shows a moving message and starts CacheMigrationTask with the handler. Cancel starts
     * LoadIndexTask instead. An exception while building the dialog is logged and starts neither
     * task.
     */
    private void showMoveDialog(final WeakHandler handler, final File downloadDir, final File courseDir, final int userPath) {
        try {
            LayoutInflater inflater = LayoutInflater.from(BaseActivity.currentActivity());
            View contentView = inflater.inflate(R.layout.exercise_promt_dialog, null);
            // Kept in a field so the confirm click can change its text.
            messageView = (TextView)contentView.findViewById(R.id.message);
            final AlertDialog dialog = new AlertDialog.Builder(BaseActivity.currentActivity()).create();
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
            contentView.findViewById(R.id.sure).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageView.setText("正在移动...");
                    new Thread(new CacheMigrationTask(handler, downloadDir, courseDir)).start();
                    dialog.dismiss();
                }
            });
            contentView.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    new Thread(new LoadIndexTask(handler)).start();
                }
            });
            dialog.setContentView(contentView);
            // curStr names the source volume, opposite the stored choice, and targetStr the chosen
            // one: a stored 0 reads as moving from the SD card to internal storage.
            String curStr = userPath == 0 ? "SD卡" : "内部存储";
            String targetStr = userPath == 1 ? "SD卡" : "内部存储";
            messageView.setText("检测到" + curStr + "中有下载的课程，是否移动到" + targetStr + "中");
            android.view.WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.width = (int) MyApplication.getInstance().getApplication().getResources().getDimension( R.dimen.dialog_width);
            dialog.getWindow().setAttributes(layoutParams);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes the course folder recursively, and the index record whether or not that succeeded.
     * The callback and the return value both carry the deletion result.
     */
    public boolean deleteCourseFiles(long courseId, DeleteCallback callback) {
        File course = FileUtils.getDownloadDir(courseId);


        boolean deleted = FileUtils.deleteRecursive(course);
        savedCourses.remove("" + courseId);

        if(callback != null)
            callback.onDeleted(deleted);

        return deleted;
    }

    /**
     * Three cases: an already queued course gets the key added, and an active one attaches the
     * listener to its entry. Otherwise the course is queued and the queue is started. In each case
     * onComplete(0, "", id) is called at once to acknowledge the request, before any file is
     * fetched. Only the last case calls startPendingDownloads, since in the others the course is
     * already queued or running.
     */
    public void startDownload(long courseId, DownloadListener listener) {
        if(pendingListeners.get(courseId) != null) {
            addPendingListener(courseId, listener);
            listener.onComplete(0, "", courseId);
        } else if(downloads.get("" + courseId) != null && listener != null) {
                addDownloadListener(courseId, listener);
                listener.onComplete(0, "", courseId);

        } else {
            addPendingListener(courseId, listener);
            if(listener != null)
                listener.onComplete(0, "", courseId);
            startPendingDownloads();
        }
    }

    /**
     * When getNetworkType returns 2 a confirmation dialog decides; any other value starts the
     * download at once.
     */
    public void startDownloadWithNetworkCheck(final long courseId, final DownloadListener listener) {
        int netWorkType=CommonUtils.getNetworkType(MyApplication.getInstance().getApplication());
        if (netWorkType==2) {
            showNoWifiDialog(listener,courseId);
        }
        else {
            startDownload(courseId, listener);
        }
    }


    // 最多可以同时下载3个
    private synchronized void startPendingDownloads() {

        // Returns at once when three are active or nothing is waiting.
        if(downloads.size() >= 3 || pendingListeners.size() <= 0) {
            return;
        }

        // Ids are collected and removed after the loop, because removing from pendingListeners
        // while this iterator is open would throw ConcurrentModificationException on its next
        // step. Example: with two active and A, B queued, A starts and the count reaches three.
        // The loop then breaks, and only A leaves the queue.
        Iterator<Map.Entry<Long,ArrayList<String>>> iterator=pendingListeners.entrySet().iterator();
        ArrayList<Long> list=new ArrayList<Long>();
        while(iterator.hasNext()){
            Map.Entry<Long,ArrayList<String>> entry = iterator.next();
            long courseId1=entry.getKey();
            // startCourseDownload reads this course's keys from pendingListeners, so the entry
            // must still be there when it runs.
            startCourseDownload(courseId1);
            list.add(courseId1);
            if(downloads.size() >= 3 || pendingListeners.size() <= 0) {
                break;
            }
        }
        for (int i = 0; i <list.size(); i++) {
            pendingListeners.remove(list.get(i));
        }
    }

    /**
     * With no current activity nothing is shown and the listener gets no callback. Confirm repeats
     * startDownload's routing for a non-null listener; cancel reports onError(-1, "").
     */
    private void showNoWifiDialog( final DownloadListener listener, final long courseId) {
           Activity activity= BaseActivity.currentActivity();
           if(activity!=null){
               View view = LayoutInflater.from(activity).inflate(R.layout.dialog_dialog_withought_wifi, null);
               final AlertDialog dialog =new AlertDialog.Builder(activity).create();
               dialog.show();

               view.findViewById(R.id.sure).setOnClickListener(new OnClickListener() {
                   @Override
                   public void onClick(View p1) {
                       // A null listener skips straight to startPendingDownloads, which then
                       // starts only courses already queued.
                       if(listener != null) {
                           if(!listeners.containsValue(listener)) {
                               listeners.put("" + listener.hashCode(), listener);
                           }

                           if (pendingListeners.get(courseId) != null) {
                               if (pendingListeners.get(courseId) != null && listener != null) {
                                   int index = pendingListeners.get(courseId).indexOf("" + listener.hashCode());
                                   if (index == -1) {
                                       pendingListeners.get(courseId).add("" + listener.hashCode());
                                   }
                               }
                               // Queued or active courses return early without calling
                               // startPendingDownloads.
                               listener.onComplete(0, "", courseId);
                               dialog.dismiss();
                               return;
                           } else if (downloads.get("" + courseId) != null && listener != null) {
                               DownloadData d = downloads.get("" + courseId);
                               d.addListener("" + listener.hashCode());
                               listener.onComplete(0, "", courseId);
                               dialog.dismiss();
                               return;
                           } else if (pendingListeners.get(courseId) != null && listener != null && pendingListeners.get(courseId).indexOf(listener.hashCode()) != -1) {
                               pendingListeners.get(courseId).add("" + listener.hashCode());
                               listener.onComplete(0, "", courseId);
                           } else {
                               addPendingListener(courseId, listener);
                               listener.onComplete(0, "", courseId);
                           }
                       }
                       startPendingDownloads();
                       dialog.dismiss();
                   }
               });
               view.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {
                   @Override
                   public void onClick(View p1) {
                       listener.onError(-1, "", courseId);
                       dialog.dismiss();
                   }
               });
               dialog.setContentView(view);
               android.view.WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
               layoutParams.width = (int) activity.getResources().getDimension( R.dimen.dialog_width);
               dialog.getWindow().setAttributes(layoutParams);
           }
    }

    /**
     * Creates the entry, copies the queued listener keys into it and sends each onProgress(0, 0,
     * -1) as a start signal, then requests the course detail. The entry is put in downloads before
     * the request, so the slot counts toward the limit while the request is in flight.
     */
    private void startCourseDownload(final long courseId) {
        if(downloads.get("" + courseId) != null) {
            return;
        }


        final DownloadData downloadData = new DownloadData();
        if(pendingListeners.get(courseId) != null) {
            for(String key : pendingListeners.get(courseId)) {
                if(key == null || listeners.get(key) == null)
                    continue;
                listeners.get(key).onProgress(0, 0, -1, courseId);
                downloadData.addListener(key);
            }
        }

        if (downloads.get("" + courseId) != null && downloads.get("" + courseId).thread != null) {
            try {
                downloads.get("" + courseId).thread.cancel();
                downloads.get("" + courseId).thread.interrupt();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        downloads.put("" + courseId, downloadData);
        GetCourseDetailData requestData = new GetCourseDetailData();
        requestData.courseId = courseId;
        ApiService.getInstance().getCourseDetail(requestData, new BaseRequest.BaseResponseListener<GetCourseDetailData.CourseDetailData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String errorMsg, BaseResponse<GetCourseDetailData.CourseDetailData> response) {
                // A success code with a null course is handled as a failure and posted as -2 with
                // the server message.
                if(errorCode == BaseResponse.RESPONSE_CODE_OK && response.data.course != null) {
                    //下载资源
                    Course course = response.data.course;
                    collectResources(courseId, course);
                } else {
                    // Failures go through the handler, so listeners hear about them on the main
                    // thread.
                    Message msg = handler.obtainMessage();
                    msg.arg1=errorCode;
                    msg.what = -2;
                    Bundle bundle=new Bundle();
                    bundle.putString("msg",errorMsg);
                    bundle.putLong("courseId",courseId);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Drops a queued course and cancels an active one that has a worker. An active entry whose
     * thread is still null, because its detail request has not returned, stays in downloads. No
     * queue step happens here; handleMessage runs one after a -5 message.
     */
    public void cancelDownload(long courseId) {
        if(pendingListeners.get( courseId) != null) {
            pendingListeners.remove( courseId);

        }
        if(downloads.get( "" + courseId) != null && downloads.get( "" + courseId).thread != null) {
            downloads.get( "" + courseId).thread.cancel();
            downloads.remove( "" + courseId);
        }
    }

    /**
     * Loads the cached course through a Handler created on the calling thread, which therefore
     * needs a Looper. On message 104 it adds pageId to inNotePages and saves the course back.
     * Duplicates collapse in the map keys, and the rebuilt array follows HashMap order, not the
     * old order. A pageId above Integer.MAX_VALUE makes parseInt throw inside the handler.
     */
    public void addInNotePage(final long courseId, final long pageId) {
        CourseCache.getInstance().load(new Handler(){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch(msg.what) {
                    case 104:
                        Course course = (Course) msg.obj;
                        if(course != null) {
                            HashMap<String, Boolean> nInNotePages = new HashMap<String, Boolean>();
                            if(course.inNotePages != null) {
                                for(int i = 0; i < course.inNotePages.length; i++)
                                    nInNotePages.put(course.inNotePages[i] + "", true);
                            }
                            nInNotePages.put(pageId + "", true);
                            // Sized from the distinct ids, e.g. old {3, 5} plus page 5 gives two
                            // slots.
                            Integer[] nInNotePages_ = new Integer[nInNotePages.size()];
                            int t = 0;
                            for(HashMap.Entry<String, Boolean> e : nInNotePages.entrySet()) {
                                nInNotePages_[t] = Integer.parseInt(e.getKey());
                                t++;
                            }
                            course.inNotePages = nInNotePages_;
                            CourseCache.getInstance().save(courseId + "", course);
                        }
                        break;
                }
            }
        }, courseId+"");
    }

    /**
     * Same load, rebuild and save as addInNotePage, with pageId removed instead. Removing an
     * absent page saves the same ids, possibly in a new order.
     */
    public void removeInNotePage(final long courseId, final long pageId) {
        CourseCache.getInstance().load(new Handler(){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch(msg.what) {
                    case 104:
                        Course course = (Course) msg.obj;
                        if(course != null) {
                            HashMap<String, Boolean> nInNotePages = new HashMap<String, Boolean>();
                            if(course.inNotePages != null) {
                                for(int i = 0; i < course.inNotePages.length; i++)
                                    nInNotePages.put(course.inNotePages[i]+"", true);
                            }
                            nInNotePages.remove(pageId+"");
                            Integer[] nInNotePages_ = new Integer[nInNotePages.size()];
                            int t = 0;
                            for(HashMap.Entry<String,Boolean> e : nInNotePages.entrySet()) {
                                nInNotePages_[t] = Integer.parseInt(e.getKey());
                                t++;
                            }
                            course.inNotePages = nInNotePages_;
                            CourseCache.getInstance().save(courseId + "", course);
                        }
                        break;
                }
            }
        }, courseId + "");
    }

    /**
     * Parses the content of each item in coursePages and courseSubPages as JSON and gathers media
     * URLs into two ordered maps keyed by URL, so a URL used twice is fetched once. Content that
     * is not valid JSON is logged and skipped.
     */
    @Override
    void collectResources(long courseId, Course course) {
        LinkedHashMap<String, CourseDonwload> vediocache = new LinkedHashMap<String, CourseDonwload>();
        LinkedHashMap<String, CourseDonwload> voicecache = new LinkedHashMap<String, CourseDonwload>();
        Course.CoursePage[] pages = course.coursePages;
        if(pages != null) {
            for(Course.CoursePage page : pages) {
                if(page == null)
                    continue;
                Course.PageItem[] items = page.items;
                if(items == null)
                    continue;
                for(Course.PageItem item : items) {
                    try {
                        JSONObject object = new JSONObject(item.content);
                        parseItem(vediocache, voicecache, object, true);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        pages = course.courseSubPages;
        if(pages != null) {
            for(Course.CoursePage page : pages) {
                if(page == null)
                    continue;
                Course.PageItem[] items = page.items;
                if(items == null)
                    continue;
                for(Course.PageItem item : items) {
                    try {
                        JSONObject object = new JSONObject(item.content);
                        parseItem(vediocache, voicecache, object, true);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Voice entries are appended after images and videos, so the worker gets them in that
        // order. A voice URL already present as another type keeps its position but takes the
        // voice entry.
        vediocache.putAll(voicecache);
        startResourceDownload(courseId, vediocache, course);
    }

    /**
     * Maps item types to downloads. image takes preview_url, video takes url and previewUrl, and
     * dialog takes each data entry's icon; voice and voice_review put url into the voice map.
     * Other types add nothing. A missing field throws JSONException, which is caught and logged,
     * so a video lacking previewUrl still keeps its video URL.
     */
    private void parseItem(LinkedHashMap<String, CourseDonwload> vediocache, LinkedHashMap<String, CourseDonwload> voicecache, JSONObject object, boolean checkSubject) {
        String type;
        try {
            type = object.getString("type");
            // If preview_url is missing, the inner catch logs it and the method ends with nothing
            // added.
            if(type.equals("image")){
                try {
                    String preview_url= object.getString("preview_url");
                    CourseDonwload cache=new CourseDonwload();
                    cache.type=CourseDonwload.TYPE.PREVIEW_URL;
                    cache.url=preview_url;
                    vediocache.put(cache.url, cache);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if(type.equals("voice")) {
                String voiceUrl = object.getString("url");
                CourseDonwload voice = new CourseDonwload();
                voice.type = CourseDonwload.TYPE.VOICE;
                voice.url = voiceUrl;
                voicecache.put(voice.url, voice);
                return;
            }else if(type.equals("video")) {
                String video_url = object.getString("url");
                CourseDonwload cache_video = new CourseDonwload();
                cache_video.type = CourseDonwload.TYPE.VIDEO;
                cache_video.url = video_url;
                vediocache.put(cache_video.url, cache_video);
                String preview_url = object.getString("previewUrl");
                CourseDonwload cache = new CourseDonwload();
                cache.type = CourseDonwload.TYPE.PREVIEW_URL;
                cache.url = preview_url;
                vediocache.put(cache.url, cache);
                return;
            }else if(type.equals("dialog")){
                try {
                    // A bad entry ends the loop; icons collected before it stay in the map.
                    JSONArray data=object.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item=data.getJSONObject(i);
                        String icon=item.getString("icon");
                        CourseDonwload cache=new CourseDonwload();
                        cache.type=CourseDonwload.TYPE.PREVIEW_URL;
                        cache.url=icon;
                        vediocache.put(cache.url, cache);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }else if(type.equals("question") && checkSubject) {
                for (String feedbackType : feedbackTypes) {
                    try {
                        // A missing key throws JSONException rather than returning null; the catch
                        // below moves on to the next feedback type.
                        JSONArray subitems = object.getJSONArray(feedbackType);
                        if (subitems == null)
                            continue;
                        for (int i = 0; i < subitems.length(); i++) {
                            try {
                                parseItem(vediocache, voicecache, subitems.getJSONObject(i), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
                return;
            }else if(type.equals("voice_review")) {
                String voiceUrl = object.getString("url");
                CourseDonwload voice = new CourseDonwload();
                voice.type = CourseDonwload.TYPE.VOICE;
                voice.url = voiceUrl;
                voicecache.put(voice.url, voice);
                return;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * With resources, it starts the worker on the handler, records thread, count, state 1 and
     * total, then posts 2. With none, it marks state 2 and posts 3 carrying the course, so
     * onDownloadProgress saves it at once.
     */
    @Override
    void startResourceDownload(long courseId, LinkedHashMap<String, CourseDonwload> vediocache, Course course) {
        if(vediocache.size() > 0) {
            com.welrovex.jdxk.download.CourseDownloader thread = new com.welrovex.jdxk.download.CourseDownloader(handler, vediocache, course,false);
            thread.start();
            // The worker has already started even when the entry is gone, e.g. after
            // cancelDownload removed a queued course that was then started.
            if(downloads.get(""+courseId)!= null) {
                downloads.get("" + courseId).thread = thread;
                downloads.get("" + courseId).num = vediocache.size();
                downloads.get("" + courseId).state = 1;
                // Fallback total when the course reports 0: 5 * 1024 * 1024 = 5242880 bytes.
                downloads.get("" + courseId).total = course.contentLength == 0 ? 5 * 1024 * 1024 : course.contentLength;
            }
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.obj = course;
            Bundle data=new Bundle();
            data.putLong("courseId",courseId);
            msg.setData(data);
            handler.sendMessage(msg);
        } else {
            if(downloads.get("" + courseId) != null) {
                downloads.get("" + courseId).num = vediocache.size();
                downloads.get("" + courseId).state = 2;
            }
            Message msg = handler.obtainMessage();
            msg.what = 3;
            Bundle data=new Bundle();
            data.putLong("courseId",courseId);
            data.putSerializable("course",course);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * Delegates to CourseCache under the decimal id; onDownloadProgress passes a null listener.
     */
    @Override
    void saveCourse(long couserId, Course course, DownloadListener listener) {
        CourseCache.getInstance().save(couserId + "", course, listener);
    }




}
