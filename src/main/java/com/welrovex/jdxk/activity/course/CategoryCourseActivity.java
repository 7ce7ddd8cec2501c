/*
 * Screen that lists course albums for one category, with a two-level category picker, a sort
 * picker and optional attribute label filters. Startup loads the category tree; its handler
 * message selects the category passed in the intent and requests the first album page through
 * AlbumPageCache, which holds one paging state per request. Later picker changes, label clicks,
 * pull-to-refresh and scrolling all edit the shared albumRequest and ask the cache again. The
 * base-class callbacks cancelTasks, hideFooter and showFooterFail then copy the cached state into
 * adverts, modules, attribute headers, paging counters and the adapter. When attribute filters
 * exist, two list headers scroll with the rows, and a fixed copy of the tab bar is shown once they
 * reach the top.
 */
package com.welrovex.jdxk.activity.course;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.adapter.IndexAlbumAdapter;
import com.welrovex.jdxk.bean.Advert;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Category;
import com.welrovex.jdxk.bean.IndexModule;
import com.welrovex.jdxk.compoent.widget.answertext.FlowLayout;
import com.welrovex.jdxk.manager.AlbumPageCache;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.GetCategoryAlbumData;
import com.welrovex.jdxk.net.data.GetCategoryTreeData;
import com.welrovex.jdxk.utils.AppLogger;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.expandtab.ExpandTabView;
import com.welrovex.jdxk.widget.expandtab.FillColumnView;
import com.welrovex.jdxk.widget.expandtab.TwoColumnView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;

public class CategoryCourseActivity extends RefreshListPage implements ExpandTabView.OnPopupChangeListener {
    /**
     * Advert arrays and the ordered module id list are copied from the cache state after each load
     * and are read only by buildModules.
     */
    private Advert[] singleAdverts;
    private Advert[] doubleAdverts;
    private String[] moduleIds;
    /**
     * -1 means the intent carried no such extra; parentId is only used when it is above zero.
     */
    private long categoryId = -1;
    private long parentId = -1;
    private TextView titleText;
    private ImageView emptyIcon;
    private LinearLayout errorLayout;
    private ArrayList<IndexModule> indexModules;
    private IndexAlbumAdapter adapter;
    private GetCategoryAlbumData albumRequest;
    private FillColumnView fillColumnView;
    private TwoColumnView twoColumnView;
    private FlowLayout labelFlowLayout;
    private ExpandTabView expandTabView;
    /**
     * Filled when the category tree arrives, category picker first and sort picker second, so the
     * expand tabs get indexes 0 and 1.
     */
    private ArrayList<View> headerViews = new ArrayList<View>();
    private ArrayList<Category> categories;
    private View headerOneView;
    private View headerTwoView;
    private TextView leftTabText;
    private TextView rightTabText;
    /**
     * Taken once from the list's children and then reused, so the sticky check always measures the
     * same header row.
     */
    private View scrollAnchorView;
    private boolean headerStuck;
    private int anchorTop;
    private LinearLayout loadingLayout;
    /**
     * Key is the attribute row index from bindAttributes; each value holds that row's label views,
     * whose tags are label ids.
     */
    private SparseArray<ArrayList<TextView>> labelViewsByAttr = new SparseArray<>();
    /**
     * Category whose attribute rows were last built; bindAttributes compares against it so it does
     * not rebuild rows and lose label choices for the same category.
     */
    private long lastCategoryId = -1;
    private LinearLayout leftTabLayout;
    private LinearLayout rightTabLayout;
    private View popupBackground;
    /**
     * Set by a header tab click; the scroll listener opens tab pendingTabIndex only after the
     * smooth scroll has pinned the header.
     */
    private boolean pendingTabScroll;
    private int pendingTabIndex;
    private TextView attrKeyText;
    /**
     * Picker position reported by TwoColumnView; 0 and 1 pick the analytics tab value on item
     * click, and any other value sends none.
     */
    private int activeTabIndex = 0;
    private LinearLayout attrContainer;
    private RelativeLayout tabBarLayout;
    /**
     * True while headerTwoView and headerOneView are list headers; it switches on the
     * sticky-header logic in the scroll listener.
     */
    public boolean headerAdded;
    private LinearLayout.LayoutParams labelParams;
    private AlbumPageCache albumLoader;
    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy.
     */
    public static CategoryCourseActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "发现_课程页";
        // The tag and state are handed to the base page before the layout and views are built.
        pendingState = 1;
        instance = this;
        setContentView(R.layout.activity_category_course);
        initViews5();
        // Albums are not requested here; the request waits for message 201, which follows a
        // successful tree load.
        loadCategoryTree();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the cached pages of this screen so they do not outlive it.
        if (albumLoader != null) albumLoader.clear();
        instance = null;
    }

    private void initViews5() {
        Intent args = getIntent();
        // Missing extras keep the -1 defaults set on the fields.
        categoryId = args.getLongExtra("categoryId", categoryId);
        parentId = args.getLongExtra("parentId", parentId);
        String name = args.getStringExtra("name");
        // The cache reports results through this activity's handler, which ends up in
        // dispatchMessage and the base-class callbacks.
        albumLoader = new AlbumPageCache(handler);
        categories = new ArrayList<Category>();
        indexModules = new ArrayList<IndexModule>();
        fillColumnView = new FillColumnView(this);
        twoColumnView = new TwoColumnView(this);
        headerOneView = View.inflate(this, R.layout.activity_category_header_one, null);
        leftTabText = (TextView) headerOneView.findViewById(R.id.acho_tv_left);
        rightTabText = (TextView) headerOneView.findViewById(R.id.acho_tv_right);
        leftTabLayout = (LinearLayout) headerOneView.findViewById(R.id.acho_ll_left);
        rightTabLayout = (LinearLayout) headerOneView.findViewById(R.id.acho_ll_right);
        leftTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolling list position 1, headerOneView, to the top pins the header; the tab
                // itself opens later in onScroll, once headerStuck is true.
                pendingTabIndex = 0;
                pendingTabScroll = true;
                listView.smoothScrollToPositionFromTop(1, 0);
            }
        });
        rightTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingTabIndex = 1;
                pendingTabScroll = true;
                listView.smoothScrollToPositionFromTop(1, 0);
            }
        });
        headerTwoView = View.inflate(this, R.layout.activity_category_header_two, null);
        attrContainer = (LinearLayout) headerTwoView.findViewById(R.id.acht_ll_root);

        fillColumnView.setOnSelectListener(new FillColumnView.OnSortSelectListener() {
            @Override
            public void onSortSelected(String sortValue, String sortText) {
                // Sort value and its display text both travel with the request, so the cache keeps
                // a separate state for each sort.
                albumRequest.order = sortValue;
                albumRequest.column = sortText;
                reloadAlbums();
            }
        });
        twoColumnView.setOnSelectListener(new TwoColumnView.OnSelectListener() {
            @Override
            public void onSelect(Category category, int modsPosition) {
                // Changing the category clears the label filter, since label ids belong to the old
                // category's attributes; reselecting the same category keeps it.
                albumRequest.categoryId = category.id;
                activeTabIndex = modsPosition;
                if (lastCategoryId == -1 || lastCategoryId != albumRequest.categoryId) {
                    albumRequest.labelList = "";
                }
                reloadAlbums();
            }
        });

        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(name);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        popupBackground = findViewById(R.id.bg_popup_show);
        // The dim background consumes every touch so the list below cannot react while a popup is
        // open; only ACTION_UP closes the popup.
        popupBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    expandTabView.collapse();
                }
                return true;
            }
        });
        initViews();
        // The padding footer goes after the base footer, so the last album row can scroll clear of
        // the bottom by index_list_padding.
        addFooter();
        View paddingFooter = new View(this);
        paddingFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_list_padding)));
        listView.addFooterView(paddingFooter);
        errorLayout = (LinearLayout) findViewById(R.id.refresh);
        errorLayout.setVisibility(View.INVISIBLE);
        findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button repeats whichever step failed: the category tree if it never
                // loaded, otherwise the first album page as a pull refresh.
                if (treeLoadFailed) loadCategoryTree();
                else {
                    loadedCount = 0;
                    totalCount = 0;
                    albumRequest.lastId = 0;
                    loadAlbums(true);
                }
                loadingLayout.setVisibility(View.VISIBLE);
            }
        });
        emptyIcon = (ImageView) findViewById(R.id.icon);
        loadingLayout = (LinearLayout) findViewById(R.id.loading);
        adapter = new IndexAlbumAdapter(this, new ArrayList<Album>(), indexModules);
        albumRequest = new GetCategoryAlbumData();
        albumRequest.categoryId = categoryId;
        // Page size is 10 albums; categoryId starts as the intent value and is later replaced by
        // the picker.
        albumRequest.limit = 10;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final AlbumPageCache.PageState pageState = albumLoader.getState(albumRequest);
                // The adapter row id is used as the album index; ids that fall outside the cached
                // album list, such as header or module rows, are ignored.
                if (id >= 0 && pageState != null && id < pageState.getAlbums().size()) {
                    // Taps are ignored while a picker popup is open, so closing a popup by tapping
                    // the list does not open an album.
                    if (!popupShowing) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        if (activeTabIndex == 0) {
                            map.put("tab", "main_category");
                        } else if (activeTabIndex == 1) {
                            map.put("tab", "second_category");
                        }
                        MobclickAgent.onEvent(CategoryCourseActivity.this, "Home_album", map);
                        Intent intent = new Intent(CategoryCourseActivity.this, AlbumActivity.class);
                        intent.putExtra("albumtype", 0);
                        intent.putExtra("albumId", pageState.getAlbums().get((int) id).id);
                        intent.putExtra("album", (Serializable) pageState.getAlbums().get((int) id));
                        intent.putExtra("pvid", pageState.getAlbums().get((int) id).pvid);
                        startActivity(intent);
                    }
                }
            }
        });
        expandTabView = (ExpandTabView) findViewById(R.id.expandtabview);
        expandTabView.setOnPopupChangeListener(this);
        tabBarLayout = (RelativeLayout) findViewById(R.id.acc_rl_root);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page only when the last row is visible, the base page reports
                // more data, no load is running and the counters from the last callback are one
                // apart.
                if (firstVisibleItem + visibleItemCount == totalItemCount && hasMore) {
                    if (!loadingMore && loadedCount == totalCount - 1) {
                        onLoadMore();
                    }
                }
                if (headerAdded) {
                    if (scrollAnchorView == null) {
                        // With headers added, headerOneView is list position 1, so at
                        // firstVisibleItem 0 it is child 1; at firstVisibleItem 2 the index is -1,
                        // no child is found and the lookup is retried on a later scroll.
                        scrollAnchorView = listView.getChildAt(1 - firstVisibleItem);
                    }
                    if (scrollAnchorView != null) {
                        // Top converted to dp; a value of zero or less means headerOneView has
                        // reached the top of the list.
                        anchorTop = CommonUtils.pxToDp(scrollAnchorView.getTop());
                    }
                    // The fixed tab bar is shown only while the scrolling header is at or above
                    // the top, so exactly one of the two tab bars is visible.
                    if (anchorTop > 0) {
                        headerStuck = false;//头部视图未被顶到顶部
                        tabBarLayout.setVisibility(View.GONE);
                    } else {
                        headerStuck = true;//头部视图已经被顶到顶部了
                        tabBarLayout.setVisibility(View.VISIBLE);
                    }
                    // Past position 1 the header row is off screen, whatever top the cached view
                    // still reports.
                    if (firstVisibleItem > 1) {
                        headerStuck = true;
                        tabBarLayout.setVisibility(View.VISIBLE);
                    }
                    // Finishes a header tab click: the tab opens only after the scroll has pinned
                    // the header, so the popup lines up under the fixed bar.
                    if (pendingTabScroll && headerStuck) {
                        pendingTabScroll = false;
                        expandTabView.selectTab(pendingTabIndex);
                    }
                }
            }
        });
    }

    private void bindAttributes() {
        // Attribute groups come from the cache state for the current request; with none, the
        // headers are removed and the fixed tab bar is used.
        final GetCategoryAlbumData.CategoryAlbumData.AttrVoListBean[] attrVoListBeans = albumLoader.getState(albumRequest).attrVoList;
        if (attrVoListBeans != null && attrVoListBeans.length > 0) {
            // Same category as last time: the rows stay as they are so the user's label choices
            // survive paging and sort changes.
            if (lastCategoryId != -1 && lastCategoryId == albumRequest.categoryId) {
                return;
            }
            if (attrContainer.getChildCount() > 0) {
                attrContainer.removeAllViews();
            }
            labelViewsByAttr.clear();
            // Rows are rebuilt with their first label selected, so any previous label filter is
            // cleared to match.
            albumRequest.labelList = "";
            for (int i = 0; i < attrVoListBeans.length; i++) {
                GetCategoryAlbumData.CategoryAlbumData.AttrVoListBean attrVoListBean = attrVoListBeans[i];
                View categoryTwoView;
                // The first attribute row uses its own layout; all later rows share a second one.
                if (i == 0) {
                    categoryTwoView = View.inflate(CategoryCourseActivity.this, R.layout.activity_category_header_two_item1, null);
                } else {
                    categoryTwoView = View.inflate(CategoryCourseActivity.this, R.layout.activity_category_header_two_item2, null);
                }
                // createLabelView adds labels to this field, so it must point to the current row
                // before the inner loop runs.
                labelFlowLayout = (FlowLayout) categoryTwoView.findViewById(R.id.acht_ll_one);
                attrKeyText = (TextView) categoryTwoView.findViewById(R.id.acht_ll_key);
                attrKeyText.setText(attrVoListBean.name + ": ");

                if (labelFlowLayout.getChildCount() > 0) {
                    labelFlowLayout.removeAllViews();
                }
                ArrayList<TextView> labelViews = new ArrayList<TextView>();
                for (int j = 0; j < attrVoListBean.labels.length; j++) {
                    GetCategoryAlbumData.CategoryAlbumData.AttrVoListBean.LabelsBean labelsBean = attrVoListBean.labels[j];
                    final TextView labelTwoView = createLabelView(i, labelViews);
                    labelTwoView.setTag(labelsBean.id);
                    labelTwoView.setText(labelsBean.name);
                    // The first label of each row starts selected and blue; the rest start grey.
                    if (j == 0) {
                        labelTwoView.setTextColor(Color.parseColor("#0096ff"));
                        labelTwoView.setSelected(true);
                    } else {
                        labelTwoView.setTextColor(Color.parseColor("#9b9b9b"));
                        labelTwoView.setSelected(false);
                    }
                }
                labelViewsByAttr.put(i, labelViews);
                attrContainer.addView(categoryTwoView);
            }

            if (!headerAdded) {
                // headerTwoView is added first, so it sits at position 0 and headerOneView at
                // position 1, which the scroll listener relies on.
                listView.addHeaderView(headerTwoView);
                listView.addHeaderView(headerOneView);
                headerAdded = true;
            }

            tabBarLayout.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) refreshLayout.getLayoutParams();
            // With headers in the list, the list fills the screen from the top; without them, the
            // 40 dp margin below keeps it under the fixed tab bar.
            params.topMargin = 0;
            refreshLayout.setLayoutParams(params);
        } else {
            if (headerAdded) {
                listView.removeHeaderView(headerTwoView);
                listView.removeHeaderView(headerOneView);
                headerAdded = false;
            }
            tabBarLayout.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) refreshLayout.getLayoutParams();
            params.topMargin = CommonUtils.dpToPx(40);
            refreshLayout.setLayoutParams(params);
        }

        // Recorded in both branches, so a later call for the same category skips rebuilding the
        // rows.
        lastCategoryId = albumRequest.categoryId;
    }

    private TextView createLabelView(final int attrIndex, final ArrayList<TextView> labelViews) {
        // One shared wrap-content params object serves every label view.
        if (labelParams == null) {
            labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        final TextView labelThreeView = new TextView(this);
        labelThreeView.setPadding(CommonUtils.dpToPx(15), CommonUtils.dpToPx(10), CommonUtils.dpToPx(15), CommonUtils.dpToPx(10));
        labelThreeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelThreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView itemView = (TextView) v;
                // The tag holds the label id as an Integer, set in bindAttributes.
                int labelsId = (Integer) itemView.getTag();
                // Selection is single-choice within one attribute row: the clicked label turns
                // blue and every other label in the same row turns grey; other rows keep their
                // choices.
                for (TextView labelView : labelViewsByAttr.get(attrIndex)) {
                    int labelId = (Integer) labelView.getTag();
                    if (labelsId == labelId) {
                        labelView.setTextColor(Color.parseColor("#0096ff"));
                        labelView.setSelected(true);
                    } else {
                        labelView.setTextColor(Color.parseColor("#9b9b9b"));
                        labelView.setSelected(false);
                    }
                }
                collectLabelFilter();
            }
        });
        labelViews.add(labelThreeView);
        labelFlowLayout.addView(labelThreeView, labelParams);
        return labelThreeView;
    }

    /**
     * Builds albumRequest.labelList from the selected label of every attribute row, then reloads.
     * Ids of zero or below are left out. If the selected ids are 12 and 7, labelList becomes a
     * JSON array such as [12,7] (HashSet order). If nothing remains, it becomes an empty string
     * and no label filter is sent.
     */
    private void collectLabelFilter() {
        if (labelViewsByAttr != null && labelViewsByAttr.size() > 0) {
            HashSet<Integer> labelSet = new HashSet<Integer>();
            for (int i = 0; i < labelViewsByAttr.size(); i++) {
                int key = labelViewsByAttr.keyAt(i);
                ArrayList<TextView> labelViews = labelViewsByAttr.get(key);
                for (TextView labelView : labelViews) {
                    int labelId = (Integer) labelView.getTag();
                    if (labelView.isSelected() && labelId > 0) {
                        labelSet.add(labelId);
                    }
                }
            }
            if (labelSet.size() <= 0) {
                albumRequest.labelList = "";
            } else {
                JSONArray jsonArray = new JSONArray();
                for (Integer integer : labelSet) {
                    jsonArray.put(integer);
                }
                albumRequest.labelList = jsonArray.toString();
            }
            AppLogger.log("????====" + albumRequest.labelList);
            reloadAlbums();
        }
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Pull-to-refresh restarts paging from the first page and passes pull=true to the cache.
        loadedCount = 0;
        totalCount = 0;
        albumRequest.lastId = 0;
        loadAlbums(true);
    }

    /**
     * Applies a new picker or label choice: closes the popup, restarts paging, updates the tab
     * titles and page title, and either replays cached albums through message 101 or requests the
     * first page.
     */
    private void reloadAlbums() {
        expandTabView.collapse();
        albumRequest.lastId = 0;
        loadedCount = 0;
        totalCount = 0;
        expandTabView.setTitles(twoColumnView.getSelectColumn(), fillColumnView.getSelectColumn());
        leftTabText.setText(twoColumnView.getSelectColumn());
        rightTabText.setText(fillColumnView.getSelectColumn());
        titleText.setText(twoColumnView.getSelectColumn());
        //缓存中已有数据时不再请求
        if (albumLoader.getState(albumRequest) != null && albumLoader.getState(albumRequest).getAlbums().size() > 0) {
            handler.sendEmptyMessage(101);
        } else {
            loadAlbums(false);
            if (adapter.getCount() > 0) {
                // Only changes the dialog text when rows are already shown; for an empty list the
                // loading layout is used instead.
                showLoading2();
            }
        }
        // Returns the list to the top so the new results start at their first row.
        listView.setSelectionFromTop(0, 0);
    }

    /**
     * While true, the album callbacks leave the loading dialog open, so the tree load keeps its
     * own spinner.
     */
    private boolean loadingTree = false;

    private void loadCategoryTree() {
        loadingTree = true;
        addRequest(ApiService.getInstance().getCategoryTree(new GetCategoryTreeData(), new BaseRequest.BaseResponseListener<GetCategoryTreeData.CategoryTreeData>() {

            @Override
            public void onResponse(BaseRequestData requestData, int resultCode, String resultMsg, BaseResponse<GetCategoryTreeData.CategoryTreeData> response) {
                // Success needs both an OK code and a non-null category array; any other outcome
                // sends 202, which shows the retry layout.
                if (resultCode == BaseResponse.RESPONSE_CODE_OK && response.data.categories != null) {
                    Category[] categoriesArray = response.data.categories;
                    for (Category category : categoriesArray) {
                        // Categories are appended to the shared list that TwoColumnView receives
                        // in message 201.
                        categories.add(category);
                    }
                    handler.sendEmptyMessage(201);
                } else {
                    handler.sendEmptyMessage(202);
                }
                loadingTree = false;
            }
        }));
    }

    /**
     * Set by messages 201 and 202; the retry button uses it to choose between reloading the tree
     * and reloading albums.
     */
    private boolean treeLoadFailed = false;

    private void loadAlbums(boolean pull) {
        // The cache receives the current request with the page counters from the last callback;
        // pull marks a refresh instead of a first load or next page.
        albumLoader.requestPage(albumRequest, loadedCount, totalCount, pull);
    }

    /**
     * Rebuilds indexModules in the order of moduleIds. An id that matches a single advert becomes
     * a single module. Otherwise, a matching double advert is paired with the next id if that id
     * is also a double advert, and the next id is then skipped. For ids 3, 8, 9 with single 3 and
     * doubles 8 and 9, this gives single(3) then double(8, 9). An unmatched id adds nothing, and
     * an unpaired double keeps a null second slot.
     */
    private void buildModules() {
        indexModules.clear();
        if (moduleIds == null || moduleIds.length <= 0) return;
        for (int i = 0; i < moduleIds.length; i++) {
            String moduleId = moduleIds[i];
            boolean singleSet = false;
            if (singleAdverts != null && singleAdverts.length > 0) {
                for (int j = 0; j < singleAdverts.length; j++) {
                    if (String.valueOf(singleAdverts[j].id).equals(moduleId)) {
                        IndexModule module = new IndexModule();
                        module.setSingleAdvert(singleAdverts[j]);
                        indexModules.add(module);
                        singleSet = true;
                        break;
                    }
                }
            }
            if (!singleSet) {
                for (int j = 0; j < doubleAdverts.length; j++) {
                    if (String.valueOf(doubleAdverts[j].id).equals(moduleId)) {
                        IndexModule module = new IndexModule();
                        Advert[] array = new Advert[2];
                        array[0] = doubleAdverts[j];
                        if (i + 1 < moduleIds.length) {
                            String module2 = moduleIds[i + 1];
                            for (int k = 0; k < doubleAdverts.length; k++) {
                                if (String.valueOf(doubleAdverts[k].id).equals(module2)) {
                                    array[1] = doubleAdverts[k];
                                    i++;
                                    break;
                                }
                            }
                        }
                        module.setDoubelAdvert(array);
                        indexModules.add(module);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Both this override and showLoading fetch the next page with pull=false, using the
        // counters set by the last callback.
        super.onLoadMore();
        loadAlbums(false);
    }

    @Override
    public void showLoading() {
        super.showLoading();
        loadAlbums(false);
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        // The dialog stays open while the category tree is still loading, so the album result does
        // not hide that spinner.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            if (!loadingTree) {
                loadingDialog.dismiss();
            }
        }
        emptyIcon.setVisibility(View.INVISIBLE);
        AlbumPageCache.PageState state = albumLoader.getState(albumRequest);
        // Copies the cached adverts and album list for the current request into the adapter and
        // sets the page counters that the scroll listener compares.
        singleAdverts = state.getSingleAds();
        doubleAdverts = state.getDoubleAds();
        moduleIds = state.getSortedAdIds();
        buildModules();
        bindAttributes();
        adapter.setData(state.getAlbums(), indexModules, twoColumnView.getSelectColumn());
        // loadedCount takes the last page index and totalCount the page index; the scroll listener
        // loads more when they are one apart.
        loadedCount = state.getLastPageIndex();
        totalCount = state.getPageIndex();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Refreshes the screen from the cached state the same way as cancelTasks, and shows the empty
     * icon when there are no albums and no attribute headers.
     */
    @Override
    public void hideFooter() {
        super.hideFooter();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            if (!loadingTree) {
                loadingDialog.dismiss();
            }
        }

        AlbumPageCache.PageState state = albumLoader.getState(albumRequest);
        singleAdverts = state.getSingleAds();
        doubleAdverts = state.getDoubleAds();
        moduleIds = state.getSortedAdIds();
        buildModules();
        bindAttributes();
        adapter.setData(state.getAlbums(), indexModules, twoColumnView.getSelectColumn());
        loadedCount = state.getLastPageIndex();
        totalCount = state.getPageIndex();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.INVISIBLE);

        // The empty icon stays hidden when headers are present, since the attribute filters still
        // fill the screen.
        if (albumLoader.getState(albumRequest).getAlbums() != null && albumLoader.getState(albumRequest).getAlbums().size() > 0) {

        } else {
            if (!headerAdded) {
                emptyIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void dispatchMessage(Message msg) {
        // Every handler message hides the loading layout and empty icon before the base class and
        // the cases below run.
        loadingLayout.setVisibility(View.INVISIBLE);
        emptyIcon.setVisibility(View.INVISIBLE);
        super.dispatchMessage(msg);
        switch (msg.what) {
            // Category tree loaded: the initial category is selected, the pickers are attached to
            // the tabs and the first album page is requested.
            case 201:
                treeLoadFailed = false;
                if (loadingDialog != null) loadingDialog.dismiss();
                twoColumnView.setGroups(categories);
                boolean selectFinish = false;
                // A child category is looked up under its parent. Child positions are passed
                // shifted by one, so parent index 2 with child index 0 gives selectItems(2, 1).
                if (parentId > 0) {
                    for (int i = 0; i < categories.size(); i++) {
                        Category categoryA = categories.get(i);
                        if (categoryA.id == parentId && categoryA.children != null) {
                            for (int j = 0; j < categoryA.children.length; j++) {
                                Category categoryB = categoryA.children[j];
                                if (categoryB != null && categoryB.id == categoryId) {
                                    twoColumnView.selectItems(i, j + 1);
                                    selectFinish = true;
                                    break;
                                }
                            }
                            if (selectFinish) break;
                        }
                    }
                }
                // Without a parent match, the id is looked up among top-level categories and
                // selected at column position 0; with no match, nothing is selected.
                if (!selectFinish) {
                    for (int i = 0; i < categories.size(); i++) {
                        if (categories.get(i).id == categoryId) {
                            twoColumnView.selectItems(i, 0);
                            break;
                        }
                    }
                }
                // Order here sets the tab indexes used by the header tab clicks: 0 opens the
                // category picker and 1 opens the sort picker.
                headerViews.add(twoColumnView);
                headerViews.add(fillColumnView);

                expandTabView.setValue(headerViews);
                leftTabText.setText(twoColumnView.getSelectColumn());
                rightTabText.setText(fillColumnView.getSelectColumn());

                errorLayout.setVisibility(View.GONE);
                loadAlbums(false);
                break;
            case 202:
                // Marks the tree as failed so the retry button reloads it rather than the albums.
                treeLoadFailed = true;
                if (loadingDialog != null) loadingDialog.dismiss();
                errorLayout.setVisibility(View.VISIBLE);
                break;
            case 102:
                // msg.obj must be the toast text as a String.
                showToast((String) msg.obj, false);
                break;
        }
    }

    /**
     * After a failed page load, shows whatever the cache still holds; the retry layout appears
     * only when there are no cached albums for this request. Attribute rows are not rebuilt here.
     */
    @Override
    public void showFooterFail() {
        super.showFooterFail();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            if (!loadingTree) {
                loadingDialog.dismiss();
            }
        }

        AlbumPageCache.PageState state = albumLoader.getState(albumRequest);
        singleAdverts = state.getSingleAds();
        doubleAdverts = state.getDoubleAds();
        moduleIds = state.getSortedAdIds();
        buildModules();
        adapter.setData(state.getAlbums(), indexModules, twoColumnView.getSelectColumn());
        loadedCount = state.getLastPageIndex();
        totalCount = state.getPageIndex();
        adapter.notifyDataSetChanged();
        emptyIcon.setVisibility(View.INVISIBLE);
        if (albumLoader.getState(albumRequest) != null && albumLoader.getState(albumRequest).getAlbums().size() > 0) {
            errorLayout.setVisibility(View.GONE);
        } else {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True while an expand tab popup is open; it blocks album clicks and redirects back presses
     * and touches to closing the popup.
     */
    private boolean popupShowing = false;

    @Override
    public void onPopupDismissed() {
        popupShowing = false;
        // The dim background is hidden 50 ms after the popup closes rather than at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popupBackground.setVisibility(View.GONE);
            }
        }, 50);
    }

    @Override
    public void onPopupShown() {
        popupShowing = true;
        popupBackground.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open popup first; only a second press leaves the screen.
        if (popupShowing) {
            expandTabView.collapse();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A finger lifted anywhere the activity receives the touch closes an open popup; the event
        // is still passed to the base class.
        if (event.getAction() == MotionEvent.ACTION_UP && popupShowing) {
            expandTabView.collapse();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Sets the loading dialog's text and centred gravity on loadingDialog; reloadAlbums calls it
     * when the list already has rows.
     */
    public void showLoading2() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }
}
