/*
 * Shows the detail screen for one album: it fetches the album over the network, then builds a
 * three-tab pager (course list, comments, description) under a header with the cover, price bar,
 * rating and buy, share and collect actions. Network callbacks post numbered messages to a
 * handler, and handleMessage applies them to the views. Codes 105 and 106 carry the detail load
 * result, and 107 to 109 carry the private-album password flow. The tab fragments report list
 * scrolling through HeaderScrollListener, and onScroll and onScrollChanged move the header up with
 * the list, pinning it once the price bar or tab strip passes the header's first top. A broadcast
 * receiver registered during first setup and removed in onDestroy keeps login, purchase and
 * collect state in sync; setupPage can only run after the album has loaded, because the fragments
 * are built from album.type and album.hasBought.
 */
package com.welrovex.jdxk.activity.course;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.GiveShareActivity;
import com.welrovex.jdxk.activity.MainActivity;
import com.welrovex.jdxk.activity.TeacherActivity;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.pay.PayActivity;
import com.welrovex.jdxk.activity.user.LoginFirstActivity;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.fragment.AlbumCommentFragment;
import com.welrovex.jdxk.fragment.AlbumCoursesFragment;
import com.welrovex.jdxk.fragment.AlbumDescriptionFragment;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.listener.ThrottledClickListener;
import com.welrovex.jdxk.manager.ActionReporter;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.manager.CollectManager;
import com.welrovex.jdxk.manager.CourseDownloader;
import com.welrovex.jdxk.manager.ImageFetcher;
import com.welrovex.jdxk.manager.ImageFetcher3;
import com.welrovex.jdxk.manager.PayManager;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetAlbumDetailData;
import com.welrovex.jdxk.net.data.JoinPrivateAlbumData;
import com.welrovex.jdxk.utils.BitmapUtils;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.utils.SharedPrefs;
import com.welrovex.jdxk.utils.ToastHelper;
import com.welrovex.jdxk.widget.ChooseSortPopup;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.group.GroupJoinDialog;
import com.welrovex.jdxk.widget.viewpager.tabscroll.HeaderScrollListener;
import com.welrovex.jdxk.widget.viewpager.tabscroll.PagerSlidingTabStrip;
import com.welrovex.jdxk.widget.viewpager.tabscroll.ScrollTabHolderFragment;
import com.welrovex.jdxk.widget.viewpager.tabscroll.ScrollTabPagerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class AlbumActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, MessageCallback, HeaderScrollListener {
    /**
     * Message codes for the private-album join result and for reopening the password dialog. The
     * detail result (105, 106) and finishing (204) use bare literals in handleMessage.
     */
    private static final int LOAD_SECRET_SUCCESS = 107;
    private static final int LOAD_SECRET_ERROR = 108;
    private static final int SHOW_SECRET_ALBUM_DIALOG = 109;

    private ImageView levelIcon, shareIcon;
    private TextView viewCountText;
    private ImageView collectIcon, coverImage,subscribeTagIcon;
    private LinearLayout giveShareLayout;
    private TextView albumNameText, authorNameText, watchedCountText, originalPriceText;
    private RelativeLayout priceLayout;
    private TextView categoryNameText;
    private TextView getAllText;
    private ViewPager viewPager;
    private View loadingView;
    private LinearLayout refreshLayout;
    private FrameLayout loadingLayout;
    private ScrollTabHolderFragment tabHolders[];
    private String tabTitles[];
    private PagerSlidingTabStrip tabStrip;
    private String tabKeys[];
    private Button getAllButton;
    private TextView giveOneText;
    private RatingBar ratingBar;
    private LinearLayout headerLayout;
    private Album album;
    private long albumId;
    private String pvid;
    private ScrollTabPagerAdapter adapter;
    private AlbumStateReceiver stateReceiver;
    private Fragment coursesFragment, descriptionFragment, commentFragment;
    private JoinPrivateAlbumData joinRequestData;
    private BaseRequest joinRequest,detailRequest;
    private Dialog secretDialog;
    private long loginUid,jumpUid;
    private String wxUnionId;
    /**
     * Read and cleared in logTabSwitch; while true, the next page change is logged as a tab tap
     * instead of a swipe.
     */
    private boolean isTabClick = false;  //是否点击切换tab
    /**
     * headerMaxHeight is first read in readHeaderDimens and recomputed by updateHeaderHeight.
     * headerOffset is negative and is the lowest translation onScroll allows. currentPosition is
     * the page that last got onPageShow.
     */
    private int headerMaxHeight,headerOffset,coverSize,currentPosition = 0,albumType;
    /**
     * Added to the scroll offset while the first list row is visible; at 0 it also makes onScroll
     * ignore the first callback after a page change.
     */
    private int firstItemOffset = 0;

    /**
     * Set in onPageSelected and cleared by the next onScroll or onScrollChanged, so one stale
     * scroll report from the newly shown page doesn't move the header.
     */
    private boolean isPageScrolling = false;

    /**
     * Callbacks from network requests post here, so the view work in handleMessage runs on the
     * thread that built the activity.
     */
    private Handler handler = new WeakHandlers.WeakHandler(this);
    /**
     * Screen y of the header, measured on the first scroll callback; 0 means not measured yet.
     */
    private int headerTop = 0;
    /**
     * isJump comes from the "jump" extra. shareReported makes the give-share exposure report go
     * out once per activity instance.
     */
    private boolean isJump=false,shareReported=false;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Detail loaded. On the first load the tabs don't exist yet, so setupPage binds views
            // and builds fragments; later reloads (retry tap, user change, course purchase) only
            // refresh. setupPage must come before onAlbumLoaded because refreshAlbumViews writes
            // to the bound views.
            case 105: {
                if(tabHolders == null || tabHolders.length <= 0) {
                    loadingView.setVisibility(View.GONE);
                    setupPage();
                }
                onAlbumLoaded(album);
                if(coursesFragment instanceof AlbumCoursesFragment)
                    ((AlbumCoursesFragment)coursesFragment).setAlbum(album);
                break;
            }
            // Detail failed. If nothing was loaded yet, an empty Album carrying only the id is
            // created. The loading frame is swapped for the tap-to-retry layout and the message
            // from the callback is toasted.
            case 106: {
                if(album == null)
                    album = new Album();
                album.id = albumId;
                loadingLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                ToastHelper.showToast(this, (String) msg.obj);
                break;
            }
            // Join succeeded: close the loading and password dialogs and set hasJoin locally, so
            // refreshAlbumViews takes the joined-private branch and hides the buy bar.
            case LOAD_SECRET_SUCCESS: {
                loadingDialog.dismiss();
                if (secretDialog != null && secretDialog.isShowing())
                    secretDialog.dismiss();
                album.hasJoin = true;
                if(coursesFragment instanceof AlbumCoursesFragment)
                    ((AlbumCoursesFragment)coursesFragment).onAlbumBought();
                refreshAlbumViews();
                break;
            }
            // Join failed: toast the reason, then reopen the password dialog 400 ms later, since
            // it was dismissed when the password was submitted.
            case LOAD_SECRET_ERROR: {
                loadingDialog.dismiss();
                ToastHelper.showToast(this, (String) msg.obj);
                handler.sendEmptyMessageDelayed(SHOW_SECRET_ALBUM_DIALOG, 400);
                break;
            }
            // The dialog is built once and reused afterwards; any exception from show is caught
            // and printed.
            case SHOW_SECRET_ALBUM_DIALOG: {
                if(secretDialog == null)
                    showSecretDialog();
                else {
                    try {
                        secretDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // Finishes the screen the same way as the back button.
            case 204: {
                finishWithResult();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When restored from saved state with fragments already re-added by the fragment manager,
        // the activity restarts itself with the same intent and finishes. The fragments are then
        // always built fresh by setupFragments instead of being restored without the album data.
        if (savedInstanceState != null && getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > 0 ) {
            Intent intent=getIntent();
            intent.setClass(this,AlbumActivity.class);
            startActivity(intent);
            finish();
        }else{
            setContentView(R.layout.activity_album);
            loadingView = findViewById(R.id.loading);
            refreshLayout=(LinearLayout)findViewById(R.id.refresh_layout);
            loadingLayout=(FrameLayout) findViewById(R.id.layout_loading);
            // Retry tap: restart the detail request and swap the retry layout back to the loading
            // frame.
            refreshLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAlbumDetail();
                    refreshLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            });

            pendingTag = "课单详情页";
            Intent intent = getIntent();
            // albumId defaults to -1 when the extra is missing. An album passed in the intent is
            // only a preliminary value; a successful detail load replaces it.
            albumType = intent.getIntExtra("albumtype", 0);
            albumId = intent.getLongExtra("albumId", -1);
            album = (Album)intent.getSerializableExtra("album");
            pvid = intent.getStringExtra("pvid");
            isJump = intent.getBooleanExtra("jump",false);
            jumpUid = getIntent().getLongExtra("jumpUid", -1);
            // The last login's uid and WeChat union id; setupPage compares them with jumpUid when
            // the screen was opened via "jump".
            loginUid = SharedPrefs.getInstance().getLong("last_login", "uid", -1);
            wxUnionId = SharedPrefs.getInstance().getString("last_login", "wxUnionId", "");
            readHeaderDimens();
            //刷新状态
            loadAlbumDetail();
            ActionReporter.getInstance().reportViewAlbumDetail(albumId);
        }
    }

    /**
     * Runs once, from message 105, when no tabs exist. The relogin prompt appears only when the
     * screen was opened with "jump" and a jumpUid, the user is logged in, that uid differs from
     * the logged-in one, and no WeChat union id is stored.
     */
    private void setupPage() {
        if(stateReceiver == null)
            registerStateReceiver();
        bindViews();
        setupFragments();
        hideLoading();
        if (isJump) {
            if (AppConfig.getInstance().isLoggedIn()) {
                if (jumpUid != -1 && loginUid != jumpUid && TextUtils.isEmpty(wxUnionId)) {
                    CommonUtils.showReloginDialog(this,"您当前已经使用手机号登录精雕细课，与微信中的账号不同，您可以使用微信登录将账号切换到同一个账号。");
                }
            }
        }
    }

    /**
     * The offset is negated so it can serve as the lower bound for the header translation in
     * onScroll. This max height is the full value before updateHeaderHeight subtracts any hidden
     * rows.
     */
    private void readHeaderDimens() {
        headerMaxHeight = getResources().getDimensionPixelSize(R.dimen.max_header_height);
        headerOffset=-getResources().getDimensionPixelSize(R.dimen.header_offset_dis);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only once the tabs exist. If PayManager reports the key "a_" + albumId as paid, the buy
        // button and price bar are hidden, the album is marked bought, the header is shrunk and
        // the courses fragment is told.
        if(tabHolders != null && tabHolders.length > 0) {
            tabHolders[viewPager.getCurrentItem()].onPageShow();
            if(album != null) {
                if(PayManager.getInstance().isPaid("a_" + albumId)) {
                    getAllButton.setVisibility(View.GONE);
                    album.hasBought = true;
                    priceLayout.setVisibility(View.GONE);
                    updateHeaderHeight();
                    ScrollTabHolderFragment descriptionHolder = (ScrollTabHolderFragment) coursesFragment;
                    if (descriptionHolder instanceof AlbumCoursesFragment) {
                        AlbumCoursesFragment fragment = (AlbumCoursesFragment)descriptionHolder;
                        fragment.onAlbumBought();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: the visible page is told it is hidden.
        if(tabHolders != null && tabHolders.length > 0)
            tabHolders[viewPager.getCurrentItem()].onPageHide();
    }

    /**
     * Creates the receiver if needed and subscribes it to the five actions handled in
     * AlbumStateReceiver; it is paired with unregisterStateReceiver in onDestroy.
     */
    private void registerStateReceiver() {
        if(stateReceiver == null)
            stateReceiver = new AlbumStateReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.jdxk.changeuser");
        filter.addAction("com.welrovex.jdxk.buynewcourse");
        filter.addAction("com.welrovex.jdxk.buynewalbum");
        filter.addAction("com.welrovex.jdxk.albumcollectstatechange");
        filter.addAction("com.welrovex.jdxk.coursecollectstatechange");
        registerReceiver(stateReceiver, filter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
     * that case is caught and ignored.
     */
    private void unregisterStateReceiver() {
        if(stateReceiver != null) {
            try {
                unregisterReceiver(stateReceiver);
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterStateReceiver();
        super.onDestroy();
        // Clears the static popup instance so it doesn't outlive this screen.
        ChooseSortPopup.instance = null;
    }

    /**
     * Needs a loaded album, because it reads album.type and album.hasBought. For type 2 the
     * description comes first; for every other type the course list comes first. Each fragment's
     * setPosition matches its index in tabHolders so that its scroll callbacks carry the page
     * index onScroll compares with the current item. tabKeys is replaced only for type 2; the
     * default order set in bindViews already matches the other layout.
     */
    private void setupFragments() {
        coverSize = (int)getResources().getDimension(R.dimen.size_100dip);

        CourseDownloader.getInstance().clearCoursePaths();
        tabHolders = new ScrollTabHolderFragment[3];

        descriptionFragment = AlbumDescriptionFragment.newInstance(albumId);
        ((AlbumDescriptionFragment)descriptionFragment).setOnlineStudy(album.hasBought);
        coursesFragment = AlbumCoursesFragment.newInstance(albumId,albumType);
        commentFragment=AlbumCommentFragment.newInstance(albumId,albumType);
        if(album.type == 2) {
            ((ScrollTabHolderFragment)descriptionFragment).setPosition(0);
            ((ScrollTabHolderFragment)coursesFragment).setPosition(1);
            ((ScrollTabHolderFragment)commentFragment).setPosition(2);
            tabHolders[0] = (ScrollTabHolderFragment) descriptionFragment;
            tabHolders[1] = (ScrollTabHolderFragment) coursesFragment;
            tabHolders[2] = (ScrollTabHolderFragment) commentFragment;
            tabTitles = new String[]{"简介", "课程列表", "用户评价"};
            tabKeys = new String[]{"description", "courselist", "comment"};
        } else {
            ((ScrollTabHolderFragment)descriptionFragment).setPosition(2);
            ((ScrollTabHolderFragment)coursesFragment).setPosition(0);
            ((ScrollTabHolderFragment)commentFragment).setPosition(1);
            tabHolders[0] = (ScrollTabHolderFragment) coursesFragment;
            tabHolders[1] = (ScrollTabHolderFragment) commentFragment;
            tabHolders[2] = (ScrollTabHolderFragment) descriptionFragment;
            tabTitles = new String[]{"课程列表", "用户评价", "简介"};
        }

        // The adapter holds the tab fragments and is handed this activity as the header scroll
        // listener, so page scrolling arrives in onScroll and onScrollChanged.
        adapter = new ScrollTabPagerAdapter(getSupportFragmentManager(), this, viewPager, tabHolders);
        adapter.setTitles(tabTitles);
        viewPager.addOnPageChangeListener(this);
        // With three pages, a limit of 3 keeps every page attached, so each keeps its list
        // position and scroll listener when tabs are switched.
        viewPager.setOffscreenPageLimit(3);
        adapter.setHeaderScrollListener(this);
        viewPager.setAdapter(adapter);

        setupTabStrip();
        updateGiveShare();

    }

    /**
     * The give-share row shows only for an album with a positive shareFreeId that hasn't been
     * bought, and the exposure is reported once. The header height is always recomputed, since
     * this row's visibility changes headerMaxHeight.
     */
    private void updateGiveShare(){
        if(album.shareFreeId > 0 && !album.hasBought) {
            giveShareLayout.setVisibility(View.VISIBLE);
            if(!shareReported) {
                ActionReporter.getInstance().reportOne2OneShow(this,albumId, "album");
                shareReported=true;
            }
        } else {
            giveShareLayout.setVisibility(View.GONE);
        }
        updateHeaderHeight();
    }

    /**
     * Estimates how many pixels a page's list has scrolled. With row 0 visible it is -top +
     * firstItemOffset, so top -120 gives 120. Otherwise it counts firstVisibleItem - 2 rows at the
     * height of the visible row, adds headerMaxHeight and the part of the visible row scrolled
     * off. For example, row 5 with height 200 at top -50 and headerMaxHeight 600 gives 50 + 600 +
     * 600 = 1250.
     */
    public int computeScrollOffset(AbsListView view) {
        int scrollOffset = 0;
        View firstVisibleView = view.getChildAt(0);
        if (firstVisibleView != null) {
            int top = firstVisibleView.getTop();
            int firstVisibleItem = view.getFirstVisiblePosition();
            if (firstVisibleItem == 0) {
                scrollOffset = -top + firstItemOffset;
            } else {
                int offset = firstVisibleItem - 2;
                scrollOffset = -top + firstVisibleView.getHeight() * offset + headerMaxHeight;
            }
        }
        return scrollOffset;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    /**
     * Hide and show calls go out only when the page really changes and only to BaseFragment pages.
     * isPageScrolling is set so the new page's next scroll report is ignored. The new page's
     * listener then gets the visible header height (height plus its translation, which is zero or
     * negative) so its list can line up. valueAt(position) assumes the listeners are stored in
     * page order; any exception, such as a page whose listener isn't registered yet, is swallowed.
     */
    @Override
    public void onPageSelected(int position) {
        if(currentPosition!=position) {
            if(tabHolders[currentPosition] instanceof BaseFragment)
                tabHolders[currentPosition].onPageHide();
            if(tabHolders[position] instanceof BaseFragment)
                tabHolders[position].onPageShow();
            currentPosition=position;
        }
        logTabSwitch(position);
        tabStrip.onPageSelected(position);
        isPageScrolling = true;
        try {
            HeaderScrollListener listener = adapter.getListeners().valueAt(position);
            listener.onScrollChanged((int) (headerLayout.getHeight() + ViewHelper.getTranslationY(headerLayout)),priceLayout.getVisibility());
        } catch (Exception e) {

        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        tabStrip.onPageScrollStateChanged(state);
    }

    /**
     * Called with the header translation a page wants. The header moves up by maxScrollY, then is
     * pinned at -album_header_height if the price bar (or the tab strip when the price bar is
     * gone) has moved above the header's first measured top.
     */
    @Override
    public void onScrollChanged(int maxScrollY, int parentHeight) {
        isPageScrolling = false;
        ViewHelper.setTranslationY(headerLayout, -maxScrollY);
        int[] location = new int[2];
        if (priceLayout.getVisibility() == View.GONE) {
            tabStrip.getLocationOnScreen(location);
        } else {
            priceLayout.getLocationOnScreen(location);
        }
        int x = location[0];
        int y = location[1];

        if (headerTop == 0) {
            int[] location1 = new int[2];
            headerLayout.getLocationOnScreen(location1);
            headerTop = location1[1];
        }
        if (y < headerTop) {
            ViewHelper.setTranslationY(headerLayout, -getResources().getDimension(R.dimen.album_header_height));
        }
    }

    /**
     * Only the current page may move the header. Right after a page change with firstItemOffset 0,
     * the first callback only clears the flag. Otherwise the translation is max(-offset,
     * headerOffset). With headerOffset -400, an offset of 300 gives -300 and an offset of 900 is
     * capped at -400. Then the same pinning check as in onScrollChanged runs.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int totalItemCount, int pagePosition, int position) {
        if (viewPager.getCurrentItem() == position) {
            if (firstItemOffset == 0 && isPageScrolling) {
                isPageScrolling = false;
            } else {
                isPageScrolling = false;
                int maxScrollY = Math.max(-computeScrollOffset(view), headerOffset);
                ViewHelper.setTranslationY(headerLayout, maxScrollY);
                int[] location = new int[2];
                if (priceLayout.getVisibility() == View.GONE) {
                    tabStrip.getLocationOnScreen(location);
                } else {
                    priceLayout.getLocationOnScreen(location);
                }
                int x = location[0];
                int y = location[1];

                if (headerTop == 0) {
                    int[] location1 = new int[2];
                    headerLayout.getLocationOnScreen(location1);
                    headerTop = location1[1];
                }
                if (y < headerTop) {
                    ViewHelper.setTranslationY(headerLayout, -getResources().getDimension(R.dimen.album_header_height));
                }
            }
        }
    }

    /**
     * Stores the album and refreshes the views. A private album the user hasn't joined gets the
     * password dialog, which is created once and reshown if hidden. The give-share row is
     * refreshed last.
     */
    public void onAlbumLoaded(Album album) {
        this.album = album;
        refreshAlbumViews();

        if (album.isPrivate && !album.hasJoin) {
            if (secretDialog == null) {
                showSecretDialog();
            } else if (!secretDialog.isShowing()) {
                secretDialog.show();
            }
        }

        updateGiveShare();
    }

    /**
     * Only resets the header translation to 0.
     */
    public void cancelRequests() {
        ViewHelper.setTranslationY(headerLayout,0.0f);
    }

    /**
     * The dialog isn't cancelable, so it can only be left through the sure button (submit) or the
     * cancel button (which closes the screen). It is shown before its content is set. The cleared
     * NOT_FOCUSABLE and ALT_FOCUSABLE_IM flags let the EditText in this custom content take focus
     * and keyboard input, and the keyboard is requested visible at once.
     */
    private void showSecretDialog() {
        View view= LayoutInflater.from(this).inflate(R.layout.secret_album_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText tokenEdit = (EditText)view.findViewById(R.id.et_token);
        secretDialog = builder.create();
        secretDialog.setCancelable(false);
        secretDialog.show();
        secretDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        secretDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        view.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty password keeps the dialog open with a prompt; a non-empty one closes it
                // and starts the join request.
                if(tokenEdit.getText() != null && tokenEdit.getText().toString().length() > 0){
                    secretDialog.dismiss();
                    showPermissionDialog(tokenEdit.getText().toString());
                }else{
                    ToastHelper.showToast(AlbumActivity.this, "请输入密码");
                }
            }
        });
        view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                secretDialog.dismiss();
                finish();
            }
        });
        secretDialog.setContentView(view);
        // The width is applied after setContentView, on the dialog window's layout params.
        Window secretWindow = secretDialog.getWindow();
        WindowManager.LayoutParams layoutParams = secretWindow.getAttributes();
        layoutParams.width = (int)getResources().getDimension(R.dimen.dialog_width);
        secretWindow.setAttributes(layoutParams);
    }

    /**
     * The first call builds the join request; later calls write the new albumId and token into the
     * same data object and call retry. The response is posted to the handler, where status 0 means
     * success; any other status carries the server message, or a fallback text when it is empty.
     */
    private void showPermissionDialog(final String token) {
        showLoading();
        if(joinRequest == null || joinRequestData == null) {
            joinRequestData = new JoinPrivateAlbumData();
            joinRequestData.albumId = albumId;
            joinRequestData.token = token;
            joinRequest = ApiService.getInstance().joinPrivateAlbum(joinRequestData, new BaseRequest.BaseResponseListener<BaseResponseData>(){
                @Override
                public void onResponse(BaseRequestData request, int status, String msg, BaseResponse<BaseResponseData> response) {
                    if(status == 0) {
                        handler.sendEmptyMessage(LOAD_SECRET_SUCCESS);
                    } else {
                        Message message = handler.obtainMessage();
                        message.what = LOAD_SECRET_ERROR;
                        message.obj = (msg == null || msg.length() <= 0) ? "加入课单失败" : msg;
                        handler.sendMessage(message);
                    }
                }
            });
            addRequest(joinRequest);
        } else {
            joinRequestData.albumId = albumId;
            joinRequestData.token = token;
            joinRequest.retry();
        }
    }

    /**
     * The first call builds the detail request (id -1, pageSize 1, with the pvid from the intent).
     * Later calls cancel the request in flight and retry the same request object.
     */
    private void loadAlbumDetail() {
        if(detailRequest != null) {
            detailRequest.cancelRequest();
            detailRequest.retry();
        } else {
            GetAlbumDetailData data = new GetAlbumDetailData();
            data.albumId = albumId;
            data.id = -1;
            data.pageSize = 1;
            data.pvid = pvid;
            detailRequest = ApiService.getInstance().getAlbumDetail(data, new BaseRequest.BaseResponseListener<GetAlbumDetailData.AlbumDetailData>() {
                @Override
                public void onResponse(BaseRequestData request, int status, String msg, BaseResponse<GetAlbumDetailData.AlbumDetailData> response) {
                    if (status == BaseResponse.RESPONSE_CODE_OK) {
                        // The field is written from the callback before message 105 is posted;
                        // handleMessage then reads it.
                        album = response.data.album;
                        handler.sendEmptyMessage(105);
                    } else {
                        Message message = handler.obtainMessage();
                        message.what = 106;
                        if (msg != null && msg.length() > 0)
                            message.obj = msg;
                        else
                            message.obj = getResources().getString(R.string.load_course_error);
                        handler.sendMessage(message);
                    }
                }
            });
            addRequest(detailRequest);
        }
    }

    /**
     * Needs bound views, so it runs only after bindViews. The comment fragment gets the album only
     * once the tabs exist.
     */
    private void refreshAlbumViews() {
        if(album != null && tabHolders != null && tabHolders.length >= 2){
            if(commentFragment!=null&&commentFragment instanceof AlbumCommentFragment){
                ((AlbumCommentFragment)commentFragment).setAlbum(album);
            }
        }
        hideLoading();
        refreshCollectIcon();
        categoryNameText.setText(album.categoryName);
        albumNameText.setText(album.name);
        authorNameText.setText(album.author);
        findViewById(R.id.name_icon).setVisibility(View.VISIBLE);
        // Only a TEACHER author name opens the teacher page, passing album.userId.
        if(album.userType != null && album.userType.equals("TEACHER")) {
            authorNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(AlbumActivity.this,"Album_teacher");
                    Intent intent = new Intent(AlbumActivity.this, TeacherActivity.class);
                    intent.putExtra("teacherId", album.userId);
                    AlbumActivity.this.startActivity(intent);
                }
            });
        }

        if(album.elite) {
            levelIcon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.album_elite_icon));
        } else {
            levelIcon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.album_renqi_icon));
        }

        // Prices are stored in fen. payPrice 1990 gives 19.9, shown as "￥" plus the two-decimal
        // value; zero or less shows the free add-to-bought label.
        double zongjia_f = (double)album.payPrice / 100.0;
        if(zongjia_f <= 0){
            getAllButton.setText("免费加到已购");
        }else{
            getAllButton.setText("￥" + CommonUtils.formatTwoDecimals(zongjia_f));
        }

        // If the album was bought and not deleted, the bar is hidden. A joined private album shows
        // the free label only when its purchase was deleted, and otherwise hides the bar. Anything
        // else shows the buy button: type 2 shows the subscribe text with the planned course count
        // (strike-through cleared), and other types show the original price struck through when
        // totalPrice is positive.
        if(album.hasBought && !album.hasDelete) {
            getAllButton.setText("免费加到已购");
            getAllButton.setVisibility(View.INVISIBLE);
            priceLayout.setVisibility(View.GONE);
            updateHeaderHeight();
        } else if(album.isPrivate && album.hasJoin) {
            if (album.hasDelete) {
                getAllButton.setText("免费加到已购");
                priceLayout.setVisibility(View.VISIBLE);
                getAllButton.setVisibility(View.VISIBLE);
                subscribeTagIcon.setVisibility(View.INVISIBLE);
                getAllText.setVisibility(View.INVISIBLE);
            } else {
                getAllButton.setVisibility(View.INVISIBLE);
                priceLayout.setVisibility(View.GONE);
            }
        } else {
            getAllButton.setVisibility(View.VISIBLE);
            if(album.type == 2) {
                subscribeTagIcon.setVisibility(View.VISIBLE);
                getAllText.setVisibility(View.VISIBLE);
                originalPriceText.setVisibility(View.VISIBLE);
                getAllText.setText("立即订阅");
                originalPriceText.setText("总共" + album.planCourseCount + "课");
                originalPriceText.getPaint().setFlags(originalPriceText.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                subscribeTagIcon.setVisibility(View.GONE);
                double yuanjia = album.totalPrice / 100.0;
                if (yuanjia <= 0) {
                    findViewById(R.id.get_all_text).setVisibility(View.GONE);
                    originalPriceText.setVisibility(View.GONE);
                } else {
                    findViewById(R.id.get_all_text).setVisibility(View.VISIBLE);
                    priceLayout.setVisibility(View.VISIBLE);
                    originalPriceText.setText("原价￥" + CommonUtils.formatTwoDecimals(yuanjia));
                    originalPriceText.setVisibility(View.VISIBLE);
                    originalPriceText.getPaint().setFlags(originalPriceText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
        }

        // Type 3 albums load the cover through ImageFetcher and all others through ImageFetcher3,
        // both with the URL width set to coverSize; failures are printed.
        try {
            if(albumType==3) {
                ImageFetcher.getInstance().fetchImage(coverImage, BitmapUtils.addImageWidthParam(album.cover, coverSize), coverSize, R.drawable.course_item_bg, false);
            }else {
                ImageFetcher3.getInstance().fetchImage(coverImage, BitmapUtils.addImageWidthParam(album.cover, coverSize), coverSize, R.drawable.course_item_bg, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        watchedCountText.setText("(" + album.feedbackNum + ")");
        viewCountText.setText(album.viewCount+"");
        // star_10 is the rating times ten, truncated, and star_10 - starI * 10 is the tenths
        // digit. A tenths digit of 8 or more rounds up a whole star (3.9 gives 39 - 30 = 9, so 4).
        // A digit of 3 to 7 keeps starI with the flag true (3.5 gives 3, true). A digit of 2 or
        // less rounds down (3.2 gives 3). Ratings below 1 hide the bar and the count.
        int star_10 = (int) (album.feedbackStar * 10.0);
        int starI = (int) album.feedbackStar;
        if(starI < 1) {
            ratingBar.setVisibility(View.INVISIBLE);
            watchedCountText.setVisibility(View.INVISIBLE);
        } else {
            ratingBar.setVisibility(View.VISIBLE);
            watchedCountText.setVisibility(View.VISIBLE);
            if(star_10 - starI * 10 >= 8) {
                ratingBar.setRating(starI+1, false);
            } else if(star_10 - starI * 10 > 2) {
                ratingBar.setRating(starI, true);
            } else {
                ratingBar.setRating(starI,false);
            }
        }
    }

    /**
     * An album counts as not collected when the server flag and CollectManager's local collect are
     * both false, or when it is marked locally uncollected. The same test is used in onClick and
     * finishWithResult.
     */
    private void refreshCollectIcon() {
        if(album != null && collectIcon != null) {
            if((!album.hasCollect && !CollectManager.getInstance().isCollected("a_" + albumId)) || CollectManager.getInstance().isUncollected("a_" + albumId)) {
                collectIcon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icon_collects));
            } else {
                collectIcon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icon_collected));
            }
        }
    }

    /**
     * Must run before setupFragments, which attaches the adapter to viewPager, and before
     * refreshAlbumViews. The default tabKeys order matches the non-type-2 tab layout.
     */
    private void bindViews() {

        levelIcon = (ImageView)findViewById(R.id.icon_renqi);
        viewCountText = (TextView)findViewById(R.id.renqi);
        getAllText = (TextView)findViewById(R.id.get_all_text);
        subscribeTagIcon=(ImageView) findViewById(R.id.subscribe_tag);
        categoryNameText = (TextView)findViewById(R.id.category_name);
        headerLayout = (LinearLayout)findViewById(R.id.header);
        tabStrip = (PagerSlidingTabStrip)findViewById(R.id.show_tabs);
        tabKeys = new String[]{"courselist", "comment", "description"};

        collectIcon = (ImageView)findViewById(R.id.collect);
        collectIcon.setOnClickListener(this);

        shareIcon = (ImageView)findViewById(R.id.title_right);
        shareIcon.setVisibility(View.VISIBLE);
        shareIcon.setOnClickListener(this);

        coverImage = (ImageView)findViewById(R.id.cover);
        albumNameText = (TextView)findViewById(R.id.album_name);
        authorNameText = (TextView)findViewById(R.id.author_name);

        getAllButton = (Button)findViewById(R.id.get_all);
        // Buy taps go through ThrottledClickListener's onThrottledClick into onBuyClick.
        getAllButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                onBuyClick();
            }
        });

        priceLayout = (RelativeLayout)findViewById(R.id.price_layout);

        giveShareLayout = (LinearLayout) findViewById(R.id.aa_ll_give_share_root);

        originalPriceText = (TextView)findViewById(R.id.original_price);

        findViewById(R.id.title_left).setOnClickListener(this);
        ((TextView)findViewById(R.id.title_text)).setText("课程详情");

        findViewById(R.id.loading).setVisibility(View.VISIBLE);

        watchedCountText = (TextView)findViewById(R.id.watched_count);

        giveOneText = (TextView)findViewById(R.id.aa_tv_give_one);
        giveOneText.setOnClickListener(this);

        ratingBar = (RatingBar)findViewById(R.id.ratingbar);

        viewPager = (ViewPager)findViewById(R.id.viewpager);
    }

    private void setupTabStrip() {
        tabStrip.setShouldExpand(true);
        tabStrip.setIndicatorColorResource(R.color.selected);
        tabStrip.setUnderlineColorResource(R.color.selected);
        tabStrip.setCheckedTextColorResource(R.color.selected);
        tabStrip.setViewPager(viewPager);
    }

    /**
     * Opened via "jump": MainActivity is started as the new root of a cleared task. Otherwise
     * result 101 carries the album id and its current collect state, using the same test as
     * refreshCollectIcon, with false when no album exists.
     */
    private void finishWithResult() {
        if (isJump) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("id", albumId);
            if(album == null || ((!album.hasCollect && !CollectManager.getInstance().isCollected("a_" + album.id)) || CollectManager.getInstance().isUncollected("a_" + album.id)))
                intent.putExtra("collect", false);
            else
                intent.putExtra("collect", true);
            setResult(101, intent);
        }
        finish();
    }

    /**
     * Always logs the buy event. A private album adds to bought for free only once joined; an
     * unjoined one does nothing. A free album, or one bought and then deleted, is added to bought
     * for free after setting the pay order key. Any other album opens PayActivity with type 1.
     * With no album, only the event is logged.
     */
    private void onBuyClick() {
        HashMap<String, String> params = new HashMap<>();
        params.put("type","album");
        MobclickAgent.onEvent(AlbumActivity.this,"Album_buy",params);
        if(album != null && album.isPrivate) {
            if (album.isPrivate && album.hasJoin) {
                PayManager.getInstance().setPayOrderKey("a_" + album.id);
                new GroupJoinDialog(this).addToBought(album.id, 1);
            }
        } else if(album != null && ((album.payPrice / 100.0) <= 0 || (album.hasBought && album.hasDelete))) {
            MobclickAgent.onEvent(AlbumActivity.this,"Album_free");
            PayManager.getInstance().setPayOrderKey("a_" + album.id);
            new GroupJoinDialog(this).addToBought(album.id, 1);
        } else if(album != null) {
            Intent intent = new Intent(this, PayActivity.class);
            intent.putExtra("id", albumId);
            intent.putExtra("type", 1);
            intent.putExtra("teacherName", album.author);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 shows an error only when "success" is explicitly false; a missing extra
        // defaults to true and shows nothing.
        if(requestCode == 100) {
            if(data != null && !data.getBooleanExtra("success",true)){
                ToastHelper.showToast(this,getResources().getString(R.string.load_course_error));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.title_left: {
                finishWithResult();
                break;
            }
            // Calls collect or uncollect based on the combined state. The icon isn't changed here;
            // the receiver redraws it when an albumcollectstatechange broadcast with this album's
            // key arrives.
            case R.id.collect: {
                if(album != null) {
                    if((!album.hasCollect && !CollectManager.getInstance().isCollected("a_" + album.id)) || CollectManager.getInstance().isUncollected("a_" + album.id))
                        CollectManager.getInstance().collectAlbum(albumId);
                    else
                        CollectManager.getInstance().cancelAlbumCollect(albumId);
                }
                break;
            }
            case R.id.title_right: {
                if(album != null){
                    MobclickAgent.onEvent(AlbumActivity.this,"Album_share");
                    new ShareDialog(this, 1, album.cover, album.name, albumId).show();
                }
                break;
            }
            // Logged-in users open the give-share screen with the album and its shareFreeId;
            // others go to login. The click is reported in both cases.
            case R.id.aa_tv_give_one: {
                if (AppConfig.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(AlbumActivity.this, GiveShareActivity.class);
                    intent.putExtra("type", "1");
                    intent.putExtra("dec_obj", album);
                    intent.putExtra("shareFreeId",album.shareFreeId);
                    startActivity(intent);
                }else{
                    startActivity(new Intent(this, LoginFirstActivity.class));
                }
                ActionReporter.getInstance().reportOne2OneClick(this,albumId,"album");
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the title back button, so the caller always gets the collect
        // result.
        finishWithResult();
    }

    /**
     * Starts from the full header height and subtracts the price bar and give-share heights when
     * those rows are GONE; INVISIBLE rows still count. For example, 600 with a 100 px price bar
     * gone and an 80 px share row gone gives 420. The current page's listener then gets the
     * visible header height, guarded by the adapter existing and the index being within range.
     */
    private void updateHeaderHeight() {
        headerMaxHeight = (int)getResources().getDimension(R.dimen.max_header_height);
        if(priceLayout.getVisibility()==View.GONE){
            headerMaxHeight -= (int)getResources().getDimension(R.dimen.album_price_layout_height);
        }
        if(giveShareLayout.getVisibility()==View.GONE){
            headerMaxHeight -= (int)getResources().getDimension(R.dimen.album_give_share_layout);
        }
        int currentPosition=viewPager.getCurrentItem();
        if(adapter==null||adapter.getListeners()==null){
            return;
        }
        SparseArrayCompat<HeaderScrollListener> lists = adapter.getListeners();
        if(lists!=null&&currentPosition<lists.size()&&lists.valueAt(currentPosition)!=null){
            lists.valueAt(currentPosition).onScrollChanged((int) (headerLayout.getHeight() + ViewHelper.getTranslationY(headerLayout)),priceLayout.getVisibility());
        }
    }

    /**
     * Returns true exactly when the give-share row is visible.
     */
    public boolean cancelTasks() {
        if (giveShareLayout.getVisibility()==View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * tabKeys[position] must follow the page order set in setupFragments, or the logged tab name
     * will be wrong.
     */
    private void logTabSwitch(int position){
        HashMap<String,String > params = new HashMap<>();
        if (isTabClick) {
            params.put("tab",tabKeys[position]);
            MobclickAgent.onEvent(AlbumActivity.this,"Album_tab",params);
            isTabClick = false;
        } else {
            params.put("destination",tabKeys[position]);
            MobclickAgent.onEvent(AlbumActivity.this,"Swipe_album",params);
        }
    }

    /**
     * Registered from setupPage, so all views and fragments exist before any broadcast is handled.
     */
    private class AlbumStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // User changed: reload the detail (purchase and join state) and the course list.
            if("com.welrovex.jdxk.changeuser".equals(action)) {
                loadAlbumDetail();
                if(coursesFragment instanceof AlbumCoursesFragment)
                    ((AlbumCoursesFragment)coursesFragment).refreshCourseList();
            } else if("com.welrovex.jdxk.buynewcourse".equals(action)) {
                // The courses fragment decides whether the bought course changes the album state;
                // only then is the detail reloaded.
                if(coursesFragment instanceof AlbumCoursesFragment) {
                    long id = intent.getLongExtra("courseId", -1);
                    boolean need = ((AlbumCoursesFragment) coursesFragment).refreshCourseById(id);
                    if(need) {
                        loadAlbumDetail();
                    }
                }
            } else if("com.welrovex.jdxk.buynewalbum".equals(action)) {
                // Only for this album. It is marked bought and shareFreeId is set to -1 so
                // updateGiveShare hides the share row, the price bar is hidden and the header
                // resized, and both fragments are told.
                long id = intent.getLongExtra("albumId", -1);
                if(albumId == id) {
                    getAllButton.setVisibility(View.INVISIBLE);
                    album.hasBought = true;
                    album.shareFreeId =-1;
                    updateGiveShare();
                    priceLayout.setVisibility(View.GONE);
                    updateHeaderHeight();

                    if(coursesFragment instanceof AlbumCoursesFragment) {
                        AlbumCoursesFragment fragment = (AlbumCoursesFragment)coursesFragment;
                        fragment.onAlbumBought();
                    }
                    if (descriptionFragment instanceof AlbumDescriptionFragment) {
                        AlbumDescriptionFragment fragment = (AlbumDescriptionFragment)descriptionFragment;
                        fragment.setOnlineStudy(album.hasBought);
                    }
                }
            } else if("com.welrovex.jdxk.albumcollectstatechange".equals(action)) {
                // A missing key is ignored; only the key "a_" + albumId redraws the collect icon.
                String key = intent.getStringExtra("key");
                if(key == null)
                    return;
                if(key.equals("a_" + albumId))
                    refreshCollectIcon();
            } else if("com.welrovex.jdxk.coursecollectstatechange".equals(action)) {
                // Course collect changes go only to the page currently shown, to whichever of the
                // two fragment types it is.
                String key = intent.getStringExtra("key");
                if(key == null)
                    return;
                ScrollTabHolderFragment holder = tabHolders[viewPager.getCurrentItem()];
                if(holder instanceof AlbumCoursesFragment) {
                    ((AlbumCoursesFragment)holder).refreshCourseByTag(key);
                }
                if(holder instanceof AlbumDescriptionFragment) {
                    ((AlbumDescriptionFragment)holder).updateCollectIcon(key);
                }
            }
        }
    }
    /**
     * Sets the message and centered gravity on the inherited loadingDialog; the handler dismisses
     * it on both join outcomes.
     */
    public void showLoading() {
        this.loadingDialog.setMessage(getString(R.string.loading));
        this.loadingDialog.setGravity(Gravity.CENTER);
    }
}
