/*
 * Shows study groups as one ViewPager page per category fetched from the server. onCreate finds
 * the views, attaches an EmptyView whose refresh button retries loadCategories, starts the first
 * load and registers a broadcast receiver. The load callback stores categories and posts code 101
 * or 102 to the inherited handler. setupTabs, run from cancelTasks, builds one GroupsFragment per
 * category and wires up the tab strip. Page changes go to the tab strip and to the fragments'
 * shown and hidden hooks, and the receiver passes a new group id to the visible page.
 */
package com.welrovex.jdxk.activity.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.RefreshListPage;
import com.welrovex.jdxk.adapter.TabFragmentAdapter;
import com.welrovex.jdxk.bean.GroupCategory;
import com.welrovex.jdxk.fragment.BaseFragment;
import com.welrovex.jdxk.fragment.GroupsFragment;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.GetGroupsCategoriesData;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.EmptyView;
import com.welrovex.jdxk.widget.viewpager.tabscroll.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 加入学习群页面，按分类分页显示
 */
public class GroupsActivity extends RefreshListPage implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private TextView titleView;
    private ViewPager viewPager;
    private TabFragmentAdapter pagerAdapter;
    private PagerSlidingTabStrip tabStrip;

    /**
     * Index i holds the page for categories.get(i); the pager adapter, onPageSelected and the
     * receiver all index this list by pager position.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();// 所有分类的fragment

    private NewGroupReceiver newGroupReceiver;
    private LinearLayout backView;
    private GetGroupsCategoriesData categoriesRequestData;
    private EmptyView emptyView;
    private BaseRequest<BaseResponseData> categoriesRequest;
    private List<GroupCategory> categories;// 分类
    private List<String> categoryNames;// 分类名称
    private boolean shouldExpandTabs = true;

    /**
     * Starts at 0 to match the ViewPager's first page, so the first page switch hides fragment 0.
     */
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_recommend);
        initViews2();
        backView.setOnClickListener(this);
        categoriesRequestData = new GetGroupsCategoriesData();
        emptyView = new EmptyView(this);
        // Laid over the content view; its refresh area retries loadCategories.
        emptyView.attachTo(findViewById(android.R.id.content));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(View v) {
                switch (v.getId()) {
                    case R.id.empty_ll_refresh_layout:
                        loadCategories();
                        break;
                    default:
                        break;
                }
            }
        });
        loadCategories();
        // Paired with unregisterNewGroupReceiver in onDestroy.
        registerNewGroupReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterNewGroupReceiver();
    }

    private void registerNewGroupReceiver() {
        // A single receiver instance is kept so that the one unregistered is the one registered.
        if (newGroupReceiver == null) {
            newGroupReceiver = new NewGroupReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.jdxk.buynewgroup");
        registerReceiver(newGroupReceiver, intentFilter);
    }

    private void unregisterNewGroupReceiver() {

        if (newGroupReceiver != null) {
            unregisterReceiver(newGroupReceiver);
        }
    }

    private void loadCategories() {
        // The empty view is set to state 3 before every request, including retries.
        emptyView.setState(3);

        // Cancels a request that is still running, so a retry cannot leave two responses that both
        // deliver categories.
        if (categoriesRequest != null) {
            categoriesRequest.cancelRequest();
        }

        categoriesRequest = ApiService.getInstance().getGroupCategories(categoriesRequestData, new BaseRequest.BaseResponseListener<GetGroupsCategoriesData.GroupCategoryResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String errorMsg, BaseResponse<GetGroupsCategoriesData.GroupCategoryResponseData> response) {
                if (errorCode == BaseResponse.RESPONSE_CODE_OK) {
                    // Arrays.asList wraps the server array as a fixed-size list, which setupTabs
                    // later turns into pages.
                    categories = Arrays.asList(response.data.categories);
                    handler.sendEmptyMessage(101);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 102;
                    if (errorMsg != null && errorMsg.length() > 0) {
                        msg.obj = errorMsg;
                    } else {
                        msg.obj = "加载失败";
                    }
                    handler.sendMessage(msg);
                }
            }
        });

        addRequest(categoriesRequest);
    }

    @Override
    public void cancelTasks() {
        setupTabs();
        emptyView.setState(2);
    }

    private void setupTabs() {

        // Titles are measured at a 15dp text size to estimate the width of the tab row.
        Paint paint = new Paint();
        paint.setTextSize(CommonUtils.dpToPx(15.0F));

        categoryNames = new ArrayList<String>();
        int allCategorysTextTotalWidth = 0;
        for (int i = 0; i < categories.size(); i++) {
            GroupCategory category = categories.get(i);
            Bundle bundle = new Bundle();
            bundle.putLong("category", category.id);
            bundle.putString("categoryName", category.name);
            // measureText returns a float, and the compound += truncates the running sum to int
            // each time; for example, three 30.6px titles give 30, 60, 90 rather than 91.8.
            allCategorysTextTotalWidth += paint.measureText(category.name);
            GroupsFragment fragment = GroupsFragment.newInstance(bundle);
            fragments.add(fragment);
            categoryNames.add(category.name);
        }
        // 所有标签能在一屏内放下时才平分宽度
        shouldExpandTabs = ((categories.size() + 1) * CommonUtils.dpToPx(20.0F) + allCategorysTextTotalWidth < CommonUtils.getScreenSizeFromApp()[0] - CommonUtils.dpToPx(20.0F));
        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
        pagerAdapter.setTitleList(categoryNames);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.customStyle = true;
        tabStrip.setShouldExpand(shouldExpandTabs);
        tabStrip.setIndicatorColorResource(R.color.selected);
        tabStrip.setUnderlineColorResource(R.color.selected);
        tabStrip.setCheckedTextColorResource(R.color.selected);
        tabStrip.setViewPager(viewPager);
        // The activity, not the strip, listens to the pager and forwards each page event to
        // tabStrip itself.
        viewPager.addOnPageChangeListener(this);
        // Keeps up to two pages on each side of the current one alive, so nearby category lists
        // are not rebuilt while swiping.
        viewPager.setOffscreenPageLimit(2);
    }

    @Override
    public void showFooterFail() {
        // This state and state 2 in hideFooter are set on the empty view covering the page, not on
        // a list footer.
        emptyView.setState(4);
    }

    @Override
    public void hideFooter() {
        emptyView.setState(2);
    }

    private void initViews2() {
        titleView = (TextView) findViewById(R.id.tv_title_text);
        titleView.setText("加入学习群");
        backView = (LinearLayout) findViewById(R.id.title_left);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.alr_rsts_tab);
        viewPager = (ViewPager) findViewById(R.id.alr_vp);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.title_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        tabStrip.onPageSelected(position);
        // Only fragments that extend BaseFragment get the hidden and shown calls; the list index
        // matches the pager position because the adapter was built from the same list.
        if (currentPage != position) {
            if (fragments.get(currentPage) instanceof BaseFragment) {
                ((BaseFragment) fragments.get(currentPage)).onPageHidden();
            }
            if (fragments.get(position) instanceof BaseFragment) {
                ((BaseFragment) fragments.get(position)).onPageShown();
            }
            currentPage = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        tabStrip.onPageScrollStateChanged(state);
    }

    private class NewGroupReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the page visible when the broadcast arrives is told about the group; groupId is
            // -1 if the extra is missing.
            if (intent.getAction().equals("com.welrovex.jdxk.buynewgroup")) {
                long groupId = intent.getLongExtra("groupId", -1L);
                if (viewPager != null) {
                    int currentPosition = viewPager.getCurrentItem();
                    // The bounds check covers broadcasts that arrive before setupTabs has filled
                    // fragments.
                    if (currentPosition >= 0 && currentPosition < fragments.size()) {
                        Fragment fragment = fragments.get(currentPosition);
                        if (fragment != null && fragment instanceof GroupsFragment) {
                            GroupsFragment groupsFragment = (GroupsFragment) fragment;
                            groupsFragment.onGroupChanged(groupId);
                        }
                    }
                }
            }
        }
    }
}
