/*
 * Shows the signed-in user's purchased albums in a paged list backed by the shared AlbumManager,
 * whose album list the adapter renders. Static hooks for purchases, course completions, course
 * updates and flag clears reach the live fragment through a static instance reference, set in
 * onCreate and cleared in onDestroy. They patch Album fields in place and redraw, or fall back to
 * a full refresh. Loading goes through AlbumManager.load or refresh with this fragment as the
 * StatusListener, whose callbacks post messages to the base class's handler. A long press opens
 * dialogs that clear downloaded course files or delete the album on the server, and the result
 * comes back through dispatchMessage.
 */
package com.welrovex.jdxk.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.course.AlbumStudyStatusActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.adapter.AlbumListAdapter;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.BoughtAlbumUpdateInfo;
import com.welrovex.jdxk.db.AlbumDao;
import com.welrovex.jdxk.listener.StatusListener;
import com.welrovex.jdxk.listener.RefreshListener;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.AlbumManager;
import com.welrovex.jdxk.manager.CourseCache;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.fragment.base.BaseLoadListFragment;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.DeleteMyAlbumData;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.EmptyView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MyCourseFragment extends BaseLoadListFragment implements StatusListener, RefreshListener {
    /**
     * The most recently created fragment; every static hook below returns immediately while this
     * is null, so calls made before onCreate or after onDestroy do nothing.
     */
    private static MyCourseFragment instance = null;
    private AlbumManager albumManager;
    private AlbumListAdapter adapter;
    private ImageView iconView;
    private LinearLayout loadingView;
    private LinearLayout refreshView;
    private EmptyView emptyView;

    /**
     * Marks one more bought course on the album containing courseId; it requests a full refresh
     * only when no matching album is found and the user is logged in.
     */
    public static void onCoursePurchased(long courseId) {
        if (instance == null) {
            return;
        }

        boolean needRefresh = true;
        // Only the leading run of albums with studyStatus 0 is scanned, since the loop stops at
        // the first album with any other status.
        for (int i = 0; i < instance.albumManager.getAlbums().size(); i++) {
            Album album = instance.albumManager.getAlbums().get(i);
            if (album.studyStatus != 0) {
                break;
            }
            // Albums already fully bought are skipped. Example: hasBoughtCount 2 and courseCount 5
            // with courseId in coursesUpdateTime gives hasBoughtCount 3, and no refresh follows.
            if (album.hasBoughtCount < album.courseCount) {
                Album.CourseUpdateTime[] courseUpdateTimes = album.coursesUpdateTime;
                if (courseUpdateTimes == null) {
                    continue;
                }
                for (int j = 0; j < courseUpdateTimes.length; j++) {
                    if (courseUpdateTimes[j].id == courseId) {
                        album.hasBoughtCount++;
                        instance.adapter.setAlbums(instance.albumManager.getAlbums());
                        instance.adapter.notifyDataSetChanged();
                        needRefresh = false;
                        // This break leaves only the inner loop, so later albums that also list
                        // courseId are incremented as well.
                        break;
                    }
                }

            }
        }

        if (needRefresh && AppConfig.getInstance().isLoggedIn()) { // 专辑不在已购列表里，刷新
            // Paging counters are zeroed before refresh so the reload starts again from the first
            // page.
            instance.pageCount = 0;
            instance.pageIndex = 0;
            instance.albumManager.refresh(instance);
        }
    }

    /**
     * Sets the matching album to fully bought (hasBoughtCount equal to courseCount) for immediate
     * display, then always reloads from the server when logged in, unlike onCoursePurchased.
     */
    public static void onAlbumBought(long albumId) {
        if (instance == null) {
            return;
        }

        for (int i = 0; i < instance.albumManager.getAlbums().size(); i++) {
            Album album = instance.albumManager.getAlbums().get(i);
            if (album.studyStatus != 0) {
                break;
            }
            if (album.id == albumId) {
                album.hasBoughtCount = album.courseCount;
                instance.adapter.setAlbums(instance.albumManager.getAlbums());
                instance.adapter.notifyDataSetChanged();
                break;
            }
        }

        if (AppConfig.getInstance().isLoggedIn()) {
            instance.pageCount = 0;
            instance.pageIndex = 0;
            instance.albumManager.refresh(instance);
        }
    }

    /**
     * Restarts paging and reloads the list when logged in; it does nothing when no fragment
     * instance exists.
     */
    public static void initHeader() {
        if (instance == null) {
            return;
        }
        if (AppConfig.getInstance().isLoggedIn()) {
            instance.pageCount = 0;
            instance.pageIndex = 0;
            instance.albumManager.refresh(instance);
        }
    }

    /**
     * Moves the first album whose coursesUpdateTime holds an entry with an id equal to the
     * argument to the front of the manager's list. Unlike the other hooks, it scans every album
     * regardless of studyStatus.
     */
    public static void moveAlbumToTop(long albumId) {
        if (instance == null) {
            return;
        }

        for (int i = 0; i < instance.albumManager.getAlbums().size(); i++) {
            Album album = instance.albumManager.getAlbums().get(i);
            Album.CourseUpdateTime[] courseUpdateTimes = album.coursesUpdateTime;
            if (courseUpdateTimes == null) {
                continue;
            }
            for (int j = 0; j < courseUpdateTimes.length; j++) {
                if (courseUpdateTimes[j].id == albumId) {
                    // The album is removed and re-inserted at index 0 of the manager's own list,
                    // and the method returns at once because the indices of the outer loop are no
                    // longer valid after the move.
                    instance.albumManager.getAlbums().remove(i);
                    instance.albumManager.getAlbums().add(0, album);
                    instance.adapter.setAlbums(instance.albumManager.getAlbums());
                    instance.adapter.notifyDataSetChanged();
                    return;
                }
            }

        }
    }

    /**
     * Counts a completed course on the album that contains it and broadcasts the new count. When
     * the completed count reaches the bought count, the album's studyStatus becomes 1. Example:
     * hasBoughtCount 3 and completeCount 2 becomes completeCount 3, so studyStatus becomes 1.
     */
    public static void onCourseCompleted(long courseId) {
        if (instance == null) {
            return;
        }

        for (int i = 0; i < instance.albumManager.getAlbums().size(); i++) {
            Album album = instance.albumManager.getAlbums().get(i);
            if (album.studyStatus != 0) {
                break;
            }
            // Albums whose completed count already reaches courseCount are skipped, so a repeated
            // call cannot push completeCount past the course total.
            if (album.completeCount >= album.courseCount) {
                continue;
            }
            Album.CourseUpdateTime[] courseUpdateTimes = album.coursesUpdateTime;
            if (courseUpdateTimes == null) {
                continue;
            }
            for (int j = 0; j < courseUpdateTimes.length; j++) {
                if (courseUpdateTimes[j].id == courseId) {
                    album.completeCount = album.completeCount + 1;
                    if (album.completeCount == album.hasBoughtCount) {
                        album.studyStatus = 1;
                    }
                    instance.sendCompleteCountChanged(album.id, album.completeCount);
                    instance.adapter.setAlbums(instance.albumManager.getAlbums());
                    instance.adapter.notifyDataSetChanged();
                    break;
                }
            }

        }
    }

    /**
     * Recomputes update markers across the whole list through AlbumManager.markUpdates, but only
     * when courseId belongs to an album flagged by isHasUpdate and not yet fully completed.
     */
    public static void onCourseUpdated(long courseId) {
        if (instance == null) {
            return;
        }

        for (int i = 0; i < instance.albumManager.getAlbums().size(); i++) {
            Album album = instance.albumManager.getAlbums().get(i);
            if (!album.isHasUpdate()) {
                continue;
            }
            if (album.completeCount >= album.courseCount) {
                continue;
            }
            Album.CourseUpdateTime[] courseUpdateTimes = album.coursesUpdateTime;
            if (courseUpdateTimes == null) {
                continue;
            }
            for (int j = 0; j < courseUpdateTimes.length; j++) {
                if (courseUpdateTimes[j].id == courseId) {
                    AlbumManager.getInstance().markUpdates(instance.albumManager.getAlbums());
                    instance.adapter.setAlbums(instance.albumManager.getAlbums());
                    instance.adapter.notifyDataSetChanged();
                    break;
                }
            }

        }
    }

    /**
     * Clears hasNewCourse on every album with this id; there is no break, so duplicates in the
     * list are all cleared and the adapter is redrawn once per match.
     */
    public static void clearNewCourseFlag(long albumId) {
        if (instance == null) {
            return;
        }

        for (int i = 0; i < instance.albumManager.getAlbums().size(); i++) {
            Album album = instance.albumManager.getAlbums().get(i);
            if (album != null && album.id == albumId) {
                album.hasNewCourse = false;
                instance.adapter.setAlbums(instance.albumManager.getAlbums());
                instance.adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this fragment to the static hooks; onDestroy undoes it.
        instance = this;
    }

    @Override
    public String getPageName() {
        return "我的_已购页";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before the restore branch, because that branch uses adapter,
        // loadingView and iconView, which initViews creates.
        rootView = inflater.inflate(R.layout.fragment_my_course, null);
        initViews();
        // Restores paging from the saved bundle instead of loading, so that rotation reuses the
        // albums already held by the shared AlbumManager.
        if (savedInstanceState != null && savedInstanceState.getSerializable("albums") != null) {
            try {
                adapter.setAlbums(albumManager.getAlbums());
                adapter.notifyDataSetChanged();
                pageIndex = savedInstanceState.getInt("curPage");
                // pageCount is one more than the restored page index; for example, saved curPage 2
                // gives pageIndex 2 and pageCount 3.
                pageCount = pageIndex + 1;
                initFooter();
                hasMore = savedInstanceState.getBoolean("hasMore");
                if (!hasMore) {
                    hideFooter();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            loadData();
        }
        // Registers for AlbumManager notifications; onDestroy removes this registration.
        albumManager.addListener(this);
        return rootView;
    }

    @Override
    public void onPageShown() {
        super.onPageShown();
        if (instance == null || albumManager == null) {
            return;
        }
        // Reloads on becoming visible only when the manager reports a pending update.
        if (albumManager.hasNewUpdate) {
            albumManager.refresh(this);
        }
    }

    @Override
    public void onPageHidden() {
        super.onPageHidden();

        if (instance == null) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters and drops the static reference, so hooks fired after destruction become
        // no-ops.
        albumManager.removeListener(this);
        instance = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void initViews() {
        // The manager is fetched first because the adapter below is built on its album list.
        albumManager = AlbumManager.getInstance();
        initView();
        addFooter();
        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh);
        refreshView.setVisibility(View.INVISIBLE);
        // Tapping the retry area shows the loading indicator and runs loadData again.
        rootView.findViewById(R.id.refresh_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadingView.setVisibility(View.VISIBLE);
                loadData();
            }
        });
        iconView = (ImageView) rootView.findViewById(R.id.icon);
        iconView.setVisibility(View.INVISIBLE);
        loadingView = (LinearLayout) rootView.findViewById(R.id.loading);
        loadingView.setVisibility(View.GONE);
        // A blank footer 60dp tall is added after the base class's footer, leaving space below the
        // last row.
        View gap = new View(getActivity());
        gap.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(60.0F)));
        listView.addFooterView(gap);
        adapter = new AlbumListAdapter(getActivity(), albumManager.getAlbums());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2, long id) {
                // The item id is used directly as an index into the manager's list, and the range
                // check filters out ids outside it, such as negative ones.
                if (id >= 0 && id < albumManager.getAlbums().size()) {
                    Album album = albumManager.getAlbums().get((int) id);
                    HashMap<String, String> map = new HashMap<>();
                    if (album.studyStatus == 0) {
                        map.put("source", "todo");
                    } else if (album.studyStatus == 1) {
                        map.put("source", "done");
                    }
                    MobclickAgent.onEvent(getActivity(), "MyCourse_album", map);
                    Intent intent = new Intent(getActivity(), AlbumStudyStatusActivity.class);
                    intent.putExtra("albumtype", 3);
                    intent.putExtra("albumId", albumManager.getAlbums().get((int) id).id);
                    intent.putExtra("album", (Serializable) albumManager.getAlbums().get((int) id));
                    // The detail screen opens only inside MainActivity, which receives the tapped
                    // row view and the fragment's vertical position in the window as location[1].
                    if (getActivity() instanceof MainActivity && intent != null) {
                        int[] location = new int[2];
                        rootView.getLocationInWindow(location);
                        ((MainActivity) getActivity()).launchIntent(view, intent, location[1], 0,
                                (int) getResources().getDimension(R.dimen.girdspacing));
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
                // A long press opens the cache dialog for the album at that index; the press is
                // always consumed, so a click does not follow.
                if (id >= 0 && id < albumManager.getAlbums().size()) {
                    Album.CourseUpdateTime[] course = albumManager.getAlbums().get((int) id).coursesUpdateTime;
                    showClearCacheDialog(course, albumManager.getAlbums().get((int) id).id);
                }
                return true;
            }
        });
        emptyView = new EmptyView(getContext());
        emptyView.attachTo(rootView.findViewById(R.id.fl_my_course_root));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(View v) {
                // The empty view's refresh button retries loadData, and its settings button opens
                // the system Wi-Fi settings.
                switch (v.getId()) {
                    case R.id.empty_bt_refresh:
                        loadData();
                        break;
                    case R.id.empty_bt_setting:
                        getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    /**
     * Resets paging to the first page, then either shows the empty view and resets when logged
     * out, or hides it and refreshes the manager.
     */
    @Override
    protected void onRefresh2() {
        super.onRefresh2();
        pageCount = 0;
        pageIndex = 0;
        if (!AppConfig.getInstance().isLoggedIn()) {
            handler.sendEmptyMessage(MSG_RESET);
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            albumManager.refresh(this);
        }
    }

    /**
     * Same login gate as onRefresh2, but it calls AlbumManager.load rather than refresh and leaves
     * the paging counters as they are.
     */
    private synchronized void loadData() {
        if (!AppConfig.getInstance().isLoggedIn()) {
            handler.sendEmptyMessage(MSG_RESET);
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            albumManager.load(this);
        }
    }

    /**
     * Hides both the loading spinner and the icon; it runs on every handler message and after
     * restoring state.
     */
    public void initFooter() {
        loadingView.setVisibility(View.GONE);
        iconView.setVisibility(View.INVISIBLE);
    }

    /**
     * Cancelling requests or tasks through the base class immediately starts a new load.
     */
    @Override
    public void cancelRequests() {
        super.cancelRequests();
        loadData();
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        loadData();
    }

    @Override
    public void showFooterLoading() {
        super.showFooterLoading();
        // When the manager has reset its albums, MainActivity's bought badge is updated with a
        // fresh BoughtAlbumUpdateInfo.
        if (albumManager.albumsReset) {
            BoughtAlbumUpdateInfo info = new BoughtAlbumUpdateInfo();
            MainActivity.updateBoughtBadge(info);
        }
        adapter.setAlbums(albumManager.getAlbums());
        adapter.notifyDataSetChanged();
        refreshView.setVisibility(View.INVISIBLE);
        emptyView.setState(2);
    }

    @Override
    public void showFooterFailed() {
        super.showFooterFailed();
        // On failure, albums already held are kept on screen; with none, the empty view shows
        // state 1 without network and state 2 with it.
        if (albumManager.getAlbums() != null && albumManager.getAlbums().size() > 0) {
            adapter.setAlbums(albumManager.getAlbums());
            adapter.notifyDataSetChanged();
        } else {
            if (!CommonUtils.isNetworkAvailable((Context) getActivity())) {
                emptyView.setState(1);
            } else {
                emptyView.setState(2);
            }
        }
    }

    @Override
    public void hideFooter() {
        super.hideFooter();

        if (albumManager.albumsReset) {
            BoughtAlbumUpdateInfo info = new BoughtAlbumUpdateInfo();
            MainActivity.updateBoughtBadge(info);
        }

        // The adapter gets a copy of the manager's list here, not the list itself as the other
        // paths pass it.
        ArrayList<Album> albums = new ArrayList<Album>();
        albums.addAll(albumManager.getAlbums());
        adapter.setAlbums(albums);
        adapter.notifyDataSetChanged();
        refreshView.setVisibility(View.INVISIBLE);
        emptyView.setState(2);
        // A non-empty list hides the empty view; an empty list shows it with the icon and picks
        // state 1 or 2 from network availability.
        if (albumManager.getAlbums() != null && albumManager.getAlbums().size() > 0) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            if (!CommonUtils.isNetworkAvailable((Context) getActivity())) {
                emptyView.setState(1);
            } else {
                emptyView.setState(2);
            }
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        // The footer spinner and icon are cleared before any message is handled, whatever its
        // code.
        initFooter();
        switch (msg.what) {
            case 301:
                adapter.setAlbums(albumManager.getAlbums());
                adapter.notifyDataSetChanged();
                // This calls the base hideFooter directly, so the badge update and empty-view
                // handling of this class's override are skipped for code 301.
                super.hideFooter();
                break;
            case 401:
                // Code 401 comes from a successful deleteAlbum; obj holds the album id boxed as a
                // Long.
                long albumID = (Long) msg.obj;
                for (int i = 0; i < albumManager.getAlbums().size(); i++) {
                    Album album = albumManager.getAlbums().get(i);
                    if (album.id == albumID) {
                        // Only the first album with this id is removed from the manager's list,
                        // and its row is then deleted from the local AlbumDao store.
                        albumManager.getAlbums().remove(i);
                        adapter.setAlbums(albumManager.getAlbums());
                        adapter.notifyDataSetChanged();
                        AlbumDao albumDao = new AlbumDao(getActivity());
                        albumDao.deleteById(albumID);
                        break;
                    }
                }
                break;
            case 402:
                ToastHelper.showToast(getActivity(), (String) msg.obj);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These two values are what onCreateView reads back to restore paging.
        outState.putInt("curPage", pageIndex);
        outState.putBoolean("hasMore", hasMore);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the long-press menu for one album: clear its downloaded files, delete the album, or
     * cancel.
     */
    private void showClearCacheDialog(final Album.CourseUpdateTime[] courseUpdateTimes, final long albumId) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.my_course_clearcache_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        // setContentView runs after show() so the custom layout replaces the content that
        // AlertDialog installs when it is first shown.
        dialog.show();
        TextView clearCache = (TextView) v.findViewById(R.id.clear_cache);
        boolean iscached = false;
        // The album counts as cached if any of its courses has a saved update time above 0 in
        // CourseDownloader; a null array means not cached.
        if (courseUpdateTimes != null) {
            for (int i = 0; i < courseUpdateTimes.length; i++) {
                String id = courseUpdateTimes[i].id + "";
                if (CourseDownloader.getInstance().getSavedUpdateTime(id) > 0) {
                    iscached = true;
                    break;
                }
            }
        }
        if (iscached) {
            clearCache.setText("清除下载缓存");
            clearCache.setTextColor(getResources().getColor(R.color.selected));
            clearCache.setClickable(true);
            clearCache.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(getActivity(), "MyCourse_album_delete");
                    if (courseUpdateTimes != null && courseUpdateTimes.length > 0) {
                        for (int i = 0; i < courseUpdateTimes.length; i++) {
                            // Each course's files are deleted, then a single save task built with
                            // -1L is posted to CourseCache after the loop.
                            CourseDownloader.getInstance().deleteCourseFiles(courseUpdateTimes[i].id, null);
                        }
                        CourseCache.getInstance().post(CourseDownloader.getInstance().createSaveTask(-1L));
                    }
                    dialog.dismiss();
                }
            });
        } else {
            clearCache.setTextColor(getResources().getColor(R.color.btn_gray));
            clearCache.setText("无下载缓存");
            clearCache.setClickable(false);
        }

        // Delete closes this dialog and opens a separate confirmation dialog for the same courses
        // and album.
        v.findViewById(R.id.delete_course).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showDeleteCourseDialog(courseUpdateTimes, albumId);
            }
        });

        v.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(v);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The dialog width is taken from R.dimen.dialog_width and applied after show(), once the
        // window exists.
        params.width = (int) getResources().getDimension(R.dimen.dialog_width);
        dialog.getWindow().setAttributes(params);
    }

    /**
     * On confirmation, deletes the album's downloaded course files in the same way as the clear
     * action, then asks the server to remove the album.
     */
    private void showDeleteCourseDialog(final Album.CourseUpdateTime[] courseUpdateTimes, final long albumId) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.my_course_deletecourse_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.show();

        v.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (courseUpdateTimes != null && courseUpdateTimes.length > 0) {
                    for (int i = 0; i < courseUpdateTimes.length; i++) {
                        CourseDownloader.getInstance().deleteCourseFiles(courseUpdateTimes[i].id, null);
                    }
                    CourseCache.getInstance().post(CourseDownloader.getInstance().createSaveTask(-1L));
                }
                // The server request is sent even when the album has no course entries, so there
                // is nothing to delete locally.
                deleteAlbum(albumId);
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(v);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) getResources().getDimension(R.dimen.dialog_width);
        dialog.getWindow().setAttributes(params);
    }

    private void deleteAlbum(final long albumId) {
        DeleteMyAlbumData requestData = new DeleteMyAlbumData();
        requestData.albumId = albumId;
        // The response is not handled in place; it is turned into a handler message, and
        // dispatchMessage updates the list and local store for code 401 or shows a toast for code
        // 402.
        ApiService.getInstance().deleteMyAlbum(requestData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int resultCode, String message, BaseResponse<BaseResponseData> data) {
                Message msg = handler.obtainMessage();
                if (resultCode == BaseResponse.RESPONSE_CODE_OK) {
                    msg.what = 401;
                    msg.obj = albumId;
                } else {
                    msg.what = 402;
                    // An empty or null server message is replaced by a fixed failure text for the
                    // toast.
                    if (message == null || message.length() <= 0) {
                        msg.obj = "删除课程失败";
                    } else {
                        msg.obj = message;
                    }
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Broadcasts the album's new completed count. It falls back to BaseActivity.currentActivity()
     * when the fragment is detached, because static hooks can run at such times; if neither is
     * available, nothing is sent.
     */
    private void sendCompleteCountChanged(long albumId, int count) {
        Intent intent = new Intent();
        intent.setAction("com.welrovex.jdxk.albumcompletecountchange");
        intent.putExtra("albumId", albumId);
        intent.putExtra("count", count);
        if (getActivity() == null) {
            if (BaseActivity.currentActivity() != null) {
                BaseActivity.currentActivity().sendBroadcast(intent);
            }
        } else {
            getActivity().sendBroadcast(intent);
        }
    }

    @Override
    public void onComplete() {
        // Each finished page advances pageCount before MSG_END is posted.
        pageCount++;
        handler.sendEmptyMessage(MSG_END);
    }

    @Override
    public void showPermissionDialog(String reason) {
        // The reason string travels as the message object of a MSG_FAIL message.
        Message msg = handler.obtainMessage();
        msg.obj = reason;
        msg.what = MSG_FAIL;
        handler.sendMessage(msg);
    }

    @Override
    public void onError() {
        // Errors also advance pageCount, then post MSG_RESET.
        pageCount++;
        handler.sendEmptyMessage(MSG_RESET);
    }

    @Override
    public void onRefresh() {
        if (instance == null) {
            return;
        }

        // Clears the manager's data and redraws the empty list before deciding between the
        // logged-out empty view and a fresh first-page refresh.
        albumManager.reset();
        adapter.setAlbums(albumManager.getAlbums());
        adapter.notifyDataSetChanged();
        if (!AppConfig.getInstance().isLoggedIn()) {
            handler.sendEmptyMessage(MSG_RESET);
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            pageCount = 0;
            pageIndex = 0;
            albumManager.refresh(this);
        }
    }
}
