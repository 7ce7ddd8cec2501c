/*
 * List adapter for one lesson's recorded audio clips, showing each clip's time, duration, a
 * play/stop toggle and its upload state. Playback goes through the shared MediaManager singleton,
 * and uploadListener redraws the list when playback stops. Rows that are uploading bind
 * JdxkService through startUpload, which attaches this adapter as the clip's RecordStateListener,
 * and failed rows offer a retry through MediaServiceConnection. As a RecordStateListener, the
 * adapter reloads its list when a recording starts and redraws when one finishes. The context must
 * be an Activity, because onRecordStart casts it.
 */
package com.welrovex.jdxk.adapter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.RecordMedia;
import com.welrovex.jdxk.bean.UploadAudioListItem;
import com.welrovex.jdxk.download.LoadUploadListTask;
import com.welrovex.jdxk.listener.RecordStateListener;
import com.welrovex.jdxk.manager.MediaManager;
import com.welrovex.jdxk.service.JdxkService;
import com.welrovex.jdxk.service.MediaServiceConnection;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UploadAudioAdapter extends BaseAdapter implements RecordStateListener {

    /**
     * The same list object is handed to LoadUploadListTask in onRecordStart.
     */
    private List<UploadAudioListItem> mediaList;
    private Context context;
    private SimpleDateFormat dateFormat;
    private MediaManager uploadManager;

    public UploadAudioAdapter(Context context, List<UploadAudioListItem> list, long lessonId) {
        this.context = context;
        mediaList = list;
        // One formatter is reused for every row's timestamp.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        uploadManager = MediaManager.getInstance();
        this.lessonId = lessonId;
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mediaList.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_upload_course_audio, null);
            holder.playIcon = (ImageView) convertView.findViewById(R.id.image_play_audio);
            holder.timeText = (TextView) convertView.findViewById(R.id.text_audio_time);
            holder.lengthText = (TextView) convertView.findViewById(R.id.text_audio_length);
            holder.statusText = (TextView) convertView.findViewById(R.id.text_upload_status);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_upload);
            holder.progressText = (TextView) convertView.findViewById(R.id.text_upload_progress);
            holder.progressLayout = (LinearLayout) convertView.findViewById(R.id.layout_progress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A final copy lets the click listener created below refer to this row's views.
        final ViewHolder holderRef = holder;
        final RecordMedia media = mediaList.get(position).getRecordMedia();
        // An item without a RecordMedia is returned unbound.
        if (media == null) {
            return convertView;
        }
        media.setPosition(position);
        holder.timeText.setText(dateFormat.format(new Date(media.getTimeStamp())));
        holder.lengthText.setText(CommonUtils.formatDuration(media.getLength(), true));
        // The stop icon shows only when this clip is the manager's current URL and is playing or
        // still preparing. That row then registers uploadListener again, so a later stop redraws
        // the list.
        if (media.getPath().equals(uploadManager.getPlayingUrl()) && (uploadManager.isPlaying() || uploadManager.isPreparing())) {
            holder.playIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_upload_stop));
            uploadManager.setCallback(uploadListener);
        } else {
            holder.playIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_upload_start));
        }

        holder.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a clip that is actually playing is stopped; any other state, including
                // preparing, calls play with this path and uploadListener.
                if (media.getPath().equals(uploadManager.getPlayingUrl()) && uploadManager.isPlaying()) {
                    holderRef.playIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_upload_start));
                    uploadManager.stop();
                } else {
                    holderRef.playIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_upload_stop));
                    uploadManager.play(media.getPath(), uploadListener, 0);
                }
                // A full refresh lets getView recompute every row's icon from the manager, so rows
                // that were previously playing revert to the start icon.
                notifyDataSetChanged();
            }
        });
        // A recycled view may still carry a retry listener from a failed row, so it is cleared
        // before the state is bound.
        holder.statusText.setOnClickListener(null);
        // Upload states: 0 waiting, 1 uploading, 2 uploaded, 3 failed
        switch (media.getUploadState()) {
            // The empty BitmapDrawable replaces any retry background that a recycled view kept.
            case 0:
                holder.progressLayout.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText("等待上传");
                holder.statusText.setTextColor(context.getResources().getColor(R.color.selected));
                // setBackground needs API 16; older devices use setBackgroundDrawable.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.statusText.setBackground(new BitmapDrawable());
                } else {
                    holder.statusText.setBackgroundDrawable(new BitmapDrawable());
                }
                break;
            case 1:
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.GONE);
                // Computes the percentage, for example progress 512 of size 2048 gives 51200 /
                // 2048 = 25. The 100L keeps the multiplication in long arithmetic. getSize must be
                // non-zero here.
                int progress = (int) (media.getProgress() * 100L / media.getSize());
                holder.progressBar.setProgress(progress);
                holder.progressText.setText(FileUtils.formatSize(media.getProgress()) + "/" + FileUtils.formatSize(media.getSize()));
                // Each time an uploading row is bound, the service is bound again, this adapter is
                // attached as that media's listener and the binding is released.
                startUpload(media);
                break;
            case 2:
                holder.progressLayout.setVisibility(View.GONE);
                // The progress layout is hidden and the status text is shown again, because a
                // recycled view may come from an uploading row.
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText("上传成功");
                holder.statusText.setTextColor(context.getResources().getColor(R.color.selected));
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.statusText.setBackground(new BitmapDrawable());
                } else {
                    holder.statusText.setBackgroundDrawable(new BitmapDrawable());
                }
                break;
            case 3:
                // Failed rows show a retry label with its own color and background, and they are
                // the only rows given a status click listener.
                holder.progressLayout.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText("重新上传");
                holder.statusText.setTextColor(Color.parseColor("#FF6E7A"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.statusText.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_upload_retry));
                } else {
                    holder.statusText.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_upload_retry));
                }
                holder.statusText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The state becomes 1 before retryUpload binds the service, so the next
                        // redraw shows this row with the progress layout.
                        media.setUploadState(1);
                        retryUpload(media);
                    }
                });
                break;
            default:
                break;
        }

        return convertView;
    }

    /**
     * Playback callbacks: only onStopped acts, redrawing the list so the stop icon turns back into
     * the start icon.
     */
    private MediaManager.PlaybackListener uploadListener = new MediaManager.PlaybackListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onStopped() {
            notifyDataSetChanged();
        }

        @Override
        public void onProgress(int progress, long position) {
        }
    };

    /**
     * Caches a row's child views; it is stored as the convertView tag, so recycled rows skip the
     * findViewById lookups.
     */
    private class ViewHolder {
        ImageView playIcon;
        TextView timeText;
        TextView lengthText;
        TextView statusText;
        ProgressBar progressBar;
        TextView progressText;
        LinearLayout progressLayout;
    }

    @Override
    public void onRecordStart() {
        // Reloads the items for lessonId and then posts the refresh to the main thread, where
        // adapter notifications must run.
        new LoadUploadListTask(context, mediaList, null, lessonId).loadItems();
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRecordFinished(RecordMedia media) {
        // Redraws the list so that rows pick up any state changes on their RecordMedia objects.
        notifyDataSetChanged();
    }

    private JdxkService.LocalBinder uploadService;
    /**
     * Used only by onRecordStart to reload this lesson's items.
     */
    private long lessonId;

    /**
     * Binds to JdxkService and, once connected, registers this adapter as the state listener for
     * the media, then unbinds.
     */
    public void startUpload(final RecordMedia media) {
        UploadServiceConnection uploadConnection = new UploadServiceConnection(media, this);
        bindUploadService(uploadConnection);
    }

    /**
     * Called from a failed row's retry tap after its state has been set to 1.
     */
    public void retryUpload(final RecordMedia media) {
        MediaServiceConnection connection = new MediaServiceConnection(media, uploadService);
        connection.setListener(this);
        bindUploadService(connection);
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed, and each call makes a separate binding with
     * its own connection object.
     */
    private void bindUploadService(ServiceConnection connection) {
        Intent intent = new Intent(context, JdxkService.class);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Passes one media and its listener to the service once the binding is established, then
     * releases the binding; the upload keeps the listener.
     */
    public class UploadServiceConnection implements ServiceConnection {

        private RecordMedia media;
        private RecordStateListener listener;

        public UploadServiceConnection(RecordMedia media, RecordStateListener listener) {
            this.media = media;
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for JdxkService in the same process, which hands out a
            // LocalBinder.
            JdxkService.LocalBinder binder = (JdxkService.LocalBinder) service;
            JdxkService jdxkService = binder.getService();
            jdxkService.attachListener(media, listener);
            // Unbinding inside the callback means each connection object serves exactly one
            // attach.
            context.unbindService(this);
        }

        /**
         * Nothing is held after connecting, so a disconnect needs no cleanup.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
