/*
 * Abstract fragment base that puts a plain ListView inside a pull-to-refresh frame and adds a
 * footer showing either a spinner or a load-failure text for paged loading. A subclass sets
 * rootView, calls initView, and then calls addFooter, because the footer methods use views built
 * there. Messages with codes 101, 102 and 105 reach dispatchMessage through handleMessage and
 * select the loading, failed or hidden footer state. Only the failed state sets isLoading to true;
 * that blocks the scroll trigger until the footer is tapped, and the tap clears it through
 * cancelTasks. Pulling stays off unless isRefreshEnabled is overridden.
 */
package com.welrovex.jdxk.fragment.base;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.fragment.BaseFragment;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public abstract class BaseLoadListFragment extends BaseFragment implements MessageCallback {

    public PtrClassicFrameLayout refreshLayout;
    public ListView listView;

    /**
     * These are the only message codes dispatchMessage acts on; all other what values are ignored.
     */
    public final int MSG_END = 101;
    public final int MSG_FAIL = 102;
    public final int MSG_RESET = 105;
    /**
     * hasMore turns true in showFooterLoading and false in hideFooter; isLoading is true only
     * after showFooterFailed, and every other footer method clears it.
     */
    public boolean hasMore = false;
    public boolean isLoading = false;
    public int pageIndex = 0;
    public int pageCount = 0;

    public FrameLayout footerLayout;
    public ProgressBar loadingBar;
    public TextView failText;
    /**
     * Footer height in pixels, set by initFooter; it is still 0 if hideFooter runs before
     * addFooter.
     */
    private int overScrollHeight;

    /**
     * 所依附的view
     */
    public View rootView;
    /**
     * Built around this fragment as its callback; handleMessage hands each message to
     * dispatchMessage.
     */
    public Handler handler = new WeakHandlers.WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        dispatchMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zeroed counters make pageIndex == pageCount - 1 compare 0 with -1, so the scroll trigger
        // waits until pageCount is raised.
        pageIndex = 0;
        pageCount = 0;
    }


    /**
     * rootView must be set first; this looks up the frame and list by id, applies the overridable
     * options, and installs the pull and scroll handlers.
     */
    public void initView() {
        refreshLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.ptr_frame);
        initHeader();
        refreshLayout.setEnabled(isRefreshEnabled());
        refreshLayout.setKeepHeaderWhenRefresh(isKeepHeaderWhenRefresh());
        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull refresh runs only the onRefresh2 hook, which is empty by default.
                onRefresh2();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires at the list end when hasMore is set, no failure is pending and pageIndex
                // is the last requested page; e.g. pageCount 2 and pageIndex 1 pass,
                // cancelRequests moves pageIndex to 2, and the check then needs pageCount 3, so
                // continued scrolling does not re-fire.
                if (firstVisibleItem + visibleItemCount == totalItemCount && hasMore && !isLoading && pageIndex == pageCount - 1) {
                    cancelRequests();
                }
            }
        });
    }

    // Swaps the pull header's spinner drawable and lets its text block wrap its content
    private void initHeader() {
        PtrClassicDefaultHeader header1 = this.refreshLayout.getHeader();
        ProgressBar progressBar = (ProgressBar) header1.findViewById(R.id.ptr_classic_header_rotate_view_progressbar);
        LinearLayout ll_head_view_layout = (LinearLayout) header1.findViewById(R.id.ptr_classic_header_rotate_view_header_text);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.anim_loading_black));
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ll_head_view_layout.getLayoutParams();
        p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        ll_head_view_layout.setLayoutParams(p);
    }

    protected boolean isKeepHeaderWhenRefresh() {
        return true;
    }

    /**
     * Pull-to-refresh stays disabled unless a subclass returns true here.
     */
    protected boolean isRefreshEnabled() {
        return false;
    }

    protected void onRefresh2() {

    }

    /**
     * Must run before any footer message or scroll trigger, since those use the footer views
     * created here.
     */
    public void addFooter() {
        initFooter();
        listView.addFooterView(footerLayout);
    }

    /**
     * Reached from a footer tap after a failure: it shows the spinner again and clears isLoading
     * so the scroll trigger can pass.
     */
    public void cancelTasks() {
        failText.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        isLoading = false;
    }

    public void showFooterLoading() {
        // Zero bottom padding undoes hideFooter's offset so the footer shows; refreshComplete ends
        // a pull refresh in progress.
        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), 0);
        refreshLayout.refreshComplete();
        hasMore = true;
        footerLayout.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        failText.setVisibility(View.GONE);
        isLoading = false;
    }

    public void showFooterFailed() {
        footerLayout.setVisibility(View.VISIBLE);
        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), 0);
        refreshLayout.refreshComplete();
        failText.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        // Setting this true marks the failure, so onScroll stops triggering and a footer tap knows
        // it should retry.
        isLoading = true;
    }

    public void hideFooter() {
        // Uses the context field inherited from the base class and falls back to the application
        // context when it is null.
        if (context == null) {
            context = MyApplication.getInstance().getApplication();
        }
        // Negative bottom padding pushes the hidden footer out of view
        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), -(overScrollHeight + (int) context.getResources().getDimension(R.dimen.compoent_layout_margin) / 2));
        refreshLayout.refreshComplete();
        // INVISIBLE keeps the footer's height in the layout, so the padding does the hiding; e.g.
        // overScrollHeight 60 and a margin of 30.5 give 60 + 30/2 = 75, so the padding is -75.
        footerLayout.setVisibility(View.INVISIBLE);
        hasMore = false;
        isLoading = false;
    }

    /**
     * Called by onScroll: marks the next page as requested by setting pageIndex to pageCount,
     * shows the spinner and clears isLoading; no data request is sent in this class.
     */
    public void cancelRequests() {
        pageIndex = pageCount;
        loadingBar.setVisibility(View.VISIBLE);
        failText.setVisibility(View.GONE);
        isLoading = false;
    }

    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_END:
                showFooterLoading();
                break;
            case MSG_FAIL:
                showFooterFailed();
                break;
            case MSG_RESET:
                hideFooter();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the footer in code: a frame overScrollHeight pixels tall holding centred failure
     * text, initially GONE, and a square centred spinner sized by chat_loading_width.
     */
    private void initFooter() {
        if (context == null) {
            context = MyApplication.getInstance().getApplication();
        }
        footerLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.chat_loading_width),
                context.getResources().getDimensionPixelSize(R.dimen.chat_loading_width));
        overScrollHeight = context.getResources().getDimensionPixelSize(R.dimen.chat_list_over_scroll_distance);
        p.gravity = Gravity.CENTER;
        p1.gravity = Gravity.CENTER;

        failText = new TextView(context);
        failText.setText(context.getResources().getString(R.string.load_fail));
        failText.setLayoutParams(p);
        failText.setTextColor(Color.BLACK);
        failText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_px_28));
        footerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps act only while a failure is flagged; at other times they are ignored.
                if (isLoading) {
                    cancelTasks();
                    isLoading = false;
                }
            }
        });

        loadingBar = new ProgressBar(getActivity());
        loadingBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.list_loading));
        loadingBar.setLayoutParams(p1);
        failText.setVisibility(View.GONE);

        footerLayout.addView(failText);
        footerLayout.addView(loadingBar);
        // List footers need AbsListView params; this height is the amount hideFooter's negative
        // padding offsets.
        footerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, overScrollHeight));
    }

}
