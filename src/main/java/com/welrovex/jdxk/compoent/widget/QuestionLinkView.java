/*
 * Runs a word-matching puzzle on a grid of 14 pre-built tiles in two columns. setWords places each
 * Word's key and value on separate tiles, shuffles them, fills the first 2n tiles and hides the
 * rest. Taps choose a first and then a second tile, and checkPair judges the pair against the same
 * words array. A match finishes both tiles and plays a sound, and after the last pair the finish
 * listener runs. A mismatch vibrates, shakes both tiles and notifies the error listener.
 */
package com.welrovex.jdxk.compoent.widget;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Word;
import com.welrovex.jdxk.compoent.listener.RefreshListener;
import com.welrovex.jdxk.compoent.listener.SubmitListener;
import com.welrovex.jdxk.utils.CommonUtils;

import java.io.IOException;
import java.util.Random;

/**
 * 类功能：连线题主界面
 *
 */
public class QuestionLinkView extends ViewGroup {

    private int verticalSpacing = 0;
    private int horizontalSpacing = 0;
    /**
     * The indices of the first and second tapped tiles, with -1 meaning no tile; checkPair resets
     * both to -1, so a pair never survives past one check.
     */
    private int firstIndex = -1;
    private int secondIndex = -1;
    private Animation shakeAnimation;
    private int matchedCount = 0;
    private int padding = 0;
    private Word[] words;
    private SubmitListener finishListener;
    private RefreshListener errorListener;
    /**
     * When true, the sound is skipped for the match that completes the puzzle.
     */
    private boolean lastPage;

    public QuestionLinkView(Context context) {
        this(context, null);
    }

    public QuestionLinkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuestionLinkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            // Every child is measured with this view's own specs; the real positions and sizes are
            // then set directly in onLayout.
            view.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Nothing is laid out until setWords has supplied the words.
        if (words == null) return;
        int count = words.length * 2;
        int rowCount;
        // count is always even, so rowCount always equals words.length.
        if (count % 2 == 0) {
            rowCount = count / 2;
        } else {
            rowCount = count / 2 + 1;
        }
        // With padding and spacing of 30 px, a 720×1000 view and 5 words give childWidth
        // (720-30-60)/2 = 315 and childHeight (1000-120-60)/5 = 164.
        int childWidth = (r - l - horizontalSpacing - padding * 2) / 2;
        int childHeight = (b - t - verticalSpacing * (rowCount - 1) - padding * 2) / rowCount;
        for (int i = 0; i < count; i++) {
            int x;
            int y;
            int lineIndex;
            // Even indexes go to the left column and odd ones to the right, both in row i/2; with
            // the numbers above, i = 3 lands at left 30+345 = 375 and top 30+194 = 224.
            if (i % 2 == 0) {
                x = 0;
                lineIndex = i / 2;
            } else {
                x = 1;
                lineIndex = (i - 1) / 2;
            }
            y = lineIndex;
            getChildAt(i).layout(
                    padding + x * (horizontalSpacing + childWidth),
                    padding + y * (verticalSpacing + childHeight),
                    padding + x * (horizontalSpacing + childWidth) + childWidth,
                    padding + y * (verticalSpacing + childHeight) + childHeight
            );
        }
    }

    /**
     * Taps on finished tiles are ignored through isActive. Tapping the first tile again cancels
     * it, and any other tile becomes the second and is checked at once. checkPair clears both
     * indices before returning, so secondIndex is always -1 when a tap arrives.
     */
    private void onItemClicked(int index1) {
        QuestionLinkItemView itemView = (QuestionLinkItemView) getChildAt(index1);
        if (itemView.isActive()) {
            itemView.setSelect(true);
            if (firstIndex < 0) {
                firstIndex = index1;
            } else {
                if (secondIndex < 0) {
                    if (firstIndex == index1) {  //取消选择
                        firstIndex = -1;
                        itemView.setSelect(false);
                    } else {
                        secondIndex = index1;
                        checkPair();
                    }
                }
            }
        }
    }

    /**
     * Each sound gets its own MediaPlayer, released when playback completes. If setup fails, that
     * player is released and the error is rethrown to the outer catch, and the asset descriptor is
     * closed in either case.
     */
    private void playRightSound() {
        try {
            AssetFileDescriptor assetFileDescriptor = getContext().getAssets().openFd("link_quetion_right.wav");
            final MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer.release();
                throw e;
            } finally {
                assetFileDescriptor.close();
            }
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void checkPair() {
        QuestionLinkItemView firstView = (QuestionLinkItemView) getChildAt(firstIndex);
        QuestionLinkItemView secondView = (QuestionLinkItemView) getChildAt(secondIndex);
        // Tiles are compared by their text, so two tiles showing the same string count as the same
        // item.
        if (isMatch(firstView.getContent(), secondView.getContent())) {
            firstView.setFinished(true);
            secondView.setFinished(true);
            matchedCount++;
            if (matchedCount == words.length && finishListener != null) {    //完成
                // The 300 ms delay lets the last tiles play their finish sweep before the listener
                // runs.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishListener.onSubmit();
                    }
                }, 300);
            }

            //除最后一页做完的情况外，播放音效
            if (!lastPage || matchedCount != words.length) {
                playRightSound();
            }

        } else {
            //震动提示错误
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(300);
            firstView.setSelect(false);
            secondView.setSelect(false);
            shakeView(firstView);
            shakeView(secondView);
            if (errorListener != null) {
                errorListener.onRefresh();
            }
        }
        // The reset happens in both branches, so the next tap always starts a new pair.
        firstIndex = -1;
        secondIndex = -1;
    }

    /**
     * 比较两个字符是否是配对的
     */
    private boolean isMatch(String s1, String s2) {
        // The first word whose key equals either string decides the result. With the words
        // {("a","1")}, the pair ("1","a") matches key "a" against s2 and then checks that the
        // value "1" equals s1, giving true; strings that are never a key give false.
        for (Word pair : words) {
            if (pair.getKey().equals(s1)) {
                return pair.getValue().equals(s2);
            } else if (pair.getKey().equals(s2)) {
                return pair.getValue().equals(s1);
            }
        }
        return false;
    }

    private void shakeView(View view) {
        view.startAnimation(shakeAnimation);
    }

    private void fillItems(String[] items) {
        // Tiles from items.length up to 14 are hidden, so there can be at most 14 items, which
        // means at most 7 words.
        if (items.length < 14) {
            for (int i = items.length; i < 14; i++) {
                getChildAt(i).setVisibility(GONE);
            }
        }
        for (int i = 0; i < items.length; i++) {
            QuestionLinkItemView view = (QuestionLinkItemView) getChildAt(i);
            view.setVisibility(VISIBLE);
            view.setContent(items[i]);
            // Each shown tile is reset to unselected and unfinished, so tiles solved on a previous
            // page become usable again.
            view.setSelect(false);
            view.setFinished(false);
        }
    }

    private void initViews() {
        padding = CommonUtils.dpToPx(10);
        shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        verticalSpacing = CommonUtils.dpToPx(10);
        horizontalSpacing = CommonUtils.dpToPx(10);

        // The grid always has 14 tiles; each click listener captures the tile's fixed index, which
        // is also its child index.
        for (int i = 0; i < 14; i++) {
            final QuestionLinkItemView view = new QuestionLinkItemView(getContext());
            view.setContent("" + i);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(view, lp);
            view.setLayoutParams(lp);
            final int index = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(index);
                }
            });
        }

    }

    /**
     * A null array is ignored and leaves the current puzzle as it is. Otherwise the match count
     * and selection are reset, and keys take the even slots and values the odd slots before the
     * shuffle.
     */
    public void setWords(Word[] words) {
        if (words != null) {
            matchedCount = 0;
            firstIndex = -1;
            secondIndex = -1;
            this.words = words;
            String[] items = new String[words.length * 2];
            for (int i = 0; i < words.length; i++) {
                Word pair = words[i];
                items[i * 2] = pair.getKey();
                items[i * 2 + 1] = pair.getValue();
            }
            fillItems(shuffle(items));
        }
    }

    /**
     * 题目选项乱序
     */
    public static String[] shuffle(String[] ary) {
        // Each step draws a random index from the part of ary not yet taken, then moves the last
        // untaken element into that slot. For ["A","B","C"], drawing 0 takes "A" and leaves [C,B]
        // to draw from next. The input array is overwritten while the new array is returned.
        Random rand = new Random();
        String[] retAry = new String[ary.length];
        int count = ary.length;
        int nextIdx;
        for (int i = 0; i < count; i++) {
            nextIdx = rand.nextInt(count - i);
            retAry[i] = ary[nextIdx];
            ary[nextIdx] = ary[count - 1 - i];
        }
        return retAry;
    }

    public void setErrorListener(RefreshListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setFinishListener(SubmitListener finishListener) {
        this.finishListener = finishListener;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }
}
