/*
 * Extends ListView with a pull-down loading header, a configurable overscroll distance, and an
 * edge glow that is silenced through reflection. init registers the view as its own click,
 * long-click and scroll listener, and keeps the caller's listeners in separate fields. Because of
 * this, item callbacks arrive with header-free positions, and touches below the last row can be
 * dropped. overScrollBy grants the extra distance, and onOverScrolled fires
 * OnLoadingListener.onLoadMore once the pull passes the header height at the top. onScroll records
 * where the first row sits, and onDataLoaded clears the loading flag and scrolls back to that row.
 */
package com.welrovex.jdxk.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welrovex.jdxk.R;

import java.lang.reflect.Field;

/**
 * listview 支持 overscroll
 */

public class OverscrollListView extends ListView implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Overscroll distance in pixels from the maxOverScrollY attribute; overScrollBy copies it into
     * overScrollY when a touch starts an overscroll from rest.
     */
    private int maxOverScrollY = 0;
    /**
     * Height of the loading header; it is also the negative top padding and the pull distance that
     * triggers a load.
     */
    private int mLoadingViewHeight;
    /**
     * Set when onLoadMore fires and cleared only by onDataLoaded; while set, onOverScrolled stops
     * applying scroll offsets above the trigger point.
     */
    private boolean mLoading = false;
    /**
     * Cleared when a load fires and set again only on SCROLL_STATE_IDLE, so a single drag cannot
     * fire a second load.
     */
    private boolean mLoadingScrollIdle = true;
    private OnLoadingListener mListener; 				//重载即将开始的回调
    private boolean mTouchScroll = false; // 是否允许在低部点击把最后一个 item 显示出来
    private View mLoadingHeader;
    /**
     * Header count captured in addLoadingView; onScroll uses it as the child index of the first
     * row under the headers.
     */
    private int mHeaderCount;
    private boolean mValidePoint = false; // 是否是 item 的有效 point
    /**
     * Saved by onScroll so that onDataLoaded can restore the scroll position.
     */
    private int firstVisibleItem;
    private int firstViewTop;
    /**
     * Overscroll limit actually passed to the platform; it stays 0 until a touch starts an
     * overscroll with no scroll offset.
     */
    private int overScrollY = 0;
    /**
     * Caller listeners; the platform's listener slots hold this view itself.
     */
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    public OverscrollListView(Context context) {
        super(context);
    }


    public OverscrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }


    public OverscrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.OverScroll);
        maxOverScrollY = a.getDimensionPixelSize(R.styleable.OverScroll_maxOverScrollY, 0);
        // touchScroll defaults to true when the attribute is absent.
        mTouchScroll = a.getBoolean(R.styleable.OverScroll_touchScroll, true);
        // With touchScroll on, a 1-pixel footer row is appended; the click handlers exclude it
        // through getFooterViewsCount.
        if (mTouchScroll) {
            View space = new View(getContext());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 1);
            space.setLayoutParams(params);
            addFooterView(space);
        }
        a.recycle();

        setByReflect();
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        // These calls must go to super, because this class's own setters only store the caller's
        // listener.
        super.setOnItemClickListener(this);
        super.setOnItemLongClickListener(this);
        super.setOnScrollListener(this);
    }

    public void addLoadingView(View loadingView, int height) {
        // Adds the header as unselectable, then shifts the list up by its height with negative top
        // padding so the header stays hidden until pulled. For example, a height of 120 gives
        // padding -120, and a load fires when scrollY reaches -120.
        setOnScrollListener(this);
        mLoadingHeader = loadingView;
        addHeaderView(mLoadingHeader, null, false);
        mLoadingViewHeight = height;
        setPadding(0, -mLoadingViewHeight, 0, 0);
        mHeaderCount = getHeaderViewsCount();
    }

    public void removeLoadingView() {
        // With the scroll listener gone, mLoadingScrollIdle is no longer reset, so after one more
        // load no further load can start. INVISIBLE keeps the header's space, which the negative
        // padding still hides.
        setOnScrollListener(null);
        mLoadingHeader.setVisibility(View.INVISIBLE);
    }

    //重写这个函数
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }


    public interface OnLoadingListener {
        void onLoadMore();
    }


    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Only stores the listener; onItemClick forwards to it after adjusting the position.
        mOnItemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int headerCount = getHeaderViewsCount();
        position -= headerCount;
        // The adapter count includes headers and footers. Example: 1 header, 10 items and the
        // 1-pixel footer give a count of 12; a raw position of 3 becomes 2, which is inside the
        // range of 10, so it is forwarded as 2.
        int adjCount = getAdapter().getCount() - headerCount - getFooterViewsCount();
        if (position >= 0 && position < adjCount) {//处理header和footer
            // mValidePoint is false when pointToPosition mapped a touch that hit no row, so such
            // clicks are swallowed.
            if (mOnItemClickListener != null && mValidePoint) {
                mOnItemClickListener.onItemClick(parent, view, position, id);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean result = false;
        int headerCount = getHeaderViewsCount();
        position -= headerCount;
        int adjCount = getAdapter().getCount() - headerCount - getFooterViewsCount();
        // Same range check as onItemClick; when the event is not forwarded, false is returned so
        // the long click is reported as unhandled.
        if (position >= 0 && position < adjCount) {//处理header和footer
            if (mOnItemLongClickListener != null && mValidePoint) {
                result = mOnItemLongClickListener.onItemLongClick(parent, view, position, id);
            }
        }
        return result;
    }

    @SuppressLint("NewApi")
    private void setByReflect() {
        try {
            final Class clsListView = Class.forName(AbsListView.class.getName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                final Field fEdgeGlowTop = clsListView.getDeclaredField("mEdgeGlowTop");
                final Field fEdgeGlowBottom = clsListView.getDeclaredField("mEdgeGlowBottom");
                fEdgeGlowTop.setAccessible(true);
                fEdgeGlowBottom.setAccessible(true);
                final SilentEdgeEffect silentEdgeEffect = new SilentEdgeEffect(this.getContext());
                fEdgeGlowTop.set(this, silentEdgeEffect);
                fEdgeGlowBottom.set(this, silentEdgeEffect);
            } else {
                final Field fEdgeGlowTop = clsListView.getDeclaredField("mEdgeGlowTop");
                final Field fEdgeGlowBottom = clsListView.getDeclaredField("mEdgeGlowBottom");
                fEdgeGlowTop.setAccessible(true);
                fEdgeGlowBottom.setAccessible(true);
                Object objEdgeGlowTop = fEdgeGlowTop.get(this);
                Object objEdgeGlowBottom = fEdgeGlowBottom.get(this);
                final Class clsEdgeEffect = Class.forName(objEdgeGlowTop.getClass().getName());
                final Field fGlow = clsEdgeEffect.getDeclaredField("mGlow");
                fGlow.setAccessible(true);
                fGlow.set(objEdgeGlowTop, new ColorDrawable(Color.TRANSPARENT));
                fGlow.set(objEdgeGlowBottom, new ColorDrawable(Color.TRANSPARENT));
                final Field fEdge = clsEdgeEffect.getDeclaredField("mEdge");
                fEdge.setAccessible(true);
                fEdge.set(objEdgeGlowTop, new ColorDrawable(Color.TRANSPARENT));
                fEdge.set(objEdgeGlowBottom, new ColorDrawable(Color.TRANSPARENT));
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int pointToPosition(int x, int y) {
        int position = super.pointToPosition(x, y);
        mValidePoint = true;
        // When touchScroll is on and the point hits no row, the method returns the last child's
        // index rather than an adapter position, and it marks the point invalid so the click
        // handlers drop the event.
        if (mTouchScroll && position == AdapterView.INVALID_POSITION) {
            mValidePoint = false;
            position = getChildCount() - 1;
        }
        return position;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // scrollY and scrollRangeY both at 0 means the view is not overscrolled. A touch here arms
        // the configured limit, while a fling sets it to 0 so that flings do not overscroll.
        if (scrollY == 0 && scrollRangeY == 0) {
            if (isTouchEvent) {
                overScrollY = this.maxOverScrollY;
            } else {
                overScrollY = 0;
            }
        } else if (deltaY == 0) {
            // With no vertical delta, super still applies the offsets, but the result is forced to
            // true.
            super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, overScrollY, isTouchEvent);
            return true;
        }

        // overScrollY replaces the maxOverScrollY argument, so the platform's own limit is never
        // used.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, overScrollY, isTouchEvent);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (mListener != null) {
            // Example with a 120-pixel header: scrollY -130 passes -120 while item 0 is first, no
            // load is running and the list went idle after the previous load, so onLoadMore fires.
            if (scrollY <= -mLoadingViewHeight && firstVisibleItem == 0 && !mLoading && mLoadingScrollIdle) {
                mLoading = true;
                mLoadingScrollIdle = false;
                mListener.onLoadMore();
            } else if (mLoading && scrollY > -mLoadingViewHeight) {
                return;
            }
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        // The offset adds the header height to cancel the negative padding. For example, a row top
        // of -120 with a 120-pixel header gives firstViewTop 0.
        View v = getChildAt(mHeaderCount);
        firstViewTop = v == null ? 0 : v.getTop() + mLoadingViewHeight;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            mLoadingScrollIdle = true;
        }
    }



    // 设置刷新完后的头部所在位置
    public void onDataLoaded(int headerOrFooterCount) {
        mLoading = false;
        // Example: 1 header, firstVisibleItem 0 and 20 newly inserted rows select position 21 at
        // the saved offset, so the row that was on top stays in view.
        int firstItem = mHeaderCount + firstVisibleItem + headerOrFooterCount;
        setSelectionFromTop(firstItem, firstViewTop);
    }

    public void setLoadingListListener(OnLoadingListener listener) {
        // Without a listener, onOverScrolled never starts a load.
        mListener = listener;
    }

}
