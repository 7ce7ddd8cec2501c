/*
 * Extends the sliding list with a footer that loads more rows as the user reaches the end.
 * onScroll calls onLoadMore once per new item count while more data exists and no failure is
 * pending. The caller then reports the result through setLoadFail, setDataDone or setDone. After a
 * failure, a tap on the footer or pulling past the end calls retry, which calls onRetry. resetData
 * restores the footer, padding and counters for a fresh data set.
 */
package com.welrovex.jdxk.widget.list;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.jdxk.R;

public class SlideLoadingListView extends SlideOverscrollListView {

    private FrameLayout mLoader;

    private ProgressBar mLoadingView;

    private TextView mLoadFailHint;

    private LoadingListener mListener;

    private boolean mHasMore = true;

    /**
     * Item count at the last onLoadMore; onScroll skips while the total still equals it, so each
     * new count triggers at most one load.
     */
    private int mCurCount;

    private boolean mLoadFail = false;

    /**
     * Negative footer height added to the bottom padding by setDataDone, or 0 when none is
     * applied; resetData subtracts it to undo the shift.
     */
    private int mPaddingBottomGap = 0;

    public SlideLoadingListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mLoader = new FrameLayout(context);

        FrameLayout.LayoutParams loadTextParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(
                R.dimen.chat_loading_width), getResources().getDimensionPixelSize(R.dimen.chat_loading_width));
        int height = getResources().getDimensionPixelSize(R.dimen.chat_list_over_scroll_distance);

        loadTextParams.gravity = Gravity.CENTER;
        loadingParams.gravity = Gravity.CENTER;

        // 加载失败的View
        mLoadFailHint = new TextView(context);
        mLoadFailHint.setText(getResources().getString(R.string.load_fail));
        mLoadFailHint.setLayoutParams(loadTextParams);
        mLoadFailHint.setTextColor(Color.BLACK);
        mLoadFailHint.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.text_size_px_28));
        // The click listener covers the whole footer, not just the hint; retry itself checks that
        // a failure is pending.
        mLoader.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                retry();
            }
        });

        mLoadingView = new ProgressBar(context);
        mLoadingView.setIndeterminateDrawable(getResources().getDrawable(R.drawable.list_loading));
        mLoadingView.setLayoutParams(loadingParams);

        mLoadFailHint.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        
        mLoader.addView(mLoadFailHint);
        mLoader.addView(mLoadingView);
        // The footer is a list child, so it needs AbsListView.LayoutParams; its height is the
        // over-scroll distance dimension.
        mLoader.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,height));
        addFooterView(mLoader);
    }
    
    public void setHasMore(boolean hasMore) {
        mHasMore = hasMore;
    }

    public void setLoaderListener(LoadingListener listener) {
        mListener = listener;
    }

    /**
     * Only flags the failure and swaps the spinner for the hint. While mLoadFail is set, onScroll
     * never loads, so loading resumes only through retry or refresh.
     */
    public void setLoadFail() {
        mLoadFail = true;
        mLoadingView.setVisibility(View.GONE);
        mLoadFailHint.setVisibility(View.VISIBLE);
    }

    /**
     * Stops loading and removes the footer from the list rather than hiding it.
     */
    public void setDone() {
        mHasMore = false;
        removeFooterView(mLoader);
    }

    /**
     * Hides the footer and lifts the bottom padding by its height so no blank space is left.
     * Example: with a 100px footer, the gap becomes -100 and a bottom padding p becomes p-100. The
     * guard keeps repeated calls from subtracting twice; if the footer has not been laid out,
     * getHeight is 0 and nothing is stored, so a later call tries again.
     */
    public void setDataDone() {
        mHasMore = false;
        if (mPaddingBottomGap == 0) {
            mPaddingBottomGap = -mLoader.getHeight();
            setPadding(0, getPaddingTop(), 0, getPaddingBottom() + mPaddingBottomGap);
        }
        mLoader.setVisibility(View.GONE);
    }
    
    /**
     * Subtracting the stored negative gap restores the padding, e.g. p-100 minus -100 gives p;
     * with a gap of 0 the padding is unchanged. Zeroing mCurCount lets the next onScroll load at
     * any count.
     */
    public void resetData() {
        mHasMore = true;
        mCurCount = 0;
        setPadding(0, getPaddingTop(), 0, getPaddingBottom() - mPaddingBottomGap);
        mPaddingBottomGap = 0;
        mLoader.setVisibility(View.VISIBLE);
    }
    
    /**
     * Acts only when more data exists and a failure is pending; without a listener the failure
     * state is kept, so a later tap can try again.
     */
    private void retry() {
        if (mHasMore && mLoadFail) {
            if (null != mListener) {
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadFailHint.setVisibility(View.GONE);
                mLoadFail = false;
                mListener.onRetry();
            }
        }
    }
    
    /**
     * Shows the spinner and clears the failure flag without calling any listener, for loads the
     * caller starts itself.
     */
    public void refresh() {
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadFailHint.setVisibility(View.GONE);
        mLoadFail = false;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // A positive scrollY means the list is pulled past its end, which doubles as a retry
        // gesture after a failure.
        if (scrollY > 0) {
            retry();
        }

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverScrollY, isTouchEvent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 是否更新 用于防止在未拉动时多次触发
        boolean isUpdate = true;

        // Example: after a load at 20 items, calls with totalItemCount 20 return here; once rows
        // arrive and the count becomes 40, the check below runs.
        if (mCurCount == totalItemCount && !mLoadFail) {
            isUpdate = false;
        }
        if (!isUpdate) {
            return;
        }

        // Loads when the last visible position reaches the total, e.g. first 15 plus visible 5 is
        // at least 20. mCurCount is stored before calling out, so onScroll calls made during
        // onLoadMore return early.
        if (firstVisibleItem + visibleItemCount >= totalItemCount && null != mListener && mHasMore && !mLoadFail) {
            // 自动加载
            mCurCount = totalItemCount;
            mLoadFail = false;
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadFailHint.setVisibility(View.GONE);
            mListener.onLoadMore();
        }
    }

    /**
     * onLoadMore comes from reaching the end, onRetry from a retry after setLoadFail.
     */
    public interface LoadingListener {
        public void onLoadMore();

        public void onRetry();
    }
}
