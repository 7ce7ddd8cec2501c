/*
 * Backs a list of spoken sentences; each row shows a score, the sentence with each word colored by
 * its score, and two play buttons, one for the demonstration audio and one for the user's own
 * recording. Tapping a row expands a detail area with a short height animation, and getView
 * rebuilds each row's expanded and playing state from the playingPosition and playingIndex fields.
 * Playback goes through the MediaManager singleton with this adapter as its callback: playAt
 * records the row and source, then onStart, onProgress and onStopped drive the progress wheel held
 * in currentWheel. Auto-play steps through the rows from the first, playing each user recording
 * and advancing in onStopped until the list ends.
 */
package com.welrovex.jdxk.compoent.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.compoent.MediaManager;
import com.welrovex.jdxk.compoent.SpokenEvaluationDialog;
import com.welrovex.jdxk.compoent.bean.SpokenVoice;
import com.welrovex.jdxk.compoent.widget.CircleTextDrawable;
import com.welrovex.jdxk.compoent.widget.ProgressWheel;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.utils.scoring.evaluation.SentenceEvaluation;
import com.welrovex.jdxk.utils.scoring.evaluation.SpeechWord;

import java.io.File;
import java.util.ArrayList;

public class SpokenReportAdapter extends BaseAdapter
        implements com.welrovex.jdxk.manager.MediaManager.PlaybackListener {
    private Context context;
    private ArrayList<SpokenVoice> voices;
    private long workId;
    private long sentenceId;
    /**
     * Set in onProgress as sec / 10 and multiplied by 3.6 for the wheel, so a progress of 100
     * becomes 360.
     */
    private int progress;
    private CircleTextDrawable demonstrationBg;
    private CircleTextDrawable mineBg;
    /**
     * Row whose detail area is expanded, or -1; set by expandRow and playAt, cleared by
     * collapseRow, and read by getView to decide each row's expanded state.
     */
    private int playingPosition = -1;
    /**
     * Holder of the last expanded row; because holders are recycled it may by now be bound to a
     * different position.
     */
    private ViewHolder expandedHolder = null;
    /**
     * The wheel that onProgress updates; getView points it at the playing row's wheel and clears
     * it when that holder is rebound to a non-playing row.
     */
    private ProgressWheel currentWheel;
    /**
     * Row currently playing, or -1; during auto-play it also serves as the cursor that onStopped
     * advances.
     */
    private int playingIndex = -1;
    /**
     * Source handed to the player by the last playAt; onProgress ignores progress when the
     * player's data source differs from it.
     */
    private String currentPath;
    private boolean autoPlay = false;
    private SpokenEvaluationDialog.SelectionResetListener startListener;
    private SpokenEvaluationDialog.PlayStartListener finishListener;

    /**
     * The lesson id is kept as workId and, with sentenceId, names the cached recording files built
     * in localPathOf.
     */
    public SpokenReportAdapter(Context context, long lessionId, long sentenceId) {
        this.workId = lessionId;
        this.sentenceId = sentenceId;
        this.context = context;
        voices = new ArrayList<>();
        demonstrationBg = new CircleTextDrawable(Color.parseColor("#47B3FF"));
        mineBg = new CircleTextDrawable(Color.parseColor("#00CC00"));
    }

    @Override
    public int getCount() {
        return voices.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return voices.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A holder and its click listener are created once per inflated view; only position is
        // updated on each bind, so clicks act on the row the view currently shows.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_spoken_report_list, null);
            holder = new ViewHolder();
            holder.scoreText = (TextView) convertView.findViewById(R.id.tv_score);
            holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
            holder.bgDemonstration = (ImageView) convertView.findViewById(R.id.bg_demonstration);
            holder.bgDemonstrationPlaying = (ImageView) convertView.findViewById(R.id.bg_demonstration_playing);
            holder.stateDemonstration = (ImageView) convertView.findViewById(R.id.state_demonstration);
            holder.progressDemonstration = (ProgressWheel) convertView.findViewById(R.id.progress_demonstration);
            holder.bgMine = (ImageView) convertView.findViewById(R.id.bg_mine);
            holder.bgMinePlaying = (ImageView) convertView.findViewById(R.id.bg_mine_playing);
            holder.stateMine = (ImageView) convertView.findViewById(R.id.state_mine);
            holder.progressMine = (ProgressWheel) convertView.findViewById(R.id.progress_mine);
            holder.detailLayout = (LinearLayout) convertView.findViewById(R.id.linear_detail);
            holder.rootLayout=(LinearLayout)convertView.findViewById(R.id.root);

            holder.bgDemonstration.setBackgroundDrawable(demonstrationBg);
            holder.bgMine.setBackgroundDrawable(mineBg);

            holder.stateMine.setOnClickListener(holder.clickListener);
            holder.stateDemonstration.setOnClickListener(holder.clickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Expansion is derived from playingPosition on every bind rather than kept in the view,
        // since a recycled view may have shown another row.
        holder.expanded = playingPosition == position;
        if (holder.expanded) {
            holder.detailLayout.setVisibility(View.VISIBLE);
            holder.detailLayout.getLayoutParams().height = CommonUtils.dpToPx(80);
            holder.rootLayout.setBackgroundColor(Color.WHITE);
        } else {
            // Collapsed rows hide the detail area by zero height; its visibility is left as it
            // was.
            holder.detailLayout.getLayoutParams().height = 0;
            holder.rootLayout.setBackgroundColor(Color.parseColor("#F6F6F6"));
        }

        holder.position = position;
        convertView.setOnClickListener(holder.clickListener);
        SpokenVoice voice = voices.get(position);
        if (voice.getEvaluateResult() != null) {
            // The score is multiplied by 20 and truncated, so a score of 4.26 shows as 85.
            holder.scoreText.setText("评分：" + (int) (voice.getEvaluateResult().score * 20));
            holder.contentText.setText(highlightKeywords(voice.getEvaluateResult().details, voice.getText()));
        } else {
            holder.scoreText.setText("");
            holder.contentText.setText(voice.getText());
        }
        // For the playing row, the player's current url decides which button shows the stop icon
        // and the wheel: a match with the demonstration url means the demonstration is playing,
        // anything else is treated as the user's recording.
        if (playingIndex == position) {
            holder.detailLayout.setVisibility(View.VISIBLE);
            holder.detailLayout.getLayoutParams().height = CommonUtils.dpToPx(80);
            String currentUrl = MediaManager.getInstance().getPlayingUrl();
            if (voice.getUrl().equals(currentUrl)) {
                holder.bgMine.setVisibility(View.VISIBLE);
                holder.stateMine.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_spoken_start_voice));
                holder.stateMine.setPadding(CommonUtils.dpToPx(15), CommonUtils.dpToPx(15), CommonUtils.dpToPx(15), CommonUtils.dpToPx(15));
                holder.progressMine.setVisibility(View.INVISIBLE);

                holder.bgDemonstration.setVisibility(View.GONE);
                holder.stateDemonstration.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_spoken_stop_voice));
                holder.stateDemonstration.setPadding(CommonUtils.dpToPx(17), CommonUtils.dpToPx(17), CommonUtils.dpToPx(17), CommonUtils.dpToPx(17));
                holder.progressDemonstration.setVisibility(View.VISIBLE);
                // The wheel takes a 0 to 360 value; a progress of 50 becomes 180.
                holder.progressDemonstration.setProgress((int) (progress * 3.6f));
                currentWheel = holder.progressDemonstration;
                currentWheel.setProgress((int) (progress * 3.6f));
            } else {
                holder.bgDemonstration.setVisibility(View.VISIBLE);
                holder.stateDemonstration.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_spoken_start_voice));
                holder.stateDemonstration.setPadding(CommonUtils.dpToPx(15), CommonUtils.dpToPx(15), CommonUtils.dpToPx(15), CommonUtils.dpToPx(15));
                holder.progressDemonstration.setVisibility(View.INVISIBLE);

                holder.bgMine.setVisibility(View.GONE);
                holder.stateMine.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_spoken_stop_voice));
                holder.stateMine.setPadding(CommonUtils.dpToPx(17), CommonUtils.dpToPx(17), CommonUtils.dpToPx(17), CommonUtils.dpToPx(17));
                holder.progressMine.setVisibility(View.VISIBLE);
                holder.progressMine.setProgress((int) (progress * 3.6f));
                currentWheel = holder.progressMine;
                currentWheel.setProgress((int) (progress * 3.6f));
            }

        } else {
            // This holder's wheel now belongs to a row that is not playing, so onProgress must
            // stop drawing into it.
            if (currentWheel == holder.progressMine) {
                currentWheel = null;
            }
            holder.bgMine.setVisibility(View.VISIBLE);
            holder.stateMine.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_spoken_start_voice));
            holder.stateMine.setPadding(CommonUtils.dpToPx(15), CommonUtils.dpToPx(15), CommonUtils.dpToPx(15), CommonUtils.dpToPx(15));
            holder.progressMine.setVisibility(View.INVISIBLE);

            holder.bgDemonstration.setVisibility(View.VISIBLE);
            holder.stateDemonstration.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_spoken_start_voice));
            holder.stateDemonstration.setPadding(CommonUtils.dpToPx(15), CommonUtils.dpToPx(15), CommonUtils.dpToPx(15), CommonUtils.dpToPx(15));
            holder.progressDemonstration.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Items are copied into the adapter's own list, so later changes to the caller's list do not
     * reach the adapter until this is called again.
     */
    public void setVoices(ArrayList<SpokenVoice> voices) {
        this.voices.clear();
        this.voices.addAll(voices);
        this.notifyDataSetChanged();
    }

    public void expandRow(final ViewHolder holder, final int position) {
        // Only one row stays expanded: the previous one is collapsed first, and if it is the same
        // holder the tap just collapses it.
        if (expandedHolder != null && expandedHolder.expanded) {
            collapseRow(expandedHolder);
            if (expandedHolder == holder) {
                //collapse current one
                return;
            }
        }

        holder.rootLayout.setBackgroundColor(Color.WHITE);
        expandedHolder = holder;
        this.playingPosition = position;

        // The detail area grows from 0 to 80dp over 50 ms; at interpolatedTime 0.5 its height is
        // half of heightDP.
        final int heightDP = CommonUtils.dpToPx(80);
        holder.detailLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, heightDP);

        holder.detailLayout.getLayoutParams().height = 0;
        holder.detailLayout.setVisibility(View.VISIBLE);

        Animation anim = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                holder.detailLayout.getLayoutParams().height = 0 + (int) ((heightDP + 0) * interpolatedTime);
                holder.detailLayout.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Rebinds every row once the animation ends so getView applies the final layout
                // from playingPosition.
                notifyDataSetChanged();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        anim.setDuration(50);
        holder.detailLayout.clearAnimation();
        holder.detailLayout.startAnimation(anim);
        holder.expanded = true;
    }

    /**
     * Clears playingPosition and shrinks the detail area from its last measured height to zero;
     * the area stays visible at zero height.
     */
    public void collapseRow(final ViewHolder holder) {
        holder.rootLayout.setBackgroundColor(Color.parseColor("#F6F6F6"));
        playingPosition = -1;
        final int height = holder.detailLayout.getMeasuredHeight();
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                holder.detailLayout.getLayoutParams().height = height - (int) (height * interpolatedTime);
                holder.detailLayout.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        anim.setDuration(50);
        holder.detailLayout.startAnimation(anim);
        holder.expanded = false;
    }

    /**
     * Colors each evaluated word found in the sentence: scores above 4 black, 2 to 4 amber, below
     * 2 red. Matching runs against a lowercased copy, so word text must be lowercase to match. The
     * search start moves past each match, so repeated words color successive occurrences; in "the
     * cat and the dog" two "the" entries color index 0 and then index 12.
     */
    private SpannableStringBuilder highlightKeywords(ArrayList<SentenceEvaluation> words,
                                                     String sentence) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(sentence);
        String sourceString = sentence.toLowerCase();
        int start = 0;
        for (int i = 0; i < words.size(); i++) {
            ArrayList<SpeechWord> wordList = words.get(i).words;
            if (wordList != null) {
                for (int j = 0; j < wordList.size(); j++) {
                    SpeechWord word = wordList.get(j);
                    if (word != null && word.text != null && sourceString.contains(word.text)) {
                        // indexOf searches only from start, while contains checks the whole
                        // sentence. A word that occurs only before start gives -1 and is skipped.
                        int idx = sourceString.indexOf(word.text, start);
                        if (idx < 0) {
                            continue;
                        }
                        String color;
                        if (word.score > 4) {
                            color = "#000000";
                        } else if (word.score >= 2) {
                            color = "#FFB800";
                        } else {
                            color = "#FF7A75";
                        }
                        start = idx + word.text.length();
                        // A span that cannot be set is logged and that word is left uncolored.
                        try {
                            builder.setSpan(new ForegroundColorSpan(Color.parseColor(color)), idx, idx + word.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return builder;
    }

    /**
     * Both branches stop current playback first; turning on starts at row 0 with the user's
     * recording, turning off clears playingIndex. Returns the new state.
     */
    public boolean toggleAutoPlay() {
        if (autoPlay) {
            autoPlay = false;
            MediaManager.getInstance().stopPlayback();
            playingIndex = -1;
        } else {
            autoPlay = true;
            MediaManager.getInstance().stopPlayback();
            playingIndex = 0;
            playAt(playingIndex, 1);
        }
        return autoPlay;
    }

    // type 0 plays the demonstration audio, any other value the user's own recording
    private void playAt(int position, int type) {
        // Out-of-range positions are ignored, so the call is a no-op on an empty list.
        if (position < 0 || position >= voices.size()) {
            return;
        }
        SpokenVoice voice = voices.get(position);
        playingPosition = position;
        playingIndex = position;
        progress = 0;
        // Rows are rebound before playback starts so getView moves currentWheel to the new row's
        // wheel before progress arrives.
        this.notifyDataSetChanged();
        currentPath = "";
        MediaManager.getInstance().setCallback(this);
        if (type == 0) {
            currentPath = voice.getUrl();
            if(startListener != null) {
                startListener.onSelectionReset();
            }
            MediaManager.getInstance().play(voice.getUrl(), this, 2);
        } else {
            // The cached local recording is preferred, with the record url as a fallback. If
            // neither exists nothing plays, and the row is treated as stopped.
            String localPath = localPathOf(voice.getUrl());
            if (localPath != null && new File(localPath).exists()) {
                currentPath = localPath;
                if(startListener != null) {
                    startListener.onSelectionReset();
                }
                MediaManager.getInstance().play(localPath, this, 1);
            } else if (voice.getRecordUrl() != null) {
                currentPath = voice.getRecordUrl();
                if(startListener != null) {
                    startListener.onSelectionReset();
                }
                MediaManager.getInstance().play(voice.getRecordUrl(), this, 2);
            } else {
                // Calling onStopped here lets auto-play skip a row with no recording and move on
                // to the next one.
                onStopped();
            }
        }
    }

    @Override
    public void onStart() {
        // Each new playback restarts the wheel at zero.
        progress = 0;
        if (currentWheel != null) {
            currentWheel.setProgress(0);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public void onProgress(int sec, long stopPosition) {
        // Integer division, so sec 455 gives progress 45 and a wheel value of 162.
        progress = sec / 10;
        if (currentWheel != null) {
            if (MediaManager.getInstance().getDataSource().equals(currentPath)) {
                currentWheel.setProgress((int) (progress * 3.6f));
            } else {
                progress = 0;
                currentWheel.setProgress(0);
            }
        }
    }

    @Override
    public void onStopped() {
        // In auto-play the next row's recording starts; past the last row auto-play ends, the
        // finish listener is told, and playingIndex returns to -1.
        if(autoPlay) {
            playingIndex++;
            if(playingIndex >= 0 && playingIndex < voices.size()) {
                playAt(playingIndex, 1);
            } else {
                autoPlay = false;
                if(finishListener != null) {
                    finishListener.onPlayStart();
                }
                playingIndex = -1;
            }
        } else {
            playingIndex = -1;
        }
        progress = 0;
        // Rebinds so the stopped row returns to its idle buttons.
        this.notifyDataSetChanged();
    }

    private String localPathOf(String url){
        // Only the last path segment of the url is kept; a url ending in "b.mp3" maps to the file
        // "spoken_" + sentenceId + "_b.mp3", obtained from FileUtils.getVoiceFile with workId.
        String[] strings=url.split("/");
        return FileUtils.getVoiceFile(workId,"spoken_"+sentenceId+"_"+(strings[strings.length-1])).getAbsolutePath();
    }

    /**
     * Holds one row's views; its single click listener serves the row, the demonstration button
     * and the recording button, and dispatches on the clicked view's id.
     */
    private class ViewHolder {
        TextView scoreText, contentText;
        ImageView bgDemonstration, bgDemonstrationPlaying, stateDemonstration;
        ImageView bgMine, bgMinePlaying, stateMine;
        ProgressWheel progressDemonstration;
        ProgressWheel progressMine;
        LinearLayout detailLayout;
        LinearLayout rootLayout;
        private int position;
        private boolean expanded = false;

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.root) {
                    if (expanded) {
                        collapseRow(ViewHolder.this);
                    } else {
                        expandRow(ViewHolder.this, position);
                    }
                } else if (v.getId() == R.id.state_demonstration) {
                    // A manual tap always cancels auto-play and notifies the finish listener
                    // before acting.
                    autoPlay = false;
                    if(finishListener != null) {
                        finishListener.onPlayStart();
                    }
                    // Tapping the demonstration button on the row already playing the
                    // demonstration rewinds and stops it; any other case starts the demonstration
                    // for this row.
                    if (playingIndex == position && MediaManager.getInstance().getPlayingUrl().equals(voices.get(position).getUrl())) {
                        MediaManager.getInstance().seekTo(0);
                        MediaManager.getInstance().stopPlayback();
                    } else {
                        progressDemonstration.setProgress(0);
                        playAt(position, 0);
                    }
                } else if (v.getId() == R.id.state_mine) {
                    autoPlay = false;
                    if(finishListener != null) {
                        finishListener.onPlayStart();
                    }
                    SpokenVoice voice = voices.get(position);
                    String localPath = localPathOf(voice.getUrl());
                    String currentUrl = MediaManager.getInstance().getPlayingUrl();
                    // The recording counts as playing when the player's url matches either the
                    // cached local path or the record url, the two sources playAt may choose.
                    if (playingIndex == position && (currentUrl.equals(localPath) || currentUrl.equals(voice.getRecordUrl()))) {
                        MediaManager.getInstance().seekTo(0);
                        MediaManager.getInstance().stopPlayback();
                    } else {
                        progressMine.setProgress(0);
                        playAt(position, 1);
                    }
                }
            }
        };
    }

    /**
     * Only sets the flag; no playback starts until playAt or onStopped runs.
     */
    public void setAutoPlay(boolean autoPlay){
        this.autoPlay=autoPlay;
    }

    /**
     * Rebinds all rows so getView shows the given row in its playing state.
     */
    public void setPlayingIndex(int playingIndex){
        this.playingIndex = playingIndex;
        notifyDataSetChanged();
    }

    public void setStartListener(SpokenEvaluationDialog.SelectionResetListener startListener){
        this.startListener = startListener;
    }

    public void setFinishListener(SpokenEvaluationDialog.PlayStartListener finishListener){
        this.finishListener = finishListener;
    }
}
