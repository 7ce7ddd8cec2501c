/*
 * Builds the recommend index page: a list whose headers hold a banner carousel, a category grid, a
 * horizontal live list and a daily recommendation block, followed by rows from the index albums
 * API. requestIndexAlbums fetches pages using albumRequestData as both parameters and paging
 * cursor. It flattens each response's ad modules into IndexModule rows appended to the shared
 * modules list, then posts a message through the handler. Overrides of base hooks such as
 * hideFooter and showFooterFailed push modules into the adapter and redraw the headers through
 * refreshContent. Pages with rows are written to a file cache on a background thread, which
 * LoadCacheThread reads back when a load fails while the list is empty; saved-instance state
 * restores the page without a request.
 */
package com.welrovex.jdxk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.adapter.CategoryGridAdapter;
import com.welrovex.jdxk.adapter.IndexModuleAdapter;
import com.welrovex.jdxk.adapter.LiveRecommendAdapter2;
import com.welrovex.jdxk.adapter.RecyclerDataAdapter;
import com.welrovex.jdxk.activity.LiveDetailActivity;
import com.welrovex.jdxk.activity.LiveRecommendActivity;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.TopicActivity;
import com.welrovex.jdxk.activity.TryStudyEntrenceActivity;
import com.welrovex.jdxk.activity.WebActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CategoryCourseActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.activity.group.GroupActivity;
import com.welrovex.jdxk.bean.AdModule;
import com.welrovex.jdxk.bean.Advert;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Banner;
import com.welrovex.jdxk.bean.Category;
import com.welrovex.jdxk.bean.DailyFrees;
import com.welrovex.jdxk.bean.DailyRecommends;
import com.welrovex.jdxk.bean.IndexModule;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.LiveListManager;
import com.welrovex.jdxk.fragment.base.BaseLoadListFragment;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.ClickAdData;
import com.welrovex.jdxk.net.data.GetIndexAlbumData;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.utils.FileUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.DailyRecommendView;
import com.welrovex.jdxk.widget.EmptyView;
import com.welrovex.jdxk.widget.util.JSONHelper;
import com.welrovex.jdxk.widget.viewpager.CycleViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发现页 推荐页面
 *
 */
public class RecommendIndexFragment extends BaseLoadListFragment {
    /**
     * Carousel fragment found through the activity's fragment manager in initViews, which is why
     * onDestroyView removes it from that manager again.
     */
    private CycleViewPager cycleViewPager;
    /**
     * Rows shown by moduleAdapter. requestIndexAlbums clears it for the first page and appends
     * later pages, and the last row's albumOrderId becomes the next page cursor.
     */
    private ArrayList<IndexModule> modules;
    /**
     * Parameters reused for every page request: id is the paging cursor (0 asks for the first
     * page), pageSize is 10, and interest holds the saved interests joined by dashes.
     */
    private GetIndexAlbumData albumRequestData;
    /**
     * Banner image pages handed to cycleViewPager; cleared and rebuilt on each updateBannerViews
     * call.
     */
    private List<View> views;
    private IndexModuleAdapter moduleAdapter;
    /**
     * Starts null, is set to an empty array in initViews, and is later replaced from a response,
     * the cache or the saved bundle.
     */
    private Banner[] banners = null;
    private Category[] categories;
    private GridView categoryGrid;
    private CategoryGridAdapter categoryAdapter;
    private DailyRecommends dailyRecommends;
    private DailyRecommendView dailyRecommendView;
    /**
     * Last request returned by ApiService. Only onRefresh2 sets it back to null, so it stays
     * non-null after any request until the next refresh.
     */
    private BaseRequest request;
    private EmptyView emptyView;
    /**
     * Static, set in onCreate and cleared in onDestroy; onResume and onPageShown touch the live
     * adapter only while it is non-null.
     */
    private static RecommendIndexFragment instance;
    /**
     * Static, so it outlives the fragment. It holds the result code of the latest index response,
     * stale or not, and LoadCacheThread compares it with -1 to choose the empty view state.
     */
    private static int lastResultCode;

    //直播推荐
    private RecyclerView liveRecyclerView;
    private LiveRecommendAdapter2 liveAdapter;
    private LinearLayout liveRootLayout;
    /**
     * Live rows from the latest response or cache; refreshContent copies them into liveAdapter and
     * hides the live section when this is null or empty.
     */
    private List<GetLiveRecommedListData.LiveRecommedListData.LiveListBean> liveList;
    private View liveHeaderView;
    private TextView lookAllView;

    @Override
    public String getPageName() {
        return "发现_推荐页";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recommend_index, null);
        // Must exist before initViews, because initViews builds moduleAdapter over this list.
        modules = new ArrayList<IndexModule>();
        this.initViews();
        // The saved page is used only when the bundle holds "moudles". Otherwise the index is
        // requested from the first page.
        if (savedInstanceState != null && savedInstanceState.getSerializable("moudles") != null) {
            // On restore the loading view is hidden, and any request this instance already issued
            // is cancelled before the saved rows are installed.
            this.hideLoading();
            if (request != null) {
                request.cancelRequest();
            }
            try {
                banners = (Banner[]) savedInstanceState.getSerializable("banners");
                // Runs before the saved modules are set, so it draws banners from the bundle;
                // categories, daily recommends and lives are not read back here and their sections
                // stay as the fields leave them.
                refreshContent();
                modules = (ArrayList<IndexModule>) savedInstanceState.getSerializable("moudles");
                moduleAdapter.setModules(modules);
                pageIndex = savedInstanceState.getInt("curPage");
                // Keeps pageCount one ahead of the saved page index, e.g. curPage 2 gives
                // pageCount 3.
                pageCount = pageIndex + 1;
                // The next page continues from the last restored row. onSaveInstanceState writes
                // the list only when it is non-empty, so this row exists.
                albumRequestData.id = modules.get(modules.size() - 1).albumOrderId;
                hasMore = savedInstanceState.getBoolean("hasMore");
                if (!hasMore) {
                    hideFooter();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Fresh start: fetches the first page with the cursor 0 set in initViews.
            this.requestIndexAlbums();
        }
        return rootView;
    }

    /**
     * Redraws every header section from the current fields; it runs after a restore, in hideFooter
     * and on message 103.
     */
    private void refreshContent() {
        updateBannerViews();
        updateCategoryGrid();
        // Removing before updateDailyRecommendView re-adds it keeps dailyRecommendView present as
        // a single header however often this runs.
        listView.removeHeaderView(dailyRecommendView);
        updateDailyRecommendView();

        if (liveList != null && liveList.size() > 0) {
            liveAdapter.clearItems();
            liveAdapter.addItems(liveList);
            liveRootLayout.setVisibility(View.VISIBLE);
        } else {
            liveRootLayout.setVisibility(View.GONE);
        }
    }

    private void updateDailyRecommendView() {
        if (dailyRecommends != null && (dailyRecommends.recommendList == null || dailyRecommends.recommendList.length > 0)) {
            dailyRecommendView.setVisibility(View.VISIBLE);
            listView.addHeaderView(dailyRecommendView);
            dailyRecommendView.setDailyRecommends(dailyRecommends);
        } else {
            dailyRecommendView.setVisibility(View.GONE);
        }
    }

    private void updateCategoryGrid() {
        if (categories != null && categories.length > 0) {
            categoryGrid.setVisibility(View.VISIBLE);
            // The adapter receives its own ArrayList copy of the categories. It is created on the
            // first call; later calls swap the data and notify.
            List<Category> setdata = Arrays.asList(categories);
            ArrayList<Category> data = new ArrayList<>();
            data.addAll(setdata);
            if (categoryAdapter == null) {
                categoryAdapter = new CategoryGridAdapter(this.getActivity(), data);
                categoryGrid.setAdapter(categoryAdapter);
            } else {
                categoryAdapter.setCategories(data);
                categoryAdapter.notifyDataSetChanged();
            }
        } else {
            categoryGrid.setVisibility(View.GONE);
        }
    }

    private void updateBannerViews() {
        // New ImageViews need the activity as context, so nothing is rebuilt while detached.
        if (getActivity() == null) {
            return;
        }
        views.clear();
        if (banners != null && banners.length > 0) {
            // Pads the page list at both ends to suit the infinite loop set in initViews. With 3
            // banners, i runs 0..4 and index takes 2, 0, 1, 2, 0: a copy of the last banner comes
            // first and a copy of the first comes last.
            for (int i = 0; i < banners.length + 2; i++) {
                int index = (i == 0 ? banners.length - 1 : (i == banners.length + 1 ? 0 : i - 1));
                final Banner banner = banners[index];
                ImageView imageView = new ImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                try {
                    // Image fetch errors are only logged; the page is still added.
                    ImageFetcher3.getInstance().fetchImage(imageView, banner.pic, 800, R.drawable.banner_default_image, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The analytics event is sent for every tap, including banner types that
                        // open nothing.
                        MobclickAgent.onEvent(getActivity(), "Home_banner");
                        // Chooses the destination by banner type. For every type except 3, target
                        // must parse as a long id, e.g. type 1 with target "42" opens course 42;
                        // type 3 uses target as a URL. Types not listed here open nothing and
                        // report no click.
                        if (banner.type == 1) {
                            Intent intent = new Intent(getActivity(), CourseActivity.class);
                            intent.putExtra("courseId", Long.parseLong(banner.target));
                            startActivity(intent);
                            reportAdClick(banner.id);
                        } else if (banner.type == 2) {
                            Intent intent = new Intent(getActivity(), AlbumActivity.class);
                            intent.putExtra("albumId", Long.parseLong(banner.target));
                            startActivity(intent);
                            reportAdClick(banner.id);
                        } else if (banner.type == 3) {
                            Intent intent = new Intent(getActivity(), WebActivity.class);
                            intent.putExtra("url", banner.target);
                            intent.putExtra("title", banner.title);
                            startActivity(intent);
                            reportAdClick(banner.id);
                        } else if (banner.type == 4) {
                            Intent intent = new Intent(getActivity(), TeacherActivity.class);
                            intent.putExtra("teacherId", Long.parseLong(banner.target));
                            startActivity(intent);
                            reportAdClick(banner.id);
                        } else if (banner.type == 5) {
                            Intent intent = new Intent(getActivity(), TopicActivity.class);
                            intent.putExtra("topicId", Long.parseLong(banner.target));
                            startActivity(intent);
                            reportAdClick(banner.id);
                        } else if (banner.type == 11) {
                            Intent intent = new Intent(getActivity(), GroupActivity.class);
                            intent.putExtra("groupId", Long.parseLong(banner.target));
                            startActivity(intent);
                            reportAdClick(banner.id);
                        } else if (banner.type == 13) {
                            Intent i = new Intent(context, LiveDetailActivity.class);
                            i.putExtra("liveId", Long.parseLong(banner.target));
                            context.startActivity(i);
                            reportAdClick(banner.id);
                        } else if (banner.type == 14) {
                            Intent i = new Intent(context, TryStudyEntrenceActivity.class);
                            i.putExtra("packageId", Long.parseLong(banner.target));
                            context.startActivity(i);
                            reportAdClick(banner.id);
                        }
                    }
                });
                views.add(imageView);
            }
            cycleViewPager.setViews(views);
            cycleViewPager.refreshPages();
        } else {
            cycleViewPager.setViews(views);
            cycleViewPager.refreshPages();
        }
    }

    /**
     * Reports a banner click with type 1 and the banner id; the response is ignored.
     */
    private void reportAdClick(long adId) {
        ClickAdData data = new ClickAdData();
        data.id = adId;
        data.type = 1;
        ApiService.getInstance().clickAd(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int resultCode, String message, BaseResponse<BaseResponseData> response) {
            }
        });
    }

    private void initViews() {
        this.albumRequestData = new GetIndexAlbumData();
        // Cursor 0 marks the first page, and 10 rows are asked for per page.
        albumRequestData.id = 0;
        albumRequestData.pageSize = 10;
        // Joins the saved interest array with dashes, e.g. ["a","b","c"] gives "a-b-c". An empty
        // or unparsable value throws into the silent catch and leaves interest unset.
        String json = SharedPrefs.getInstance().getString("last_login", "interesting", "");
        try {
            JSONArray array = new JSONArray(json);
            if (array != null && array.length() > 0) {
                StringBuilder interests = new StringBuilder();
                for (int i = 0; i < array.length(); ++i) {
                    if (i > 0) {
                        interests.append("-");
                    }
                    interests.append(array.getString(i));
                }
                albumRequestData.interest = interests.toString();
            }
        } catch (Exception e) {
        }
        // Empty defaults so later updates find an array and a list rather than null.
        banners = new Banner[0];
        views = new ArrayList<>();
        // Base class setup runs first; listView is used right after.
        this.initView();
        this.addFooter();
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout);
        View cycleView = LayoutInflater.from(getActivity()).inflate(R.layout.index_grid_pager_header, layout, false);
        // Taken from the activity's fragment manager, not a child one, so onDestroyView has to
        // remove it there.
        cycleViewPager = (CycleViewPager) getActivity().getSupportFragmentManager().findFragmentById(R.id.cycleViewPager);
        int screenWidth = SharedPrefs.getInstance().getInt2("last_login", "screen_width", 800);
        // The carousel height is two fifths of the stored screen width, e.g. 800 gives 320 and
        // 1080 gives 432.
        cycleView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenWidth * 2 / 5));
        View footerView = new View(getActivity());
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.index_fragment_bottom_padding)));
        // Spacer footer whose height comes from the index_fragment_bottom_padding dimension.
        listView.addFooterView(footerView);
        cycleViewPager.setInfiniteLoop(true);
        cycleViewPager.setAutoScroll(true);
        // Headers are added in this order: carousel, category grid, live section, daily
        // recommendation.
        listView.addHeaderView(cycleView);

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_recommend_index, null);
        this.categoryGrid = (GridView) headerView.findViewById(R.id.gridview);
        listView.addHeaderView(headerView);

        //直播推荐
        liveHeaderView = View.inflate(getActivity(), R.layout.choice_live_recommend, null);
        liveRootLayout = (LinearLayout) liveHeaderView.findViewById(R.id.clr_ll_root);
        liveRecyclerView = (RecyclerView) liveHeaderView.findViewById(R.id.rcl_live_recommend);
        lookAllView = (TextView) liveHeaderView.findViewById(R.id.tv_lookAll);
        lookAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LiveRecommendActivity.class);
                context.startActivity(intent);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        liveRecyclerView.setLayoutManager(layoutManager);
        liveAdapter = new LiveRecommendAdapter2();
        liveRecyclerView.setAdapter(liveAdapter);
        liveAdapter.setOnItemClickListener(new RecyclerDataAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, long id) {
                // Taps outside the adapter's range are ignored.
                if (position >= 0 && position <= liveAdapter.getItemCount() - 1) {
                    GetLiveRecommedListData.LiveRecommedListData.LiveListBean bean = liveAdapter.getItem(position);
                    if (bean != null) {
                        HashMap<String, String> infoMap = new HashMap<>();
                        infoMap.put("tab", "home");
                        MobclickAgent.onEvent(getActivity(), "Home_live", infoMap);
                        Intent i = new Intent(context, LiveDetailActivity.class);
                        // The live detail screen receives the item's groupId as its liveId.
                        i.putExtra("liveId", bean.groupId);
                        context.startActivity(i);
                    }
                }
            }
        });
        listView.addHeaderView(liveHeaderView);
        liveRootLayout.setVisibility(View.GONE);

        dailyRecommendView = new DailyRecommendView(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dailyRecommendView.setLayoutParams(params);
        // Added hidden here to hold its header slot; refreshContent later removes it and re-adds
        // it only when there is something to show.
        listView.addHeaderView(dailyRecommendView);
        dailyRecommendView.setVisibility(View.GONE);

        moduleAdapter = new IndexModuleAdapter(getActivity(), modules);
        listView.setAdapter(moduleAdapter);

        categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions past the current categories array.
                if (categories != null && position >= 0 && categories.length > position) {
                    HashMap<String, String> infoMap = new HashMap<String, String>();
                    infoMap.put("tab", "featured");
                    MobclickAgent.onEvent(getActivity(), "Home_category", infoMap);
                    Category category = categories[position];
                    Intent intent = new Intent(getActivity(), CategoryCourseActivity.class);
                    intent.putExtra("categoryId", category.id);
                    intent.putExtra("name", category.name);
                    startActivity(intent);
                    // Opens the category screen without a transition animation.
                    getActivity().overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Treats the row id as an index into modules and opens only type 3 rows, which
                // hold an Album; header and other rows fall through.
                if (id >= 0 && id < modules.size() && modules.get((int) id).type == 3) {
                    HashMap<String, String> infoMap = new HashMap<String, String>();
                    infoMap.put("tab", "featured");
                    MobclickAgent.onEvent(getActivity(), "Home_album", infoMap);
                    Album album = (Album) modules.get((int) id).getObject();
                    Intent intent = new Intent(getActivity(), AlbumActivity.class);
                    intent.putExtra("albumId", album.id);
                    intent.putExtra("album", album);
                    intent.putExtra("albumtype", 0);
                    // The album screen opens only when the host is MainActivity; otherwise the tap
                    // does nothing after the analytics event.
                    if (getActivity() instanceof MainActivity) {
                        int[] location = new int[2];
                        // location[1] receives the root view's vertical position in the window,
                        // which launchIntent gets as an argument.
                        rootView.getLocationInWindow(location);
                        ((MainActivity) getActivity()).launchIntent(view, intent, location[1], (int) (2 * getResources().getDimension(R.dimen.girdspacing)), 0);
                    }
                }
            }
        });

        emptyView = new EmptyView(getContext());
        emptyView.attachTo(rootView.findViewById(R.id.fl_recommend_root));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(View v) {
                // The settings button opens Wi-Fi settings; the refresh button requests the index
                // again with the current parameters.
                switch (v.getId()) {
                    case R.id.empty_bt_setting:
                        getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        break;

                    case R.id.empty_bt_refresh:
                        requestIndexAlbums();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the live items each time the page resumes, while this class's static instance is
        // set.
        if (instance != null) {
            liveAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageShown() {
        super.onPageShown();
        if (instance != null) {
            liveAdapter.notifyDataSetChanged();
        }
    }

    private void requestIndexAlbums() {
        // The returned request is kept so a restore or refresh can cancel it.
        this.request = ApiService.getInstance().getIndexAlbums(albumRequestData, new BaseRequest.BaseResponseListener<GetIndexAlbumData.IndexAlbumData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int resultCode, String message, BaseResponse<GetIndexAlbumData.IndexAlbumData> response) {
                // Recorded before the stale check, so it reflects every response received.
                lastResultCode = resultCode;
                GetIndexAlbumData data = (GetIndexAlbumData) requestData;
                // Acts only when the id carried by the request data equals the current cursor, so
                // a response for a cursor that has since changed is dropped.
                if (data.id == albumRequestData.id) {
                    if (resultCode != BaseResponse.RESPONSE_CODE_OK) {
                        handler.sendEmptyMessage(MSG_FAIL);
                    } else {
                        // A first-page response replaces the list rather than extending it.
                        if (albumRequestData.id == 0) {
                            modules.clear();
                        }
                        // A response without data only resets the loading state and changes no
                        // field.
                        if (response.data == null) {
                            handler.sendEmptyMessage(MSG_RESET);
                        } else {
                            // Counts one more page for every response that carries data.
                            pageCount++;
                            banners = response.data.banners;
                            categories = response.data.categories;
                            dailyRecommends = response.data.dailyRecommend;
                            // Header data is replaced by each page that has data, not only the
                            // first.
                            liveList = Arrays.asList(response.data.lives);//直播推荐
                            // Hands the live rows to LiveListManager for caching.
                            LiveListManager.getInstance().cacheGroupInfos(liveList);
                            ArrayList<IndexModule> datas = new ArrayList<IndexModule>();
                            AdModule[] allModules = response.data.adModules;
                            DailyFrees[] dailyFrees = response.data.dailyFrees;
                            // Daily-free rows come first in each page; null items are skipped.
                            if (dailyFrees != null) {
                                for (DailyFrees item : dailyFrees) {
                                    IndexModule albumModule = new IndexModule();
                                    if (item != null) {
                                        albumModule.setDailyFrees(item);
                                        datas.add(albumModule);
                                    }
                                }
                            }
                            // Each ad module becomes an optional category header row, then ad rows
                            // in sortedAdIdList order, then one row per public album. haveData
                            // records whether any ad or album row was added for the module.
                            for (int i = 0; i < allModules.length; i++) {
                                boolean haveData = false;
                                AdModule module = allModules[i];
                                Category category = module.category;
                                if (category != null) {
                                    IndexModule categoryModule = new IndexModule();
                                    categoryModule.setCategory(category);
                                    datas.add(categoryModule);
                                }
                                String[] adIds = module.sortedAdIdList;
                                if (adIds != null && adIds.length > 0) {
                                    for (int j = 0; j < adIds.length; j++) {
                                        String adIdString = adIds[j];
                                        boolean add = false;
                                        // An id is looked up among single ads first; a match gives
                                        // a one-ad row and skips the double-ad search.
                                        if (module.singleAdList != null && module.singleAdList.length > 0) {
                                            for (int k = 0; k < module.singleAdList.length; k++) {
                                                if (String.valueOf(module.singleAdList[k].id).equals(adIdString)) {
                                                    IndexModule adModule = new IndexModule();
                                                    adModule.setSingleAdvert(module.singleAdList[k]);
                                                    if (category != null) {
                                                        adModule.categoryName = category.name;
                                                    }
                                                    datas.add(adModule);
                                                    haveData = true;
                                                    add = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!add) {
                                            // An id not found among single ads is looked up among
                                            // double ads and paired with the next id. For ids
                                            // ["5","7","9"] where 5 and 7 are double ads, one row
                                            // holds ads 5 and 7, and 9 is handled next.
                                            for (int k = 0; k < module.doubleAdList.length; k++) {
                                                if (String.valueOf(module.doubleAdList[k].id).equals(adIdString)) {
                                                    IndexModule adModule = new IndexModule();
                                                    Advert[] adverts = new Advert[2];
                                                    adverts[0] = module.doubleAdList[k];
                                                    // When the next id is missing or not a double ad,
                                                    // adverts[1] stays null and that id is processed on
                                                    // its own turn.
                                                    if (j + 1 < adIds.length) {
                                                        String nextAdIdString = adIds[j + 1];
                                                        for (int s = 0; s < module.doubleAdList.length; s++) {
                                                            if (String.valueOf(module.doubleAdList[s].id).equals(nextAdIdString)) {
                                                                adverts[1] = module.doubleAdList[s];
                                                                // Skips the partner id so it is not turned into a
                                                                // row of its own.
                                                                j++;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    adModule.setDoubelAdvert(adverts);
                                                    if (category != null) {
                                                        adModule.categoryName = category.name;
                                                    }
                                                    datas.add(adModule);
                                                    haveData = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Album rows follow the ads; any album marks the module as having
                                // data.
                                Album[] albums = module.pubAlbumList;
                                for (Album album : albums) {
                                    IndexModule albumModule = new IndexModule();
                                    albumModule.setAlbum(album);
                                    datas.add(albumModule);
                                    haveData = true;
                                }
                                // A module that produced no ads or albums removes the row last
                                // added, so a category header is not left standing alone.
                                if (!haveData && category != null) {
                                    datas.remove(datas.size() - 1);
                                }
                            }
                            // Only a page that produced rows is cached, appended and allowed to
                            // move the cursor; otherwise the cursor stays where it was.
                            if (datas.size() > 0) {
                                SaveCacheThread cacheData = new SaveCacheThread(response.data);
                                cacheData.start();
                                modules.addAll(datas);
                                // The next page starts after the albumOrderId of the last row,
                                // e.g. a last row with 120 makes the next request send id 120.
                                albumRequestData.id = modules.get(modules.size() - 1).albumOrderId;

                            }
                            // Loading state is reset through the handler whether or not rows were
                            // added.
                            Message message1 = handler.obtainMessage();
                            message1.what = MSG_RESET;
                            handler.sendMessage(message1);

                        }
                    }
                }
            }
        });
    }

    // 存储缓存数据
    private class SaveCacheThread extends Thread {
        /**
         * Filled in run from the response, off the main thread.
         */
        private ArrayList<IndexModule> modules;
        private Banner[] banners;
        private Category[] categories;
        private GetIndexAlbumData.IndexAlbumData albumData;
        private GetLiveRecommedListData.LiveRecommedListData.LiveListBean[] lives;// 添加live

        /**
         * Keeps the response; all rebuilding and file writing happen in run.
         */
        public SaveCacheThread(GetIndexAlbumData.IndexAlbumData data) {
            super();
            this.albumData = data;
        }

        @Override
        public void run() {
            super.run();
            modules = new ArrayList<IndexModule>();
            banners = albumData.banners;
            categories = albumData.categories;
            lives = albumData.lives;
            ArrayList<IndexModule> datas = new ArrayList<IndexModule>();
            AdModule[] allModules = albumData.adModules;
            // Rebuilds the rows from the response with the same flattening as requestIndexAlbums,
            // but without the daily-free rows.
            for (int i = 0; i < allModules.length; i++) {
                boolean haveData = false;
                AdModule module = allModules[i];
                Category category = module.category;
                if (category != null) {
                    IndexModule categoryModule = new IndexModule();
                    categoryModule.setCategory(category);
                    datas.add(categoryModule);
                }
                String[] adIds = module.sortedAdIdList;
                if (adIds != null && adIds.length > 0) {
                    for (int j = 0; j < adIds.length; j++) {
                        String adIdString = adIds[j];
                        boolean add = false;
                        if (module.singleAdList != null && module.singleAdList.length > 0) {
                            for (int k = 0; k < module.singleAdList.length; k++) {
                                if (String.valueOf(module.singleAdList[k].id).equals(adIdString)) {
                                    IndexModule adModule = new IndexModule();
                                    adModule.setSingleAdvert(module.singleAdList[k]);
                                    if (category != null) {
                                        adModule.categoryName = category.name;
                                    }
                                    datas.add(adModule);
                                    haveData = true;
                                    add = true;
                                    break;
                                }
                            }
                        }
                        if (!add) {
                            for (int k = 0; k < module.doubleAdList.length; k++) {
                                if (String.valueOf(module.doubleAdList[k].id).equals(adIdString)) {
                                    IndexModule adModule = new IndexModule();
                                    Advert[] adverts = new Advert[2];
                                    adverts[0] = module.doubleAdList[k];
                                    if (j + 1 < adIds.length) {
                                        String nextAdIdString = adIds[j + 1];
                                        for (int s = 0; s < module.doubleAdList.length; s++) {
                                            if (String.valueOf(module.doubleAdList[s].id).equals(nextAdIdString)) {
                                                adverts[1] = module.doubleAdList[s];
                                                j++;
                                                break;
                                            }
                                        }
                                    }
                                    adModule.setDoubelAdvert(adverts);
                                    if (category != null) {
                                        adModule.categoryName = category.name;
                                    }
                                    datas.add(adModule);
                                    haveData = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                Album[] albums = module.pubAlbumList;
                for (Album album : albums) {
                    IndexModule albumModule = new IndexModule();
                    albumModule.setAlbum(album);
                    datas.add(albumModule);
                    haveData = true;
                }
                if (!haveData && category != null) {
                    datas.remove(datas.size() - 1);
                }
            }
            // Writes nothing when the response produced no rows.
            if (datas.size() > 0) {
                modules.addAll(datas);
                // Each part is stored as a JSON string inside the outer object, so LoadCacheThread
                // reads them with getString and parses them again as arrays.
                String albumJson = JSONHelper.toJson(modules);
                String bannerJson = JSONHelper.toJson(banners);
                String categoryJson = JSONHelper.toJson(categories);
                String livesJson = JSONHelper.toJson(lives);
                JSONObject object = new JSONObject();
                try {
                    object.put("album", albumJson);
                    object.put("banner", bannerJson);
                    object.put("category", categoryJson);
                    object.put("lives", livesJson);
                    // Stored under "recommend", the name LoadCacheThread reads.
                    FileUtils.writeCache(object.toString(), "recommend");
                } catch (Exception e) {
                }
            }
        }
    }

    private class LoadCacheThread extends Thread {
        @Override
        public void run() {
            super.run();
            // File reads and parsing run on this thread; all view and field changes are posted to
            // the handler.
            String cache = FileUtils.readCache("recommend");
            // setState(1) is used only when the cache is empty and the last result code is -1;
            // every other case uses setState(2).
            if (TextUtils.isEmpty(cache) && lastResultCode == -1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        emptyView.setState(1);
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        emptyView.setState(2);
                    }
                });
            }
            try {
                // An empty or unreadable cache throws here and is caught silently, so nothing is
                // loaded.
                JSONObject jsonObject = new JSONObject(cache);
                String albumJson = jsonObject.getString("album");
                String bannerJson = jsonObject.getString("banner");
                String categoryJson = jsonObject.getString("category");
                String livesJson = jsonObject.getString("lives");
                // Each part is parsed from its nested string into typed arrays before anything is
                // handed to the main thread.
                final Banner[] cachedBanners = JSONHelper.fromJsonArray(new JSONArray(bannerJson), Banner.class);
                final Category[] cachedCategories = JSONHelper.fromJsonArray(new JSONArray(categoryJson), Category.class);
                final List<GetLiveRecommedListData.LiveRecommedListData.LiveListBean> cachedLives = Arrays.asList(JSONHelper.fromJsonArray(new JSONArray(livesJson), GetLiveRecommedListData.LiveRecommedListData.LiveListBean.class));
                final IndexModule[] data = JSONHelper.fromJsonArray(new JSONArray(albumJson), IndexModule.class);
                // Fields are assigned on the main thread, and message 103 then redraws the adapter
                // and headers from them.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        banners = cachedBanners;
                        categories = cachedCategories;
                        liveList = cachedLives;
                        // Appends to modules; showFooterFailed starts this thread only when
                        // modules is empty.
                        modules.addAll(Arrays.asList(data));
                        handler.sendEmptyMessage(103);
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Removal is skipped when the activity is gone or finishing.
        if (cycleViewPager != null && getActivity() != null && !getActivity().isFinishing()) {
            try {
                // commitAllowingStateLoss lets the removal run after the activity has saved its
                // state, and any exception is only logged.
                getActivity().getSupportFragmentManager().beginTransaction().remove(cycleViewPager).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroyView();
    }

    public void hideLoading() {
        // Hides the loading indicator and puts the empty view into state 2.
        this.rootView.findViewById(R.id.loading).setVisibility(View.GONE);
        emptyView.setState(2);
    }

    @Override
    public void cancelRequests() {
        super.cancelRequests();
        // After the base cancellation, a page is requested again only when the cursor is past the
        // first page.
        if (albumRequestData.id != 0) {
            this.requestIndexAlbums();
        }
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        // After the base cleanup, the index is always requested again with the current parameters.
        this.requestIndexAlbums();
    }

    @Override
    protected void onRefresh2() {
        super.onRefresh2();
        // The branch runs only when a request has been issued since the last refresh; it cancels
        // that request, resets the cursor to the first page and reloads the saved interests.
        if (request != null) {
            request.cancelRequest();
            request = null;
            albumRequestData.id = 0;
            //update interest
            String json = SharedPrefs.getInstance().getString("last_login", "interesting", "");
            try {
                JSONArray array = new JSONArray(json);
                if (array != null && array.length() > 0) {
                    StringBuilder interests = new StringBuilder();
                    for (int i = 0; i < array.length(); ++i) {
                        if (i > 0) {
                            interests.append("-");
                        }
                        interests.append(array.getString(i));
                    }
                    albumRequestData.interest = interests.toString();
                }
            } catch (Exception e) {
            }
        }
        // Paging counters restart at zero before the first page is requested.
        pageIndex = 0;
        pageCount = 0;
        requestIndexAlbums();
    }

    @Override
    public void showFooterLoading() {
        // Hides the footer and loading view, then hands the current modules to the adapter.
        super.showFooterLoading();
        this.hideFooter();
        this.hideLoading();
        moduleAdapter.setModules(modules);
        moduleAdapter.notifyDataSetChanged();
    }

    @Override
    public void showFooterFailed() {
        super.showFooterFailed();
        this.hideFooter();
        this.hideLoading();
        // The file cache is read only when no rows are shown, so a failed later page keeps the
        // rows already loaded.
        if (modules.size() <= 0) {
            LoadCacheThread loadCache = new LoadCacheThread();
            loadCache.start();
        }
    }

    @Override
    public void hideFooter() {
        // Redraws the rows, then the header sections, unless the fragment is detached.
        super.hideFooter();
        this.hideLoading();
        moduleAdapter.setModules(modules);
        moduleAdapter.notifyDataSetChanged();
        if (getActivity() == null) {
            return;
        }
        refreshContent();
    }

    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        switch (msg.what) {
            // MSG_FAIL shows a toast with msg.obj as the text; messages sent from this file carry
            // no obj, so they show the default text.
            case MSG_FAIL://加载失败
                if (this.getActivity() != null) {
                    String errorMessage = (String) msg.obj;
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        errorMessage = "加载失败";
                    }
                    ToastHelper.showToast(getActivity(), errorMessage);
                }
                break;
            // Posted by LoadCacheThread after cached data is in the fields; redraws the live list,
            // rows and headers.
            case 103:
                this.hideLoading();
                liveAdapter.notifyDataSetChanged();
                moduleAdapter.setModules(modules);
                moduleAdapter.notifyDataSetChanged();
                refreshContent();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is saved only when rows exist, which onCreateView relies on when it reads the last
        // row back.
        if (modules != null && modules.size() > 0) {
            // The key "moudles" must stay as spelled, because onCreateView checks and reads that
            // same key.
            outState.putSerializable("moudles", modules);
            outState.putInt("curPage", pageIndex);
            outState.putSerializable("banners", banners);
            outState.putSerializable("categories", categories);
            outState.putBoolean("hasMore", hasMore);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * albumRequestData is null until initViews runs, so calls before the view exists do nothing.
     */
    public void reloadIndex() {
        if (albumRequestData != null) {
            requestIndexAlbums();
        }
    }
}
