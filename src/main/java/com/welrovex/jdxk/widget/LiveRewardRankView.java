/*
 * Shows a collapsible reward leaderboard. One header toggles a list that is half the screen width,
 * and a compact second header appears while the list is hidden. setData seeds the rankings, a
 * student-id-to-position map, the start time and the running total. addReward then adds to the
 * total and buffers entries, which flushPendingRankings merges after one second, or at once when
 * the buffer grows past six. Merging keeps mRankings in descending reward order by bubbling
 * changed entries upward with moveRankingUp, which updates mStudentIndex on every swap so lookups
 * stay in step with list positions.
 */
package com.welrovex.jdxk.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.RewardRankingAdapter;
import com.welrovex.jdxk.bean.LiveRewardRanking;
import com.welrovex.jdxk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class LiveRewardRankView extends LinearLayout {

    private TextView mTitleView;
    private TextView mStudentTitleView;
    private ListView mListView;
    private RewardRankingAdapter mAdapter;
    /**
     * mRankings is the displayed list in descending reward order and is handed to the adapter on
     * every flush; mPendingRankings buffers rewards from addReward until the next flush.
     */
    private ArrayList<LiveRewardRanking> mRankings, mPendingRankings;
    /**
     * Only 0 and 1 show the formatted total in the header; any other value, including this
     * default, shows a fixed title text.
     */
    private int mMemberType = 2;
    /**
     * Total in the smallest currency unit; refreshTitle divides it by 100 for display, so 12345
     * shows as 123.45.
     */
    private int mTotalReward;
    /**
     * Rewards whose time is not after this value are dropped by addReward and never merged by
     * flushPendingRankings; it stays 0 until setData runs.
     */
    private long mStartTime;
    /**
     * Maps a student id to its current index in mRankings; every insert and swap must update it,
     * or a merge would add to the wrong row.
     */
    private HashMap<Long, Integer> mStudentIndex;
    /**
     * Set when an overflow flush runs, so the one-second flush scheduled for the same batch does
     * nothing; cleared when a new batch starts.
     */
    private boolean mSkipDelayedFlush = false;

    public LiveRewardRankView(Context context) {
        super(context);
        initView();
    }

    public LiveRewardRankView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LiveRewardRankView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LiveRewardRankView(Context context, AttributeSet attrs, @AttrRes int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * All four constructors funnel here; the collections and adapter are created before inflating
     * because the click handlers and later calls use them.
     */
    private void initView() {

        mRankings = new ArrayList<>();
        mPendingRankings = new ArrayList<>();
        mStudentIndex = new HashMap<>();
        mAdapter = new RewardRankingAdapter(getContext());
        LayoutInflater.from(getContext()).inflate(R.layout.view_live_reward_rank, this, true);
        mTitleView = (TextView) findViewById(R.id.text_title_reward);
        mStudentTitleView = (TextView) findViewById(R.id.text_student_title_reward);
        mListView = (ListView) findViewById(R.id.list_reward);
        LayoutParams params = (LayoutParams) mListView.getLayoutParams();
        // The list width is half of the first value CommonUtils.getScreenSizeFromApp() returns;
        // the params object is changed in place while still in the constructor.
        params.width = CommonUtils.getScreenSizeFromApp()[0] / 2;
        mListView.setAdapter(mAdapter);

        mTitleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main header toggles the list; refreshTitle then swaps which header is
                // visible and which arrow icon the main header carries.
                if (mListView.getVisibility() == View.VISIBLE) {
                    mListView.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                }
                refreshTitle();
            }
        });

        mStudentTitleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The compact header only ever opens the list; it is visible only while the list
                // is hidden.
                mListView.setVisibility(View.VISIBLE);
                refreshTitle();
            }
        });
    }

    /**
     * Copies and clears the buffer first, so rewards arriving during the merge start a new batch.
     * Each entry either adds to its student's existing row and bubbles it up, or is appended at
     * the bottom and bubbled up from there. The adapter then gets the whole list and the list
     * height is recomputed.
     */
    private synchronized void flushPendingRankings() {
        ArrayList<LiveRewardRanking> list = new ArrayList<>();
        list.addAll(mPendingRankings);
        mPendingRankings.clear();
        int index;
        for (LiveRewardRanking ranking : list) {
            if (indexOfStudent(ranking.studentId) >= 0) {
                index = indexOfStudent(ranking.studentId);
                if (index >= 0 && index < mRankings.size()) {
                    // The start-time check is repeated here as well as in addReward, so entries
                    // not after mStartTime never change an existing row.
                    if (ranking.time > mStartTime) {
                        LiveRewardRanking item = mRankings.get(index);
                        item.reward += ranking.reward;
                        moveRankingUp(index, item);
                    }
                }
            } else {
                // A new student enters at the bottom and climbs only past rows with strictly
                // smaller rewards, so it lands below any existing ties.
                mRankings.add(ranking);
                mStudentIndex.put(ranking.studentId, mRankings.size() - 1);
                moveRankingUp(mRankings.size() - 1, ranking);
            }
        }
        mAdapter.setRankings(mRankings);
        mAdapter.notifyDataSetChanged();
        updateListHeight();
    }

    /**
     * Insertion-style bubble: while the entry's reward is strictly greater than its predecessor's,
     * the two swap and mStudentIndex is updated for both rows. Example: rewards 500, 300, 100 with
     * the last raised to 350 swap once to index 1 and stop below 500. Equal rewards keep their
     * order.
     */
    private void moveRankingUp(int from, LiveRewardRanking ranking) {
        int j = from;
        while (true) {
            if (j - 1 >= 0) {
                LiveRewardRanking ranking2 = mRankings.get(j - 1);
                if (ranking.reward > ranking2.reward) {
                    mRankings.set(j, ranking2);
                    mStudentIndex.put(ranking2.studentId, j);
                    mRankings.set(j - 1, ranking);
                    mStudentIndex.put(ranking.studentId, j - 1);
                    j--;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Returns -1 for a student not in the map; the boxed Integer is unboxed only after the null
     * check.
     */
    private int indexOfStudent(long sid) {
        if (mStudentIndex.get(sid) != null) {
            return mStudentIndex.get(sid);
        } else {
            return -1;
        }
    }

    /**
     * With the list hidden, the main header gets the show arrow and is hidden, and the compact
     * header is shown. With the list visible, the main header is shown with the hide arrow and a
     * text chosen by mMemberType, and the compact header is hidden.
     */
    private void refreshTitle() {
        if (mListView.getVisibility() == View.GONE) {
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_chatroom_reward_show);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mTitleView.setCompoundDrawables(null, null, drawable, null);
            mTitleView.setVisibility(View.GONE);
            mStudentTitleView.setVisibility(View.VISIBLE);
        } else {
            mTitleView.setVisibility(View.VISIBLE);
            mStudentTitleView.setVisibility(View.GONE);
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_chatroom_reward_hide);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mTitleView.setCompoundDrawables(null, null, drawable, null);

            if (mMemberType == 0 || mMemberType == 1) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append("赞赏总额");
                // start marks where the currency sign begins, so only the amount part, not the
                // label, gets the colour span.
                int start = builder.length();
                builder.append(" ￥ ");
                // The integer total is divided as a double, so 5 becomes 0.05 before it is passed
                // to CommonUtils.formatTwoDecimals.
                builder.append(CommonUtils.formatTwoDecimals((double) mTotalReward / 100));
                try {
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#F5A623")), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mTitleView.setText(builder);
            } else {
                mTitleView.setText("赞赏排行榜");
            }

        }
    }

    /**
     * Up to six adapter rows, the list wraps its content; beyond that, its height is capped at the
     * max_rewardlist_height dimension.
     */
    private void updateListHeight() {
        LayoutParams params = (LayoutParams) mListView.getLayoutParams();
        if (mAdapter.getCount() <= 6) {
            params.height = LayoutParams.WRAP_CONTENT;
            mListView.setLayoutParams(params);
        } else {
            params.height = (int) getResources().getDimension(R.dimen.max_rewardlist_height);
            mListView.setLayoutParams(params);
        }
    }

    /**
     * Every reward after mStartTime updates the total and the header at once, while the list
     * update is batched. An empty buffer starts a batch and schedules a flush in one second, and
     * one to five waiting entries just append. With six or more waiting, the new entry is
     * appended, the batch is flushed at once (seven entries when rewards arrive one by one), and
     * the scheduled flush is told to skip.
     */
    public synchronized void addReward(LiveRewardRanking ranking) {
        if (ranking.time > mStartTime) {
            mTotalReward += ranking.reward;
            refreshTitle();
            if (mPendingRankings.size() > 0 && mPendingRankings.size() <= 5) {
                mPendingRankings.add(ranking);
            } else if (mPendingRankings.size() > 5) {
                mSkipDelayedFlush = true;
                mPendingRankings.add(ranking);
                flushPendingRankings();
            } else {
                mSkipDelayedFlush = false;
                mPendingRankings.add(ranking);
                // The flush runs later from the view's message queue; flushPendingRankings is
                // synchronized on the same view as this method, so the buffer is not changed
                // mid-merge from another synchronized caller.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mSkipDelayedFlush) {
                            flushPendingRankings();
                        }
                    }
                }, 1000);
            }
        }

    }

    /**
     * Replaces the whole state: start time, total, list and index map are all reset from data.
     * Nothing here sorts data, and moveRankingUp relies on its order being descending. Rewards
     * still buffered are kept and merged at the next flush.
     */
    public synchronized void setData(ArrayList<LiveRewardRanking> data, long startTime, int totalReward) {
        mStartTime = startTime;
        mTotalReward = totalReward;
        mStudentIndex.clear();
        mRankings.clear();
        mRankings.addAll(data);
        for (int i = 0; i < data.size(); i++) {
            mStudentIndex.put(data.get(i).studentId, i);
        }
        mAdapter.setRankings(mRankings);
        mAdapter.notifyDataSetChanged();
        refreshTitle();
        updateListHeight();
    }

    /**
     * Changes only the header text rule; refreshTitle applies it at once if the list is visible.
     */
    public void setMemberType(int type) {
        mMemberType = type;
        refreshTitle();
    }

}
