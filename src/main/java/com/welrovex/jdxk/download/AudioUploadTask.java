/*
 * Uploads one recorded audio file in the background, then registers it with a group through a
 * second API call and records the outcome. doInBackground sends the file with the saved login
 * token and passes itself as the IdsListener, so upload progress flows through onIds and
 * publishProgress into onProgressUpdate on the UI thread. A zero code in the upload reply leads to
 * buildUploadJson and uploadGroupAudio; any other code or a JSON error marks the media failed.
 * Both outcomes end in finishUpload, which persists the media through AudioDao and notifies the
 * two optional listeners.
 */
package com.welrovex.jdxk.download;

import android.os.AsyncTask;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.db.AudioDao;
import com.welrovex.jdxk.bean.RecordMedia;
import com.welrovex.jdxk.listener.IdsListener;
import com.welrovex.jdxk.listener.RecordMediaListener;
import com.welrovex.jdxk.listener.RecordStateListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.PostUploadGroupAudioData;
import com.welrovex.jdxk.utils.DbMapper;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.UploadUtils;

import java.io.File;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传录音到服务器
 */
public class AudioUploadTask extends AsyncTask<Void, Long, Boolean> implements IdsListener {
    /**
     * Formats the recording's timestamp into the "name" field of the payload; SimpleDateFormat is
     * not thread-safe, so each task keeps its own instance.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private RecordMedia media;
    private RecordStateListener uploadListener;
    private RecordMediaListener finishListener;

    public AudioUploadTask(RecordMedia media) {
        this.media = media;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String path = media.getPath();
        File file = new File(path);
        // A missing file skips the upload entirely: no state change, no save, no listener call,
        // and false is returned.
        if (file.exists()) {
            try {
                SharedPrefs sp = SharedPrefs.getInstance();
                String token = sp.getString("last_login", "token", "");

                // Blocks until the upload reply arrives; the reply is parsed as JSON with an
                // integer "code" and the stored file's URL in "data".
                String result = UploadUtils.uploadFile(file, ApiService.uploadAudioUrl, token, this);

                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("code");

                if (code != 0) {
                    onUploadFailed();
                    return false;
                }
                // The URL returned by the file upload is what the second request registers for the
                // group.
                String url = jsonObject.optString("data");
                JSONObject jsonObj = buildUploadJson(url);


                PostUploadGroupAudioData requestData = new PostUploadGroupAudioData();
                requestData.jsonObject = jsonObj;

                // The final upload state is decided by the response code of this second request,
                // not by the first upload.
                ApiService.getInstance().uploadGroupAudio(requestData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<BaseResponseData> response) {
                        if (code == BaseResponse.RESPONSE_CODE_OK) {
                            onUploadSuccess();
                        } else {
                            onUploadFailed();
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
                onUploadFailed();
            }
        }
        return false;
    }

    /**
     * Also stores the URL on the media, so the row saved by finishUpload carries it. Shape built:
     * {"groupTID": group id, "voices": [{"url", "slideId", "voiceLength", "name"}]}, with exactly
     * one element in the array.
     */
    private JSONObject buildUploadJson(String url) throws JSONException {
        JSONObject voiceJson = new JSONObject();
        media.setUrl(url);
        voiceJson.put("url", url);
        voiceJson.put("slideId", media.getSlideId());
        voiceJson.put("voiceLength", media.getLength());
        voiceJson.put("name", timeFormat.format(media.getTimeStamp()));

        JSONArray voicesJson = new JSONArray();
        voicesJson.put(voiceJson);

        JSONObject json = new JSONObject();
        json.put("groupTID", media.getGroupId());
        json.put("voices", voicesJson);
        return json;
    }

    /**
     * Runs on the UI thread with the values passed to onIds; it reads values[1] as the progress,
     * so each publish must carry at least two values, and values[0] is not used here.
     */
    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        media.setProgress(values[1]);
        if (uploadListener != null) {
            uploadListener.onRecordFinished(media);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onUploadResult(result);
    }

    /**
     * Empty hook called from onPostExecute with the doInBackground result; subclasses override it
     * to react after the task ends.
     */
    protected void onUploadResult(Boolean aBoolean) {

    }

    /**
     * State 2 is stored on success and 3 on failure; the saved row carries that state.
     */
    private void onUploadSuccess() {
        media.setUploadState(2);
        finishUpload();
    }

    private void onUploadFailed() {
        media.setUploadState(3);
        finishUpload();
    }

    /**
     * A new AudioDao is built for each save from the application context, and the row is keyed by
     * the file path; both listeners are notified only after the save.
     */
    private void finishUpload() {
        AudioDao audioDao = new AudioDao(MyApplication.getInstance().getApplication());
        audioDao.save(DbMapper.recordMediaToValues(media), media.getPath());
        if (uploadListener != null) {
            uploadListener.onRecordStart();
        }

        if (finishListener != null) {
            finishListener.onRecordMedia(media);
        }
    }

    public void setUploadListener(RecordStateListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    public void setFinishListener(RecordMediaListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * Receives progress values from the uploader that was given this task as its IdsListener;
     * publishProgress hands them to onProgressUpdate on the UI thread.
     */
    @Override
    public void onIds(Long... votes) {
        publishProgress(votes);
    }
}
