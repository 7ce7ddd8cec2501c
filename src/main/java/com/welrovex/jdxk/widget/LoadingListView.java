/*
 * Adds a load-more footer to an over-scroll list: a fixed-height frame holding a spinner and a
 * hidden failure hint. onScroll asks LoadListener for more once the last row is visible and the
 * item count has changed since the previous request. The owner then reports failure with
 * setLoadFail, or the end with setDone or setDataDone. After a failure, tapping the footer or
 * over-scrolling past the bottom calls retry, which shows the spinner again and calls onRetry.
 * Scroll and over-scroll positions are also forwarded to an optional ScrollListener.
 */
package com.welrovex.jdxk.widget;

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
import com.welrovex.jdxk.listener.ScrollListener;

/**
 * 加载更多的listView
 */
public class LoadingListView extends OverscrollListView {

    public interface LoadListener {
        void onLoadMore();

        void onRetry();
    }

    private LoadListener mListener;
    private FrameLayout mLoader;
    private TextView mLoadFailHint;
    private ProgressBar mLoadingView;
    private ScrollListener mOverScrollListener;

    private boolean mHasMore = true;
    private boolean mLoadFail = false;
    /**
     * Item count at the last load request; onScroll fires onLoadMore again only once
     * totalItemCount differs, so the same count never triggers two requests.
     */
    private int mCurCount;
    /**
     * Bottom padding change applied by setDataDone, kept so resetData can undo it; 0 means none is
     * applied.
     */
    private int mPaddingBottomGap = 0;

    public LoadingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLoader = new FrameLayout(context);

        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.chat_loading_width),
                getResources().getDimensionPixelSize(R.dimen.chat_loading_width));
        int overScrollDistance = getResources().getDimensionPixelSize(R.dimen.chat_list_over_scroll_distance);

        hintParams.gravity = Gravity.CENTER;
        loadingParams.gravity = Gravity.CENTER;

        mLoadFailHint = new TextView(context);
        mLoadFailHint.setText(context.getResources().getString(R.string.load_fail));
        mLoadFailHint.setLayoutParams(hintParams);
        mLoadFailHint.setTextColor(Color.BLACK);
        mLoadFailHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_px_28));
        mLoader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
        mLoadingView = new ProgressBar(context);
        mLoadingView.setIndeterminateDrawable(getResources().getDrawable(R.drawable.list_loading));

        mLoadingView.setLayoutParams(loadingParams);


        mLoadFailHint.setVisibility(View.GONE);

        mLoader.addView(mLoadFailHint);
        mLoader.addView(mLoadingView);

        // Footer height is the chat_list_over_scroll_distance dimension; setDataDone later uses
        // the footer's measured height.
        mLoader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, overScrollDistance));

        addFooterView(mLoader);

    }

    public void setmOverScrollListener(ScrollListener mOverScrollListener) {
        this.mOverScrollListener = mOverScrollListener;
    }

    public void setLoaderListener(LoadListener l) {
        mListener = l;
    }

    /**
     * Marks the failure and swaps the spinner for the hint; while mLoadFail is set, onScroll
     * requests nothing, and only retry clears it.
     */
    public void setLoadFail() {
        mLoadFail = true;
        mLoadingView.setVisibility(View.GONE);
        mLoadFailHint.setVisibility(View.VISIBLE);
    }


    /**
     * Ends paging by detaching the footer; retry does nothing afterwards because mHasMore is
     * false.
     */
    public void setDone() {
        mHasMore = false;
        removeFooterView(mLoader);
    }

    /**
     * 全部数据已经加载完成，但是没有必要移除底部的组件
     */
    public void setDataDone() {
        mHasMore = false;

        // Applied only once: the gap is the negative footer height, so a 120px footer with 30px
        // padding leaves -90px. If the footer has not been measured yet, its height is 0, the gap
        // stays 0, and the next call tries again.
        if (mPaddingBottomGap == 0) {
            mPaddingBottomGap = -mLoader.getHeight();
            setPadding(0, getPaddingTop(), 0,  getPaddingBottom() + mPaddingBottomGap);
        }
        mLoader.setVisibility(GONE);
    }

    public void resetData() {
        mHasMore = true;
        mCurCount = 0;
        // Subtracting the negative gap restores the padding: -90 minus -120 gives back 30.
        setPadding(0, getPaddingTop(), 0,  getPaddingBottom() - mPaddingBottomGap);
        mPaddingBottomGap = 0;
        mLoader.setVisibility(VISIBLE);
    }

    private void retry() {
        // Retry applies only after a failure, while more data is expected and a listener exists.
        // It clears the failure before calling onRetry, so a second trigger does nothing until the
        // next setLoadFail.
        if (mHasMore && mLoadFail && mListener != null) {
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadFailHint.setVisibility(View.GONE);
            mLoadFail = false;
            mListener.onRetry();
        }
    }

    public boolean ismHasMore() {
        return mHasMore;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // A positive scrollY means the content is dragged past its bottom end, which retries a
        // failed load.
        if (scrollY > 0) {
            retry();
        }

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (mOverScrollListener != null) {
            // Over-scroll is reported through the same onScroll callback, with -1 in the first and
            // last slots and the scroll offset in the middle one, so listeners can tell the two
            // sources apart.
            mOverScrollListener.onScroll(this, -1, scrollY, -1);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        if (mOverScrollListener != null) {
            mOverScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // The outer test also lets a failed state through, but the inner test still requires
        // !mLoadFail. In effect, a request fires only for a new item count with the last row
        // visible.
        if (mCurCount != totalItemCount || mLoadFail) {
            if ((firstVisibleItem + visibleItemCount >= totalItemCount) && mListener != null && mHasMore && !mLoadFail) {
                mCurCount = totalItemCount;

                mLoadFail = false;
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadFailHint.setVisibility(View.GONE);
                mListener.onLoadMore();
            }
        }
    }
}
