/*
 * Base for screens that show a grid inside a pull-to-refresh frame, with a footer at the grid's
 * end for loading more. A subclass sets a layout with ptr_frame and gridview and calls
 * initRefreshView, which styles the header, builds and attaches the footer and watches scrolling.
 * Footer state changes arrive as messages through the weak handler into dispatchMessage. Each
 * footer state also ends a running pull-to-refresh.
 */
package com.welrovex.jdxk.activity.base;

import android.graphics.Color;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.widget.GridViewWithHeaderAndFooter;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/**
 * 带下拉刷新和加载更多footer的GridView页面
 */
public class RefreshGridActivity extends BaseActivity implements MessageCallback {
    //下拉刷新区域
    public PtrClassicFrameLayout refreshLayout;

    public GridViewWithHeaderAndFooter gridView;

    public FrameLayout footerLayout;

    public ProgressBar footerProgress;

    public TextView footerText;

    private int overScrollDistance;

    //footer状态消息
    public final int MSG_SHOW_FOOTER = 101;
    /**
     * Values of Message.what handled by dispatchMessage; any other value is ignored.
     */
    public final int MSG_SHOW_ERROR = 102;
    public final int MSG_HIDE_FOOTER = 105;

    /**
     * Set true by showFooterLoading, false by hideFooter; the scroll listener acts only while it
     * is true.
     */
    public boolean hasMore = false;

    public boolean isLoadingMore = false;
    public int loadedCount = 0;
    public int totalCount = 0;

    /**
     * Holds this activity weakly and passes messages to handleMessage.
     */
    public WeakHandlers.WeakHandler handler = new WeakHandlers.WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        dispatchMessage(msg);
    }

    public void initRefreshView() {
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);
        initHeader();
        refreshLayout.setEnabled(isRefreshEnabled());
        refreshLayout.setKeepHeaderWhenRefresh(shouldKeepHeader());
        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Empty hook. BaseActivity's cancelRequests and cancelTasks are private, so the
                // same-named methods here do not override them and BaseActivity.onDestroy still
                // runs its own.
                cancelRequests();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridview);
        // Creates footerLayout and its children; it must run before addFooterView and before any
        // footer message.
        onError();
        gridView.addFooterView(footerLayout);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount == totalItemCount && hasMore && !isLoadingMore) {
                    //判断loadedCount的大小防止两次加载
                    if (loadedCount == totalCount - 1) {
                        // With totalCount 20 and loadedCount 19, cancelTasks sets loadedCount to
                        // 20, so later scroll calls fail this test.
                        cancelTasks();
                    }
                }
            }
        });
    }

    private void initHeader() {
        PtrClassicDefaultHeader header = refreshLayout.getHeader();
        ProgressBar progressBar = (ProgressBar) header.findViewById(R.id.ptr_classic_header_rotate_view_progressbar);
        LinearLayout headerText = (LinearLayout) header.findViewById(R.id.ptr_classic_header_rotate_view_header_text);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.anim_loading_black));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerText.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        headerText.setLayoutParams(params);
    }

    protected boolean shouldKeepHeader() {
        return true;
    }

    protected boolean isRefreshEnabled() {
        return true;
    }

    protected void cancelRequests() {

    }

    public void retryLoadMore() {
        // Only swaps the failure text for the spinner; no load starts here.
        footerText.setVisibility(View.GONE);
        footerProgress.setVisibility(View.VISIBLE);
    }

    public void showFooterLoading() {
        // Zero bottom padding undoes the negative padding hideFooter may have set.
        gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(), gridView.getPaddingRight(), 0);
        refreshLayout.refreshComplete();
        hasMore = true;
        footerLayout.setVisibility(View.VISIBLE);
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setVisibility(View.GONE);
    }

    public void showFooterError() {
        gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(), gridView.getPaddingRight(), 0);
        refreshLayout.refreshComplete();
        // Footer visibility is left as it was, so a footer hidden by hideFooter stays hidden.
        footerText.setVisibility(View.VISIBLE);
        footerProgress.setVisibility(View.GONE);
    }

    public void hideFooter() {
        // Negative padding of the footer height pulls its space out of view; before layout
        // getHeight() is 0, giving no offset.
        gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(), gridView.getPaddingRight(), -footerLayout.getHeight());
        refreshLayout.refreshComplete();
        footerLayout.setVisibility(View.GONE);
        hasMore = false;
    }

    public void cancelTasks() {
        // Marks everything loaded and resets the footer to the spinner; BaseActivity's registered
        // tasks are not cancelled.
        loadedCount = totalCount;
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setVisibility(View.GONE);
    }

    //handler消息
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHOW_FOOTER:
                showFooterLoading();
                break;
            case MSG_HIDE_FOOTER:
                hideFooter();
                break;
            case MSG_SHOW_ERROR:
                showFooterError();
                break;
        }
    }

    //创建加载更多的footer,加载失败时点击重试
    private void onError() {
        // Builds the footer once: a frame overScrollDistance pixels high holding centered failure
        // text, hidden at first, and a centered spinner; a tap anywhere calls retryLoadMore.
        footerLayout = new FrameLayout(this);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.chat_loading_width), getResources().getDimensionPixelSize(
                R.dimen.chat_loading_width));
        overScrollDistance = getResources().getDimensionPixelSize(R.dimen.chat_list_over_scroll_distance);
        textParams.gravity = Gravity.CENTER;
        progressParams.gravity = Gravity.CENTER;
        footerText = new TextView(this);
        footerText.setText(getResources().getString(R.string.load_fail));
        footerText.setLayoutParams(textParams);
        footerText.setTextColor(Color.BLACK);
        footerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_px_28));
        footerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLoadMore();
            }
        });
        footerProgress = new ProgressBar(this);
        footerProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.list_loading));
        footerProgress.setLayoutParams(progressParams);
        footerText.setVisibility(View.GONE);
        footerLayout.addView(footerText);
        footerLayout.addView(footerProgress);
        // AbsListView.LayoutParams because the footer becomes a child of the grid, an AbsListView.
        footerLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, overScrollDistance));
    }
}
