/*
 * Shows teacher reviews of a student's tasks as date title rows and review rows. A review row has
 * the reviewer's avatar and nickname, the review text, the score, an optional teacher reply and a
 * voice bar. The bar's width grows with the clip length. Tapping it stops the clip if that clip is
 * the one playing; otherwise it checks the storage permission, downloads the clip through
 * TaskManager when the local file is missing, and plays it through the shared MediaManager. When a
 * row is rebound while its clip is playing, it takes over the player callback and shows the
 * playing animation again.
 */
package com.welrovex.jdxk.adapter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.MediaManager;
import com.welrovex.jdxk.manager.MediaManager.PlaybackListener;
import com.welrovex.jdxk.manager.TaskManager;
import com.welrovex.jdxk.net.data.GetStudentTaskReviewData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.widget.selectRound.RoundedImageView;
import com.netease.nimlib.sdk.RequestCallback;

import java.io.File;

public class StudentTaskReviewAdapter extends DataListAdapter<Object> {
    private long studentId = -1L;
    private int avatarSize;
    private int maxVoiceWidth;
    /**
     * One shared player for all rows; each row decides whether it is playing by comparing its
     * local path with getPlayingUrl.
     */
    private final MediaManager voicePlayer = MediaManager.getInstance();

    public StudentTaskReviewAdapter() {
        // 60dp is the shortest voice bar; the longest is the screen width minus 118dp.
        avatarSize = CommonUtils.dpToPx(60f);
        maxVoiceWidth = CommonUtils.getScreenSizeFromApp()[0] - CommonUtils.dpToPx(118f);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof GetStudentTaskReviewData.StudentReviewTitle) {
            return 0;
        } else if (item instanceof GetStudentTaskReviewData.GiveStudentTaskReviewData.MyTaskBean) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        TaskReviewViewHolder holder = null;
        int type = getItemViewType(position);
        // As in StudentTaskAdapter, the holder is stored under std_root + type, so a view is
        // reused only for a row of the same type.
        if (convertView != null && convertView.getTag(R.id.std_root + type) != null) {
            holder = (TaskReviewViewHolder) convertView.getTag(R.id.std_root + type);
        } else {
            if (type == 0) {
                convertView = View.inflate(parent.getContext(), R.layout.student_task_review_title, null);
                holder = new TaskReviewViewHolder(convertView);
            } else if (type == 1) {
                convertView = View.inflate(parent.getContext(), R.layout.student_task_review_item, null);
                holder = new TaskReviewViewHolder(convertView);
            }
            convertView.setTag(R.id.std_root + type, holder);
        }
        if (type == 0) {
            GetStudentTaskReviewData.StudentReviewTitle studentReviewTitle = (GetStudentTaskReviewData.StudentReviewTitle) getItem(position);
            // Only the first title hides its divider, so no line sits above the top of the list.
            if (position == 0) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            holder.titleName.setText(studentReviewTitle.dataString);
        } else if (type == 1) {
            final GetStudentTaskReviewData.GiveStudentTaskReviewData.MyTaskBean task = (GetStudentTaskReviewData.GiveStudentTaskReviewData.MyTaskBean) getItem(position);
            // The avatar is requested at 40dp; any fetch exception is printed and swallowed, so
            // the rest of the row is still bound.
            try {
                ImageFetcher3.getInstance().fetchImage(holder.avatar,
                        BitmapUtils.addImageWidthParam(task.avatar, CommonUtils.dpToPx(40f)),
                        CommonUtils.dpToPx(40f), -1, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.teacherName.setText(task.nick);
            holder.content.setText(task.voiceText);
            // Converts seconds to text: 75 gives minutes 1 and second 15, so "1'15''"; 42 gives
            // "42''".
            int second = task.voiceDuration % 60;
            int minutes = (task.voiceDuration / 60) % 60;
            String duration = "";
            if (minutes > 0) {
                duration = minutes + "'" + second + "''";
            } else {
                duration = second + "''";
            }
            // 语音条宽度随时长在最小宽度和最大宽度之间变化
            float per = task.voiceDuration * 1f / 60;
            // Clips of 60 seconds or longer all get the full width.
            if (per > 1) {
                per = 1;
            }
            // For example, with avatarSize 180px, maxVoiceWidth 720px and a 30s clip: per = 0.5,
            // so the width is 180 + 540 * 0.5 = 450px.
            int voiceWidth = avatarSize + (int) ((maxVoiceWidth - avatarSize) * per);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.voiceLayout.getLayoutParams();
            layoutParams.width = voiceWidth;
            holder.voiceLayout.setLayoutParams(layoutParams);
            holder.voiceDuration.setText(duration);
            holder.score.setText("得分：" + task.score + "分");
            // A null or empty reply hides both the reply container and its text.
            if (TextUtils.isEmpty(task.teacherReview)) {
                holder.replayLayout.setVisibility(View.GONE);
                holder.replayText.setVisibility(View.GONE);
            } else {
                holder.replayLayout.setVisibility(View.VISIBLE);
                holder.replayText.setVisibility(View.VISIBLE);
                holder.replayText.setText(task.teacherReview);
            }
            final String voiceUrl = task.voiceUrl;
            if (!TextUtils.isEmpty(voiceUrl)) {
                holder.voiceLayout.setVisibility(View.VISIBLE);
                // The local path serves both as the download target and as the key compared with
                // the player's current clip.
                final String path = FileUtils.getVoiceFile(-1L, voiceUrl).getAbsolutePath();
                final TaskReviewViewHolder viewHolder = holder;
                // Built on every bind. onStopped puts back the static icon and hides the spinner
                // on the holder captured here, and the download failure paths reuse it for the
                // same reset.
                final PlaybackListener playbackListener = new PlaybackListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(int progress, long l) {

                    }

                    @Override
                    public void onStopped() {
                        viewHolder.voiceIcon.setVisibility(View.VISIBLE);
                        viewHolder.progressBar.setVisibility(View.INVISIBLE);
                        viewHolder.voiceIcon.setImageResource(R.drawable.review_voice_icon3);
                    }
                };
                // A recycled row may still show a spinner or an animation, so the static state is
                // restored first.
                holder.voiceIcon.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
                // If this row's clip is already playing, the new listener is handed to the player,
                // so that the stop notification resets this view.
                if (voicePlayer.isPlaying() && !TextUtils.isEmpty(path) && path.equals(voicePlayer.getPlayingUrl())) {
                    voicePlayer.setCallback(playbackListener);
                    holder.voiceIcon.setImageResource(R.drawable.student_review_voice_playing);
                    // The cast requires student_review_voice_playing to be an animation drawable,
                    // and the animation must be started by hand.
                    AnimationDrawable animationDrawable = ((AnimationDrawable) holder.voiceIcon
                            .getDrawable());
                    animationDrawable.start();

                } else {
                    holder.voiceIcon.setImageResource(R.drawable.review_voice_icon3);
                }
                holder.voiceLayout.setBackgroundDrawable(CommonUtils.createRoundedBackground("#00cc00", 4f));
                holder.voiceLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the clip that is playing stops it; any other tap goes on to
                        // play this row's clip.
                        if (voicePlayer.isPlaying() && !TextUtils.isEmpty(path) && path.equals(voicePlayer.getPlayingUrl())) {
                            voicePlayer.stop();
                        } else {
                            // Without the storage permission, the tap only asks for it through the
                            // current activity, and the user must tap again after granting it.
                            if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplication(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(BaseActivity.currentActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                            } else {
                                // When the file is missing, the icon is swapped for the spinner
                                // while the clip downloads to the local path.
                                if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                                    viewHolder.voiceIcon.setVisibility(View.INVISIBLE);
                                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                                    TaskManager.clearItems().startDownload(voiceUrl, path).setCallback(new RequestCallback() {
                                        @Override
                                        public void onSuccess(Object o) {
                                            // Plays only when the callback reports this row's URL.
                                            // onFailed and onException set the static icon back.
                                            if (o != null && o.equals(voiceUrl)) {

                                                voicePlayer.play(path, playbackListener, 0);

                                                viewHolder.voiceIcon.setVisibility(View.VISIBLE);
                                                viewHolder.progressBar.setVisibility(View.INVISIBLE);
                                                viewHolder.voiceIcon.setImageResource(R.drawable.student_review_voice_playing);
                                                AnimationDrawable animationDrawable = ((AnimationDrawable) viewHolder.voiceIcon
                                                        .getDrawable());
                                                animationDrawable.start();

                                            }

                                        }

                                        @Override
                                        public void onFailed(int i) {
                                            playbackListener.onStopped();
                                        }

                                        @Override
                                        public void onException(Throwable throwable) {
                                            playbackListener.onStopped();
                                        }
                                    });
                                } else {
                                    // When the file is already on disk, it plays at once and the
                                    // playing animation starts on this row.
                                    voicePlayer.play(path, playbackListener, 0);

                                    viewHolder.voiceIcon.setVisibility(View.VISIBLE);
                                    viewHolder.progressBar.setVisibility(View.INVISIBLE);
                                    viewHolder.voiceIcon.setImageResource(R.drawable.student_review_voice_playing);
                                    AnimationDrawable animationDrawable = ((AnimationDrawable) viewHolder.voiceIcon
                                            .getDrawable());
                                    animationDrawable.start();
                                }
                            }
                        }
                    }
                });
            } else {
                holder.voiceLayout.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Shared by the title and review layouts; fields from the other layout stay null after lookup.
     */
    public static class TaskReviewViewHolder {
        public LinearLayout titleLayout;
        public TextView titleName;
        public TextView teacherName;
        public TextView content;
        public LinearLayout voiceLayout;
        public TextView voiceDuration;
        public TextView score;
        public TextView replayText;
        public LinearLayout replayLayout;
        public RoundedImageView avatar;
        public ImageView voiceIcon;
        public ProgressBar progressBar;
        public View divider;

        public TaskReviewViewHolder(View rootView) {
            titleLayout = (LinearLayout) rootView.findViewById(R.id.stri_ll_title_root);
            voiceLayout = (LinearLayout) rootView.findViewById(R.id.stri_ll_voice_layout);
            replayLayout = (LinearLayout) rootView.findViewById(R.id.stri_ll_replay);
            divider = rootView.findViewById(R.id.stri_view_divider);
            titleName = (TextView) rootView.findViewById(R.id.stri_tv_title_name);
            teacherName = (TextView) rootView.findViewById(R.id.stri_tv_teacher_name);
            content = (TextView) rootView.findViewById(R.id.stri_tv_content);
            voiceDuration = (TextView) rootView.findViewById(R.id.stri_tv_voice_duration);
            replayText = (TextView) rootView.findViewById(R.id.stri_tv_replay);
            score = (TextView) rootView.findViewById(R.id.stri_tv_score);
            avatar = (RoundedImageView) rootView.findViewById(R.id.stri_ri_avatar);
            voiceIcon = (ImageView) rootView.findViewById(R.id.stri_iv_voice_icon);
            progressBar = (ProgressBar) rootView.findViewById(R.id.stri_progress_sending);
        }

    }
}
