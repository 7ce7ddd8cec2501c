/*
 * Base activity that puts a pull-to-refresh frame around an expandable list and manages a list
 * footer showing either a loading spinner or a load-failure text. Call cancelTasks first, once the
 * content view holding R.id.ptr_frame and R.id.listview is set: it looks up refreshLayout and
 * listView and installs the pull and scroll listeners. addFooter then builds the footer and fills
 * footerLayout, loadingBar and failText, which every footer method needs. Footer state changes
 * arrive as Messages with codes 101, 102 and 105 through handleMessage and dispatchMessage.
 * hasMore, loadingMore, loadedCount and totalCount are public so subclasses can share them, and
 * together they gate the scroll-triggered onLoadMore.
 */
package com.welrovex.jdxk.activity.base;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.widget.HangExpandableListview;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public class RefreshExpandableListPage extends BaseActivity implements MessageCallback{

    public HangExpandableListview      listView;
    public PtrClassicFrameLayout       refreshLayout;
    public FrameLayout                 footerLayout;
    public ProgressBar                 loadingBar;
    public TextView                    failText;
    /**
     * Footer height in pixels, read from a dimension resource in createFooter; it is 0 until then.
     */
    private int overScrollDistance;

    /**
     * Codes read by dispatchMessage: 101 shows the footer spinner, 102 shows the fail text, and
     * 105 hides the footer.
     */
    public final int msgLoading = 101;
    public final int msgFail = 102;
    public final int msgFinish = 105;

    /**
     * Paging gate for the scroll listener, which calls onLoadMore only while hasMore is true,
     * loadingMore is false and loadedCount equals totalCount - 1. No code in this class sets
     * loadingMore or totalCount, so subclasses maintain them.
     */
    public boolean hasMore = false;
    public boolean  loadingMore = false;
    public int loadedCount = 0;
    public int totalCount = 0;

    /**
     * Built with this page as its MessageCallback, so messages sent to it come back through
     * handleMessage.
     */
    public Handler handler = new WeakHandlers.WeakHandler(this);
    @Override
    public void handleMessage(Message message) {
        dispatchMessage(message);
    }

    /**
     * Sets up the views: it finds the refresh frame, restyles its header, applies the two
     * overridable flags, routes pull-to-refresh to onRefresh and installs the paging scroll
     * listener. Run it after the content view is set and before addFooter, which uses listView.
     */
    public void cancelTasks(){
        refreshLayout   = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);

        // Runs only after refreshLayout is assigned, because cancelRequests reads its header.
        cancelRequests();

        refreshLayout.setEnabled(isRefreshEnabled());
        refreshLayout.setKeepHeaderWhenRefresh(isHeaderStatic());
        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                RefreshExpandableListPage.this.onRefresh();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh may start only when the content is already scrolled to its top, using
                // the library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,content,header);
            }
        });

        listView        = (HangExpandableListview) findViewById(R.id.listview);

        // Removes the default expand/collapse indicator drawn beside each group.
        listView.setGroupIndicator(null);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Passes each scroll event on to the list view's own onScroll before the paging
                // check.
                if(listView !=null)
                	listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

                // 滑到底部且还有下一页、没有失败时加载更多
                if(firstVisibleItem + visibleItemCount == totalItemCount
                   && hasMore && ! loadingMore
                   && loadedCount == totalCount - 1){

                    // Example: with 20 rows, first visible row 12 and 8 rows visible, 12 + 8 = 20,
                    // so the bottom is reached. With totalCount 3 and loadedCount 2, onLoadMore
                    // runs and sets loadedCount to 3, so later scrolls skip it until totalCount
                    // becomes 4.
                    onLoadMore();

                }
            }
        });

    }

    private void cancelRequests(){
        // Gives the header spinner a new drawable and makes the header text area wrap its content.
        // The casts depend on the view types behind these ids inside the library's classic header.
        PtrClassicDefaultHeader header = refreshLayout.getHeader();

        ProgressBar progressBar = (ProgressBar) header.findViewById(R.id.ptr_classic_header_rotate_view_progressbar);
        LinearLayout headerText = (LinearLayout) header.findViewById(R.id.ptr_classic_header_rotate_view_header_text);

        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.anim_loading_black));

        // 标题文字区域宽度改为自适应内容
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)headerText.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        headerText.setLayoutParams(params);
    }

    /**
     * Overridable; returning true keeps the header visible while a refresh runs.
     */
    protected boolean isHeaderStatic(){
        return true;
    }

    /**
     * Overridable; returning false disables the pull gesture.
     */
    protected boolean isRefreshEnabled(){
        return true;
    }

    /**
     * Empty here. Each footer method calls refreshComplete, which ends the pull-to-refresh state.
     */
    protected void onRefresh(){

    }

    /**
     * Each call builds new footer views and adds them to listView, so a second call adds a second
     * footer and points the fields at the newest one.
     */
    public void addFooter(){
        createFooter();
        listView.addFooterView(footerLayout);
    }

    public void showLoading(){
        failText.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    public void showFooterLoading(){
        // Zero bottom padding undoes hideFooter's negative padding so the footer shows again, and
        // hasMore is set so reaching the bottom can request the next page.
        listView.setPadding(listView.getPaddingLeft(),listView.getPaddingTop(),listView.getPaddingRight(),0);
        refreshLayout.refreshComplete();

        hasMore = true;
        footerLayout.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        failText.setVisibility(View.GONE);
    }

    public void showFooterFail(){
        // Resets the bottom padding the same way as showFooterLoading but leaves hasMore as it is.
        listView.setPadding(listView.getPaddingLeft(),listView.getPaddingTop(),listView.getPaddingRight(),0);
        refreshLayout.refreshComplete();
        failText.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Hides the footer and stops paging by clearing hasMore. The negative padding uses the
     * footer's laid-out height, which is 0 before its first layout pass, so in that case the
     * padding stays at 0.
     */
    public void hideFooter(){
        // 负的底部内边距把 footer 移出可见区域
        listView.setPadding(listView.getPaddingLeft(),listView.getPaddingTop(),listView.getPaddingRight(),-footerLayout.getHeight());

        refreshLayout.refreshComplete();

        footerLayout.setVisibility(View.GONE);
        hasMore = false;
    }

    /**
     * Records totalCount as loaded, which keeps the scroll trigger off until totalCount grows, and
     * shows the spinner in place of the fail text.
     */
    public void onLoadMore(){
        loadedCount = totalCount;
        loadingBar.setVisibility(View.VISIBLE);
        failText.setVisibility(View.GONE);
    }

    /**
     * Codes other than 101, 102 and 105 are ignored.
     */
    public void dispatchMessage(Message message){
        switch (message.what) {
            case msgLoading:
                showFooterLoading();
                break;
            case msgFail:
                showFooterFail();
                break;
            case msgFinish:
                hideFooter();
                break;
        }
    }

    /**
     * Builds footerLayout with failText and loadingBar stacked and centred, with failText hidden
     * at first; the footer is overScrollDistance pixels tall.
     */
    private void createFooter(){
        footerLayout = new FrameLayout(this);
        FrameLayout.LayoutParams failLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams pbLayoutParams   = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.chat_loading_width),getResources().getDimensionPixelSize(R.dimen.chat_loading_width));

        overScrollDistance        = getResources().getDimensionPixelSize(R.dimen.chat_list_over_scroll_distance);
        // footer layout
        failLayoutParams.gravity  = Gravity.CENTER;
        pbLayoutParams.gravity    = Gravity.CENTER;

        failText = new TextView(this);
        failText.setText(getResources().getString(R.string.load_fail));
        failText.setLayoutParams(failLayoutParams);
        failText.setTextColor(Color.BLACK);
        failText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_px_28));

        // A tap only swaps the fail text for the spinner; it starts no request itself.
        footerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
            }
        });
        // footer layout
        loadingBar = new ProgressBar(this);
        loadingBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.list_loading));
        loadingBar.setLayoutParams(pbLayoutParams);

        failText.setVisibility(View.GONE);

        footerLayout.addView(failText);
        footerLayout.addView(loadingBar);

        // AbsListView params are used because the footer is added as a list footer view.
        footerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, overScrollDistance));
    }

}
