/*
 * Shows one album's detail screen: a header with cover, title, author, price, rating and view
 * count sits above a three-page ViewPager holding the course list, comments and description.
 * onCreate reads header dimensions, registers a broadcast receiver, binds views, builds the pages
 * from intent extras and then requests the album detail. setAlbum stores a loaded album, fills the
 * header and asks for a token when the album is private and not yet joined. The header collapses
 * by translationY, driven by scroll reports from the visible page through the shared fields
 * maxHeaderHeight, headerOffset, scrollSuppressed and headerScreenY. Broadcasts about user
 * changes, purchases and collect state update the header and the course-list page in place.
 */
package com.welrovex.jdxk.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.fragment.AlbumCommentFragment;
import com.welrovex.jdxk.fragment.AlbumCoursesFragment;
import com.welrovex.jdxk.fragment.AlbumDescriptionFragment;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.manager.AlbumImageLoader;
import com.welrovex.jdxk.manager.AlbumStatManager;
import com.welrovex.jdxk.manager.BoughtCourseManager;
import com.welrovex.jdxk.manager.CollectManager;
import com.welrovex.jdxk.manager.DownloadManager;
import com.welrovex.jdxk.manager.ImageLoader;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.data.GetAlbumDetailData;
import com.welrovex.jdxk.net.data.JoinPrivateAlbumData;
import com.welrovex.jdxk.util.ImageUrlUtil;
import com.welrovex.jdxk.util.PreferenceHelper;
import com.welrovex.jdxk.util.PriceFormatter;
import com.welrovex.jdxk.util.ToastUtil;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.ShareDialog;
import com.welrovex.jdxk.widget.dialog.AlbumBuyDialog;
import com.welrovex.jdxk.widget.viewpager.tabscroll.HeaderScrollListener;
import com.welrovex.jdxk.widget.viewpager.tabscroll.PagerSlidingTabStrip;
import com.welrovex.jdxk.widget.viewpager.tabscroll.ScrollTabHolderFragment;
import com.welrovex.jdxk.widget.viewpager.tabscroll.TabScrollAdapter;

import java.util.HashMap;

/**
 * Serves as the header scroll listener for all three pages: the tab adapter is handed this
 * activity in setupViewPager, and each list report arrives tagged with its page position.
 */
public class AlbumActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, HeaderScrollListener {
    private LinearLayout headerLayout;
    private PagerSlidingTabStrip tabStrip;
    /**
     * Full header height in pixels. computeScrollY uses it as the combined height of the first two
     * list rows. syncHeaderToFragment lowers it by the price layout height once that layout is
     * gone.
     */
    private int maxHeaderHeight;
    /**
     * Negative limit on how far onListScroll may move the header upward, because Math.max clamps
     * the translation to it.
     */
    private int headerOffset;
    private ViewPager viewPager;
    /**
     * Extra distance added to the scroll when row 0 is first visible. Nothing in this class
     * assigns it, so it stays 0 and the suppression check in onListScroll always applies.
     */
    private int headerOffsetAdjust = 0;
    /**
     * 禁止滑动滚动事件标志
     */
    private boolean scrollSuppressed = false;
    /**
     * Screen Y of the header's top, measured on the first scroll callback; 0 means not yet
     * measured. It is compared with the price layout or tab strip position to decide when the
     * header should snap fully closed.
     */
    private int headerScreenY = 0;
    private ImageView collectIcon;
    /**
     * 课单分享图标
     */
    private ImageView titleRightIcon;
    /**
     * 课单封面
     */
    private ImageView coverImage;
    /**
     * 课单名称
     */
    private TextView albumNameText;
    /**
     * 作者名称
     */
    private TextView authorNameText;
    private TextView getAllText;
    /**
     * 原价
     */
    private TextView originalPriceText;
    private Button getAllButton;
    /**
     * 原价Layout
     */
    private RelativeLayout priceLayout;
    /**
     * fragment的适配器
     */
    private TabScrollAdapter tabAdapter;
    /**
     * 课单id
     */
    long albumId;
    /**
     * 存放ScrollTabHolderFragment列表
     */
    ScrollTabHolderFragment[] fragments;

    private AlbumReceiver receiver;
    /**
     * 课单实体
     */
    Album album;
    private TextView watchedCountText;
    private RatingBar ratingBar;
    private ImageView renqiIcon;
    private TextView viewCountText;
    private TextView categoryText;

    private ImageView subscribeTag;

    /**
     * One pixel size from size_100dip, used both to request a sized cover URL and as the loader's
     * target size.
     */
    private int coverSize;

    /**
     * Index of the page last shown, so onPageSelected can send onPageHide to the page being left.
     */
    private int currentPage = 0;

    /**
     * Handles the five app-wide actions registered in registerActionReceiver. Course-list updates
     * always go to fragments[0], which setupViewPager fills with the course page.
     */
    private class AlbumReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Bought and collected flags depend on the signed-in user, so the detail is reloaded
            // and the course list is told to refresh.
            if ("com.welrovex.jdxk.changeuser".equals(action)) {
                loadAlbumDetail();
                ScrollTabHolderFragment fragment = fragments[0];
                if (fragment instanceof AlbumCoursesFragment) {
                    ((AlbumCoursesFragment) fragment).onUserChanged();
                }
            } else if ("com.welrovex.jdxk.buynewcourse".equals(action)) {
                ScrollTabHolderFragment fragment = fragments[0];
                if (fragment instanceof AlbumCoursesFragment) {
                    // A missing extra gives -1. Detail is reloaded only when onCourseBought
                    // reports that the list changed.
                    long courseId = intent.getLongExtra("courseId", -1);
                    boolean changed = ((AlbumCoursesFragment) fragment).onCourseBought(courseId);
                    if (changed) {
                        loadAlbumDetail();
                    }
                }
            } else if ("com.welrovex.jdxk.buynewalbum".equals(action)) {
                long albumId = intent.getLongExtra("albumId", -1);
                // Purchases of other albums are ignored. For this album the state is changed
                // locally, with no reload; hiding the price layout shrinks the header, so it is
                // resynced.
                if (AlbumActivity.this.albumId == albumId) {
                    getAllButton.setVisibility(View.INVISIBLE);
                    album.hasBought = true;
                    priceLayout.setVisibility(View.GONE);
                    syncHeaderToFragment();
                    ScrollTabHolderFragment fragment = fragments[0];
                    if (fragment instanceof AlbumCoursesFragment) {
                        ((AlbumCoursesFragment) fragment).onAlbumBought();
                    }
                }
            } else if ("com.welrovex.jdxk.albumcollectstatechange".equals(action)) {
                String key = intent.getStringExtra("key");
                // Album collect keys take the form "a_" plus the album id; keys for any other
                // album are ignored.
                if (key != null && key.equals("a_" + albumId)) {
                    updateCollectIcon();
                }
            } else if ("com.welrovex.jdxk.coursecollectstatechange".equals(action)) {
                String key = intent.getStringExtra("key");
                // Any non-null course key is passed on, and the course page decides whether it
                // concerns its items.
                if (key != null) {
                    ScrollTabHolderFragment fragment = fragments[0];
                    if (fragment instanceof AlbumCoursesFragment) {
                        ((AlbumCoursesFragment) fragment).onCourseCollectChanged(key);
                    }
                }
            }
        }
    }

    /**
     * True until the first trackTab call. That call records an "Album_tab" event, and every later
     * call records "Swipe_album".
     */
    private boolean firstTabPending = true;
    private String[] tabNames;

    /**
     * index must lie within tabNames (0 to 2), which matches the fragment order set in
     * setupViewPager.
     */
    private void trackTab(int index) {
        HashMap<String, String> counts = new HashMap<>();
        if (firstTabPending) {
            counts.put("tab", tabNames[index]);
            com.umeng.analytics.MobclickAgent.onEvent(this, "Album_tab", counts);
            firstTabPending = false;
        } else {
            counts.put("destination", tabNames[index]);
            com.umeng.analytics.MobclickAgent.onEvent(this, "Swipe_album", counts);
        }
    }

    /**
     * Shows the loading dialog, then sends the album id and the typed token. JoinAlbumCallback
     * receives the response.
     */
    private void joinPrivateAlbum(String token) {
        showLoading();
        JoinPrivateAlbumData joinPrivateAlbumData = new JoinPrivateAlbumData();
        joinPrivateAlbumData.albumId = albumId;
        joinPrivateAlbumData.token = token;
        RequestManager.getInstance().sendRequest(joinPrivateAlbumData, new JoinAlbumCallback(this));
    }

    /**
     * header_offset_dis is negated so it serves as a lower bound. For example, a 200px dimen gives
     * -200, and a list scrolled 500px yields max(-500, -200) = -200.
     */
    private void readHeaderDimens() {
        maxHeaderHeight = getResources().getDimensionPixelSize(R.dimen.max_header_height);
        headerOffset = -getResources().getDimensionPixelSize(R.dimen.header_offset_dis);
    }

    /**
     * Reuses an existing receiver instance. onCreate calls this once, and onDestroy unregisters
     * the receiver.
     */
    private void registerActionReceiver() {
        if (receiver == null) {
            receiver = new AlbumReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.jdxk.changeuser");
        filter.addAction("com.welrovex.jdxk.buynewcourse");
        filter.addAction("com.welrovex.jdxk.buynewalbum");
        filter.addAction("com.welrovex.jdxk.albumcollectstatechange");
        filter.addAction("com.welrovex.jdxk.coursecollectstatechange");
        registerReceiver(receiver, filter);
    }

    private void unregisterActionReceiver() {
        unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right:
                // Share and collect act only when album and its previewCover are both set; before
                // that, clicks do nothing.
                if (album != null && album.previewCover != null) {
                    com.umeng.analytics.MobclickAgent.onEvent(AlbumActivity.this, "Album_share");
                    ShareDialog shareDialog = new ShareDialog(this, 1,
                            album.cover,
                            album.name,
                            albumId);
                    shareDialog.open();
                }
                break;
            case R.id.collect:
                if (album != null && album.previewCover != null) {
                    // The album counts as collected when the server flag or the local added set
                    // says so, unless the local removed set overrides it. A collected album is
                    // cancelled, and a locally removed one is collected again.
                    if (album.hasCollect || CollectManager.getInstance().isAdded("a_" + album.id)) {
                        if (CollectManager.getInstance().isRemoved("a_" + album.id)) {
                            CollectManager.getInstance().collect(albumId);
                        } else {
                            CollectManager.getInstance().cancelCollect(albumId);
                        }
                    } else {
                        CollectManager.getInstance().collect(albumId);
                    }
                }
                break;
            case R.id.get_all:
                buyAlbum();
                break;
            case R.id.title_left:
                finishWithResult();
                break;
        }
    }

    /**
     * Must run after findViews, since viewPager and tabStrip are used here. Missing extras give
     * albumId -1 and albumType 0. It also publishes this activity as the static instance.
     */
    private void setupViewPager() {
        coverSize = (int) getResources().getDimension(R.dimen.size_100dip);
        DownloadManager.getInstance().refresh();
        instance = this;
        Intent intent = getIntent();
        albumType = intent.getIntExtra("albumtype", 0);
        albumId = intent.getLongExtra("albumId", -1);
        album = (Album) intent.getSerializableExtra("album");
        jumpToMain = intent.getBooleanExtra("jump", false);

        // The page order is fixed: 0 is courses, 1 is comments, 2 is description. This matches
        // tabNames and the fragments[0] and fragments[1] lookups elsewhere.
        fragments = new ScrollTabHolderFragment[3];
        ScrollTabHolderFragment fragment1 = AlbumCoursesFragment.newInstance(albumId, albumType);
        fragments[0] = fragment1;
        ScrollTabHolderFragment fragment2 = AlbumCommentFragment.newInstance(albumId, albumType);
        fragments[1] = fragment2;
        ScrollTabHolderFragment fragment3 = AlbumDescriptionFragment.newInstance(albumId);
        fragments[2] = fragment3;

        tabAdapter = new TabScrollAdapter(getSupportFragmentManager(), this,
                viewPager, fragments);
        viewPager.addOnPageChangeListener(this);
        // A limit of 3 keeps all three pages alive, so each keeps its list position and its
        // registered scroll listener.
        viewPager.setOffscreenPageLimit(3);
        // The scroll listener is set before the adapter is attached to the pager.
        tabAdapter.setScrollListener(this);
        viewPager.setAdapter(tabAdapter);
        setupTabStrip();
    }

    Dialog secretDialog;

    /**
     * Builds a dialog that cannot be cancelled and shows it before its content is set. Clearing
     * the focus flags lets the token EditText take focus and bring up the soft keyboard.
     */
    final void showSecretAlbumDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.secret_album_dialog, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final EditText inputText = (EditText) dialogView.findViewById(R.id.et_token);
        secretDialog = dialogBuilder.create();
        secretDialog.setCancelable(false);
        secretDialog.show();
        secretDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        secretDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialogView.findViewById(R.id.sure).setOnClickListener(new SecretTokenListener(this, inputText));
        dialogView.findViewById(R.id.cancle).setOnClickListener(new SecretDialogCancelListener(this));
        // The content view and the width from dialog_width are applied after show().
        secretDialog.setContentView(dialogView);
        Window dialogWindow = secretDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) getResources().getDimension(R.dimen.dialog_width);
        dialogWindow.setAttributes(lp);
    }

    /**
     * Requests the detail for albumId with id fixed at -1. AlbumDetailCallback handles the
     * response.
     */
    private void loadAlbumDetail() {
        GetAlbumDetailData getAlbumDetailData = new GetAlbumDetailData();
        getAlbumDetailData.albumId = albumId;
        getAlbumDetailData.id = -1;
        RequestManager.getInstance().sendRequest(getAlbumDetailData, new AlbumDetailCallback(this));
    }

    /**
     * Fills every header view from album. Only the comment-page handoff checks for null; the lines
     * after it dereference album directly, so album must be set first.
     */
    final void bindAlbumData() {
        if (album != null && fragments != null && fragments.length >= 2) {
            ScrollTabHolderFragment fragment = fragments[1];
            if (fragment != null && fragment instanceof AlbumCommentFragment) {
                ((AlbumCommentFragment) fragment).setAlbum(album);
            }
        }
        dismissLoading();
        updateCollectIcon();
        categoryText.setText(album.categoryName);
        PreferenceHelper.getInstance().getInt("last_login", "screen_width", 720);

        albumNameText.setText(album.name);
        authorNameText.setText(album.author);
        findViewById(R.id.name_icon).setVisibility(View.VISIBLE);
        // The author name becomes clickable only for users of type TEACHER.
        if (album.userType != null && album.userType.equals("TEACHER")) {
            authorNameText.setOnClickListener(new TeacherClickListener(this));
        }
        if (album.elite) {
            renqiIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.album_elite_icon));
        } else {
            renqiIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.album_renqi_icon));
        }
        // Prices arrive in hundredths. For example, payPrice 1990 becomes 19.9 and is formatted
        // after the currency sign, while 0 or less shows the free label.
        double payPrice = album.payPrice / 100d;
        if (payPrice <= 0) {
            getAllButton.setText("免费");
        } else {
            getAllButton.setText("￥" + PriceFormatter.format(payPrice));
        }
        // There are three states: bought hides the buy controls and resyncs the header; a joined
        // private album hides them; anything else shows the buy button.
        if (album.hasBought) {
            //隐藏get_all
            getAllButton.setVisibility(View.INVISIBLE);
            priceLayout.setVisibility(View.GONE);
            syncHeaderToFragment();
        } else if (album.isPrivate && album.hasJoin) {
            getAllButton.setVisibility(View.INVISIBLE);
            priceLayout.setVisibility(View.GONE);
        } else {
            getAllButton.setVisibility(View.VISIBLE);
            // Type 2 is sold by subscription. It shows the planned course count, and the
            // strikethrough is cleared because paint flags stay set on this view across rebinds.
            if (album.type == 2) {
                subscribeTag.setVisibility(View.VISIBLE);
                getAllText.setVisibility(View.VISIBLE);
                originalPriceText.setVisibility(View.VISIBLE);
                getAllText.setText("立即订阅");
                originalPriceText.setText("总共" + album.planCourseCount + "课");
                originalPriceText.getPaint().setFlags(originalPriceText.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                subscribeTag.setVisibility(View.GONE);
                // For other types, a positive total price is shown struck through as the original
                // price; a zero total hides the price texts.
                double totalPrice = album.totalPrice / 100d;
                if (totalPrice <= 0) {
                    findViewById(R.id.get_all_text).setVisibility(View.GONE);
                    originalPriceText.setVisibility(View.GONE);
                } else {
                    findViewById(R.id.get_all_text).setVisibility(View.VISIBLE);
                    priceLayout.setVisibility(View.VISIBLE);
                    originalPriceText.setText("原价￥" + PriceFormatter.format(totalPrice));
                    originalPriceText.setVisibility(View.VISIBLE);
                    originalPriceText.getPaint().setFlags(originalPriceText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
        }

        try {
            // Album type 3 loads the cover through AlbumImageLoader, and every other type uses
            // ImageLoader. Load exceptions are only printed.
            if (albumType == 3) {
                AlbumImageLoader.getInstance().loadImage(coverImage, ImageUrlUtil.getSizedUrl(album.cover, coverSize), coverSize, R.drawable.course_item_bg, false);
            } else {
                ImageLoader.getInstance().loadImage(coverImage, ImageUrlUtil.getSizedUrl(album.cover, coverSize), coverSize, R.drawable.course_item_bg, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        watchedCountText.setText("(" + album.feedbackNum + ")");
        viewCountText.setText(album.viewCount + "");
        // score holds tenths and score2 whole stars. For 4.5, score is 45 and the remainder 5 is
        // above 2, so 4 stars plus a half. For 4.9 the remainder 9 is at least 8, so 5 stars.
        // Below 1 star, the rating and count are hidden.
        int score = (int) (album.feedbackStar * 10);
        int score2 = (int) album.feedbackStar;
        if (score2 < 1) {
            ratingBar.setVisibility(View.INVISIBLE);
            watchedCountText.setVisibility(View.INVISIBLE);
        } else {
            ratingBar.setVisibility(View.VISIBLE);
            watchedCountText.setVisibility(View.VISIBLE);
            if (score - score2 * 10 >= 8) {
                ratingBar.setStars(score2 + 1, false);
            } else if (score - score2 * 10 > 2)
                ratingBar.setStars(score2, true);
            else
                ratingBar.setStars(score2, false);
        }
    }

    /**
     * Applies the same collected rule as the collect click. Does nothing until album is set.
     */
    private void updateCollectIcon() {
        if (album != null) {
            if (album.hasCollect || CollectManager.getInstance().isAdded("a_" + albumId)) {
                if (!CollectManager.getInstance().isRemoved("a_" + albumId))
                    collectIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_collected));
                else
                    collectIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_collects));
            } else {
                collectIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_collects));
            }
        }
    }

    /**
     * Must run after setContentView and before setupViewPager. It also makes the loading view
     * visible.
     */
    private void findViews() {
        renqiIcon = (ImageView) findViewById(R.id.icon_renqi);
        viewCountText = (TextView) findViewById(R.id.renqi);
        getAllText = (TextView) findViewById(R.id.get_all_text);
        subscribeTag = (ImageView) findViewById(R.id.subscribe_tag);
        categoryText = (TextView) findViewById(R.id.category_name);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.show_tabs);
        // Analytics names in page order, indexed by trackTab.
        tabNames = new String[]{"courselist", "comment", "description"};
        collectIcon = (ImageView) findViewById(R.id.collect);
        collectIcon.setOnClickListener(this);
        titleRightIcon = (ImageView) findViewById(R.id.title_right);
        titleRightIcon.setVisibility(View.VISIBLE);
        titleRightIcon.setOnClickListener(this);

        coverImage = (ImageView) findViewById(R.id.cover);
        albumNameText = (TextView) findViewById(R.id.album_name);
        authorNameText = (TextView) findViewById(R.id.author_name);
        getAllButton = (Button) findViewById(R.id.get_all);
        getAllButton.setOnClickListener(this);
        priceLayout = (RelativeLayout) findViewById(R.id.price_layout);
        originalPriceText = (TextView) findViewById(R.id.original_price);

        findViewById(R.id.title_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText("课程详情");
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        watchedCountText = (TextView) findViewById(R.id.watched_count);
        ratingBar = (RatingBar) findViewById(R.id.ratingbar);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }

    /**
     * 配置ViewPagerTabs
     */
    private void setupTabStrip() {
        tabStrip.setShouldExpand(true);
        tabStrip.setIndicatorColorResource(R.color.selected);
        tabStrip.setUnderlineColorResource(R.color.selected);
        tabStrip.setCheckedTextColorResource(R.color.selected);
        tabStrip.setViewPager(viewPager);
    }

    /**
     * 返回
     */
    final void finishWithResult() {
        // When the "jump" extra was set, MainActivity is started in a new, cleared task instead of
        // returning a result. Otherwise result code 101 carries the id and the current collected
        // state.
        if (jumpToMain) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("id", albumId);
            if (album != null && (album.hasCollect || CollectManager.getInstance().isAdded("a_" + album.id)) && !CollectManager.getInstance().isRemoved("a_" + album.id)) {
                intent.putExtra("collect", true);
            } else {
                intent.putExtra("collect", false);
            }
            setResult(101, intent);
        }
        finish();
    }

    /**
     * 购买整个课单
     */
    private void buyAlbum() {
        // The event is recorded before any check, so it counts clicks that end up doing nothing.
        HashMap<String, String> counts = new HashMap<>();
        counts.put("type", "album");
        com.umeng.analytics.MobclickAgent.onEvent(AlbumActivity.this, "Album_buy", counts);
        if (album != null && album.previewCover != null) {
            // Private albums are not bought here; they are entered with a token through
            // joinPrivateAlbum.
            if (!album.isPrivate) {
                double payPrice = album.payPrice / 100d;
                if (payPrice <= 0) {
                    // A free album is marked bought locally, which onResume later reads to hide
                    // the buy controls, and then the buy dialog opens.
                    BoughtCourseManager.getInstance().addBought("a_" + album.id);
                    AlbumBuyDialog dialog = new AlbumBuyDialog(this);
                    dialog.open(album.id, 1);
                } else {
                    // A paid album opens PayActivity with type 1, the album id and the author
                    // name.
                    Intent intent = new Intent(this, PayActivity.class);
                    intent.putExtra("id", albumId);
                    intent.putExtra("type", 1);
                    intent.putExtra("teacherName", album.author);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            }
        }
    }

    /**
     * 同步Header位置到当前fragment
     */
    private void syncHeaderToFragment() {
        // maxHeaderHeight is recomputed from resources each time, so repeated calls do not shrink
        // it twice.
        if (priceLayout.getVisibility() == View.GONE) {
            maxHeaderHeight = (int) (getResources().getDimension(R.dimen.max_header_height)
                    - getResources().getDimension(R.dimen.album_price_layout_height));
        }
        // Sends the visible header bottom to the current page's listener: height plus
        // translationY, which is zero or negative. For example, 600 - 150 = 450.
        int currentItem = viewPager.getCurrentItem();

        if (tabAdapter != null && tabAdapter.getScrollListeners() != null) {
            SparseArrayCompat<HeaderScrollListener> mapSparseArray = tabAdapter.getScrollListeners();
            // The listener is taken by index with valueAt, so this relies on the listeners being
            // stored in page order.
            if (mapSparseArray != null && currentItem < mapSparseArray.size()) {
                HeaderScrollListener headerScrollListener = mapSparseArray.valueAt(currentItem);
                if (headerScrollListener != null) {
                    headerScrollListener.onScrollOffset((int) (headerLayout.getHeight() + com.nineoldandroids.view.ViewHelper.getTranslationY(headerLayout)), priceLayout.getVisibility());
                }
            }
        }
    }

    /**
     * Estimates how far a list has scrolled. An empty list returns 0. Rows 0 and 1 use only the
     * first child's top; later rows assume every row has the first child's height. For example,
     * position 5, top -30, row height 80 and maxHeaderHeight 500 give 30 + 240 + 500 = 770.
     */
    public int computeScrollY(AbsListView view) {
        int scrollY = 0;
        View c = view.getChildAt(0);
        if (c == null) {
            return scrollY;
        }

        int firstVisiblePosition = view.getFirstVisiblePosition();
        int top = c.getTop();

        if (firstVisiblePosition == 0) {
            scrollY = -top + headerOffsetAdjust;
        } else if (firstVisiblePosition == 1) {
            scrollY = -top;
        } else {
            scrollY = -top + c.getHeight() * (firstVisiblePosition - 2)
                    + maxHeaderHeight;
        }

        return scrollY;
    }

    public void resetHeader() {
        com.nineoldandroids.view.ViewHelper.setTranslationY(headerLayout, 0.0F);
    }

    @Override
    public void onScrollOffset(int scrollHeight, int offset) {
        scrollSuppressed = false;
        com.nineoldandroids.view.ViewHelper.setTranslationY(headerLayout, -scrollHeight);
        int[] location = new int[2];
        // The reference view is the tab strip when the price layout is gone, otherwise the price
        // layout.
        if (priceLayout.getVisibility() == View.GONE) {
            tabStrip.getLocationOnScreen(location);
        } else {
            priceLayout.getLocationOnScreen(location);
        }
        int x = location[0];
        int y = location[1];
        if (headerScreenY == 0) {
            int[] headlocation = new int[2];
            headerLayout.getLocationOnScreen(headlocation);
            headerScreenY = headlocation[1];
        }
        // Once the reference view has moved above the header's original top, the header snaps up
        // by album_header_height so it stays fully collapsed.
        if (y < headerScreenY) {
            com.nineoldandroids.view.ViewHelper.setTranslationY(headerLayout, -getResources().getDimension(R.dimen.album_header_height));
        }
    }

    @Override
    public void onListScroll(AbsListView view, int f, int vi, int totalItemCount, int pagePosition) {
        int currentItem = viewPager.getCurrentItem();

        if (currentItem != pagePosition) {
            return;
        }
        if (headerOffsetAdjust == 0 && scrollSuppressed) {
            scrollSuppressed = false;
            return;
        }
        scrollSuppressed = false;
        // computeScrollY is negated into a translation and clamped at headerOffset.
        int scrollY = Math.max(-computeScrollY(view), headerOffset);
        com.nineoldandroids.view.ViewHelper.setTranslationY(headerLayout, scrollY);
        int[] location = new int[2];
        if (priceLayout.getVisibility() == View.GONE) {
            tabStrip.getLocationOnScreen(location);
        } else {
            priceLayout.getLocationOnScreen(location);
        }
        int x = location[0];
        int y = location[1];
        if (headerScreenY == 0) {
            int[] headlocation = new int[2];
            headerLayout.getLocationOnScreen(headlocation);
            headerScreenY = headlocation[1];
        }
        if (y < headerScreenY) {
            com.nineoldandroids.view.ViewHelper.setTranslationY(headerLayout, -getResources().getDimension(R.dimen.album_header_height));
        }
    }

    /**
     * Public entry for a loaded album. A dialog that already exists is shown again rather than
     * built a second time.
     */
    public void setAlbum(Album album) {
        this.album = album;
        bindAlbumData();
        if (album.isPrivate && !album.hasJoin) {
            if (secretDialog == null) {
                showSecretAlbumDialog();
            } else if (!secretDialog.isShowing()) {
                secretDialog.show();
            }
        }
    }

    public void showLoading() {
        loadingDialog.showMessage(getString(R.string.loading));
        loadingDialog.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 100, a missing "success" extra counts as success; only an explicit false
        // shows the error toast.
        if (requestCode == 100) {
            if (data != null) {
                boolean rst = data.getBooleanExtra("success", true);

                if (!rst) {
                    ToastUtil.show(this, getResources().getString(
                            R.string.load_course_error));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: dimensions and the receiver come first, views are bound before the
        // pager is built, and the detail is requested last, once albumId has been read.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        pageName = "课单详情页";
        readHeaderDimens();
        registerActionReceiver();
        findViews();
        setupViewPager();
        loadAlbumDetail();
        AlbumStatManager.getInstance().recordVisit(albumId);
        dismissLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterActionReceiver();
        // The static reference is cleared only if it still points here, so a newer album screen
        // keeps its own.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        tabStrip.onPageScrollStateChanged(arg0);
    }

    @Override
    public void onPageScrolled(int pos, float offset, int offsetPos) {
        tabStrip.onPageScrolled(pos, offset, offsetPos);
    }

    @Override
    public void onPageSelected(int position) {
        // Hide and show calls happen only on a real page change, but tracking runs on every
        // selection.
        if (currentPage != position) {
            if (fragments[currentPage] instanceof BaseFragment) {
                fragments[currentPage].onPageHide();
            }
            if (fragments[position] instanceof BaseFragment) {
                fragments[position].onPageShow();
            }
            currentPage = position;
        }
        trackTab(position);
        tabStrip.onPageSelected(position);
        // Suppression is set before the new page is told the current header bottom. Any exception,
        // such as a page with no listener registered yet, is ignored, so that page is simply not
        // synced.
        scrollSuppressed = true;
        try {
            HeaderScrollListener headerScrollListener = tabAdapter.getScrollListeners()
                    .valueAt(position);
            headerScrollListener.onScrollOffset((int) (headerLayout.getHeight() + com.nineoldandroids.view.ViewHelper.getTranslationY(headerLayout)), priceLayout.getVisibility());
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the page on screen receives hide and show as the activity pauses and resumes.
        fragments[viewPager.getCurrentItem()].onPageHide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragments[viewPager.getCurrentItem()].onPageShow();
        // Picks up a purchase recorded in BoughtCourseManager while the screen was away, such as
        // the free path in buyAlbum, and applies the same changes as the purchase broadcast.
        if (album != null && BoughtCourseManager.getInstance().isBought("a_" + albumId)) {
            getAllButton.setVisibility(View.INVISIBLE);
            album.hasBought = true;
            priceLayout.setVisibility(View.GONE);
            syncHeaderToFragment();
            ScrollTabHolderFragment fragment = fragments[0];
            if (fragment instanceof AlbumCoursesFragment) {
                AlbumCoursesFragment courseFragment = (AlbumCoursesFragment) fragment;
                courseFragment.onAlbumBought();
            }
        }
    }

    /**
     * Set in setupViewPager and cleared in onDestroy.
     */
    private static AlbumActivity instance;

    Handler handler = new AlbumHandler(this);
    /**
     * 课单类型
     */
    private int albumType;

    /**
     * Taken from the "jump" extra and decides which path finishWithResult takes.
     */
    private boolean jumpToMain;
}
