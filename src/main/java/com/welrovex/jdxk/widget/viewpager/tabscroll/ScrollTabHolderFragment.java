package com.welrovex.jdxk.widget.viewpager.tabscroll;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.utils.ToastHelper;

/**
 * A page under a collapsing header and a tab strip (ScrollTabPagerAdapter). It holds the page's
 * list, its load-more footer and paging state, reports its list scrolling to the
 * headerScrollListener and receives the header offset through onScrollChanged.
 * Message 105 means content was loaded, 102 a failed load, 204 a re-check after the page showed.
 */
public abstract class ScrollTabHolderFragment extends BaseFragment implements HeaderScrollListener, MessageCallback {
    public static final int MSG_LOAD_FAILED = 102;
    public static final int MSG_CONTENT_LOADED = 105;
    public static final int MSG_CHECK_CONTENT = 204;

    protected View rootView;
    protected ListView listView;
    protected View loadMoreFooter;
    protected Handler handler = new WeakHandlers.WeakHandler(this);
    protected HeaderScrollListener headerScrollListener;
    protected int position;
    protected boolean hasMore;
    protected boolean loading;
    protected int currentPage;
    protected int pageCount;

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setHeaderScrollListener(HeaderScrollListener headerScrollListener) {
        this.headerScrollListener = headerScrollListener;
    }

    public HeaderScrollListener getHeaderScrollListener() {
        return headerScrollListener;
    }

    /**
     * Finds the page's list (R.id.listview) in rootView.
     */
    protected void setupListView() {
        listView = (ListView) rootView.findViewById(R.id.listview);
    }

    /**
     * Adds the load-more footer, hidden until a further page is loading.
     */
    protected void setupTabHolder() {
        LinearLayout footer = new LinearLayout(getActivity());
        footer.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        footer.setPadding(0, padding, 0, padding);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        footer.addView(new ProgressBar(getActivity()));
        footer.setVisibility(View.GONE);
        loadMoreFooter = footer;
        listView.addFooterView(loadMoreFooter);
    }

    public void showToastMessage(String message) {
        if (getActivity() != null) {
            ToastHelper.showToast(getActivity(), message);
        }
    }

    public void onPageShow() {
        onPageShown();
    }

    public void onPageHide() {
        onPageHidden();
    }

    public void onLoadMore() {
        loading = true;
        if (loadMoreFooter != null) {
            loadMoreFooter.setVisibility(View.VISIBLE);
        }
    }

    public void onRetry() {
        loading = true;
    }

    public void onContentReset() {
        loading = false;
        if (loadMoreFooter != null) {
            loadMoreFooter.setVisibility(View.GONE);
        }
    }

    public void onContentRefresh() {
        loading = false;
        if (loadMoreFooter != null) {
            loadMoreFooter.setVisibility(View.GONE);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CONTENT_LOADED:
                onContentRefresh();
                break;
            case MSG_LOAD_FAILED:
                loading = false;
                if (loadMoreFooter != null) {
                    loadMoreFooter.setVisibility(View.GONE);
                }
                break;
            case MSG_CHECK_CONTENT:
                onContentReset();
                break;
        }
    }

    /**
     * The page's own list reports to headerScrollListener; a page gets no list scrolling from
     * others.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int position) {
    }
}
