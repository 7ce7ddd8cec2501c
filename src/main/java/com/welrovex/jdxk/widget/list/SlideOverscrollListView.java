/*
 * A ListView that hides the edge glow and adds elastic over-scroll, a pull-down refresh header and
 * rows that slide sideways. It registers itself as its own item click, long-click and scroll
 * listener and keeps the app's listeners in fields. That lets it shift positions past headers,
 * drop taps outside rows and track scroll state before forwarding. Sliding is driven by a
 * SlideTouchListener set as the touch listener. When the adapter is a SlideAdapter, the mode and
 * actions are copied into it, and later changes close any open row and rebuild the rows.
 * Pull-to-refresh needs addLoadingView, setLoadingListListener, and then onDataLoaded once the new
 * rows are in.
 */
package com.welrovex.jdxk.widget.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welrovex.jdxk.R;

import java.lang.reflect.Field;

public class SlideOverscrollListView extends ListView implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    public enum SlideMode {
        NONE(0), LEFT(1), RIGHT(2), BOTH(3);

        /**
         * Maps an attribute integer to its mode; an unknown value such as 7 falls back to NONE.
         */
        static SlideMode fromValue(int value) {
            for (SlideMode mode : SlideMode.values()) {
                if (value == mode.getCode()) {
                    return mode;
                }
            }
            return getDefault();
        }

        static SlideMode getDefault() {
            return NONE;
        }

        private int code;

        private SlideMode(int code) {
            this.code = code;
        }

        int getCode() {
            return this.code;
        }
    }

    public enum SlideAction {
        SCROLL(0), REVEAL(1);

        /**
         * Maps an attribute integer to its action; unknown values fall back to SCROLL.
         */
        static SlideAction fromValue(int value) {
            for (SlideAction action : SlideAction.values()) {
                if (value == action.getCode()) {
                    return action;
                }
            }
            return getDefault();
        }

        static SlideAction getDefault() {
            return SCROLL;
        }

        private int code;

        private SlideAction(int code) {
            this.code = code;
        }

        int getCode() {
            return this.code;
        }
    }

    /**
     * init runs with no attribute set, so attribute values take their defaults.
     */
    public SlideOverscrollListView(Context context) {
        super(context);
        init(null);
    }

    public SlideOverscrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SlideOverscrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private SlideAdapter mAdapter;

    private ListAdapter mObservedAdapter;

    private DataSetObserver mDataSetObserver;

    private AdapterView.OnItemClickListener mOnItemClickListener;

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;

    private AbsListView.OnScrollListener mOnScrollListener;

    private SlideTouchListener mTouchListener;

    private SlideItemListener mSlideItemListener;

    /**
     * Over-scroll distance in pixels from the attributes, used only while a finger drags a list
     * too short to scroll. overScrollY is the limit actually passed to the framework and starts at
     * 0.
     */
    private int maxOverScrollY = 0;

    /**
     * True from onRefresh until onDataLoaded; while set, onOverScrolled drops scroll positions
     * that would pull the header back above its threshold.
     */
    private boolean mLoading = false;

    /**
     * Cleared when a refresh fires and set again only at SCROLL_STATE_IDLE, so one gesture
     * triggers at most one refresh.
     */
    private boolean mLoadingScrollIdle = true;

    private boolean mTouchScroll = false;

    /**
     * Set by pointToPosition; false when the touch hit no row, and then click and long-click
     * callbacks are dropped.
     */
    private boolean mValidePoint = false;

    private int overScrollY = 0;

    /**
     * firstViewTop and firstVisibleItem are saved in onScroll so that onDataLoaded can restore the
     * scroll position after rows are inserted.
     */
    private int firstViewTop;

    private int firstVisibleItem;

    private OverScrollRefreshListener mListener;

    private View mLoadingHeader;

    private int mLoadingViewHeight;

    /**
     * Header count recorded in addLoadingView; it is used as a child index in onScroll and as an
     * offset in onDataLoaded.
     */
    private int mHeaderCount;

    private SlideMode mSlideMode;

    private SlideAction mSlideLeftAction;

    private SlideAction mSlideRightAction;

    private long mAnimationTime;

    private boolean isInScrolling = false;

    private void init(AttributeSet attrs) {
        TypedArray openAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.OverScroll);
        maxOverScrollY = openAttrs.getDimensionPixelSize(R.styleable.OverScroll_maxOverScrollY, 0);
        mTouchScroll = openAttrs.getBoolean(R.styleable.OverScroll_touchScroll, true);
        // With touch scrolling on, a 1px footer is appended; pointToPosition then maps touches
        // that miss every row to the last child.
        if (mTouchScroll) {
            View emptyView = new View(getContext());
            emptyView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 1));
            addFooterView(emptyView);
        }

        // Without attributes, the animation time is 0 and fromValue yields NONE for the mode and
        // SCROLL for both actions.
        mAnimationTime = openAttrs.getInteger(R.styleable.OverScroll_animationTime, 0);
        mSlideMode = SlideMode.fromValue(openAttrs.getInteger(R.styleable.OverScroll_slideMode, 0));
        mSlideLeftAction = SlideAction.fromValue(openAttrs.getInteger(R.styleable.OverScroll_slideLeftAction, 0));
        mSlideRightAction = SlideAction.fromValue(openAttrs.getInteger(R.styleable.OverScroll_slideRightAction, 0));

        openAttrs.recycle();

        // setAdapter, onItemClick and onInterceptTouchEvent all use mTouchListener, so it is
        // created here before any adapter is set.
        mTouchListener = new SlideTouchListener(this);
        setOnTouchListener(mTouchListener);

        setByReflect();
        setSelector(new ColorDrawable(Color.TRANSPARENT));

        // Registering through super stores this object in ListView. The overrides below only keep
        // the app's listeners, so the app cannot replace this one.
        super.setOnItemClickListener(this);
        super.setOnItemLongClickListener(this);
        super.setOnScrollListener(this);
    }

    /**
     * Adds the header as unselectable and hides it above the top with negative top padding equal
     * to its height; e.g. 120 pulls it 120px up, and it shows only when over-scrolled. Passing
     * this to setOnScrollListener re-registers this object with ListView. setPadding also sets the
     * left, right and bottom padding to 0.
     */
    @SuppressWarnings("deprecation")
    public void addLoadingView(View loadingView, int loadingViewHeight) {
        setOnScrollListener(this);
        this.mLoadingHeader = loadingView;
        addHeaderView(this.mLoadingHeader, null, false);
        this.mLoadingViewHeight = loadingViewHeight;
        setPadding(0, -loadingViewHeight, 0, 0);
        mHeaderCount = this.getHeaderViewsCount();
    }

    public void removeLoadingView() {
        // The scroll listeners stay: this object keeps tracking scrolls for sliding rows and
        // still calls the app's listener.
        this.mLoadingHeader.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap while a row is open only closes that row; the click is not forwarded.
        if (mTouchListener.isOpened()) {
            mTouchListener.close();
        } else {
            // ListView positions include headers, but the app gets data indexes. Example: with 2
            // headers, 1 footer and an adapter count of 13, position 2 becomes 0 and itemCount is
            // 10, so a tap on the footer at 12 gives 10 and is dropped.
            int realPosition = position - this.getHeaderViewsCount();
            int itemCount = getAdapter().getCount() - this.getHeaderViewsCount() - this.getFooterViewsCount();
            if (realPosition >= 0 && realPosition < itemCount && mOnItemClickListener != null && mValidePoint) {
                mOnItemClickListener.onItemClick(parent, view, realPosition, id);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the same mapping as onItemClick; headers, footers and touches that missed a row
        // report the long press as not handled.
        int realPosition = position - this.getHeaderViewsCount();
        int itemCount = getAdapter().getCount() - this.getHeaderViewsCount() - this.getFooterViewsCount();
        if (realPosition >= 0 && realPosition < itemCount && mOnItemLongClickListener != null && mValidePoint) {
            return mOnItemLongClickListener.onItemLongClick(parent, view, realPosition, id);
        } else {
            return false;
        }
    }

    /**
     * Replaces the edge glow by writing AbsListView's private fields mEdgeGlowTop and
     * mEdgeGlowBottom. From API 14, a single NoDrawEdgeEffect is shared by both. On earlier
     * versions, the glow and edge drawables inside the existing effect objects are set to
     * transparent. Any reflection failure is caught and printed, leaving the default glow.
     */
    @SuppressLint("NewApi")
    private void setByReflect() {
        try {
            Class<?> c = Class.forName(AbsListView.class.getName());
            int sdk_version = android.os.Build.VERSION.SDK_INT;
            if (sdk_version >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Field eg_top = c.getDeclaredField("mEdgeGlowTop");
                Field eg_bot = c.getDeclaredField("mEdgeGlowBottom");
                eg_top.setAccessible(true);
                eg_bot.setAccessible(true);

                NoDrawEdgeEffect e = new NoDrawEdgeEffect(getContext());
                eg_top.set(this, e);
                eg_bot.set(this, e);
            } else {
                Field eg_top = c.getDeclaredField("mEdgeGlowTop");
                Field eg_bot = c.getDeclaredField("mEdgeGlowBottom");
                eg_top.setAccessible(true);
                eg_bot.setAccessible(true);

                Object e1 = eg_top.get(this);
                Object e2 = eg_bot.get(this);
                Class<?> ec = Class.forName(e1.getClass().getName());
                Field g = ec.getDeclaredField("mGlow");
                g.setAccessible(true);
                g.set(e1, new ColorDrawable(Color.TRANSPARENT));
                g.set(e2, new ColorDrawable(Color.TRANSPARENT));

                Field edge = ec.getDeclaredField("mEdge");
                edge.setAccessible(true);
                edge.set(e1, new ColorDrawable(Color.TRANSPARENT));
                edge.set(e2, new ColorDrawable(Color.TRANSPARENT));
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
        // When touch scrolling is on, a touch that hits no row, e.g. below the last row, becomes
        // getChildCount() - 1, e.g. 5 with six children, and is flagged invalid so that clicks are
        // ignored.
        int position = super.pointToPosition(x, y);
        mValidePoint = true;
        if (mTouchScroll && -1 == position) {
            mValidePoint = false;
            position = this.getChildCount() - 1;
        }
        return position;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Only this object is registered with ListView; any other listener, null included, is
        // stored and gets the calls forwarded from onScroll and onScrollStateChanged.
        if (l != this) {
            mOnScrollListener = l;
        } else {
            super.setOnScrollListener(l);
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (scrollY == 0 && scrollRangeY == 0) {// 只有数据不足一屏时执行
            // A finger dragging a short list may pull it up to maxOverScrollY; flings and settling
            // get 0, so the list snaps back.
            if (isTouchEvent) {
                overScrollY = this.maxOverScrollY;
            } else {
                overScrollY = 0;
            }
        } else {
            // For scrollable content, a zero deltaY still passes through super but always reports
            // the move as clamped.
            if (deltaY == 0) {
                super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                        overScrollY, isTouchEvent);
                return true;
            }
        }
        // overScrollY replaces the framework's own limit, so long lists use whatever value was
        // last set above, 0 at first.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                overScrollY, isTouchEvent);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

        // A refresh fires once the list is pulled at least the header height above the top while
        // the first item is visible; e.g. a 120px header needs scrollY of -120 or less. During a
        // refresh, positions above that point are not applied, so the header stays in view until
        // onDataLoaded clears mLoading.
        if (mListener != null) {
            if (scrollY <= -mLoadingViewHeight && firstVisibleItem == 0 && !mLoading && mLoadingScrollIdle) {
                mLoadingScrollIdle = false;
                mLoading = true;
                mListener.onRefresh();
            } else {
                if (mLoading && scrollY > -mLoadingViewHeight) {
                    return;
                }
            }
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        View view2 = this.getChildAt(this.mHeaderCount);// 取消空header的影响
        // Adding the header height offsets the negative top padding from addLoadingView, e.g. a
        // top of -120 with a 120 header gives 0.
        this.firstViewTop = view2 == null ? 0 : view2.getTop() + this.mLoadingViewHeight;

        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Idle re-arms the refresh and ends the scrolling state that isInScrolling reports; any
        // other state marks the list as scrolling.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            mLoadingScrollIdle = true;
            isInScrolling = false;
        } else {
            isInScrolling = true;
        }

        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    // 添加数据后调用，传入数据的长度
    public void onDataLoaded(int dataLength) {
        // Clears the refresh flag and selects a row further down by dataLength, at the saved
        // offset. Example: with mHeaderCount 1, firstVisibleItem 0 and 20 new rows, position 21 is
        // placed at firstViewTop.
        mLoading = false;
        this.setSelectionFromTop(this.mHeaderCount + this.firstVisibleItem + dataLength, this.firstViewTop);
    }

    public void setLoadingListListener(OverScrollRefreshListener listener) {
        mListener = listener;
    }

    public interface OverScrollRefreshListener {
        public void onRefresh();
    }

    public void setSlideItemListener(SlideItemListener slideItemListener) {
        mSlideItemListener = slideItemListener;
    }

    /**
     * Relays an opened row to the SlideItemListener; nothing happens when none is set.
     */
    void onOpend(int position, boolean toRight) {
        if (mSlideItemListener != null) {
            mSlideItemListener.onItemOpened(position, toRight);
        }
    }

    void onClosed(int position, boolean fromRight) {
        if (mSlideItemListener != null) {
            mSlideItemListener.onItemClosed(position, fromRight);
        }
    }

    boolean isInScrolling() {
        return isInScrolling;
    }

    /**
     * Only a SlideAdapter passed to setAdapter makes rows slidable.
     */
    boolean isSlideAdapter() {
        return mAdapter != null;
    }

    SlideAdapter getSlideAdapter() {
        return mAdapter;
    }

    boolean isSlideEnable() {
        return isSlideAdapter() && mSlideMode != SlideMode.NONE;
    }

    /**
     * A change closes any open row and invalidates the data so that rows are rebuilt with the new
     * mode. Without a SlideAdapter only the field changes, and it is applied at the next
     * setAdapter.
     */
    public void setSlideMode(SlideMode mode) {
        if (mSlideMode != mode) {
            if (isSlideAdapter()) {
                if (mTouchListener.isOpened()) {
                    mTouchListener.close();
                }
                mAdapter.setSlideMode(mode);
                mAdapter.notifyDataSetInvalidated();
            }
            mSlideMode = mode;
        }
    }

    public SlideMode getSlideMode() {
        return mSlideMode;
    }

    /**
     * Wrappers take the actions when they are built, so the adapter is detached and set again;
     * this copies the new action in and rebuilds every row.
     */
    public void setSlideLeftAction(SlideAction action) {
        if (mSlideLeftAction != action) {
            if (isSlideAdapter() && mTouchListener.isOpened()) {
                mTouchListener.close();
            }
            mSlideLeftAction = action;
            if (isSlideAdapter()) {
                SlideAdapter adapter = mAdapter;
                setAdapter(null);
                setAdapter(adapter);
            }
        }
    }

    public SlideAction getSlideLeftAction() {
        return mSlideLeftAction;
    }

    /**
     * Works the same as setSlideLeftAction, for the right side.
     */
    public void setSlideRightAction(SlideAction action) {
        if (mSlideRightAction != action) {
            if (isSlideAdapter() && mTouchListener.isOpened()) {
                mTouchListener.close();
            }
            mSlideRightAction = action;
            if (isSlideAdapter()) {
                SlideAdapter adapter = mAdapter;
                setAdapter(null);
                setAdapter(adapter);
            }
        }
    }

    public SlideAction getSlideRightAction() {
        return mSlideRightAction;
    }

    public long getAnimationTime() {
        return mAnimationTime;
    }

    public void setAnimationTime(long animationTime) {
        mAnimationTime = animationTime;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapter = null;
        if (adapter != null && adapter instanceof SlideAdapter) {
            mAdapter = (SlideAdapter) adapter;
            mAdapter.setSlideMode(mSlideMode);
            mAdapter.setLeftAction(mSlideLeftAction);
            mAdapter.setRightAction(mSlideRightAction);
        }
        super.setAdapter(adapter);
        mTouchListener.reset();
        // mObservedAdapter is the adapter that was passed in, not the header wrapper that
        // getAdapter returns, so unregistering matches the earlier registration.
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mDataSetObserver);
            mObservedAdapter = null;
        }
        if(adapter != null) {
            mDataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    if (mTouchListener.isOpened()){
                        mTouchListener.close();
                    }
                    mTouchListener.reset();
                }
            };
            adapter.registerDataSetObserver(mDataSetObserver);
            mObservedAdapter = adapter;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The list takes the gesture from its rows only when it is enabled, sliding is on and the
        // touch listener judges the move a slide; otherwise ListView decides.
        return isEnabled() && isSlideEnable() && mTouchListener.shouldIntercept(event) ? true
                : super.onInterceptTouchEvent(event);
    }
}
